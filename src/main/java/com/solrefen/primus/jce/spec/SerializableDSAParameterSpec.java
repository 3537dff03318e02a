/*
 * Holds the p, q and g values of DSA parameters as BigIntegers so they can be serialized, and
 * rebuilds a DSAParameterSpec from them on request. A separate flag records whether the source was
 * null, so a null input comes back as null and two null-wrapped instances compare equal.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * The serializable variant of DSA keys parameters
 **/
public class SerializableDSAParameterSpec implements Serializable {
    private static final long serialVersionUID = -8997229846676117621L;
    private final boolean isnull;
    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public SerializableDSAParameterSpec(DSAParameterSpec dsaParameterSpec) {
        // DSAParameterSpec implements DSAParams, so the cast only selects the other constructor
        // and adds no conversion.
        this((DSAParams)dsaParameterSpec);
    }
    
    public SerializableDSAParameterSpec(DSAParams dsaParams) {
        this.isnull = dsaParams == null;
        this.p = dsaParams == null ? null : dsaParams.getP();
        this.q = dsaParams == null ? null : dsaParams.getQ();
        this.g = dsaParams == null ? null : dsaParams.getG();
    }
    
    public DSAParameterSpec getDSAParameterSpec() {
        // Each call builds a new spec; nothing is cached here.
        return isnull ? null : new DSAParameterSpec(p, q, g);
    }
    
    @Override
    public boolean equals(final Object that) {
        if (that == this) 
            return true;
        if (that == null) 
            return false;
        if (that.getClass() != this.getClass()) 
            return false;
        SerializableDSAParameterSpec thatt = (SerializableDSAParameterSpec) that;
        if (thatt.isnull != this.isnull)
            return false;
        if (isnull)
            return true;
        return 
           Equality.equals(thatt.p, p) &&
           Equality.equals(thatt.q, q) &&
           Equality.equals(thatt.g, g);
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        final int prime = 0x1f;
        int result = 0;
        // Hashes combine as ((p*31)+q)*31+g; with hashes 1, 2 and 3 the result is (31+2)*31+3 =
        // 1026.
        result += Equality.hashCode(p);
        result *= prime;
        result += Equality.hashCode(q);
        result *= prime;
        result += Equality.hashCode(g);
        return result;
    }
}
