/*
 * A SpiException that carries an int status. Every constructor forwards its arguments unchanged to
 * the matching SpiException constructor, and getMessage adds a fixed pointer to the HSM log after
 * the inherited message.
 */
package com.solrefen.primus.jce.spi0;

public class LicenseException extends SpiException {
    private static final long serialVersionUID = -7650970781017638080L;

    public LicenseException(int status) {
        super(status);
    }

    public LicenseException(String message, int status) {
        super(message, status);
    }

    public LicenseException(String message, Throwable cause, int status) {
        super(message, cause, status);
    }

    public LicenseException(Throwable cause, int status) {
        super(cause, status);
    }

    public LicenseException(int status, Object... annotations) {
        super(status, annotations);
    }

    public LicenseException(String message, int status, Object... annotations) {
        super(message, status, annotations);
    }

    public LicenseException(String message, Throwable cause, int status, Object... annotations) {
        super(message, cause, status, annotations);
    }

    public LicenseException(Throwable cause, int status, Object... annotations) {
        super(cause, status, annotations);
    }

    @Override
    public String getMessage() {
        // String concatenation turns a null inherited message into the text "null", so the result
        // always ends with the bracketed hint and is never null.
        return super.getMessage() + " [see HSM log for more information]";
    }

}
