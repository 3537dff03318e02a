/*
 * Gives a missing or wrong key password its own exception type, so a caller can catch it
 * separately and, for example, ask for the password again; SpiException does all of the work.
 */
package com.solrefen.primus.jce.spi0;

/**
 * Status failure for a missing or wrong key password. It passes every argument unchanged to
 * SpiException.
 */
public class WrongKeyPasswordException extends SpiException {
    private static final long serialVersionUID = -6945653798538271031L;

    /**
     * Any int is accepted as the status, and getStatus returns it unchanged. With no message
     * given, the text is the status name, followed by any annotations that format to text.
     */
    public WrongKeyPasswordException(int status) {
        super(status);
    }

    public WrongKeyPasswordException(String message, int status) {
        super(message, status);
    }

    public WrongKeyPasswordException(String message, Throwable cause, int status) {
        super(message, cause, status);
    }

    public WrongKeyPasswordException(Throwable cause, int status) {
        super(cause, status);
    }

    public WrongKeyPasswordException(int status, Object... annotations) {
        super(status, annotations);
    }

    public WrongKeyPasswordException(String message, int status, Object... annotations) {
        super(message, status, annotations);
    }

    public WrongKeyPasswordException(String message, Throwable cause, int status, Object... annotations) {
        super(message, cause, status, annotations);
    }

    public WrongKeyPasswordException(Throwable cause, int status, Object... annotations) {
        super(cause, status, annotations);
    }

}
