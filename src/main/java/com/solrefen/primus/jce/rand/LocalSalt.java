/*
 * Produces random salt of a requested bit length, or fills a given array, through
 * LocalSecureRandom.
 */
package com.solrefen.primus.jce.rand;

public class LocalSalt {

    public static final int DEFAULT_SALT_BITS = 256;

    public static byte[] generateSalt() {
        return generateSalt(DEFAULT_SALT_BITS);
    }

    public static byte[] generateSalt(int s) {
        if (s < 0) throw new IllegalArgumentException("negative bits: " + s);

        // Rounds up to whole bytes: 12 bits gives 2 bytes, and the top 4 bits of the last byte are
        // then cleared.
        int b = (s + 8 - 1) / 8;

        assert b >= 0;
        byte[] salt = generateSalt(new byte[b]);
        LocalSecureRandom.clearExcessBits(salt, s);
        return salt;
    }

    public static byte[] generateSalt(byte[] salt) {
        LocalSecureRandom.randomBytes(salt);
        return salt;
    }

}
