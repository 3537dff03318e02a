package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.util.Collection;

/**
 * Registers each message digest under a canonical JCE name with its aliases and OIDs. The values
 * are the KeyAlgorithmTypes codes, since the digest is sent as KEYALGORITHMTYPE_INT32; the public
 * constants are the registry hashes, which equal these codes.
 */
public class DigestAlgorithms {
	/**
	 * Filled by the static initializers below; the static lookups only run after class
	 * initialization, so they always see every entry.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry(0);

	/**
	 * Each OID appears bare and with the "OID." prefix so both spellings resolve.
	 */
	public static final int SHA1 = new CommandId("SHA-1", new String[] { "SHA1", "SHA", "1.3.14.3.2.26", "OID.1.3.14.3.2.26" }, KeyAlgorithmTypes.SHA1, "algSha1", registry).getHash();
	public static final int SHA224 = new CommandId("SHA-224", new String[] { "SHA224", "2.16.840.1.101.3.4.2.4", "OID.2.16.840.1.101.3.4.2.4" }, KeyAlgorithmTypes.SHA224, "algSha224", registry).getHash();
	public static final int SHA256 = new CommandId("SHA-256", new String[] { "SHA256", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1" }, KeyAlgorithmTypes.SHA256, "algSha256", registry).getHash();
	public static final int SHA384 = new CommandId("SHA-384", new String[] { "SHA384", "2.16.840.1.101.3.4.2.2", "OID.2.16.840.1.101.3.4.2.2" }, KeyAlgorithmTypes.SHA384, "algSha384", registry).getHash();
	public static final int SHA512 = new CommandId("SHA-512", new String[] { "SHA512", "2.16.840.1.101.3.4.2.3", "OID.2.16.840.1.101.3.4.2.3" }, KeyAlgorithmTypes.SHA512, "algSha512", registry).getHash();
	/**
	 * SHA-3 names are listed with and without the hyphen, e.g. SHA3-224 and SHA3224.
	 */
	public static final int SHA3224 = new CommandId("SHA3-224", new String[] { "SHA3224", "2.16.840.1.101.3.4.2.7", "OID.2.16.840.1.101.3.4.2.7" }, KeyAlgorithmTypes.SHA3224, "algSha3224", registry).getHash();
	public static final int SHA3256 = new CommandId("SHA3-256", new String[] { "SHA3256", "2.16.840.1.101.3.4.2.8", "OID.2.16.840.1.101.3.4.2.8" }, KeyAlgorithmTypes.SHA3256, "algSha3256", registry).getHash();
	public static final int SHA3384 = new CommandId("SHA3-384", new String[] { "SHA3384", "2.16.840.1.101.3.4.2.9", "OID.2.16.840.1.101.3.4.2.9" }, KeyAlgorithmTypes.SHA3384, "algSha3384", registry).getHash();
	public static final int SHA3512 = new CommandId("SHA3-512", new String[] { "SHA3512", "2.16.840.1.101.3.4.2.10", "OID.2.16.840.1.101.3.4.2.10" }, KeyAlgorithmTypes.SHA3512, "algSha3512", registry).getHash();
	/**
	 * The original Keccak padding has no OID; its entries carry the unhyphenated name only.
	 */
	public static final int KECCAK224 = new CommandId("KECCAK-224", new String[] { "KECCAK224" }, KeyAlgorithmTypes.KECCAK224, "algKeccak224", registry).getHash();
	public static final int KECCAK256 = new CommandId("KECCAK-256", new String[] { "KECCAK256" }, KeyAlgorithmTypes.KECCAK256, "algKeccak256", registry).getHash();
	public static final int KECCAK384 = new CommandId("KECCAK-384", new String[] { "KECCAK384" }, KeyAlgorithmTypes.KECCAK384, "algKeccak384", registry).getHash();
	public static final int KECCAK512 = new CommandId("KECCAK-512", new String[] { "KECCAK512" }, KeyAlgorithmTypes.KECCAK512, "algKeccak512", registry).getHash();

	/**
	 * The extendable-output functions have no public constant. Their canonical names must stay
	 * "SHAKE" followed by the default output size in bits, which PrimusMessageDigestSpi parses.
	 */
	static {
		new CommandId("SHAKE128", new String[] { "2.16.840.1.101.3.4.2.11", "OID.2.16.840.1.101.3.4.2.11" }, KeyAlgorithmTypes.SHAKE128, "algShake128", registry);
		new CommandId("SHAKE256", new String[] { "2.16.840.1.101.3.4.2.12", "OID.2.16.840.1.101.3.4.2.12" }, KeyAlgorithmTypes.SHAKE256, "algShake256", registry);
	}

	/**
	 * @return the registry code for a canonical name or alias, -1 if unknown.
	 */
	public static int getConstant(String name) {
		return registry.getConstant(name);
	}

	public static Collection<CommandId> getCommands() {
		return registry.getCommands();
	}

}
