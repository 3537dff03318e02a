package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.auth.PasswordHash;
import com.solrefen.primus.jce.rand.LocalSecureRandom;

/**
 * Random parts of generated key labels and client ids, and random key password hashes.
 */
public class RandomLabel {

    /**
     * Lower-case letters and digits only: no '-' or '/', which Ephemeral uses as delimiters.
     */
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private static final int DEFAULT_LENGTH = 16;

    /**
     * Bytes of the random password whose hash generateRandomPasswordHash returns.
     */
    private static final int RANDOM_PASSWORD_LENGTH = 32;

    private RandomLabel() {
    }

    public static String generateLabel() {
        return generateLabel(DEFAULT_LENGTH);
    }

    /**
     * length characters drawn uniformly from ALPHABET, e.g. "k3v0q9zt1m8c2xwa" for 16.
     */
    public static String generateLabel(final int length) {
        final char[] label = new char[length];
        for (int i = 0; i < length; i++) {
            label[i] = ALPHABET[LocalSecureRandom.nextInt(ALPHABET.length)];
        }
        return new String(label);
    }

    /**
     * The password hash of a random password nobody knows, for keys that are never opened by
     * password (ephemeral keys).
     */
    public static byte[] generateRandomPasswordHash() {
        return PasswordHash.getPasswordHash(LocalSecureRandom.randomBytes(RANDOM_PASSWORD_LENGTH));
    }
}
