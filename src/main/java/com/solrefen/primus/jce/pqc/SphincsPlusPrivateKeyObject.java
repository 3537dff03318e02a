package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;

import java.security.PrivateKey;

/**
 * Addresses a SphincsPlus private key held in the HSM by label or KeyReference, optionally with a
 * clear or hashed password.
 */
public class SphincsPlusPrivateKeyObject extends SphincsPlusKeyObject implements PrivateKey{
	private static final long serialVersionUID = 8642943935981085773L;
	
	/**
	 * To address a Primus-X stored Private Key by its label.
	 * @param hsmKeyLabelBytes label of the stored key.
	 */
	public SphincsPlusPrivateKeyObject(final byte[] hsmKeyLabelBytes) {
		super(hsmKeyLabelBytes);
	}

	/**
	 * To address a Primus-X stored Private Key by its label.
	 * @param hsmKeyLabel label of the stored key.
	 */
	public SphincsPlusPrivateKeyObject(final String hsmKeyLabel) {
		super(hsmKeyLabel);
	}
	
	/**
	 * To address a Primus-X stored Private Key by its label and clear password.
	 * @param hsmKeyLabelBytes label of the stored key.
	 * @param objectAuthClearPwd clear password of the key.
	 */
	public SphincsPlusPrivateKeyObject(final byte[] hsmKeyLabelBytes, char[] objectAuthClearPwd) {
		// Password variants wrap label and password in a PlainNamedKeyReference and go through the
		// KeyReference constructor.
		this(new PlainNamedKeyReference(hsmKeyLabelBytes, objectAuthClearPwd));
	}

	/**
	 * To address a Primus-X stored Private Key by its label and clear password.
	 * @param hsmKeyLabel label of the stored key.
	 * @param objectAuthClearPwd clear password of the key.
	 */
	public SphincsPlusPrivateKeyObject(final String hsmKeyLabel, char[] objectAuthClearPwd) {
		this(new PlainNamedKeyReference(hsmKeyLabel, objectAuthClearPwd));
	}
	
	/**
	 * To address a Primus-X stored Private Key by its label and password hash.
	 * @param hsmKeyLabelBytes label of the stored key.
	 * @param objectAuthHashedPwd hash of the password.
	 */
	public SphincsPlusPrivateKeyObject(final byte[] hsmKeyLabelBytes, final byte[] objectAuthHashedPwd) {
		this(new PlainNamedKeyReference(hsmKeyLabelBytes, objectAuthHashedPwd));
	}

	/**
	 * To address a Primus-X stored Private Key by its label and password hash.
	 * @param hsmKeyLabel label of the stored key.
	 * @param objectAuthHashedPwd hash of the password.
	 */
	public SphincsPlusPrivateKeyObject(final String hsmKeyLabel, final byte[] objectAuthHashedPwd) {
		this(new PlainNamedKeyReference(hsmKeyLabel, objectAuthHashedPwd));
	}


	/**
	 * Generic constructor. Applications should prefer the other constructors.
	 */
	public SphincsPlusPrivateKeyObject(KeyReference keyReference) {
		super(keyReference);
	}
}
