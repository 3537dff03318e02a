/*
 * Wraps a swappable KeyReference and exposes label, name and password hash by asking the held
 * reference whichever of three named interfaces it implements. Each getter reads the held
 * reference once, so a concurrent set cannot split one lookup across two references.
 */
package com.solrefen.primus.jce.object;

/**
 * Indirection to a {@link KeyReference} also offering {@link NamedReference}.
 */
public class KeyReferenceReference2 extends KeyReferenceReference<KeyReference> implements NamedReference {
	private static final long serialVersionUID = 6258878535668484568L;

	public KeyReferenceReference2() {
	}

	public KeyReferenceReference2(KeyReference keyReference) {
		super(keyReference);
	}

	public byte[] getLabel() {
		final KeyReference keyReference = get();
		// The checks run in a fixed order and the first match wins. A null or unnamed held
		// reference fails every instanceof test and yields null.
		return (keyReference instanceof NamedKeyReference) ? ((NamedKeyReference) keyReference).getLabel()
				: (keyReference instanceof NamedReference) ? ((NamedReference) keyReference).getLabel()
						: (keyReference instanceof ExternalNamedKeyReference)
								? ((ExternalNamedKeyReference) keyReference).getLabel()
								: null;
	}

	public String getName() {
		final KeyReference keyReference = get();
		// This uses the same three-way dispatch as getLabel, so the name and the label always come
		// from the same branch.
		return (keyReference instanceof NamedKeyReference) ? ((NamedKeyReference) keyReference).getName()
				: (keyReference instanceof NamedReference) ? ((NamedReference) keyReference).getName()
						: (keyReference instanceof ExternalNamedKeyReference)
								? ((ExternalNamedKeyReference) keyReference).getName()
								: null;
	}

	public byte[] getPasswordHash() {
		final KeyReference keyReference = get();
		return (keyReference instanceof NamedKeyReference) ? ((NamedKeyReference) keyReference).getPasswordHash()
				: (keyReference instanceof NamedReference) ? ((NamedReference) keyReference).getPasswordHash()
						: (keyReference instanceof ExternalNamedKeyReference)
								? ((ExternalNamedKeyReference) keyReference).getPasswordHash()
								: null;
	}
}
