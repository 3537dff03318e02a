/*
 * Defines the MAC algorithms known to the command layer as int constants, each the hash of a
 * CommandId built from a canonical name, alternative names and OIDs, an HsmMethods value and that
 * value's name. Every constant is built against one shared CommandIdRegistry, which the static
 * lookups query to map hashes to names and names to constants, and to list the commands.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.util.Collection;

public class HmacAlgorithms {
	/**
	 * Must be declared before the constants: static fields initialise in textual order, so a
	 * constant placed above it would receive a null registry.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry(0);

	/**
	 * Each OID is listed both bare and with an OID. prefix, so both spellings are among the
	 * alternative names.
	 */
	public static final int HMAC_SHA1_160 = new CommandId("HMAC-SHA-1-160", new String[] { "HMACSHA1", "1.2.840.113549.2.7", "OID.1.2.840.113549.2.7", "1.3.6.1.5.5.8.1.2", "OID.1.3.6.1.5.5.8.1.2" }, HsmMethods.metSha1160Hmac, "metSha1160Hmac", registry).getHash();
	public static final int HMAC_SHA2_224 = new CommandId("HMAC-SHA-2-224", new String[] { "HMACSHA224", "1.2.840.113549.2.8", "OID.1.2.840.113549.2.8" }, HsmMethods.metSha2224Hmac, "metSha2224Hmac", registry).getHash();
	public static final int HMAC_SHA2_256 = new CommandId("HMAC-SHA-2-256", new String[] { "HMACSHA256", "1.2.840.113549.2.9", "OID.1.2.840.113549.2.9", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1" }, HsmMethods.metSha2256Hmac, "metSha2256Hmac", registry).getHash();
	public static final int HMAC_SHA2_384 = new CommandId("HMAC-SHA-2-384", new String[] { "HMACSHA384", "1.2.840.113549.2.10", "OID.1.2.840.113549.2.10" }, HsmMethods.metSha2384Hmac, "metSha2384Hmac", registry).getHash();
	public static final int HMAC_SHA2_512 = new CommandId("HMAC-SHA-2-512", new String[] { "HMACSHA512", "1.2.840.113549.2.11", "OID.1.2.840.113549.2.11" }, HsmMethods.metSha2512Hmac, "metSha2512Hmac", registry).getHash();
	/**
	 * SHA-3 names are given both with and without the hyphen before the length.
	 */
	public static final int HMAC_SHA3_224 = new CommandId("HMAC-SHA-3-224", new String[] { "HMACSHA3-224", "HMACSHA3224", "2.16.840.1.101.3.4.2.13", "OID.2.16.840.1.101.3.4.2.13" }, HsmMethods.metSha3224Hmac, "metSha3224Hmac", registry).getHash();
	public static final int HMAC_SHA3_256 = new CommandId("HMAC-SHA-3-256", new String[] { "HMACSHA3-256", "HMACSHA3256", "2.16.840.1.101.3.4.2.14", "OID.2.16.840.1.101.3.4.2.14" }, HsmMethods.metSha3256Hmac, "metSha3256Hmac", registry).getHash();
	public static final int HMAC_SHA3_384 = new CommandId("HMAC-SHA-3-384", new String[] { "HMACSHA3-384", "HMACSHA3384", "2.16.840.1.101.3.4.2.15", "OID.2.16.840.1.101.3.4.2.15" }, HsmMethods.metSha3384Hmac, "metSha3384Hmac", registry).getHash();
	public static final int HMAC_SHA3_512 = new CommandId("HMAC-SHA-3-512", new String[] { "HMACSHA3-512", "HMACSHA3512", "2.16.840.1.101.3.4.2.16", "OID.2.16.840.1.101.3.4.2.16" }, HsmMethods.metSha3512Hmac, "metSha3512Hmac", registry).getHash();
	/**
	 * The CMAC and GMAC entries carry a single alternative name and no OID.
	 */
	public static final int HMAC_AES_CMAC = new CommandId("HMAC-AES-CMAC", new String[] { "AES-CMAC" }, HsmMethods.metAesCmac, "metAesCmac", registry).getHash();
	public static final int HMAC_AES_GMAC = new CommandId("HMAC-AES-GMAC", new String[] { "AES-GMAC" }, HsmMethods.metAesGmac, "metAesGmac", registry).getHash();
	public static final int HMAC_CAMELLIA_CMAC = new CommandId("HMAC-CAMELLIA-CMAC", new String[] { "CAMELLIA-CMAC" }, HsmMethods.metCamelliaCmac, "metCamelliaCmac", registry).getHash();
	public static final int HMAC_CAMELLIA_GMAC = new CommandId("HMAC-CAMELLIA-GMAC", new String[] { "CAMELLIA-GMAC" }, HsmMethods.metCamelliaGmac, "metCamelliaGmac", registry).getHash();

	/**
	 * Built with the constructor that takes no array of alternative names.
	 */
	public static final int POLY1305 = new CommandId("POLY1305", HsmMethods.metPoly1305, "metPoly1305", registry).getHash();

	/**
	 * Maps a constant back to its registered name by asking the shared registry.
	 */
	public static String getName(int hash) {
		return registry.getName(hash);
	}

	/**
	 * Inverse of getName; how an unknown name is answered is decided by the registry.
	 */
	public static int getConstant(String name) {
		return registry.getConstant(name);
	}

	/**
	 * Whatever commands the shared registry holds.
	 */
	public static Collection<CommandId> getCommands() {
		return registry.getCommands();
	}

}
