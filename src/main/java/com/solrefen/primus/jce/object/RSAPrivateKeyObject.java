package com.solrefen.primus.jce.object;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSA private key handle whose key stays behind a label, so only the reference and algorithm are
 * held locally.
 */
public class RSAPrivateKeyObject extends RSAKeyObject implements RSAPrivateKey {
	private static final long serialVersionUID = 7873057913919275123L;

	public RSAPrivateKeyObject(final byte[] label) {
		super(label);
	}

	public RSAPrivateKeyObject(final String label) {
		super(label);
	}

	public RSAPrivateKeyObject(final byte[] label, final char[] password) {
		// The password is hashed by PlainNamedKeyReference, so the plain chars are not kept by
		// this object.
		this(new PlainNamedKeyReference(label, password));
	}

	public RSAPrivateKeyObject(final String label, final char[] password) {
		this(new PlainNamedKeyReference(label, password));
	}

	public RSAPrivateKeyObject(final KeyReference keyReference) {
		super(keyReference);
	}

	/**
	 * Gets the private exponent. This property is secured in PrimusEnterprise
	 * and not available.
	 * 
	 * @return null
	 */
	@Override
	public BigInteger getPrivateExponent() {
		// Always null, whatever reference the key was built from.
		return null;
	}
}
