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
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.XECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECFieldFp;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * Export of key material in the clear: EXPORT_RSA/EC/ED25519/DSA/DH_PRIVATE_KEY
 * and EXPORT_BLOCK_CIPHER_KEY, each with the reference [LABEL, KEYPASS?] and answered with the
 * parts KeyStoreProt.export* reads. As on a PKCS#11 token, a key leaves in the clear only while it
 * is extractable and not sensitive (ACCESS_EXTRACTABLE set, ACCESS_SENSITIVE clear); otherwise the
 * answer is KEY_EXPORT_NOT_ALLOWED. A key of another kind gets KEY_TYPE_INCONSISTENT, so the
 * client's EC-then-Ed attempt goes on to the Ed export.
 */
final class KeyExportCommands implements Commands {

    private final KeyStoreModel keys;

    KeyExportCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        if (c != JceCommands.EXPORT_RSA_PRIVATE_KEY && c != JceCommands.EXPORT_EC_PRIVATE_KEY
                && c != JceCommands.EXPORT_ED25519_PRIVATE_KEY && c != JceCommands.EXPORT_DSA_PRIVATE_KEY
                && c != JceCommands.EXPORT_DH_PRIVATE_KEY && c != JceCommands.EXPORT_BLOCK_CIPHER_KEY) {
            return null;
        }
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (label == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        boolean secret = c == JceCommands.EXPORT_BLOCK_CIPHER_KEY;
        KeyStoreModel.Entry e = secret ? keys.find(label, KeyTypes.SECRET_KEY) : keys.find(label, KeyTypes.PRIVATE_KEY);
        if (e == null && !secret) {
            e = keys.find(label, KeyTypes.EKA_PRIVATE_KEY);
        }
        if (e == null) {
            return new Response(req, secret ? StatusIds.BLOCK_CIPHER_KEY_NOT_FOUND : StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        byte[] given = p.findData(PayloadTypes.KEYPASS_BYTES);
        if (e.keyPass != null && (given == null || !MessageDigest.isEqual(given, e.keyPass))) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        Payload r = material(c, e.key, e.chainCode);
        if (r == null) {
            return new Response(req, Pkcs11StatusIds.KEY_TYPE_INCONSISTENT);
        }
        if ((e.access & KeyAttributes.ACCESS_EXTRACTABLE) == 0 || (e.access & KeyAttributes.ACCESS_SENSITIVE) != 0) {
            return new Response(req, StatusIds.KEY_EXPORT_NOT_ALLOWED);
        }
        return new Response(req, StatusIds.OK, r);
    }

    /** The reply parts for the key, or null if the key is not of the kind the command exports. */
    private static Payload material(int c, Key k, byte[] chainCode) {
        Payload r = new Payload();
        if (c == JceCommands.EXPORT_RSA_PRIVATE_KEY && k instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) k;
            big(r, PayloadTypes.KEYDATA_BYTES, rsa.getModulus());
            big(r, PayloadTypes.PUBLIC_EXPONENT_BYTES, rsa.getPublicExponent());
            big(r, PayloadTypes.PRIVATE_EXPONENT_BYTES, rsa.getPrivateExponent()); // d, dP, dQ: by order
            big(r, PayloadTypes.PRIVATE_EXPONENT_BYTES, rsa.getPrimeExponentP());
            big(r, PayloadTypes.PRIVATE_EXPONENT_BYTES, rsa.getPrimeExponentQ());
            big(r, PayloadTypes.PRIME_BYTES, rsa.getPrimeP());
            big(r, PayloadTypes.PRIME_BYTES, rsa.getPrimeQ());
            big(r, PayloadTypes.COEFFICIENT_BYTES, rsa.getCrtCoefficient());
        } else if (c == JceCommands.EXPORT_EC_PRIVATE_KEY && k instanceof ECPrivateKey
                && ((ECPrivateKey) k).getParams().getCurve().getField() instanceof ECFieldFp) {
            ECPrivateKey ec = (ECPrivateKey) k;
            ECParameterSpec s = ec.getParams();
            big(r, PayloadTypes.KEYDATA_BYTES, ec.getS());
            big(r, PayloadTypes.PRIME_BYTES, ((ECFieldFp) s.getCurve().getField()).getP());
            big(r, PayloadTypes.COEFFICIENT_BYTES, s.getCurve().getA()); // a, then b
            big(r, PayloadTypes.COEFFICIENT_BYTES, s.getCurve().getB());
            big(r, PayloadTypes.EC_CURVE_POINT, s.getGenerator().getAffineX()); // x, then y
            big(r, PayloadTypes.EC_CURVE_POINT, s.getGenerator().getAffineY());
            big(r, PayloadTypes.ORDER, s.getOrder());
            big(r, PayloadTypes.COFACTOR, BigInteger.valueOf(s.getCofactor()));
        } else if (c == JceCommands.EXPORT_ED25519_PRIVATE_KEY && (k instanceof EdECPrivateKey || k instanceof XECPrivateKey)) {
            byte[] raw = k instanceof EdECPrivateKey ? ((EdECPrivateKey) k).getBytes().orElse(null)
                    : ((XECPrivateKey) k).getScalar().orElse(null);
            if (raw == null) {
                return null;
            }
            r.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, raw));
            try {
                r.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA,
                        PrivateKeyInfo.getInstance(k.getEncoded()).getPrivateKeyAlgorithm().getAlgorithm().getEncoded("DER")));
            } catch (java.io.IOException x) {
                return null;
            }
        } else if (c == JceCommands.EXPORT_DSA_PRIVATE_KEY && k instanceof DSAPrivateKey) {
            DSAPrivateKey dsa = (DSAPrivateKey) k;
            big(r, PayloadTypes.KEYDATA_BYTES, dsa.getX());
            big(r, PayloadTypes.PRIME_BYTES, dsa.getParams().getP());
            big(r, PayloadTypes.SUB_PRIME_BYTES, dsa.getParams().getQ());
            big(r, PayloadTypes.BASE_BYTES, dsa.getParams().getG());
        } else if (c == JceCommands.EXPORT_DH_PRIVATE_KEY && k instanceof DHPrivateKey) {
            DHPrivateKey dh = (DHPrivateKey) k;
            big(r, PayloadTypes.KEYDATA_BYTES, dh.getX());
            big(r, PayloadTypes.PRIME_BYTES, dh.getParams().getP());
            big(r, PayloadTypes.BASE_BYTES, dh.getParams().getG());
        } else if (c == JceCommands.EXPORT_BLOCK_CIPHER_KEY && k instanceof SecretKey && k.getEncoded() != null) {
            r.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, k.getEncoded()));
        } else {
            return null;
        }
        if (chainCode != null && (c == JceCommands.EXPORT_EC_PRIVATE_KEY || c == JceCommands.EXPORT_ED25519_PRIVATE_KEY)) {
            r.add(new PayloadPart(PayloadTypes.CHAIN_CODE, chainCode));
        }
        return r;
    }

    private static void big(Payload r, int type, BigInteger v) {
        r.add(new PayloadPart(type, BigIntegerEncoding.encode(v)));
    }
}
