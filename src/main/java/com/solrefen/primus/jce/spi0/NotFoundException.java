package com.solrefen.primus.jce.spi0;

/**
 * Status failure for a key, certificate or other object the HSM does not have. Apart from the
 * message-only constructor, it passes every argument unchanged to SpiException.
 */
public class NotFoundException extends SpiException {
    private static final long serialVersionUID = -8201114157184120385L;

    /**
     * For a not-found case the client detects itself; the status is OBJECT_NOT_FOUND.
     */
    public NotFoundException(String message) {
        super(message, StatusIds.OBJECT_NOT_FOUND);
    }

    public NotFoundException(int status) {
        super(status);
    }

    public NotFoundException(String message, int status) {
        super(message, status);
    }

    public NotFoundException(String message, Throwable cause, int status) {
        super(message, cause, status);
    }

    public NotFoundException(Throwable cause, int status) {
        super(cause, status);
    }

    public NotFoundException(int status, Object... annotations) {
        super(status, annotations);
    }

    public NotFoundException(String message, int status, Object... annotations) {
        super(message, status, annotations);
    }

    public NotFoundException(String message, Throwable cause, int status, Object... annotations) {
        super(message, cause, status, annotations);
    }

    public NotFoundException(Throwable cause, int status, Object... annotations) {
        super(cause, status, annotations);
    }

}
