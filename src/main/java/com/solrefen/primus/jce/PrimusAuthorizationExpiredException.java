package com.solrefen.primus.jce;

/**
 * The HSM rejected the authorization because the time limit of the access token has passed.
 */
public class PrimusAuthorizationExpiredException extends PrimusAuthorizationException {
    private static final long serialVersionUID = 3910338708123655906L;

    public PrimusAuthorizationExpiredException(final Throwable cause) {
        super(cause);
    }
}
