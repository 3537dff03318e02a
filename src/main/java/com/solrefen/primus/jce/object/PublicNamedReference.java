/*
 * Serializable NamedKeyReference that forwards the label, name and password hash to a wrapped
 * reference held in a public final field.
 */
package com.solrefen.primus.jce.object;

import java.io.Serializable;

/**
 * Public serializable wrapper of a {@link NamedKeyReference}.
 */
public class PublicNamedReference implements NamedKeyReference, Serializable {
	private static final long serialVersionUID = 1152611830263894130L;
	/**
	 * The encapsulated {@link NamedKeyReference}.
	 */
	public final NamedKeyReference keyReference;

	/**
	 * Constructor.
	 * 
	 * @param keyReference
	 *            the encapsulated {@link NamedKeyReference}
	 */
	public PublicNamedReference(NamedKeyReference keyReference) {
		// Null is accepted here; each getter then returns null instead of failing.
		this.keyReference = keyReference;
	}

	@Override
	public byte[] getLabel() {
		return keyReference == null ? null : keyReference.getLabel();
	}

	@Override
	public String getName() {
		return keyReference == null ? null : keyReference.getName();
	}

	@Override
	public byte[] getPasswordHash() {
		return keyReference == null ? null : keyReference.getPasswordHash();
	}

	@Override
	public String toString() {
		// String concatenation prints "null" when no reference is wrapped.
		return "public named reference of " + keyReference;
	}
}
