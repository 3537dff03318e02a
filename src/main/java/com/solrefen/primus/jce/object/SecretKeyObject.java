package com.solrefen.primus.jce.object;

import javax.crypto.SecretKey;

/**
 * Secret key handle for any algorithm name. Its constructors all end in KeyObject with either a
 * raw label or a PlainNamedKeyReference.
 */
public class SecretKeyObject extends KeyObject implements SecretKey {
	private static final long serialVersionUID = -1382362209421584275L;

	public SecretKeyObject(final byte[] label, final String algorithm) {
		super(label, algorithm);
	}

	public SecretKeyObject(final String label, final String algorithm) {
		super(label, algorithm);
	}

	public SecretKeyObject(final byte[] label, final char[] password, final String algorithm) {
		// A char[] password is hashed at construction, while the byte[] overloads below take an
		// already computed hash.
		this(new PlainNamedKeyReference(label, password), algorithm);
	}

	public SecretKeyObject(final String label, final char[] password, final String algorithm) {
		this(new PlainNamedKeyReference(label, password), algorithm);
	}

	public SecretKeyObject(final byte[] label, final byte[] passwordHash, final String algorithm) {
		// A literal null for the second argument fails to compile, because both the char[] and the
		// byte[] overloads match; the caller must cast it.
		this(new PlainNamedKeyReference(label, passwordHash), algorithm);
	}

	public SecretKeyObject(final String label, final byte[] passwordHash, final String algorithm) {
		this(new PlainNamedKeyReference(label, passwordHash), algorithm);
	}

	public SecretKeyObject(final KeyReference keyReference, final String algorithm) {
		super(keyReference, algorithm);
	}
}
