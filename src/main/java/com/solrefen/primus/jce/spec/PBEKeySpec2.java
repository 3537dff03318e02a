package com.solrefen.primus.jce.spec;

import javax.crypto.spec.PBEKeySpec;

/**
 * A PBEKeySpec that also names the KDF mode (e.g. "PBKDF2WithHmacSHA512") and the algorithm of the
 * derived key; either may be null for the HSM default.
 */
public class PBEKeySpec2 extends PBEKeySpec {

    private final String kdfMode;
    private final String keyAlgorithm;

    /**
     * Copies password, salt, iteration count and key length from the given spec. All four are
     * needed for a derivation, so, as in the four-argument PBEKeySpec constructor, a missing or
     * empty salt throws NullPointerException or IllegalArgumentException, and an iteration count
     * or key length that is not positive throws IllegalArgumentException.
     */
    public PBEKeySpec2(PBEKeySpec spec, String kdfMode, String keyAlgorithm) {
        super(spec.getPassword(), spec.getSalt(), spec.getIterationCount(), spec.getKeyLength());
        this.kdfMode = kdfMode;
        this.keyAlgorithm = keyAlgorithm;
    }

    public String getKdfMode() {
        return kdfMode;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }
}
