/*
 * Adds a chain code and an optional derivation path to an Ed public key object. Each constructor
 * lets EdPublicKeyObject build its public key data first, then creates an EdCkdPublicKeyImpl from
 * a PrimusSpecs.EdPublicKey, the chain code and the path. getEncoded, getEncodedEd and
 * getChainCode come from that helper, so getEncoded differs from the superclass result. Overloads
 * without a path pass null, and those without an OID use the superclass form that has none.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.EdCkdPublicKeyImpl;

public class EdPublicKeyObjectWithChainCode extends EdPublicKeyObject implements PrimusSpecs.EdCkdPublicKeyWithChainCode {

	private static final long serialVersionUID = 1290446830377492780L;

	private final EdCkdPublicKeyImpl chainCodeRelated;

	public EdPublicKeyObjectWithChainCode(final byte[] label, final byte[] raw, final byte[] chainCode) {
		// The (String) cast is needed here. With a bare null, the call would fit both the overload
		// taking a derivation path and the one taking an OID plus chain code, and it would not
		// compile.
		this(label, raw, chainCode, (String) null);
	}

	public EdPublicKeyObjectWithChainCode(final byte[] label, final byte[] raw, final byte[] oid, final byte[] chainCode) {
		this(label, raw, oid, chainCode, (String) null);
	}

	public EdPublicKeyObjectWithChainCode(final byte[] label, final byte[] raw, final byte[] chainCode, final String derivationPath) {
		super(label, raw);
		chainCodeRelated = getEdCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	public EdPublicKeyObjectWithChainCode(final byte[] label, final byte[] raw, final byte[] oid, final byte[] chainCode, final String derivationPath) {
		super(label, raw, oid);
		chainCodeRelated = getEdCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	public EdPublicKeyObjectWithChainCode(final String label, final byte[] raw, final byte[] chainCode) {
		this(label, raw, chainCode, (String) null);
	}

	public EdPublicKeyObjectWithChainCode(final String label, final byte[] raw, final byte[] oid, final byte[] chainCode) {
		this(label, raw, oid, chainCode, (String) null);
	}

	public EdPublicKeyObjectWithChainCode(final String label, final byte[] raw, final byte[] chainCode, final String derivationPath) {
		super(label, raw);
		chainCodeRelated = getEdCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	public EdPublicKeyObjectWithChainCode(final String label, final byte[] raw, final byte[] oid, final byte[] chainCode, final String derivationPath) {
		super(label, raw, oid);
		chainCodeRelated = getEdCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	public EdPublicKeyObjectWithChainCode(final KeyReference keyReference, final byte[] raw, final byte[] chainCode) {
		this(keyReference, raw, chainCode, (String) null);
	}

	public EdPublicKeyObjectWithChainCode(final KeyReference keyReference, final byte[] raw, final byte[] oid, final byte[] chainCode) {
		this(keyReference, raw, oid, chainCode, (String) null);
	}

	public EdPublicKeyObjectWithChainCode(final KeyReference keyReference, final byte[] raw, final byte[] chainCode, final String derivationPath) {
		super(keyReference, raw);
		// These KeyReference overloads pass publicKeyData, the superclass helper, as the source
		// key, while the label-based overloads pass this object itself.
		chainCodeRelated = getEdCkdPublicKeyImpl(publicKeyData, chainCode, derivationPath);
	}

	public EdPublicKeyObjectWithChainCode(final KeyReference keyReference, final byte[] raw, final byte[] oid, final byte[] chainCode, final String derivationPath) {
		super(keyReference, raw, oid);
		chainCodeRelated = getEdCkdPublicKeyImpl(publicKeyData, chainCode, derivationPath);
	}

	@Override
	public byte[] getEncoded() {
		// The chain-code helper's encoding replaces the one that publicKeyData would give.
		return chainCodeRelated.getEncoded();
	}

	@Override
	public byte[] getEncodedEd() {
		return chainCodeRelated.getEncodedEd();
	}

	@Override
	public byte[] getChainCode() {
		return chainCodeRelated.getChainCode();
	}

	/**
	 * Accepts any PrimusSpecs.EdPublicKey, so both this object and publicKeyData fit as the
	 * source.
	 */
	private static EdCkdPublicKeyImpl getEdCkdPublicKeyImpl(final PrimusSpecs.EdPublicKey p, final byte[] chainCode, final String derivationPath) {
		return new EdCkdPublicKeyImpl(p, chainCode, derivationPath);
	}

}
