package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * A request could not be completed by the asynchronous broker, e.g. because it was canceled, its
 * connection broke or a worker thread died.
 */
public class AsyncBrokerException extends PrimusProviderException {
    private static final long serialVersionUID = -647794507927159747L;

    public AsyncBrokerException() {
        super();
    }

    public AsyncBrokerException(final String message) {
        super(message);
    }

    public AsyncBrokerException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AsyncBrokerException(final Throwable cause) {
        super(cause);
    }
}
