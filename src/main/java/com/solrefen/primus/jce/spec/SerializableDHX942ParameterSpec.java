/*
 * Carries Diffie-Hellman parameters plus the extra q value in a form that survives Java
 * serialization, by storing q beside the fields the base class keeps. Instances come from the
 * static from factory. getDHParameterSpec rebuilds a DHX942ParameterSpec from the base spec and q,
 * and equals and hashCode fold q into the base comparison and hash.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * The serializable variant of DHX942 Diffie-Hellman parameters
 **/
public class SerializableDHX942ParameterSpec extends SerializableDHParameterSpec implements Serializable {
    private static final long serialVersionUID = 2732291152908793515L;
    private final BigInteger q;
    
    public static SerializableDHX942ParameterSpec from(DHX942ParameterSpec dhx942ParameterSpec) {
        return new SerializableDHX942ParameterSpec(dhx942ParameterSpec);
    }

    protected SerializableDHX942ParameterSpec(DHX942ParameterSpec dhx942ParameterSpec) {
        super(dhx942ParameterSpec);
        // A null spec is passed on to the base class and leaves q null as well.
        this.q = dhx942ParameterSpec == null ? null : dhx942ParameterSpec.getQ();
    }
    
    @Override
    public DHX942ParameterSpec getDHParameterSpec() {
        DHParameterSpec dhParameterSpec = super.getDHParameterSpec();
        // When the base yields null no spec is built, so q on its own never produces a result.
        return dhParameterSpec == null ? null : new DHX942ParameterSpec(dhParameterSpec, q);
    }
    
    @Override
    public boolean equals(final Object that) {
        if (that == this) 
            return true;
        if (that == null) 
            return false;
        if (that.getClass() != getClass()) 
            return false;
        SerializableDHX942ParameterSpec thatt = (SerializableDHX942ParameterSpec) that;
        
        if (!equals((SerializableDHParameterSpec)thatt, this))
            return false;
        return Equality.equals(thatt.q, q);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result *= prime;
        result += Equality.hashCode(q);
        return result;
    }
}
