package com.solrefen.primus.jce.object;

import javax.crypto.SecretKey;

/**
 * Secret key handle with the algorithm fixed to "TDEA". The password overloads build a
 * PlainNamedKeyReference just as SecretKeyObject does.
 */
public class TDEASecretKeyObject extends SecretKeyObject implements SecretKey {
	private static final String ALGORITHM = "TDEA";
	private static final long serialVersionUID = 8448819357985395727L;

	public TDEASecretKeyObject(final byte[] label) {
		super(label, ALGORITHM);
	}

	public TDEASecretKeyObject(final String label) {
		super(label, ALGORITHM);
	}

	public TDEASecretKeyObject(final byte[] label, final char[] password) {
		// Hashes the plain password right away. The byte[] overloads expect the hash itself, so a
		// raw password must not be passed to them.
		this(new PlainNamedKeyReference(label, password));
	}

	public TDEASecretKeyObject(final String label, final char[] password) {
		this(new PlainNamedKeyReference(label, password));
	}

	public TDEASecretKeyObject(final byte[] label, final byte[] passwordHash) {
		this(new PlainNamedKeyReference(label, passwordHash));
	}

	public TDEASecretKeyObject(final String label, final byte[] passwordHash) {
		this(new PlainNamedKeyReference(label, passwordHash));
	}

	public TDEASecretKeyObject(final KeyReference keyReference) {
		super(keyReference, ALGORITHM);
	}
}
