/*
 * Holds the listing details of one stored key as a set of public final fields: alias, type code,
 * algorithm code, creation time and modification time. The type and algorithm codes are turned
 * into names through KeyTypes and KeyAlgorithmTypes, with -1 meaning unknown. The two times are
 * whole seconds since the epoch, with 0 or -1 meaning none. toString joins the values with spaces
 * and writes "-" for a missing name.
 */
package com.solrefen.primus.jce.spi2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Objects of this class contain various information about a key
 */
public class KeyStoreAliasInfo {
    public final String name;
    public final int type;
    public final int algorithm;
    public final int time;
    public final int mtime;

    public KeyStoreAliasInfo(String name, int type, int algorithm, int time, int mtime) {
        this.name = name;
        this.type = type;
        this.algorithm = algorithm;
        this.time = time;
        this.mtime = mtime;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(nullToDash(getName()));
        builder.append(" ").append(nullToDash(getObjectType()));
        builder.append(" ").append(nullToDash(getAlgorithmType()));
        Date c = getCreationTime();
        if (c != null) builder.append(" ").append(c);
        Date m = getModificationTime();
        // The modification time is printed only when it differs from the creation time; if there
        // is no creation time, equals(null) is false, so a modification time still prints.
        if (m != null && ! m.equals(c)) builder.append(" ").append(m);
        return builder.toString();
    }

    /**
     * Get the key's alias
     */
    public String getName() {
        return name;
    }

    /**
     * Get the interned token type
     */
    public String getObjectType() {
        // Returns the interned name, or null when the type code is -1; because it is interned,
        // equal names are the same String instance.
        return intern(type == -1 ? null : KeyTypes.getName(type));
    }

    /**
     * Get the interned algorithm type
     */
    public String getAlgorithmType() {
        return intern(algorithm == -1 ? null : KeyAlgorithmTypes.getName(algorithm));
    }

    /**
     * Get the creation timestamp
     */
    public Date getCreationTime() {
        return secondsToDate(time);
    }

    /**
     * Get the last modification time
     */
    public Date getModificationTime() {
        return secondsToDate(mtime);
    }

    private static Date secondsToDate(int seconds) {
        // Both 0 and -1 mean no time; any other value is taken as seconds, e.g. 60 becomes new
        // Date(60000).
        return (seconds == -1 || seconds == 0) ? null : new Date(TimeUnit.SECONDS.toMillis(seconds));
    }

    private static String nullToDash(String s) {
        return s == null ? "-" : s;
    }

    private static String intern(String s) {
        // Null passes through unchanged so that intern is never called on null.
        return s == null ? s : s.intern();
    }
}
