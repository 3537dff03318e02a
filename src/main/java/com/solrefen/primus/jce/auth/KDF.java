package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.ies.KDf;

import java.security.NoSuchAlgorithmException;

/**
 * The NIST SP 800-108 counter mode KDF (HMAC-SHA256) of the login's session key; a front for
 * KDf.
 */
public class KDF {

	private KDF() {
	}

	public static byte[] SP800_108_CTR_KDF(final byte[] secret, final byte[] salt, final int length) {
		try {
			return KDf.getSp800108CtrKdfInstance(secret, salt).getBytesX(length);
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
