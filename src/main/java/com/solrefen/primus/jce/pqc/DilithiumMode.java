package com.solrefen.primus.jce.pqc;

/**
 * DilithiumModeParameterSpec carries these ordinals, so reordering or inserting constants changes
 * what existing ordinals select.
 */
public enum DilithiumMode {
    /** Round 3 */
    dilithiumMode4x4r3,
    /** Round 3 */
    dilithiumMode6x5r3,
    /** Round 3 */
    dilithiumMode8x7r3,

    // round 3, AES variants
    dilithiumMode4x4Aesr3, dilithiumMode6x5Aesr3, dilithiumMode8x7Aesr3,

    /** ML-DSA-44 */
    dilithiumMode44,
    /** ML-DSA-65 */
    dilithiumMode65,
    /** ML-DSA-87 */
    dilithiumMode87,
}
