package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * X.509 (SubjectPublicKeyInfo) encoding of a DH public key, made by the platform DH KeyFactory
 * from y, p and g. An X9.42 q is not part of that encoding.
 */
public class DHPublicKeyEncoder {

    private DHPublicKeyEncoder() {
    }

    /**
     * Rebuilds the key in the platform provider and returns its encoding.
     *
     * @throws IOException if the platform key has no encoding
     */
    public static byte[] encode(DHPublicKey dhPublicKey)
            throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        final DHParameterSpec params = dhPublicKey.getParams();
        final KeyFactory kf = SunObjects.getKeyFactoryInstance("DH");
        final PublicKey publicKey = kf.generatePublic(new DHPublicKeySpec(dhPublicKey.getY(), params.getP(), params.getG()));
        final byte[] encoded = publicKey.getEncoded();
        if (encoded == null) {
            throw new IOException("no encoding for DH public key");
        }
        return encoded;
    }
}
