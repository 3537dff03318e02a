package com.solrefen.primus.jce.monitoring;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Text streams over byte streams, always in UTF-8 rather than the platform's default charset.
 */
public class PrintStreamFactory {

    private PrintStreamFactory() {
    }

    /**
     * Without auto-flush; a null stream gives null.
     */
    public static PrintStream printStreamFor(OutputStream out) {
        return out == null ? null : new PrintStream(out, false, StandardCharsets.UTF_8);
    }

    /**
     * A null stream gives null.
     */
    public static Reader inputStreamReaderFor(InputStream in) {
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
