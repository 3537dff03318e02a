/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.EdCurves;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Key generation beyond RSA, EC and AES: Edwards and Montgomery curves (ed25519sha3: Ed25519 over
 * SHA3-512, through the eddsa library), DSA and DH (plain and
 * X9.42) with or without given parameters, their domain parameters, and DDEA keys. Public parts are exported as the client reads them.
 */
final class KeyGenCommands implements Commands {

    private final KeyStoreModel keys;

    KeyGenCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.CREATE_ED25519_KEY_PAIR || c == JceCommands.CREATE_CURVE25519_KEY_PAIR) {
                PayloadPart id = p.find(PayloadTypes.EC_CURVE_ID);
                int curve = id != null ? id.getInt()
                        : c == JceCommands.CREATE_ED25519_KEY_PAIR ? EdCurves.CURVEED25519 : EdCurves.CURVECURVE25519;
                String alg = curve == EdCurves.CURVEED25519 ? "Ed25519" : curve == EdCurves.CURVEED448 ? "Ed448"
                        : curve == EdCurves.CURVECURVE25519 ? "X25519" : curve == EdCurves.CURVECURVE448 ? "X448" : null;
                if (curve == EdCurves.CURVEED25519SHA3) {
                    net.i2p.crypto.eddsa.KeyPairGenerator g = new net.i2p.crypto.eddsa.KeyPairGenerator();
                    g.initialize(EcMath.ED25519_SHA3, new java.security.SecureRandom());
                    return store(req, p, g.generateKeyPair(), KeyAlgorithmTypes.EDDSA);
                } else if (alg == null) {
                    return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
                }
                return store(req, p, KeyPairGenerator.getInstance(alg).generateKeyPair(), KeyAlgorithmTypes.EDDSA);
            } else if (c == JceCommands.EXPORT_ED25519_PUBLIC_KEY) {
                PublicKey k = publicKey(p);
                if (k == null || !(k.getAlgorithm().startsWith("Ed") || k.getAlgorithm().startsWith("X")
                        || k.getAlgorithm().equals("XDH") || k.getAlgorithm().equals("EdDSA"))) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                if (k instanceof net.i2p.crypto.eddsa.EdDSAPublicKey) { // ed25519sha3
                    Payload r = new Payload(new PayloadPart(PayloadTypes.KEYDATA_BYTES, ((net.i2p.crypto.eddsa.EdDSAPublicKey) k).getAbyte()));
                    r.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA, EcMath.ED25519_SHA3_OID.getEncoded("DER")));
                    return ok(req, r);
                }
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(k.getEncoded());
                Payload r = new Payload(new PayloadPart(PayloadTypes.KEYDATA_BYTES, spki.getPublicKeyData().getBytes()));
                r.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA, spki.getAlgorithm().getAlgorithm().getEncoded("DER")));
                return ok(req, r);
            } else if (c == JceCommands.CREATE_DSA_KEY_PARAMS || c == JceCommands.CREATE_DH_KEY_PARAMS) {
                return ok(req, pqg(params(p)));
            } else if (c == JceCommands.CREATE_DSA_KEY_PARAMS_PAIR || c == JceCommands.CREATE_DH_KEY_PARAMS_PAIR
                    || c == JceCommands.CREATE_DH_X942_KEY_PARAMS_PAIR) {
                DSAParameterSpec s = params(p);
                Response r = pair(req, p, c == JceCommands.CREATE_DSA_KEY_PARAMS_PAIR ? "DSA" : "DH", s.getP(), s.getQ(), s.getG(),
                        c == JceCommands.CREATE_DH_KEY_PARAMS_PAIR);
                return r.getStatus() == StatusIds.OK ? ok(req, pqg(s)) : r;
            } else if (c == JceCommands.CREATE_DSA_KEY_PAIR || c == JceCommands.CREATE_DH_KEY_PAIR
                    || c == JceCommands.CREATE_DH_X942_KEY_PAIR) {
                BigInteger prime = big(p, PayloadTypes.PRIME_BYTES);
                BigInteger sub = big(p, PayloadTypes.SUB_PRIME_BYTES);
                BigInteger base = big(p, PayloadTypes.BASE_BYTES);
                if (prime == null || base == null || (c != JceCommands.CREATE_DH_KEY_PAIR && sub == null)) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                return pair(req, p, c == JceCommands.CREATE_DSA_KEY_PAIR ? "DSA" : "DH", prime, sub, base,
                        c == JceCommands.CREATE_DH_KEY_PAIR);
            } else if (c == JceCommands.EXPORT_DSA_PUBLIC_KEY || c == JceCommands.EXPORT_DH_PUBLIC_KEY
                    || c == JceCommands.EXPORT_DH_X942_PUBLIC_KEY) {
                PublicKey k = publicKey(p);
                BigInteger y = k instanceof DSAPublicKey && c == JceCommands.EXPORT_DSA_PUBLIC_KEY ? ((DSAPublicKey) k).getY()
                        : k instanceof DHPublicKey && c != JceCommands.EXPORT_DSA_PUBLIC_KEY ? ((DHPublicKey) k).getY() : null;
                if (y == null) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                return ok(req, new Payload(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(y))));
            } else if (c == JceCommands.CREATE_DDEA_KEY) { // Camellia, TDEA, generic: CryptoCommands
                KeyGenerator g = KeyGenerator.getInstance("DESede");
                byte[] k = java.util.Arrays.copyOf(g.generateKey().getEncoded(), 16); // two keys, odd parity
                return secret(req, p, "DESede", KeyAlgorithmTypes.DDEA, k);
            }
            return null;
        } catch (GeneralSecurityException | java.io.IOException | RuntimeException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    private static Response ok(Request req, Payload r) {
        return new Response(req, StatusIds.OK, r);
    }

    private static int size(Payload p, int dflt) {
        PayloadPart s = p.find(PayloadTypes.KEYSIZE_INT32);
        return s == null || s.getInt() <= 0 ? dflt : s.getInt();
    }

    private static BigInteger big(Payload p, int type) {
        byte[] b = p.findData(type);
        return b == null ? null : new BigInteger(1, b);
    }

    private PublicKey publicKey(Payload p) {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.PUBLIC_KEY);
        return e == null ? null : (PublicKey) e.key;
    }

    /** Fresh DSA-shaped domain parameters (p, q, g) of KEYSIZE bits; they serve DH (X9.42) too. */
    private static DSAParameterSpec params(Payload p) throws GeneralSecurityException {
        int bits = size(p, 2048);
        PayloadPart q = p.find(PayloadTypes.SUB_PRIME_SIZE);
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("DSA");
        if (q != null) {
            g.init(new DSAGenParameterSpec(bits, q.getInt()));
        } else {
            g.init(bits);
        }
        return g.generateParameters().getParameterSpec(DSAParameterSpec.class);
    }

    private static Payload pqg(DSAParameterSpec s) {
        Payload r = new Payload(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(s.getP())));
        r.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(s.getQ())));
        r.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(s.getG())));
        return r;
    }

    private Response pair(Request req, Payload p, String alg, BigInteger prime, BigInteger sub, BigInteger base, boolean plainDh)
            throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        if (alg.equals("DSA")) {
            g.initialize(new DSAParameterSpec(prime, sub, base));
        } else {
            g.initialize(new DHParameterSpec(prime, base));
        }
        return store(req, p, g.generateKeyPair(), alg.equals("DSA") ? KeyAlgorithmTypes.DSA
                : plainDh ? KeyAlgorithmTypes.DH : KeyAlgorithmTypes.DHX942);
    }

    private Response store(Request req, Payload p, KeyPair kp, int alg) {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (label == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        KeyStoreModel.Entry priv = new KeyStoreModel.Entry(label, KeyTypes.PRIVATE_KEY, alg, kp.getPrivate(),
                p.findData(PayloadTypes.KEYPASS_BYTES), null);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, alg, kp.getPublic(), null, null);
        KeyMgmtCommands.applyFlags(p, priv, pub);
        boolean added = keys.add(priv, pub);
        return new Response(req, added ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }

    private Response secret(Request req, Payload p, String jcaName, int alg, byte[] key) {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (label == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        KeyStoreModel.Entry e = new KeyStoreModel.Entry(label, KeyTypes.SECRET_KEY, alg, new SecretKeySpec(key, jcaName),
                p.findData(PayloadTypes.KEYPASS_BYTES), null);
        KeyMgmtCommands.applyFlags(p, e);
        boolean added = keys.add(e);
        return new Response(req, added ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }
}
