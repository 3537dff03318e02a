/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Crypto operation commands the key-store group leaves to others: signatures other than
 * PKCS#1/ECDSA (PSS, DSA, EdDSA, deterministic ECDSA, BIP-340 Schnorr), non-AES ciphers, MACs, digests, and the
 * generation of the secret keys they need. JDK crypto, BouncyCastle where the JDK lacks it.
 * Multi-step state is kept per hsmTransactionId, one instance per connection.
 */
final class CryptoCommands implements Commands {

    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<Integer, String> SIGNATURES = new HashMap<>();
    private static final Map<Integer, String> CIPHERS = new HashMap<>();
    private static final Map<Integer, String> MACS = new HashMap<>();
    static {
        for (String h : new String[] {"224", "256", "384", "512"}) {
            SIGNATURES.put(HsmMethods.getConstant("metRsaSha2Pss" + h), "PSS/SHA-" + h);
            SIGNATURES.put(HsmMethods.getConstant("metRsaSha3Pss" + h), "PSS/SHA3-" + h);
            SIGNATURES.put(HsmMethods.getConstant("metDsaSha2" + h), "SHA" + h + "withDSAinP1363Format");
            MACS.put(HsmMethods.getConstant("metSha2" + h + "Hmac"), "HmacSHA" + h);
            MACS.put(HsmMethods.getConstant("metSha3" + h + "Hmac"), "HmacSHA3-" + h);
        }
        SIGNATURES.put(HsmMethods.metRsaSha1Pss160, "PSS/SHA-1");
        SIGNATURES.put(HsmMethods.metDsaSha1160, "SHA1withDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metDsaNone, "NONEwithDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEd25519, "EdDSA");
        SIGNATURES.put(HsmMethods.metSchnorrBip0340, "SchnorrBip0340"); // EcMath.schnorrSign/schnorrVerify
        MACS.put(HsmMethods.metSha1160Hmac, "HmacSHA1");
        MACS.put(HsmMethods.metAesCmac, "AESCMAC");
        MACS.put(HsmMethods.metAesGmac, "AES-GMAC");
        MACS.put(HsmMethods.metCamelliaCmac, "CAMELLIACMAC");
        MACS.put(HsmMethods.metPoly1305, "POLY1305");
        CIPHERS.put(HsmMethods.metCamelliaCbc, "Camellia/CBC/PKCS5Padding");
        CIPHERS.put(HsmMethods.metCamelliaCbcXXX, "Camellia/CBC/NoPadding");
        CIPHERS.put(HsmMethods.metCamelliaEcb, "Camellia/ECB/NoPadding");
        CIPHERS.put(HsmMethods.metCamelliaCtr, "Camellia/CTR/NoPadding");
        CIPHERS.put(HsmMethods.metCamelliaGcm, "Camellia/GCM/NoPadding");
        CIPHERS.put(HsmMethods.metTdeaEcb, "DESede/ECB/NoPadding");
        CIPHERS.put(HsmMethods.metTdeaCbcPadded, "DESede/CBC/PKCS5Padding");
        CIPHERS.put(HsmMethods.metTdeaCbcXXX, "DESede/CBC/NoPadding");
        CIPHERS.put(HsmMethods.metChaCha20, "ChaCha7539");
        CIPHERS.put(HsmMethods.metChaCha20Poly1305, "ChaCha20-Poly1305");
    }

    private final KeyStoreModel keys;
    private final Map<Integer, Object> operations = new HashMap<>(); // tid -> Cipher, Mac or MessageDigest

    CryptoCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        int tid = req.getHsmTransactionId();
        try {
            if (c == JceCommands.KEY_GENERATOR_GENERATE_CAMELLIA_KEY) {
                return secretKey(req, p, KeyAlgorithmTypes.CAMELLIA, "Camellia", 32);
            } else if (c == JceCommands.CREATE_TDEA_KEY) {
                return secretKey(req, p, KeyAlgorithmTypes.TDEA, "DESede", 24);
            } else if (c == JceCommands.CREATE_SYMMETRIC_KEY) {
                PayloadPart t = p.find(PayloadTypes.KEYALGORITHMTYPE_INT32);
                int type = t == null ? KeyAlgorithmTypes.UNSPECIFIED : t.getInt();
                return secretKey(req, p, type, type == KeyAlgorithmTypes.CHACHA20 ? "ChaCha20" : "RAW", 32);
            } else if (c == JceCommands.SIGNATURE_COMBO) {
                return sign(req, p);
            } else if (c == JceCommands.SINGLE_VERIFY) {
                return verify(req, p);
            } else if (c == JceCommands.ENCRYPT_INIT || c == JceCommands.DECRYPT_INIT) {
                return cipherInit(req, p, c == JceCommands.ENCRYPT_INIT);
            } else if (c == JceCommands.SYMMETRIC_SIGN_INIT || c == JceCommands.SYMMETRIC_VERIFY_INIT) {
                return macInit(req, p);
            } else if (c == JceCommands.DIGEST_INIT) {
                String name = digestName(intPart(p, PayloadTypes.KEYALGORITHMTYPE_INT32));
                if (name == null) {
                    return new Response(req, Pkcs11StatusIds.MECHANISM_INVALID);
                }
                operations.put(tid, MessageDigest.getInstance(name, BC));
                return ok(req, new Payload());
            }
            Object o = operations.get(tid);
            if (c == JceCommands.ENCRYPT_UPDATE || c == JceCommands.DECRYPT_UPDATE
                    || c == JceCommands.ENCRYPT_FINAL || c == JceCommands.DECRYPT_FINAL) {
                return o instanceof Cipher ? cipherStep(req, p, (Cipher) o, c) : null;
            } else if (c == JceCommands.SIGNATURE_UPDATE || c == JceCommands.VERIFY_UPDATE) {
                if (!(o instanceof Mac)) {
                    return null;
                }
                byte[] in = p.findData(c == JceCommands.SIGNATURE_UPDATE ? PayloadTypes.SIGNDATA_BYTES : PayloadTypes.VERIFYDATA_BYTES);
                ((Mac) o).update(in == null ? new byte[0] : in);
                return ok(req, new Payload());
            } else if (c == JceCommands.SIGNATURE_SIGN || c == JceCommands.VERIFY_FINAL) {
                if (!(o instanceof Mac)) {
                    return null;
                }
                operations.remove(tid);
                byte[] mac = ((Mac) o).doFinal();
                if (c == JceCommands.SIGNATURE_SIGN) {
                    return ok(req, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, mac)));
                }
                byte[] given = p.findData(PayloadTypes.SIGNATUREDATA_BYTES);
                boolean valid = given != null && MessageDigest.isEqual(mac, given);
                return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
            } else if (c == JceCommands.DIGEST_UPDATE || c == JceCommands.DIGEST_FINAL) {
                if (!(o instanceof MessageDigest)) {
                    return new Response(req, StatusIds.SESSION_NOT_FOUND);
                }
                byte[] in = p.findData(PayloadTypes.DIGEST_DATA);
                if (in != null) {
                    ((MessageDigest) o).update(in);
                }
                if (c == JceCommands.DIGEST_UPDATE) {
                    return ok(req, new Payload());
                }
                operations.remove(tid);
                return ok(req, new Payload(new PayloadPart(PayloadTypes.HASH_DATA, ((MessageDigest) o).digest())));
            }
            return null;
        } catch (GeneralSecurityException | RuntimeException e) {
            return new Response(req, KeyStoreCommands.GENERAL_ERROR);
        }
    }

    private static Response ok(Request req, Payload r) {
        return new Response(req, StatusIds.OK, r);
    }

    private static int intPart(Payload p, int type) {
        PayloadPart pp = p.find(type);
        return pp == null ? -1 : pp.getInt();
    }

    private static byte[] label(Payload p) {
        byte[] l = p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (l == null) {
            throw new IllegalArgumentException("no label");
        }
        return l;
    }

    /** "SHA-256", "SHA3-256", "KECCAK-256" for the KeyAlgorithmTypes hash constant, or null. */
    static String digestName(int type) {
        String n = KeyAlgorithmTypes.getName(type);
        if (n == null) {
            return null;
        }
        for (String f : new String[] {"SHA3", "KECCAK", "SHA"}) {
            if (n.startsWith(f) && n.length() > f.length() && Character.isDigit(n.charAt(f.length()))
                    && (!f.equals("SHA3") || n.length() == 7)) { // SHA3 then three digits; SHA384 is SHA-2
                return f + "-" + n.substring(f.length());
            }
        }
        return null;
    }

    private static int passStatus(KeyStoreModel.Entry e, Payload p) {
        byte[] given = p.findData(PayloadTypes.KEYPASS_BYTES);
        if (e.keyPass == null) {
            return StatusIds.OK;
        }
        return given != null && MessageDigest.isEqual(given, e.keyPass) ? StatusIds.OK : StatusIds.KEY_PASSWORD_MISMATCH;
    }

    private Response secretKey(Request req, Payload p, int type, String alg, int dfltBytes) {
        int n = intPart(p, PayloadTypes.KEYSIZE_INT32);
        byte[] k = new byte[n > 0 ? n : dfltBytes];
        // Key bytes come from the JVM's SecureRandom and are kept in process memory as a
        // SecretKeySpec, unlike a hardware security module, which generates and keeps keys inside
        // the device.
        random.nextBytes(k);
        KeyStoreModel.Entry e = new KeyStoreModel.Entry(label(p), KeyTypes.SECRET_KEY, type,
                new SecretKeySpec(k, alg), p.findData(PayloadTypes.KEYPASS_BYTES), null);
        KeyMgmtCommands.applyFlags(p, e);
        return new Response(req, keys.add(e) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }

    /** Signature methods that PqcCommands, BlsCommands and IssCommands answer. */
    private static boolean otherGroups(int method) {
        return PqcCommands.isPqcMethod(method) || BlsCommands.isBlsMethod(method) || method == HsmMethods.metIssKerl;
    }

    /** A Signature for the method name of SIGNATURES and the key, set up for the given salt length (or -1). */
    private static Signature signature(String alg, int saltLen, java.security.Key k) throws GeneralSecurityException {
        if (!alg.startsWith("PSS/")) {
            return EcMath.signature(alg, k);
        }
        String h = alg.substring(4);
        Signature s = Signature.getInstance("RSASSA-PSS");
        int len = saltLen >= 0 ? saltLen : MessageDigest.getInstance(h, BC).getDigestLength();
        s.setParameter(new PSSParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), len, 1));
        return s;
    }

    private Response sign(Request req, Payload p) throws GeneralSecurityException {
        int method = intPart(p, PayloadTypes.CRYPTOMETHOD_INT32);
        int hash = intPart(p, PayloadTypes.KEYALGORITHMTYPE_INT32);
        String alg = SIGNATURES.get(method);
        KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.PRIVATE_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        boolean deterministic = hash != -1 && e.key instanceof ECPrivateKey;
        if (alg == null && !deterministic) {
            return otherGroups(method) ? null : new Response(req, Pkcs11StatusIds.MECHANISM_INVALID);
        }
        int ps = passStatus(e, p);
        if (ps != StatusIds.OK) {
            return new Response(req, ps);
        }
        byte[] data = p.findData(PayloadTypes.SIGNDATA_BYTES);
        data = data == null ? new byte[0] : data;
        byte[] sig;
        if (method == HsmMethods.metSchnorrBip0340) {
            sig = EcMath.schnorrSign((ECPrivateKey) e.key, data);
        } else if (deterministic) {
            sig = deterministicEcdsa((ECPrivateKey) e.key, method, hash, data);
        } else {
            java.security.Key k = CkdCommands.signingKey(keys, e, p); // a child key when indexes come with it
            Signature s = signature(alg, intPart(p, PayloadTypes.SALT_LEN), k);
            s.initSign((PrivateKey) k);
            s.update(data);
            sig = s.sign();
        }
        return ok(req, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig)));
    }

    /** RFC 6979 ECDSA as r||s; the data is hashed first unless the method is ECDSA without hash. */
    private static byte[] deterministicEcdsa(ECPrivateKey k, int method, int hash, byte[] data) throws GeneralSecurityException {
        String h = digestName(hash);
        if (h == null) {
            throw new GeneralSecurityException("hash " + hash);
        }
        byte[] digest = method == HsmMethods.metEcDsaNone ? data : MessageDigest.getInstance(h, BC).digest(data);
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(digestFor(h)));
        signer.init(true, (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(k));
        BigInteger[] rs = signer.generateSignature(digest);
        int w = (k.getParams().getOrder().bitLength() + 7) / 8;
        byte[] out = new byte[2 * w];
        put(rs[0], out, 0, w);
        put(rs[1], out, w, w);
        return out;
    }

    private static org.bouncycastle.crypto.Digest digestFor(String h) {
        switch (h) {
            case "SHA-1": return DigestFactory.createSHA1();
            case "SHA-224": return DigestFactory.createSHA224();
            case "SHA-384": return DigestFactory.createSHA384();
            case "SHA-512": return DigestFactory.createSHA512();
            case "SHA3-224": return DigestFactory.createSHA3_224();
            case "SHA3-256": return DigestFactory.createSHA3_256();
            case "SHA3-384": return DigestFactory.createSHA3_384();
            case "SHA3-512": return DigestFactory.createSHA3_512();
            default: return DigestFactory.createSHA256();
        }
    }

    private static void put(BigInteger v, byte[] out, int off, int w) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, w);
        System.arraycopy(b, b.length - n, out, off + w - n, n);
    }

    private Response verify(Request req, Payload p) throws GeneralSecurityException {
        String alg = SIGNATURES.get(intPart(p, PayloadTypes.CRYPTOMETHOD_INT32));
        KeyStoreModel.Entry e = keys.find(label(p), KeyTypes.PUBLIC_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
        }
        if (alg == null) {
            return otherGroups(intPart(p, PayloadTypes.CRYPTOMETHOD_INT32)) ? null : new Response(req, Pkcs11StatusIds.MECHANISM_INVALID);
        }
        byte[] data = p.findData(PayloadTypes.VERIFYDATA_BYTES);
        byte[] sig = p.findData(PayloadTypes.SIGNATUREDATA_BYTES);
        if (alg.equals("SchnorrBip0340")) {
            boolean valid = EcMath.schnorrVerify((java.security.interfaces.ECPublicKey) e.key, data == null ? new byte[0] : data, sig);
            return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
        }
        Signature s = signature(alg, intPart(p, PayloadTypes.SALT_LEN), e.key);
        s.initVerify((PublicKey) e.key);
        s.update(data == null ? new byte[0] : data);
        boolean valid;
        try {
            valid = sig != null && s.verify(sig);
        } catch (SignatureException x) {
            valid = false;
        }
        return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
    }

    private KeyStoreModel.Entry secretEntry(Payload p) {
        return keys.find(label(p), KeyTypes.SECRET_KEY);
    }

    private Response cipherInit(Request req, Payload p, boolean encrypt) throws GeneralSecurityException {
        int m = intPart(p, PayloadTypes.CRYPTOMETHOD_INT32);
        String alg = CIPHERS.get(m);
        KeyStoreModel.Entry e = secretEntry(p);
        if (e == null) {
            return new Response(req, StatusIds.BLOCK_CIPHER_KEY_NOT_FOUND);
        }
        if (alg == null) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        int ps = passStatus(e, p);
        if (ps != StatusIds.OK) {
            return new Response(req, ps);
        }
        String keyAlg = alg.startsWith("DESede") ? "DESede" : alg.startsWith("Camellia") ? "Camellia" : "ChaCha20";
        if (!keyAlg.equalsIgnoreCase(e.key.getAlgorithm())) {
            return new Response(req, Pkcs11StatusIds.KEY_TYPE_INCONSISTENT);
        }
        SecretKey key = new SecretKeySpec(e.key.getEncoded(), keyAlg);
        byte[] iv = p.findData(PayloadTypes.IV_DATA_BYTES);
        boolean gcm = alg.contains("GCM");
        boolean generated = false;
        if (iv == null && !alg.contains("ECB")) {
            iv = new byte[gcm || keyAlg.equals("ChaCha20") ? 12 : keyAlg.equals("DESede") ? 8 : 16];
            random.nextBytes(iv);
            generated = true;
        }
        Cipher c = Cipher.getInstance(alg, BC);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (gcm) {
            int tag = intPart(p, PayloadTypes.CTR_GCM_SIZE);
            c.init(mode, key, new GCMParameterSpec(tag > 0 ? tag : 128, iv));
        } else if (iv == null) {
            c.init(mode, key);
        } else {
            c.init(mode, key, new IvParameterSpec(iv));
        }
        byte[] aad = p.findData(PayloadTypes.AAD_DATA);
        if (aad != null) {
            c.updateAAD(aad);
        }
        operations.put(req.getHsmTransactionId(), c);
        Payload r = new Payload();
        if (generated) {
            r.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
        }
        return ok(req, r);
    }

    private Response cipherStep(Request req, Payload p, Cipher c, int cmd) throws GeneralSecurityException {
        boolean encrypt = cmd == JceCommands.ENCRYPT_UPDATE || cmd == JceCommands.ENCRYPT_FINAL;
        byte[] in = p.findData(encrypt ? PayloadTypes.PLAIN_DATA_BYTES : PayloadTypes.ENCRYPTED_DATA_BYTES);
        byte[] out;
        if (cmd == JceCommands.ENCRYPT_FINAL || cmd == JceCommands.DECRYPT_FINAL) {
            operations.remove(req.getHsmTransactionId());
            try {
                out = in == null ? c.doFinal() : c.doFinal(in);
            } catch (AEADBadTagException x) {
                return new Response(req, KeyStoreCommands.GENERAL_ERROR);
            }
        } else {
            out = in == null ? null : c.update(in);
        }
        int type = encrypt ? PayloadTypes.ENCRYPTED_DATA_BYTES : PayloadTypes.PLAIN_DATA_BYTES;
        return ok(req, new Payload(new PayloadPart(type, out == null ? new byte[0] : out)));
    }

    private Response macInit(Request req, Payload p) throws GeneralSecurityException {
        String alg = MACS.get(intPart(p, PayloadTypes.CRYPTOMETHOD_INT32));
        KeyStoreModel.Entry e = secretEntry(p);
        if (e == null) {
            return new Response(req, StatusIds.BLOCK_CIPHER_KEY_NOT_FOUND);
        }
        if (alg == null) {
            return new Response(req, Pkcs11StatusIds.MECHANISM_INVALID);
        }
        int ps = passStatus(e, p);
        if (ps != StatusIds.OK) {
            return new Response(req, ps);
        }
        boolean hmac = alg.startsWith("Hmac");
        String keyAlg = e.key.getAlgorithm();
        if (hmac == (keyAlg.equals("AES") || keyAlg.equals("Camellia") || e.algorithm == KeyAlgorithmTypes.POLY1305)
                || alg.equals("POLY1305") && e.key.getEncoded().length != 32) {
            return new Response(req, Pkcs11StatusIds.KEY_TYPE_INCONSISTENT);
        }
        Mac mac = Mac.getInstance(alg, BC);
        Key key = new SecretKeySpec(e.key.getEncoded(), alg);
        Payload r = new Payload();
        if (alg.endsWith("GMAC")) {
            byte[] iv = p.findData(PayloadTypes.IV_DATA_BYTES);
            if (iv == null) {
                iv = new byte[12];
                random.nextBytes(iv);
                r.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
            }
            mac.init(new SecretKeySpec(e.key.getEncoded(), "AES"), new IvParameterSpec(iv));
        } else {
            mac.init(key);
        }
        operations.put(req.getHsmTransactionId(), mac);
        return ok(req, r);
    }
}
