/*
 * Turns a named external key reference into a plain named reference that carries only its
 * effective name, label and password hash, leaving the key blobs behind. A null input gives null.
 */
package com.solrefen.primus.jce.object;

public class ExternalRenameNamedKeyReference extends NamedKeyReferenceBase {

	private static final long serialVersionUID = 6463401995921023640L;
	
	public static ExternalRenameNamedKeyReference newExternalRenameNamedKeyReference(ExternalNamedKeyReference keyReference) {
		return keyReference == null ? null : new ExternalRenameNamedKeyReference(keyReference);
	}
	
	private ExternalRenameNamedKeyReference(ExternalNamedKeyReference keyReference) {
		super(keyReference.getName(), keyReference.getLabel(), keyReference.getPasswordHash());

	}
	
	

}
