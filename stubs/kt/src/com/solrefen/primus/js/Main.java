/*
 * Replacement for the adapted jarsigner code that tool2.JarSignerX0 / JarSignerXX call, which is
 * not in this repository. It is a small stand-in, not that code: main(String[]) hands on to the
 * JDK's own jarsigner, sun.security.tools.jarsigner.Main, which does the work. Run with
 * --add-exports jdk.jartool/sun.security.tools.jarsigner=ALL-UNNAMED.
 */
package com.solrefen.primus.js;

import com.solrefen.primus.kt.Primus;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

public class Main {

    private static final String PROVIDER = "SolrefenPrimusXSeries";

    public static void main(String[] args) throws Exception {
        // The HSM's private keys hold no key material, so the provider goes first for the run:
        // jarsigner asks for its signature by algorithm name only.
        Provider p = Security.getProvider(PROVIDER);
        Provider[] before = Security.getProviders();
        if (p != null) {
            Security.removeProvider(PROVIDER);
            Security.insertProviderAt(p, 1);
        }
        try {
            Primus.runTool("sun.security.tools.jarsigner.Main", args);
        } finally {
            if (p != null && Security.getProvider(PROVIDER) == p) {
                Security.removeProvider(PROVIDER);
                Security.insertProviderAt(p, Arrays.asList(before).indexOf(p) + 1);
            }
        }
    }
}
