/*
 * Maps elliptic curve names, aliases and dotted OIDs to integer constants, and picks a NIST or
 * Brainpool curve for a requested key size. Each constant is built from a CommandId given the one
 * shared registry, which getName, getConstant, getCurves and the dump methods then read. The size
 * lookup checks two configuration switches on every call and returns null when neither family is
 * chosen or the size is too large. The main method prints one of three listings: the curve names,
 * a C++ enum of server-side names, or Java declarations of each curve's DER OID.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Registry of the elliptic curves known to the JCE, with their aliases, OIDs and server side names.
 */
public class EccCurves {

    /**
     * The settings are read on each call rather than kept in a field. NIST defaults to true, so
     * Brainpool is used only when preferNistEc is set to false and preferBrainpoolEc to true.
     */
    private static final boolean preferNistEc()    { return PrimusJceConfiguration.getBooleanProperty("preferNistEc",    true);  }
    private static final boolean preferBrainpoolEc() { return PrimusJceConfiguration.getBooleanProperty("preferBrainpoolEc", false); }

    // =============================================================================================================================================================================================
    // Curve Codes Enum
    // =============================================================================================================================================================================================

    private static final CommandIdRegistry registry = new CommandIdRegistry();
    /**
     * Each constant keeps the getHash value of a CommandId built from a primary name, an alias
     * array (short names, NIST or X9.62 forms, and the dotted OID with and without the "OID."
     * prefix), an Integer, the server-side name printed by dumpCurves, and the registry.
     */
    public static final int CURVESECP224K1 = new CommandId("secp224k1",  new String[] {"CurveSecp224k1", "1.3.132.0.32", "OID.1.3.132.0.32"}, Integer.valueOf( 0), "curveSecp224k1", registry).getHash();
    public static final int CURVESECP224R1 = new CommandId("secp224r1",  new String[] {"CurveSecp224r1", "NIST P-224", "NIST_P-224", "P-224", "1.3.132.0.33", "OID.1.3.132.0.33"}, Integer.valueOf( 1), "curveSecp224r1", registry).getHash();
    public static final int CURVESECP256K1 = new CommandId("secp256k1",  new String[] {"CurveSecp256k1", "1.3.132.0.10", "OID.1.3.132.0.10"}, Integer.valueOf( 2), "curveSecp256k1", registry).getHash();
    public static final int CURVESECP256R1 = new CommandId("secp256r1",  new String[] {"CurveSecp256r1", "NIST P-256", "NIST_P-256", "P-256", "X9.62 prime256v1", "X9.62_prime256v1", "prime256v1", "1.2.840.10045.3.1.7", "OID.1.2.840.10045.3.1.7"}, Integer.valueOf( 3), "curveSecp256r1", registry).getHash();
    public static final int CURVESECP384R1 = new CommandId("secp384r1",  new String[] {"CurveSecp384r1", "NIST P-384", "NIST_P-384", "P-384", "1.3.132.0.34", "OID.1.3.132.0.34"}, Integer.valueOf( 4), "curveSecp384r1", registry).getHash();
    public static final int CURVESECP521R1 = new CommandId("secp521r1",  new String[] {"CurveSecp521r1", "NIST P-521", "NIST_P-521", "P-521", "1.3.132.0.35", "OID.1.3.132.0.35"}, Integer.valueOf( 5), "curveSecp521r1", registry).getHash();

    public static final int CURVEX962P239V1 = new CommandId("x962p239v1", new String[] {"X9.62 prime239v1", "x962_p239v1", "CurveX962p239v1", "X9.62_prime239v1", "prime239v1", "1.2.840.10045.3.1.4", "OID.1.2.840.10045.3.1.4"}, Integer.valueOf( 6), "curveX962p239v1", registry).getHash();
    public static final int CURVEX962P239V2 = new CommandId("x962p239v2", new String[] {"X9.62 prime239v2", "x962_p239v2", "CurveX962p239v2", "X9.62_prime239v2", "prime239v2", "1.2.840.10045.3.1.5", "OID.1.2.840.10045.3.1.5"}, Integer.valueOf( 7), "curveX962p239v2", registry).getHash();
    public static final int CURVEX962P239V3 = new CommandId("x962p239v3", new String[] {"X9.62 prime239v3", "x962_p239v3", "CurveX962p239v3", "X9.62_prime239v3", "prime239v3", "1.2.840.10045.3.1.6", "OID.1.2.840.10045.3.1.6"}, Integer.valueOf( 8), "curveX962p239v3", registry).getHash();

    public static final int CURVEBRAINPOOL224R1 = new CommandId("brainpool224r1",  new String[] {"CurveBrainpool224R1",   "brainpoolP224r1",   "1.3.36.3.3.2.8.1.1.5",  "OID.1.3.36.3.3.2.8.1.1.5"},  Integer.valueOf( 9), "curveBrainpool224r1", registry).getHash();
    public static final int CURVEBRAINPOOL256R1 = new CommandId("brainpool256r1",  new String[] {"CurveBrainpool256R1",   "brainpoolP256r1",   "1.3.36.3.3.2.8.1.1.7",  "OID.1.3.36.3.3.2.8.1.1.7"},  Integer.valueOf(10), "curveBrainpool256r1", registry).getHash();
    public static final int CURVEBRAINPOOL320R1 = new CommandId("brainpool320r1",  new String[] {"CurveBrainpool320R1",   "brainpoolP320r1",   "1.3.36.3.3.2.8.1.1.9",  "OID.1.3.36.3.3.2.8.1.1.9"},  Integer.valueOf(11), "curveBrainpool320r1", registry).getHash();
    public static final int CURVEBRAINPOOL384R1 = new CommandId("brainpool384r1",  new String[] {"CurveBrainpool384R1",   "brainpoolP384r1",   "1.3.36.3.3.2.8.1.1.11", "OID.1.3.36.3.3.2.8.1.1.11"}, Integer.valueOf(12), "curveBrainpool384r1", registry).getHash();
    public static final int CURVEBRAINPOOL512R1 = new CommandId("brainpool512r1",  new String[] {"CurveBrainpool512R1",   "brainpoolP512r1",   "1.3.36.3.3.2.8.1.1.13", "OID.1.3.36.3.3.2.8.1.1.13"}, Integer.valueOf(13), "curveBrainpool512r1", registry).getHash();

    public static final int CURVEFRP256V1 = new CommandId("frp256v1", new String[] {"CurveFrp256v1", "1.2.250.1.223.101.256.1", "OID.1.2.250.1.223.101.256.1"}, Integer.valueOf(14), "curveFrp256v1", registry).getHash();

    /**
     * This entry has no alias array, and its Integer of 65 leaves a gap after 14.
     */
    public static final int CURVEUSERDEFINEDCUSTOM = new CommandId("CurveUserDefinedCustom", Integer.valueOf(65), "ecCurveUserDefined", registry).getHash();



    /**
     * Returns null when no curve fits. For example, a size of 300 with the NIST preference gives
     * secp384r1, while 600 gives -1 and so null.
     */
    public static final String curveNameForSize(int bitsize) {
        final int id = curveForSize(bitsize);
        return (id == -1) ? null : getName(id);
    }

    private static final int curveForSize(int bitsize) {
        // NIST is checked first, so it wins when both preferences are true.
        if (preferNistEc())
            return nistCurveForSize(bitsize);
        if (preferBrainpoolEc())
            return brainpoolCurveForSize(bitsize);
        return -1;
    }

    /**
     * Returns the smallest listed Brainpool curve that is at least bitsize, so 300 gives 320r1 and
     * 513 gives -1. Zero or a negative size also gives -1.
     */
    private static final int brainpoolCurveForSize(int bitsize) {
        if (bitsize <= 0)
            return -1;
        if (bitsize <= 224)
            return    CURVEBRAINPOOL224R1;
        if (bitsize <= 256)
            return    CURVEBRAINPOOL256R1;
        if (bitsize <= 320)
            return    CURVEBRAINPOOL320R1;
        if (bitsize <= 384)
            return    CURVEBRAINPOOL384R1;
        if (bitsize <= 512)
            return    CURVEBRAINPOOL512R1;
        return -1;
    }

    /**
     * Uses the same smallest-fit rule as the Brainpool lookup, with 521 as the top step, so 522
     * gives -1 while 400 gives secp384r1.
     */
    private static final int nistCurveForSize(int bitsize) {
        if (bitsize <= 0)
            return -1;
        if (bitsize <= 224)
            return    CURVESECP224R1;
        if (bitsize <= 256)
            return    CURVESECP256R1;
        if (bitsize <= 384)
            return    CURVESECP384R1;
        if (bitsize <= 521)
            return    CURVESECP521R1;
        return -1;
    }

    /**
     * The argument is ignored, and the same name is returned for every value.
     */
    public static final String curveNameForCryptoCurrency(int cryptoCurrency) {
        return "secp256k1";
    }

    public static String getName(int hash) {
        return registry.getName(hash);
    }

    public static int getConstant(String name) {
        return registry.getConstant(name);
    }

    private static Collection<CommandId> getCommands() {
        return registry.getCommands();
    }

    /** Collect the names of available curves (not handle) */
    public static Collection<String> getCurves() {
       // Builds a new list on each call and wraps it read-only, so callers can't change it and
       // later registry changes don't show up in it. The order follows getCommands.
       Collection<String> curves = new ArrayList<String>();
        for (CommandId c: getCommands()) {
            curves.add(c.getName());
        }
        return Collections.unmodifiableCollection(curves);
    }

    /** prints the names of available curves to given stream */
    public static void dumpNames(PrintStream out) {
        for (String c : getCurves())
            out.println(c);
    }

    /** prints available curves to given stream, in C++ format */
    public static void dumpCurves(PrintStream out) {
        out.println("// ec_helper.hpp");
        out.println("enum e_ecCurve : uint32_t {");
        // Holds the previous hash so the loop can tell whether the current one follows it
        // directly.
        int last = -1;
        for (CommandId command : registry.getCommands()) {
            // String.valueOf turns a missing comment into the text "null" instead of throwing.
            final String serverSideName = String.valueOf(command.getComment());
            final int hash = command.getHash();
            // Hash 0 is printed with an explicit "= 0,", a hash one above the previous one is
            // printed as a bare name with a comma, and any other hash is printed with "= hash" and
            // no comma. So hashes 13, 14 and then 65 print "name,", "name," and "name = 65".
            if (hash == 0)
                out.println("   "+serverSideName + " = " + hash + ",");
            else if (hash == last + 1)
                out.println("   "+serverSideName + ",");
            else
                out.println("   "+serverSideName + " = " + hash);
            last = hash;
        }
        out.println("};");
    }

    /** prints the OIDs of available curves to given stream, as Java field declarations */
    public static void dumpOids(PrintStream out) {
        for (String c : getCurves()) {
            try {
                // A new instance is made for each curve inside the try, so a failure in one
                // curve's init doesn't affect the next.
                final AlgorithmParameters p = SunObjects.getAlgorithmParametersInstanceHard("EC");
                p.init(new ECGenParameterSpec(c));
                byte[] oid = DERObject.valueOf(p.getEncoded()).getOid();
                // Locale.US keeps the upper-casing of the field name the same whatever the default
                // locale is.
                out.println("private static byte[] OID_EC_"+c.toUpperCase(Locale.US)+" = HexBytesEncoding.decodeCompact(\""+HexBytesEncoding.encodeCompact(oid)+"\"); // "+c);
            } catch (InvalidParameterSpecException e) {
                // Each failure is printed as a Java comment line naming the curve, and the loop
                // goes on with the remaining curves.
                out.println("// "+c+": "+e);
            } catch (IOException e) {
                out.println("// "+c+": "+e);
            } catch (RuntimeException e) {
                out.println("// "+c+": "+e);
            }
        }
    }

    /** prints curve names (-n, default), the C++ enum (-c) or the OIDs (-o) to standard output */
    public static void main(String... args) {
        final PrintStream out = System.out;
        boolean names = false;
        boolean curves = false;
        boolean oids = false;
        // Arguments that don't match a flag are ignored.
        for (String arg : args) {
            if (arg.equals("-n")) { names = true; continue; }
            if (arg.equals("-c")) { curves = true; continue; }
            if (arg.equals("-o")) { oids = true; continue; }
        }
        if (!names && !curves && !oids)
            names = true;
        // Only one listing is printed, with names first, then the enum, then the OIDs, so "-c -o"
        // prints only the enum.
        if (names)
            dumpNames(out);
        else if (curves)
            dumpCurves(out);
        else if (oids)
            dumpOids(out);
    }

}
