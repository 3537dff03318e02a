/*
 * Generates one EC key pair in the constructor and keeps it until destroy. getMaterial and
 * getSecret both reach the pair only through checkDestroyed, so either throws
 * IllegalStateException once destroy has run. Peer material is decoded onto this pair's own curve
 * parameters, so both ends must use the same curve.
 */
package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.ECHelper;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;
import javax.security.auth.Destroyable;

/**
 * The ECDH counterpart of DhMaterial: an ephemeral key pair on a named curve, done in software.
 * <p>
 * Computed: material is the uncompressed point 04 || x || y, each coordinate of the curve's field
 * length; the secret is the x coordinate of the shared point, of the same length.
 */
public class EcDhMaterial implements Destroyable {

	private final int length;

	private volatile KeyPair keyPair;

	public EcDhMaterial(final String curveName) {
		if (curveName == null) {
			throw new IllegalArgumentException("null curve name");
		}
		try {
			final KeyPairGenerator generator = SunObjects.getKeyPairGeneratorInstance("EC");
			generator.initialize(new ECGenParameterSpec(curveName));
			this.keyPair = generator.generateKeyPair();
		}
		catch (final GeneralSecurityException e) {
			throw new PrimusProviderException(e);
		}
		// Computed after generation because the field size is read from the generated public key's
		// parameters; a 256-bit field gives (256 + 7) / 8 = 32, so material is 1 + 2 * 32 = 65
		// bytes.
		this.length = (params(keyPair).getCurve().getField().getFieldSize() + 7) / 8;
	}

	public byte[] getMaterial() {
		// One read of the volatile field, so a destroy on another thread cannot null the pair
		// between the check and its use below.
		final KeyPair keyPair = checkDestroyed();
		final ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
		// Padding each coordinate on the left keeps x and y at fixed offsets even when a
		// coordinate has leading zero bytes that BigInteger would drop.
		final byte[] x = DhMaterial.toFixedLength(w.getAffineX(), length);
		final byte[] y = DhMaterial.toFixedLength(w.getAffineY(), length);
		final byte[] material = new byte[1 + 2 * length];
		material[0] = 0x04;
		System.arraycopy(x, 0, material, 1, length);
		System.arraycopy(y, 0, material, 1 + length, length);
		return material;
	}

	public byte[] getSecret(final byte[] peerMaterial) {
		final KeyPair keyPair = checkDestroyed();
		if (peerMaterial == null || peerMaterial.length == 0) {
			throw new PrimusProviderException("no peer ECDH material");
		}
		try {
			final PublicKey peer = SunObjects.getKeyFactoryInstance("EC").generatePublic(
					new ECPublicKeySpec(ECHelper.decode(peerMaterial), params(keyPair)));
			final KeyAgreement agreement = SunObjects.getKeyAgreementInstance("ECDH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(peer, true);
			// Returned exactly as the JCE agreement produces it, without the re-encoding to a
			// fixed length that DhMaterial applies.
			return agreement.generateSecret();
		}
		catch (final GeneralSecurityException | IllegalArgumentException | IllegalStateException e) {
			// Malformed peer points from decoding and agreement state errors surface as
			// PrimusProviderException, like the JCE failures.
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
			throw new IllegalStateException("ECDH material destroyed");
		}
		return keyPair;
	}

	private static ECParameterSpec params(final KeyPair keyPair) {
		return ((ECPublicKey) keyPair.getPublic()).getParams();
	}
}
