/*
 * Base for Curve25519 key objects identified by label or KeyReference. Its raw value is null
 * unless a subclass overrides getRaw, as the public key class does.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;

public class Curve25519KeyObject extends KeyObject implements PrimusSpecs.Curve25519Key {

    private static final long serialVersionUID = 454509782516556577L;

    public static final String ALGORITHM = "Curve25519";

    public Curve25519KeyObject(byte[] label) {
        super(label, ALGORITHM);
    }

    public Curve25519KeyObject(String label) {
        super(label, ALGORITHM);
    }

    public Curve25519KeyObject(KeyReference reference) {
        super(reference, ALGORITHM);
    }

    @Override
    public byte[] getRaw() {
        // This returns null here; only subclasses that hold key data supply a raw value.
        return null;
    }

}
