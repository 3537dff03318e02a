/*
 * Replacement for the adapted keytool code ("kt code") that tool2.KeyToolX / KeyToolXX look for,
 * which is not in this repository. It is a small stand-in, not that code: it keeps only what the
 * callers use (main(String[]) and the static context map) and hands on to the JDK's own keytool,
 * sun.security.tools.keytool.Main, which does the work. Run with
 * --add-exports java.base/sun.security.tools.keytool=ALL-UNNAMED.
 */
package com.solrefen.primus.kt;

import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Primus {

    private static final String PROVIDER = "SolrefenPrimusXSeries";

    /**
     * Filled by KeyToolXX.invokeDirect: "flags" (key flags, already applied through
     * PrimusKeyAttributes by KeyToolXX before this runs, so nothing is left to do for them here) and
     * "curve" (taken out of the arguments by KeyToolXX, given back to keytool as -groupname).
     */
    static final ConcurrentHashMap<String, String> context = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        String curve = context.get("curve");
        if (curve != null && !a.contains("-groupname") && (a.contains("-genkeypair") || a.contains("-genkey"))) {
            a.add("-groupname");
            a.add(curve);
        }
        // The HSM's private keys hold no key material, so the provider goes first for the run:
        // keytool asks for its signature by algorithm name only.
        Provider p = Security.getProvider(PROVIDER);
        Provider[] before = Security.getProviders();
        if (p != null) {
            Security.removeProvider(PROVIDER);
            Security.insertProviderAt(p, 1);
        }
        try {
            Class.forName("sun.security.tools.keytool.Main").getMethod("main", String[].class)
                    .invoke(null, (Object) a.toArray(new String[0]));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            if (p != null && Security.getProvider(PROVIDER) == p) {
                Security.removeProvider(PROVIDER);
                Security.insertProviderAt(p, Arrays.asList(before).indexOf(p) + 1);
            }
        }
    }
}
