package com.solrefen.primus.jce.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Event counters of one class. StatisticsPrinter reads them back through statistics, stats,
 * className and get(AtomicLong, boolean).
 */
public class Statistics {

    /**
     * One instance per class, created on first use.
     */
    public static final ConcurrentMap<Class<?>, Statistics> statistics = new ConcurrentHashMap<Class<?>, Statistics>();

    /**
     * Counters by event name.
     */
    public final ConcurrentMap<String, AtomicLong> stats = new ConcurrentHashMap<String, AtomicLong>();

    public final ClassName className;

    /**
     * A counter that keeps a minimum or maximum. Its empty value is the identity of the
     * comparison, so the first value always wins, and a reset returns to it.
     */
    private static final class Extreme extends AtomicLong {
        private static final long serialVersionUID = 1L;

        private final long empty;

        Extreme(final long empty) {
            super(empty);
            this.empty = empty;
        }
    }

    private Statistics(final Class<?> clazz) {
        this.className = new ClassName(clazz);
    }

    public static Statistics get(final Class<?> clazz) {
        Statistics s;
        // putIfAbsent may lose a race; re-reading makes every caller get the stored instance.
        while ((s = statistics.get(clazz)) == null) {
            statistics.putIfAbsent(clazz, new Statistics(clazz));
        }
        return s;
    }

    /**
     * Reads a counter, and sets it back to empty when reset is true. Gives null for a null
     * counter and for a minimum or maximum that has no value yet.
     */
    public static Long get(final AtomicLong value, final boolean reset) {
        if (value == null) {
            return null;
        }
        final long empty = (value instanceof Extreme) ? ((Extreme) value).empty : 0L;
        final long v = reset ? value.getAndSet(empty) : value.get();
        if (value instanceof Extreme && v == empty) {
            return null;
        }
        return v;
    }

    /**
     * Counts one occurrence of the event.
     */
    public void event(final String name) {
        counter(name).incrementAndGet();
    }

    /**
     * Adds an amount, e.g. a number of bytes, to the event's counter.
     */
    public void count(final String name, final long amount) {
        counter(name).addAndGet(amount);
    }

    /**
     * Keeps the smallest value seen since the last reset.
     */
    public void min(final String name, final long value) {
        final AtomicLong a = extreme(name, Long.MAX_VALUE);
        long current;
        while (value < (current = a.get())) {
            if (a.compareAndSet(current, value)) {
                return;
            }
        }
    }

    /**
     * Keeps the largest value seen since the last reset.
     */
    public void max(final String name, final long value) {
        final AtomicLong a = extreme(name, Long.MIN_VALUE);
        long current;
        while (value > (current = a.get())) {
            if (a.compareAndSet(current, value)) {
                return;
            }
        }
    }

    private AtomicLong counter(final String name) {
        AtomicLong a;
        while ((a = stats.get(name)) == null) {
            stats.putIfAbsent(name, new AtomicLong());
        }
        return a;
    }

    private AtomicLong extreme(final String name, final long empty) {
        AtomicLong a;
        while ((a = stats.get(name)) == null) {
            stats.putIfAbsent(name, new Extreme(empty));
        }
        return a;
    }
}
