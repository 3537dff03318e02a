package com.solrefen.primus.jce.object;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

public class RSAKeyObject extends KeyObject implements RSAKey {
	private static final String ALGORITHM = "RSA";
	private static final long serialVersionUID = 1977192088113972673L;

	public RSAKeyObject(final byte[] label) {
		super(label, ALGORITHM);
	}

	public RSAKeyObject(final String label) {
		super(label, ALGORITHM);
	}

	public RSAKeyObject(final KeyReference keyReference) {
		super(keyReference, ALGORITHM);
	}

	/**
	 * Gets the modulus from the linked key object.
	 * 
	 * @return the modulus, or null if there is no other linked key object
	 */
	@Override
	public BigInteger getModulus() {
		final KeyObject linked = getLinked();
		// The linked == this test stops endless recursion for a self-link. The cast requires the
		// linked object to be an RSAKeyObject.
		return linked == null || linked == this ? null : ((RSAKeyObject) linked).getModulus();
	}
}
