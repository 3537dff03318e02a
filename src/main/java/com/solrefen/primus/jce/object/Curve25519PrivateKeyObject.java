/*
 * Represents a Curve25519 private key identified by label, by label plus password, or by
 * KeyReference. It inherits the null raw value.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;

public class Curve25519PrivateKeyObject extends Curve25519KeyObject implements PrimusSpecs.Curve25519PrivateKey {

    private static final long serialVersionUID = 5757035264553199410L;

    public Curve25519PrivateKeyObject(byte[] label) {
        super(label);
    }

    public Curve25519PrivateKeyObject(String label) {
        super(label);
    }

    /**
     * Each password overload builds a PlainNamedKeyReference from the label and password, then
     * chains to the reference constructor.
     */
    public Curve25519PrivateKeyObject(byte[] label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public Curve25519PrivateKeyObject(String label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public Curve25519PrivateKeyObject(byte[] label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public Curve25519PrivateKeyObject(String label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public Curve25519PrivateKeyObject(KeyReference reference) {
        super(reference);
    }

}
