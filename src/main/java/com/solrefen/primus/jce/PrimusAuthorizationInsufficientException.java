package com.solrefen.primus.jce;

/**
 * The HSM found no access token that the given authorization satisfies.
 */
public class PrimusAuthorizationInsufficientException extends PrimusAuthorizationException {
    private static final long serialVersionUID = 8905318021341628018L;

    public PrimusAuthorizationInsufficientException(final Throwable cause) {
        super(cause);
    }
}
