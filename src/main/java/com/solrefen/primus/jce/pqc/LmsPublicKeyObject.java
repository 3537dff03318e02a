/*
 * Holds the public half of an LMS key that is addressed on the HSM by label or KeyReference,
 * optionally together with the public key bytes. getEncoded wraps those bytes in the X.509
 * SubjectPublicKeyInfo shape SEQUENCE { SEQUENCE { OID }, BIT STRING }, using the OID from
 * getOid(). getRaw returns the bytes through Credentials.clone.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.object.KeyReference;

public class LmsPublicKeyObject extends LmsKeyObject implements PrimusSpecs.LmsPublicKey{
	private static final long serialVersionUID = -3543571316533816916L;
	/**
	 * Null for the constructors that take only a label or a KeyReference.
	 */
	private byte[] keyData = null;

	public LmsPublicKeyObject(final byte[] hsmKeyLabelBytes, final byte[] keyData) {
		super(hsmKeyLabelBytes);
		this.keyData = Credentials.clone(keyData);
	}

	public LmsPublicKeyObject(final String hsmKeyLabel, final byte[] keyData) {
		super(hsmKeyLabel);
		this.keyData = Credentials.clone(keyData);
	}

	public LmsPublicKeyObject(final byte[] hsmKeyLabelBytes) {
		super(hsmKeyLabelBytes);
	}

	public LmsPublicKeyObject(final String hsmKeyLabel) {
		super(hsmKeyLabel);
	}

	/**
	 * Generic constructor. Applications should prefer the other constructors. 
	 */
	public LmsPublicKeyObject(final KeyReference keyReference, final byte[] keyData) {
		super(keyReference);
		this.keyData = Credentials.clone(keyData);
	}

	/**
	 * Generic constructor. Applications should prefer the other constructors. 
	 */
	public LmsPublicKeyObject(final KeyReference keyReference) {
		super(keyReference);
	}
	
	@Override
	public byte[] getEncoded() {
		byte[] keyData = this.keyData;
		// When this setting is on, the key bytes are first wrapped in an OCTET STRING, and that
		// whole TLV becomes the bit string content.
		if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
			keyData = DERHelper.derify(DERTypes.TYPE_OCTET, keyData);
		}
		// The leading 0 byte is the BIT STRING's count of unused bits.
		return DERHelper.derify(DERTypes.TYPE_SEQUENCE, 
			DERHelper.derify(DERTypes.TYPE_SEQUENCE,
				DERHelper.derify(DERTypes.TYPE_OID, getOid())),
			DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] { 0 }, keyData));
	}
	
	@Override
	public byte[] getRaw() {
		return Credentials.clone(keyData);
	}
	
	@Override
	public String getFormat() {
		return "X.509";
	}
}
