/*
 * Supplies fixed default algorithm names, one per primitive type: key generation, key pairs, MAC,
 * digest and signature.
 */
package com.solrefen.primus.jce.spi0;

public class PrimitivesDefaults {

	public static String keyGeneratorDefaultAlgorithm() {

		return "AES";
	}

	public static String keyPairGeneratorDefaultAlgorithm() {

		return "EC";
	}

	public static String macDefaultAlgorithm() {

		return "HMACSHA256";
	}

	public static String messageDigestDefaultAlgorithm() {

		return "SHA-256";
	}

	public static String signatureDefaultAlgorithm() {

		return "SHA256withECDSA";
	}

}
