package com.solrefen.primus.jce;

/**
 * A login was attempted while already logged in.
 */
public class PrimusAlreadyLoggedInException extends PrimusLoginException {
    private static final long serialVersionUID = -5024348175066835885L;

    public PrimusAlreadyLoggedInException(final String message) {
        super(message);
    }
}
