/*
 * Resolves Kyber and ML-KEM mode names, alternative names and dotted OID strings to KyberMode
 * constants. A static initializer fills one shared ModeAliases map once, when the class loads.
 * modeOf checks that map first and then falls back to the enum's own constant names, so callers
 * can pass either kind of string.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.logger.AddSuppressed;

public class KyberModeAliases {
    /**
     * Written only in the static block; after class loading modeOf only reads it.
     */
    private static final ModeAliases<KyberMode> map;

    static {
        map = new ModeAliases<>();

        // These base entries map straight to enum constants, and every later entry copies its
        // value from one of them by key, so they must stay above the lines that look them up.
        map.put("Kyber-512-r3",  KyberMode.KyberMode512r3);
        map.put("Kyber-768-r3",  KyberMode.KyberMode768r3);
        map.put("Kyber-1024-r3", KyberMode.KyberMode1024r3);


        map.put("Kyber-512-90s-r3",  KyberMode.KyberMode90s512r3);
        map.put("Kyber-768-90s-r3",  KyberMode.KyberMode90s768r3);
        map.put("Kyber-1024-90s-r3", KyberMode.KyberMode90s1024r3);


        // Each alias reuses the value stored under its base name, so KYBER512_WITH_SHAKE resolves
        // to the same constant as Kyber-512-r3; if the base key were registered later, the get
        // here would find nothing.
        map.put("KYBER512_WITH_SHAKE",  map.get("Kyber-512-r3"));
        map.put("KYBER768_WITH_SHAKE",  map.get("Kyber-768-r3"));
        map.put("KYBER1024_WITH_SHAKE", map.get("Kyber-1024-r3"));

        map.put("KYBER512_WITH_SHA2_AES",  map.get("Kyber-512-90s-r3"));
        map.put("KYBER768_WITH_SHA2_AES",  map.get("Kyber-768-90s-r3"));
        map.put("KYBER1024_WITH_SHA2_AES", map.get("Kyber-1024-90s-r3"));


        // The ML-KEM names map to constants separate from the r3 names, so ML-KEM-512 and
        // Kyber-512-r3 resolve to different modes.
        map.put("ML-KEM-512", KyberMode.KyberMode512);
        map.put("ML-KEM-768", KyberMode.KyberMode768);
        map.put("ML-KEM-1024", KyberMode.KyberMode1024);

        // Dotted OID strings point at the named entries above, and several arcs can share one
        // mode: both 1.3.6.1.4.1.22554.5.6.1 and 1.3.6.1.4.1.44668.7.3.1 resolve like ML-KEM-512.
        map.put("1.3.6.1.4.1.22554.5.6.1", map.get("ML-KEM-512"));
        map.put("1.3.6.1.4.1.22554.5.6.2", map.get("ML-KEM-768"));
        map.put("1.3.6.1.4.1.22554.5.6.3", map.get("ML-KEM-1024"));

        map.put("1.3.6.1.4.1.44668.7.3.1", map.get("ML-KEM-512"));
        map.put("1.3.6.1.4.1.44668.7.3.2", map.get("ML-KEM-768"));
        map.put("1.3.6.1.4.1.44668.7.3.3", map.get("ML-KEM-1024"));

        map.put("1.3.6.1.4.1.44668.7.3.7", map.get("Kyber-512-90s-r3"));
        map.put("1.3.6.1.4.1.44668.7.3.8", map.get("Kyber-768-90s-r3"));
        map.put("1.3.6.1.4.1.44668.7.3.9", map.get("Kyber-1024-90s-r3"));

        map.put("1.3.6.1.4.1.25258.1.11.1", map.get("Kyber-512-90s-r3"));
        map.put("1.3.6.1.4.1.25258.1.11.2", map.get("Kyber-768-90s-r3"));
        map.put("1.3.6.1.4.1.25258.1.11.3", map.get("Kyber-1024-90s-r3"));

        map.put("1.3.6.1.4.1.44668.7.3.4", map.get("Kyber-512-r3"));
        map.put("1.3.6.1.4.1.44668.7.3.5", map.get("Kyber-768-r3"));
        map.put("1.3.6.1.4.1.44668.7.3.6", map.get("Kyber-1024-r3"));

        map.put("1.3.6.1.4.1.25258.1.7.1", map.get("Kyber-512-r3"));
        map.put("1.3.6.1.4.1.25258.1.7.2", map.get("Kyber-768-r3"));
        map.put("1.3.6.1.4.1.25258.1.7.3", map.get("Kyber-1024-r3"));

        map.put("2.16.840.1.101.3.4.4.1", map.get("ML-KEM-512"));
        map.put("2.16.840.1.101.3.4.4.2", map.get("ML-KEM-768"));
        map.put("2.16.840.1.101.3.4.4.3", map.get("ML-KEM-1024"));


        // Each OID.-prefixed form copies the value of its bare dotted string, so it has to come
        // after that entry.
        map.put("OID.1.3.6.1.4.1.22554.5.6.1", map.get("1.3.6.1.4.1.22554.5.6.1"));
        map.put("OID.1.3.6.1.4.1.22554.5.6.2", map.get("1.3.6.1.4.1.22554.5.6.2"));
        map.put("OID.1.3.6.1.4.1.22554.5.6.3", map.get("1.3.6.1.4.1.22554.5.6.3"));

        map.put("OID.1.3.6.1.4.1.44668.7.3.1", map.get("1.3.6.1.4.1.44668.7.3.1"));
        map.put("OID.1.3.6.1.4.1.44668.7.3.2", map.get("1.3.6.1.4.1.44668.7.3.2"));
        map.put("OID.1.3.6.1.4.1.44668.7.3.3", map.get("1.3.6.1.4.1.44668.7.3.3"));

        map.put("OID.1.3.6.1.4.1.44668.7.3.7", map.get("1.3.6.1.4.1.44668.7.3.7"));
        map.put("OID.1.3.6.1.4.1.44668.7.3.8", map.get("1.3.6.1.4.1.44668.7.3.8"));
        map.put("OID.1.3.6.1.4.1.44668.7.3.9", map.get("1.3.6.1.4.1.44668.7.3.9"));

        map.put("OID.1.3.6.1.4.1.25258.1.11.1", map.get("1.3.6.1.4.1.25258.1.11.1"));
        map.put("OID.1.3.6.1.4.1.25258.1.11.2", map.get("1.3.6.1.4.1.25258.1.11.2"));
        map.put("OID.1.3.6.1.4.1.25258.1.11.3", map.get("1.3.6.1.4.1.25258.1.11.3"));

        map.put("OID.1.3.6.1.4.1.44668.7.3.4", map.get("1.3.6.1.4.1.44668.7.3.4"));
        map.put("OID.1.3.6.1.4.1.44668.7.3.5", map.get("1.3.6.1.4.1.44668.7.3.5"));
        map.put("OID.1.3.6.1.4.1.44668.7.3.6", map.get("1.3.6.1.4.1.44668.7.3.6"));

        map.put("OID.1.3.6.1.4.1.25258.1.7.1", map.get("1.3.6.1.4.1.25258.1.7.1"));
        map.put("OID.1.3.6.1.4.1.25258.1.7.2", map.get("1.3.6.1.4.1.25258.1.7.2"));
        map.put("OID.1.3.6.1.4.1.25258.1.7.3", map.get("1.3.6.1.4.1.25258.1.7.3"));

        map.put("OID.2.16.840.1.101.3.4.4.1", map.get("2.16.840.1.101.3.4.4.1"));
        map.put("OID.2.16.840.1.101.3.4.4.2", map.get("2.16.840.1.101.3.4.4.2"));
        map.put("OID.2.16.840.1.101.3.4.4.3", map.get("2.16.840.1.101.3.4.4.3"));

    }

    /**
     * A map hit returns at once; on a miss the string is tried as a KyberMode constant name, so
     * both "ML-KEM-768" and "KyberMode768" resolve.
     */
    public static KyberMode modeOf(String kyberMode) {
        KyberMode mode = map.get(kyberMode);
        if (null != mode) {
            return mode;
        }

        try {
            return KyberMode.valueOf(kyberMode);
        } catch (IllegalArgumentException e) {
            // The new exception names the rejected input, and the valueOf exception is passed with
            // it to AddSuppressed.addSuppressed before it is thrown.
            IllegalArgumentException f = new IllegalArgumentException("no such mode " + kyberMode);
            AddSuppressed.addSuppressed(f,e);
            throw f;
        }
    }
}
