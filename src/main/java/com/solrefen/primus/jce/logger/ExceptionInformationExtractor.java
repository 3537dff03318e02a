package com.solrefen.primus.jce.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Extracts the stack trace, i.e. where the throwable was created.
 *
 */
public class ExceptionInformationExtractor {

    private final Throwable throwable;

    public ExceptionInformationExtractor(final Throwable throwable) {
        this.throwable=throwable;
    }

    @Override
    public String toString() {
        // The full printStackTrace text, causes included. A null throwable yields "". The
        // rendering runs only when toString is called.
        if (throwable == null)
            return "";
        final StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
        }
        return sw.toString();
    }

}
