/*
 * Builds multi-line, human-readable dumps of elliptic-curve keys and their parameters. Each method
 * emits lines of the form "prefix: value" and recurses into its parts with a longer prefix, so a
 * private key yields lines such as "private key ec parameters curve field size: ...". Key dumps
 * start with the generic KeyDump output, and each part first prints its own toString unless
 * KeyDump filters it out as an identity string. A null input skips the detail lines.
 */
package com.solrefen.primus.jce.dump;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public class EcDump {

    // keys
    public static String toString(final ECPrivateKey ecPrivateKey) {
        // Overload resolution picks KeyDump.toString(PrivateKey), giving algorithm, format and
        // encoding before the EC-specific lines.
        String s = KeyDump.toString(ecPrivateKey);
        if (ecPrivateKey != null) {
            final String prefix = "private key";
            s += toString(ecPrivateKey.getParams(), prefix + " ec parameters");
            // s is the private scalar, printed with its bit length by ArrayDump.
            s += prefix + " s: " + ArrayDump.toString(ecPrivateKey.getS()) + ArrayDump.NL;
        }
        return s;
    }

    public static String toString(final ECPublicKey ecPublicKey) {
        String s = KeyDump.toString(ecPublicKey);
        if (ecPublicKey != null) {
            final String prefix = "public key";
            s += toString(ecPublicKey.getParams(), prefix + " ec parameters");
            // w is the public point, dumped as its affine x and y coordinates.
            s += toString(ecPublicKey.getW(), prefix + " w");
        }
        return s;
    }

    // params
    public static String toString(final ECParameterSpec ecParams) {
        return toString(ecParams, "ec parameters");
    }

    public static String toString(final ECParameterSpec ecParams, final String prefix) {
        String s = "";
        // eps is null when the spec's toString looks like a default identity string, so that
        // header line is left out while the detail lines still follow.
        final String eps = KeyDump.filterObjectToStringRepresentations(ecParams);
        if (eps != null) {
            s += prefix + ": " + eps + ArrayDump.NL;
        }
        if (ecParams != null) {
            s += toString(ecParams.getCurve(), prefix + " curve");
            s += toString(ecParams.getGenerator(), prefix + " generator");
            s += prefix + " order: " + ArrayDump.toString(ecParams.getOrder()) + ArrayDump.NL;
            s += prefix + " cofactor: " + ecParams.getCofactor() + ArrayDump.NL;
        }
        return s;
    }

    public static String toString(final ECGenParameterSpec ecGenParams) {
        // A null spec still yields "named curve null" rather than an empty string.
        final String name = (ecGenParams == null) ? null : ecGenParams.getName();
        return "named curve " + name;
    }

    // details
    public static String toString(final EllipticCurve curve) {
        return toString(curve, "curve");
    }

    public static String toString(final EllipticCurve curve, final String prefix) {
        String s = "";
        final String cs = KeyDump.filterObjectToStringRepresentations(curve);
        if (cs != null) {
            s += prefix + ": " + cs + ArrayDump.NL;
        }
        if (curve != null) {
            s += toString(curve.getField(), prefix + " field");
            s += prefix + " a: " + ArrayDump.toString(curve.getA()) + ArrayDump.NL;
            s += prefix + " b: " + ArrayDump.toString(curve.getB()) + ArrayDump.NL;
            // The seed is a byte array that may be null, in which case ArrayDump prints "null".
            s += prefix + " seed: " + ArrayDump.toString(curve.getSeed()) + ArrayDump.NL;
        }
        return s;
    }

    public static String toString(final ECPoint point) {
        return toString(point, "point");
    }

    public static String toString(final ECPoint point, final String prefix) {
        String s = "";
        final String ps = KeyDump.filterObjectToStringRepresentations(point);
        if (ps != null) {
            s += prefix + ": " + ps + ArrayDump.NL;
        }
        if (point != null) {
            s += prefix + " x: " + ArrayDump.toString(point.getAffineX()) + ArrayDump.NL;
            s += prefix + " y: " + ArrayDump.toString(point.getAffineY()) + ArrayDump.NL;
        }
        return s;
    }

    public static String toString(final ECField field) {
        return toString(field, "field");
    }

    public static String toString(final ECField field, final String prefix) {
        String s = "";
        final String fs = KeyDump.filterObjectToStringRepresentations(field);
        if (fs != null) {
            s += prefix + ": " + fs + ArrayDump.NL;
        }
        if (field != null) {
            s += prefix + " size: " + field.getFieldSize() + ArrayDump.NL;
            // Only prime fields carry p, and only binary fields carry m, the middle-term exponents
            // ks and the reduction polynomial rp; any other ECField implementation gets just its
            // size.
            if (field instanceof ECFieldFp) {
                final ECFieldFp fp = (ECFieldFp) field;
                s += prefix + " p: " + ArrayDump.toString(fp.getP()) + ArrayDump.NL;
            } else if (field instanceof ECFieldF2m) {
                final ECFieldF2m f2m = (ECFieldF2m) field;
                s += prefix + " m: " + f2m.getM() + ArrayDump.NL;
                s += prefix + " ks: " + Arrays.toString(f2m.getMidTermsOfReductionPolynomial()) + ArrayDump.NL;
                s += prefix + " rp: " + ArrayDump.toString(f2m.getReductionPolynomial()) + ArrayDump.NL;
            }
        }
        return s;
    }

}
