package com.solrefen.primus.jce.object;

/**
 * Indicator for a reference that does not have a label; only the password
 * hash of the wrapped reference is passed on.
 */
public class UnlabledReference implements NamedReference {
	private static final long serialVersionUID = 2590919802645317476L;
	private final NamedReference keyref;

	public UnlabledReference(final NamedReference keyref) {
		this.keyref = keyref;
	}

	@Override
	public byte[] getLabel() {
		// Always null, even when the wrapped reference has a label.
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public byte[] getPasswordHash() {
		// Only the password hash passes through; with no wrapped reference it is null.
		return keyref == null ? null : keyref.getPasswordHash();
	}
}
