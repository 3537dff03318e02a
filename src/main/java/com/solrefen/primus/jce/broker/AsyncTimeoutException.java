package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.PrimusTimeoutException;

/**
 * A request of the asynchronous broker did not complete within the call or connect timeout.
 */
public class AsyncTimeoutException extends PrimusTimeoutException {
    private static final long serialVersionUID = -7294348458502912544L;

    public AsyncTimeoutException(final String message) {
        super(message);
    }

    public AsyncTimeoutException(final Throwable cause) {
        super(cause);
    }
}
