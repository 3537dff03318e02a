package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusLoginCallback;
import com.solrefen.primus.jce.PrimusLoginException;

/**
 * Credentials for a Primus proxy. Either half may be missing (null) when only the other one is
 * set; a missing password reads as null.
 */
public class ProxyCredentials extends Credentials {

	private final boolean hasPassword;

	public ProxyCredentials(final String user, final char[] password) {
		super(user, password, (PrimusLoginCallback) null, (Object) null);
		this.hasPassword = password != null;
	}

	public ProxyCredentials(final String user, final PrimusLoginCallback loginCallback, final Object loginCallbackContext) {
		super(user, (char[]) null, loginCallback, loginCallbackContext);
		this.hasPassword = loginCallback != null;
	}

	@Override
	public char[] getPassword()
	throws PrimusLoginException {
		if (!hasPassword) {
			return null;
		}
		return super.getPassword();
	}
}
