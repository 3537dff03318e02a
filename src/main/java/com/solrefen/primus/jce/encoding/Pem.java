package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.file.FileExistence;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.SunCertHelper;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility for PEM encoding and decoding of certificates and keys.
 * <p/>
 * The encode methods produce a string using Base64 encoding of
 * the ASN.1 DER encoding of the object.  Multiple objects can be encoded into
 * a series of these strings, one after the other, as if they had just been
 * appended.
 * <p/>
 * Vice versa, the decode methods can decode a series of such objects, up to
 * the end of the string, or the end of the series.
 */
public class Pem {

    /**
     * Decodes a PEM string.  The input bytes are converted to a string
     * first.
     *
     * @param in PEM encoded string of certs
     * @return decoded chain
     */
    public static Certificate[] decode(byte[] in) {
        return decode(in, false);
    }

    /**
     * See {@link #decode(String, boolean)}.
     */
    public static Certificate[] decode(byte[] in, boolean verifyOrderedChain) {
        return decode(in, verifyOrderedChain, null);
    }

    /**
     * See {@link #decode(String, boolean)}.
     *
     * @param ca optional certificate of the CA of the chain
     */
    public static Certificate[] decode(byte[] in, Certificate ca) {
        // A CA argument, even a null one, switches on ordered-chain verification. Only the CA's
        // public key is used.
        return decode(in, ca == null ? null : ca.getPublicKey());
    }

    /**
     * See {@link #decode(String, boolean)}.
     *
     * @param ca optional public key of the CA of the chain
     */
    public static Certificate[] decode(byte[] in, PublicKey ca) {
        // Passing a CA key always turns on ordered-chain verification, even when the key is null.
        return decode(in, true, ca);
    }

    /**
     * All byte overloads end here, and StringEncoding turns the bytes into text before any PEM
     * parsing.
     */
    private static Certificate[] decode(byte[] in, boolean verifyOrderedChain, PublicKey ca) {
        return decode(StringEncoding.decode(in), verifyOrderedChain, ca);
    }

    /**
     * Decodes a PEM string where consecutive certificates do not need to be
     * verified.
     *
     * @param in PEM encoded string of certs
     * @return decoded chain
     */
    public static Certificate[] decode(String in) {
        return decode(in, false);
    }

    /**
     * Decodes a PEM string with the option to require ordered and consecutive
     * verification of the certificates, i.e., that every certificate is
     * signed by the one following it, and that the last one is self-signed.
     *
     * @param in                 PEM encoded string of certs
     * @param verifyOrderedChain true: verify every certificate against the
     *                           following one, and the last one against itself
     * @return decoded chain
     */
    public static Certificate[] decode(String in, boolean verifyOrderedChain) {
        return decode(in, verifyOrderedChain, null);
    }

    /**
     * See {@link #decode(String)}.
     *
     * @param ca optional certificate of the CA of the chain
     */
    public static Certificate[] decode(String in, Certificate ca) {
        return decode(in, ca == null ? null : ca.getPublicKey());
    }

    /**
     * See {@link #decode(String)}.
     *
     * @param ca optional public key of the CA of the chain
     */
    public static Certificate[] decode(String in, PublicKey ca) {
        return decode(in, true, ca);
    }

    /**
     * Every failure, including PEM format errors raised as IllegalArgumentException, reaches the
     * caller as a PrimusProviderException, so callers catch one type.
     */
    private static Certificate[] decode(String in, boolean verifyOrderedChain, PublicKey ca) {
        try {
            // many exception types
            return decodeInner(in, verifyOrderedChain, ca);
        } catch (InvalidKeyException e) {
            throw new PrimusProviderException(e);
        } catch (CertificateException e) {
            throw new PrimusProviderException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new PrimusProviderException(e);
        } catch (NoSuchProviderException e) {
            throw new PrimusProviderException(e);
        } catch (SignatureException e) {
            throw new PrimusProviderException(e);
        } catch (RuntimeException e) {
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Null input gives null, and empty or whitespace-only input gives an empty array. With
     * verification on, an empty result is returned without any comparison against the CA.
     */
    private static Certificate[] decodeInner
            (String in, boolean verifyOrderedChain, PublicKey ca)
            throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        if (in == null)
            return null;
        // once created for all certificates...
        final CertificateFactory cf = SunObjects.getCertificateFactoryInstanceHard("X.509");
        LinkedList<Certificate> cl = new LinkedList<Certificate>();
        String[] ss = new String[]{in};
        // decodeInnerNextX shrinks ss[0] in place to the text after each END line. The loop ends
        // when nothing, or only whitespace, is left.
        while (ss[0].length() > 0) {
            byte[] c = decodeInnerNextX(ss, null);
            if (c == null)
                break;
            Certificate cc = SunCertHelper.generateCertificate(cf, new ByteArrayInputStream(c));
            // the previous certificate must be signed by this one
            if (verifyOrderedChain) {
                // The previous certificate is verified before the current one is appended, so it
                // is checked against the current one's key. The input must therefore run from leaf
                // to root.
                Certificate lastcc = cl.peekLast();
                if (lastcc != null)
                    lastcc.verify(cc.getPublicKey());
            }
            cl.addLast(cc);
        }
        // the last certificate must be self-signed, and match the CA if given
        if (verifyOrderedChain) {
            Certificate lastcc = cl.peekLast();
            if (lastcc != null) {
                PublicKey lastpub = lastcc.getPublicKey();
                // The chain must end in a self-signed certificate.
                lastcc.verify(lastpub);
                // The CA is matched by byte comparison of the encoded public keys, not by a
                // signature check.
                if (ca != null && !Arrays.equals(lastpub.getEncoded(), ca.getEncoded()))
                    throw new CertificateException("CAs don't match");
            }
        }
        return cl.toArray(new Certificate[0]);
    }

    // trims whitespaces before the first element...
    private static byte[] decodeInnerNextX(String[] ss, String[] tt) {
        // Leading whitespace, as defined by Json, is dropped and written back to ss[0]. Blank
        // lines after the last END line then end the loop instead of failing the '-' check.
        if (ss == null || ss.length == 0)
            return null;
        String s = ss[0];
        // skip whitespaces
        int i;
        for (i = 0; i < (s == null ? 0 : s.length()); i++)
            if (!iswhitespace(s.charAt(i)))
                break;
        if (i != 0) {
            s = s.substring(i);
            ss[0] = s;
        }
        return decodeInnerNext(ss, tt);
    }

    private static boolean iswhitespace(char c) {
        return Json.iswhitespace(c);
    }

    /**
     * Removes '\n' and/or '\r'.
     *
     * @return will not dereference null and nl's are unix and dos
     */
    public static String removeNLsandCRs(String t) {
        if (t != null) {
            // Remove line breaks
            int n;
            while ((n = t.indexOf('\n')) != -1)
                t = t.substring(0, n) + t.substring(n + 1);
            while ((n = t.indexOf('\r')) != -1)
                t = t.substring(0, n) + t.substring(n + 1);
        }
        return t;
    }

    // return null when there is nothing left
    private static byte[] decodeInnerNext(String[] ss, String[] tt) {
        // The expected layout is a line starting with '-', body lines, then a line starting with
        // '-' that ends in '\n'. Neither the BEGIN nor the END label is checked, so any type is
        // accepted.
        if (ss == null || ss.length == 0)
            return null;
        String s = ss[0];
        if (s == null || s.length() == 0)
            return null;
        check(s.startsWith("-"), s);
        int n = s.indexOf('\n');
        check(n != -1, s);
        s = s.substring(n + 1);
        check(s.length() > 0);
        // A body that starts with '-' means there are no Base64 lines, and it is rejected.
        check(!s.startsWith("-"), s);
        n = s.indexOf("-");
        check(n != -1, s);
        // n is at least 1 here because the body does not start with '-', so charAt(n - 1) is in
        // range. The END marker must begin its own line.
        check(s.charAt(n - 1) == '\n', s);
        String t = s.substring(0, n);
        s = s.substring(n);
        n = s.indexOf('\n');
        // The END line must end with '\n', so text that stops right after "-----END X-----" is
        // rejected. Pem2.reduce appends a newline before calling here.
        check(n != -1, s);
        // the remainder after the END line
        s = s.substring(n + 1);
        // the Base64 body without line breaks
        t = removeNLsandCRs(t);
        // The basic decoder accepts no other whitespace. Spaces or tabs left in the body throw
        // IllegalArgumentException here, before ss is changed.
        byte[] b = Base64.getDecoder().decode(t);
        // only change the argument on success
        if (ss != null && ss.length != 0)
            ss[0] = s;
        if (tt != null && tt.length != 0)
            tt[0] = t;
        return b;
    }


    private static void check(boolean condition) {
        check(condition, null);
    }

    /**
     * Messages show at most the first six characters of the remaining text, e.g. "-----B".
     */
    private static void check(boolean condition, String where) {
        if (!condition) {
            if (where == null)
                throw new IllegalArgumentException("bad PEM format");
            else
                throw new IllegalArgumentException("bad PEM format, at " + part(where));
        }
    }

    // length limited to first portion (for exception messages etc.)
    private static String part(String s) {
        final int n = 6;
        if (s == null)
            return s;
        if (s.length() <= n)
            return s;
        return s.substring(0, n);
    }


    //
    // Encoding
    //

    public static final int DEFAULT_LINE_LENGTH = Util.copyOf(64);

    /**
     * Encode an array of certificates as a series of PEMs with the default
     * line length.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(Certificate[] in) throws CertificateEncodingException {
        return encode(in, DEFAULT_LINE_LENGTH);
    }

    /**
     * Encode an array certificates as a series of PEMs.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(Certificate[] in, int lineLength) throws CertificateEncodingException {
        if (in == null)
            return "";
        byte[][] bb = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            Certificate c = in[i];
            // A null certificate becomes a null entry, which the byte[][] encoder skips.
            bb[i] = c == null ? null : c.getEncoded();
        }
        return encode(bb, "CERTIFICATE", lineLength);
    }

    /**
     * Encode an array of public keys as a series of PEMs with the default
     * line length.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(PublicKey[] in) {
        return encode(in, DEFAULT_LINE_LENGTH);
    }

    /**
     * Encode an array public keys as a series of PEMs.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(PublicKey[] in, int lineLength) {
        if (in == null)
            return "";
        byte[][] bb = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            PublicKey c = in[i];
            bb[i] = c == null ? null : c.getEncoded();
        }
        return encode(bb, "PUBLIC KEY", lineLength);
    }

    /**
     * Encode an array private keys as a series of PEMs with the default
     * line length.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(PrivateKey[] in) {
        return encode(in, DEFAULT_LINE_LENGTH);
    }

    /**
     * Encode an array private keys as a series of PEMs.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(PrivateKey[] in, int lineLength) {
        if (in == null)
            return "";
        byte[][] bb = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            PrivateKey c = in[i];
            bb[i] = c == null ? null : c.getEncoded();
        }
        return encode(bb, "PRIVATE KEY", lineLength);
    }

    /**
     * Encode an array of objects as a series of PEMs with the default
     * line length.
     *
     * @see #encode(byte[][], String, int)
     */
    public static String encode(byte[][] in, String type) {
        return encode(in, type, DEFAULT_LINE_LENGTH);
    }

    /**
     * Encode an array of objects as a series of PEMs.
     *
     * @param in         input 2D array of bytes representing an array of
     *                   encoded objects; null elements are skipped
     * @param type       type name of the objects, e.g., "CERT REQUEST"
     * @param lineLength max. length of a line, the rest of a line is pushed
     *                   to the next line.  The default is {@link
     *                   #DEFAULT_LINE_LENGTH}
     * @return &quot;&quot; if the input is null
     */
    public static String encode(byte[][] in, String type, int lineLength) {
        // Null input yields "", and null elements are skipped, so an all-null array also yields
        // "". A lineLength of zero or less writes the whole Base64 text on one line.
        if (in == null)
            return "";
        final String H = "-----";
        final String B1 = "BEGIN";
        final String E = "END";
        final String S = " ";
        final String T = type;
        final String N = "\n";
        StringBuilder sb = new StringBuilder();
        for (byte[] b : in) {
            if (b == null)
                continue;
            sb.append(H).append(B1).append(S).append(T).append(H).append(N);
            String enc = Base64.getEncoder().encodeToString(b);
            // For example, a 100-byte object gives 136 Base64 characters, written at the default
            // length as lines of 64, 64 and 8.
            while (enc != null && enc.length() > 0) {
                if (lineLength > 0 && enc.length() > lineLength) {
                    sb.append(enc.substring(0, lineLength)).append(N);
                    enc = enc.substring(lineLength);
                } else {
                    sb.append(enc).append(N);
                    enc = null;
                }
            }
            // Every line, including END, ends with '\n', which the decoder requires after the END
            // line. Outputs can therefore be concatenated and decoded as one series.
            sb.append(H).append(E).append(S).append(T).append(H).append(N);
        }
        return sb.toString();
    }

    //
    // Decoding
    //

    /**
     * Decode an array of ASN.1 DER objects out of a Pem.
     *
     * @param in input bytes to be decoded
     * @return each entry will not be null
     * @see #decodeRaw(String)
     */
    public static byte[][] decodeRaw(byte[] in) {
        return decodeRaw(StringEncoding.decode(in));
    }

    /**
     * Decode an array of ASN.1 DER objects out of a Pem.
     *
     * @param in input string to be decoded
     * @return each entry will not be null
     * @see #decodeRaw(byte[])
     */
    public static byte[][] decodeRaw(String in) {
        // Null gives null. Blocks are returned as raw DER without parsing, and their type labels
        // are not checked.
        if (in == null)
            return null;
        LinkedList<byte[]> cl = new LinkedList<byte[]>();
        String[] ss = new String[]{in};
        while (ss[0].length() > 0) {
            byte[] c = decodeInnerNextX(ss, null);
            if (c == null)
                break;
            cl.addLast(c);
        }
        return cl.toArray(new byte[0][]);
    }

    // Testing
    public static void main(String... args) throws Exception {
        if (args == null || args.length == 0) {
            System.err.println("usage: java " + Pem.class.getName() + " [DERObject options] {<PEM string>|< file name>|-}...");
            return;
        }
        // Options are every argument starting with '-' except "-" alone and PEM text ("-----").
        // They are passed to DERObject.main ahead of the hex of each decoded object.
        List<String> options = new LinkedList<String>();
        // collect options
        for (String arg : args) {
            if (arg == null)
                continue;
            if (arg.equals("-")) // standard input
                continue;
            if (!arg.startsWith("-") || arg.startsWith("-----")) // PEM text begins with "-----"
                continue;
            options.add(arg);
        }
        // A plain argument is read as a file when such a file exists, and is otherwise parsed as
        // PEM text itself. "-" reads standard input.
        for (String arg : args) {
            Object input;
            if (arg == null)
                input = null;
            else if (arg.equals("-"))
                input = FileStreams.transferStream(System.in);
            else if (arg.startsWith("-") && !arg.startsWith("-----"))
                input = null;
            else if (FileExistence.exists(arg))
                input = FileContents.getContents(arg);
            else
                input = arg + "\n"; // the END line must end with '\n', which "$(cat f)" strips
            byte[][] inputs;
            if (input instanceof byte[]) {
                inputs = decodeRaw((byte[]) input);
            } else if (input instanceof String) {
                inputs = decodeRaw((String) input);
            } else
                inputs = new byte[0][];
            for (byte[] i : inputs) {
                // The options are copied into an array with one extra last slot for the hex form
                // of the current object.
                String[] s = new String[options.size() + 1];
                options.toArray(s);
                s[s.length - 1] = HexBytesEncoding.encodeCompact(i);
                DERObject.main(s);
            }
        }
    }
}
