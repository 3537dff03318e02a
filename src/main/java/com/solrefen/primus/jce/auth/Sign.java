package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CHAP signatures of the login: the client's response, the server's authentication and the
 * session key signature. Both ends compute them the same way here, and compare them.
 * <p>
 * Computed: HMAC-SHA256 keyed with the shared secret over magic || serverSalt || clientSalt
 * (32 bytes).
 */
public class Sign {

	private static final String HMAC_SHA256 = "HmacSHA256";

	private Sign() {
	}

	public static byte[] sign(final byte[] sharedSecret, final byte[] magic, final byte[] serverSalt, final byte[] clientSalt) {
		if (sharedSecret == null || sharedSecret.length == 0) {
			throw new PrimusProviderException("no shared secret");
		}
		final Mac mac = SunObjects.getMacInstanceHard(HMAC_SHA256);
		try {
			mac.init(new SecretKeySpec(sharedSecret, HMAC_SHA256));
		}
		catch (final InvalidKeyException e) {
			throw new PrimusProviderException(e);
		}
		// Null parts are left out, like empty ones.
		for (final byte[] part : new byte[][] { magic, serverSalt, clientSalt }) {
			if (part != null) {
				mac.update(part);
			}
		}
		return mac.doFinal();
	}
}
