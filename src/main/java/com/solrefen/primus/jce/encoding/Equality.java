package com.solrefen.primus.jce.encoding;

import java.security.spec.ECParameterSpec;
import java.util.Arrays;

/**
 * Null-safe equality and hash codes.
 */
public class Equality {

    private Equality() {
    }

    /**
     * True if both are null or a.equals(b).
     */
    public static boolean equals(final Object a, final Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Compares contents; two nulls are equal.
     */
    public static boolean equals(final byte[] a, final byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * ECParameterSpec has no equals of its own, so the curve, generator, order and cofactor are
     * compared, e.g. a spec of another provider with the same values is equal.
     */
    public static boolean equals(final ECParameterSpec a, final ECParameterSpec b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return equals(a.getCurve(), b.getCurve())
                && equals(a.getGenerator(), b.getGenerator())
                && equals(a.getOrder(), b.getOrder())
                && a.getCofactor() == b.getCofactor();
    }

    /**
     * 0 for null.
     */
    public static int hashCode(final Object o) {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * Identity: the same object, or both null.
     */
    public static boolean same(final Object a, final Object b) {
        return a == b;
    }
}
