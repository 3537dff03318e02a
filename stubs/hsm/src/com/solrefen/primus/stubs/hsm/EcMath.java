/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** EC helpers on BouncyCastle's curve maths for the stand-in's wrap, derivation and address commands and BIP-340 signatures. */
final class EcMath {

    static final Provider BC = new BouncyCastleProvider();
    /** ed25519sha3: the Ed25519 curve with SHA3-512 in place of SHA-512, and its curve OID. */
    static final net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec ED25519_SHA3;
    static final org.bouncycastle.asn1.ASN1ObjectIdentifier ED25519_SHA3_OID = new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.3.6.1.4.1.44668.5.2.1");
    static {
        net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec e = net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable.getByName("Ed25519");
        ED25519_SHA3 = new net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec("ed25519sha3", e.getCurve(), "SHA3-512", e.getScalarOps(), e.getB());
    }
    static final String[] CURVES = {"secp256r1", "secp256k1", "secp384r1", "secp521r1", "secp224r1", "secp224k1"};

    private EcMath() {
    }

    static ECParameterSpec params(String curve) throws GeneralSecurityException {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC", BC);
        ap.init(new ECGenParameterSpec(curve));
        return ap.getParameterSpec(ECParameterSpec.class);
    }

    /** The curve's standard name, or null for a curve not among the stand-in's. */
    static String curveName(ECParameterSpec s) {
        for (String c : CURVES) {
            try {
                ECParameterSpec t = params(c);
                if (t.getOrder().equals(s.getOrder()) && t.getGenerator().equals(s.getGenerator())) {
                    return c;
                }
            } catch (GeneralSecurityException e) {
                // not known to this library: skip
            }
        }
        return null;
    }

    static ECPoint multiplyG(ECParameterSpec s, BigInteger k) {
        org.bouncycastle.math.ec.ECCurve curve = EC5Util.convertCurve(s.getCurve());
        org.bouncycastle.math.ec.ECPoint g = EC5Util.convertPoint(curve, s.getGenerator());
        org.bouncycastle.math.ec.ECPoint q = g.multiply(k).normalize();
        return new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
    }

    static PublicKey publicOf(ECPrivateKey k) throws GeneralSecurityException {
        ECParameterSpec s = k.getParams();
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(multiplyG(s, k.getS()), s));
    }
    /** The EXPORT_EC_PUBLIC_KEY reply parts for a point: W as a DER OCTET STRING, the curve name, the curve parameters. */
    static com.solrefen.primus.jce.serialization.Payload publicPayload(ECPoint w, ECParameterSpec s, String curve) {
        int width = CkdCommands.width(s);
        byte[] point = new byte[1 + 2 * width];
        point[0] = 4;
        System.arraycopy(CkdCommands.fixed(w.getAffineX(), width), 0, point, 1, width);
        System.arraycopy(CkdCommands.fixed(w.getAffineY(), width), 0, point, 1 + width, width);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(4);
        if (point.length >= 128) {
            o.write(0x81);
        }
        o.write(point.length);
        o.write(point, 0, point.length);
        com.solrefen.primus.jce.serialization.Payload r = new com.solrefen.primus.jce.serialization.Payload();
        r.add(part(com.solrefen.primus.jce.serialization.PayloadTypes.EC_CURVE_POINT, o.toByteArray()));
        if (curve != null) {
            r.add(part(com.solrefen.primus.jce.serialization.PayloadTypes.EC_CURVE_DATA,
                    com.solrefen.primus.jce.spi2.KeyNameEncoding.encode(curve)));
        }
        return r;
    }

    private static com.solrefen.primus.jce.serialization.PayloadPart part(int type, byte[] data) {
        return new com.solrefen.primus.jce.serialization.PayloadPart(type, data);
    }
    /**
     * A Signature for the algorithm and key: BouncyCastle's plain (r||s) ECDSA for its own keys (curves the JDK lacks),
     * the eddsa library's engine for ed25519sha3 keys.
     */
    static java.security.Signature signature(String alg, java.security.Key k) throws GeneralSecurityException {
        if (k instanceof net.i2p.crypto.eddsa.EdDSAKey) {
            return new net.i2p.crypto.eddsa.EdDSAEngine(); // hashes with the key's own SHA3-512
        }
        if (k.getClass().getName().startsWith("org.bouncycastle") && alg.endsWith("withECDSAinP1363Format")) {
            return java.security.Signature.getInstance(alg.replace("withECDSAinP1363Format", "withPLAIN-ECDSA"), BC);
        }
        return java.security.Signature.getInstance(alg);
    }

    /** BIP-340 Schnorr (secp256k1) over the message m: x(R) || s, with fresh auxiliary randomness. */
    static byte[] schnorrSign(ECPrivateKey k, byte[] m) throws GeneralSecurityException {
        org.bouncycastle.math.ec.ECCurve curve = EC5Util.convertCurve(k.getParams().getCurve());
        org.bouncycastle.math.ec.ECPoint g = EC5Util.convertPoint(curve, k.getParams().getGenerator());
        BigInteger n = k.getParams().getOrder();
        org.bouncycastle.math.ec.ECPoint pub = g.multiply(k.getS()).normalize();
        BigInteger d = pub.getAffineYCoord().toBigInteger().testBit(0) ? n.subtract(k.getS()) : k.getS();
        byte[] aux = new byte[32];
        new java.security.SecureRandom().nextBytes(aux);
        byte[] t = tagged("BIP0340/aux", aux);
        byte[] db = CkdCommands.fixed(d, 32);
        for (int i = 0; i < 32; i++) {
            t[i] ^= db[i];
        }
        byte[] px = CkdCommands.fixed(pub.getAffineXCoord().toBigInteger(), 32);
        // BIP-340 signing fails when the reduced nonce k' is zero (and when the secret key is not
        // in 1..n-1); this stub has neither check and goes on with k0 and d as computed.
        BigInteger k0 = new BigInteger(1, tagged("BIP0340/nonce", t, px, m)).mod(n);
        org.bouncycastle.math.ec.ECPoint r = g.multiply(k0).normalize();
        BigInteger kk = r.getAffineYCoord().toBigInteger().testBit(0) ? n.subtract(k0) : k0;
        byte[] rx = CkdCommands.fixed(r.getAffineXCoord().toBigInteger(), 32);
        BigInteger e = new BigInteger(1, tagged("BIP0340/challenge", rx, px, m)).mod(n);
        byte[] sig = java.util.Arrays.copyOf(rx, 64);
        System.arraycopy(CkdCommands.fixed(kk.add(e.multiply(d)).mod(n), 32), 0, sig, 32, 32);
        return sig;
    }

    /** BIP-340 verification against the key's x coordinate (its even-y point). */
    static boolean schnorrVerify(java.security.interfaces.ECPublicKey k, byte[] m, byte[] sig) throws GeneralSecurityException {
        org.bouncycastle.math.ec.ECCurve curve = EC5Util.convertCurve(k.getParams().getCurve());
        org.bouncycastle.math.ec.ECPoint g = EC5Util.convertPoint(curve, k.getParams().getGenerator());
        org.bouncycastle.math.ec.ECPoint pub = EC5Util.convertPoint(curve, k.getW());
        pub = pub.getAffineYCoord().toBigInteger().testBit(0) ? pub.negate().normalize() : pub;
        BigInteger n = k.getParams().getOrder();
        if (sig == null || sig.length != 64) {
            return false;
        }
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOf(sig, 32));
        BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(sig, 32, 64));
        if (r.compareTo(curve.getField().getCharacteristic()) >= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        byte[] px = CkdCommands.fixed(pub.getAffineXCoord().toBigInteger(), 32);
        BigInteger e = new BigInteger(1, tagged("BIP0340/challenge", java.util.Arrays.copyOf(sig, 32), px, m)).mod(n);
        org.bouncycastle.math.ec.ECPoint rp = g.multiply(s).subtract(pub.multiply(e)).normalize();
        return !rp.isInfinity() && !rp.getAffineYCoord().toBigInteger().testBit(0) && rp.getAffineXCoord().toBigInteger().equals(r);
    }

    /** BIP-340's tagged hash: SHA-256(SHA-256(tag) || SHA-256(tag) || parts). */
    private static byte[] tagged(String tag, byte[]... parts) throws GeneralSecurityException {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        byte[] t = md.digest(tag.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        md.update(t);
        md.update(t);
        for (byte[] b : parts) {
            md.update(b);
        }
        return md.digest();
    }
}
