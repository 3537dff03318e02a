/*
 * Forwards variadic log entries to java.util.logging, but only when the javaLoggerForward property
 * is set; otherwise log is a no-op that returns true. The configuration is read once, in static
 * initializers: the default level, dollar-to-dot logger-name conversion and suppression of a
 * leading level argument. In log, the first argument may select the level, either as a Level or as
 * a syslog priority name starting with "[" mapped through a static table. Null arguments are then
 * dropped, and the rest are passed with a cached pattern of one placeholder per argument.
 */
package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.monitoring.SyslogAdapter;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards log entries to the java util logger, controlled by a set of properties.
 *
 */
public class JavaLogger {

    private final static boolean javaLoggerForward = PrimusJceConfiguration.getBooleanProperty("javaLoggerForward", false);

    private static final Level javaLoggerLevelDefault = Level.INFO;
    private final static Level javaLoggerLevel;

    private static final boolean logNameDollarsToDots = PrimusJceConfiguration.getBooleanProperty("logNameDollarsToDots",true);
    private static final boolean javaLoggerSuppressSyslogLevel = PrimusJceConfiguration.getBooleanProperty("javaLoggerSuppressSyslogLevel",true);

    static {
        Level level ; // local!

        try {
            // A missing or unparseable level name falls back to INFO, since Level.parse throws a
            // RuntimeException for names it does not know.
            level = Level.parse(PrimusJceConfiguration.getStringProperty("javaLoggerLevel", javaLoggerLevelDefault.toString()));
        } catch (final RuntimeException e) {
            level = javaLoggerLevelDefault;
        }

        javaLoggerLevel=level; // final result!
    }

    private final Logger logger;
    private final Level level;

    private final static ConcurrentMap<Integer,String> formatFor = new ConcurrentHashMap<Integer,String>();

    /**
     * (Instance-based) logger; forwarding only if enabled by configuration.
     */
    public JavaLogger(final String name) {
        // With forwarding off no Logger is obtained, and the null logger makes every log call
        // return early.
        this.logger=javaLoggerForward?Logger.getLogger(filterName(name)):null;
        this.level=javaLoggerLevel;
    }

    /**
     * Logs. Returns true if forwarding is disabled (nothing was logged),
     * false if the entry was passed to the java util logger.
     */
    public boolean log(final Object... args) {
            if (logger==null) return true;

            Level levelArg = null;
            if (args!=null) if (args.length>0) {
                levelArg=levelFrom(args[0]);
                // Setting the entry to null writes into the caller's array, and filterNulls then
                // removes it, so the level text does not appear in the message.
                if ((levelArg!=null)&&javaLoggerSuppressSyslogLevel) args[0] = null; // do not forward the level to the logger now
            }

            final Object[] filtered=filterNulls(args);
            assert filtered!=null;

            // The pattern has one placeholder per remaining argument, e.g. three arguments give
            // "{0} {1} {2}", so the message shows them separated by blanks.
            logger.log(levelArg==null?level:levelArg,formatFor(filtered.length), filtered);
            return false;
    }


    private static Object[] filterNulls(final Object[] in) {
        if (in==null) return new Object[0];

        int nulls=0;
        for (final Object o : in) {
            if (o==null) nulls++;
        }
        // Without nulls the input array itself is returned, not a copy.
        if (nulls==0) return in;

        assert in.length>=nulls;

        final Object[] out = new Object[in.length-nulls];
        assert out.length<in.length;

        int i=0;
        for (final Object o : in) {
            if (o==null) continue;
            // If non-null entries appear between the counting pass and this pass, out overflows,
            // and this is reported as a ConcurrentModificationException.
            try {
                out[i++]=o;
            } catch (final IndexOutOfBoundsException e) {
                // the input array was modified concurrently
                throw new ConcurrentModificationException(e);
            }
        }

        return out;
    }

    private static String filterName(final String name) {
        // Nested-class names such as Outer$Inner become Outer.Inner, which puts them under the
        // Outer logger in the dot-separated logger hierarchy.
        if (!logNameDollarsToDots) return name;
        if (name==null) return name;
        return name.replace('$','.');
    }

    /**
     * Returns a cached format string with one blank-separated
     * placeholder per argument.
     */
    private static String formatFor(final int length) {
        String format;
        // Loops until the map holds a pattern for this length, because putIfAbsent may lose to
        // another thread whose equal pattern is then read by the next get.
        while ((format=formatFor.get(length))==null) {
            String newformat;
            if (length==0) {
                newformat="";
            }
            else if (length==1) {
                newformat = "{0}";
            }
            else {
                final String lastformat;
                if ((lastformat=formatFor.get(length-1))!=null) {
                    // Extends the cached pattern for one fewer argument, e.g. "{0} {1}" for 2
                    // becomes "{0} {1} {2}" for 3.
                    newformat = lastformat + " {" + (length-1) + '}';
                }
                else {
                    final StringBuilder sb = new StringBuilder();
                    for (int i=0; i<length; i++) {
                        if (i>0) sb.append(" ");
                        sb.append('{').append(i).append('}');
                    }
                    newformat = sb.toString();
                }
            }
            formatFor.putIfAbsent(length, newformat);
        }
        return format;
    }

    /**
     * Filled once by the static block below and afterwards only read, by levelFrom.
     */
    private static final Map<Integer,Level> levelFromSyslogPrio = new HashMap<Integer,Level>();
    // maps syslog priorities to java util logging levels
    static {
        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.emerg), Level.SEVERE);
        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.alert), Level.SEVERE);
        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.crit), Level.SEVERE);

        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.error), Level.WARNING);
        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.warn), Level.WARNING);

        // Notice is mapped to WARNING, like error and warn; only info is mapped to INFO.
        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.notice), Level.WARNING);
        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.info), Level.INFO);

        levelFromSyslogPrio.put(SyslogAdapter.priorityNameOrdinal(Levels.debug), Level.FINE);
    };

    private static Level levelFrom(final Object arg) {

        if (arg instanceof String) {
            final String args=(String)arg; // local
            // Only strings starting with "[" are tried as priority names, so plain message text is
            // not taken as a level, and an ordinal of -1 means the name was not recognised.
            if (!args.startsWith("[")) return null;
            final int p = SyslogAdapter.priorityNameOrdinal(args);
            if (p==-1) return null;
            return levelFromSyslogPrio.get(p);
        }

        // A Level passed as the first argument is used unchanged.
        if (arg instanceof Level) {
            return (Level)arg;
        }

        return null;
    }
}
