package com.solrefen.primus.jce.encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The string encoding of the protocol: UTF-8.
 */
public class StringEncoding {

    private StringEncoding() {
    }

    public static byte[] encode(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Malformed input is replaced, not rejected.
     */
    public static String decode(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Encodes without going through a String, so secrets can be cleared: the intermediate buffer
     * is zeroed, only the returned array holds the bytes.
     */
    public static byte[] encodeChars(final char[] chars) {
        final ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        final byte[] out = Arrays.copyOfRange(bb.array(), bb.arrayOffset() + bb.position(), bb.arrayOffset() + bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        return out;
    }

    /**
     * Decodes without going through a String; the intermediate buffer is zeroed.
     */
    public static char[] decodeChars(final byte[] bytes) {
        final CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        final char[] out = Arrays.copyOfRange(cb.array(), cb.arrayOffset() + cb.position(), cb.arrayOffset() + cb.limit());
        Arrays.fill(cb.array(), '\0');
        return out;
    }
}
