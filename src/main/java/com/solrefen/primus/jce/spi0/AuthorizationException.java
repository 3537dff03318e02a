/*
 * Exception for authorization failures in the SPI layer, carrying an integer code and optionally a
 * message, a cause and a varargs list of annotation objects. Each constructor passes its arguments
 * unchanged to the matching SpiException constructor, which stores and formats them.
 */
package com.solrefen.primus.jce.spi0;

public class AuthorizationException extends SpiException {

    private static final long serialVersionUID = 3000464500498982195L;


    public AuthorizationException(int code) {
        super(code);
    }

    public AuthorizationException(String message, int code) {
        super(message, code);
    }

    public AuthorizationException(String message, Throwable cause, int code) {
        super(message, cause, code);
    }

    public AuthorizationException(Throwable cause, int code) {
        super(cause, code);
    }

    /**
     * A call with only a code resolves to the single-argument constructor above, because Java
     * picks a fixed-arity overload before a varargs one.
     */
    public AuthorizationException(int code, Object... annotations) {
        super(code, annotations);
    }

    public AuthorizationException(String message, int code, Object... annotations) {
        super(message, code, annotations);
    }

    public AuthorizationException(String message, Throwable cause, int code, Object... annotations) {
        super(message, cause, code, annotations);
    }

    public AuthorizationException(Throwable cause, int code, Object... annotations) {
        super(cause, code, annotations);
    }


}
