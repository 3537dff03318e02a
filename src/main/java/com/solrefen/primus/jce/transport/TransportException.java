package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * The connection to the HSM could not be set up or broke while sending or receiving.
 */
public class TransportException extends PrimusProviderException {
    private static final long serialVersionUID = 2172885227212912928L;

    public TransportException(final String message) {
        super(message);
    }

    public TransportException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public TransportException(final Throwable cause) {
        super(cause);
    }
}
