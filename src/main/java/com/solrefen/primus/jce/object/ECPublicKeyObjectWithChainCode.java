/*
 * Extends the EC public key object with a chain code and an optional derivation path. Each full
 * constructor first lets ECPublicKeyObject store the point and parameters. It then converts this
 * object into a JDK EC key through getECPublicKey and hands that key, the chain code and the path
 * to an EcCkdPublicKeyImpl. getEncoded, getEncodedEC and getChainCode all answer from that helper,
 * and the shorter constructors pass a null derivation path.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.EcCkdPublicKeyImpl;

import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

public class ECPublicKeyObjectWithChainCode extends ECPublicKeyObject implements PrimusSpecs.CkdPublicKeyWithChainCode {

	private static final long serialVersionUID = -5760435426906027994L;

	private final EcCkdPublicKeyImpl chainCodeRelated;

	public ECPublicKeyObjectWithChainCode(final byte[] label, final ECParameterSpec params, final ECPoint w,
                                          final byte[] chainCode) {
		this(label, params, w, chainCode, null);
	}

	public ECPublicKeyObjectWithChainCode(final byte[] label, final ECParameterSpec params, final ECPoint w,
                                          final byte[] chainCode, final String derivationPath) {
		super(label, params, w);
		// Must come after super, because getECPublicKey reads getW and getParams from this, and
		// those are set only once the superclass constructor has run.
		chainCodeRelated = getEcCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	public ECPublicKeyObjectWithChainCode(final String label, final ECParameterSpec params, final ECPoint w,
                                          final byte[] chainCode) {
		this(label, params, w, chainCode, null);
	}

	public ECPublicKeyObjectWithChainCode(final String label, final ECParameterSpec params, final ECPoint w,
                                          final byte[] chainCode, final String derivationPath) {
		super(label, params, w);
		chainCodeRelated = getEcCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	public ECPublicKeyObjectWithChainCode(final KeyReference keyReference, final ECParameterSpec params, final ECPoint w,
                                          final byte[] chainCode) {
		this(keyReference, params, w, chainCode, null);
	}

	public ECPublicKeyObjectWithChainCode(final KeyReference keyReference, final ECParameterSpec params, final ECPoint w,
                                          final byte[] chainCode, final String derivationPath) {
		super(keyReference, params, w);
		chainCodeRelated = getEcCkdPublicKeyImpl(this, chainCode, derivationPath);
	}

	@Override
	public byte[] getEncoded() {
		// Replaces the superclass's X.509 encoding with the one produced by the chain-code helper.
		return chainCodeRelated.getEncoded();
	}

	@Override
	public byte[] getEncodedEC() {
		return chainCodeRelated.getEncodedEC();
	}

	@Override
	public byte[] getChainCode() {
		return chainCodeRelated.getChainCode();
	}

	private static EcCkdPublicKeyImpl getEcCkdPublicKeyImpl(final ECPublicKeyObjectWithChainCode p,
                                                            final byte[] chainCode, final String derivationPath) {
		// The key factory's checked exceptions are rethrown as PrimusProviderException, so a
		// rejected point or curve makes construction itself fail.
		try {
			return new EcCkdPublicKeyImpl(getECPublicKey(p), chainCode, derivationPath);
		} catch (final InvalidKeySpecException | NoSuchAlgorithmException e) {
			throw new PrimusProviderException(e);
		}
	}

}
