/*
 * Gives a failure caused by a missing login its own exception type, so callers can catch it apart
 * from other SpiException failures, while the message text and the status returned by getStatus
 * come from SpiException.
 */
package com.solrefen.primus.jce.spi0;

/**
 * Status failure for a request that needs a login the connection does not have. It passes every
 * argument unchanged to SpiException.
 */
public class NotAuthorizedException extends SpiException {
    private static final long serialVersionUID = 486336712382808869L;

    public NotAuthorizedException(int status) {
        super(status);
    }

    public NotAuthorizedException(String message, int status) {
        super(message, status);
    }

    public NotAuthorizedException(String message, Throwable cause, int status) {
        super(message, cause, status);
    }

    public NotAuthorizedException(Throwable cause, int status) {
        super(cause, status);
    }

    /**
     * Annotations are formatted once, at construction, and are appended after the message only
     * when they produce text; the four constructors above pass none.
     */
    public NotAuthorizedException(int status, Object... annotations) {
        super(status, annotations);
    }

    public NotAuthorizedException(String message, int status, Object... annotations) {
        super(message, status, annotations);
    }

    public NotAuthorizedException(String message, Throwable cause, int status, Object... annotations) {
        super(message, cause, status, annotations);
    }

    public NotAuthorizedException(Throwable cause, int status, Object... annotations) {
        super(cause, status, annotations);
    }

}
