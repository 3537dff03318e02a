package com.solrefen.primus.jce.pqc;

import java.security.spec.AlgorithmParameterSpec;

/**
 * DilithiumModeParameterSpec: 
 * <p>Selects a Dilithium mode, held as the ordinal of {@link DilithiumMode}.
 * @see com.solrefen.primus.jce.pqc.DilithiumModeAliases#modeOf
 */
public class DilithiumModeParameterSpec implements AlgorithmParameterSpec {
    /**
     * Any int is stored as given. Only the enum and String constructors guarantee a valid
     * DilithiumMode ordinal.
     */
    public final int dilmod;
    /**
     * DilithiumModeParameterSpec:
     * @param dilmod ordinal of a DilithiumMode
     */
    public DilithiumModeParameterSpec(int dilmod) {
        super();
        this.dilmod = dilmod;
    }
    /**
     * DilithiumModeParameterSpec:
     * @param dilithiumMode the Dilithium mode
     */
    public DilithiumModeParameterSpec(DilithiumMode dilithiumMode) {
        // A null mode throws NullPointerException from ordinal().
        this(dilithiumMode.ordinal());
    }

    /**
     * DilithiumModeParameterSpec:
     * Constructs a DilithiumModeParameterSpec from a DilithiumMode name or one of its aliases
     * (e.g. "ML-DSA-44", "ML-DSA-65", "ML-DSA-87" or an OID).
     * @param dilithiumMode string representation
     */
    public DilithiumModeParameterSpec(String dilithiumMode) {
        this(modeOf(dilithiumMode));
    }

    // string to ModeParameter
    private static DilithiumMode modeOf(String dilithiumMode) {
        // Exact enum names are tried first, then aliases. An unknown string ends in the
        // IllegalArgumentException from DilithiumModeAliases.modeOf.
        try {
            return DilithiumMode.valueOf(dilithiumMode); // names
        } catch (IllegalArgumentException e) {
            return DilithiumModeAliases.modeOf(dilithiumMode); // aliases
        }
    }

}
