/*
 * Carries a Kyber mode as an AlgorithmParameterSpec, stored as the ordinal of its KyberMode
 * constant.
 */
package com.solrefen.primus.jce.pqc;

import java.security.spec.AlgorithmParameterSpec;

public class KyberModeParameterSpec implements AlgorithmParameterSpec {
    public final int kybmod;

    public KyberModeParameterSpec(int kybmod) {
        this.kybmod = kybmod;
    }

    public KyberModeParameterSpec(KyberMode kyberMode) {
        this(kyberMode.ordinal());
    }

    public KyberModeParameterSpec(String kyberMode) {
        this(modeOf(kyberMode));
    }

    /**
     * Exact enum names are tried first, and anything else goes to KyberModeAliases.modeOf, which
     * throws if it cannot resolve the string either.
     */
    private static KyberMode modeOf(String kyberMode) {
        try {
            return KyberMode.valueOf(kyberMode);
        } catch (IllegalArgumentException e) {
            return com.solrefen.primus.jce.pqc.KyberModeAliases.modeOf(kyberMode);
        }
    }
}
