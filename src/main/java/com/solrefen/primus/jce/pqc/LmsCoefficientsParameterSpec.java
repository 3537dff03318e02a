/*
 * Holds LMS coefficients as an array of int arrays and copies them deeply on the way in and on the
 * way out, so no caller shares arrays with the spec. Flat varargs input is regrouped into pairs
 * first.
 */
package com.solrefen.primus.jce.pqc;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

public class LmsCoefficientsParameterSpec implements AlgorithmParameterSpec {
    /**
     * May be null. The varargs path always yields rows of two values, while the int[][]
     * constructor keeps whatever row lengths it receives.
     */
    private final int[][] coefficients;

    public LmsCoefficientsParameterSpec(final int[][] coefficients) {
        this.coefficients = clone(coefficients);
    }
    
    public LmsCoefficientsParameterSpec(final int... coefficients) {
        this(unflatten(coefficients));
    }
    
    public int[][] getCoefficients() {
        return clone(coefficients);
    }

    /**
     * Pairs consecutive values: (1, 2, 3, 4) becomes [[1, 2], [3, 4]], and an empty array gives an
     * empty result.
     */
    private static int[][] unflatten(final int[] x) {
        if (null == x) {
            return null;
        }

        // An odd count such as (1, 2, 3) has no partner for its last value, so it is rejected.
        if (0 != x.length % 2) {
            throw new IllegalArgumentException("uneven number of arguments");
        }

        final int[][] y = new int[x.length / 2][];
        for (int i = 0; i < y.length; i++) {
            y[i] = new int[] {x[2*i], x[2*i+1]};
        }

        return y;
    }

    /**
     * Copies each row into a new array, keeping null rows and a null outer array as null.
     */
    private static int[][] clone(final int[][] x) {
        if (null == x) {
            return null;
        }

        final int[][] y = new int[x.length][];
        for (int i = 0; i < y.length; i++) {
            y[i] = clone(x[i]);
        }

        return y;
    }

    private static int[] clone(final int[] x) {
        if (null == x) {
            return null;
        }

        final int[] y = new int[x.length];
        for (int i = 0; i < y.length; i++) {
            y[i] = clone(x[i]);
        }

        return y;
    }

    private static int clone(final int x) {
        return x;
    }

    @Override
    public String toString() {
        // Prints "null" when no coefficients are set; otherwise deepToString shows the nested
        // values, e.g. [[1, 2], [3, 4]].
        return (null == coefficients) ? String.valueOf(coefficients) : Arrays.deepToString(coefficients);
    }
}
