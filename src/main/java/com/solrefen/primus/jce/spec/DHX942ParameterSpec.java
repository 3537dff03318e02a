package com.solrefen.primus.jce.spec;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * X9.42 Diffie-Hellman parameters: the base class's p, g and optional length, plus the subgroup
 * order q.
 */
public class DHX942ParameterSpec extends DHParameterSpec {

    private final BigInteger q;

    public DHX942ParameterSpec(BigInteger p, BigInteger q, BigInteger g) {
        super(p, g);
        this.q = q;
    }

    /**
     * Adds q to the given parameters; their private value length is kept.
     */
    public DHX942ParameterSpec(DHParameterSpec dhParameterSpec, BigInteger q) {
        super(checkNotNullHard(dhParameterSpec).getP(), dhParameterSpec.getG(), dhParameterSpec.getL());
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }

    /**
     * Returns its argument, so it can wrap a value inline; a null spec throws
     * IllegalArgumentException.
     */
    public static DHParameterSpec checkNotNullHard(DHParameterSpec dhParameterSpec) {
        if (dhParameterSpec == null) {
            throw new IllegalArgumentException("null DHParameterSpec");
        }
        return dhParameterSpec;
    }
}
