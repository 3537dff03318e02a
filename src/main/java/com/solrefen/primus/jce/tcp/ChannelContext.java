/*
 * Stores objects by name, safe for concurrent use, where each binding can carry a lifetime and an
 * expired binding is removed lazily when it is looked up. Each value is kept as an array of the
 * object, its lifetime in milliseconds and the time it was bound; a negative lifetime means the
 * binding never expires.
 */
package com.solrefen.primus.jce.tcp;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ChannelContext implements Context {
    /**
     * ConcurrentHashMap rejects null keys, so null names are stored under this key instead.
     */
    private static final String NULLN = new String("nullname");

    /**
     * Compares by reference, so shield replaces only an actual null.
     */
    private static <T> T replace(T what, T when, T with) { return what==when ? with : what; }
    private static String shield(String name) { return replace(name, (String) null, NULLN); }

    private final ConcurrentMap<String, Object[]> context = new ConcurrentHashMap<String, Object[]>();

    public ChannelContext() {}

    @Override
    public Object lookup(String name) {
        Object[] x = context.get(shield(name));
        if (x == null) { return null; }
        assert x.length >= 2;
        assert x[1] instanceof Long;
        long expirationMillis = (Long) x[1];
        if (expirationMillis >= 0) {
            assert x.length >= 3;
            assert x[2] instanceof Long;
            long then = (Long) x[2];
            // Example: bound at time 1000 with lifetime 500, the entry expires once the clock
            // reaches 1500; a lifetime of 0 expires on the first lookup.
            long expiration = then + expirationMillis;
            if (System.currentTimeMillis() >= expiration) {
                // The two-argument remove deletes only if the entry is still this same array, so a
                // rebind made concurrently under the same name is kept.
                context.remove(shield(name), x);
                return null;
            }
        }
        return x[0];
    }

    @Override
    public void rebind(String name, Object object) {
        rebind(name, object, -1L);
    }

    @Override
    public void rebind(String name, Object object, long expirationMillis) {
        context.put(shield(name), new Object[]{object, expirationMillis, System.currentTimeMillis()});
    }

    @Override
    public void unbind(String name) {
        context.remove(shield(name));
    }
}
