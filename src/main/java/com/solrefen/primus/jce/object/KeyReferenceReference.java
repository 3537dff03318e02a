package com.solrefen.primus.jce.object;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Indirection to a {@link KeyReference}.
 */
public class KeyReferenceReference<T extends KeyReference> implements Serializable {
	/**
	 * The holder is created once and never replaced, so set() can swap the referenced key while
	 * this wrapper stays shared; reads and writes go through the atomic holder.
	 */
	private static final long serialVersionUID = -1108657181981363674L;
	private final AtomicReference<T> keyReference = new AtomicReference<T>(null);

	public KeyReferenceReference() {
		assert keyReference != null;
	}

	public KeyReferenceReference(T keyReference) {
		assert this.keyReference != null;
		this.keyReference.set(keyReference);
	}

	/**
	 * Gets the encapsulated {@link KeyReference}.
	 * 
	 * @return the {@link KeyReference}
	 */
	public T get() {
		assert keyReference != null;
		return keyReference.get();
	}

	/**
	 * Sets the encapsulated {@link KeyReference}.
	 * 
	 * @param keyReference
	 *            the {@link KeyReference}
	 */
	public void set(T keyReference) {
		assert this.keyReference != null;
		this.keyReference.set(keyReference);
	}

	public String toString() {
		// Shows "null" while no reference is set.
		return String.valueOf(get());
	}
}
