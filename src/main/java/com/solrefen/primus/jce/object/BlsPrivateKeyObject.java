/*
 * Represents a BLS private key referenced by label or KeyReference, with or without a key
 * password. It never exposes key bytes.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;

import java.security.PrivateKey;

public class BlsPrivateKeyObject extends BlsKeyObject implements PrivateKey, PrimusSpecs.BlsPrivateKey {

    private static final long serialVersionUID = 4781335383249965604L;

    public BlsPrivateKeyObject(byte[] label) {
        super(label);

    }

    public BlsPrivateKeyObject(String label) {
        super(label);
    }

    /**
     * The password overloads all wrap the label and password in a PlainNamedKeyReference and chain
     * to the reference constructor.
     */
    public BlsPrivateKeyObject(byte[] label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public BlsPrivateKeyObject(String label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public BlsPrivateKeyObject(byte[] label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public BlsPrivateKeyObject(String label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public BlsPrivateKeyObject(KeyReference reference) {
        super(reference);
    }

    @Override
    public byte[] getKey() {
        // This always returns null, so callers cannot obtain key bytes from this object.
        return null;
    }
}
