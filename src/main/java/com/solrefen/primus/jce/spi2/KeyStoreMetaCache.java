/*
 * Enumerates the objects of a key store over a broker protocol and keeps the result as a map from
 * alias name to its list of alias infos, so that alias listing, containment and type questions can
 * be answered from it. The enumeration runs chunk by chunk under the protocol's session lock, and
 * getData picks one of several retry layers to wrap it. Three views (raw data, all alias names,
 * and names without ephemeral labels) are each stored in volatile fields tagged with the HSM
 * generation they were built for. A view is reused only while prot reports the same generation,
 * and a generation of -1 always forces a rebuild. Single-alias queries use either the live
 * per-alias lookup or, while inEnumeration is positive, the data saved by aliases().
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.Ephemeral;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.NamedKeyReference;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.KeyStoreEnummerationAbortedException;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages a cache of key store entries. I.e., the result of the 'enumerate' command.
 *
 * @see KeyStoreAliasInfo
 * @see KeyTypes
 */
public class KeyStoreMetaCache {
    /**
     * Counters and min/max gauges for fetches, cache hits, retries and ephemeral counts, shared by
     * all instances.
     */
    private static final Statistics stats = Statistics.get(KeyStoreMetaCache.class);

    /**
     * Per transport configuration: summary of the object types seen in the last enumeration, and its date.
     */
    public static final ConcurrentMap<TransportConfiguration, Object[]> keyStoreStats = new ConcurrentHashMap<TransportConfiguration, Object[]>();

    /**
     * Read once per instance from the configuration: cacheAliases decides whether HSM generations
     * are fetched at all, and the other two decide whether aliasesFiltered drops ephemeral labels
     * and whether each dropped label is also passed on for cleanup.
     */
    private final boolean
            cacheAliases = PrimusJceConfiguration.getBooleanProperty("cacheAliases", true),
            filterEphemeralKeys = PrimusJceConfiguration.getBooleanProperty("filterEphemeralKeys", true),
            cleanOutEphemeralKeys = PrimusJceConfiguration.getBooleanProperty("cleanOutEphemeralKeys", true);
    /**
     * user configuration property.
     * do not inline constant.
     */
    private final boolean useIndirectAliasInfos = PrimusJceConfiguration.getBooleanProperty("useIndirectAliasInfos", false);

    /**
     * user configuration property.
     * do not inline constant.
     */
    private final boolean aliasEnumRaceConditionWorkaround = PrimusJceConfiguration.getBooleanProperty("aliasEnumRaceConditionWorkaround", true);

    /**
     * user configuration property.
     * do not inline constant.
     */
    private final boolean aliasEnumProblem2Workaround = PrimusJceConfiguration.getBooleanProperty("aliasEnumProblem2Workaround", false);

    /**
     * user configuration property.
     * do not inline constant.
     */
    private final boolean aliasEnumProblem3Workaround = PrimusJceConfiguration.getBooleanProperty("aliasEnumProblem3Workaround", true);

    /**
     * Not final: fetchData000 sets it to true for good once the newer chunk command reports
     * UNKNOWN_COMMAND, so all later enumerations of this instance use aliasesNext2.
     */
    private boolean stayWithOldAliasesNext = PrimusJceConfiguration.getBooleanProperty("stayWithOldAliasesNext", false);

    /**
     * When true, each enumeration counts objects per type and publishes a summary into
     * keyStoreStats.
     */
    private boolean haveKeyStoreStats = PrimusJceConfiguration.getBooleanProperty("haveKeyStoreStats", true);

    /**
     * Not final: optionallyCheckForTypeInfo turns it off once cached infos are found without a
     * type, after which aliases() stops saving data for getOptionallyCachedAliasInfo.
     */
    private boolean cacheAliasesData = PrimusJceConfiguration.getBooleanProperty("cacheAliasesData", true);


    /**
     * finely-grained configurability.
     * do not inline constant.
     */
    public final boolean fastIsTypeCache = PrimusJceConfiguration.getBooleanProperty("fastIsTypeCache", true);

    /**
     * finely-grained configurability.
     * do not inline constant.
     */
    public final boolean checkForCachedTypeInfo = PrimusJceConfiguration.getBooleanProperty("checkForCachedTypeInfo", true);


    /**
     * Supplies the HSM generation used as the cache tag and the broker used to build prot2.
     */
    final KeyStoreProt prot;
    /**
     * Protocol that performs the chunked enumeration and the live per-alias lookups; its session
     * lock serialises enumerations.
     */
    final KeyStoreProtAliasEnum prot2;

    /**
     * Only for debugging.
     */
    public static volatile PrintStream dump = null;

    /**
     * Only for debugging.
     */
    public static volatile int maxiter = -1;

    /**
     * Only for debugging.
     */
    public volatile boolean abortnow = false;

    /**
     * prot must already have its broker set, because prot2 is built from it here.
     */
    public KeyStoreMetaCache(final KeyStoreProt prot) {
        this.prot = prot;
        this.prot2 = new KeyStoreProtAliasEnum(prot.broker);
    }

    /**
     * Loops until fetchData0 returns normally; a CancellationException only records an event and
     * starts a new enumeration, while every other exception propagates.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData() {
        for (; ; ) {
            try {
                final Map<String, List<KeyStoreAliasInfo>> data = fetchData0();
                return data;
            } catch (CancellationException e) { // TODO bad idea to hide cancellation - evaluate whether to remove this catch block
                stats.event("aliases-fetch-cancellation");
            }
        }
    }

    /**
     * The per-type counter map is created only when haveKeyStoreStats is set, and is null
     * otherwise so fetchData000 skips counting.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData0() {
        final ConcurrentMap<String, AtomicLong> stat = haveKeyStoreStats ? new ConcurrentHashMap<String, AtomicLong>() : null;
        final Map<String, List<KeyStoreAliasInfo>> data = fetchData00(dump, maxiter, stat);

        // Builds the summary in key order by copying into a TreeMap, e.g. counters {"b"=2, "a"=5}
        // give "a 5, b 2"; it is stored with the current date and replaces the previous entry for
        // the same transport configuration.
        if (stat != null) {
            // sort the stat map by its keys
            final SortedMap<String, AtomicLong> m = new TreeMap<String, AtomicLong>();
            for (final Map.Entry<String, AtomicLong> e : stat.entrySet()) {
                m.put(e.getKey(), e.getValue());
            }

            final StringBuilder sb = new StringBuilder();
            for (final Map.Entry<String, AtomicLong> e : m.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(e.getKey()).append(" ").append(e.getValue());
            }
            keyStoreStats.put(prot.broker.getTransport().getTransportConfiguration(), new Object[]{sb.toString(), new Date()});
        }

        return data;
    }


    /**
     * Wraps the enumeration with optional debug output on dump, printing a start line, the
     * exception if one is thrown (which is then rethrown unchanged), and an end line.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData00(final PrintStream dump, final int maxiter, final ConcurrentMap<String, AtomicLong> stat) {
        // optionally collect all received object type info into statistics.

        if (dump != null) {
            dump.println();
            dump.println("fetching key store data:");
        }
        final Map<String, List<KeyStoreAliasInfo>> data;
        try {
            data = fetchData000(dump, maxiter, stat);
        } catch (RuntimeException e) {
            if (dump != null) {
                dump.println("exception: " + e);
                dump.println();
            }
            throw e;
        }
        if (dump != null) {
            dump.println("fetching key store data done");
            dump.println();
        }
        return data;
    }

    /**
     * n counts distinct alias names and m counts all infos received; the whole exchange, from
     * aliasesInit to the last chunk, holds the session lock so no other enumeration can interleave
     * on the same session.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData000(final PrintStream dump, final int maxiter, final ConcurrentMap<String, AtomicLong> stat) {
        int n = 0;
        int m = 0;
        final long start = System.currentTimeMillis();

        final Map<String, List<KeyStoreAliasInfo>> map = new HashMap<String, List<KeyStoreAliasInfo>>();

        synchronized (prot2.getSessionLock()) {
            try {
                // A NotFoundException is rethrown with the step added to its message and the same
                // status, so the retry layers above still see it as not-found.
                prot2.aliasesInit();
            } catch (NotFoundException e) {
                throw new NotFoundException(e + " at aliasesInit", e,
                        e.getStatus());
            }

            // set by aliasesNext3x when the last chunk has been received
            final boolean[] lastOne = new boolean[]{false};
            // Records that aliasesAbort succeeded, so that the SESSION_NOT_FOUND it then causes is
            // reported as an aborted enumeration instead of a failure.
            boolean aborted = false;

            for (int i = 0; ; i++) {
                if (lastOne[0]) {
                    break;
                }

                // terminate the enumeration after maxiter iterations or on request
                if ((maxiter >= 0 && i == maxiter) || abortnow) {
                    try {
                        prot2.aliasesAbort();
                        aborted = true;
                    } catch (SpiException e) {
                        // ignore an unknown command status, pass on anything else
                        if (e.getStatus() != StatusIds.UNKNOWN_COMMAND) {
                            throw e;
                        }
                    }
                }


                final List<KeyStoreAliasInfo> aliasInfos;
                try {
                    // aliasesNext2 signals the end by returning null, whereas aliasesNext3x sets
                    // lastOne[0] after the last chunk, which the loop checks on its next pass.
                    if (stayWithOldAliasesNext) { // avoids the unknown command exception - see below
                        aliasInfos = prot2.aliasesNext2();
                    } else {
                        aliasInfos = prot2.aliasesNext3x(lastOne);
                    }
                } catch (NotFoundException e) {
                    throw new NotFoundException(e + " at aliasesNext #" + i, e,
                            e.getStatus());
                } catch (SpiException e) {
                    final int status = e.getStatus();
                    // After our own abort the session is gone, so this status says nothing about
                    // the key store and is turned into KeyStoreEnummerationAbortedException.
                    if (status == StatusIds.SESSION_NOT_FOUND && aborted) {
                        // the session has been closed by us, so the exception has been thrown intentionally
                        // and carries no relevant information
                        throw new KeyStoreEnummerationAbortedException();
                    }

                    if (status == StatusIds.UNKNOWN_COMMAND) {
                        // use the old next2 command from now on and repeat this step
                        stayWithOldAliasesNext = true;

                        // Undoes the increment so the repeated request keeps the same chunk number
                        // in messages and in the maxiter check.
                        i--;
                        continue;
                    } else {
                        throw e; // pass on other SpiException's
                    }
                }

                // End marker of the aliasesNext2 path.
                if (aliasInfos == null) {
                    break;
                }

                for (final KeyStoreAliasInfo info : aliasInfos) {
                    if (dump != null) {
                        dump.println(info);
                    }

                    // putIfAbsent followed by a re-read ensures the counter that is incremented is
                    // the one stored in the map, even if another thread inserted one for the same
                    // type first.
                    if (stat != null) {
                        final String t = String.valueOf(info.getObjectType());
                        AtomicLong counter;
                        while ((counter = stat.get(t)) == null) {
                            stat.putIfAbsent(t, new AtomicLong(0));
                        }
                        counter.incrementAndGet();
                    }

                    // Infos with the same name are grouped under one key in arrival order; n grows
                    // only when a name is seen first.
                    List<KeyStoreAliasInfo> infos = map.get(info.name);
                    if (infos == null) {
                        infos = new ArrayList<KeyStoreAliasInfo>();
                        map.put(info.name, infos);
                        n++;
                    }
                    infos.add(info);
                    m++;
                }
            }
        }

        // These statistics are recorded only for enumerations that complete without an exception.
        final long took = System.currentTimeMillis() - start;
        stats.event("aliases-fetched");
        stats.min("aliases-min", n);
        stats.max("aliases-max", n);
        stats.min("aliases-members-min", m);
        stats.max("aliases-members-max", m);
        stats.min("aliases-fetched-took-millis-min", took);
        stats.max("aliases-fetched-took-millis-max", took);

        // Callers get a read-only view, so the same map can be shared as cached data.
        return Collections.unmodifiableMap(map);
    }


    /**
     * Retries the fetch on a not found exception, at least five times and for at least 200 milliseconds.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData2() {
        // Holds the last NotFoundException, which is rethrown once attempts run out.
        SpiException f = null;

        int retries = 4;
        assert retries >= 0;
        final long grace = System.currentTimeMillis() + 200;
        // The post-decrement gives five attempts (retries 4 down to 0); after that, attempts
        // continue only while the 200 ms grace period has not ended. Any other exception leaves at
        // once.
        while (retries-- >= 0 || System.currentTimeMillis() < grace) {
            try {
                return fetchData();
            } catch (NotFoundException e) {
                Loggers.WARN_LOG.log(Levels.notice, "fetchData2 exception:", e);
                f = e;
                stats.event("aliases-fetch-problems");
                stats.event("aliases-fetch-retries");
            }
        }
        assert f != null; // f: last exception encountered
        throw new NotFoundException(f.toString(), f, f.getStatus());
    }

    /**
     * Makes one fetch and then up to five more, returning as soon as two consecutive fetches agree
     * on the number of alias names; e.g. sizes 10, 12, 12 return the third result. If none agree,
     * the last result is returned.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData3() {
        // repeat until two consecutive fetches return the same number of aliases

        int retries = 4;
        Map<String, List<KeyStoreAliasInfo>> data = fetchData2();
        while (retries-- >= 0) {
            final Map<String, List<KeyStoreAliasInfo>> newdata = fetchData2();
            if (newdata.size() == data.size()) {
                return newdata;
            }
            data = newdata;
            stats.event("aliases-fetch-retries");
        }
        // return the last fetchData2 result
        return data;
    }

    /**
     * Makes up to five fetchData2 attempts, but repeats only when the failure status is
     * Pkcs11StatusIds.GENERAL_ERROR; any other SpiException ends the loop at once.
     */
    private Map<String, List<KeyStoreAliasInfo>> fetchData3b() {
        SpiException f = null;
        int retries = 4;
        assert retries >= 0;
        while (retries-- >= 0) {
            try {
                return fetchData2();
            } catch (SpiException e) {
                Loggers.WARN_LOG.log(Levels.notice, "fetchData3b exception:", e);
                stats.event("aliases-fetch-problems");
                stats.event("aliases-fetch-retries");
                // Each exception after the first is passed to AddSuppressed together with the
                // first, and the first one is what is finally thrown.
                AddSuppressed.addSuppressed(f, e);
                f = f == null ? e : f;
                if (e.getStatus() == Pkcs11StatusIds.GENERAL_ERROR) {
                    continue;
                }
                break;
            }
        }
        assert f != null; // f: first exception encountered
        throw f;
    }

    /**
     * Returns -1 when cacheAliases is off, which makes every getData, aliases and aliasesFiltered
     * call rebuild its result; otherwise it asks prot for the current generation on every call.
     */
    private int currentHsmGeneration() {
        // XXX any faster solution, with equivalent effect?
        return cacheAliases ? prot.fetchHsmGeneration() : -1;
    }

    /**
     * Tag and value of the raw enumeration cache; the tag says which HSM generation cachedInfo was
     * fetched under.
     */
    private volatile int lastHsmGeneration = -1;
    private volatile Map<String, List<KeyStoreAliasInfo>> cachedInfo = null;

    private Map<String, List<KeyStoreAliasInfo>> getData() {
        return getData(currentHsmGeneration());
    }

    /**
     * Always fetches, because -1 never counts as a cache hit; the result is still stored in
     * cachedInfo.
     */
    public Map<String, List<KeyStoreAliasInfo>> getDataNow() {
        return getData(-1);
    }

    private Map<String, List<KeyStoreAliasInfo>> getData(final int currentHsmGeneration) {
        // Both volatile fields are read once into locals, so the check and the returned map come
        // from the same snapshot.
        final int lastHsmGeneration = this.lastHsmGeneration;
        final Map<String, List<KeyStoreAliasInfo>> cachedInfo = this.cachedInfo;
        // A cache hit needs a real generation equal to the stored tag and a stored map.
        if (currentHsmGeneration != -1 && currentHsmGeneration == lastHsmGeneration && cachedInfo != null) {
            stats.event("aliases-cached");
            return cachedInfo;
        }

        // The retry layers are chosen in priority order: aliasEnumProblem3Workaround
        // (fetchData3b), then aliasEnumProblem2Workaround (fetchData3), then
        // aliasEnumRaceConditionWorkaround (fetchData2), else plain fetchData.
        final Map<String, List<KeyStoreAliasInfo>> fetchedInfo = aliasEnumProblem3Workaround ? fetchData3b() : (aliasEnumProblem2Workaround ? fetchData3() : (aliasEnumRaceConditionWorkaround ? fetchData2() : fetchData()));
        assert fetchedInfo != null;
        // The map is stored before the tag; both are overwritten on every miss, including with -1.
        this.cachedInfo = fetchedInfo;
        this.lastHsmGeneration = currentHsmGeneration;
        return fetchedInfo;
    }

    /**
     * Cache of the sorted set of all alias names, with its own generation tag independent of the
     * raw data cache.
     */
    private volatile int lastHsmGenerationAliases = -1;
    private volatile Set<String> cachedInfoAliases = null;

    /**
     * Raw data saved by the last aliases() rebuild, which getOptionallyCachedAliasInfo uses to
     * answer per-alias type queries without a live lookup.
     */
    private volatile Map<String, List<KeyStoreAliasInfo>> cachedInfoAliasesData = null;

    /**
     * While positive, isKeyEntry(String), isCertificateEntry and isDataObjectEntry may answer from
     * cachedInfoAliasesData instead of a live lookup.
     */
    public final AtomicInteger inEnumeration = new AtomicInteger(0);

    public Set<String> aliases() {
        return aliases(currentHsmGeneration());
    }

    private Set<String> aliases(final int currentHsmGeneration) {
        final int lastHsmGeneration = this.lastHsmGenerationAliases;
        final Set<String> cachedInfo = this.cachedInfoAliases;
        if (currentHsmGeneration != -1 && currentHsmGeneration == lastHsmGeneration && cachedInfo != null) {
            stats.event("aliases-cached");
            return cachedInfoAliases;
        }
        final Map<String, List<KeyStoreAliasInfo>> data = getData(currentHsmGeneration);
        // With no key, certificate or algorithm criteria, filter keeps every name, giving all
        // aliases in natural string order.
        final Set<String> aliases = filter(data, false, false, null);
        // The data is saved only while cacheAliasesData is still on.
        if (cacheAliasesData) {
            cachedInfoAliasesData = data;
        }
        assert aliases != null;
        this.cachedInfoAliases = aliases;
        this.lastHsmGenerationAliases = currentHsmGeneration;
        return aliases;
    }

    private volatile int lastHsmGenerationAliasesFiltered = -1;
    private volatile Set<String> cachedInfoAliasesFiltered = null;

    public Set<String> aliasesFiltered() {
        return aliasesFiltered(currentHsmGeneration());
    }

    /**
     * Builds on aliases() with the same generation, so both caches are refreshed together on a
     * miss.
     */
    private Set<String> aliasesFiltered(final int currentHsmGeneration) {
        final int lastHsmGeneration = this.lastHsmGenerationAliasesFiltered;
        final Set<String> cachedInfo = this.cachedInfoAliasesFiltered;
        if (currentHsmGeneration != -1 && currentHsmGeneration == lastHsmGeneration && cachedInfo != null) {
            stats.event("aliases-cached");
            return cachedInfoAliasesFiltered;
        }
        final Set<String> aliases = filterEphemeralKeys(aliases(currentHsmGeneration));
        assert aliases != null;
        this.cachedInfoAliasesFiltered = aliases;
        this.lastHsmGenerationAliasesFiltered = currentHsmGeneration;
        return aliases;
    }

    /**
     * The input order is kept through a LinkedHashSet, so the sorted order from aliases()
     * survives; with filtering off the input set is returned as is.
     */
    private Set<String> filterEphemeralKeys(final Set<String> in) {
        // removes ephemeral key labels (optionally considering them for cleanup), preserving the order of the rest
        if (filterEphemeralKeys) {
            final Set<String> out = new LinkedHashSet<String>();

            int ephemerals = 0;
            for (final String a : in) {
                if (Ephemeral.isEphemeralKeyLabel(a)) {
                    // Each ephemeral label is passed to EphemeralKeyCleanup2 with prot, if
                    // cleanOutEphemeralKeys is set, every time the filtered set is rebuilt.
                    if (cleanOutEphemeralKeys) {
                        EphemeralKeyCleanup2.considerCleanup(a, prot);
                    }
                    ephemerals++;
                } else {
                    out.add(a);
                }
            }
            // statistics
            if (ephemerals != 0) {
                stats.min("aliases-ephemerals-min", ephemerals);
                stats.max("aliases-ephemerals-max", ephemerals);
                Loggers.EPH_LOG.log(ephemerals + " ephemerals");
            }

            return Collections.unmodifiableSet(out);
        } else {
            return in;
        }
    }

    /**
     * filter: common implementation.
     *
     * @param map          data holding all the aliases available
     * @param keys         filter key objects only
     * @param certs        filter certificate objects only
     * @param keyAlgorithm choose keys only, and by algorithm
     * @return the filtered result
     */
    private static SortedSet<String> filter(final Map<String, List<KeyStoreAliasInfo>> map, final boolean keys, final boolean certs, final Integer keyAlgorithm) {
        // keys and certs are mutually exclusive, and an algorithm may be given only together with
        // keys.
        assert !keys || !certs;
        assert keyAlgorithm == null || keys;
        assert map != null;
        final SortedSet<String> aliases = new TreeSet<String>();
        for (final Map.Entry<String, List<KeyStoreAliasInfo>> e : map.entrySet()) {
            final String name = e.getKey();
            // A name is added once, as soon as any of its infos matches, and the remaining infos
            // are skipped.
            for (final KeyStoreAliasInfo i : e.getValue()) {
                assert i.name.equals(name);
                final boolean hit;
                if (keys) {
                    hit = keyAlgorithm == null ? isKeyType(i.type) : (isKeyType(i.type) && i.algorithm == keyAlgorithm);
                } else if (certs) {
                    hit = isCertType(i.type);
                } else {
                    hit = true;
                }
                if (hit) {
                    aliases.add(name);
                    break;
                }
            }
        }

        return Collections.unmodifiableSortedSet(aliases);
    }

    private static boolean isKeyType(final int type) {
        return find(type, KeyTypes.keyTypesKeys());
    }

    private static boolean isCertType(final int type) {
        return find(type, KeyTypes.keyTypesCertificate());
    }

    private static boolean isDataObjectType(final int type) {
        return find(type, KeyTypes.keyTypesDataObject());
    }

    /**
     * A null type table matches nothing.
     */
    private static boolean find(final int type, final int[] types) {
        if (types != null) {
            for (final int t : types) {
                if (type == t) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getCreationNanos(final String alias) {
        return minNanos(getAliasInfos(alias));
    }

    /**
     * Returns the earliest time among the infos in seconds, converted to nanoseconds; -1 entries
     * are never picked over a real time. Example: times -1, 50, 30 give 30, i.e. 30000000000; an
     * empty or null list gives -1.
     */
    private static long minNanos(final List<KeyStoreAliasInfo> aliasInfos) {
        int time = -1;
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo j : aliasInfos) {
                if (time == -1) {
                    time = j.time;
                } else if (j.time != -1 && j.time < time) {
                    time = j.time;
                }
            }
        }
        return time == -1 ? -1 : TimeUnit.SECONDS.toNanos(time);
    }

    /**
     * Lookups go through getAliasInfos, so whether they use the live query or the cached
     * enumeration depends on useIndirectAliasInfos.
     */
    public boolean contains(final String alias) {
        // Aliases for which PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent holds are reported as absent without any
        // lookup.
        if (PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent(alias)) {
            return false;
        }

        return contains(new PlainNamedKeyReference(alias));
    }

    /**
     * @return whether any entry exists for the given reference.
     */
    public boolean contains(final NamedKeyReference keyReference) {
        return getAliasInfos(keyReference) != null;
    }

    public boolean contains(final String alias, final int type) {
        if (PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent(alias)) {
            return false;
        }

        return contains(new PlainNamedKeyReference(alias), type);
    }

    public boolean contains(final NamedKeyReference keyReference, final int type) {
        return contains(getAliasInfos(keyReference), type);
    }

    public static boolean contains(final List<KeyStoreAliasInfo> aliasInfos, final int type) {
        return contains(aliasInfos, new int[]{type});
    }

    /**
     * True if any info has a type listed in types; a null list or null types gives false.
     */
    public static boolean contains(final List<KeyStoreAliasInfo> aliasInfos, final int[] types) {
        if (aliasInfos != null && types != null) {
            for (final KeyStoreAliasInfo aliasInfo : aliasInfos) {
                for (final int type : types) {
                    if (aliasInfo.type == type) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Number of distinct alias names, from the generation-tagged data cache, with ephemeral labels
     * included.
     */
    public int size() {
        return getData().size();
    }

    /**
     * Answers only while inEnumeration is positive and fastIsTypeCache is set, and only from data
     * saved by aliases(); null means the caller must do a live lookup.
     */
    public List<KeyStoreAliasInfo> getOptionallyCachedAliasInfo(final String alias) {
        if (fastIsTypeCache && inEnumeration.get() > 0) {
            final Map<String, List<KeyStoreAliasInfo>> data = cachedInfoAliasesData;
            if (data != null && alias != null) {
                return data.get(alias);
            }
        }
        return null;
    }

    /**
     * @return the cached alias infos if available and typed, otherwise the live alias infos, or <code>null</code> if there are none such.
     */
    public List<KeyStoreAliasInfo> getOptionallyCachedAliasInfoOrLiveAliasInfo(final String alias) {
        List<KeyStoreAliasInfo> i = getOptionallyCachedAliasInfo(alias);
        i = optionallyCheckForTypeInfo(i); // are these typed infos?
        if (i == null) {
            i = getAliasInfos(alias);
        }
        return i;
    }

    /**
     * An info of type -1 counts as untyped: the cached list is rejected so the caller does a live
     * lookup, and cacheAliasesData is turned off for this instance.
     */
    private List<KeyStoreAliasInfo> optionallyCheckForTypeInfo(final List<KeyStoreAliasInfo> i) {
        if (checkForCachedTypeInfo && i != null) {
            for (final KeyStoreAliasInfo j : i) {
                if (j != null && j.type == -1) {
                    cacheAliasesData = false; // untyped infos: stop caching enumeration data
                    return null;
                }
            }
        }
        return i;
    }

    /**
     * May use the cached enumeration data; the overloads that take an algorithm always use the
     * live or indirect lookup.
     */
    public boolean isKeyEntry(final String alias) {
        return isKeyEntry(getOptionallyCachedAliasInfoOrLiveAliasInfo(alias));
    }

    public static boolean isKeyEntry(final List<KeyStoreAliasInfo> aliasInfos) {
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo aliasInfo : aliasInfos) {
                if (isKeyType(aliasInfo.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isKeyEntry(final String alias, final int algorithm) {
        return isKeyEntry(getAliasInfos(alias), algorithm);
    }

    public static boolean isKeyEntry(final List<KeyStoreAliasInfo> aliasInfos, final int algorithm) {
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo aliasInfo : aliasInfos) {
                if (isKeyType(aliasInfo.type) && aliasInfo.algorithm == algorithm) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isKeyEntry(final String alias, final int algorithm, final int type) {
        return isKeyEntry(getAliasInfos(alias), algorithm, type);
    }

    /**
     * The info must be a key type, have the given algorithm and have exactly the given type.
     */
    public static boolean isKeyEntry(final List<KeyStoreAliasInfo> aliasInfos, int algorithm, final int type) {
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo aliasInfo : aliasInfos) {
                if (isKeyType(aliasInfo.type) && aliasInfo.algorithm == algorithm && aliasInfo.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the requested object is of the requested type
     */
    public static boolean isType(final List<KeyStoreAliasInfo> aliasInfos, final int type) {
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo aliasInfo : aliasInfos) {
                if (aliasInfo.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCertificateEntry(final String alias) {
        return isCertificateEntry(getOptionallyCachedAliasInfoOrLiveAliasInfo(alias));
    }

    public static boolean isCertificateEntry(final List<KeyStoreAliasInfo> aliasInfos) {
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo j : aliasInfos) {
                if (isCertType(j.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDataObjectEntry(final String alias) {
        return isDataObjectEntry(getOptionallyCachedAliasInfoOrLiveAliasInfo(alias));
    }

    public static boolean isDataObjectEntry(final List<KeyStoreAliasInfo> aliasInfos) {
        if (aliasInfos != null) {
            for (final KeyStoreAliasInfo aliasInfo : aliasInfos) {
                if (isDataObjectType(aliasInfo.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Aliases for which PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent holds give null without any
     * lookup.
     */
    public List<KeyStoreAliasInfo> getAliasInfos(String alias) {
        if (PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent(alias)) {
            return null;
        }

        return getAliasInfos(new PlainNamedKeyReference(alias));
    }

    public List<KeyStoreAliasInfo> getAliasInfos(final KeyReference keyReference) {
        // Lists of two or more entries are reordered into a new list, so the list returned by the
        // lookup is not modified.
        List<KeyStoreAliasInfo> i = getAliasInfosUnsorted(keyReference);
        if (i != null && i.size() >= 2) {
            // key type entries first, in the order of the key types
            final int[] types = KeyTypes.keyTypesKeys();
            final List<KeyStoreAliasInfo> j = new ArrayList<KeyStoreAliasInfo>(i.size());
            i = new ArrayList<KeyStoreAliasInfo>(i);

            // For each key type in table order, entries of that type are moved to the result in
            // their original order; restarting the scan at 0 after a removal keeps this correct.
            // Example: table A, B and infos x(C), y(B), z(A) give z, y, x, with non-key entries
            // appended last.
            for (final int type : types) {
                for (int k = 0; k < i.size(); ) {
                    if (i.get(k).type == type) {
                        j.add(i.remove(k));
                        k = 0;
                    } else {
                        k++;
                    }
                }
            }

            while (i.size() > 0) {
                j.add(i.remove(0));
            }

            i = j;
        }
        return i;
    }

    public List<KeyStoreAliasInfo> getAliasInfosUnsorted(final KeyReference keyReference) {
        // Named, non-external references are resolved from the generation-tagged enumeration data
        // when useIndirectAliasInfos is set; all others go to the protocol's per-alias query.
        if (useIndirectAliasInfos && keyReference instanceof NamedReference && !(keyReference instanceof ExternalKeyReference)) {
            return getData().get(((NamedReference) keyReference).getName());
        }
        return prot2.getAliasInfo(keyReference);
    }


}
