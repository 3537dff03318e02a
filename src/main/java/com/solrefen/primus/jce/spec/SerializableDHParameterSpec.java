package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * The serializable variant of Diffie-Hellman parameters
 **/
public class SerializableDHParameterSpec implements Serializable {
    private static final long serialVersionUID = -5216681395900333967L;
    private final boolean isnull;
    private final BigInteger p;
    private final BigInteger g;
    private final int l;

    /**
     * X9.42 parameters get the subclass, so q survives serialization.
     */
    public static SerializableDHParameterSpec from(DHParameterSpec dhParameterSpec) {
        if (dhParameterSpec instanceof DHX942ParameterSpec)
            return SerializableDHX942ParameterSpec.from((DHX942ParameterSpec) dhParameterSpec);
        return new SerializableDHParameterSpec(dhParameterSpec);
    }

    protected SerializableDHParameterSpec(DHParameterSpec dhParameterSpec) {
        // isnull records a null source, so getDHParameterSpec returns null rather than a spec
        // with null p and g.
        this.isnull = dhParameterSpec == null;
        this.p = dhParameterSpec == null ? null : dhParameterSpec.getP();
        this.g = dhParameterSpec == null ? null : dhParameterSpec.getG();
        this.l = dhParameterSpec == null ? 0 : dhParameterSpec.getL();
    }

    public DHParameterSpec getDHParameterSpec() {
        return isnull ? null : new DHParameterSpec(p, g, l);
    }

    /**
     * Compares the fields of this class only; the caller checks the classes.
     */
    protected static boolean equals(SerializableDHParameterSpec a, SerializableDHParameterSpec b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.isnull != b.isnull)
            return false;
        // Two instances built from null are equal whatever their fields hold.
        if (a.isnull)
            return true;
        return
           Equality.equals(a.p, b.p) &&
           Equality.equals(a.g, b.g) &&
           a.l == b.l;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != this.getClass())
            return false;
        return equals((SerializableDHParameterSpec) that, this);
    }

    @Override
    public int hashCode() {
        // 0 for null sources, as equals treats them all as equal. Otherwise the hash is
        // (h(p) * 31 + h(g)) * 31 + l.
        if (isnull)
            return 0;
        final int prime = 0x1f;
        int result = 0;
        result += Equality.hashCode(p);
        result *= prime;
        result += Equality.hashCode(g);
        result *= prime;
        result += l;
        return result;
    }
}
