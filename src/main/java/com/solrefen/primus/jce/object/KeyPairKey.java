package com.solrefen.primus.jce.object;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key pair passed where a single Key is expected. The Key methods answer for the private half,
 * or for the public half when there is no private one.
 */
public class KeyPairKey implements Key {

    private static final long serialVersionUID = -3618904542170336021L;

    private final KeyPair keyPair;

    protected KeyPairKey(final KeyPair keyPair) {
        if (keyPair == null) {
            throw new IllegalArgumentException("null key pair");
        }
        this.keyPair = keyPair;
    }

    /**
     * Null gives null.
     */
    public static KeyPairKey toKeyPairKey(final KeyPair keyPair) {
        return keyPair == null ? null : new KeyPairKey(keyPair);
    }

    /**
     * The private half of a KeyPairKey; any other key, or null, is returned as it is.
     */
    public static Key peelKeyPairKey(final Key key) {
        return key instanceof KeyPairKey ? ((KeyPairKey) key).getPrivate() : key;
    }

    public PublicKey getPublic() {
        return keyPair.getPublic();
    }

    public PrivateKey getPrivate() {
        return keyPair.getPrivate();
    }

    private Key representative() {
        final PrivateKey privateKey = getPrivate();
        return privateKey != null ? privateKey : getPublic();
    }

    @Override
    public String getAlgorithm() {
        final Key key = representative();
        return key == null ? null : key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        final Key key = representative();
        return key == null ? null : key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        final Key key = representative();
        return key == null ? null : key.getEncoded();
    }
}
