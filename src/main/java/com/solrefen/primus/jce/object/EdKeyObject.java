/*
 * Common base for Ed key objects. It fixes the algorithm name to "Ed" and keeps an optional OID,
 * which setOid normalises through OidEnc.oidOfOid and getOid returns via Credentials.clone. It
 * reports no raw key bytes unless a subclass overrides getRaw.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;

public abstract class EdKeyObject extends KeyObject implements PrimusSpecs.EdKey {

	private static final long serialVersionUID = 2120860112061077039L;

	public static final String ALGORITHM = "Ed";

	private byte[] oid = null;

	public EdKeyObject(final byte[] label) {
		super(label, ALGORITHM);
	}

	public EdKeyObject(final String label) {
		super(label, ALGORITHM);
	}

	public EdKeyObject(final KeyReference keyReference) {
		super(keyReference, ALGORITHM);
	}

	@Override
	public byte[] getRaw() {
		return null;
	}

	@Override
	public byte[] getOid() {
		return Credentials.clone(oid);
	}

	public void setOid(final byte[] oid) {
		this.oid = OidEnc.oidOfOid(oid);
	}

}
