package com.solrefen.primus.jce.object;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key handle that can also carry real public key material. When that material is
 * present, it answers the modulus, exponent, encoding and format; otherwise it falls back to
 * defaults.
 */
public class RSAPublicKeyObject extends RSAKeyObject implements RSAPublicKey {
	private static final long serialVersionUID = 3234990940020832606L;
	/**
	 * The material is null for the single-argument constructors.
	 */
	final RSAPublicKey optionalKeyMaterial;

	public RSAPublicKeyObject(final byte[] label) {
		this(label, (RSAPublicKey) null);
	}

	public RSAPublicKeyObject(final String label) {
		this(label, (RSAPublicKey) null);
	}

	public RSAPublicKeyObject(final KeyReference keyReference) {
		this(keyReference, (RSAPublicKey) null);
	}

	public RSAPublicKeyObject(final byte[] label, final RSAPublicKey rsaPublicKeyMaterial) {
		super(label);
		this.optionalKeyMaterial = rsaPublicKeyMaterial;
	}

	public RSAPublicKeyObject(final String label, final RSAPublicKey rsaPublicKeyMaterial) {
		super(label);
		this.optionalKeyMaterial = rsaPublicKeyMaterial;
	}

	public RSAPublicKeyObject(final KeyReference keyReference, final RSAPublicKey rsaPublicKeyMaterial) {
		super(keyReference);
		this.optionalKeyMaterial = rsaPublicKeyMaterial;
	}

	@Override
	public BigInteger getPublicExponent() {
		return optionalKeyMaterial == null ? null : optionalKeyMaterial.getPublicExponent();
	}

	@Override
	public BigInteger getModulus() {
		// This overrides the linked-object lookup in RSAKeyObject, so without material the result
		// is null even when a linked key exists.
		return optionalKeyMaterial == null ? null : optionalKeyMaterial.getModulus();
	}

	@Override
	public byte[] getEncoded() {
		return optionalKeyMaterial == null ? super.getEncoded() : optionalKeyMaterial.getEncoded();
	}

	@Override
	public String getFormat() {
		// Without material the format is reported as X.509, whatever super.getEncoded returns.
		return optionalKeyMaterial == null ? "X.509" : optionalKeyMaterial.getFormat();
	}

	@Override
	public byte[] getPassword() {
		byte[] passwordBytes = super.getPassword();
		// The object's own password takes precedence. The linked object is consulted only when it
		// has none.
		if (passwordBytes != null)
			return passwordBytes;
		final KeyObject linked = getLinked();
		// The self-link check stops getPassword from calling itself on the same object without
		// end.
		return linked == null || linked == this ? passwordBytes : linked.getPassword();
	}
}
