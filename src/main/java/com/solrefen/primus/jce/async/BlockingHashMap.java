package com.solrefen.primus.jce.async;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * A Map that blocks and waits if too many entries are inserted.
 *
 * TODO do not use synchronized but ReentrantLock with mutex and with Condition isFull and isNotFull.
 *
 *
 * @param <K> see Map
 * @param <V> see Map
 */
@SuppressWarnings("javadoc")
public class BlockingHashMap<K, V> {
    /**
     * All changes go through synchronized methods on this object. size() and iterator() read the
     * map without that lock.
     */
    private final ConcurrentMap<K,V> map = new ConcurrentHashMap<K,V>();
    private final int limit;

    /**
     *
     * @param limit max size of map; inserting a new key blocks while the size of the map has reached limit
     */
    public BlockingHashMap(int limit) {
        super();
        this.limit = limit;
    }

    /**
     * A key that is already present may be replaced even when the map is full, because it does not
     * grow the map.
     */
    public synchronized V put(K key, V value) throws InterruptedException {
        if (!insertCondition(key)) {
            awaitNotFull();
        }
        return map.put(key, value);

    }
    public synchronized V putIfAbsent(K key, V value) throws InterruptedException {
        if (!insertCondition(key)) {
            awaitNotFull();
        }
        return map.putIfAbsent(key, value);
    }
    /**
     * non blocking put.
     *
     * @param key
     * @param value
     * @return array of 2 elements: first element is a boolean status, second is the old value (null if none, class V)
     * @throws InterruptedException
     */
    public synchronized Object[] offer(K key, V value) throws InterruptedException {
        if (!insertCondition(key)) {
            return new Object[]{false, null};
        }
        return new Object[]{true, map.put(key, value)};
    }
    public synchronized Object[] offerIfAbsent(K key, V value) throws InterruptedException {
        if (!insertCondition(key)) {
            return new Object[]{false, null};
        }
        return new Object[]{true, map.putIfAbsent(key, value)};
    }
    /**
     * After the timed wait, offer checks again, so the result can still be {false, null}.
     */
    public synchronized Object[] offer(K key, V value, long timeout, TimeUnit unit) throws InterruptedException {
        if (!insertCondition(key)) {
            awaitNotFull(timeout, unit);
        }
        return offer(key, value);
    }
    public synchronized Object[] offerIfAbsent(K key, V value, long timeout, TimeUnit unit) throws InterruptedException {
        if (!insertCondition(key)) {
            awaitNotFull(timeout, unit);
        }
        return offerIfAbsent(key, value);
    }
    public synchronized V remove(K key) {
        try {
            return map.remove(key);
        } finally {
            // Always notifies, even when nothing was removed. Waiters share this one monitor and
            // recheck isFull themselves.
            notifyAll(); // note: see: same object monitor for full and empty
        }
    }
    private void awaitNotFull() throws InterruptedException {
        assert Thread.holdsLock(this);
        // The loop guards against spurious wakeups and against other inserters taking the freed
        // slot first.
        while (isFull()) {
            wait();     // note: see: same object monitor for full and empty
        }

    }
    private void awaitNotFull(long timeout, TimeUnit unit) throws InterruptedException {
        assert Thread.holdsLock(this);
        // The deadline is in wall-clock milliseconds. For example, 1 DAYS gives 86,400,000 ms.
        long endTimeMillis=System.currentTimeMillis()+unit.toMillis(timeout);
        while (isFull()) {
            long timeoutMillis=endTimeMillis-System.currentTimeMillis();
            // wait(0) would wait without limit, so the loop stops once no time is left.
            if (timeoutMillis<=0) break;
            wait(timeoutMillis);
        }

    }
    private boolean isFull() {
        final int size=map.size();
        // With a limit of 0 or less the map is always full, and only existing keys can be written.
        return size>=limit;
    }
    private boolean containsKey(K key) {
        return map.containsKey(key);
    }
    private boolean insertCondition(K key) {
        return !isFull()||containsKey(key);
    }
    public int size() {
    	return map.size();
    }
    public Iterator<Map.Entry<K, V>> iterator() {
         return map.entrySet().iterator();
    }

	public synchronized boolean remove(K key, V value) {
        try {
        	return map.remove(key, value);
        } finally {
            notifyAll(); // note: see: same object monitor for full and empty
        }
    }
}
