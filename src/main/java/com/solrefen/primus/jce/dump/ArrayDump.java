package com.solrefen.primus.jce.dump;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Returns useful debug or string representations of arrays.
 */
public class ArrayDump {

    /**
     * The same "null" text that string concatenation produces for a null reference.
     */
    static final String NULL = String.valueOf((Object) null);

    static final String NL = "\n";

    /**
     * @param bytes may be null.
     * @return string representation that is meaningful.
     */
    public static String toString(final byte[] bytes) {
        if (bytes == null) {
            return NULL;
        }
        final int length = bytes.length;
        // For example, three bytes print as "(3 bytes, 24 bits) [1, 2, 3]".
        final String prefix = "(" + length + " bytes, " + (length * 8) + " bits) ";
        final String array = Arrays.toString(bytes);
        return prefix + array;
    }

    /**
     * @param bigInteger may be null.
     * @return string representation that is meaningful.
     */
    public static String toString(final BigInteger bigInteger) {
        if (bigInteger == null) {
            return NULL;
        }
        // For example, 255 prints as "(8 bits) 255". Zero has a bit length of 0.
        return "(" + bigInteger.bitLength() + " bits) " + bigInteger;
    }
}
