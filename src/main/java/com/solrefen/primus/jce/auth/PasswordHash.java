package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.encoding.StringEncoding;

/**
 * The password hash of the login secret, of key passwords and of proxy passwords, and the digest
 * of the login's DH secret. Client and HSM stand-in both compute it here.
 * <p>
 * Computed: SHA-256 over the UTF-8 bytes of the password (32 bytes); a byte array is hashed as
 * is. A null password gives null.
 */
public class PasswordHash {

	private PasswordHash() {
	}

	public static byte[] getPasswordHash(final char[] password) {
		if (password == null) {
			return null;
		}
		final byte[] encoded = StringEncoding.encodeChars(password);
		try {
			return getPasswordHash(encoded);
		}
		finally {
			Credentials.clear(encoded);
		}
	}

	public static byte[] getPasswordHash(final String password) {
		if (password == null) {
			return null;
		}
		final byte[] encoded = StringEncoding.encode(password);
		try {
			return getPasswordHash(encoded);
		}
		finally {
			Credentials.clear(encoded);
		}
	}

	public static byte[] getPasswordHash(final byte[] password) {
		if (password == null) {
			return null;
		}
		return Digest.hash256(password);
	}
}
