/*
 * Replacement for the adapted keytool code ("kt code") that tool2.KeyToolX / KeyToolXX look for,
 * which is not in this repository. It is a small stand-in, not that code: it keeps only what the
 * callers use (main(String[]) and the static context map; runTool serves js.Main too) and hands on
 * to the JDK's own keytool, sun.security.tools.keytool.Main, which does the work. Run with
 * --add-exports java.base/sun.security.tools.keytool=ALL-UNNAMED.
 */
package com.solrefen.primus.kt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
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
            runTool("sun.security.tools.keytool.Main", a.toArray(new String[0]));
        } finally {
            if (p != null && Security.getProvider(PROVIDER) == p) {
                Security.removeProvider(PROVIDER);
                Security.insertProviderAt(p, Arrays.asList(before).indexOf(p) + 1);
            }
        }
    }

    /**
     * Runs a JDK tool (also for js.Main) so that its error reaches an in-process caller
     * (KeyToolX.invoke, JarSignerX.invoke) as an Exit, not as the end of the JVM: JDK 17's keytool
     * and jarsigner call System.exit(1) on any error. The Exit's text holds "NO BIG ERROR", which
     * KeyToolXX turns into status 1; JarSignerXX hands it on. Where the JDK's instance run returns
     * the status (later JDKs), run is called; else a security manager turns the tool's exit into an
     * Exit for the run (JDK 17 warns of it once). Under tool2's own main (imain, runMain), which
     * exits with the status anyway, the tool's main runs as it is.
     */
    @SuppressWarnings("removal")
    public static void runTool(String tool, String[] args) throws Exception {
        Class<?> c = Class.forName(tool);
        Method run = null;
        for (Method m : c.getMethods()) {
            if (m.getName().equals("run") && m.getReturnType() == int.class) {
                run = m;
            }
        }
        boolean cli = StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().startsWith("com.solrefen.primus.tool2.")
                && (f.getMethodName().equals("imain") || f.getMethodName().equals("runMain"))));
        boolean guard = !cli && run == null;
        Thread t = Thread.currentThread();
        if (guard) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    if (Thread.currentThread() == t) {
                        throw new Exit(status);
                    }
                }
            });
        }
        try {
            if (cli || run == null) {
                c.getMethod("main", String[].class).invoke(null, (Object) args);
            } else {
                int status = (int) run.invoke(c.getConstructor().newInstance(),
                        run.getParameterCount() == 2 ? new Object[] {args, System.out} : new Object[] {args});
                if (status != 0) {
                    throw new Exit(status);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exit) {
                if (((Exit) e.getCause()).status == 0) {
                    return; // e.g. jarsigner -help
                }
                throw (Exit) e.getCause();
            }
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            if (guard) {
                System.setSecurityManager(null);
            }
        }
    }

    /** In place of the tool's System.exit; an Error, so the tool's own catch (Exception) lets it pass. */
    static final class Exit extends Error {
        final int status;

        Exit(int status) {
            super("NO BIG ERROR: exit status " + status);
            this.status = status;
        }
    }
}
