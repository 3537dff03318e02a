/*
 * Holds the public half of a SPHINCS+ key that is addressed on the HSM by label or KeyReference,
 * optionally together with the public key bytes. getEncoded builds SEQUENCE { SEQUENCE { OID },
 * BIT STRING } with the OID from getOid(), which stays null until setOid is called on the object.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.object.KeyReference;

import java.security.PublicKey;

public class SphincsPlusPublicKeyObject extends SphincsPlusKeyObject implements PublicKey{
	private static final long serialVersionUID = -8810130375580609817L;
	/**
	 * Null for the constructors that take only a label or a KeyReference.
	 */
	private byte[] keyData = null;

	public SphincsPlusPublicKeyObject(final byte[] hsmKeyLabelBytes, final byte[] keyData) {
		super(hsmKeyLabelBytes);
		this.keyData = Credentials.clone(keyData);
	}

	public SphincsPlusPublicKeyObject(final String hsmKeyLabel, final byte[] keyData) {
		super(hsmKeyLabel);
		this.keyData = Credentials.clone(keyData);
	}

	public SphincsPlusPublicKeyObject(final byte[] hsmKeyLabelBytes) {
		super(hsmKeyLabelBytes);
	}

	public SphincsPlusPublicKeyObject(final String hsmKeyLabel) {
		super(hsmKeyLabel);
	}

	/**
	 * Generic constructor. Applications should prefer the other constructors. 
	 */
	public SphincsPlusPublicKeyObject(final KeyReference keyReference, final byte[] keyData) {
		super(keyReference);
		this.keyData = Credentials.clone(keyData);
	}

	/**
	 * Generic constructor. Applications should prefer the other constructors. 
	 */
	public SphincsPlusPublicKeyObject(final KeyReference keyReference) {
		super(keyReference);
	}
	
	@Override
	public byte[] getEncoded() {
		byte[] keyData = this.keyData;
		// With this setting on, the key bytes become an OCTET STRING nested inside the bit string.
		if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
			keyData = DERHelper.derify(DERTypes.TYPE_OCTET, keyData);
		}
		// The 0 byte ahead of the key is the BIT STRING's unused-bits count.
		return DERHelper.derify(DERTypes.TYPE_SEQUENCE, 
			DERHelper.derify(DERTypes.TYPE_SEQUENCE,
				DERHelper.derify(DERTypes.TYPE_OID, getOid())),
			DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] { 0 }, keyData));
	}
	
	@Override
	public String getFormat() {
		return "X.509";
	}
}
