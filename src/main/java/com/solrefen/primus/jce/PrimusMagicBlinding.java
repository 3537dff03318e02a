/*
 * Converts hex-encoded magics to and from a blinded form. Blinding encrypts the magic bytes with
 * AES/GCM under a key made by hash256 of a fixed static part followed by an optional
 * caller-supplied dynamic part. The output is the random IV followed by the wrapped bytes,
 * hex-encoded. The public blind and unblind pairs decode the hex, derive the key and call the
 * private wrap and unwrap helpers. A command-line entry point gathers magics and options and
 * prints the blinded forms in one of three layouts.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.Digest;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.file.FileExistence;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PrimusMagicBlinding {

    /**
     * The UTF-8 bytes of this string, hashed, form the static blinding part, so changing it makes
     * every previously blinded value unreadable.
     */
    private static final String MAGIC_MAGIC = "com.solrefen.primus.jce.PrimusMagicBlinding.MAGIC_MAGIC";

    /**
     * Get the static part of the blinding material.
     */

    public static byte [] getBlindingStatic() {
        // The input is a constant, so every call yields the same bytes.
        return hash256 (getBytes (MAGIC_MAGIC));
    }

    /**
     * Create a blinded version of a magic.
     *
     * @param magic    the magic to blind in hex
     * @param dynamic  the dynamic part of the blinding material
     * @return the blinded version of the magic in hex
     */

    public static String blind(String magic, byte [] dynamic) {
        // The key material is the static part followed by the dynamic part, so unblind needs the
        // same dynamic bytes to recover the magic.
        return hex (blind (unhex (magic), cat (getBlindingStatic(), dynamic)));
    }

    /**
     * Create a blinded version of a magic.  This version doesn't use a dynamic part to the blinding material.
     *
     * @param magic    the magic to blind in hex
     * @return the blinded version of the magic in hex
     */

    public static String blind(String magic) {
        // The cast selects the byte-array overload, and the null is handed to cat as the dynamic
        // part.
        return blind (magic, (byte []) null);
    }

    /**
     * Unblind a blinded magic.
     *
     * @param blinded   the blinded magic to unblind in hex
     * @param dynamic  the dynamic part of the blinding material
     * @return the unblinded version of the magic in hex
     */

    public static String unblind(String blinded, byte [] dynamic) {
        return hex (unblind (unhex (blinded), cat (getBlindingStatic(), dynamic)));
    }

    /**
     * Unblind a blinded magic.  This version doesn't use a dynamic part to the blinding material.
     *
     * @param blinded   the blinded magic to unblind in hex
     * @return the unblinded version of the magic in hex
     */

    public static String unblind(String blinded) {
        return unblind (blinded, (byte []) null);
    }

    private static byte [] hash256 (byte [] material) {
        return Digest.hash256 (material);
    }

    private static byte [] cat(byte [] one, byte [] two) {
        return Concat.cat(one, two);
    }

    private static String hex(byte [] bytes) {
        return PrimusEncoding.hexEncode (bytes);
    }

    private static byte [] unhex(String hex) {
        return PrimusEncoding.hexDecode (hex);
    }

    private static byte [] getBytes(String s) {
        // A null string yields null rather than throwing.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte [] blind (byte [] material, byte [] withmaterial) {
        // The AES key is hash256 of the joined material; blind and unblind derive it the same way,
        // so they agree only when given identical material.
        return blind (material, new SecretKeySpec (hash256 (withmaterial), "AES"));
    }

    private static byte [] blind (byte [] material, SecretKey secretkey) {
        // A null magic or key is logged and passed back unchanged, with no encryption.
        if (material == null) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.blind:", "null input");
            return material;
        }
        if (secretkey == null) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.blind:", "null key");
            return material;
        }
        try {
            final Cipher c = SunObjects.getCipherInstance("AES/GCM/NoPadding");
            // The IV is drawn fresh from SecureRandom on each call, so blinding the same magic
            // twice gives different output, and a GCM IV is not reused under one key.
            final byte iv [] = new byte [12]; // 96-bit GCM IV, prepended to the output
            final SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(iv);
            // The 128-bit tag is appended by the cipher, so the result is 12 + magic length + 16
            // bytes; for example, a 32-byte magic gives 60 bytes, or 120 hex characters.
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec (128, iv);
            c.init(Cipher.WRAP_MODE, secretkey, gcmParameterSpec);
            // The magic is wrapped as a key because wrap takes a Key; "RAW" is only a label. The
            // IV goes in front so that unblind can read it back.
            return cat(iv, c.wrap(new SecretKeySpec (material, "RAW")));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | InvalidAlgorithmParameterException | RuntimeException e) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.blind:", e);
            throw new PrimusProviderException(e);
        }
    }

    private static byte [] unblind (byte [] blinded, byte [] withmaterial) {
        return unblind (blinded, new SecretKeySpec (hash256 (withmaterial), "AES"));
    }

    private static byte [] unblind (byte [] blinded, SecretKey secretkey) {
        if (blinded == null) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.unblind:", "null input");
            return blinded;
        }
        if (secretkey == null) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.unblind:", "null key");
            return blinded;
        }
        // The input must at least hold the IV. With exactly 12 bytes nothing follows it, and the
        // cipher then fails for lack of a tag.
        if (blinded.length < 12) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.unblind:", "not enough input");
            throw new PrimusProviderException("not enough material");
        }
        try {
            final Cipher c = SunObjects.getCipherInstance("AES/GCM/NoPadding");
            final byte iv [] = Arrays.copyOf (blinded, 12); // leading 96-bit GCM IV
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec (128, iv);
            c.init(Cipher.UNWRAP_MODE, secretkey, gcmParameterSpec);
            // The unwrap verifies the GCM tag, so a wrong dynamic part or altered input fails here
            // and ends in PrimusProviderException.
            final Key key = c.unwrap (Arrays.copyOfRange (blinded, 12, blinded.length), "RAW", Cipher.SECRET_KEY);
            // The encoded form of the unwrapped RAW key is the original magic bytes.
            return key.getEncoded();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | RuntimeException e) {
            Loggers.MAGICS_LOG.log("PrimusMagicBlinding.unblind:", e);
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Command-line tool: with no arguments it prints usage, otherwise it parses options and magics
     * and writes the blinded results.
     */
    public static void main(String... args) throws Exception {
        if (args == null || args.length == 0) {
            System.err.println("usage: java " + PrimusMagicBlinding.class.getName() + " [-blindingdynamic <hex encoded blinding dynamic>] [-blindingdynamicfile < file name of file with binary blinding dynamic>] [-allinone (blinded magics all in one)] [-allinonenewlines (blinded magics all in one, separated by newlines)] [-platform (blind the platform magics)] [-otherplatform  <other platform, e.g. Pkcs11X> (blind the platform magics of another platform)] [-output <output file name>] <magics to blind>...");
        } else {
            boolean allinone = false;
            boolean allinonenewlines = false;
            boolean oneinall = false;
            final List<String> magics = new LinkedList<>();
            byte [] blindingdynamic = null;
            PrintStream out = System.out;
            boolean ignoreexistingoutputfile = false;
            // Arguments are handled left to right, so options that take a value consume the next
            // argument, and checks see only what came earlier.
            for (int i = 0; i < args.length; ++i) {
                final String arg = args [i];
                final String nextarg = i == args.length - 1 ? null : args [i + 1];
                if (arg != null) {
                    if (arg.startsWith("-")) {
                        if (equals (arg, "-blindingdynamic")) {
                            if (nextarg == null) throw new IllegalArgumentException ("argument missing after " + arg);
                            ++i;
                            // Each occurrence of this option or -blindingdynamicfile passes its
                            // bytes to cat after those gathered so far.
                            blindingdynamic = cat (blindingdynamic, unhex (nextarg));
                        } else if (equals (arg, "-blindingdynamicfile")) {
                            if (nextarg == null) throw new IllegalArgumentException ("argument missing after " + arg);
                            ++i;
                            blindingdynamic = cat (blindingdynamic, FileContents.getContents (nextarg));
                        } else if (equals (arg, "-allinone")) {
                            allinone = true;
                        } else if (equals (arg, "-allinonenewlines")) {
                            allinonenewlines = true;
                        } else if (equals (arg, "-oneinall")) {
                            oneinall = true;
                        } else if (equals (arg, "-platform")) {
                            // This fails if any magic is already listed, plain magics given
                            // earlier included; magics given after the platform option are
                            // accepted.
                            if (!magics.isEmpty()) throw new IllegalArgumentException ("multiple platforms?");
                            magics.add (SeriesSpecific.getSharedMagicLoginRequest());
                            magics.add (SeriesSpecific.getSharedMagicLoginChallenge());
                            magics.add (SeriesSpecific.getSharedMagicAuthentication());
                            magics.add (SeriesSpecific.getSharedMagicSessionKey());
                        } else if (equals (arg, "-otherplatform")) {
                            if (nextarg == null) throw new IllegalArgumentException ("argument missing after " + arg);
                            if (!magics.isEmpty()) throw new IllegalArgumentException ("multiple platforms?");
                            ++i;
                            magics.add (SeriesSpecific.getSharedMagicLoginRequest (nextarg));
                            magics.add (SeriesSpecific.getSharedMagicLoginChallenge (nextarg));
                            magics.add (SeriesSpecific.getSharedMagicAuthentication (nextarg));
                            magics.add (SeriesSpecific.getSharedMagicSessionKey (nextarg));
                        } else if (equals (arg, "-dumpblindingstatic")) {
                            // This is printed at once to System.out, not to any -output stream.
                            System.out.println (hex (getBlindingStatic()));
                        } else if (equals (arg, "-ignoreexistingoutputfile")) {
                            ignoreexistingoutputfile = true;
                        } else if (equals (arg, "-output")) {
                            if (nextarg == null) throw new IllegalArgumentException ("argument missing after " + arg);
                            // The existence check runs when -output is read, so
                            // -ignoreexistingoutputfile has effect only when it appears before
                            // -output.
                            if (FileExistence.exists (nextarg) && !ignoreexistingoutputfile) throw new IllegalArgumentException ("output file " + nextarg + " already exists");
                            ++i;
                            out = FileStreams.bufferedPrintStream(nextarg);
                        } else {
                            throw new IllegalArgumentException (arg);
                        }
                    } else {
                        // Any argument not starting with a dash is taken as a hex magic.
                        magics.add (arg);
                    }
                }
            }
            output(out, blindingdynamic, allinone, allinonenewlines, oneinall, magics.toArray (new String [0]));
            // The flush pushes out text held by the buffered file stream.
            out.flush();
        }
    }

    private static boolean equals(String s, String t) {
        return Credentials.equalsFast (s, t);
    }

    private static void output(PrintStream out, byte [] blindingdynamic, boolean allinone, boolean allinonenewlines, boolean oneinall, String ... magics) {
        if (magics != null) {
            // The joined layouts and oneinall exclude each other. The -allinone and
            // -allinonenewlines options may be combined, and then newlines win.
            if ((allinone || allinonenewlines) && oneinall) throw new IllegalArgumentException ("can't have both allinone and oneinall");
            if (allinone || allinonenewlines) {
                StringBuilder sb = new StringBuilder();
                for (String magic : magics) {
                    // The separator goes before every entry except the first, so there is none at
                    // the end.
                    if (sb.length() > 0) {
                        if (allinonenewlines) {
                            sb.append ("\n");
                        } else {
                            sb.append (",");
                        }
                    }
                    sb.append (blindWithCheck (magic, blindingdynamic));
                }
                out.println (sb.toString());
            } else if (oneinall) {
                StringBuilder sb = new StringBuilder();
                for (String magic : magics) {
                    // The hex strings are joined and blinded as one magic; for example, "0a" and
                    // "0b" become "0a0b".
                    sb.append (magic);
                }
                out.println (blindWithCheck (sb.toString(), blindingdynamic));
            } else {
                for (String magic : magics) {
                    // In the default layout each magic is blinded on its own line.
                    out.println (blindWithCheck (magic, blindingdynamic));
                }
            }
        }
    }

    private static String blindWithCheck (String magic, byte [] blindingdynamic) {
        final String blinded = blind (magic, blindingdynamic);
        // The round trip runs only when assertions are enabled. It compares the unblinded text
        // because the random IV makes blinded outputs differ from call to call.
        assert equals (unblind (blinded, blindingdynamic), magic);
        return blinded;
    }
}
