/*
 * Swaps System.out and System.in for in-memory streams around one call of the given main. It
 * restores both in a finally block, even when main throws, and returns what was printed, decoded
 * as UTF-8.
 */
package com.solrefen.primus.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs a command-line main with standard input given and standard output captured. */
public final class MainOutput {
    public interface Main {
        void run(String... args) throws Exception;
    }

    private MainOutput() {
    }

    public static String of(Main main, String... args) throws Exception {
        return withInput(main, new byte[0], args);
    }

    /**
     * Synchronized because System.out and System.in are global, so two concurrent captures would
     * otherwise swap each other's streams.
     */
    public static synchronized String withInput(Main main, byte[] stdin, String... args) throws Exception {
        final PrintStream out = System.out;
        final InputStream in = System.in;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The auto-flushing stream is closed before the bytes are read, so nothing printed stays
        // buffered.
        try (PrintStream ps = new PrintStream(captured, true, StandardCharsets.UTF_8)) {
            System.setOut(ps);
            System.setIn(new ByteArrayInputStream(stdin));
            main.run(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
