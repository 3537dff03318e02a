/*
 * An Ed private key known only by key-store reference. The constructors that take a label with a
 * password or password hash wrap both in a PlainNamedKeyReference. getRaw and getEncodedShort both
 * return null, so these accessors expose no key material.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;

public class EdPrivateKeyObject extends EdKeyObject implements PrimusSpecs.EdPrivateKey {

	private static final long	serialVersionUID	= -4593363746665217754L;

	public EdPrivateKeyObject(final byte[] label) {
		super(label);
	}

	public EdPrivateKeyObject(final String label) {
		super(label);
	}

	public EdPrivateKeyObject(final byte[] label, final char[] password) {
		this(new PlainNamedKeyReference(label, password));
	}

	public EdPrivateKeyObject(final String label, final char[] password) {
		this(new PlainNamedKeyReference(label, password));
	}

	public EdPrivateKeyObject(final byte[] label, final byte[] passwordHash) {
		this(new PlainNamedKeyReference(label, passwordHash));
	}

	public EdPrivateKeyObject(final String label, final byte[] passwordHash) {
		this(new PlainNamedKeyReference(label, passwordHash));
	}

	public EdPrivateKeyObject(final KeyReference keyReference) {
		super(keyReference);
	}

	@Override
	public byte[] getRaw() {
		// no private key leakage:
		return null;
	}

	/**
	 * The short encoding is withheld as well, returning null just as getRaw does.
	 */
	@Override
	public byte[] getEncodedShort() {
		// no private key leakage:
		return null;
	}

}
