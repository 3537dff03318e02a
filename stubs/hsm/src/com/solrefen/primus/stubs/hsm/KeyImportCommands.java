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
import com.solrefen.primus.jce.spi2.EccCurves;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/** Imports of software RSA and EC keys (private, public, pair) and DH keys (pair, public) under a label. */
final class KeyImportCommands implements Commands {

    private final KeyStoreModel keys;

    KeyImportCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.KEY_STORE_IMPORT_RSA_PRIVATE_KEY || c == JceCommands.IMPORT_RSA_KEY_PAIR
                    || c == JceCommands.KEY_STORE_IMPORT_RSA_PUBLIC_KEY) {
                BigInteger n = big(p, PayloadTypes.MODULUS_BYTES, 0);
                BigInteger e = big(p, PayloadTypes.PUBLIC_EXPONENT_BYTES, 0);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                Key pub = kf.generatePublic(new RSAPublicKeySpec(n, e));
                Key priv = c == JceCommands.KEY_STORE_IMPORT_RSA_PUBLIC_KEY ? null
                        : kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, big(p, PayloadTypes.PRIVATE_EXPONENT_BYTES, 0),
                                big(p, PayloadTypes.PRIME_BYTES, 0), big(p, PayloadTypes.PRIME_BYTES, 1),
                                big(p, PayloadTypes.PRIVATE_EXPONENT_BYTES, 1), big(p, PayloadTypes.PRIVATE_EXPONENT_BYTES, 2),
                                big(p, PayloadTypes.COEFFICIENT_BYTES, 0)));
                return store(req, p, priv, c == JceCommands.KEY_STORE_IMPORT_RSA_PRIVATE_KEY ? null : pub,
                        KeyAlgorithmTypes.RSA, null);
            } else if (c == JceCommands.IMPORT_EC_PRIVATE_KEY || c == JceCommands.IMPORT_EC_KEY_PAIR) {
                PayloadPart id = p.find(PayloadTypes.EC_CURVE_ID);
                String curve = id == null ? null : EccCurves.getName(id.getInt());
                byte[] s = p.findData(PayloadTypes.KEYDATA_BYTES);
                if (curve == null || s == null) { // explicit curve parameters: not offered here
                    return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
                }
                ECParameterSpec spec = EcMath.params(curve);
                ECPrivateKey priv = (ECPrivateKey) KeyFactory.getInstance("EC", EcMath.BC)
                        .generatePrivate(new ECPrivateKeySpec(new BigInteger(1, s), spec));
                return store(req, p, priv, c == JceCommands.IMPORT_EC_KEY_PAIR ? EcMath.publicOf(priv) : null,
                        KeyAlgorithmTypes.EC, curve);
            } else if (c == JceCommands.IMPORT_DH_KEY_PAIR || c == JceCommands.IMPORT_DHX942_KEY_PAIR
                    || c == JceCommands.IMPORT_DH_PUBLIC_KEY || c == JceCommands.IMPORT_DH_X942_PUBLIC_KEY) {
                boolean pair = c == JceCommands.IMPORT_DH_KEY_PAIR || c == JceCommands.IMPORT_DHX942_KEY_PAIR;
                BigInteger v = big(p, PayloadTypes.KEYDATA_BYTES, 0), prime = big(p, PayloadTypes.PRIME_BYTES, 0);
                BigInteger base = big(p, PayloadTypes.BASE_BYTES, 0);
                KeyFactory kf = KeyFactory.getInstance("DH");
                return store(req, p, pair ? kf.generatePrivate(new DHPrivateKeySpec(v, prime, base)) : null,
                        kf.generatePublic(new DHPublicKeySpec(pair ? base.modPow(v, prime) : v, prime, base)),
                        p.find(PayloadTypes.SUB_PRIME_BYTES) == null ? KeyAlgorithmTypes.DH : KeyAlgorithmTypes.DHX942, null);
            }
            return null;
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    /** The index-th part of the type as an unsigned number; a missing one is a bad request. */
    private static BigInteger big(Payload p, int type, int index) {
        int i = 0;
        for (PayloadPart pp : p.getParts()) {
            if (pp.getType() == type && i++ == index) {
                return new BigInteger(1, pp.getData());
            }
        }
        throw new IllegalArgumentException("missing part");
    }

    private Response store(Request req, Payload p, Key priv, Key pub, int alg, String curve) {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (label == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        List<KeyStoreModel.Entry> add = new ArrayList<>();
        if (priv != null) {
            add.add(new KeyStoreModel.Entry(label, KeyTypes.PRIVATE_KEY, alg, priv, p.findData(PayloadTypes.KEYPASS_BYTES), curve));
        }
        if (pub != null) {
            add.add(new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, alg, pub, null, curve));
        }
        KeyMgmtCommands.applyFlags(p, add.toArray(new KeyStoreModel.Entry[0]));
        synchronized (keys) {
            for (KeyStoreModel.Entry e : add) {
                if (keys.find(label, e.objectType) != null) {
                    return new Response(req, StatusIds.DUPLICATE_ENTRY);
                }
            }
            add.forEach(keys::append);
        }
        return new Response(req, StatusIds.OK, new Payload());
    }
}
