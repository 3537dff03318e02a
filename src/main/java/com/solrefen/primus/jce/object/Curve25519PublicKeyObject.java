/*
 * Represents a Curve25519 public key: the label or reference identity plus a
 * Curve25519PublicKeyImpl built from the supplied bytes. All three accessors delegate to that
 * implementation. Unlike the private key class, it has no password constructors.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.Curve25519PublicKeyImpl;

public class Curve25519PublicKeyObject extends Curve25519KeyObject implements PrimusSpecs.Curve25519PublicKey {

    private static final long serialVersionUID = 460716262441006508L;

    private final Curve25519PublicKeyImpl publicKeyData;

    public Curve25519PublicKeyObject(byte[] label, byte[] data) {
        super(label);
        // Each constructor creates its own implementation from the data argument.
        this.publicKeyData = new Curve25519PublicKeyImpl(data);
    }

    public Curve25519PublicKeyObject(String label, byte[] data) {
        super(label);
        this.publicKeyData = new Curve25519PublicKeyImpl(data);
    }

    public Curve25519PublicKeyObject(KeyReference reference, byte[] data) {
        super(reference);
        this.publicKeyData = new Curve25519PublicKeyImpl(data);
    }

    @Override
    public byte[] getEncoded() {
        return publicKeyData.getEncoded();
    }

    @Override
    public byte[] getRaw() {
        return publicKeyData.getRaw();
    }

    @Override
    public String getFormat() {
        return publicKeyData.getFormat();
    }

}
