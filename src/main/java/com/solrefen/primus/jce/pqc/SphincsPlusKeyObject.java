package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;

import java.security.Key;

/**
 * Base for SphincsPlus key objects. It passes ALGORITHM to KeyObject and carries an OID that stays
 * null until setOid is called.
 */
public class SphincsPlusKeyObject extends KeyObject implements Key {
	private static final long serialVersionUID = -6704727638063359363L;

	public static final String ALGORITHM = "SphincsPlus";
	
	private byte[] oid  = null;
	
	/**
	 * Construct a SphincsPlus Key object to store the Key within the PrimusHSM or to use an already stored KeyObject.
	 * 
	 */
	public SphincsPlusKeyObject(byte[] hsmKeyLabelBytes) {
		super(hsmKeyLabelBytes, ALGORITHM);
	}
	/**
	 * Construct a SphincsPlus Key object to store the Key within the PrimusHSM or to use an already stored KeyObject.
	 * 
	 */
	public SphincsPlusKeyObject(String hsmKeyLabel) {
		super(hsmKeyLabel, ALGORITHM);
	}
	/**
	 * To use an already stored KeyObject by providing the KeyReference.
	 * @param keyReference object to reference the stored KeyObject. Although an object, the KeyReference does not contain any key material.
	 */
	public SphincsPlusKeyObject(final KeyReference keyReference) {
		super(keyReference,ALGORITHM);
	}

	/**
	 * Stores whatever OidEnc.oidOfOid returns. The public key's getEncoded reads it back through
	 * getOid.
	 */
	public void setOid(byte[] oid) {
		this.oid = OidEnc.oidOfOid(oid);
	}

	public final byte[] getOid() {
		return Credentials.clone(this.oid);
	}
}
