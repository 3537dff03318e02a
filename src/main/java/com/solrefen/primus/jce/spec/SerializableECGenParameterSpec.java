package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.security.spec.ECGenParameterSpec;

/**
 * The serializable variant of a named EC curve spec. Equal names give equal instances, so it can
 * be used as a map key.
 **/
public class SerializableECGenParameterSpec implements Serializable {
    private static final long serialVersionUID = -3553222549755392967L;

    private final boolean isnull;
    private final String name;

    public SerializableECGenParameterSpec(ECGenParameterSpec ecGenParameterSpec) {
        this.isnull = ecGenParameterSpec == null;
        this.name = ecGenParameterSpec == null ? null : ecGenParameterSpec.getName();
    }

    public ECGenParameterSpec getECGenParameterSpec() {
        return isnull ? null : new ECGenParameterSpec(name);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != this.getClass())
            return false;
        SerializableECGenParameterSpec thatt = (SerializableECGenParameterSpec) that;
        if (thatt.isnull != this.isnull)
            return false;
        if (isnull)
            return true;
        // The name is compared as written: "secp256r1" and "P-256" are different keys.
        return Equality.equals(thatt.name, name);
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        return Equality.hashCode(name);
    }
}
