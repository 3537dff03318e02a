package com.solrefen.primus.jce.logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread context for log lines: what the current thread works with (provider, transport
 * configuration, address, client id, user), one value per key class.
 */
public class DiagnosticContext {

    private static final java.lang.ThreadLocal<Map<Class<?>, Object>> context = new java.lang.ThreadLocal<Map<Class<?>, Object>>() {
        @Override
        protected Map<Class<?>, Object> initialValue() {
            return new LinkedHashMap<Class<?>, Object>();
        }
    };

    private DiagnosticContext() {
    }

    /**
     * Keyed by the value's own class, so a later value of the same class replaces it. Null is
     * ignored, as it has no class.
     */
    public static void put(final Object value) {
        if (value != null) {
            put(value.getClass(), value);
        }
    }

    /**
     * A null value removes the key; a null key is ignored.
     */
    public static void put(final Class<?> key, final Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            remove(key);
        } else {
            context.get().put(key, value);
        }
    }

    public static void remove(final Class<?> key) {
        context.get().remove(key);
    }
}
