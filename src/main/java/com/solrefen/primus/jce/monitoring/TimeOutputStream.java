package com.solrefen.primus.jce.monitoring;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a local time stamp such as "2024-05-17 13:45:07.123 " in front of every line that passes
 * through. The stamp is taken when the first byte of the line arrives.
 */
public class TimeOutputStream extends FilterOutputStream {

    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS ");

    private boolean atLineStart = true;

    public TimeOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * A PrintStream (UTF-8, no auto-flush) stamping every line. A null stream gives null, and a
     * TimeOutputStream is not wrapped a second time.
     */
    public static PrintStream getTimePrintStream(OutputStream out) {
        if (out == null) {
            return null;
        }
        if (isTimePrintStream(out)) {
            return (PrintStream) out;
        }
        return new TimePrintStream(isTimeOutputStream(out) ? out : new TimeOutputStream(out));
    }

    public static boolean isTimeOutputStream(OutputStream out) {
        return out instanceof TimeOutputStream;
    }

    /**
     * True only for the streams made by getTimePrintStream.
     */
    public static boolean isTimePrintStream(OutputStream out) {
        return out instanceof TimePrintStream;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        stampIfAtLineStart();
        out.write(b);
        atLineStart = (b == '\n');
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Copies line by line, so a stamp goes in after every newline that more bytes follow.
        final int end = off + len;
        int from = off;
        while (from < end) {
            stampIfAtLineStart();
            int to = from;
            while (to < end && b[to] != '\n') {
                to++;
            }
            if (to < end) {
                to++; // include the newline
                atLineStart = true;
            }
            out.write(b, from, to - from);
            from = to;
        }
    }

    private void stampIfAtLineStart() throws IOException {
        if (atLineStart) {
            out.write(LocalDateTime.now().format(format).getBytes(StandardCharsets.US_ASCII));
            atLineStart = false;
        }
    }

    private static class TimePrintStream extends PrintStream {
        TimePrintStream(OutputStream out) {
            super(out, false, StandardCharsets.UTF_8);
        }
    }
}
