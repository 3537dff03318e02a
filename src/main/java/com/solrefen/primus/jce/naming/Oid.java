/*
 * Translates between algorithm names and object identifiers. fromAlgorithm and fromOid are inverse
 * lookup tables over the same ten dotted-decimal entries, with variants that throw or fall back to
 * the input. The signature-family methods return encoded OID content bytes for each signature
 * algorithm. ecdsaEtcOid tries the families ECDSA, EdDSA, DSA, RSA and BLS in turn, surfacing the
 * ECDSA failure if none match. Which BLS encoding is produced depends on a configuration flag read
 * once at class load.
 */
package com.solrefen.primus.jce.naming;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;
import com.solrefen.primus.jce.spi2.DeterministicSignature;

import java.security.NoSuchAlgorithmException;

/**
 * OID means DER BER X.690 Object Identifier.
 */
public class Oid
{
    /**
     * Defaults to true; read once when the class is initialised, it chooses between the two
     * encodings in blsOid.
     */
    private static final boolean blsOidAlgorithmUseKeyOid = PrimusJceConfiguration.getBooleanProperty(
            "blsOidAlgorithmUseKeyOid", true);

    /**
     * Names match case-insensitively, so "sha-256" and "SHA-256" give the same OID; unknown or
     * null names give null rather than an exception.
     */
    public static String fromAlgorithm(String algorithm)
    {
        if (algorithm==null) return null;
        if (algorithm.equalsIgnoreCase("SHA-224")) return "2.16.840.1.101.3.4.2.4";
        if (algorithm.equalsIgnoreCase("SHA-256")) return "2.16.840.1.101.3.4.2.1";
        if (algorithm.equalsIgnoreCase("SHA-384")) return "2.16.840.1.101.3.4.2.2";
        if (algorithm.equalsIgnoreCase("SHA-512")) return "2.16.840.1.101.3.4.2.3";
        if (algorithm.equalsIgnoreCase("MGF1")) return "1.2.840.113549.1.1.8";
        if (algorithm.equalsIgnoreCase("AES")) return "2.16.840.1.101.3.4.1";
        if (algorithm.equalsIgnoreCase("Camellia")) return "1.2.392.200011.61.1.1.1.4";
        if (algorithm.equalsIgnoreCase("TDEA")) return "1.2.840.10046.1.2";
        if (algorithm.equalsIgnoreCase("RC4")) return "1.2.840.113549.3.4";
        if (algorithm.equalsIgnoreCase("Blowfish")) return "1.3.6.1.4.1.3029.1.1.1";
        return null;
    }

    /**
     * Turns the null from fromAlgorithm into a checked exception that names the input.
     */
    public static String fromAlgorithmThrow(String algorithm) throws NoSuchAlgorithmException
    {
        String oid = fromAlgorithm(algorithm);
        if (oid==null) throw new NoSuchAlgorithmException("no OID found for "+algorithm);
        return oid;
    }
    /**
     * Wraps the checked exception in an unchecked IllegalArgumentException, keeping it as the
     * cause, for callers that cannot declare NoSuchAlgorithmException.
     */
    public static String fromAlgorithmThrowUndeclared(String algorithm)
    {
        try {
            return fromAlgorithmThrow(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm+": "+e, e);
        }
    }

    private static final String OPTIONAL_OID_PREFIX = "OID.";

    /**
     * Every leading "OID." is stripped before matching, so "OID.OID.2.16.840.1.101.3.4.2.1" still
     * gives "SHA-256". The match itself is exact, and the returned names use spellings that
     * fromAlgorithm accepts, so the two methods round-trip.
     */
    public static String fromOid(String oid)
    {
        while (oid!= null && oid.startsWith(OPTIONAL_OID_PREFIX))
            oid = oid.substring(OPTIONAL_OID_PREFIX.length());
        if (oid==null) return null;
        if (oid.equals("2.16.840.1.101.3.4.2.4")) return "SHA-224";
        if (oid.equals("2.16.840.1.101.3.4.2.1")) return "SHA-256";
        if (oid.equals("2.16.840.1.101.3.4.2.2")) return "SHA-384";
        if (oid.equals("2.16.840.1.101.3.4.2.3")) return "SHA-512";
        if (oid.equals("1.2.840.113549.1.1.8")) return "MGF1";
        if (oid.equals("2.16.840.1.101.3.4.1")) return "AES";
        if (oid.equals("1.2.392.200011.61.1.1.1.4")) return "Camellia";
        if (oid.equals("1.2.840.10046.1.2")) return "TDEA";
        if (oid.equals("1.2.840.113549.3.4")) return "RC4";
        if (oid.equals("1.3.6.1.4.1.3029.1.1.1")) return "Blowfish";
        return null;
    }

    /**
     * Unknown input comes back unchanged, including any "OID." prefix, because the stripping
     * happens only on fromOid's local copy.
     */
    public static String fromOidOrInput(String oid)
    {
        String algorithm = fromOid(oid);
        return algorithm==null ? oid : algorithm;
    }

    /** Return true if starts with "OID." or digit plus "."
     */
    public static boolean isLikelyOid(String oid)
    {
        if (oid==null) return false;
        if (oid.startsWith(OPTIONAL_OID_PREFIX)) return true;
        // Only the first two characters are checked: "1.2.840" passes, while names such as
        // "SHA-256" or "AES" fail.
        if (oid.length()>=2 && oid.charAt(1)=='.' && Character.isDigit(oid.charAt(0))) return true;
        return false;
    }

    /* DER encoded OID content, without tag and length */
    public static byte[] ecdsaEtcOid(String algorithm)
    {
        // Families are tried in a fixed order and the first one that accepts the name wins. Each
        // later failure is handed to AddSuppressed.addSuppressed together with the ECDSA failure,
        // and the ECDSA failure is the one finally thrown, so the caller sees a single
        // IllegalArgumentException for all five attempts.
        try {
            return ecdsaOid(algorithm);
        } catch (IllegalArgumentException ecdsaFailure) {
            try {
                return eddsaOid(algorithm);
            } catch (IllegalArgumentException eddsaFailure) {
                AddSuppressed.addSuppressed(ecdsaFailure, eddsaFailure);
                try {
                    return dsaOid(algorithm);
                } catch (IllegalArgumentException dsaFailure) {
                    AddSuppressed.addSuppressed(ecdsaFailure, dsaFailure);
                    try {
                        return rsaOid(algorithm);
                    } catch (IllegalArgumentException rsaFailure) {
                        AddSuppressed.addSuppressed(ecdsaFailure, rsaFailure);
                        try {
                            return blsOid(algorithm);
                        } catch (IllegalArgumentException blsFailure) {
                            AddSuppressed.addSuppressed(ecdsaFailure, blsFailure);
                            throw ecdsaFailure;
                        }
                    }
                }
            }
        }
    }

    /* DER encoded OID content, without tag and length */
    public static byte[] ecdsaOid(String algorithm)
    {
        // Deterministic names are first mapped to their plain form, so a deterministic ECDSA
        // variant gets the same OID as the plain one; the null check runs after this mapping.
        if (DeterministicSignature.isDeterministicAlgorithm(algorithm))
            algorithm = DeterministicSignature.undeterministicNameOf(algorithm);
        if (algorithm==null)
            throw new IllegalArgumentException("null sign algorithm");
        //ecdsa with SHA1 and SHA2
        if (Algorithm.isEquivalent(algorithm,"SHA1withECDSA"))   return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0xCE, 0x3D, 0x04, 0x01};
        // Each call builds a new array, so callers may modify the result without affecting later
        // calls.
        if (Algorithm.isEquivalent(algorithm,"SHA224withECDSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0xCE, 0x3D, 0x04, 0x03, 0x01};
        if (Algorithm.isEquivalent(algorithm,"SHA256withECDSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0xCE, 0x3D, 0x04, 0x03, 0x02};
        if (Algorithm.isEquivalent(algorithm,"SHA384withECDSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0xCE, 0x3D, 0x04, 0x03, 0x03};
        if (Algorithm.isEquivalent(algorithm,"SHA512withECDSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0xCE, 0x3D, 0x04, 0x03, 0x04};
        // Falling through every comparison throws, which ecdsaEtcOid relies on to move to the next
        // family.
        throw new IllegalArgumentException("unsupported sign algorithm");
    }

    public static byte[] eddsaOid(String algorithm)
    {
        if (algorithm==null)
            throw new IllegalArgumentException("null sign algorithm");
        // Ed, EdDSA and ed25519 all return EdPublicKeyImpl.eddsaoid(), ed448 returns ed448oid(),
        // and any other name throws.
        if (!(Algorithm.isEquivalent(algorithm,"Ed") ||
              Algorithm.isEquivalent(algorithm,"EdDSA") ||
              Algorithm.isEquivalent(algorithm,"ed25519")) ) {
            if (Algorithm.isEquivalent(algorithm,"ed448"))
                return EdPublicKeyImpl.ed448oid();
            throw new IllegalArgumentException("unsupported sign algorithm");
        }
        return EdPublicKeyImpl.eddsaoid();
    }

    public static byte[] dsaOid(String algorithm)
    {
        if (algorithm==null)
            throw new IllegalArgumentException("null sign algorithm");
        // Only the two names listed here are accepted; any other DSA name throws.
        if (Algorithm.isEquivalent(algorithm,"SHA224withDSA"))   return new byte[]{0x60, (byte)0x86, 0x48,
                0x01, 0x65, 0x03, 0x04, 0x03, 0x01};
        if (Algorithm.isEquivalent(algorithm,"SHA256withDSA")) return new byte[]{0x60, (byte)0x86, 0x48,
                0x01, 0x65, 0x03, 0x04, 0x03, 0x02};
        throw new IllegalArgumentException("unsupported sign algorithm");
    }

    public static byte[] rsaOid(String algorithm)
    {
        if (algorithm==null)
            throw new IllegalArgumentException("null sign algorithm");
        // Accepts the four names listed, each mapped to its own freshly built array.
        if (Algorithm.isEquivalent(algorithm,"SHA224withRSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x0E};
        if (Algorithm.isEquivalent(algorithm,"SHA256withRSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x0B};
        if (Algorithm.isEquivalent(algorithm,"SHA384withRSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x0C};
        if (Algorithm.isEquivalent(algorithm,"SHA512withRSA")) return new byte[]{0x2A, (byte)0x86, 0x48,
                (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x0D};
        throw new IllegalArgumentException("unsupported sign algorithm");
    }

    public static byte[] blsOid(String algorithm)
    {
        if (algorithm==null)
            throw new IllegalArgumentException("null sign algorithm");
        // Only names equivalent to "BLS" pass this check.
        if (!(Algorithm.isEquivalent(algorithm,"BLS")))
            throw new IllegalArgumentException("unsupported sign algorithm");

        // The configuration flag, not the algorithm name, decides which of the two fixed encodings
        // is returned.
        if (blsOidAlgorithmUseKeyOid)
            return HexBytesEncoding.decodeCompact("2b0601040182dc7c05030101");
        else
            return HexBytesEncoding.decodeCompact("2b0601040182dc7c05030201");
    }
}
