package com.solrefen.primus.jce.naming;

import java.util.Locale;

/**
 * Comparison of algorithm names (JCA names, modes, paddings). Case does not matter, everything
 * else does: "sha-256" is equivalent to "SHA-256" but not to "SHA256". Null is equivalent only to
 * null, and contains, starts or ends nothing.
 */
public class Algorithm {

    private Algorithm() {
    }

    /**
     * The form names are compared in: upper case, e.g. "RSApaddingOAEPwithSHA256" gives
     * "RSAPADDINGOAEPWITHSHA256". Null stays null.
     */
    public static String normalize(final String algorithm) {
        return (algorithm == null) ? null : algorithm.toUpperCase(Locale.ROOT);
    }

    public static boolean isEquivalent(final String a, final String b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return normalize(a).equals(normalize(b));
    }

    /**
     * Whether algorithm begins with prefix, e.g. "HmacSHA256" starts with "HMAC". The match covers
     * exactly prefix.length() characters of algorithm, so algorithm.substring(prefix.length()) is
     * the rest.
     */
    public static boolean startsEquivalent(final String algorithm, final String prefix) {
        if (algorithm == null || prefix == null) {
            return false;
        }
        return algorithm.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Whether algorithm ends with suffix, e.g. "SHA256withECDSA" ends with "withecdsa".
     */
    public static boolean endsEquivalent(final String algorithm, final String suffix) {
        if (algorithm == null || suffix == null) {
            return false;
        }
        final int offset = algorithm.length() - suffix.length();
        return offset >= 0 && algorithm.regionMatches(true, offset, suffix, 0, suffix.length());
    }

    /**
     * Whether part occurs anywhere in algorithm, e.g. "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
     * contains "oaep".
     */
    public static boolean containsEquivalent(final String algorithm, final String part) {
        if (algorithm == null || part == null) {
            return false;
        }
        return normalize(algorithm).contains(normalize(part));
    }
}
