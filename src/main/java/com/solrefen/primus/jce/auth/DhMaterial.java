package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.security.auth.Destroyable;

/**
 * An ephemeral finite field DH key pair of the login, done in software. Both ends use it alike:
 * each sends getMaterial() and passes the other's to getSecret.
 * <p>
 * Computed: material is the public value y, unsigned big-endian, left-padded with zeros to the
 * byte length of p; the secret is g^(xy) mod p in the same encoding.
 */
public class DhMaterial implements Destroyable {

	private static final String DH = "DH";

	private final DHParameterSpec parameters;

	private final int length;

	private volatile KeyPair keyPair;

	public DhMaterial(final DHParameterSpec parameters) {
		if (parameters == null) {
			throw new IllegalArgumentException("null DH parameters");
		}
		this.parameters = parameters;
		this.length = (parameters.getP().bitLength() + 7) / 8;
		try {
			final KeyPairGenerator generator = SunObjects.getKeyPairGeneratorInstance(DH);
			generator.initialize(parameters);
			this.keyPair = generator.generateKeyPair();
		}
		catch (final GeneralSecurityException e) {
			throw new PrimusProviderException(e);
		}
	}

	public byte[] getMaterial() {
		final KeyPair keyPair = checkDestroyed();
		return toFixedLength(((DHPublicKey) keyPair.getPublic()).getY(), length);
	}

	public byte[] getSecret(final byte[] peerMaterial) {
		final KeyPair keyPair = checkDestroyed();
		if (peerMaterial == null || peerMaterial.length == 0) {
			throw new PrimusProviderException("no peer DH material");
		}
		try {
			final PublicKey peer = SunObjects.getKeyFactoryInstance(DH).generatePublic(
					new DHPublicKeySpec(new BigInteger(1, peerMaterial), parameters.getP(), parameters.getG()));
			final KeyAgreement agreement = SunObjects.getKeyAgreementInstance(DH);
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(peer, true);
			final byte[] secret = agreement.generateSecret();
			final byte[] fixed = toFixedLength(new BigInteger(1, secret), length);
			Credentials.clear(secret);
			return fixed;
		}
		catch (final GeneralSecurityException | IllegalStateException e) {
			throw new PrimusProviderException(e);
		}
	}

	/**
	 * Drops the key pair; the JDK keys themselves cannot be wiped.
	 */
	@Override
	public void destroy() {
		keyPair = null;
	}

	@Override
	public boolean isDestroyed() {
		return keyPair == null;
	}

	private KeyPair checkDestroyed() {
		final KeyPair keyPair = this.keyPair;
		if (keyPair == null) {
			throw new IllegalStateException("DH material destroyed");
		}
		return keyPair;
	}

	/**
	 * Unsigned big-endian, left-padded with zeros to length bytes.
	 */
	static byte[] toFixedLength(final BigInteger value, final int length) {
		byte[] b = value.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			b = Arrays.copyOfRange(b, 1, b.length);
		}
		if (b.length >= length) {
			return b;
		}
		final byte[] padded = new byte[length];
		System.arraycopy(b, 0, padded, length - b.length, b.length);
		return padded;
	}
}
