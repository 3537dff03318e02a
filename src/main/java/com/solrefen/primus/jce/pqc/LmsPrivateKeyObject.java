package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;

/**
 * Addresses an LMS private key held in the HSM by label or KeyReference. No private key bytes are
 * ever exposed.
 */
public class LmsPrivateKeyObject extends LmsKeyObject implements PrimusSpecs.LmsPrivateKey{
	private static final long serialVersionUID = 8048652973743397070L;
	
	/**
	 * To address a Primus-X stored Private Key by its label.
	 * @param hsmKeyLabelBytes label of the stored key.
	 */
	public LmsPrivateKeyObject(final byte[] hsmKeyLabelBytes) {
		super(hsmKeyLabelBytes);
	}

	/**
	 * To address a Primus-X stored Private Key by its label.
	 * @param hsmKeyLabel label of the stored key.
	 */
	public LmsPrivateKeyObject(final String hsmKeyLabel) {
		super(hsmKeyLabel);
	}
	
	/**
	 * To address a Primus-X stored Private Key by its label and clear password.
	 * @param hsmKeyLabelBytes label of the stored key.
	 * @param objectAuthClearPwd clear password of the key.
	 */
	public LmsPrivateKeyObject(final byte[] hsmKeyLabelBytes, char[] objectAuthClearPwd) {
		// All password variants wrap label and password in a PlainNamedKeyReference. They then go
		// through the KeyReference constructor.
		this(new PlainNamedKeyReference(hsmKeyLabelBytes, objectAuthClearPwd));
	}

	/**
	 * To address a Primus-X stored Private Key by its label and clear password.
	 * @param hsmKeyLabel label of the stored key.
	 * @param objectAuthClearPwd clear password of the key.
	 */
	public LmsPrivateKeyObject(final String hsmKeyLabel, char[] objectAuthClearPwd) {
		this(new PlainNamedKeyReference(hsmKeyLabel, objectAuthClearPwd));
	}
	
	/**
	 * To address a Primus-X stored Private Key by its label and password hash.
	 * @param hsmKeyLabelBytes label of the stored key.
	 * @param objectAuthHashedPwd hash of the password.
	 */
	public LmsPrivateKeyObject(final byte[] hsmKeyLabelBytes, final byte[] objectAuthHashedPwd) {
		this(new PlainNamedKeyReference(hsmKeyLabelBytes, objectAuthHashedPwd));
	}

	/**
	 * To address a Primus-X stored Private Key by its label and password hash.
	 * @param hsmKeyLabel label of the stored key.
	 * @param objectAuthHashedPwd hash of the password.
	 */
	public LmsPrivateKeyObject(final String hsmKeyLabel, final byte[] objectAuthHashedPwd) {
		this(new PlainNamedKeyReference(hsmKeyLabel, objectAuthHashedPwd));
	}


	/**
	 * Generic constructor. Applications should prefer the other constructors.
	 */
	public LmsPrivateKeyObject(KeyReference keyReference) {
		// The other constructors of this class end here or at a label constructor of LmsKeyObject.
		super(keyReference);
	}
	
	@Override
	public byte[] getKey() {
		return null; // the private part is not returned
	}
}
