package com.solrefen.primus.jce.object;

/**
 * Public wrapper of a {@link KeyReference}.
 */
public class PublicReference implements KeyReference {
	private static final long serialVersionUID = 1374526676195661110L;
	/**
	 * The encapsulated {@link KeyReference}.
	 */
	public final KeyReference keyReference;

	/**
	 * Constructor.
	 * 
	 * @param keyReference
	 *            the encapsulated {@link KeyReference}
	 */
	public PublicReference(KeyReference keyReference) {
		// Stored as given, null allowed. The class defines no equals, so two wrappers are equal
		// only when identical.
		this.keyReference = keyReference;
	}

	@Override
	public String toString() {
		return "public reference of " + keyReference;
	}
}
