package com.solrefen.primus.jce;

/**
 * A login was attempted while another login is still in progress.
 */
public class PrimusLoginPendingException extends PrimusLoginException {
    private static final long serialVersionUID = 2654935707856118072L;

    public PrimusLoginPendingException(final String message) {
        super(message);
    }
}
