package com.solrefen.primus.jce.spec;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Wraps a plain DH public key and adds the X9.42 subgroup order q, which plain DH keys lose.
 * Everything else is delegated to the wrapped key.
 */
public class DHX942PublicKey implements DHPublicKey, DHX942Key {

    private static final long serialVersionUID = 447360357245215208L;

    private final DHPublicKey key;
    private final BigInteger q;

    public DHX942PublicKey(DHPublicKey key, BigInteger q) {
        this.key = key;
        this.q = q;
    }

    /**
     * The wrapped key, for {@link DHX942PrivateKey#peelDHX942Key}.
     */
    DHPublicKey getKey() {
        return key;
    }

    @Override
    public BigInteger getQ() {
        return q;
    }

    @Override
    public BigInteger getY() {
        return key.getY();
    }

    /**
     * The wrapped key's parameters with q added.
     */
    @Override
    public DHParameterSpec getParams() {
        return new DHX942ParameterSpec(key.getParams(), q);
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
