/*
 * Base for DSA key objects. It copies the supplied DSAParams into a serializable wrapper at
 * construction and rebuilds a parameter object from it on each getParams call.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.spec.SerializableDSAParameterSpec;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

public class DSAKeyObject extends KeyObject implements DSAKey {

    private static final long serialVersionUID = -7214669176524897628L;

    private static final String ALGORITHM = "DSA";

    private final SerializableDSAParameterSpec dsaParams;

    public DSAKeyObject(byte[] label, DSAParams params) {
        super(label, ALGORITHM);
        // DSAParams is an interface with no serializability guarantee, so the values are captured
        // in SerializableDSAParameterSpec for the Serializable Key.
        this.dsaParams = new SerializableDSAParameterSpec(params);
    }

    public DSAKeyObject(String label, DSAParams params) {
        super(label, ALGORITHM);
        this.dsaParams = new SerializableDSAParameterSpec(params);
    }

    public DSAKeyObject(KeyReference reference, DSAParams params) {
        super(reference, ALGORITHM);
        this.dsaParams = new SerializableDSAParameterSpec(params);
    }

    @Override
    public DSAParams getParams() {
        return dsaParams.getDSAParameterSpec();
    }

}
