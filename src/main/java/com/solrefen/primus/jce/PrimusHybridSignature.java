/*
 * Runs several Signature engines over one message and packs their outputs into a DER sequence of
 * octet strings. The constructor sorts its varargs into parallel arrays, where signature i pairs
 * with private key i and public key i. As with plain Signature objects, initSign or initVerify
 * must come before update, and update feeds the same bytes to every engine. sign collects the
 * outputs in engine order. The verify methods split the sequence back and check part i with engine
 * i. The X variants run init, update and finish in one call, and two static helpers convert a
 * two-part sequence to and from a four-byte length-prefixed form.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.serialization.SerializationBase;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * a collection of signatures applied to the same message;
 * the resulting sub signatures are packaged in a DER sequence.
 */

public class PrimusHybridSignature {

    /**
     * Engines in argument order. Index i must line up with index i of the key arrays.
     */
    private final Signature[] signatures;
    /**
     * Null when no private keys were given, which rules out signing. Otherwise the same length as
     * signatures.
     */
    private final PrivateKey[] privatekeys;
    /**
     * Null when no public keys were given, which rules out verifying. Otherwise the same length as
     * signatures.
     */
    private final PublicKey[] publickeys;

    /**
     * @param args
     *        Signature, KeyPair, PrivateKey, PublicKey or Certificate objects;
     *        the number of keys must match the number of Signatures.
     */

    public PrimusHybridSignature(Object... args) {
        LinkedList<Signature> signatures = new LinkedList<>();
        LinkedList<PrivateKey> privatekeys = new LinkedList<>();
        LinkedList<PublicKey> publickeys = new LinkedList<>();
        // A null varargs array counts as empty and yields zero engines and no keys.
        for (int i = 0; i < (args == null ? 0 : args.length); i++) {
            Object arg = args[i];
            if (arg == null) {
                throw new IllegalArgumentException("null argument #" + i);
            } else if (arg instanceof Signature) {
                signatures.add((Signature) arg);
            } else if (arg instanceof KeyPair) {
                // A KeyPair adds to both key lists at once. Pairing is by position within each
                // list, so (sigA, sigB, kpA, kpB) pairs sigA with kpA and sigB with kpB.
                KeyPair kp = (KeyPair) arg;
                PrivateKey k = kp.getPrivate();
                PublicKey p = kp.getPublic();
                if (k == null || p == null) {
                    throw new IllegalArgumentException("null sub argument #" + i);
                }
                privatekeys.add(k);
                publickeys.add(p);
            } else if (arg instanceof PrivateKey) {
                privatekeys.add((PrivateKey) arg);
            } else if (arg instanceof PublicKey) {
                publickeys.add((PublicKey) arg);
            } else if (arg instanceof Certificate) {
                // A Certificate contributes only its public key, so it supports verifying but not
                // signing.
                PublicKey p = ((Certificate) arg).getPublicKey();
                if (p == null) {
                    throw new IllegalArgumentException("null inner argument #" + i);
                }
                publickeys.add(p);
            } else {
                throw new IllegalArgumentException("unsupported argument type #" + i + ": " + arg.getClass().getName());
            }
        }
        int ss = signatures.size();
        int ks = privatekeys.size();
        int ps = publickeys.size();
        PrivateKey[] kk = null;
        PublicKey[] pp = null;
        // Whichever key lists are non-empty must match the signature count. Example: two
        // Signatures with two private keys and no public keys passes, but initVerify on that
        // object then throws.
        if (ks != 0 && ps != 0) {
            if (ks != ps) {
                throw new IllegalArgumentException("PrivateKeys size doesn't match PublicKey size");
            }
            if (ss != ks) {
                throw new IllegalArgumentException("Signatures size doesn't match Keys size");
            }
            kk = privatekeys.toArray(new PrivateKey[0]);
            pp = publickeys.toArray(new PublicKey[0]);
        } else if (ks != 0) {
            if (ss != ks) {
                throw new IllegalArgumentException("Signatures size doesn't match PrivateKeys size");
            }
            kk = privatekeys.toArray(new PrivateKey[0]);
        } else if (ps != 0) {
            if (ss != ps) {
                throw new IllegalArgumentException("Signatures size doesn't match PublicKey size");
            }
            pp = publickeys.toArray(new PublicKey[0]);
        }
        // With no keys at all, both key arrays stay null and neither initSign nor initVerify can
        // succeed.
        this.signatures = signatures.toArray(new Signature[0]);
        this.privatekeys = kk;
        this.publickeys = pp;
    }

    public void initSign()
            throws InvalidKeyException
    {
        if (privatekeys == null) {
            throw new IllegalArgumentException("cannot initialize for signing: no private keys initialized");
        }
        // Engine i is initialized with key i.
        for (int i = 0; i < signatures.length; i++) {
            Signature si = signatures[i];
            PrivateKey ki = privatekeys[i];
            initSign(si, ki);
        }
    }

    private static void initSign(Signature signature, PrivateKey privateKey)
            throws InvalidKeyException
    {
        if (signature == null || privateKey == null) {
            return;
        }
        signature.initSign(privateKey);
    }

    public void initVerify()
            throws InvalidKeyException
    {
        if (publickeys == null) {
            throw new IllegalArgumentException("cannot initialize for verifying: no public keys initialized");
        }
        for (int i = 0; i < signatures.length; i++) {
            Signature si = signatures[i];
            PublicKey pi = publickeys[i];
            initVerify(si, pi);
        }
    }

    private static void initVerify(Signature signature, PublicKey publicKey)
            throws InvalidKeyException
    {
        if (signature == null || publicKey == null) {
            return;
        }
        signature.initVerify(publicKey);
    }

    public void update(byte [] data)
            throws SignatureException
    {
        // Every engine receives identical bytes, so each sub-signature covers the same message.
        for (Signature signature : signatures) {
            update(signature, data);
        }
    }

    /**
     *
     * @param data input bytes; if null, this update is skipped
     * @param off starting offset
     * @param len number of bytes to read; if 0, this update is skipped
     */

    public void update(byte[] data, int off, int len)
            throws SignatureException
    {
        for (Signature signature : signatures) {
            update(signature, data, off, len);
        }
    }

    public void update(byte b)
            throws SignatureException
    {
        for (Signature signature : signatures) {
            update(signature, b);
        }
    }

    public void update(ByteBuffer data)
            throws SignatureException
    {
        for (Signature signature : signatures) {
            update(signature, data);
        }
    }

    private static void update(Signature signature, byte [] data)
            throws SignatureException
    {
        if (signature == null || data == null) {
            return;
        }
        signature.update(data);
    }

    /**
     *
     * @param data input bytes; if null, this update is skipped
     * @param off starting offset
     * @param len number of bytes to read; if 0, this update is skipped
     */

    private static void update(Signature signature, byte[] data, int off, int len)
            throws SignatureException
    {
        if (signature == null || data == null || len == 0) {
            return;
        }
        signature.update(data, off, len);
    }

    private static void update(Signature signature, byte b)
            throws SignatureException
    {
        if (signature == null) {
            return;
        }
        signature.update(b);
    }

    private static void update(Signature signature, ByteBuffer data)
            throws SignatureException
    {
        if (signature == null || data == null) {
            return;
        }
        signature.update(data);
    }

    /**
     * Each sub-signature is wrapped as an octet string and the results are concatenated, then
     * wrapped once more as a sequence. {s1, s2} becomes SEQUENCE { OCTET s1, OCTET s2 }.
     */
    private static byte[] derify(byte[][] sigs) {
        if (sigs == null) {
            return null;
        }
        byte[] sig = new byte[0];
        for (int i = 0; i < sigs.length; i++) {
            sig = Concat.cat(sig, DERHelper.derify(DERTypes.TYPE_OCTET, sigs[i]));
        }
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE, sig);
    }

    /**
     * Reads the nested elements' contents in order, which gives back the byte arrays that derify
     * wrapped.
     */
    private static byte[][] underify(byte[] sig) {
        if (sig == null) {
            return null;
        }
        DERObject der = DERObject.valueOf(sig);
        int n = der.getNestedSize();
        byte[][] sigs = new byte[n][];
        for (int i = 0; i < n; i++) {
            sigs[i] = der.getNested(i).getData();
        }
        return sigs;
    }

    /**
     * null Signatures produce zero-length sub signatures.
     * @return the sub signatures as octet strings, encapsulated in a DER sequence
     * @throws SignatureException
     */

    public byte[] sign()
            throws SignatureException
    {
        // Output order follows engine order, which verifyNumber relies on when pairing parts with
        // engines.
        byte[][] sigs = new byte[signatures.length][];
        for (int i = 0; i < sigs.length; i++) {
            sigs[i] = sign(signatures[i]);
        }
        return derify(sigs);
    }

    private static byte[] sign(Signature signature)
            throws SignatureException
    {
        return signature == null ? new byte[0] : signature.sign();
    }

    /**
     * This does not initialize the engines, so initSign must have been called first.
     */
    public byte[] sign(byte[] data)
            throws SignatureException
    {
        update(data);
        return sign();
    }

    public byte[] sign(byte[] data, int off, int len)
            throws SignatureException
    {
        update(data, off, len);
        return sign();
    }

    public byte[] sign(byte b)
            throws SignatureException
    {
        update(b);
        return sign();
    }

    public byte[] sign(ByteBuffer data)
            throws SignatureException
    {
        update(data);
        return sign();
    }

    /**
     *
     * @param sig
     * @return the count of successfully verified signatures.
     * @throws SignatureException
     */

    public int verifyNumber(byte[] sig)
            throws SignatureException
    {
        // A null signature is passed on as an empty array for parsing.
        byte[] s = sig == null ? new byte[0] : sig;
        byte[][] sigs = underify(s);
        int n = sigs.length;
        // A count mismatch throws instead of counting as failed verifications.
        if (n != signatures.length) {
            throw new IllegalArgumentException("signature content doesn't match number of Signatures");
        }
        int m = 0;
        for (int i = 0; i < n; i++) {
            byte[] si = sigs[i];
            // Part i is checked only by engine i, so swapped parts fail even when each part is
            // valid for the other engine.
            boolean v = signatures[i].verify(si);
            m += v ? 1 : 0;
        }
        return m;
    }

    public boolean verifyAtLeastOne(byte[] sig)
            throws SignatureException
    {
        int n = verifyNumber(sig);
        return n >= 1;
    }

    public boolean verifyAll(byte[] sig)
            throws SignatureException
    {
        int n = verifyNumber(sig);
        // The n >= 1 test keeps an object with zero engines from ever reporting that all
        // signatures verified, since 0 == 0 alone would pass.
        return n >= 1 && n == signatures.length;
    }

    /**
     * initSign resets each engine, which discards any data fed earlier, so only the data given
     * here is signed.
     */
    public byte[] signX(byte[] data)
            throws InvalidKeyException, SignatureException
    {
        initSign();
        update(data);
        return sign();
    }

    public int verifyNumberX(byte[] sig, byte[] data)
            throws InvalidKeyException, SignatureException
    {
        initVerify();
        update(data);
        return verifyNumber(sig);
    }

    public boolean verifyAtLeastOneX(byte[] sig, byte[] data)
            throws InvalidKeyException, SignatureException
    {
        int n = verifyNumberX(sig, data);
        return n >= 1;
    }

    public boolean verifyAllX(byte[] sig, byte[] data)
            throws InvalidKeyException, SignatureException
    {
        int n = verifyNumberX(sig, data);
        return n >= 1 && n == signatures.length;
    }

    /**
     * converts a DER sequence of exactly two sub signatures into the
     * encoded length of the first part, followed by both parts.
     * @param data DER sequence of two sub signatures
     * @return the recoded signature
     */

    public static byte[] recodeOpenssl(byte[] data) {
        // A null input is returned unchanged.
        if (data == null) {
            return data;
        }
        byte[][] sigs = underify(data);
        int n = sigs.length;
        if (n != 2) {
            throw new IllegalArgumentException("need 2 signatures for recodeOpenssl, got " + n);
        }
        byte[] a = sigs[0];
        byte[] b = sigs[1];
        // decodeOpenssl reads this length back as four bytes. Example: parts of 3 and 5 bytes give
        // a 4-byte length, then 3 bytes, then 5 bytes, 12 bytes in all.
        byte[] alen = SerializationBase.marshall(a.length);
        return Concat.cat(alen, a, b);
    }
    /**
     * inverse operation of {@link #recodeOpenssl(byte[])}.
     * @param data four bytes length of the first part, followed by both parts
     * @return DER sequence of the two sub signatures
     */

    public static byte[] decodeOpenssl(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 4) {
            throw new IllegalArgumentException("not enough data for first part's length encoding");
        }
        // The length is read from the first four bytes. Example: a 12-byte input announcing 3
        // gives a as bytes 4 to 6 and b as the remaining 5 bytes, while an announced 9 exceeds the
        // 8 available and is rejected.
        int alen = SerializationBase.unmarshall(data, 0, 4);
        if (alen < 0) {
            throw new IllegalArgumentException("negative first part length: " + alen);
        }
        if (alen > data.length - 4) {
            throw new IllegalArgumentException("excess length for input: " + alen);
        }
        byte[] a = Arrays.copyOfRange(data, 4, 4 + alen);
        byte[] b = Arrays.copyOfRange(data, 4 + alen, data.length);
        // b takes whatever follows a and may be empty when the announced length uses up all the
        // remaining bytes.
        return derify(new byte[][] {a, b});
    }
}
