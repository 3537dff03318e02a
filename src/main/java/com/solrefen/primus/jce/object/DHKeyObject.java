/*
 * Base for Diffie-Hellman key objects. The DH parameters are held in a serializable wrapper and
 * converted back to a DHParameterSpec on each getParams call.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.spec.SerializableDHParameterSpec;

import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

public class DHKeyObject extends KeyObject implements DHKey {

    private static final long serialVersionUID = 250523744050231338L;

    private static final String ALGORITHM = "DH";

    private final SerializableDHParameterSpec params;

    public DHKeyObject(byte[] label, DHParameterSpec params) {
        super(label, ALGORITHM);
        // DHParameterSpec does not implement Serializable, and Key requires serializability, so
        // the wrapper form is stored instead.
        this.params = SerializableDHParameterSpec.from(params);
    }

    public DHKeyObject(String label, DHParameterSpec params) {
        super(label, ALGORITHM);
        this.params = SerializableDHParameterSpec.from(params);
    }

    public DHKeyObject(KeyReference reference, DHParameterSpec params) {
        super(reference, ALGORITHM);
        this.params = SerializableDHParameterSpec.from(params);
    }

    @Override
    public DHParameterSpec getParams() {
        // Each call converts the stored wrapper back into a DHParameterSpec.
        return params.getDHParameterSpec();
    }

}
