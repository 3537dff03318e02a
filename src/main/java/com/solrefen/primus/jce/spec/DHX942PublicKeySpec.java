package com.solrefen.primus.jce.spec;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * A DH public key spec that also carries the X9.42 subgroup order q. Key factories that only
 * know DHPublicKeySpec read y, p and g and ignore q.
 */
public class DHX942PublicKeySpec extends DHPublicKeySpec {

    private final BigInteger q;

    public DHX942PublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
        super(y, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
