/*
 * Signals failures in PrimusExternal. The export methods let it propagate, while the import
 * methods wrap it inside UnrecoverableKeyException.
 */
package com.solrefen.primus.jce;

/*
 * PrimusExternalException is thrown in case of problems by PrimusExternal
 */
public class PrimusExternalException extends PrimusProviderException {

	private static final long serialVersionUID = 4580880934754758402L;

	public PrimusExternalException() {
	}

	public PrimusExternalException(String s) {
		super(s);
	}

	public PrimusExternalException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrimusExternalException(Throwable cause) {
		super(cause);
	}
}
