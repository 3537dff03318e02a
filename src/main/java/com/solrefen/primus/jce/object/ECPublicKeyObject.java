/*
 * Holds an EC public key as a key-store reference plus its curve parameters and public point, and
 * produces its standard encoding. getEncoded goes through encodeECPublicKey. That method rebuilds
 * an ECPublicKeySpec from getW and getParams, lets the JDK EC KeyFactory turn it into a key, and
 * returns that key's X.509 DER form. When the factory rejects the spec or the algorithm is
 * unavailable, ECHelper.derOf encodes the spec instead. The static helpers accept any ECPublicKey,
 * not only this class.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.spec.SerializableECPoint;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.ECHelper;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

public class ECPublicKeyObject extends ECKeyObject implements ECPublicKey {

    private static final long serialVersionUID = -7262531481842652874L;

    /**
     * The point is held in a serializable wrapper because java.security.spec.ECPoint does not
     * implement Serializable.
     */
    private final SerializableECPoint w;

    public ECPublicKeyObject(final byte[] label, final ECParameterSpec params, final ECPoint w) {
        super(label, params);
        this.w = new SerializableECPoint(w);
    }

    public ECPublicKeyObject(final String label, final ECParameterSpec params, final ECPoint w) {
        super(label, params);
        this.w = new SerializableECPoint(w);
    }

    public ECPublicKeyObject(final KeyReference keyReference, final ECParameterSpec params, final ECPoint w) {
        super(keyReference, params);
        this.w = new SerializableECPoint(w);
    }

    @Override
    public ECPoint getW() {
        assert w != null;
        return w.getECPoint();
    }

    @Override
    public byte[] getEncoded() {
        return encodeECPublicKey(this);
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    public static byte[] encodeECPublicKey(final ECPublicKey k) {
        try {
            final ECPublicKey jdk = getECPublicKey(k);
            // Null only when k itself is null; otherwise the factory either returns a key or
            // throws.
            if (jdk == null) {
                return null;
            }
            return jdk.getEncoded();
        } catch (final InvalidKeySpecException | NoSuchAlgorithmException e) {
            // fall back to our own encoder if the key factory did not accept
            // the key parameters:
            final PrimusProviderException exception = new PrimusProviderException(e);
            try {
                return ECHelper.derOf(getECPublicKeySpec(k));
            } catch (final RuntimeException e2) {
                AddSuppressed.addSuppressed(e2, exception);
                throw e2;
            }
        }
    }

    public static ECPublicKey getECPublicKey(final ECPublicKey ecpk)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        if (ecpk == null) {
            return null;
        }
        final KeyFactory kf = SunObjects.getKeyFactoryInstance("EC");
        return (ECPublicKey) kf.generatePublic(getECPublicKeySpec(ecpk));
    }

    private static ECPublicKeySpec getECPublicKeySpec(final ECPublicKey ecpk) {
        if (ecpk == null) {
            return null;
        }
        final ECPoint w = ecpk.getW();
        // A key without a point yields a null spec, which is handed back to the caller unchanged.
        if (w == null) {
            return null;
        }
        return new ECPublicKeySpec(w, ecpk.getParams());
    }

}
