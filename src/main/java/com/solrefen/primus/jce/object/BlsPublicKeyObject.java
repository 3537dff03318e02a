/*
 * Represents a BLS public key. It pairs the BlsKeyObject identity with a BlsPublicKeyImpl that
 * holds the key value. Raw and encoded forms come from that implementation, and setOid keeps the
 * OID on both sides in step.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;

public class BlsPublicKeyObject extends BlsKeyObject implements PrimusSpecs.BlsPublicKey {

    private static final long serialVersionUID = -1953600120824296300L;

    private final BlsPublicKeyImpl publicImpl;

    public BlsPublicKeyObject(byte[] label, byte[] value) {
        super(label);
        // Each constructor builds its own BlsPublicKeyImpl; the overloads without a value pass
        // null to it.
        publicImpl = new BlsPublicKeyImpl(value);
    }

    public BlsPublicKeyObject(String label, byte[] value) {
        super(label);
        publicImpl = new BlsPublicKeyImpl(value);
    }

    public BlsPublicKeyObject(byte[] label) {
        this(label, (byte[]) null);
    }

    public BlsPublicKeyObject(String label) {
        this(label, (byte[]) null);
    }

    public BlsPublicKeyObject(KeyReference reference, byte[] value) {
        super(reference);
        publicImpl = new BlsPublicKeyImpl(value);
    }

    public BlsPublicKeyObject(KeyReference reference) {
        this(reference, (byte[]) null);
    }

    @Override
    public void setOid(byte[] oid) {
        super.setOid(oid);
        // Updating publicImpl as well keeps getOid and the encoded form in agreement.
        publicImpl.setOid(oid);
    }

    @Override
    public byte[] getRaw() {
        return publicImpl.getRaw();
    }

    @Override
    public byte[] getEncoded() {
        return publicImpl.getEncoded();
    }

    @Override
    public String getFormat() {
        // The format name is fixed here rather than taken from publicImpl.
        return "X.509";
    }

}
