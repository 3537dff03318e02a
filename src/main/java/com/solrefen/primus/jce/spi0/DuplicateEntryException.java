/*
 * Gives the HSM's duplicate-entry failure its own exception type, so callers can catch it apart
 * from other SpiException failures; building the message and keeping the status both happen in
 * SpiException.
 */
package com.solrefen.primus.jce.spi0;

/**
 * Status failure for an entry that already exists on the HSM. It passes every argument unchanged
 * to SpiException.
 */
public class DuplicateEntryException extends SpiException {
    private static final long serialVersionUID = -6068597929438279863L;

    /**
     * The status is stored as given and is never checked against a particular code; with no
     * message, SpiException uses the status name as the message.
     */
    public DuplicateEntryException(int status) {
        super(status);
    }

    public DuplicateEntryException(String message, int status) {
        super(message, status);
    }

    public DuplicateEntryException(String message, Throwable cause, int status) {
        super(message, cause, status);
    }

    public DuplicateEntryException(Throwable cause, int status) {
        super(cause, status);
    }

    public DuplicateEntryException(int status, Object... annotations) {
        super(status, annotations);
    }

    public DuplicateEntryException(String message, int status, Object... annotations) {
        super(message, status, annotations);
    }

    public DuplicateEntryException(String message, Throwable cause, int status, Object... annotations) {
        super(message, cause, status, annotations);
    }

    public DuplicateEntryException(Throwable cause, int status, Object... annotations) {
        super(cause, status, annotations);
    }

}
