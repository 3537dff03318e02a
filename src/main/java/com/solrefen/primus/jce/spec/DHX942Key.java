package com.solrefen.primus.jce.spec;

import java.math.BigInteger;
import java.security.Key;

import javax.crypto.interfaces.DHKey;

/**
 * A Diffie-Hellman key of the X9.42 form, which carries the subgroup order q besides p and g.
 */
public interface DHX942Key extends Key, DHKey {

    /**
     * @return the subgroup order q
     */
    BigInteger getQ();
}
