/*
 * Signals a failed exchange with the HSM, built from a message or a cause; timeout and protocol
 * version failures subclass it.
 */
package com.solrefen.primus.jce;

/**
 * Communication with the HSM failed.
 */
public class PrimusCommunicationException extends PrimusProviderException {
    private static final long serialVersionUID = 6114036830195178823L;

    public PrimusCommunicationException(final String message) {
        super(message);
    }

    public PrimusCommunicationException(final Throwable cause) {
        super(cause);
    }
}
