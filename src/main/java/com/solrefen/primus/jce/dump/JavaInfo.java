/*
 * Reports the running Java runtime from system properties: a one-line summary of runtime name,
 * version and home, or every property whose key starts with "java", one "key: value" per line in
 * sorted key order.
 */
package com.solrefen.primus.jce.dump;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class JavaInfo {

    public static String javaInfo() {
        final Map<String, String> jp = getOrderedJavaProperties();
        // A missing property appears as the text "null" through string concatenation.
        return jp.get("java.runtime.name") + ", " + jp.get("java.runtime.version") + ", " + jp.get("java.home");
    }

    public static String javaAllInfo() {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> entry : getOrderedJavaProperties().entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    private static Map<String, String> getOrderedSystemProperties() {
        final Map<String, String> m = new TreeMap<>();
        final Properties p = System.getProperties();
        // iterate under the properties' lock to avoid concurrent modification
        synchronized (p) {
            for (final Map.Entry<Object, Object> entry : p.entrySet()) {
                // String.valueOf turns non-String keys or values into text instead of failing a
                // cast.
                m.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return m;
    }

    private static Map<String, String> getOrderedJavaProperties() {
        final Map<String, String> m = new TreeMap<>();
        for (final Map.Entry<String, String> entry : getOrderedSystemProperties().entrySet()) {
            final String key = entry.getKey();
            // The prefix test also admits keys beginning with "javax", since it only checks the
            // first four characters.
            if ((key != null) && (key.startsWith("java"))) {
                m.put(key, entry.getValue());
            }
        }
        return m;
    }

    public static void main(final String... args) {
        System.out.println();
        System.out.println(javaInfo());
        System.out.println();
        System.out.println(javaAllInfo());
    }

}
