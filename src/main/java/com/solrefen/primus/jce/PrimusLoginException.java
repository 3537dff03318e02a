package com.solrefen.primus.jce;

/**
 * Login to the HSM failed, or a login or logout was not possible in the current state.
 */
public class PrimusLoginException extends PrimusProviderException {
    private static final long serialVersionUID = 1918391262523905826L;

    public PrimusLoginException(final String message) {
        super(message);
    }

    public PrimusLoginException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public PrimusLoginException(final Throwable cause) {
        super(cause);
    }
}
