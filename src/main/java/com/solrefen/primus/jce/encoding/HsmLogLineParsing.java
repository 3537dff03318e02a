package com.solrefen.primus.jce.encoding;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * methods to operate on HSMs logs.
 */
public class HsmLogLineParsing {

    /**
     * dateformat pattern of the leading part of Primus HSM lines, with a time zone appended
     */
    private static final String HSM_LOG_DATE_FORMAT = "yyyy MMM dd HH:mm:ss zzz";
    
    /**
     * locale of the leading part of Primus HSM lines (US)
     */
    private static final Locale HSM_LOG_DATE_LOCALE = Locale.US;

    /*
     * 2015 Jan  8 04:51:08 PKCS#11: C_OpenSession
     */

    /**
     * extract the date out of a line from an hsm log
     */
    public static Long parseTimestamp(final String logLine) {
        
        // The fixed-width prefix, as in the sample line above, is 21 characters: year, space,
        // month, space, two-column day, space, time, space. Shorter lines give null.
        if (logLine == null || logLine.length()<21)
            return null;
       
        // check some positions (simplistic check)
        if (logLine.charAt(4)!=' ' ||
            logLine.charAt(8)!=' ' ||
            logLine.charAt(11)!=' '
            )
            return null;

        // check some other position (simplistic check)
        if (logLine.charAt(20)!=' ')
            return null;

        // try to parse the first 21 positions
        // 2015 Jan  8 04:51:08 UTC
        // plus a UTC as Timezone
        try {
            // A new formatter is created on every call because SimpleDateFormat is not
            // thread-safe.
            final DateFormat fmt = new SimpleDateFormat(HSM_LOG_DATE_FORMAT, HSM_LOG_DATE_LOCALE);
            // The log carries no zone, so appending "UTC" makes the zzz pattern read the time as
            // UTC. The result is epoch milliseconds.
            final Date date = fmt.parse(logLine.substring(0, 21) + "UTC");
            return date.getTime();
        } catch (ParseException | RuntimeException e) {
            // Any parse failure yields null instead of an exception.
            return null;
        }
    }

    /**
     * return the last line of a string containing multiple lines. works also for fractions (last line may be incomplete, end line may be missing).
     * this method does not split the input, it just returns a substring.
     */
    public static String lastLine(final String log) {

        if (log==null)
            return "";
        
        int i = log.length();
    
        if (i ==0)
            return "";
        
        // Only one trailing newline is skipped: "a\nb\n" gives "b", but "a\n\n" gives "".
        i--;
        if (log.charAt(i)=='\n')
            i--;
    
        // find the start of the last line
        // by searching linebreaks
        final int j = log.lastIndexOf('\n', i );
    
        // When there is no newline, j is -1 and the substring starts at 0.
        return log.substring(j+1,i+1);
    }

    /**
     * return the first line of a string containing multiple lines. works also for fractions (last line may be incomplete, end line may be missing).
     * this method does not split the input, it just returns a substring.
     */
    public static String firstLine(final String log) {

        if (log==null)
            return "";
 
        int j = log.indexOf('\n');
        if (j==-1)
            j=log.length();
        
        return log.substring(0,j);
    }

    /**
     * return a string with the lines in reverse order, where the lines have been split by linebreak (\n).
     * every line of the result is terminated by a linebreak.
     */
    public static String reverseLines(final String log) {

        // Unlike lastLine and firstLine, null input returns null here, not "".
        if (log==null)
            return log;
    
        int i = log.length()-1;
    
        // One trailing newline is dropped so it does not produce an empty first line in the
        // output.
        if (i!=-1 && log.charAt(i)=='\n')
            i--;
        
        final StringBuilder sb = new StringBuilder();
    
        // Empty lines are kept: "a\n\nb" gives "b\n\na\n". An empty string gives "\n".
        do {
            // find the start of the last line
            // by searching linebreaks
            final int j = log.lastIndexOf('\n', i );
            sb.append(log.substring(j+1,i+1)).append('\n');
            i=j-1;
        } while (i!=-2);

        return sb.toString();
    }
}
