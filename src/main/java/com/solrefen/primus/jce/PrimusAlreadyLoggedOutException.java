package com.solrefen.primus.jce;

/**
 * A logout was attempted while not logged in.
 */
public class PrimusAlreadyLoggedOutException extends PrimusLoginException {
    private static final long serialVersionUID = 4451033655705237194L;

    public PrimusAlreadyLoggedOutException(final String message) {
        super(message);
    }
}
