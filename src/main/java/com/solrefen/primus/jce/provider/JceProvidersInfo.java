/*
 * Command-line tool that prints the JCE provider list and every service offered, in four views.
 * main applies its arguments in order and then calls dumpAll. dumpAll prints the installed
 * providers, each provider's raw service entries, and three nested-map views:
 * provider/type/algorithm and type/algorithm/provider, both sorted, and type/algorithm/provider in
 * registration order. Each section ends with its service count.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.PrimusProvider;

import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class JceProvidersInfo {

    /**
     * Captured when the class loads, so a later System.setOut does not redirect this output.
     */
    private static final PrintStream sout = System.out;

    public static void main(String[] args) throws Exception {
        for (String arg: args) {
            if (arg != null) {
                // Arguments act immediately and left to right, so "primus empty" adds
                // PrimusProvider and then removes everything. "-?" prints usage and stops even
                // after earlier arguments have taken effect.
                if (arg.equals("-?")) {
                    sout.println("usage: java [Java-options] " + JceProvidersInfo.class.getName() + " [empty] [primus] [<JCE-provider-class> ...]");
                    sout.println("\tempty: start with empty JCE provider list, instead of (Sun Java) preloaded list");
                    sout.println("\tprimus: load Primus JCE provider (com.solrefen.primus.jce.PrimusProvider)");
                    sout.println("\t<JCE-provider-class> ...: JCE provider class(es) to be loaded");
                    return;
                } else if (arg.equalsIgnoreCase("empty") || arg.equalsIgnoreCase("clear")) {
                    clearProviderList();
                } else if (arg.equalsIgnoreCase("primus") || arg.equalsIgnoreCase("primusprovider")) {
                    Security.addProvider(new PrimusProvider());
                } else {
                    // Any other argument is taken as a provider class name and built with its
                    // no-argument constructor. A missing class, or a class that is not a Provider,
                    // ends main with that exception.
                    Security.addProvider((Provider)Class.forName(arg).getDeclaredConstructor().newInstance());
                }
            }
        }
        dumpAll(sout);
    }
    
    /**
     * Removes the first provider and re-reads the list each time, so no pass relies on an array
     * that removal has made stale. This changes the provider configuration for the whole process.
     */
    public static void clearProviderList() {
        for (;;) {
            Provider[] providers = Security.getProviders();
            if (providers == null || providers.length == 0) {
                break;
            }
            Security.removeProvider(providers[0].getName());
        }
    }
    
    private static void dumpAll(PrintStream out) {
        out.println("installed providers:");
        installedProviders(out);
        out.println();
        out.println("raw information:");
        // The raw count can exceed the map counts. The maps keep one entry per provider, type and
        // algorithm, while the raw dump counts each Service object.
        int services = dumpProvidersInfo(out);
        out.println();
        out.println("[" + services + " services]");
        out.println();
        out.println("by providers/types/algorithms:");
        services = dump(getProvidersTypesAlgorithms(), out);
        out.println();
        out.println("[" + services + " services]");
        out.println();
        out.println("by types/algorithms/providers:");
        services = dump(getTypesAlgorithmsProviders(), out);
        out.println();
        out.println("[" + services + " services]");
        out.println();
        out.println("by types/algorithms/providers, internal original order:");
        services = dump(getTypesAlgorithmsProvidersOriginalOrder(), out);
        out.println();
        out.println("[" + services + " services]");
        out.println();
    }
    
    public static void installedProviders(PrintStream out) {
        // Numbering starts at 1, matching the provider's position in the JCE preference order.
        int n = 1;
        for (Provider provider: Security.getProviders()) {
            if (out != null) {
                out.println();
                out.println("provider #" + n + ": " + provider.getName() + " (" + provider + ")");
                out.println("info: " + provider.getInfo());
            }
            ++n;
        }
    }

    public static int dumpProvidersInfo(PrintStream out) {
        int services = 0;
        for (Provider provider: Security.getProviders()) {
            services += dumpProvidersInfo(provider, out);
        }
        return services;
    }
    
    /**
     * Counts services even when out is null, so a null stream turns this into a pure counter.
     */
    public static int dumpProvidersInfo(Provider provider, PrintStream out) {
        int services = 0;
        if (provider != null) {
            if (out != null) {
                out.println();
                out.println(provider);
            }
            for (Provider.Service service: provider.getServices()) {
                if (out != null) {
                    out.println(service);
                }
                ++services;
            }
        }
        return services;
    }
    
    public static int dumpProvidersInfo(String provider, PrintStream out) {
        // An unknown name gives null from Security.getProvider and so a count of 0.
        return dumpProvidersInfo(Security.getProvider(provider), out);
    }
    
    public static Map<String/*provider*/, Map<String/*type*/, Set<String/*algorithm*/>>> getProvidersTypesAlgorithms() {
        return getProvidersTypesAlgorithms(false, false);
    }
    
    public static Map<String/*type*/, Map<String/*algorithm*/, Set<String/*provider*/>>> getTypesAlgorithmsProviders() {
        return getProvidersTypesAlgorithms(true, false);
    }
    
    public static Map<String/*type*/, Map<String/*algorithm*/, Set<String/*provider*/>>> getTypesAlgorithmsProvidersOriginalOrder() {
        return getProvidersTypesAlgorithms(true, true);
    }
    
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Set<String>>> getProvidersTypesAlgorithms(boolean providerAtBack, boolean originalOrder) {
        Map result = null;
        for (Provider provider: Security.getProviders()) {
            for (Provider.Service service: provider.getServices()) {
                String providerName = service.getProvider().getName();
                String type = service.getType();
                String algorithm = service.getAlgorithm();
                result = providerAtBack ? add(result, type, algorithm, providerName, originalOrder) : add(result, providerName, type, algorithm, originalOrder);
            }
        }
        result = result == null ? new LinkedHashMap() : result;
        return (Map<String, Map<String, Set<String>>>)result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Set<String>>> add(/*Tree/LinkedHash-*/Map map, String outerKey, String innerKey, String value, boolean originalOrder) {
        Map innerMap;
        Set values;
        // The outer map is created on the first call, so callers must carry the returned map into
        // the next call. Each loop body runs at most once, creating a missing level before looking
        // it up again.
        for (; map == null; map = originalOrder ? new LinkedHashMap() : new TreeMap());
        while ((innerMap = (Map)map.get(outerKey)) == null) {
            map.put(outerKey, originalOrder ? new LinkedHashMap() : new TreeMap());
        }
        while ((values = (Set)innerMap.get(innerKey)) == null) {
            innerMap.put(innerKey, originalOrder ? new LinkedHashSet() : new TreeSet());
        }
        // The set absorbs duplicates, so a repeated provider, type and algorithm triple is stored
        // once.
        values.add(value);
        return (Map<String, Map<String, Set<String>>>)map;
    }

    /**
     * Prints one "outer.inner.value" line per leaf and returns the number of leaves even when out
     * is null. The line reads "SUN.MessageDigest.SHA-256" in provider order, or
     * "MessageDigest.SHA-256.SUN" in type order.
     */
    public static int dump(Map<String, Map<String, Set<String>>> map, PrintStream out) {
        int count = 0;
        if (map != null) {
            for (Map.Entry<String, Map<String, Set<String>>> e: map.entrySet()) {
                String a = e.getKey();
                for (Map.Entry<String, Set<String>> ee: e.getValue().entrySet()) {
                    String b = ee.getKey();
                    for (String c: ee.getValue()) {
                        ++count;
                        if (out != null) {
                            out.println(a + "." + b + "." + c);
                        }
                    }
                }
            }
        }
        return count;
    }

}
