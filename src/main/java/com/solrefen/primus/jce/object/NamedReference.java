/*
 * Read-only view of a key's label bytes, name and password hash.
 */
package com.solrefen.primus.jce.object;

import java.io.Serializable;

/**
 * Information about a label.
 */
public interface NamedReference extends Serializable {
	public byte[] getLabel();

	public String getName();

	public byte[] getPasswordHash();
}
