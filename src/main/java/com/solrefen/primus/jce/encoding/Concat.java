package com.solrefen.primus.jce.encoding;

/**
 * Concatenation of byte and char arrays.
 */
public class Concat {

    private Concat() {
    }

    /**
     * Always a new array. Null parts, and a null parts array, count as empty, e.g. cat(null, {1, 2})
     * gives {1, 2}.
     */
    public static byte[] cat(final byte[]... parts) {
        int length = 0;
        if (parts != null) {
            for (final byte[] part : parts) {
                if (part != null) {
                    length += part.length;
                }
            }
        }
        final byte[] out = new byte[length];
        int offset = 0;
        if (parts != null) {
            for (final byte[] part : parts) {
                if (part != null) {
                    System.arraycopy(part, 0, out, offset, part.length);
                    offset += part.length;
                }
            }
        }
        return out;
    }

    /**
     * Same as for bytes. The parts are copied directly, never through a String, so the caller can
     * clear them (and the result) afterwards.
     */
    public static char[] cat(final char[]... parts) {
        int length = 0;
        if (parts != null) {
            for (final char[] part : parts) {
                if (part != null) {
                    length += part.length;
                }
            }
        }
        final char[] out = new char[length];
        int offset = 0;
        if (parts != null) {
            for (final char[] part : parts) {
                if (part != null) {
                    System.arraycopy(part, 0, out, offset, part.length);
                    offset += part.length;
                }
            }
        }
        return out;
    }
}
