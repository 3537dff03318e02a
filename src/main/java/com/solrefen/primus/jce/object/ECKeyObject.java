/*
 * Base for EC key objects, holding EC domain parameters in a serializable wrapper. The public
 * constructors always build a new wrapper. The protected three-argument constructors can instead
 * reuse the wrapper of an existing ECKeyObject, so related keys share one parameter instance.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.spec.SerializableECParameterSpec;

import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

public class ECKeyObject extends KeyObject implements ECKey {

    private static final long serialVersionUID = 335341845065846651L;

    private static final String ALGORITHM = "EC";

    private final SerializableECParameterSpec ecParams;

    public ECKeyObject(byte[] label, ECParameterSpec params) {
        this(label, params, (ECKeyObject)null);
    }

    /**
     * When paramsReference is non-null, params is ignored and paramsReference's wrapper is shared;
     * when it is null, a wrapper is built from params.
     */
    protected ECKeyObject(byte[] label, ECParameterSpec params, ECKeyObject paramsReference) {
        super(label, ALGORITHM);
        // Sharing the reference is possible because ecParams is final and assigned only here and
        // in the sibling constructors.
        this.ecParams = paramsReference == null ? new SerializableECParameterSpec(params) : paramsReference.ecParams;
    }

    public ECKeyObject(String label, ECParameterSpec params) {
        this(label, params, (ECKeyObject)null);
    }

    protected ECKeyObject(String label, ECParameterSpec params, ECKeyObject paramsReference) {
        super(label, ALGORITHM);
        this.ecParams = paramsReference == null ? new SerializableECParameterSpec(params) : paramsReference.ecParams;
    }

    public ECKeyObject(KeyReference reference, ECParameterSpec params) {
        // The cast selects the three-argument protected constructor; with a null reference, a
        // fresh wrapper is made from params.
        this(reference, params, (ECKeyObject)null);
    }

    protected ECKeyObject(KeyReference reference, ECParameterSpec params, ECKeyObject paramsReference) {
        super(reference, ALGORITHM);
        this.ecParams = paramsReference == null ? new SerializableECParameterSpec(params) : paramsReference.ecParams;
    }

    @Override
    public ECParameterSpec getParams() {
        // Each call converts the wrapper back into an ECParameterSpec.
        return ecParams.getECParameterSpec();
    }

}
