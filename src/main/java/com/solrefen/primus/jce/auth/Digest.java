package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.spi0.SunObjects;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * Software digests of the login and of the blinding and encoding helpers; none of them uses the
 * HSM.
 */
public class Digest {

	private static final String SHA_256 = "SHA-256";

	private Digest() {
	}

	/**
	 * SHA-256 of the input.
	 */
	public static byte[] hash(final byte[] bytes) {
		return hash256(bytes);
	}

	/**
	 * A single SHA-256 of the input.
	 */
	public static byte[] hash256(final byte[] bytes) {
		return hash256(new byte[][] { bytes });
	}

	/**
	 * A single SHA-256 over the parts in order, as if concatenated. Null parts are skipped.
	 */
	public static byte[] hash256(final byte[][] parts) {
		final MessageDigest md = SunObjects.getMessageDigestInstanceHard(SHA_256);
		if (parts != null) {
			for (final byte[] part : parts) {
				if (part != null) {
					md.update(part);
				}
			}
		}
		return md.digest();
	}

	/**
	 * RIPEMD-160 of the SHA-256 of the input (20 bytes), the "hash160" of Bitcoin and BIP-32.
	 */
	public static byte[] hash160(final byte[] bytes) {
		final byte[] sha = hash256(bytes);
		final RIPEMD160Digest ripemd = new RIPEMD160Digest();
		ripemd.update(sha, 0, sha.length);
		final byte[] out = new byte[ripemd.getDigestSize()];
		ripemd.doFinal(out, 0);
		return out;
	}
}
