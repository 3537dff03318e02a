/*
 * Stores the affine x and y of an EC point as BigIntegers for serialization and turns them back
 * into an ECPoint on demand. The point given to the constructor is cached in a transient field and
 * returned directly until the object is deserialized. After that, getECPoint builds a new point
 * from x and y once and keeps it. Equality and hashing use only the flag and the coordinates,
 * never the cached point.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.Equality;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * The serializable variant of EC public key point
 * (x, y) coordinates
 **/
public class SerializableECPoint implements Serializable {
    private static final long serialVersionUID = 2935985900878218152L;
    
    private final boolean isnull;
    private final BigInteger x;
    private final BigInteger y;
    private transient ECPoint ecPoint;
    
    public SerializableECPoint(ECPoint ecPoint) {
        // The flag, not the coordinates, marks a null point.
        this.isnull = ecPoint == null;
        this.x = ecPoint == null ? null : ecPoint.getAffineX();
        this.y = ecPoint == null ? null : ecPoint.getAffineY();
        this.ecPoint = ecPoint;
    }
    
    public ECPoint getECPoint() {
        if (isnull)
            return null;
        if (ecPoint != null)
            return ecPoint;
        else {
            ECPoint ecPoint = new ECPoint(x, y);
            this.ecPoint = ecPoint;
            return ecPoint;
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
        SerializableECPoint thatt = (SerializableECPoint) that;
        if (thatt.isnull != this.isnull)
            return false;
        if (isnull)
            return true;
        return 
           Equality.equals(thatt.x, x) &&
           Equality.equals(thatt.y, y);
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        final int prime = 0x1f;
        int result = 0;
        result += Equality.hashCode(x);
        result *= prime;
        // With coordinate hashes 4 and 9 the result is 4*31+9 = 133.
        result += Equality.hashCode(y);
        return result;
    }
}
