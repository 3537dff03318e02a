package com.solrefen.primus.jce.broker;

/**
 * The broker was used after it had been disposed.
 */
public class BrokerDisposedException extends AsyncBrokerException {
    private static final long serialVersionUID = -5388258665338510129L;

    public BrokerDisposedException(final String message) {
        super(message);
    }
}
