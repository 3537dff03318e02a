package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.util.Arrays;

/**
 * Formats objects for logging.
 *
 * <p>Null arguments and empty texts are filtered out; the remaining texts
 * are separated by blanks. Byte arrays are written as hex if configured.</p>
 *
 */
public class AnnotationsFormatter {

    /**
     * Read once at class load; later changes to the property take no effect.
     */
    private static final boolean loggingBytesAsHex = PrimusJceConfiguration.getBooleanProperty("loggingBytesAsHex", true);

    private final Object[] args;

    /* Object arrays are printed element-wise, byte arrays as hex or as decimal list
     * depending on the loggingBytesAsHex setting.
     */
    public static String format(final Object... args) {

        if (args==null) return "";

        final StringBuilder sb=new StringBuilder();
        int n=0;

        for (final Object arg : args) {

            if (arg==null) continue; // nulls are skipped

            final String text;

            // Only one level is expanded. Arrays nested inside an Object[] print with their
            // default toString.
            if (arg instanceof Object[]) {
                text = Arrays.toString((Object[])arg);
            }

            else if (arg instanceof byte[]) {

                if (loggingBytesAsHex) {
                    text = HexBytesEncoding.encode((byte[])arg); // write arrays as hex
                }
                else {
                    text = Arrays.toString((byte[])arg);
                }
            }

            else {
                text = String.valueOf(arg);
            }

            // Empty texts are dropped so that no double blanks appear; for example, format("a",
            // null, "", "b") gives "a b".
            if ((text==null)||(text.length()<=0)) continue; // do nothing

            if (n>0) sb.append(" ");
            sb.append(text);
            n++;
        }
        return sb.toString();

    }

    /**
     * The array is kept by reference and formatted only in toString, so later changes to it show
     * up in the output.
     */
    public AnnotationsFormatter(final Object... args) {
        this.args=args;
    }

    @Override
    public String toString() {
        return (args==null)?"":format(args);
    }

}
