package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.security.PublicKey;

/**
 * A public key with a name (the label it is sent with in access definitions). Key methods are
 * delegated to the wrapped key.
 */
public class NamedPublicKey implements PublicKey {

    private static final long serialVersionUID = 8984141645807579454L;

    private final String name;
    private final PublicKey publicKey;

    public NamedPublicKey(String name, PublicKey publicKey) {
        this.name = name;
        this.publicKey = publicKey;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAlgorithm() {
        return publicKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return publicKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return publicKey.getEncoded();
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != getClass())
            return false;
        NamedPublicKey thatt = (NamedPublicKey) that;
        return Equality.equals(thatt.name, name) && Equality.equals(thatt.publicKey, publicKey);
    }

    @Override
    public int hashCode() {
        // The name is left out; keys equal under equals have equal names anyway.
        return Equality.hashCode(publicKey);
    }

    @Override
    public String toString() {
        return "NamedPublicKey " + name + ": " + publicKey;
    }
}
