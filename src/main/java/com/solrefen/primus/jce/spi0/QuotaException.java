/*
 * Signals a quota failure that carries a status code. Every constructor passes its arguments
 * unchanged to the matching SpiException constructor; only getMessage adds behaviour.
 */
package com.solrefen.primus.jce.spi0;

public class QuotaException extends SpiException {

	private static final long serialVersionUID = 5674266752314415141L;

	public QuotaException(int status) {
		super(status);
	}

	public QuotaException(String message, int status) {
		super(message, status);
	}

	public QuotaException(String message, Throwable cause, int status) {
		super(message, cause, status);
	}

	public QuotaException(Throwable cause, int status) {
		super(cause, status);
	}

	public QuotaException(int status, Object... annotations) {
		super(status, annotations);
	}

	public QuotaException(String message, int status, Object... annotations) {
		super(message, status, annotations);
	}

	public QuotaException(String message, Throwable cause, int status, Object... annotations) {
		super(message, cause, status, annotations);
	}

	public QuotaException(Throwable cause, int status, Object... annotations) {
		super(cause, status, annotations);
	}

	@Override
	public String getMessage() {
		// The prefix is added on every call rather than stored, so super.getMessage() supplies the
		// rest. If that returns null, string concatenation produces the literal text "null" after
		// the prefix.
		return "out of partition quota: " + super.getMessage();
	}
}
