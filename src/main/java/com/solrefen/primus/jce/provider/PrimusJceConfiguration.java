/*
 * Every getter and setter puts the prefix in front of the short name through fullName and reads or
 * writes the live system properties. Integers pass through parseInt, then parseLong, which strips
 * an optional size suffix, then parseLongInternal for the number itself, then imul and ipow to
 * apply the multiplier. Each overflow along this path becomes a NumberFormatException. A property
 * that is not set falls back to the default, which is turned into a string and parsed the same
 * way.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.logger.AddSuppressed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads and writes system properties under the "com.solrefen.primus.jce." prefix. Numeric values
 * may be hex or carry a binary size suffix.
 */
public class PrimusJceConfiguration {
    private static final String prefix = "com.solrefen.primus.jce.";

    private static final boolean HANDLE_ACCESS_CONTROL_EXCEPTION_ON_SYSTEM_PROPERTIES = false;

    public static String fullName(String name) {
        return prefix + name;
    }

    public static String getStringProperty(String name, String defaultt) {
        return getPropertyInternal(name, defaultt);
    }

    public static boolean getBooleanProperty(String name, boolean defaultt) {
        // Only "true", in any case, gives true; any other set value, such as "yes" or "1", gives
        // false.
        return Boolean.valueOf(getStringProperty(name, Boolean.toString(defaultt)));
    }

    public static int getIntegerProperty(String name, int defaultt) {
        String s = getStringProperty(name, Integer.toString(defaultt));
        try {
            return parseInt(s);
        } catch (NumberFormatException e) {
            // Rethrown with the short property name in front of the message and the original
            // exception as its cause.
            throw (NumberFormatException) new NumberFormatException(name + ": " + e.getMessage()).initCause(e);
        }
    }

    public static int parseInt(String s) {
        long value = parseLong(s);
        int result = (int) value;
        // A value outside the int range changes under the narrowing cast. For example,
        // "3000000000" becomes negative, so the check fails.
        if (result != value) {
            throw new NumberFormatException(s + " doesn't fit into a 31 bit integer");
        }
        return result;
    }

    public static long parseLong(String s) {
        String suffixes = "kKmMgGtTpPeEzZyY";
        long power = 0;

        int length = s == null ? 0 : s.length();
        if (length > 0) {
            final int last = length - 1;
            int index = suffixes.indexOf(s.charAt(last));
            if (index >= 0) {
                // The suffixes come in case pairs, so index / 2 selects the power. For example,
                // 'M' is at index 3, giving power 2 and a factor of 1024², so "4M" parses as
                // 4194304. A lone suffix such as "k" leaves "" to parse, which fails.
                power = index / 2 + 1; // 1: k*  2: m*  3: g*  4: t*  5: p*  6: e*  7: z*  8: y*
                s = s.substring(0, last);
            }
        }
        // A value with no suffix keeps power 0, so it is multiplied by 1024⁰ = 1.
        return imul(parseLongInternal(s), ipow(1024L, power));
    }

    private static long ipow(final long a, final long n) throws NumberFormatException {
        if (n < 0) throw new IllegalArgumentException("n negative");
        long result = 1;
        long base = a;
        long pow = n;
        // The base is squared even after its last use. An overflow there is held back and thrown
        // only if the overflowed base would enter the result. For n=4 the base overflows at 2^80
        // after the result 2^40 has been taken. For n=8, the 'y' suffix, the held overflow is
        // thrown.
        NumberFormatException postp = null;
        while (pow != 0) {
            if (0 != (1 & pow)) {
                if (postp != null) throw postp; // Overflow
                result = imul(result, base);
            }
            try {
                base = imul(base, base);
            } catch (NumberFormatException nfe) {
                postp = nfe;
            }
            pow >>= 1;
        }
        return result;
    }

    private static long imul(final long a, final long b) throws NumberFormatException {
        long result = a * b;
        // Overflow is detected by dividing the product back by one factor, with the one
        // case the division cannot catch checked on its own.
        if (a != 0 && (result / a != b || (a == -1 && b == Long.MIN_VALUE))) throw new NumberFormatException("overflow");
        return result;
    }

    private static long parseLongInternal(final String s) {
        // Hex values take no decimal or exponent fallback.
        if (null != s && (s.startsWith("0x") || s.startsWith("0X"))) {
            return Long.parseLong(s.substring(2), 16);
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            double d;
            try {
                // A null string fails in Long.parseLong with NumberFormatException and in
                // Double.parseDouble with a RuntimeException. The first is rethrown with the
                // second suppressed.
                d = Double.parseDouble(s);
            } catch (RuntimeException f) {
                AddSuppressed.addSuppressed(e, f);
                throw e;
            }
            long l = (long) d;
            // This rejects fractions such as "1.5" and values beyond the long range, such as
            // "200000000000000000000", which the cast clamps to Long.MAX_VALUE. Whole exponents
            // such as "2e3" pass as 2000.
            if (l != d) {
                NumberFormatException f = new NumberFormatException(s + " doesn't fit into a 63 bit integer");
                AddSuppressed.addSuppressed(f, e);
                throw f;
            }
            return l;
        }
    }

    public static String setStringProperty(String name, String value) {
        return setPropertyInternal(name, value);
    }

    public static void importPropertiesFromStream(InputStream stream) throws IOException {
        importPropertiesFromStreamInternal(stream);
    }

    private static String getPropertyInternal(String name, String defaultt) {
        try {
            return java.lang.System.getProperty(fullName(name), defaultt);
        } catch (RuntimeException e) {
            throw e;
        }
    }
    private static String setPropertyInternal(String name, String value) {
        try {
            // A null value removes the property and returns its previous value.
            if (null == value) {
                return java.lang.System.clearProperty(fullName(name));
            } else {
                return java.lang.System.setProperty(fullName(name), value);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    private static void importPropertiesFromStreamInternal(InputStream stream) throws IOException {
        try {
            // Keys from the stream are stored as given, not prefixed. To be seen by the getters,
            // they must already carry the full prefixed name.
            importPropertiesFromStream(stream, System.getProperties());
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static void importPropertiesFromStream(InputStream stream, Properties toProperties) throws IOException {
        if (null == stream || null == toProperties) return;
        toProperties.load(stream);
    }

    /**
     * These checks run only when assertions are enabled. "1t" is 2^40, which fits a long but not
     * an int.
     */
    static void testParseInt() {
        assert problematicParseInt(null);
        assert problematicParseInt("");
        assert parseInt("0") == 0;
        assert parseInt("2000000000") == 2000000000;
        assert problematicParseInt("20000000000");
        assert problematicParseInt("3000000000");
        assert problematicParseInt("200000000000000000000");
        assert parseInt("1k") == 1024;
        assert parseInt("1m") == 1024 * 1024;
        assert parseInt("1g") == 1024 * 1024 * 1024;
        assert problematicParseInt("1t");
    }

    private static boolean problematicParseInt(String s) {
        try {
            parseInt(s);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
