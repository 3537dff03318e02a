/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.pqc.SignatureAlgorithmsPqc;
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.SecretKeyWithEncapsulation;
import org.bouncycastle.jcajce.spec.KEMExtractSpec;
import org.bouncycastle.jcajce.spec.KEMGenerateSpec;
import org.bouncycastle.jcajce.spec.MLDSAParameterSpec;
import org.bouncycastle.jcajce.spec.MLKEMParameterSpec;
import org.bouncycastle.jcajce.spec.SLHDSAParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.crypto.lms.LMOtsParameters;
import org.bouncycastle.pqc.crypto.lms.LMSigParameters;
import org.bouncycastle.pqc.jcajce.interfaces.LMSPrivateKey;
import org.bouncycastle.pqc.jcajce.interfaces.XMSSPrivateKey;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.bouncycastle.pqc.jcajce.spec.DilithiumParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.LMSHSSKeyGenParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.LMSKeyGenParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.SPHINCSPlusParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.XMSSParameterSpec;

/**
 * Post-quantum key pairs (Dilithium/ML-DSA, SPHINCS+/SLH-DSA, Kyber/ML-KEM, LMS, XMSS) with
 * BouncyCastle 1.80: generation and public export (PQC_MODE numbers are the ordinals of the client's
 * jce/pqc/*Mode enums), signing and verifying, and the remaining signatures of stateful keys.
 * Modes BouncyCastle lacks (Dilithium AES variants, round-3 Kyber: BC's Kyber is ML-KEM) answer
 * FUNCTION_NOT_SUPPORTED.
 * BLS keys: BlsCommands. ISS keys: IssCommands.
 */
final class PqcCommands implements Commands {

    static final Provider BC = new BouncyCastleProvider();
    static final Provider BCPQC = new BouncyCastlePQCProvider();

    private static final String[] SPHINCS_R3 = {"shake_128s", "shake_128f", "shake_192s", "shake_192f", "shake_256s",
        "shake_256f", "sha2_128s", "sha2_128f", "sha2_192s", "sha2_192f", "sha2_256s", "sha2_256f"};

    private final KeyStoreModel keys;

    PqcCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    /** True for the signature methods this group signs and verifies. */
    static boolean isPqcMethod(int method) {
        return method == SignatureAlgorithmsPqc.metDilithiumRandom || method == SignatureAlgorithmsPqc.metDilithiumDeterministic
                || method == SignatureAlgorithmsPqc.metSphincsPlusRandom
                || method == SignatureAlgorithmsPqc.metSphincsPlusDeterministic
                || method == SignatureAlgorithmsPqc.metLms || method == SignatureAlgorithmsPqc.metXmss;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.CREATE_DILITHIUM_KEY_PAIR) {
                return generate(req, p, KeyAlgorithmTypes.DILITHIUM);
            } else if (c == JceCommands.CREATE_SPHINCS_PLUS_KEY_PAIR) {
                return generate(req, p, KeyAlgorithmTypes.SPHINCSPLUS);
            } else if (c == JceCommands.CREATE_KYBER_KEY_PAIR) {
                return generate(req, p, KeyAlgorithmTypes.KYBER);
            } else if (c == JceCommands.CREATE_LMS_KEY_PAIR) {
                return generate(req, p, KeyAlgorithmTypes.LMS);
            } else if (c == JceCommands.CREATE_XMSS_KEY_PAIR) {
                return generate(req, p, KeyAlgorithmTypes.XMSS);
            } else if (c == JceCommands.EXPORT_DILITHIUM_PUBLIC_KEY || c == JceCommands.EXPORT_SPHINCS_PLUS_PUBLIC_KEY
                    || c == JceCommands.EXPORT_KYBER_PUBLIC_KEY || c == JceCommands.EXPORT_LMS_PUBLIC_KEY
                    || c == JceCommands.EXPORT_XMSS_PUBLIC_KEY) {
                KeyStoreModel.Entry e = pqc(p, KeyTypes.PUBLIC_KEY);
                if (e == null) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                Payload r = new Payload(new PayloadPart(PayloadTypes.KEYDATA_BYTES, raw((PublicKey) e.key)));
                // the parameter set's OID, as in BouncyCastle's own X.509 encoding of the key
                r.add(new PayloadPart(PayloadTypes.PQC_OID,
                        SubjectPublicKeyInfo.getInstance(e.key.getEncoded()).getAlgorithm().getAlgorithm().getEncoded("DER")));
                return ok(req, r);
            } else if (c == JceCommands.SIGNATURE_COMBO || c == JceCommands.SINGLE_VERIFY) {
                PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
                if (m == null || !isPqcMethod(m.getInt())) {
                    return null;
                }
                return c == JceCommands.SIGNATURE_COMBO ? sign(req, p) : verify(req, p);
            } else if (c == JceCommands.CREATE_ENCAPSULATED_KEY || c == JceCommands.DERIVE_KEY) {
                PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
                if (m == null || m.getInt() != HsmMethods.metKyber) {
                    return null;
                }
                return kem(req, p, c == JceCommands.CREATE_ENCAPSULATED_KEY);
            } else if (c == JceCommands.REMAINING_SIGNATURES) {
                KeyStoreModel.Entry e = pqc(p, KeyTypes.PRIVATE_KEY);
                if (e == null || !(e.key instanceof LMSPrivateKey || e.key instanceof XMSSPrivateKey)) {
                    return new Response(req, e == null ? StatusIds.PRIVATE_KEY_NOT_FOUND : Pkcs11StatusIds.KEY_TYPE_INCONSISTENT);
                }
                long index = e.key instanceof LMSPrivateKey ? ((LMSPrivateKey) e.key).getIndex() : ((XMSSPrivateKey) e.key).getIndex();
                long left = e.key instanceof LMSPrivateKey ? ((LMSPrivateKey) e.key).getUsagesRemaining()
                        : ((XMSSPrivateKey) e.key).getUsagesRemaining();
                Payload r = new Payload();
                r.add(new PayloadPart(PayloadTypes.STATEFUL_KEY_INDEX, littleEndian(index)));
                r.add(new PayloadPart(PayloadTypes.STATEFUL_KEY_TREE_SIZE, littleEndian(index + left)));
                return ok(req, r);
            }
            return null;
        } catch (GeneralSecurityException | java.io.IOException | IllegalArgumentException | IllegalStateException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    /** The private or public entry under the request's label: the stand-in also accepts the public entry's label alone. */
    private KeyStoreModel.Entry pqc(Payload p, int type) {
        byte[] l = p.findData(PayloadTypes.LABEL_UTF8STRING);
        return l == null ? null : keys.find(l, type);
    }

    private Response generate(Request req, Payload p, int alg) throws GeneralSecurityException {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        PayloadPart modePart = p.find(PayloadTypes.PQC_MODE);
        if (label == null || modePart == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        KeyPairGenerator g = generator(alg, modePart.getInt(), p);
        if (g == null) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        KeyPair kp = g.generateKeyPair();
        KeyStoreModel.Entry priv = new KeyStoreModel.Entry(label, KeyTypes.PRIVATE_KEY, alg, kp.getPrivate(),
                p.findData(PayloadTypes.KEYPASS_BYTES), null);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, alg, kp.getPublic(), null, null);
        KeyMgmtCommands.applyFlags(p, priv, pub);
        return new Response(req, keys.add(priv, pub) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }

    /** A generator for the mode, or null for a mode BouncyCastle doesn't compute. */
    private static KeyPairGenerator generator(int alg, int mode, Payload p) throws GeneralSecurityException {
        String name;
        Provider prov = BCPQC;
        AlgorithmParameterSpec spec;
        if (alg == KeyAlgorithmTypes.DILITHIUM) {
            DilithiumParameterSpec[] r3 = {DilithiumParameterSpec.dilithium2, DilithiumParameterSpec.dilithium3,
                DilithiumParameterSpec.dilithium5};
            MLDSAParameterSpec[] ml = {MLDSAParameterSpec.ml_dsa_44, MLDSAParameterSpec.ml_dsa_65, MLDSAParameterSpec.ml_dsa_87};
            name = mode < 3 ? "Dilithium" : "ML-DSA";
            prov = mode < 3 ? BCPQC : BC;
            spec = mode >= 0 && mode < 3 ? r3[mode] : mode >= 6 && mode < 9 ? ml[mode - 6] : null;
        } else if (alg == KeyAlgorithmTypes.SPHINCSPLUS) {
            name = mode < 12 ? "SPHINCSPlus" : "SLH-DSA";
            prov = mode < 12 ? BCPQC : BC;
            spec = mode >= 0 && mode < 12 ? SPHINCSPlusParameterSpec.fromName(SPHINCS_R3[mode].replace('_', '-'))
                    : mode >= 12 && mode < 24 ? SLHDSAParameterSpec.fromName("slh-dsa-" + SPHINCS_R3[mode - 12].replace('_', '-'))
                    : null;
        } else if (alg == KeyAlgorithmTypes.KYBER) {
            // BouncyCastle 1.80's "Kyber" is ML-KEM: the round-3 (and 90s) modes are not offered
            MLKEMParameterSpec[] ml = {MLKEMParameterSpec.ml_kem_512, MLKEMParameterSpec.ml_kem_768, MLKEMParameterSpec.ml_kem_1024};
            name = "ML-KEM";
            prov = BC;
            spec = mode >= 6 && mode < 9 ? ml[mode - 6] : null;
        } else if (alg == KeyAlgorithmTypes.XMSS) {
            XMSSParameterSpec[] x = {XMSSParameterSpec.SHA2_10_256, XMSSParameterSpec.SHA2_16_256, XMSSParameterSpec.SHA2_20_256,
                XMSSParameterSpec.SHAKE_10_256, XMSSParameterSpec.SHAKE_16_256, XMSSParameterSpec.SHAKE_20_256};
            name = "XMSS";
            spec = mode >= 0 && mode < x.length ? x[mode] : null;
        } else {
            name = "LMS";
            spec = lms(mode, p);
        }
        if (spec == null) {
            return null;
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(name, prov);
        g.initialize(spec);
        return g;
    }

    /**
     * LMS: PQC_MODE picks the hash family (LmsMode ordinal: SHA-256 n32, n24, SHAKE n32, n24), then
     * GROUP_COUNT levels of TREE_HEIGHT and WINTERNITZ_COEFF (SP 800-208 type numbers by family).
     */
    private static AlgorithmParameterSpec lms(int mode, Payload p) {
        if (mode < 0 || mode > 3) {
            return null;
        }
        List<LMSKeyGenParameterSpec> levels = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        List<Integer> ws = new ArrayList<>();
        for (int i = 0; i < p.getNumberOfParts(); i++) {
            PayloadPart pp = p.getPart(i);
            if (pp.getType() == PayloadTypes.TREE_HEIGHT) {
                heights.add(pp.getInt());
            } else if (pp.getType() == PayloadTypes.WINTERNITZ_COEFF) {
                ws.add(pp.getInt());
            }
        }
        for (int i = 0; i < Math.min(heights.size(), ws.size()); i++) {
            int h = heights.get(i);
            int w = ws.get(i);
            int wIndex = Integer.numberOfTrailingZeros(w);
            if (h % 5 != 0 || h < 5 || h > 25 || Integer.bitCount(w) != 1 || wIndex > 3) {
                return null;
            }
            LMSigParameters sig = LMSigParameters.getParametersForType(5 + 5 * mode + h / 5 - 1);
            LMOtsParameters ots = LMOtsParameters.getParametersForType(1 + 4 * mode + wIndex);
            if (sig == null || ots == null) {
                return null;
            }
            levels.add(new LMSKeyGenParameterSpec(sig, ots));
        }
        if (levels.isEmpty()) {
            return null;
        }
        return levels.size() == 1 ? levels.get(0) : new LMSHSSKeyGenParameterSpec(levels.toArray(new LMSKeyGenParameterSpec[0]));
    }

    private static Signature signature(Key k) throws GeneralSecurityException {
        String alg = k.getAlgorithm().toUpperCase();
        if (alg.startsWith("ML-DSA")) {
            return Signature.getInstance("ML-DSA", BC);
        } else if (alg.startsWith("SLH-DSA")) {
            return Signature.getInstance("SLH-DSA", BC);
        } else if (alg.startsWith("DILITHIUM")) {
            return Signature.getInstance("Dilithium", BCPQC);
        } else if (alg.startsWith("SPHINCS")) {
            return Signature.getInstance("SPHINCSPlus", BCPQC);
        } else if (alg.startsWith("XMSS")) {
            return Signature.getInstance("XMSS", BCPQC);
        }
        return Signature.getInstance("LMS", BCPQC);
    }

    private Response sign(Request req, Payload p) throws GeneralSecurityException {
        KeyStoreModel.Entry e = pqc(p, KeyTypes.PRIVATE_KEY);
        if (e == null) {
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
        Signature s = signature(e.key);
        synchronized (e) { // stateful keys (LMS, XMSS) advance their index on every signature
            s.initSign((PrivateKey) e.key);
            s.update(data == null ? new byte[0] : data);
            return ok(req, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, s.sign())));
        }
    }

    private Response verify(Request req, Payload p) throws GeneralSecurityException {
        KeyStoreModel.Entry e = pqc(p, KeyTypes.PUBLIC_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
        }
        byte[] data = p.findData(PayloadTypes.VERIFYDATA_BYTES);
        byte[] sig = p.findData(PayloadTypes.SIGNATUREDATA_BYTES);
        if (sig == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        Signature s = signature(e.key);
        s.initVerify((PublicKey) e.key);
        s.update(data == null ? new byte[0] : data);
        boolean valid;
        try {
            valid = s.verify(sig);
        } catch (java.security.SignatureException | RuntimeException x) {
            valid = false;
        }
        return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
    }

    /**
     * KEM with a Kyber/ML-KEM key: CREATE_ENCAPSULATED_KEY [KEYSIZE bytes, .., LABEL kyber, LABEL new]
     * answers ENCAPSULATED_KEY; DERIVE_KEY [.., ENCAPSULATED_KEY, LABEL kyber, KEYPASS?, LABEL new]
     * decapsulates. The shared secret (its first KEYSIZE bytes) becomes the AES key under the new label.
     */
    private Response kem(Request req, Payload p, boolean encapsulate) throws GeneralSecurityException {
        List<byte[]> labels = new ArrayList<>();
        byte[] pass = null;
        for (int i = 0; i < p.getNumberOfParts(); i++) {
            PayloadPart pp = p.getPart(i);
            if (pp.getType() == PayloadTypes.LABEL_UTF8STRING) {
                labels.add(pp.getData());
            } else if (pp.getType() == PayloadTypes.KEYPASS_BYTES && labels.size() == 1) {
                pass = pp.getData();
            }
        }
        if (labels.size() != 2) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        KeyStoreModel.Entry k = keys.find(labels.get(0), encapsulate ? KeyTypes.PUBLIC_KEY : KeyTypes.PRIVATE_KEY);
        if (k == null || k.algorithm != KeyAlgorithmTypes.KYBER) {
            return new Response(req, encapsulate ? StatusIds.PUBLIC_KEY_NOT_FOUND : StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        if (!encapsulate && k.keyPass != null && (pass == null || !MessageDigest.isEqual(pass, k.keyPass))) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        KeyGenerator g = KeyGenerator.getInstance("ML-KEM", BC);
        byte[] enc = p.findData(PayloadTypes.ENCAPSULATED_KEY);
        if (encapsulate) {
            g.init(new KEMGenerateSpec((PublicKey) k.key, "AES"));
        } else if (enc == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        } else {
            g.init(new KEMExtractSpec((PrivateKey) k.key, enc, "AES"));
        }
        SecretKeyWithEncapsulation secret = (SecretKeyWithEncapsulation) g.generateKey();
        byte[] bytes = secret.getEncoded();
        PayloadPart size = p.find(PayloadTypes.KEYSIZE_INT32);
        int n = size == null ? bytes.length : size.getInt();
        if (n != 16 && n != 24 && n != 32 || n > bytes.length) {
            return new Response(req, Pkcs11StatusIds.KEY_SIZE_RANGE);
        }
        KeyStoreModel.Entry e = new KeyStoreModel.Entry(labels.get(1), KeyTypes.SECRET_KEY, KeyAlgorithmTypes.AES,
                new SecretKeySpec(bytes, 0, n, "AES"), null, null);
        KeyMgmtCommands.applyFlags(p, e);
        if (!keys.add(e)) {
            return new Response(req, StatusIds.DUPLICATE_ENTRY);
        }
        return ok(req, encapsulate ? new Payload(new PayloadPart(PayloadTypes.ENCAPSULATED_KEY, secret.getEncapsulation()))
                : new Payload());
    }

    /** The public key bits of the key's SubjectPublicKeyInfo. */
    static byte[] raw(PublicKey k) {
        return SubjectPublicKeyInfo.getInstance(k.getEncoded()).getPublicKeyData().getBytes();
    }

    private static byte[] littleEndian(long v) {
        byte[] b = BigInteger.valueOf(v).toByteArray();
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
        return b;
    }

    private static Response ok(Request req, Payload r) {
        return new Response(req, StatusIds.OK, r);
    }
}
