/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spec.BlsPrivateKeyImpl;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.milagro.amcl.SHA3;
import org.apache.milagro.amcl.BLS381.BIG;
import org.apache.milagro.amcl.BLS381.ECP;
import org.apache.milagro.amcl.BLS381.ECP2;
import org.apache.milagro.amcl.BLS381.FP12;
import org.apache.milagro.amcl.BLS381.PAIR;
import org.apache.milagro.amcl.BLS381.ROM;

/**
 * BLS signatures on BLS12-381 with Milagro (milagro-crypto-java 0.4.0), laid out as Milagro's own
 * BLS scheme: the private key is a scalar 0 < sk < r (the group order), sent and wrapped as its raw
 * 32 big-endian bytes (anything else is refused); the public key is sk times the G2 generator, 192 bytes (Milagro's ECP2
 * encoding, x then y, uncompressed); a signature is sk times H(m) in G1, 49 bytes (Milagro's
 * compressed ECP encoding), with H(m) = ECP.mapit(SHAKE256(m) cut to 48 bytes). The message is
 * signed as sent (raw, no prehash). Verify checks e(sig, G2) == e(H(m), pk).
 * Commands: CREATE_BLS_KEY_PAIR, EXPORT_BLS_PUBLIC_KEY, IMPORT_BLS_KEY_PAIR / _PRIVATE_KEY /
 * _PUBLIC_KEY, SIGNATURE_COMBO and SINGLE_VERIFY with the BLS method; WrapCommands stores
 * unwrapped BLS keys through {@link #entries}.
 */
final class BlsCommands implements Commands {

    static final BigInteger ORDER = big(new BIG(ROM.CURVE_Order));
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyStoreModel keys;

    BlsCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    static boolean isBlsMethod(int method) {
        return method == HsmMethods.metBls;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        try {
            if (c == JceCommands.CREATE_BLS_KEY_PAIR || c == JceCommands.IMPORT_BLS_KEY_PAIR
                    || c == JceCommands.IMPORT_BLS_PRIVATE_KEY) {
                byte[] sk = c == JceCommands.CREATE_BLS_KEY_PAIR ? scalar(new BigInteger(ORDER.bitLength() + 64, RANDOM))
                        : p.findData(PayloadTypes.KEYDATA_BYTES);
                if (label == null || sk == null) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                KeyStoreModel.Entry[] es = entries(label, p.findData(PayloadTypes.KEYPASS_BYTES), sk);
                KeyMgmtCommands.applyFlags(p, es);
                return new Response(req, keys.add(es) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
            } else if (c == JceCommands.IMPORT_BLS_PUBLIC_KEY) {
                byte[] pk = p.findData(PayloadTypes.KEYDATA_BYTES);
                if (label == null || pk == null) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                ECP2.fromBytes(pk).affine(); // must be a G2 point in Milagro's encoding
                KeyStoreModel.Entry e = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, KeyAlgorithmTypes.BLS,
                        new BlsPublicKeyImpl(pk), null, null);
                KeyMgmtCommands.applyFlags(p, e);
                return new Response(req, keys.add(e) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
            } else if (c == JceCommands.EXPORT_BLS_PUBLIC_KEY) {
                KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.PUBLIC_KEY);
                if (e == null || e.algorithm != KeyAlgorithmTypes.BLS) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                byte[] pk = ((BlsPublicKeyImpl) e.key).getRaw();
                return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.KEYDATA_BYTES, pk)));
            } else if (c == JceCommands.SIGNATURE_COMBO || c == JceCommands.SINGLE_VERIFY) {
                PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
                if (m == null || !isBlsMethod(m.getInt()) || p.find(PayloadTypes.WRAPPEDKEY_BYTES) != null) {
                    return null;
                }
                return c == JceCommands.SIGNATURE_COMBO ? sign(req, p, label) : verify(req, p, label);
            }
            return null;
        } catch (RuntimeException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    private Response sign(Request req, Payload p, byte[] label) {
        KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.PRIVATE_KEY);
        if (e == null || e.algorithm != KeyAlgorithmTypes.BLS) {
            return new Response(req, StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        byte[] given = p.findData(PayloadTypes.KEYPASS_BYTES);
        if (e.keyPass != null && (given == null || !MessageDigest.isEqual(given, e.keyPass))) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        int refused = KeyMgmtCommands.refusal(e, com.solrefen.primus.jce.spi2.KeyAttributes.CAPABILITY_SIGN);
        if (refused != StatusIds.OK) {
            return new Response(req, refused);
        }
        byte[] data = p.findData(PayloadTypes.SIGNDATA_BYTES);
        byte[] sig = sign(((BlsPrivateKeyImpl) e.key).getKey(), data == null ? new byte[0] : data);
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig)));
    }

    private Response verify(Request req, Payload p, byte[] label) {
        KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.PUBLIC_KEY);
        if (e == null || e.algorithm != KeyAlgorithmTypes.BLS) {
            return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
        }
        byte[] data = p.findData(PayloadTypes.VERIFYDATA_BYTES);
        byte[] sig = p.findData(PayloadTypes.SIGNATUREDATA_BYTES);
        if (sig == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        boolean valid;
        try {
            valid = verify(((BlsPublicKeyImpl) e.key).getRaw(), data == null ? new byte[0] : data, sig);
        } catch (RuntimeException x) {
            valid = false;
        }
        return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
    }

    /**
     * The private and public entries for a raw scalar: exactly 32 bytes, 0 < sk < r, else refused
     * (so a blob of another key type, e.g. PKCS#8, doesn't pass for a BLS key).
     */
    static KeyStoreModel.Entry[] entries(byte[] label, byte[] keyPass, byte[] sk) {
        BigInteger s = new BigInteger(1, sk);
        if (sk.length != 32 || s.signum() == 0 || s.compareTo(ORDER) >= 0) {
            throw new IllegalArgumentException("not a BLS12-381 scalar");
        }
        return new KeyStoreModel.Entry[] {
            new KeyStoreModel.Entry(label, KeyTypes.PRIVATE_KEY, KeyAlgorithmTypes.BLS, new BlsPrivateKeyImpl(scalar(s)), keyPass, null),
            new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, KeyAlgorithmTypes.BLS, new BlsPublicKeyImpl(publicKey(s)), null, null)};
    }

    /** sk times the G2 generator, in Milagro's 192-byte ECP2 encoding. */
    static byte[] publicKey(BigInteger sk) {
        byte[] out = new byte[4 * BIG.MODBYTES];
        PAIR.G2mul(ECP2.generator(), bigOf(sk)).toBytes(out);
        return out;
    }

    /** H(m) in G1: Milagro's mapit over SHAKE256(m), 48 bytes. */
    static ECP hash(byte[] m) {
        SHA3 sh = new SHA3(SHA3.SHAKE256);
        for (byte b : m) {
            sh.process(b);
        }
        byte[] h = new byte[BIG.MODBYTES];
        sh.shake(h, BIG.MODBYTES);
        return ECP.mapit(h);
    }

    static byte[] sign(byte[] sk, byte[] m) {
        byte[] out = new byte[BIG.MODBYTES + 1];
        PAIR.G1mul(hash(m), bigOf(new BigInteger(1, sk))).toBytes(out, true);
        return out;
    }

    /** e(sig, G2) == e(H(m), pk), as ate2(G2, -sig, pk, H(m)) being one after the final exponentiation. */
    static boolean verify(byte[] pk, byte[] m, byte[] sig) {
        ECP s = ECP.fromBytes(sig);
        ECP2 w = ECP2.fromBytes(pk);
        if (s.is_infinity() || w.is_infinity()) {
            return false;
        }
        s.neg();
        FP12 v = PAIR.fexp(PAIR.ate2(ECP2.generator(), s, w, hash(m)));
        return v.isunity();
    }

    private static BIG bigOf(BigInteger v) {
        byte[] b = new byte[BIG.MODBYTES];
        byte[] t = v.toByteArray();
        int n = Math.min(t.length, b.length);
        System.arraycopy(t, t.length - n, b, b.length - n, n);
        return BIG.fromBytes(b);
    }

    private static BigInteger big(BIG v) {
        byte[] b = new byte[BIG.MODBYTES];
        v.toBytes(b);
        return new BigInteger(1, b);
    }

    /** v mod r (non-zero) as 32 big-endian bytes. */
    private static byte[] scalar(BigInteger v) {
        BigInteger s = v.mod(ORDER);
        if (s.signum() == 0) {
            s = BigInteger.ONE;
        }
        byte[] t = s.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(t.length, 32);
        System.arraycopy(t, t.length - n, out, 32 - n, n);
        return out;
    }
}
