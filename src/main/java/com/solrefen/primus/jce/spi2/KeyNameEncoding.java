package com.solrefen.primus.jce.spi2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Key label encoding of key names (LABEL_UTF8STRING parts): the UTF-8 bytes of the name, base 64
 * URL encoded, as UTF-8 text. Labels therefore never contain '[' or ']'.
 */
public class KeyNameEncoding {

    /**
     * The label of a key name; null stays null.
     */
    public static byte[] encode(final String name) {
        if (name == null) {
            return null;
        }
        return Base64.getUrlEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The key name of a label; null stays null.
     *
     * @throws IllegalArgumentException if the label is not base 64 URL text
     */
    public static String decode(final byte[] label) {
        if (label == null) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(label), StandardCharsets.UTF_8);
    }

    /**
     * Same as decode, for callers that hold an instance.
     */
    public String dec(final byte[] label) {
        return decode(label);
    }
}
