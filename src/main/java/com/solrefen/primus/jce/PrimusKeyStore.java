package com.solrefen.primus.jce;

import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Facility class to inspect keys within a PrimusKeyStore.
 */
public class PrimusKeyStore {
    /**
     * Shared by every entry in every PrimusKeyStore instance. Each entry takes the next value, so
     * positions rise in creation order, across threads too.
     */
    static final AtomicLong nextposition = new AtomicLong(0);

    /** An entry marker interface for a named key in the keystore.
     *
     * Different implementations of this entry interface provide different
     * levels of details for named keys. Each interface extends another
     * interface, providing all of its inherited methods. So this implements
     * the minimum information required for a named key.
     *
     */
    public interface Entry {
        /** Return the implemented interface version. */
        int implementedInterfaceVersion();
    }

    public interface Entry0 extends Entry {}
    private static class EntryImpl0 implements Entry0 {
        @Override
        public int implementedInterfaceVersion() {
            // Each subclass overrides this, so an object reports the level of its most derived
            // class.
            return 0;
        }

        final long position; {
            // This instance initializer runs for every subclass before its constructor body, so
            // every entry kind gets a position.
            position = nextposition.getAndIncrement();
        }
    }

    public interface Entry1 extends Entry0 {
        String name();
    }
    private static class EntryImpl1 extends EntryImpl0 implements Entry1 {
        private final String name;
        @Override
        public int implementedInterfaceVersion() {
            return 1;
        }
        EntryImpl1(String name) {
            this.name = name;
        }
        @Override
        public String name() {
            return name;
        }
        @Override
        public String toString() {
            return name();
        }
    }

    public interface Entry2 extends Entry1 {
        /** Return a list of all types supported on the key.
         * Each element holds a key type, possibly followed by further
         * parameters. For example, a structure like the
         * following is possible.
         * <pre>
         * ( ("aaa"), ("bbb", "333"), ("ccc") )
         * </pre>
         */
        String[][] types();
        /** Return a list of creation and modification times.
         * This list is consistent to the list returned by types().
         * These times are stored as the number of milliseconds since
         * the Jan. 1, 1970 GMT and could be used to create a {@link java.util.Date}.
         * The values 0L and -1L are passed through unchanged.
         */
        long[][] times();
        String timesAsString();
    }
    private static class EntryImpl2 extends EntryImpl1 implements Entry2 {
        private final String[][] types;
        private final long[][] times;

        @Override
        public int implementedInterfaceVersion() {
            return 2;
        }

        EntryImpl2(String name, String[][] types, long[][] times) {
            super(name);
            // Copies are taken on the way in and on the way out, so callers cannot change the
            // arrays held here.
            this.types = PrimusKeyStore.<String>deepclone(types);
            this.times = clonetimes(times);
        }
        @Override
        public String[][] types() {
            return PrimusKeyStore.<String>deepclone(types);
        }
        @Override
        public long[][] times() {
            return clonetimes(times);
        }
        @Override
        public String timesAsString() {
            return timesToString(times());
        }
        @Override
        public String toString() {
            // Name followed by the types, for example "k1 [[aaa], [bbb, 333]]".
            return super.toString() + " " + Arrays.deepToString(types());
        }
    }

    public interface Entry3 extends Entry2 {
        /** Return a list of access and capability flags.
         * This list is consistent to the list returned by types and times
         * only for implementedIntefaceVersion() >= 3.
         */
        Integer[][] flags();
        String flagsAsString();
    }
    private static class EntryImpl3 extends EntryImpl2 implements Entry3 {
        private final Integer[][] flags;

        @Override
        public int implementedInterfaceVersion() {
            return 3;
        }

        EntryImpl3(String name, String[][] types, long[][] times, Integer[][] flags) {
            super(name, types, times);
            this.flags = PrimusKeyStore.<Integer>deepclone(flags);
        }
        @Override
        public Integer[][] flags() {
            return PrimusKeyStore.<Integer>deepclone(flags);
        }
        @Override
        public String flagsAsString() {
            return flagsAsStringToString(flags());
        }
        @Override
        public String toString() {
            // Adds the raw hex flags after the name and types. flagsAsString gives the flag names
            // instead.
            return super.toString() + " " + flagsToString(flags());
        }
    }

    /* copies the outer and inner arrays; the elements themselves are shared */
    private static <T> T[][] deepclone(T[][] a) {
        if (a == null) {
            return a;
        }
        // clone copies only the outer array, so each row is then replaced by its own copy.
        T[][] b = a.clone();
        for (int i = 0;i != a.length;++i) {
            b[i] = deepclone(a[i]);
        }
        return b;
    }
    private static <T> T[] deepclone(T[] a) {
        if (a == null) {
            return a;
        }
        T[] b = a.clone();
        for (int i = 0;i != a.length;++i) {
            b[i] = a[i];
        }
        return b;
    }
    /* copies the outer array and each row */
    private static long[][] clonetimes(long[][] a) {
        if (a == null) {
            return a;
        }
        long[][] b = a.clone();
        for (int i = 0;i != b.length;++i) {
            if (b[i] != null) {
                b[i] = b[i].clone();
            }
        }
        return b;
    }

    private static String timesToString(long[][] times) {
        if (times == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < times.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            long[] tt = times[i];
            if (tt == null) {
                sb.append("null");
                continue;
            }
            for (int j = 0; j < tt.length; ++j) {
                if (j > 0) {
                    sb.append(" ");
                }
                long t = tt[j];
                // 0 and -1 are the marker values that timeconvert leaves unchanged. They print as
                // "-" instead of a date near the epoch.
                if (t == 0 || t == -1) {
                    sb.append("-");
                } else {
                    sb.append(new Date(t));
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }
    private static String flagsToString(Integer[][] flags) {
        if (flags == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < flags.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            Integer[] f = flags[i];
            if (f == null) {
                sb.append("null");
                continue;
            }
            for (int j = 0; j < f.length; ++j) {
                // A colon separates the access and capability values of one type, for example
                // "0x3:0x10".
                if (j > 0) {
                    sb.append(":");
                }
                Integer g = f[j];
                if (g == null) {
                    sb.append("null");
                    continue;
                }
                sb.append("0x").append(Integer.toHexString(g));
            }
        }
        sb.append("]");
        return sb.toString();
    }
    private static String flagsAsStringToString(Integer[][] flags) {
        if (flags == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < flags.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            Integer[] f = flags[i];
            if (f == null) {
                sb.append("null");
                continue;
            }
            int p = 0;
            for (int j = 0; j < f.length; ++j) {
                Integer g = f[j];
                if (g != null) {
                    // Walks the set bits from the lowest upward. For 0x5 it names bit 0x1, then
                    // bit 0x4. For a negative value m never reaches n, so no name is added.
                    for (int n = g, m = 1; m > 0 && m <= n; m <<= 1) {
                        if ((n & m) != 0) {
                            if (p++ > 0) {
                                sb.append(" ");
                            }
                            // Column 0 holds the access flags and column 1 the capability flags,
                            // matching the rows built in aliases3. Any further column prints "?".
                            switch (j) {
                            case 0:
                                sb.append(PrimusKeyAttributes.getAccessFlagName(m));
                                break;
                            case 1:
                                sb.append(PrimusKeyAttributes.getCapabilityFlagName(m));
                                break;
                            default:
                                sb.append("?");
                                break;
                            }
                        }
                    }
                }
            }
            // p counts names over both columns, so "-" appears only when neither column has a bit
            // set.
            if (p == 0) {
                sb.append("-");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Fetched during field initialization, before the constructor body runs. The asserts below
     * take effect only when assertions are enabled.
     */
    private final KeyStore keyStore = PrimusPrimitives.getKeyStore();
    private final Transport transport;

    public PrimusKeyStore() {
        assert keyStore != null;
        transport = SharedTransport.getSharedTransport();
        assert transport != null;
    }

    /** Return all named keys in the PrimusKeyStore.
     * Equivalent to:
     * <pre>
     * aliases(Integer.MAX_VALUE);
     * </pre>
     */
    public Enumeration<Entry> aliases() throws KeyStoreException {
        // Integer.MAX_VALUE falls through to the highest level, Entry3.
        return aliases(Integer.MAX_VALUE);
    }

    /** Return all supported named keys in the keystore up to a certain version.
     * The interface level is used to support the functionality for handling
     * additional methods on entries. For version 0 the empty enumeration
     * is returned; the {@link Entry0} interface is kept for backward compatibility.
     *
     * Version 3 {@link Entry3} adds access and capability flags, which are
     * read through {@link PrimusKeyAttributes} using the transport.
     * Keys whose information cannot be read are left out.
     *
     * All access and capability flags are available as an integer array, and as a string
     * of flag names, ordered from the low-significant bit to the highest-significant one.
     *
     * @param version Limit to the given implemented version for all entries.
     *      With version=Integer.MAX_VALUE, all supported versions are returned.
     * @return An enumeration related to the <tt>Entry</tt> interface and the version number.
     *      If this contains the invalid value 0 or less, the empty enumeration is
     *      returned.
     */
    public Enumeration<Entry> aliases(int version)
            throws KeyStoreException
    {
        // Version 0 or less gives an empty enumeration. Anything above 2 gives Entry3 entries.
        if (version <= 0) {
            return aliases0();
        }
        if (version == 1) {
            return aliases1();
        }
        if (version == 2) {
            return aliases2();
        }
        return aliases3();
    }

    private Enumeration<Entry> aliases0() throws KeyStoreException {
        // Entry0 carries no name, so there is nothing to list.
        Set<Entry> s = new LinkedHashSet<Entry>();
        return Collections.enumeration(s);
    }

    private Enumeration<Entry> aliases1() throws KeyStoreException {
        Set<Entry> s = new LinkedHashSet<Entry>();
        Enumeration<String> i = keyStore.aliases();
        while (i.hasMoreElements()) {
            String alias = i.nextElement();
            // LinkedHashSet keeps the keystore's alias order. Entries do not override equals, so
            // no alias is merged with another.
            s.add(new EntryImpl1(alias));
        }
        return Collections.enumeration(s);
    }

    private Enumeration<Entry> aliases2() throws KeyStoreException {
        /* old low level interfaces */
        PrimusKeyStoreSpi k = new PrimusKeyStoreSpi(transport);
        Set<Entry> s = new LinkedHashSet<Entry>();
        Enumeration<Entry> i = aliases1();
        while (i.hasMoreElements()) {
            // aliases1 only adds EntryImpl1 objects, so this cast holds.
            Entry1 en = (Entry1)i.nextElement();
            String name = en.name();
            try {
                String[][] types = PrimusKeyTypes.getKeyTypes(name, transport);
                KeyStoreAliasInfo[] a = k.getAliasInfos(new PlainNamedKeyReference(name))
                        .toArray(new KeyStoreAliasInfo[0]);
                /* both lists must describe the same set of types */
                if (a.length != types.length) {
                    throw new ConcurrentModificationException();
                }
                /* match each type to the alias info with the same type constant;
                 * the alias info times are given in seconds.
                 */
                long[][] times = new long[types.length][];
                for (int j = 0; j < types.length; ++j) {
                    int t = KeyTypes.getConstant(types[j][0]);
                    // An unknown type name also ends in the catch, so the key is left out.
                    if (t == -1) {
                        throw new IllegalArgumentException();
                    }
                    for (int m = 0; m < a.length; ++m) {
                        KeyStoreAliasInfo am = a[m];
                        // Each matched alias info is cleared so that two types with the same
                        // constant take distinct infos. A type with no match keeps a null row in
                        // times, which prints as "null".
                        if (am != null && am.type == t) {
                            times[j] = new long[] {
                                timeconvert(am.time), timeconvert(am.mtime)
                            };
                            a[m] = null;
                            break;
                        }
                    }
                }
                s.add(new EntryImpl2(name, types, times));
            } catch (RuntimeException e) {
                /* keys whose information cannot be read are skipped */
            }
        }
        return Collections.enumeration(s);
    }

    private Enumeration<Entry> aliases3()
            throws KeyStoreException
    {
        Set<Entry> s = new LinkedHashSet<Entry>();
        // The aliases2 requests run before the configuration switch below, under whatever
        // configuration is current.
        Enumeration<Entry> i = aliases2();
        /* use this transport's configuration for the attribute requests */
        TransportConfiguration old = TransportConfiguration.setCurrentTransportConfigurationAndGetOld(
                transport.getTransportConfiguration()
        );
        try {
            while (i.hasMoreElements()) {
                // aliases2 only adds EntryImpl2 objects, so this cast holds.
                Entry2 en = (Entry2)i.nextElement();
                String name = en.name();
                String[][] types = en.types();
                long[][] times = en.times();
                // Parallel to types: row j holds { access, capability } for types[j].
                Integer[][] flags = new Integer[types.length][];
                try {
                    for (int j = 0; j < types.length; ++j) {
                        String[] type = types[j];
                        // The first element is the key type name. Any further elements are
                        // parameters.
                        String t = type[0];
                        Integer accessFlags = PrimusKeyAttributes.getKeyAccessFlags(name, t);
                        Integer capabilityFlags = PrimusKeyAttributes.getKeyCapabilityFlags(name, t);
                        flags[j] = new Integer[] { accessFlags, capabilityFlags };
                    }
                    // A key is added only when every type's attributes were read. Otherwise the
                    // catch leaves out the whole key.
                    s.add(new EntryImpl3(name, types, times, flags));
                } catch (RuntimeException e) {
                    /* keys whose attributes cannot be read are skipped */
                }
            }
        } finally {
            TransportConfiguration.setCurrentTransportConfiguration(old);
        }
        return Collections.enumeration(s);
    }

    /* time is based on seconds */
    private static long timeconvert(int seconds) {
        // The markers 0 and -1 are kept as they are. Any other value is scaled, for example 1700
        // seconds becomes 1700000 milliseconds. The result is a long, so an int input cannot
        // overflow it.
        if (seconds == 0 || seconds == -1) {
            return seconds;
        } else {
            return TimeUnit.SECONDS.toMillis(seconds);
        }
    }
}
