/*
 * Produces multi-line dumps of generic public and private keys: an optional toString line, then
 * algorithm, format and the encoded bytes with their length. The filter method is shared with
 * EcDump to drop default identity strings.
 */
package com.solrefen.primus.jce.dump;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyDump {

    public static String toString(final PrivateKey privateKey) {
        final String prefix = "private key";
        String s = "";
        final String pks = KeyDump.filterObjectToStringRepresentations(privateKey);
        if (pks != null) {
            s += prefix + ": " + pks + ArrayDump.NL;
        }
        if (privateKey != null) {
            s += prefix + " algorithm: " + privateKey.getAlgorithm() + ArrayDump.NL;
            s += prefix + " format: " + privateKey.getFormat() + ArrayDump.NL;
            // getEncoded returns null for keys that do not support encoding; ArrayDump prints that
            // as "null".
            s += prefix + " encoding: " + ArrayDump.toString(privateKey.getEncoded()) + ArrayDump.NL;
        }
        return s;
    }

    public static String toString(final PublicKey publicKey) {
        final String prefix = "public key";
        String s = "";
        final String pks = KeyDump.filterObjectToStringRepresentations(publicKey);
        if (pks != null) {
            s += prefix + ": " + pks + ArrayDump.NL;
        }
        if (publicKey != null) {
            s += prefix + " algorithm: " + publicKey.getAlgorithm() + ArrayDump.NL;
            s += prefix + " format: " + publicKey.getFormat() + ArrayDump.NL;
            s += prefix + " encoding: " + ArrayDump.toString(publicKey.getEncoded()) + ArrayDump.NL;
        }
        return s;
    }

    /*
     * Returns the toString representation of the object, or null if it looks like
     * a default identity representation (containing '@' and no space).
     */
    static String filterObjectToStringRepresentations(final Object object) {
        // Example: "SomeKey@7f31" has '@' and no space, so null is returned; a description such as
        // "EC public key, 256 bits" is kept, and a null object gives "null", which is also kept.
        final String string = String.valueOf(object);
        return ((string.contains("@")) && (!string.contains(" "))) ? null : string;
    }

}
