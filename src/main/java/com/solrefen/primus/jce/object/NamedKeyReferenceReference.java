/*
 * Holds a swappable NamedKeyReference and forwards the three NamedReference getters to whatever
 * reference is currently set.
 */
package com.solrefen.primus.jce.object;

/**
 * Indirection to a {@link NamedKeyReference}.
 */
public class NamedKeyReferenceReference extends KeyReferenceReference<NamedKeyReference> implements NamedReference {
	private static final long serialVersionUID = -4596227856426821308L;

	public NamedKeyReferenceReference() {
	}

	public NamedKeyReferenceReference(NamedKeyReference namedKeyReference) {
		super(namedKeyReference);
	}

	public byte[] getLabel() {
		final NamedKeyReference keyReference = get();
		// Returns null while no reference is set, for example after the no-argument constructor,
		// instead of throwing.
		return keyReference == null ? null : keyReference.getLabel();
	}

	public String getName() {
		final NamedKeyReference keyReference = get();
		return keyReference == null ? null : keyReference.getName();
	}

	public byte[] getPasswordHash() {
		final NamedKeyReference keyReference = get();
		return keyReference == null ? null : keyReference.getPasswordHash();
	}
}
