package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

/**
 * X.509 (SubjectPublicKeyInfo) encoding of a DSA public key, made by the platform DSA KeyFactory
 * from y, p, q and g.
 */
public class DSAPublicKeyEncoder {

    private DSAPublicKeyEncoder() {
    }

    /**
     * Rebuilds the key in the platform provider and returns its encoding.
     *
     * @throws IOException if the platform key has no encoding
     */
    public static byte[] encode(DSAPublicKey dsaPublicKey)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        final DSAParams params = dsaPublicKey.getParams();
        final KeyFactory kf = SunObjects.getKeyFactoryInstance("DSA");
        final PublicKey publicKey = kf.generatePublic(
                new DSAPublicKeySpec(dsaPublicKey.getY(), params.getP(), params.getQ(), params.getG()));
        final byte[] encoded = publicKey.getEncoded();
        if (encoded == null) {
            throw new IOException("no encoding for DSA public key");
        }
        return encoded;
    }
}
