package com.solrefen.primus.jce.dump;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.serialization.Util;

public class DumpHelper {

    /**
     * @param b the bytes. May be null.
     * @return the hex string representation of the bytes.
     */
    public static String dump(final byte[] b) {
        // Hex output, with a single space between bytes.
        return HexBytesEncoding.encode(b, " ");
    }


    /**
     * @param b      the bytes. May be null.
     * @param offset the offset within bytes.
     * @param length the length of the array to dump, starting from offset.
     * @return the hex string representation of the designated bytes.
     */
    public static String dump(final byte[] b, final int offset, final int length) {
        // When the whole array is requested, it is dumped directly without copying.
        if ((offset == 0) && (length == Util.safeLengthOf(b))) {
            return dump(b);
        }
        return dump(Util.copyOf(b, offset, length));
    }

}
