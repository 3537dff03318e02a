/*
 * blindChars and unblindChars are inverses built on cipher, which derives the AES key again on
 * every call. Both pad or unpad the UTF-8 password and wipe every intermediate byte array in
 * finally, on success and on failure alike. A blinded value unblinds only where cipher obtains a
 * private key with the same encoding, because the AES key is derived from that encoding.
 */
package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password blinding in the format shared with the PKCS#11 side: compact hex, without prefix, of
 * nonce (12 bytes) || AES-256-GCM ciphertext || tag (16 bytes). The plaintext is the UTF-8
 * password followed by 0x80 and zeros up to a multiple of 20 bytes, so passwords of up to 19
 * bytes blind to 96 characters. The AES key is the SP 800-108 KDF of the encoded series blinding
 * RSA private key, with this class's name as label.
 */
public class PassPhraseBlindingP11 {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int KEY_LENGTH = 32;
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_LENGTH = 16;
	private static final int PADDING_BLOCK = 20;
	private static final byte PADDING_MARK = (byte) 0x80;
	private static final String KDF_LABEL = PassPhraseBlindingP11.class.getName();

	private PassPhraseBlindingP11() {
	}

	public static char[] blindChars(final char[] password) {
		if (password == null) {
			return null;
		}
		byte[] encoded = null;
		byte[] padded = null;
		byte[] blinded = null;
		try {
			encoded = StringEncoding.encodeChars(password);
			// There is always room for the mark: 5 bytes round up to 20, 19 bytes to 20, and
			// exactly 20 bytes to 40, which adds a whole block.
			final int length = (encoded.length / PADDING_BLOCK + 1) * PADDING_BLOCK;
			padded = Arrays.copyOf(encoded, length);
			// copyOf has already zero-filled the tail; the mark lets unblinding tell padding from
			// zero bytes that end the password itself.
			padded[encoded.length] = PADDING_MARK;
			final byte[] nonce = new byte[NONCE_LENGTH];
			// A fresh nonce per call makes the same password blind differently each time, and GCM
			// requires a nonce that is not reused under one key.
			new SecureRandom().nextBytes(nonce);
			final byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(padded);
			// sealed is the padded length plus the 16-byte tag, so a 39-byte password gives 40 +
			// 16 + 12 = 68 bytes, or 136 hex characters.
			blinded = new byte[NONCE_LENGTH + sealed.length];
			System.arraycopy(nonce, 0, blinded, 0, NONCE_LENGTH);
			System.arraycopy(sealed, 0, blinded, NONCE_LENGTH, sealed.length);
			return HexBytesEncoding.encodeCompactChars(blinded);
		}
		catch (final GeneralSecurityException e) {
			throw new PrimusProviderException(e);
		}
		finally {
			Credentials.clear(encoded);
			Credentials.clear(padded);
			Credentials.clear(blinded);
		}
	}

	/**
	 * Anything not blinded in this format, including a wrong key, throws PrimusProviderException.
	 */
	public static char[] unblindChars(final char[] blinded) {
		if (blinded == null) {
			return null;
		}
		byte[] bytes = null;
		byte[] padded = null;
		byte[] encoded = null;
		try {
			bytes = HexBytesEncoding.decodeCompactChars(blinded);
			// blindChars always produces at least 12 + 16 + 20 = 48 bytes with a ciphertext length
			// that is a whole number of blocks, so anything else is rejected before a key is
			// derived.
			if (bytes.length < NONCE_LENGTH + TAG_LENGTH + PADDING_BLOCK
					|| (bytes.length - NONCE_LENGTH - TAG_LENGTH) % PADDING_BLOCK != 0) {
				throw new PrimusProviderException("wrong blinded format");
			}
			// The first 12 bytes are the nonce; GCM checks the tag in doFinal, so a wrong key or
			// altered text throws here.
			padded = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, NONCE_LENGTH))
					.doFinal(bytes, NONCE_LENGTH, bytes.length - NONCE_LENGTH);
			int end = padded.length;
			// For "abc" the plaintext is 61 62 63 80 followed by zeros: end stops at 4, the mark
			// sits at index 3, and the first 3 bytes are kept.
			while (end > 0 && padded[end - 1] == 0) {
				end--;
			}
			if (end == 0 || padded[end - 1] != PADDING_MARK) {
				throw new PrimusProviderException("wrong blinded padding");
			}
			encoded = Arrays.copyOf(padded, end - 1);
			return StringEncoding.decodeChars(encoded);
		}
		catch (final GeneralSecurityException | RuntimeException e) {
			// Rethrowing this class's own exceptions unchanged keeps their messages; other
			// failures, including hex decoding errors, are wrapped.
			throw e instanceof PrimusProviderException ? (PrimusProviderException) e : new PrimusProviderException(e);
		}
		finally {
			Credentials.clear(bytes);
			Credentials.clear(padded);
			Credentials.clear(encoded);
		}
	}

	private static Cipher cipher(final int mode, final byte[] nonce) throws GeneralSecurityException {
		final PrivateKey privateKey = PassPhraseBlinding.getPassPhraseBlindingRsaKeyPair(
				SeriesSpecific.getPassPhraseBlindingRsaKeyPairParameters()).getPrivate();
		if (privateKey == null || privateKey.getEncoded() == null) {
			throw new PrimusProviderException("no blinding key");
		}
		final byte[] material = privateKey.getEncoded();
		// The label is the fully qualified class name, so moving or renaming this class changes
		// the AES key and earlier blinded values no longer unblind.
		final byte[] key = KDF.SP800_108_CTR_KDF(material, KDF_LABEL.getBytes(StandardCharsets.UTF_8), KEY_LENGTH);
		try {
			final Cipher cipher = SunObjects.getCipherInstanceHard(CIPHER);
			// GCMParameterSpec takes the tag length in bits: 8 * 16 = 128.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(8 * TAG_LENGTH, nonce));
			return cipher;
		}
		finally {
			// The derived key and the key encoding are wiped only after init has consumed them.
			Credentials.clear(material);
			Credentials.clear(key);
		}
	}
}
