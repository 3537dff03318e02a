/*
 * An EC private key that stays inside the key store; Java code knows it only by reference and
 * curve parameters. Every constructor ends in an ECKeyObject constructor. It takes either a label,
 * or a label with a char[] password or byte[] password hash wrapped into a PlainNamedKeyReference,
 * or a ready KeyReference. Each form can also pass a second ECKeyObject on as paramsKey. The
 * private scalar is never held here, so getS returns null.
 */
package com.solrefen.primus.jce.object;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class ECPrivateKeyObject extends ECKeyObject implements ECPrivateKey {

	private static final long serialVersionUID = 2314262811658966887L;

	public ECPrivateKeyObject(final byte[] label, final ECParameterSpec params) {
		super(label, params);
	}

	/**
	 * Same as the two-argument form, but it also hands paramsKey to ECKeyObject, which decides how
	 * it is used.
	 */
	public ECPrivateKeyObject(final byte[] label, final ECParameterSpec params, final ECKeyObject paramsKey) {
		super(label, params, paramsKey);
	}

	public ECPrivateKeyObject(final String label, final ECParameterSpec params) {
		super(label, params);
	}

	public ECPrivateKeyObject(final String label, final ECParameterSpec params, final ECKeyObject paramsKey) {
		super(label, params, paramsKey);
	}

	/**
	 * The password and password-hash overloads build a PlainNamedKeyReference from the label and
	 * secret, then delegate to the KeyReference constructors below.
	 */
	public ECPrivateKeyObject(final byte[] label, final char[] password, final ECParameterSpec params) {
		this(new PlainNamedKeyReference(label, password), params);
	}

	public ECPrivateKeyObject(final byte[] label, final char[] password, final ECParameterSpec params, final ECKeyObject paramsKey) {
		this(new PlainNamedKeyReference(label, password), params, paramsKey);
	}

	public ECPrivateKeyObject(final String label, final char[] password, final ECParameterSpec params) {
		this(new PlainNamedKeyReference(label, password), params);
	}

	public ECPrivateKeyObject(final String label, final char[] password, final ECParameterSpec params, final ECKeyObject paramsKey) {
		this(new PlainNamedKeyReference(label, password), params, paramsKey);
	}

	public ECPrivateKeyObject(final byte[] label, final byte[] passwordHash, final ECParameterSpec params) {
		this(new PlainNamedKeyReference(label, passwordHash), params);
	}

	public ECPrivateKeyObject(final byte[] label, final byte[] passwordHash, final ECParameterSpec params, final ECKeyObject paramsKey) {
		this(new PlainNamedKeyReference(label, passwordHash), params, paramsKey);
	}

	public ECPrivateKeyObject(final String label, final byte[] passwordHash, final ECParameterSpec params) {
		this(new PlainNamedKeyReference(label, passwordHash), params);
	}

	public ECPrivateKeyObject(final String label, final byte[] passwordHash, final ECParameterSpec params, final ECKeyObject paramsKey) {
		this(new PlainNamedKeyReference(label, passwordHash), params, paramsKey);
	}

	public ECPrivateKeyObject(final KeyReference keyReference, final ECParameterSpec params) {
		super(keyReference, params);
	}

	public ECPrivateKeyObject(final KeyReference keyReference, final ECParameterSpec params, final ECKeyObject paramsKey) {
		super(keyReference, params, paramsKey);
	}

	/**
	 * Returns null rather than the private value, so any caller of ECPrivateKey.getS must cope
	 * with a null result.
	 */
	@Override
	public BigInteger getS() {
		// no private key leakage:
		return null;
	}

}
