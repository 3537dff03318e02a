package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;

/**
 * Base for XMSS key objects. It passes ALGORITHM to KeyObject and carries an OID that stays null
 * until setOid is called.
 */
public class XmssKeyObject extends KeyObject implements PrimusSpecs.XmssKey {
	private static final long serialVersionUID = 3029591791545660584L;
	public static final String ALGORITHM = "XMSS";

	private byte[] oid = null;

	/**
	 * Construct a XMSS Key object to store the Key within the PrimusHSM or to use an already stored KeyObject.
	 */
	public XmssKeyObject(byte[] hsmKeyLabelBytes) {
		super(hsmKeyLabelBytes, ALGORITHM);
	}

	/**
	 * Construct a XMSS Key object to store the Key within the PrimusHSM or to use an already stored KeyObject.
	 */
	public XmssKeyObject(String hsmKeyLabel) {
		super(hsmKeyLabel, ALGORITHM);
	}

	/**
	 * To use an already stored KeyObject by providing the KeyReference.
	 * @param keyReference object to reference the stored KeyObject. Although an object, the KeyReference does not contain any key material.
	 */
	public XmssKeyObject(final KeyReference keyReference) {
		super(keyReference,ALGORITHM);
	}

	/**
	 * Stores whatever OidEnc.oidOfOid returns, and getOid hands it back.
	 */
	public void setOid(byte[] oid) {
		this.oid = OidEnc.oidOfOid(oid);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final byte[] getOid() {
		return Credentials.clone(this.oid);
	}
}
