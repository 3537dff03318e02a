/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory key store shared by all connections: label bytes to the objects stored under it,
 * plus a generation counter that goes up on every change.
 */
final class KeyStoreModel {

    static final class Entry {
        final byte[] label;
        final int objectType;   // KeyTypes
        final int algorithm;    // KeyAlgorithmTypes
        final Key key;
        final byte[] keyPass;   // KEYPASS_BYTES as sent, or null
        final String curve;     // EC only
        final int created = (int) (System.currentTimeMillis() / 1000);
        volatile byte[] chainCode; // CKD (CkdCommands): BIP32 chain code of a derivable EC key, else null
        // key management (KeyMgmtCommands): access/capability flag words, key fields and data-object content
        volatile int access = com.solrefen.primus.jce.spi2.KeyAttributes.DEFAULT_ACCESS;
        volatile int capability = com.solrefen.primus.jce.spi2.KeyAttributes.DEFAULT_CAPABILITY;
        final Map<String, byte[]> fields = new java.util.concurrent.ConcurrentHashMap<>();
        byte[] data;            // certificate or data-object bytes, else null

        Entry(byte[] label, int objectType, int algorithm, Key key, byte[] keyPass, String curve) {
            this.label = label.clone();
            this.objectType = objectType;
            this.algorithm = algorithm;
            this.key = key;
            this.keyPass = keyPass;
            this.curve = curve;
        }
    }

    private final Map<String, List<Entry>> entries = new LinkedHashMap<>();
    private int generation = 1;

    private static String k(byte[] label) {
        return new String(label, StandardCharsets.ISO_8859_1);
    }

    synchronized int generation() {
        return generation;
    }

    synchronized List<Entry> get(byte[] label) {
        List<Entry> l = entries.get(k(label));
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    synchronized Entry find(byte[] label, int objectType) {
        for (Entry e : get(label)) {
            if (e.objectType == objectType) {
                return e;
            }
        }
        return null;
    }

    /** Adds all entries under one label; false if the label is taken. */
    synchronized boolean add(Entry... es) {
        String key = k(es[0].label);
        if (entries.containsKey(key)) {
            return false;
        }
        List<Entry> l = new ArrayList<>();
        for (Entry e : es) {
            l.add(e);
        }
        entries.put(key, l);
        generation++;
        return true;
    }

    /** Adds one entry under its label, beside any entries already there. */
    synchronized void append(Entry e) {
        entries.computeIfAbsent(k(e.label), x -> new ArrayList<>()).add(e);
        generation++;
    }

    /** Removes the entries of the given object types; returns how many went. */
    synchronized int remove(byte[] label, int... objectTypes) {
        List<Entry> l = entries.get(k(label));
        if (l == null) {
            return 0;
        }
        int before = l.size();
        l.removeIf(e -> {
            for (int t : objectTypes) {
                if (e.objectType == t) {
                    return true;
                }
            }
            return false;
        });
        int n = before - l.size();
        if (l.isEmpty()) {
            entries.remove(k(label));
        }
        if (n > 0) {
            generation++;
        }
        return n;
    }

    synchronized List<byte[]> labels() {
        List<byte[]> r = new ArrayList<>();
        for (List<Entry> l : entries.values()) {
            r.add(l.get(0).label);
        }
        return r;
    }
}
