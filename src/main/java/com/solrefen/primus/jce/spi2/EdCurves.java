/*
 * Holds the Edwards and Montgomery curves (25519, 448 and an ed25519 SHA-3 variant) in their own
 * registry, with aliases, dotted OIDs and server-side names. Each entry's Integer is the matching
 * EdCurves2 constant, which ties the two tables together. It looks names up in both directions and
 * lists the curves.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class EdCurves {

    /**
     * Must stay above the constants, because static fields are initialized in the order they
     * appear.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();
    /**
     * Reading the EdCurves2 constants makes that class initialize first. Its name "ed25519sha2" is
     * an alias here, so getConstant("ed25519sha2") resolves to CURVEED25519.
     */
    public static final int CURVEED25519             = new CommandId("ed25519", new String[] {"CurveEd25519", "ed25519sha2", "1.3.101.112", "OID.1.3.101.112"}, Integer.valueOf(EdCurves2.ED25519SHA2), "ed25519", registry).getHash();
    public static final int CURVECURVE25519          = new CommandId("curve25519", new String[] {"CurveCurve25519", "x25519", "1.3.101.110", "OID.1.3.101.110"}, Integer.valueOf(EdCurves2.X25519), "curve25519", registry).getHash();
    public static final int CURVEED25519SHA3         = new CommandId("ed25519sha3", new String[] {"CurveEd25519sha3", "1.3.6.1.4.1.44668.5.2.1", "OID.1.3.6.1.4.1.44668.5.2.1"}, Integer.valueOf(EdCurves2.ED25519SHA3), "ed25519sha3", registry).getHash();
    public static final int CURVEED448               = new CommandId("ed448", new String[] {"CurveEd448", "1.3.101.113", "OID.1.3.101.113"}, Integer.valueOf(EdCurves2.ED448), "ed448", registry).getHash();
    public static final int CURVECURVE448            = new CommandId("curve448", new String[] {"CurveCurve448", "x448", "1.3.101.111", "OID.1.3.101.111"}, Integer.valueOf(EdCurves2.X448), "curve448", registry).getHash();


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
        // Returns a read-only copy made fresh on each call, in getCommands order.
        Collection<String> curves = new ArrayList<String>();
        for (CommandId c: getCommands()) {
            curves.add(c.getName());
        }
        return Collections.unmodifiableCollection(curves);
    }

    /** prints the names of available curves to standard output */
    public static void main(String... args) {
        // Prints one primary name per line and ignores any arguments.
        final PrintStream out = System.out;
        for (String c : getCurves())
            out.println(c);
    }

}
