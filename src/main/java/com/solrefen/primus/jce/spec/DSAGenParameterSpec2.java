package com.solrefen.primus.jce.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Asks for new DSA parameters of the given prime lengths. Unlike the platform's final
 * DSAGenParameterSpec, any pair of lengths is accepted here; the HSM decides what it supports.
 */
public class DSAGenParameterSpec2 implements AlgorithmParameterSpec {

    private final int primePLength;
    private final int subprimeQLength;

    /**
     * @param primePLength length of the prime p in bits
     * @param subprimeQLength length of the subprime q in bits
     */
    public DSAGenParameterSpec2(int primePLength, int subprimeQLength) {
        this.primePLength = primePLength;
        this.subprimeQLength = subprimeQLength;
    }

    public int getPrimePLength() {
        return primePLength;
    }

    public int getSubprimeQLength() {
        return subprimeQLength;
    }
}
