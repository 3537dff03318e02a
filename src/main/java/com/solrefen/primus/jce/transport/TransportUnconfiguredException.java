/*
 * Extends TransportException, so code that catches transport failures also catches it, while
 * callers that care can tell a missing configuration from a broken connection.
 */
package com.solrefen.primus.jce.transport;

/**
 * No HSM connection has been configured.
 */
public class TransportUnconfiguredException extends TransportException {
    private static final long serialVersionUID = -1943429649307615069L;

    public TransportUnconfiguredException(final String message) {
        super(message);
    }

    public TransportUnconfiguredException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
