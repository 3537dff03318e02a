package com.solrefen.primus.jce.spec;

import java.math.BigInteger;

import javax.crypto.spec.DHPrivateKeySpec;

/**
 * A DH private key spec that also carries the X9.42 subgroup order q. Key factories that only
 * know DHPrivateKeySpec read x, p and g and ignore q.
 */
public class DHX942PrivateKeySpec extends DHPrivateKeySpec {

    private final BigInteger q;

    public DHX942PrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g) {
        super(x, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
