package com.solrefen.primus.jce;

/**
 * The login callback failed or returned no password.
 */
public class PrimusLoginCallbackException extends PrimusLoginException {
    private static final long serialVersionUID = -193909498893075532L;

    public PrimusLoginCallbackException(final String message) {
        super(message);
    }

    public PrimusLoginCallbackException(final Throwable cause) {
        super(cause);
    }
}
