/*
 * Built from a message or a cause; a catch of PrimusCommunicationException also takes it, so a
 * timeout-specific catch must come first.
 */
package com.solrefen.primus.jce;

/**
 * Communication with the HSM timed out.
 */
public class PrimusTimeoutException extends PrimusCommunicationException {
    private static final long serialVersionUID = -9181533273721717663L;

    public PrimusTimeoutException(final String message) {
        super(message);
    }

    public PrimusTimeoutException(final Throwable cause) {
        super(cause);
    }
}
