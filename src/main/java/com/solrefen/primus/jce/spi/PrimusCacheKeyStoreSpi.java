/*
 * A caching KeyStore that wraps a PrimusKeyStoreSpi and keeps the results of per-alias lookups for
 * a set time, five minutes by default. The cached lookups are key, entry, certificate, chain,
 * creation date and three yes/no checks. Each alias maps to a list of ExpiringValue objects, each
 * tagged with a Class that says which lookup it answers. A read prunes expired values; on a miss
 * it asks the backing store and appends the result. Writes and deletes invalidate the alias under
 * the cache lock before they are forwarded, and a generation counter stops a result read before an
 * invalidation from being stored after it. Aliases, size, certificate-alias lookup, load, store
 * and probe go straight to the backing store.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class PrimusCacheKeyStoreSpi
        extends KeyStoreSpi {

    private static final Statistics stats = Statistics.get(PrimusCacheKeyStoreSpi.class);

    /**
     * The backing store; every cache miss and every write is forwarded to it.
     */
    private final PrimusKeyStoreSpi spi;


    // type tags distinguishing the cached boolean lookups
    private static class ContainsAliasType {
    }

    private static class IsKeyEntryType {
    }

    private static class IsCertificateEntryType {
    }

    /**
     * One cached lookup result with the time it was created. For example, a value born at 1000 ms
     * with a 300000 ms expiry is expired from 301000 ms onward. Expiry is measured against the
     * expiry time in force when the value is read, not when it was stored.
     */
    private static class ExpiringValue {
        static long now() {
            return System.currentTimeMillis();
        }

        final long birth = now();

        final Object value;
        /**
         * The lookup this value answers: Key, Certificate, Certificate[], Date, KeyStore.Entry, or
         * one of the three marker classes.
         */
        final Class<?> type;

        ExpiringValue(final Object value, final Class<?> type) {
            this.value = value;
            this.type = type;
        }

        /**
         * An expiry of 0 makes every value expired as soon as it is read, which in effect turns
         * caching off.
         */
        boolean isExpired(long expiryTime) {
            return now() >= birth + expiryTime;
        }
    }

    /**
     * A WeakHashMap, so an alias's entry can disappear once nothing else refers to its key string.
     * This map is also the lock for all cache state, including generation.
     */
    private final Map<String, List<ExpiringValue>> cache;

    /**
     * Counts invalidations; guarded by the cache lock.
     */
    private long generation;

    /**
     * Volatile so the getter can read it without taking the lock. The setter changes it only while
     * holding the cache lock.
     */
    private volatile long expiryTime = TimeUnit.MINUTES.toMillis(5);

    public void setExpiryTimeMillis(final long expiryTime) {
        synchronized (cache) {
            // Clearing also increments the generation, so a miss that began under the old expiry
            // does not store its result.
            invalidateAll();
            this.expiryTime = expiryTime;
        }
    }

    public long getExpiryTimeMillis() {
        return expiryTime;
    }

    public void invalidateAll() {
        synchronized (cache) {
            // Any miss that read the generation before this increment will have its put skipped.
            ++generation;
            cache.clear();
        }
    }

    public void invalidate(final String alias) {
        // A null alias is ignored and does not increment the generation.
        if (alias == null)
            return;
        synchronized (cache) {
            ++generation;
            cache.remove(alias);
        }
    }

    public PrimusCacheKeyStoreSpi() {
        this(SpiHelper.getLastAlgorithm("KeyStore"));
    }

    public PrimusCacheKeyStoreSpi(final String algorithm) {
        stats.event("PrimusCacheKeyStoreSpi");
        if (algorithm == null)
            throw new IllegalArgumentException("null algorithm");
        else if (algorithm.equals("PrimusCaching")) {
            // Only "PrimusCaching" is accepted, and the backing store is always built for
            // "Primus".
            this.spi = new PrimusKeyStoreSpi("Primus");
            this.cache = new WeakHashMap<String, List<ExpiringValue>>();
        } else
            throw new IllegalArgumentException("unsupported algorithm " + algorithm);
    }

    private List<ExpiringValue> getUnexpiredValues(final String alias) {
        return getUnexpiredValues(alias, expiryTime);
    }

    /**
     * Returns what a cached entry is matched against: a copy of the password, or the parameter
     * itself when it holds no password.
     */
    private static Object protectionOf(final KeyStore.ProtectionParameter protParam) {
        if (protParam instanceof KeyStore.PasswordProtection) {
            char[] p = ((KeyStore.PasswordProtection) protParam).getPassword();
            // The password is copied so that a caller who later wipes or changes their array
            // cannot change what a cached value is matched against. A null password stays null.
            return p == null ? null : p.clone();
        }
        return protParam;
    }

    /**
     * Two char arrays match by content. Any other pair matches only by identity, so two distinct
     * non-password ProtectionParameter objects never match, and null matches only null.
     */
    private static boolean sameProtection(final Object cached, final Object current) {
        if (cached instanceof char[] && current instanceof char[])
            return Arrays.equals((char[]) cached, (char[]) current);
        return cached == current;
    }

    private long generation() {
        // Read under the lock because the field is not volatile.
        synchronized (cache) {
            return generation;
        }
    }

    /**
     * Adds the value to the alias's cached values, unless an invalidation came after gen was read:
     * the value may then predate a write, so it is not stored. The cached list may be
     * unmodifiable, so a copy is extended and stored instead.
     */
    private void put(final String alias, final long gen, final ExpiringValue value) {
        synchronized (cache) {
            if (gen != generation)
                return;
            // Runs while the lock is held; the pruning call takes the same lock again, which Java
            // allows because the lock is reentrant.
            List<ExpiringValue> values = getUnexpiredValues(alias);
            List<ExpiringValue> newvalues = values == null ? new LinkedList<ExpiringValue>() : new LinkedList<ExpiringValue>(values);
            newvalues.add(value);
            cache.put(alias, Collections.<ExpiringValue>unmodifiableList(newvalues));
        }
    }

    /**
     * Drops null and expired values. If nothing was dropped, the same list is returned. If nothing
     * is left, the alias is removed and null is returned. Otherwise the pruned list is stored and
     * returned; for example, [expired A, live B] becomes [B]. The stored pruned list is
     * modifiable, which is why put copies it before extending.
     */
    private List<ExpiringValue> getUnexpiredValues(final String alias, long expiryTime) {
        if (alias == null)
            return null;
        synchronized (cache) {
            List<ExpiringValue> values = cache.get(alias);
            if (values == null)
                return null;
            List<ExpiringValue> newvalues = new LinkedList<ExpiringValue>();
            int usenew = 0;
            int newsize = 0;
            for (ExpiringValue value : values) {
                if (value == null) {
                    ++usenew;
                    continue;
                }
                if (value.isExpired(expiryTime)) {
                    ++usenew;
                    continue;
                }
                newvalues.add(value);
                ++newsize;
            }
            // usenew counts the values dropped and newsize counts the values kept. When both are
            // zero, the stored list was empty and the alias is removed.
            if (usenew == 0) {
                if (newsize == 0) {
                    cache.remove(alias);
                    return null;
                } else {
                    return values;
                }
            } else {
                if (newsize == 0) {
                    cache.remove(alias);
                    return null;
                } else {
                    cache.put(alias, newvalues);
                    return newvalues;
                }
            }
        }
    }

    @Override
    public Key engineGetKey(final String alias,
                            final char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        stats.event("engineCacheGetKey");
        Loggers.API_LOG.log("cacheGetKey");
        if (alias == null)
            return null;
        // The lock is released between this lookup and the put below. Concurrent misses therefore
        // each query the backing store; a result read before an invalidation is not stored.
        final long gen = generation();
        // A value tagged Key matches only if its stored password equals this one by content. A
        // different password misses and adds another Key value, so one alias can hold several.
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == Key.class) {
                    // Element 0 holds the key and element 1 holds the copied password it was read
                    // with.
                    Object[] cached = (Object[]) value.value;
                    if (sameProtection(cached[1], password))
                        return (Key) cached[0];
                }
        // If the backing store throws, the exception propagates and nothing is cached.
        Key key = spi.engineGetKey(alias, password);
        // A null result is cached too. Until it expires, later calls for this alias with the same
        // password return null without asking the backing store.
        put(alias, gen, new ExpiringValue(new Object[]{key, password == null ? null : password.clone()}, Key.class));
        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        stats.event("engineCacheGetCertificateChain");
        Loggers.API_LOG.log("cacheGetCertificateChain");
        if (alias == null)
            return null;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == Certificate[].class)
                    return (Certificate[]) value.value;
        Certificate[] certificateChain = spi.engineGetCertificateChain(alias);
        put(alias, gen, new ExpiringValue(certificateChain, Certificate[].class));
        return certificateChain;
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        stats.event("engineCacheGetCertificate");
        Loggers.API_LOG.log("cacheGetCertificate");
        if (alias == null)
            return null;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == Certificate.class)
                    return (Certificate) value.value;
        Certificate certificate = spi.engineGetCertificate(alias);
        put(alias, gen, new ExpiringValue(certificate, Certificate.class));
        return certificate;
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        stats.event("engineCacheGetCreationDate");
        Loggers.API_LOG.log("cacheGetCreationDate");
        if (alias == null)
            return null;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == Date.class)
                    return (Date) value.value;
        Date date = spi.engineGetCreationDate(alias);
        put(alias, gen, new ExpiringValue(date, Date.class));
        return date;
    }

    @Override
    public void engineSetKeyEntry(final String alias,
                                  final Key key,
                                  final char[] password,
                                  final Certificate[] chain)
            throws KeyStoreException {
        stats.event("engineCacheSetKeyEntry");
        Loggers.API_LOG.log("cacheSetKeyEntry");
        // The invalidation and the backing write happen under one hold of the lock, so no lookup
        // can read or prune between them. The generation increment also discards a miss that was
        // already in progress. Every cache reader waits while the backing write runs.
        synchronized (cache) {
            invalidate(alias);
            spi.engineSetKeyEntry(alias, key, password, chain);
        }
    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain)
            throws KeyStoreException {
        stats.event("engineCacheSetKeyEntry");
        Loggers.API_LOG.log("cacheSetKeyEntry");
        synchronized (cache) {
            invalidate(alias);
            spi.engineSetKeyEntry(alias, key, chain);
        }
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert)
            throws KeyStoreException {
        stats.event("engineCacheSetCertificateEntry");
        Loggers.API_LOG.log("cacheSetCertificateEntry");
        synchronized (cache) {
            invalidate(alias);
            spi.engineSetCertificateEntry(alias, cert);
        }
    }

    @Override
    public void engineDeleteEntry(final String alias) throws KeyStoreException {
        stats.event("engineCacheDeleteEntry");
        Loggers.API_LOG.log("cacheDeleteEntry");
        synchronized (cache) {
            invalidate(alias);
            spi.engineDeleteEntry(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        stats.event("engineCacheAliases");
        Loggers.API_LOG.log("cacheAliases");
        // Not cached, so any alias set or delete made through this object shows up here at once.
        return spi.engineAliases();
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        stats.event("engineCacheContainsAlias");
        Loggers.API_LOG.log("cacheContainsAlias");
        if (alias == null)
            return false;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == ContainsAliasType.class) {
                    Boolean v = (Boolean) value.value;
                    // The boolean was boxed when stored; a null value is read as false.
                    return v == null ? false : v;
                }
        // A false result is cached as well. A write through this object clears it, but a change
        // not made through this object is not seen until the value expires.
        boolean b = spi.engineContainsAlias(alias);
        put(alias, gen, new ExpiringValue(b, ContainsAliasType.class));
        return b;

    }

    @Override
    public int engineSize() {
        stats.event("engineCacheSize");
        Loggers.API_LOG.log("cacheSize");
        return spi.engineSize();
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        stats.event("engineCacheIsKeyEntry");
        Loggers.API_LOG.log("cacheIsKeyEntry");
        if (alias == null)
            return false;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == IsKeyEntryType.class) {
                    Boolean v = (Boolean) value.value;
                    return v == null ? false : v;
                }
        boolean b = spi.engineIsKeyEntry(alias);
        put(alias, gen, new ExpiringValue(b, IsKeyEntryType.class));
        return b;
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        stats.event("engineCacheIsCertificateEntry");
        Loggers.API_LOG.log("cacheIsCertificateEntry");
        if (alias == null)
            return false;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == IsCertificateEntryType.class) {
                    Boolean v = (Boolean) value.value;
                    return v == null ? false : v;
                }
        boolean b = spi.engineIsCertificateEntry(alias);
        put(alias, gen, new ExpiringValue(b, IsCertificateEntryType.class));
        return b;
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        stats.event("engineCacheGetCertificateAlias");
        Loggers.API_LOG.log("cacheGetCertificateAlias");
        return spi.engineGetCertificateAlias(cert);
    }

    @Override
    public void engineStore(final OutputStream stream,
                            final char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Store, load and probe bypass the cache and do not invalidate it. Values cached before an
        // engineLoad stay in use until they expire.
        spi.engineStore(stream, password);
    }

    @Override
    public void engineStore(final KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        spi.engineStore(param);
    }

    @Override
    public void engineLoad(final InputStream stream,
                           final char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        spi.engineLoad(stream, password);
    }

    @Override
    public KeyStore.Entry engineGetEntry(final String alias,
                                         final KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        stats.event("engineCacheGetEntry");
        Loggers.API_LOG.log("cacheGetEntry");
        if (alias == null)
            return null;
        final long gen = generation();
        List<ExpiringValue> values = getUnexpiredValues(alias);
        if (values != null)
            for (ExpiringValue value : values)
                if (value.type == KeyStore.Entry.class) {
                    Object[] cached = (Object[]) value.value;
                    // Password protection is matched by content and any other protection object by
                    // identity, with a null protParam matching only null. protectionOf makes a
                    // fresh password copy for each cached value it is compared against.
                    if (sameProtection(cached[1], protectionOf(protParam)))
                        return (KeyStore.Entry) cached[0];
                }
        KeyStore.Entry entry = spi.engineGetEntry(alias, protParam);
        // The entry is stored with the same protection form that later lookups are compared
        // against; a null entry is cached too.
        put(alias, gen, new ExpiringValue(new Object[]{entry, protectionOf(protParam)}, KeyStore.Entry.class));
        return entry;
    }

    @Override
    public boolean engineProbe(InputStream stream)
            throws IOException {
        return spi.engineProbe(stream);
    }
}
