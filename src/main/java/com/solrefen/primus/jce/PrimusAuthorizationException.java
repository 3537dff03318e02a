package com.solrefen.primus.jce;

/**
 * An authorization for a key with access restrictions (access blobs, tokens, approvals) is
 * malformed or was rejected by the HSM.
 */
public class PrimusAuthorizationException extends PrimusProviderException {
    private static final long serialVersionUID = 7069657276311747187L;

    public PrimusAuthorizationException() {
        super();
    }

    public PrimusAuthorizationException(final String message) {
        super(message);
    }

    public PrimusAuthorizationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public PrimusAuthorizationException(final Throwable cause) {
        super(cause);
    }
}
