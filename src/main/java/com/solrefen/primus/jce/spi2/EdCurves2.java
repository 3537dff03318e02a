/*
 * Gives the five Edwards and Montgomery variants their own registry, with integers 0 to 4 and no
 * aliases or server-side names. EdCurves passes these constants as the Integer of its own entries.
 * Names can be looked up in both directions, and main prints them.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class EdCurves2 {

    /**
     * Must come before the constants, since static initializers run in the order they appear.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();
    /**
     * This two-argument form gives no alias array and no comment, so these entries can only be
     * found by their primary names.
     */
    public static final int ED25519SHA2              = new CommandId("ed25519sha2", Integer.valueOf(0), registry).getHash();
    public static final int ED25519SHA3              = new CommandId("ed25519sha3", Integer.valueOf(1), registry).getHash();
    public static final int X25519                   = new CommandId("x25519", Integer.valueOf(2), registry).getHash();
    public static final int ED448                    = new CommandId("ed448", Integer.valueOf(3), registry).getHash();
    public static final int X448                     = new CommandId("x448", Integer.valueOf(4), registry).getHash();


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
        // Each call builds a new read-only list in registry order.
        Collection<String> curves = new ArrayList<String>();
        for (CommandId c: getCommands()) {
            curves.add(c.getName());
        }
        return Collections.unmodifiableCollection(curves);
    }

    /** prints the names of available curves to standard output */
    public static void main(String... args) {
        final PrintStream out = System.out;
        for (String c : getCurves())
            out.println(c);
    }

}
