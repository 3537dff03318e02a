package com.solrefen.primus.jce.spec;

import java.math.BigInteger;
import java.security.Key;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.security.auth.DestroyFailedException;

/**
 * Wraps a plain DH private key and adds the X9.42 subgroup order q, which plain DH keys lose.
 * Everything else is delegated to the wrapped key.
 */
public class DHX942PrivateKey implements DHPrivateKey, DHX942Key {

    private static final long serialVersionUID = 1744984228797928573L;

    private final DHPrivateKey key;
    private final BigInteger q;

    public DHX942PrivateKey(DHPrivateKey key, BigInteger q) {
        this.key = key;
        this.q = q;
    }

    /**
     * Removes a DH X9.42 wrapper, private or public; any other key is returned as it is.
     */
    public static Key peelDHX942Key(Key key) {
        if (key instanceof DHX942PrivateKey) {
            return ((DHX942PrivateKey) key).key;
        }
        if (key instanceof DHX942PublicKey) {
            return ((DHX942PublicKey) key).getKey();
        }
        return key;
    }

    @Override
    public BigInteger getQ() {
        return q;
    }

    @Override
    public BigInteger getX() {
        return key.getX();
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

    @Override
    public void destroy() throws DestroyFailedException {
        key.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return key.isDestroyed();
    }
}
