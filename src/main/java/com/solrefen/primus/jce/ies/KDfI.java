/*
 * Declares a key derivation contract: reset the function, derive a given number of bytes, or
 * derive a secret key of a given byte size for a named key algorithm.
 */
package com.solrefen.primus.jce.ies;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

/**
 * Key derivation function delivering derived bytes or secret keys.
 *
*/
public interface KDfI {

    void reset();

    byte[] getBytes(int byteSize) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException;

    /**
     * Takes the same size as getBytes but declares no checked exceptions.
     */
    byte[] getBytesX(int byteSize);

    SecretKey getKey(int byteSize, String keyAlgorithm) throws InvalidAlgorithmParameterException,InvalidKeyException, NoSuchAlgorithmException;

    SecretKey getKeyX(int byteSize, String keyAlgorithm);

}
