package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * The serializable variant of an elliptic curve: its field (prime or binary), the coefficients a
 * and b, and the optional seed
 **/
public class SerializableEllipticCurve implements Serializable {
    private static final long serialVersionUID = -6903948744224751407L;

    private final boolean isnull;
    /**
     * The prime of a prime field; null for a binary field.
     */
    private final BigInteger p;
    /**
     * The degree and reduction polynomial of a binary field; rp is null for a normal basis.
     */
    private final int m;
    private final BigInteger rp;
    private final BigInteger a;
    private final BigInteger b;
    private final byte[] seed;
    /**
     * Transient cache. It is null after deserialization and rebuilt from the fields on first use.
     */
    private transient EllipticCurve ellipticCurve;

    public SerializableEllipticCurve(EllipticCurve ellipticCurve) {
        this.isnull = ellipticCurve == null;
        final ECField field = ellipticCurve == null ? null : ellipticCurve.getField();
        if (field == null || field instanceof ECFieldFp) {
            this.p = field == null ? null : ((ECFieldFp) field).getP();
            this.m = 0;
            this.rp = null;
        } else if (field instanceof ECFieldF2m) {
            this.p = null;
            this.m = ((ECFieldF2m) field).getM();
            this.rp = ((ECFieldF2m) field).getReductionPolynomial();
        } else {
            throw new IllegalArgumentException("unsupported field type " + field.getClass().getName());
        }
        this.a = ellipticCurve == null ? null : ellipticCurve.getA();
        this.b = ellipticCurve == null ? null : ellipticCurve.getB();
        // getSeed already returns a copy.
        this.seed = ellipticCurve == null ? null : ellipticCurve.getSeed();
        // Keeps the caller's curve, so getEllipticCurve returns it until the object is serialized.
        this.ellipticCurve = ellipticCurve;
    }

    public EllipticCurve getEllipticCurve() {
        if (isnull)
            return null;
        if (ellipticCurve != null)
            return ellipticCurve;
        else {
            final ECField field;
            if (p != null)
                field = new ECFieldFp(p);
            else if (rp != null)
                field = new ECFieldF2m(m, rp);
            else
                field = new ECFieldF2m(m);
            // EllipticCurve copies the seed itself.
            EllipticCurve ellipticCurve = new EllipticCurve(field, a, b, seed);
            this.ellipticCurve = ellipticCurve;
            return ellipticCurve;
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
        SerializableEllipticCurve thatt = (SerializableEllipticCurve) that;
        if (thatt.isnull != this.isnull)
            return false;
        // Two null-sourced curves are equal whatever their fields hold.
        if (isnull)
            return true;
        return
           Equality.equals(thatt.p, p) &&
           thatt.m == m &&
           Equality.equals(thatt.rp, rp) &&
           Equality.equals(thatt.a, a) &&
           Equality.equals(thatt.b, b) &&
           Arrays.equals(thatt.seed, seed);
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        // The order p, m, rp, a, b, seed with multiplier 31 follows the fields compared in equals.
        final int prime = 0x1f;
        int result = 0;
        result += Equality.hashCode(p);
        result *= prime;
        result += m;
        result *= prime;
        result += Equality.hashCode(rp);
        result *= prime;
        result += Equality.hashCode(a);
        result *= prime;
        result += Equality.hashCode(b);
        result *= prime;
        result += Arrays.hashCode(seed);
        return result;
    }
}
