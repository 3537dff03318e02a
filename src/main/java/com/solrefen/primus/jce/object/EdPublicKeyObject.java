/*
 * An Ed public key object that carries its raw public key bytes and an optional OID. Every
 * constructor records the OID through setOid and builds an EdPublicKeyImpl from the raw bytes and
 * the OID argument as given. getEncoded, getRaw and getFormat are answered by that helper.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;

public class EdPublicKeyObject extends EdKeyObject implements PrimusSpecs.EdPublicKey {

	private static final long serialVersionUID = 4989058598292982852L;

	/**
	 * Protected so the chain-code subclass can pass this helper, rather than the whole object,
	 * into its own helper.
	 */
	protected final EdPublicKeyImpl publicKeyData;

	public EdPublicKeyObject(final byte[] label, final byte[] raw) {
		this(label, raw, (byte[]) null);
	}

	public EdPublicKeyObject(final String label, final byte[] raw) {
		this(label, raw, (byte[]) null);
	}

	public EdPublicKeyObject(final KeyReference keyReference, final byte[] raw) {
		this(keyReference, raw, (byte[]) null);
	}

	public EdPublicKeyObject(final byte[] label, final byte[] raw, final byte[] oid) {
		super(label);
		super.setOid(oid);
		publicKeyData = new EdPublicKeyImpl(raw, oid);
	}

	public EdPublicKeyObject(final String label, final byte[] raw, final byte[] oid) {
		super(label);
		super.setOid(oid);
		publicKeyData = new EdPublicKeyImpl(raw, oid);
	}

	public EdPublicKeyObject(final KeyReference keyReference, final byte[] raw, final byte[] oid) {
		super(keyReference);
		super.setOid(oid);
		publicKeyData = new EdPublicKeyImpl(raw, oid);
	}

	@Override
	public byte[] getEncoded() {
		return publicKeyData.getEncoded();
	}

	@Override
	public byte[] getRaw() {
		return publicKeyData.getRaw();
	}

	@Override
	public String getFormat() {
		return publicKeyData.getFormat();
	}

}
