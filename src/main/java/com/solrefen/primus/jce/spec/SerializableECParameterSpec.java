/*
 * Captures an elliptic-curve domain (curve, generator, order, cofactor) as serializable parts and
 * rebuilds an ECParameterSpec from them. The curve and generator go through
 * SerializableEllipticCurve and SerializableECPoint, so the parts compare and hash field by field.
 * The original spec is kept in a transient field and handed back as is while the object lives.
 * After deserialization, getECParameterSpec rebuilds the spec once from the stored parts and
 * caches it.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * The serializable variant of standard EC keys parameters
 **/
public class SerializableECParameterSpec implements Serializable {
    private static final long serialVersionUID = -2276478757670379456L;

    private final boolean isnull;
    private final SerializableEllipticCurve curve;
    private final SerializableECPoint g;
    private final BigInteger n;
    private final int h;
    /**
     * Transient, so it is null after deserialization and is refilled on the first
     * getECParameterSpec call.
     */
    private transient ECParameterSpec ecParameterSpec;
    
    public SerializableECParameterSpec(ECParameterSpec ecParameterSpec) {
        this.isnull = ecParameterSpec == null;
        this.curve = ecParameterSpec == null ? null : new SerializableEllipticCurve(ecParameterSpec.getCurve());
        this.g = ecParameterSpec == null ? null : new SerializableECPoint(ecParameterSpec.getGenerator());
        this.n = ecParameterSpec == null ? null : ecParameterSpec.getOrder();
        // The cofactor defaults to 0 for a null spec; equals and hashCode return before reading it
        // in that case.
        this.h = ecParameterSpec == null ? 0 : ecParameterSpec.getCofactor();
        this.ecParameterSpec = ecParameterSpec;
    }
    
    public ECParameterSpec getECParameterSpec() {
        if (isnull)
            return null;
        if (ecParameterSpec != null)
            return ecParameterSpec;
        else {
            // Rebuilt from the stored parts. The field write is not synchronized, so concurrent
            // first calls may each build a spec, and either one is returned.
            ECParameterSpec ecParameterSpec = new ECParameterSpec(curve.getEllipticCurve(), g.getECPoint(), n, h);
            this.ecParameterSpec = ecParameterSpec;
            return ecParameterSpec;
        }
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) 
            return true;
        if (that == null) 
            return false;
        if (that.getClass() != this.getClass()) 
            return false;
        SerializableECParameterSpec thatt = (SerializableECParameterSpec) that;
        if (thatt.isnull != this.isnull)
            return false;
        if (isnull)
            return true;
        return 
           Equality.equals(thatt.curve, curve) &&
           Equality.equals(thatt.g, g) &&
           Equality.equals(thatt.n, n) &&
           Equality.equals(thatt.h, h);
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        final int prime = 0x1f;
        int result = 0;
        result += Equality.hashCode(curve);
        result *= prime;
        result += Equality.hashCode(g);
        result *= prime;
        result += Equality.hashCode(n);
        result *= prime;
        result += Equality.hashCode(h);
        return result;
    }
}
