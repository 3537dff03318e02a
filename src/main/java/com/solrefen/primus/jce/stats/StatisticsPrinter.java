/*
 * Collects event counters from every registered Statistics instance, merges counts that end up
 * under the same key, and prints them as one comma-separated line to a PrintStream. getSortedMap
 * gathers the counts and can reset each counter as it reads it. getKey sets the key form: a bare
 * event name, or one prefixed with the class short or long name. A higher longness therefore keeps
 * classes apart, while longness 0 sums same-named events across classes.
 */
package com.solrefen.primus.jce.stats;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class StatisticsPrinter {
    /**
     * When this flag is true, a print with no nonzero counts writes nothing at all instead of an
     * empty line.
     */
    private static final boolean AVOID_EMPTY_STATS_LINES = PrimusJceConfiguration.getBooleanProperty("avoidEmptyStatsLines", false);

    public static void print(PrintStream ps) {
        print(ps, 0, true);
    }

    /**
     * longness 0 or below prints bare event names, 1 prefixes the class short name, and 2 or more
     * prefixes the long name.
     */
    public static void print(PrintStream ps, int longness, boolean reset) {
        // The map is built, and counters reset if asked, before the null check on ps, so a null
        // stream with reset true still clears the counters.
        SortedMap<String, Long> m = getSortedMap(longness, reset);
        if (ps == null) { return; }
        if (AVOID_EMPTY_STATS_LINES) {
            if (m.isEmpty()) { return; }
        }
        synchronized (ps) {
            for (Map.Entry<String, Long> e: m.entrySet()) {
                long count = e.getValue();
                if (count == 0) { continue; }
                String event = e.getKey();
                ps.print(event);
                ps.print(" ");
                ps.print(count);
                ps.print(", ");
            }
            ps.println();
            ps.flush();
        }
    }

    private static SortedMap<String, Long> getSortedMap(int longness, boolean reset) {
        SortedMap<String, Long> m = new TreeMap<String, Long>();
        for (Statistics s: Statistics.statistics.values()) {
            for (Map.Entry<String, AtomicLong> e: s.stats.entrySet()) {
                String key = getKey(s, e.getKey(), longness);
                AtomicLong v = e.getValue();
                Long eventCountLong = Statistics.get(v, reset);
                if (eventCountLong == null) { continue; }
                long eventCount = eventCountLong;
                if (eventCount == 0l) { continue; }
                Long o = m.get(key);
                // Example: at longness 0, "send" counted 3 in one Statistics and 4 in another
                // merges into "send" 7.
                long merger = o == null ? eventCount : eventCount + o;
                m.put(key, merger);
            }
        }
        return Collections.unmodifiableSortedMap(m);
    }

    private static String getKey(Statistics statistics, String key, int longness) {
        if (longness <= 0) { return key; }
        if (longness <= 1) { return statistics.className.getShortName() + "." + key; }
        return statistics.className.getLongName() + "." + key;
    }
}
