package com.solrefen.primus.jce.spec;

import java.security.Key;
import java.security.spec.KeySpec;

/**
 * Input of the HSM SecretKeyFactory: derive a key of the given algorithm and size from the KDF key
 * with the named KDF. The IV and the salt are sent to the HSM as one value, IV first. Arrays are
 * copied on the way in and out; the key is kept by reference.
 */
public class KdfKeySpec implements KeySpec {

    private final String keyAlgorithm;
    private final String kdfAlgorithm;
    private final Key kdfKey;
    private final int keySize;
    private final byte[] iv;
    private final byte[] saltData;

    /**
     * @param keyAlgorithm algorithm of the derived key, e.g. "AES"
     * @param kdfAlgorithm name of the KDF (a KdfAlgorithms name)
     * @param kdfKey the base key
     * @param keySize size of the derived key in bits
     * @param iv the IV, may be null
     * @param saltData the salt, may be null
     */
    public KdfKeySpec(String keyAlgorithm, String kdfAlgorithm, Key kdfKey, int keySize, byte[] iv, byte[] saltData) {
        this.keyAlgorithm = keyAlgorithm;
        this.kdfAlgorithm = kdfAlgorithm;
        this.kdfKey = kdfKey;
        this.keySize = keySize;
        this.iv = iv == null ? null : iv.clone();
        this.saltData = saltData == null ? null : saltData.clone();
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public String getKdfAlgorithm() {
        return kdfAlgorithm;
    }

    public Key getKdfKey() {
        return kdfKey;
    }

    /**
     * @return the size of the derived key in bits
     */
    public int getKeySize() {
        return keySize;
    }

    public byte[] getIv() {
        return iv == null ? null : iv.clone();
    }

    public byte[] getSaltData() {
        return saltData == null ? null : saltData.clone();
    }
}
