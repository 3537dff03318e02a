package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusLoginException;

/**
 * The signature of the other side did not verify during the login, so the HSM (or proxy) could
 * not be authenticated.
 */
public class SignatureCheckFailedException extends PrimusLoginException {
    private static final long serialVersionUID = 3452889638529731071L;

    public SignatureCheckFailedException(final String message) {
        super(message);
    }
}
