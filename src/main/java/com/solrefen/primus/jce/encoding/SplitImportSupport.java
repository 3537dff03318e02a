/*
 * Builds JCA secret keys from hex strings or byte components. AES keys take the decoded bytes
 * unchecked. Triple-DES input must be 8-byte components, joined with Concat.cat into the 24-byte
 * DESede form; a two-component key reuses the first component as the third.
 */
package com.solrefen.primus.jce.encoding;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SplitImportSupport {

	public static final int DEFAULT_NUMBER_OF_SPLIT_COMPONENTS = 3;

	public static SecretKey aes(String hexbytes) {
		if (hexbytes == null) {
			throw new IllegalArgumentException("null input");
		}
		byte[] bytes = HexBytesEncoding.decodeCompact(hexbytes);
		assert bytes != null;
		return new SecretKeySpec(bytes, "AES");
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static SecretKey tdea(String hexbytes) {
		if (hexbytes == null) {
			throw new IllegalArgumentException("null input");
		}
		byte[] bytes = HexBytesEncoding.decodeCompact(hexbytes);
		assert bytes != null;
		// Example: 32 hex digits decode to 16 bytes, split into K1 and K2 and joined as K1|K2|K1.
		// 48 digits decode to 24 bytes, split into three parts, which are checked again and
		// rejoined.
		if (bytes.length == 16) {
			return tdea(Arrays.copyOfRange(bytes, 0, 8), Arrays.copyOfRange(bytes, 8, 16));
		}
		if (bytes.length == 24) {
			return tdea(Arrays.copyOfRange(bytes, 0, 8), Arrays.copyOfRange(bytes, 8, 16), Arrays.copyOfRange(bytes, 16, 24));
		}
		throw new IllegalArgumentException("16 or 24 bytes input expected instead of " + bytes.length);
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static SecretKey tdea(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("null input");
		}
		// Only the full 24-byte form is taken here; 16-byte input must come through the string or
		// two-array overloads.
		if (bytes.length != 24) {
			throw new IllegalArgumentException("unexpected input length (" + bytes.length + " instead of " + 24 + ")");
		}
		return new SecretKeySpec(bytes, "DESede");
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static SecretKey tdea(byte[] bytes1, byte[] bytes2, byte[] bytes3) {
		if (bytes1 == null) {
			throw new IllegalArgumentException("null input");
		}
		if (bytes1.length != 8) {
			throw new IllegalArgumentException("unexpected input length (" + bytes1.length + " instead of " + 8 + ")");
		}
		if (bytes2 == null) {
			throw new IllegalArgumentException("null input");
		}
		if (bytes2.length != 8) {
			throw new IllegalArgumentException("unexpected input length (" + bytes2.length + " instead of " + 8 + ")");
		}
		if (bytes3 == null) {
			throw new IllegalArgumentException("null input");
		}
		if (bytes3.length != 8) {
			throw new IllegalArgumentException("unexpected input length (" + bytes3.length + " instead of " + 8 + ")");
		}
		return tdea(Concat.cat(bytes1, bytes2, bytes3));
	}

	@SuppressWarnings("SpellCheckingInspection")
	static SecretKey tdea(byte[] bytes1, byte[] bytes2) {
		return tdea(bytes1, bytes2, bytes1);
	}

}
