/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.EccCurves;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyNameEncoding;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Key-store and crypto commands, with the JDK doing the crypto.
 * One instance per connection; multi-step state is kept per hsmTransactionId.
 */
final class KeyStoreCommands implements Commands {

    static final int GENERAL_ERROR = Pkcs11StatusIds.GENERAL_ERROR;

    static final Map<Integer, String> SIGNATURES = new HashMap<>();
    static final Map<Integer, String> CIPHERS = new HashMap<>();
    static {
        SIGNATURES.put(HsmMethods.metRsaPkcsNone, "NONEwithRSA");
        SIGNATURES.put(HsmMethods.metRsaSha1Pkcs160, "SHA1withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs224, "SHA224withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs256, "SHA256withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs384, "SHA384withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs512, "SHA512withRSA");
        SIGNATURES.put(HsmMethods.metEcDsaNone, "NONEwithECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha1160, "SHA1withECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha2224, "SHA224withECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha2256, "SHA256withECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha2384, "SHA384withECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha2512, "SHA512withECDSAinP1363Format");
        CIPHERS.put(HsmMethods.metAesCbcPadded, "AES/CBC/PKCS5Padding");
        CIPHERS.put(HsmMethods.metAesCbcXXX, "AES/CBC/NoPadding");
        CIPHERS.put(HsmMethods.metAesEcb, "AES/ECB/NoPadding");
        CIPHERS.put(HsmMethods.metAesCtr, "AES/CTR/NoPadding");
        CIPHERS.put(HsmMethods.metAesGcm, "AES/GCM/NoPadding");
        CIPHERS.put(HsmMethods.metRsaPkcsNone, "RSA/ECB/PKCS1Padding");
        CIPHERS.put(HsmMethods.metRsaNone, "RSA/ECB/NoPadding");
        // OAEP: MGF1 over the OAEP hash (single() sets it), as the wrap path does.
        CIPHERS.put(HsmMethods.metRsaSha1Oaep160, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        CIPHERS.put(HsmMethods.metRsaOaep224, "RSA/ECB/OAEPWithSHA-224AndMGF1Padding");
        CIPHERS.put(HsmMethods.metRsaOaep256, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        CIPHERS.put(HsmMethods.metRsaOaep384, "RSA/ECB/OAEPWithSHA-384AndMGF1Padding");
        CIPHERS.put(HsmMethods.metRsaOaep512, "RSA/ECB/OAEPWithSHA-512AndMGF1Padding");
    }

    private static final SecureRandom random = new SecureRandom();

    private final KeyStoreModel keys;
    private final Map<Integer, Object> operations = new HashMap<>(); // tid -> Cipher or listing cursor

    KeyStoreCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    int highestCommand() {
        return JceCommands.ABORT_OPERATION;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.KEY_INFORMATION) {
                List<KeyStoreModel.Entry> es = keys.get(label(p));
                Payload r = new Payload();
                if (es.isEmpty()) {
                    r.add(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, 0));
                }
                for (KeyStoreModel.Entry e : es) {
                    describe(r, e);
                }
                return ok(req, r);
            } else if (c == JceCommands.TEST_KEY_ACCESS) {
                KeyStoreModel.Entry e = privateOrSecret(p);
                return new Response(req, e == null ? StatusIds.KEY_NOT_FOUND : passStatus(e, p));
            } else if (c == JceCommands.KEY_STORE_ALIASES_INIT) {
                operations.put(req.getHsmTransactionId(), new ArrayDeque<>(keys.labels()));
                return ok(req, new Payload());
            } else if (c == JceCommands.CONTINUE_KEY_LISTING_NEW || c == JceCommands.KEY_STORE_ALIASES_NEXT) {
                return listing(req, c == JceCommands.CONTINUE_KEY_LISTING_NEW);
            } else if (c == JceCommands.ABORT_OPERATION) {
                operations.remove(req.getHsmTransactionId());
                return ok(req, new Payload());
            } else if (c == JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR) {
                int bits = intPart(p, PayloadTypes.KEYSIZE_INT32, 3072);
                byte[] e = p.findData(PayloadTypes.PUBLIC_EXPONENT_BYTES);
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec(bits, e == null ? RSAKeyGenParameterSpec.F4 : BigIntegerEncoding.decode(e)));
                return store(req, p, g.generateKeyPair(), KeyAlgorithmTypes.RSA, null);
            } else if (c == JceCommands.CREATE_EC_KEY_PAIR) {
                String curve = curveName(p);
                if (curve == null) {
                    return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
                }
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                try {
                    g.initialize(new ECGenParameterSpec(curve));
                } catch (java.security.InvalidAlgorithmParameterException x) { // JDK 17 lacks it: BouncyCastle
                    g = KeyPairGenerator.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider());
                    g.initialize(new ECGenParameterSpec(curve.replaceFirst("^brainpool(?!P)", "brainpoolP")));
                }
                return store(req, p, g.generateKeyPair(), KeyAlgorithmTypes.EC, curve);
            } else if (c == JceCommands.KEY_GENERATOR_GENERATE_AES_KEY) {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(8 * intPart(p, PayloadTypes.KEYSIZE_INT32, 32));
                KeyStoreModel.Entry e = new KeyStoreModel.Entry(label(p), KeyTypes.SECRET_KEY, KeyAlgorithmTypes.AES,
                        g.generateKey(), p.findData(PayloadTypes.KEYPASS_BYTES), null);
                KeyMgmtCommands.applyFlags(p, e);
                return new Response(req, keys.add(e) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
            } else if (c == JceCommands.KEY_STORE_GET_PUBLIC_KEY_MATERIAL) {
                KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.PUBLIC_KEY);
                if (e == null || !(e.key instanceof RSAPublicKey)) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                RSAPublicKey k = (RSAPublicKey) e.key;
                Payload r = new Payload();
                r.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(k.getModulus())));
                r.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES, BigIntegerEncoding.encode(k.getPublicExponent())));
                return ok(req, r);
            } else if (c == JceCommands.EXPORT_EC_PUBLIC_KEY) {
                KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.PUBLIC_KEY);
                if (e == null || !(e.key instanceof ECPublicKey)) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                return ok(req, ecPublic((ECPublicKey) e.key, e.curve));
            } else if (c == JceCommands.SIGNATURE_COMBO) {
                return sign(req, p);
            } else if (c == JceCommands.SINGLE_VERIFY) {
                return verify(req, p);
            } else if (c == JceCommands.ENCRYPT_INIT || c == JceCommands.DECRYPT_INIT) {
                return cipherInit(req, p, c == JceCommands.ENCRYPT_INIT);
            } else if (c == JceCommands.ENCRYPT_UPDATE || c == JceCommands.DECRYPT_UPDATE
                    || c == JceCommands.ENCRYPT_FINAL || c == JceCommands.DECRYPT_FINAL) {
                return cipherStep(req, p, c == JceCommands.ENCRYPT_UPDATE || c == JceCommands.ENCRYPT_FINAL,
                        c == JceCommands.ENCRYPT_FINAL || c == JceCommands.DECRYPT_FINAL);
            } else if (c == JceCommands.SINGLE_ENCRYPT || c == JceCommands.SINGLE_DECRYPT) {
                return single(req, p, c == JceCommands.SINGLE_ENCRYPT);
            } else if (c == JceCommands.GENERATE_RANDOM) {
                byte[] b = new byte[Math.max(0, Math.min(intPart(p, PayloadTypes.RANDOM_SIZE, 0), 1 << 20))];
                random.nextBytes(b);
                return ok(req, new Payload(new PayloadPart(PayloadTypes.RANDOM_DATA, b)));
            } else if (c == JceCommands.SEED_RANDOM) {
                return ok(req, new Payload());
            } else if (c == JceCommands.KEY_STORE_DELETE_KEYS) {
                int n = keys.remove(label(p), KeyTypes.PRIVATE_KEY, KeyTypes.PUBLIC_KEY, KeyTypes.SECRET_KEY, KeyTypes.KEY_PAIR);
                return ok(req, new Payload(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, n)));
            } else if (c == JceCommands.KEY_STORE_DELETE_CERTIFICATE || c == JceCommands.DELETE_DATA_OBJECT) {
                int n = keys.remove(label(p), c == JceCommands.DELETE_DATA_OBJECT ? KeyTypes.DATA_OBJECT : KeyTypes.CERTIFICATE);
                return ok(req, new Payload(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, n)));
            } else if (c == JceCommands.GET_KEY_SIZE) {
                List<KeyStoreModel.Entry> es = keys.get(label(p));
                if (es.isEmpty()) {
                    return new Response(req, StatusIds.KEY_NOT_FOUND);
                }
                return ok(req, new Payload(new PayloadPart(PayloadTypes.KEYSIZE_INT32, bits(es.get(0).key))));
            }
            return null;
        } catch (MissingPart e) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        } catch (GeneralSecurityException e) {
            return new Response(req, GENERAL_ERROR);
        }
    }

    private static final class MissingPart extends RuntimeException {
        MissingPart(String what) {
            super(what);
        }
    }

    private static Response ok(Request req, Payload r) {
        return new Response(req, StatusIds.OK, r);
    }

    private static byte[] label(Payload p) {
        byte[] l = p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (l == null) {
            throw new MissingPart("label");
        }
        return l;
    }

    private static int intPart(Payload p, int type, int dflt) {
        PayloadPart pp = p.find(type);
        return pp == null ? dflt : pp.getInt();
    }

    private static void describe(Payload r, KeyStoreModel.Entry e) {
        r.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, e.label));
        r.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, e.objectType));
        r.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, e.algorithm));
        r.add(new PayloadPart(PayloadTypes.CREATION_TIME, e.created));
    }

    private Response listing(Request req, boolean batch) {
        Object o = operations.get(req.getHsmTransactionId());
        if (!(o instanceof Deque)) {
            return new Response(req, StatusIds.SESSION_NOT_FOUND);
        }
        @SuppressWarnings("unchecked")
        Deque<byte[]> cursor = (Deque<byte[]>) o;
        Payload r = new Payload();
        if (!batch) {
            byte[] l = cursor.poll();
            List<KeyStoreModel.Entry> es = l == null ? null : keys.get(l);
            if (es == null || es.isEmpty()) {
                operations.remove(req.getHsmTransactionId());
                return new Response(req, StatusIds.ALIASES_NO_MORE_ENTRIES);
            }
            describe(r, es.get(0));
            return ok(req, r);
        }
        for (int i = 0; i < 64 && !cursor.isEmpty(); i++) {
            for (KeyStoreModel.Entry e : keys.get(cursor.poll())) {
                describe(r, e);
            }
        }
        r.add(new PayloadPart(PayloadTypes.BOOL, cursor.isEmpty() ? 1 : 0));
        if (cursor.isEmpty()) {
            operations.remove(req.getHsmTransactionId());
        }
        return ok(req, r);
    }

    private Response store(Request req, Payload p, KeyPair kp, int alg, String curve) {
        byte[] label = label(p);
        byte[] pass = p.findData(PayloadTypes.KEYPASS_BYTES);
        KeyStoreModel.Entry priv = new KeyStoreModel.Entry(label, QuorumCommands.privateType(p), alg, kp.getPrivate(), pass, curve);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, alg, kp.getPublic(), null, curve);
        QuorumCommands.keepPolicy(p, priv); // an access policy makes it an EKA key
        KeyMgmtCommands.applyFlags(p, priv, pub);
        boolean added = keys.add(priv, pub);
        return new Response(req, added ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }

    private KeyStoreModel.Entry privateOrSecret(Payload p) {
        byte[] l = label(p);
        KeyStoreModel.Entry e = keys.find(l, KeyTypes.PRIVATE_KEY);
        return e != null ? e : keys.find(l, KeyTypes.SECRET_KEY);
    }

    private static int passStatus(KeyStoreModel.Entry e, Payload p) {
        byte[] given = p.findData(PayloadTypes.KEYPASS_BYTES);
        if (e.keyPass == null) {
            return StatusIds.OK;
        }
        return given != null && MessageDigest.isEqual(given, e.keyPass) ? StatusIds.OK : StatusIds.KEY_PASSWORD_MISMATCH;
    }

    private static String curveName(Payload p) {
        PayloadPart id = p.find(PayloadTypes.EC_CURVE_ID);
        byte[] data = p.findData(PayloadTypes.EC_CURVE_DATA);
        try {
            if (id != null) {
                return EccCurves.getName(id.getInt());
            }
            return data == null ? null : EccCurves.getName(EccCurves.getConstant(StringEncoding.decode(data)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Payload ecPublic(ECPublicKey k, String curve) {
        ECParameterSpec s = k.getParams();
        int width = (s.getCurve().getField().getFieldSize() + 7) / 8;
        ECPoint w = k.getW();
        byte[] x = fixed(w.getAffineX(), width);
        byte[] y = fixed(w.getAffineY(), width);
        ByteArrayOutputStream point = new ByteArrayOutputStream();
        point.write(4);
        point.write(x, 0, width);
        point.write(y, 0, width);
        Payload r = new Payload();
        r.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, octetString(point.toByteArray())));
        // The key-pair generator reads this curve name with KeyNameEncoding (it sends names with
        // StringEncoding); KeyStoreProt keeps the bytes as they are.
        r.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA, KeyNameEncoding.encode(curve)));
        r.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, x));
        r.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, y));
        r.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(((ECFieldFp) s.getCurve().getField()).getP())));
        r.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES, BigIntegerEncoding.encode(s.getCurve().getA())));
        r.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES, BigIntegerEncoding.encode(s.getCurve().getB())));
        r.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, BigIntegerEncoding.encode(s.getGenerator().getAffineX())));
        r.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, BigIntegerEncoding.encode(s.getGenerator().getAffineY())));
        r.add(new PayloadPart(PayloadTypes.ORDER, BigIntegerEncoding.encode(s.getOrder())));
        r.add(new PayloadPart(PayloadTypes.COFACTOR, BigIntegerEncoding.encode(BigInteger.valueOf(s.getCofactor()))));
        return r;
    }

    private static byte[] octetString(byte[] v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(4);
        if (v.length < 128) {
            o.write(v.length);
        } else if (v.length < 256) {
            o.write(0x81);
            o.write(v.length);
        } else {
            o.write(0x82);
            o.write(v.length >> 8);
            o.write(v.length & 0xff);
        }
        o.write(v, 0, v.length);
        return o.toByteArray();
    }

    private static byte[] fixed(BigInteger v, int width) {
        byte[] b = BigIntegerEncoding.encode(v);
        byte[] r = new byte[width];
        System.arraycopy(b, Math.max(0, b.length - width), r, Math.max(0, width - b.length), Math.min(b.length, width));
        return r;
    }

    private static int bits(Key k) {
        if (k instanceof RSAKey) {
            return ((RSAKey) k).getModulus().bitLength();
        } else if (k instanceof ECPublicKey) {
            return ((ECPublicKey) k).getParams().getOrder().bitLength();
        } else if (k instanceof ECPrivateKey) {
            return ((ECPrivateKey) k).getParams().getOrder().bitLength();
        }
        return k.getEncoded().length * 8;
    }

    private static int method(Payload p) {
        PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
        if (m == null) {
            throw new MissingPart("method");
        }
        return m.getInt();
    }

    private Response sign(Request req, Payload p) throws GeneralSecurityException {
        if (p.find(PayloadTypes.WRAPPEDKEY_BYTES) != null) {
            return null; // unwrap-and-sign: WrapCommands
        }
        String alg = SIGNATURES.get(method(p));
        KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.PRIVATE_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        if (alg == null || p.find(PayloadTypes.KEYALGORITHMTYPE_INT32) != null) {
            return null; // other methods and deterministic signing: CryptoCommands
        }
        int ps = passStatus(e, p);
        if (ps == StatusIds.OK) {
            ps = KeyMgmtCommands.refusal(e, com.solrefen.primus.jce.spi2.KeyAttributes.CAPABILITY_SIGN);
        }
        if (ps != StatusIds.OK) {
            return new Response(req, ps);
        }
        byte[] data = p.findData(PayloadTypes.SIGNDATA_BYTES);
        java.security.Key k = CkdCommands.signingKey(keys, e, p);
        Signature s = EcMath.signature(alg, k);
        s.initSign((java.security.PrivateKey) k);
        s.update(data == null ? new byte[0] : data);
        return ok(req, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, s.sign())));
    }

    private Response verify(Request req, Payload p) throws GeneralSecurityException {
        String alg = SIGNATURES.get(method(p));
        KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.PUBLIC_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
        }
        if (alg == null) {
            return null; // other methods: CryptoCommands
        }
        byte[] data = p.findData(PayloadTypes.VERIFYDATA_BYTES);
        byte[] sig = p.findData(PayloadTypes.SIGNATUREDATA_BYTES);
        if (sig == null) {
            throw new MissingPart("signature");
        }
        if (e.key instanceof ECPublicKey) {
            // raw r||s of any width: re-pad both halves to the order's width
            int w = (((ECPublicKey) e.key).getParams().getOrder().bitLength() + 7) / 8;
            int h = sig.length / 2;
            byte[] rs = new byte[2 * w];
            byte[] r = fixed(new BigInteger(1, Arrays.copyOfRange(sig, 0, h)), w);
            byte[] s = fixed(new BigInteger(1, Arrays.copyOfRange(sig, h, sig.length)), w);
            System.arraycopy(r, 0, rs, 0, w);
            System.arraycopy(s, 0, rs, w, w);
            sig = rs;
        }
        Signature s = EcMath.signature(alg, e.key);
        s.initVerify((java.security.PublicKey) e.key);
        s.update(data == null ? new byte[0] : data);
        boolean valid;
        try {
            valid = s.verify(sig);
        } catch (java.security.SignatureException x) {
            valid = false;
        }
        return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
    }

    private Response cipherInit(Request req, Payload p, boolean encrypt) throws GeneralSecurityException {
        int m = method(p);
        String alg = CIPHERS.get(m);
        KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.SECRET_KEY);
        if (e == null) {
            return new Response(req, StatusIds.BLOCK_CIPHER_KEY_NOT_FOUND);
        }
        if (alg == null || !alg.startsWith("AES")) {
            return null; // other ciphers: CryptoCommands
        }
        if (e.algorithm != KeyAlgorithmTypes.AES) {
            return new Response(req, Pkcs11StatusIds.KEY_TYPE_INCONSISTENT);
        }
        int ps = passStatus(e, p);
        if (ps != StatusIds.OK) {
            return new Response(req, ps);
        }
        byte[] iv = p.findData(PayloadTypes.IV_DATA_BYTES);
        boolean gcm = m == HsmMethods.metAesGcm;
        boolean generated = false;
        if (iv == null && !alg.contains("ECB")) {
            iv = new byte[gcm ? intPart(p, PayloadTypes.IV_SIZE, 12) : 16];
            random.nextBytes(iv);
            generated = true;
        }
        Cipher c = Cipher.getInstance(alg);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (gcm) {
            c.init(mode, (SecretKey) e.key, new GCMParameterSpec(intPart(p, PayloadTypes.CTR_GCM_SIZE, 128), iv));
            byte[] aad = p.findData(PayloadTypes.AAD_DATA);
            if (aad != null) {
                c.updateAAD(aad);
            }
        } else if (iv == null) {
            c.init(mode, (SecretKey) e.key);
        } else {
            c.init(mode, (SecretKey) e.key, new IvParameterSpec(iv));
        }
        operations.put(req.getHsmTransactionId(), c);
        Payload r = new Payload();
        if (generated) {
            r.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
        }
        return ok(req, r);
    }

    private Response cipherStep(Request req, Payload p, boolean encrypt, boolean last) throws GeneralSecurityException {
        Object o = operations.get(req.getHsmTransactionId());
        if (!(o instanceof Cipher)) {
            return null; // another group's operation, if any
        }
        Cipher c = (Cipher) o;
        byte[] in = p.findData(encrypt ? PayloadTypes.PLAIN_DATA_BYTES : PayloadTypes.ENCRYPTED_DATA_BYTES);
        byte[] outData;
        if (last) {
            operations.remove(req.getHsmTransactionId());
            try {
                outData = in == null ? c.doFinal() : c.doFinal(in);
            } catch (AEADBadTagException x) {
                return new Response(req, GENERAL_ERROR);
            }
        } else {
            outData = in == null ? null : c.update(in);
        }
        int type = encrypt ? PayloadTypes.ENCRYPTED_DATA_BYTES : PayloadTypes.PLAIN_DATA_BYTES;
        return ok(req, new Payload(new PayloadPart(type, outData == null ? new byte[0] : outData)));
    }

    private Response single(Request req, Payload p, boolean encrypt) throws GeneralSecurityException {
        String alg = CIPHERS.get(method(p));
        KeyStoreModel.Entry e = keys.find(label(p), encrypt ? KeyTypes.PUBLIC_KEY : KeyTypes.PRIVATE_KEY);
        if (e == null) {
            return new Response(req, encrypt ? StatusIds.PUBLIC_KEY_NOT_FOUND : StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        if (alg == null || !alg.startsWith("RSA")) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        if (!encrypt) {
            int ps = passStatus(e, p);
            if (ps != StatusIds.OK) {
                return new Response(req, ps);
            }
        }
        byte[] in = p.findData(encrypt ? PayloadTypes.PLAIN_DATA_BYTES : PayloadTypes.ENCRYPTED_DATA_BYTES);
        Cipher c = Cipher.getInstance(alg);
        byte[] pSource = p.findData(PayloadTypes.P_SOURCE_DATA);
        if (alg.contains("OAEP")) {
            String hash = alg.substring(alg.indexOf("With") + 4, alg.indexOf("And"));
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, e.key, new javax.crypto.spec.OAEPParameterSpec(hash, "MGF1",
                    new java.security.spec.MGF1ParameterSpec(hash), pSource == null ? javax.crypto.spec.PSource.PSpecified.DEFAULT
                    : new javax.crypto.spec.PSource.PSpecified(pSource)));
        } else {
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, e.key);
        }
        byte[] outData = c.doFinal(in == null ? new byte[0] : in);
        int type = encrypt ? PayloadTypes.ENCRYPTED_DATA_BYTES : PayloadTypes.PLAIN_DATA_BYTES;
        return ok(req, new Payload(new PayloadPart(type, outData)));
    }
}
