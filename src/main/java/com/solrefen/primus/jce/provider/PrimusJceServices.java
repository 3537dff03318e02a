/*
 * Fills a java.security.Provider with JCA service entries. enumerateSpis walks the command lists
 * of the signature, cipher, digest and HMAC classes and the static name tables here, section by
 * section per primitive. registerAlgorithm writes "Primitive.Name" mapped to an SPI class name,
 * and registerAlias writes "Alg.Alias.Primitive.Alias" mapped to a name; both end in providerPut.
 * Instance flags, read from PrimusJceConfiguration when an instance is built, switch groups of
 * services on or off. Two nested subclasses reuse the same walk: one registers generated
 * per-algorithm class names, and one prints a shell script that writes those classes.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.pqc.SignatureAlgorithmsPqc;
import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.spi.PrimusAlgorithmParameterGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusAlgorithmParametersSpi;
import com.solrefen.primus.jce.spi.PrimusCipherSpi;
import com.solrefen.primus.jce.spi.PrimusKeyAgreementSpi;
import com.solrefen.primus.jce.spi.PrimusKeyFactorySpi;
import com.solrefen.primus.jce.spi.PrimusKeyGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyManagerKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusLocalSecureRandomSpi;
import com.solrefen.primus.jce.spi.PrimusMacSpi;
import com.solrefen.primus.jce.spi.PrimusMessageDigestSpi;
import com.solrefen.primus.jce.spi.PrimusSecretKeyFactorySpi;
import com.solrefen.primus.jce.spi.PrimusSecureRandomSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi.PrimusTrustManagerKeyStoreSpi;
import com.solrefen.primus.jce.spi2.CipherAlgorithms;
import com.solrefen.primus.jce.spi2.CipherAlgorithmsX;
import com.solrefen.primus.jce.spi2.DeterministicSignature;
import com.solrefen.primus.jce.spi2.DigestAlgorithms;
import com.solrefen.primus.jce.spi2.HmacAlgorithms;
import com.solrefen.primus.jce.spi2.SignatureAlgorithms;
import com.solrefen.primus.jce.spi2.SignatureAlgorithmsX;

import java.io.PrintStream;
import java.security.Provider;
import java.util.regex.Pattern;

/**
 * Register Primus JCE SPIs/services. Used by PrimusProvider to register them
 * with the standard JCA framework.
 */

public class PrimusJceServices {

	/**
	 * Read once at class load. In the one-argument registerSpis it chooses between plain
	 * registration and the subclass that registers generated per-algorithm class names.
	 */
	private static final boolean useExplicitSpiClasses = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.useExplicitSpiClasses",
					false);

	// is the platform configured for S or X?
	@SuppressWarnings("unused")
	private static final boolean xFeaturesForSDefault = true;
	/**
	 * When true, which is the default, enableNewXFeatures returns true even on S, so the
	 * X-dependent defaults below are on for both series. Setting it false makes those defaults
	 * follow the platform.
	 */
	private static final boolean xFeaturesForS = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.xFeaturesForS",
					xFeaturesForSDefault);

	// should we enable new features that are more dependent on the X (i.e. on
	// the product being able to store larger keys)?
	public static boolean enableNewXFeatures() {
		// False only when the configuration turns xFeaturesForS off and SeriesSpecific reports the
		// S series. Each instance's field initializer calls this again, so the platform is checked
		// at every construction.
		return xFeaturesForS || !SeriesSpecific.getIsS();
	}

	// flags for enabling and disabling parts of Primus JCE

	// most features depend on whether we are using X or S
	private final boolean enableNewFeaturesOfXDefault = enableNewXFeatures();

	// some features are always enabled by default
	@SuppressWarnings("unused")
	private final boolean haveEccDefault = enableNewFeaturesOfXDefault;
	/**
	 * Each flag below follows this pattern: a ...Default value is the fallback for a configuration
	 * lookup keyed "PrimusJceServices." plus the flag's name. The lookups run in declaration order
	 * at each construction, after enableNewFeaturesOfXDefault, which is declared first. haveEcc
	 * removes the EC key pair generator, EC key factory and ECDH, and together with havePssSha1 it
	 * decides whether the X signature list is registered.
	 */
	private final boolean haveEcc = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveEcc", haveEccDefault);

	@SuppressWarnings("unused")
	private final boolean haveSecureRandomDefault = true;
	/**
	 * Gates the "Primus" SecureRandom entry, which is independent of the "Local" one; both can be
	 * registered.
	 */
	private final boolean haveSecureRandom = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveSecureRandom",
					haveSecureRandomDefault);

	@SuppressWarnings("unused")
	private final boolean haveLocalSecureRandomDefault = true;
	/**
	 * Gates the "Local" SecureRandom entry.
	 */
	private final boolean haveLocalSecureRandom = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveLocalSecureRandom",
					haveLocalSecureRandomDefault);

	// some features are enabled only for X by default
	@SuppressWarnings("unused")
	private final boolean haveKeyFactoryForImportExportDefault = enableNewFeaturesOfXDefault;
	/**
	 * Gates the whole KeyFactory section: symmetric, UNSPECIFIED, asymmetric and, with haveMac,
	 * HMAC key factories.
	 */
	private final boolean haveKeyFactoryForImportExport = PrimusJceConfiguration
			.getBooleanProperty(
					"PrimusJceServices.haveKeyFactoryForImportExport",
					haveKeyFactoryForImportExportDefault);

	@SuppressWarnings("unused")
	private final boolean haveImportExportKeyStoreDefault = enableNewFeaturesOfXDefault;
	/**
	 * Adds the two import/export KeyStore types next to the two KeyStore types that are always
	 * registered.
	 */
	private final boolean haveImportExportKeyStore = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveImportExportKeyStore",
					haveImportExportKeyStoreDefault);

	@SuppressWarnings("unused")
	private final boolean haveTrustManagerKeyStoreDefault = enableNewFeaturesOfXDefault;
	/**
	 * Registers the trust manager KeyStore type, backed by its own SPI class.
	 */
	private final boolean haveTrustManagerKeyStore = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveTrustManagerKeyStore",
					haveTrustManagerKeyStoreDefault);

	@SuppressWarnings("unused")
	private final boolean haveKeyManagerKeyStoreDefault = enableNewFeaturesOfXDefault;
	/**
	 * Registers the key manager KeyStore type, backed by its own SPI class.
	 */
	private final boolean haveKeyManagerKeyStore = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveKeyManagerKeyStore",
					haveKeyManagerKeyStoreDefault);

	@SuppressWarnings("unused")
	private final boolean haveMessageDigestDefault = enableNewFeaturesOfXDefault;
	/**
	 * Gates every MessageDigest entry from DigestAlgorithms.
	 */
	private final boolean haveMessageDigest = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveMessageDigest",
					haveMessageDigestDefault);

	@SuppressWarnings("unused")
	private final boolean haveMacDefault = enableNewFeaturesOfXDefault;
	/**
	 * Used three times: HMAC names as KeyGenerators, HMAC names as KeyFactories inside the key
	 * factory section, and every Mac entry from HmacAlgorithms.
	 */
	private final boolean haveMac = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveMac", haveMacDefault);

	private final boolean haveKdfDefault = enableNewFeaturesOfXDefault;
	/**
	 * Gates the single SecretKeyFactory entry, "KDF".
	 */
	private final boolean haveKdf = PrimusJceConfiguration.getBooleanProperty(
			"PrimusJceServices.haveKdf", haveKdfDefault);

	private final boolean haveIssDefault = enableNewFeaturesOfXDefault;
	/**
	 * Gates the ISS key pair generator, with its ISS_KERL alias, and the ISS key factory.
	 */
	private final boolean haveIss = PrimusJceConfiguration.getBooleanProperty(
			"PrimusJceServices.haveIss", haveIssDefault);

	@SuppressWarnings("unused")
	private final boolean haveOaepSha1Default = enableNewFeaturesOfXDefault;
	/**
	 * Only filters the name "RSApaddingOAEPwithSHA1" out of the X cipher list; it has no effect on
	 * the base cipher list or on AlgorithmParameters.OAEP.
	 */
	private final boolean haveOaepSha1 = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveOaepSha1",
					haveOaepSha1Default);

	@SuppressWarnings("unused")
	private final boolean havePssSha1Default = enableNewFeaturesOfXDefault;
	/**
	 * Read only in the condition that admits SignatureAlgorithmsX. It does not filter individual
	 * names, so when it is true the whole X list is registered even without haveEcc.
	 */
	private final boolean havePssSha1 = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.havePssSha1",
					havePssSha1Default);

	private final boolean havePssDefault = true;
	/**
	 * Defaults to true on every platform. When false, any base or X signature whose name contains
	 * an equivalent of "PSS" is skipped before registration, which also drops its aliases and
	 * deterministic variants. The post-quantum list is not filtered by this flag.
	 */
	private final boolean havePss = PrimusJceConfiguration.getBooleanProperty(
			"PrimusJceServices.havePss", havePssDefault);

	@SuppressWarnings("unused")
	private final boolean haveChaCha20Default = enableNewFeaturesOfXDefault;
	/**
	 * Filters "ChaCha20" out of the X cipher list, the KeyGenerator section and the symmetric
	 * KeyFactory section.
	 */
	private final boolean haveChaCha20 = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveChaCha20",
					haveChaCha20Default);

	@SuppressWarnings("unused")
	private final boolean haveBlsDefault = enableNewFeaturesOfXDefault;
	/**
	 * Removes the BLS key pair generator and key factory.
	 */
	private final boolean haveBls = PrimusJceConfiguration.getBooleanProperty(
			"PrimusJceServices.haveBls", haveBlsDefault);

	@SuppressWarnings("unused")
	private final boolean haveDeterminsticSignaturesDefault = true;
	/**
	 * Enables the deterministic names that DeterministicSignature.deterministicNamesOf derives
	 * from base and X signature names and their aliases.
	 */
	private final boolean haveDeterminsticSignatures = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveDeterminsticSignatures",
					haveDeterminsticSignaturesDefault);

	// enabled unless explicitly switched off
	private final boolean haveUnspecifiedKeyFactory = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveUnspecifiedKeyFactory",
					true);

	@SuppressWarnings("unused")
	private final boolean haveDilithiumDefault = enableNewFeaturesOfXDefault;
	/**
	 * Each of the five post-quantum flags removes its own key pair generator and key factory. Any
	 * one of Dilithium, SphincsPlus, LMS or XMSS being true registers the whole post-quantum
	 * signature list. Kyber takes no part in that signature check.
	 */
	private final boolean haveDilithium = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveDilithium",
					haveDilithiumDefault);

	@SuppressWarnings("unused")
	private final boolean haveSphincsPlusDefault = enableNewFeaturesOfXDefault;
	private final boolean haveSphincsPlus = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveSphincsPlus",
					haveSphincsPlusDefault);

	@SuppressWarnings("unused")
	private final boolean haveKyberDefault = enableNewFeaturesOfXDefault;
	private final boolean haveKyber = PrimusJceConfiguration
			.getBooleanProperty("PrimusJceServices.haveKyber",
					haveKyberDefault);

	@SuppressWarnings("unused")
	private final boolean haveLmsDefault = enableNewFeaturesOfXDefault;
	private final boolean haveLms = PrimusJceConfiguration.getBooleanProperty(
			"PrimusJceServices.haveLms", haveLmsDefault);

	@SuppressWarnings("unused")
	private final boolean haveXmssDefault = enableNewFeaturesOfXDefault;
	private final boolean haveXmss = PrimusJceConfiguration.getBooleanProperty(
			"PrimusJceServices.haveXmss", haveXmssDefault);

	// --- now come the algorithm tables ---

	// general asymmetric algorithms, and their OIDs
	private static final String[] asymmetricAlgorithms = { "RSA", "DH", "DSA",
			"EC", "ISS", "BLS", "Dilithium", "SphincsPlus", "Kyber", "LMS",
			"XMSS" };

	/**
	 * Returns a copy, so callers can't change the table that enumerateSpis and
	 * isAsymmetricAlgorithm read.
	 */
	public static String[] asymmetricAlgorithms() {
		return asymmetricAlgorithms.clone();
	}

	/**
	 * Row i holds the aliases of asymmetricAlgorithms[i]. Rows are matched by position only, so a
	 * new name in one table needs a row, possibly empty, at the same index in the other. Each OID
	 * appears both bare and with the "OID." prefix, so either spelling resolves. Rows 1 and 2 are
	 * reused by the key agreement, parameter and parameter generator tables.
	 */
	private static final String[][] asymmetricAlgorithmsAliases = {
			// RSA OIDs
			{ "1.2.840.113549.1.1.1", "OID.1.2.840.113549.1.1.1", "2.5.8.1.1",
					"OID.2.5.8.1.1", "1.2.840.113549.1.1.7",
					"OID.1.2.840.113549.1.1.7", "1.2.840.113549.1.1.10",
					"OID.1.2.840.113549.1.1.10" },
			// DH OIDs
			{ "1.2.840.113549.1.3.1", "OID.1.2.840.113549.1.3.1",
					"1.2.840.10046.2.1", "OID.1.2.840.10046.2.1" },
			// DSA OIDs
			{ "1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.27",
					"OID.1.3.14.3.2.27", "1.2.840.10040.4.3",
					"OID.1.2.840.10040.4.3" },
			// ECC OIDs
			{ "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1",
					"1.3.133.16.840.63.0.3", "OID.1.3.133.16.840.63.0.3",
					"1.3.132.1.11.0", "OID.1.3.132.1.11.0", "1.3.132.1.14.0",
					"OID.1.3.132.1.14.0", "1.3.132.1.11.1",
					"OID.1.3.132.1.11.1", "1.3.132.1.14.1",
					"OID.1.3.132.1.14.1", "1.3.132.1.11.2",
					"OID.1.3.132.1.11.2", "1.3.132.1.14.2",
					"OID.1.3.132.1.14.2", "1.3.132.1.11.3",
					"OID.1.3.132.1.11.3", "1.3.132.1.14.3",
					"OID.1.3.132.1.14.3", "1.3.133.16.840.63.0.2",
					"OID.1.3.133.16.840.63.0.2", "1.3.101.112",
					"OID.1.3.101.112", "1.3.101.110", "OID.1.3.101.110",
					"1.3.101.113", "OID.1.3.101.113", "1.3.101.111",
					"OID.1.3.101.111" },
			// ISS OIDs
			{},
			// BLS OIDs
			{},
			// Dilithium aliases
			{ "ML-DSA" },
			// SphincsPlus aliases
			{ "SLH-DSA" },
			// Kyber OIDs
			{},
			// LMS OIDs
			{},
			// XMSS OIDs
			{} };

	static {
		// Runs only with assertions enabled. It catches a missing or extra alias row when the
		// class is initialized.
		assert asymmetricAlgorithmsAliases.length == asymmetricAlgorithms.length;
	}

	// general symmetric algorithms, and their OIDs
	private static final String[] symmetricAlgorithms = { "AES", "Camellia",
			"TDEA", "DDEA", "ChaCha20" };

	/**
	 * Same positional rule as the asymmetric table. Row 1 also serves as the alias row for
	 * Camellia AlgorithmParameters.
	 */
	private static final String[][] symmetricAlgorithmsAliases = {
			// AES OIDs
			{ "2.16.840.1.101.3.4.1", "OID.2.16.840.1.101.3.4.1",
					"2.16.840.1.101.3.4.22", "OID.2.16.840.1.101.3.4.22",
					"2.16.840.1.101.3.4.42", "OID.2.16.840.1.101.3.4.42" },
			// Camellia OIDs
			{ "1.2.392.200011.61.1.1.1.2", "OID.1.2.392.200011.61.1.1.1.2",
					"1.2.392.200011.61.1.1.1.3", "OID.1.2.392.200011.61.1.1.1.3",
					"1.2.392.200011.61.1.1.1.4", "OID.1.2.392.200011.61.1.1.1.4" },
			// TDEA OIDs
			{},
			// DDEA OIDs
			{ "1.3.14.3.2.17", "OID.1.3.14.3.2.17" },
			// ChaCha20 OIDs
			{ "1.2.840.113549.1.9.16.3.18", "OID.1.2.840.113549.1.9.16.3.18" } };

	/**
	 * Returns a copy so the shared table stays unchanged.
	 */
	public static String[] symmetricAlgorithms() {
		return symmetricAlgorithms.clone();
	}

	// general key agreement algorithms, and their OIDs
	private static final String[] keyAgreementAlgorithms = { "DH", "ECDH" };

	/**
	 * DH reuses the asymmetric DH row. The same OIDs therefore alias both KeyPairGenerator.DH and
	 * KeyAgreement.DH; the keys don't collide because the primitive is part of each alias key.
	 */
	private static final String[][] keyAgreementAlgorithmsAliases = {
			// DH OIDs
			asymmetricAlgorithmsAliases[1],
			// ECDH OIDs
			{ "1.3.132.1.12", "OID.1.3.132.1.12", "1.3.101.110",
					"OID.1.3.101.110" } };

	public static String[] keyAgreementAlgorithms() {
		return keyAgreementAlgorithms.clone();
	}

	// general HMAC algorithms, and their OIDs
	private static final String[] symmetricHmacAlgorithms = { "HMACMD5",
			"HMACSHA1", "HMACSHA224", "HMACSHA256", "HMACSHA384", "HMACSHA512",
			"HMACSHA3224", "HMACSHA3256", "HMACSHA3384", "HMACSHA3512",
			"Poly1305" };

	/**
	 * Positional rows again. HMACMD5 and Poly1305 get no aliases, but they are still registered by
	 * name.
	 */
	private static final String[][] symmetricHmacAlgorithmsAliases = {
			// HMACMD5 OIDs
			{},
			// HMACSHA1 OIDs
			{ "1.2.840.113549.2.7", "OID.1.2.840.113549.2.7" },
			// HMACSHA224 OIDs
			{ "1.2.840.113549.2.8", "OID.1.2.840.113549.2.8" },
			// HMACSHA256 OIDs
			{ "1.2.840.113549.2.9", "OID.1.2.840.113549.2.9" },
			// HMACSHA384 OIDs
			{ "1.2.840.113549.2.10", "OID.1.2.840.113549.2.10" },
			// HMACSHA512 OIDs
			{ "1.2.840.113549.2.11", "OID.1.2.840.113549.2.11" },
			// HMACSHA3224 OIDs
			{ "2.16.840.1.101.3.4.2.13", "OID.2.16.840.1.101.3.4.2.13" },
			// HMACSHA3256 OIDs
			{ "2.16.840.1.101.3.4.2.14", "OID.2.16.840.1.101.3.4.2.14" },
			// HMACSHA3384 OIDs
			{ "2.16.840.1.101.3.4.2.15", "OID.2.16.840.1.101.3.4.2.15" },
			// HMACSHA3512 OIDs
			{ "2.16.840.1.101.3.4.2.16", "OID.2.16.840.1.101.3.4.2.16" },
			// Poly1305 OIDs
			{} };

	/**
	 * Returns a copy so the shared table stays unchanged.
	 */
	public static String[] symmetricHmacAlgorithms() {
		return symmetricHmacAlgorithms.clone();
	}

	// algorithm parameters for which we provide implementations
	private static final String[] algorithmParameters = { "Camellia", "DH",
			"DSA", "OAEP" };

	/**
	 * Three of the four rows are shared array references from the tables above, so editing those
	 * rows changes the aliases of both services.
	 */
	private static final String[][] algorithmParametersAliases = {
			// Camellia algorithm parameter OIDs -- the same OIDs as for key
			// generator
			symmetricAlgorithmsAliases[1],
			// DH algorithm parameter OIDs
			asymmetricAlgorithmsAliases[1],
			// DSA algorithm parameter OIDs
			asymmetricAlgorithmsAliases[2],
			// OAEP algorithm parameter OIDs
			{ "1.2.840.113549.1.1.7", "OID.1.2.840.113549.1.1.7" } };

	/**
	 * Returns a copy so the shared table stays unchanged.
	 */
	public static String[] algorithmParameters() {
		return algorithmParameters.clone();
	}

	// algorithm parameter types for which we provide generators
	private static final String[] algorithmParameterGenerators = { "DH", "DSA" };

	/**
	 * Both rows are the same arrays used for the DH and DSA key pair generators.
	 */
	private static final String[][] algorithmParameterGeneratorsAliases = {
			// DH algorithm parameter generator OIDs
			asymmetricAlgorithmsAliases[1],
			// DSA algorithm parameter generator OIDs
			asymmetricAlgorithmsAliases[2] };

	/**
	 * Returns a copy so the shared table stays unchanged.
	 */
	public static String[] algorithmParameterGenerators() {
		return algorithmParameterGenerators.clone();
	}

	// --- end of tables ---

	public static boolean isAsymmetricAlgorithm(String algorithm) {
		// Matches through Algorithm.isEquivalent rather than equals, so any spelling that method
		// accepts also counts. Aliases and OIDs are not searched.
		return find(algorithm, asymmetricAlgorithms);
	}

	@SuppressWarnings("unused")
	public static boolean isSymmetricAlgorithm(String algorithm) {
		// Same lookup as isAsymmetricAlgorithm, over the symmetric names only.
		return find(algorithm, symmetricAlgorithms);
	}

	/**
	 * Linear scan that stops at the first equivalent entry; it returns false for an empty table.
	 */
	private static boolean find(String algorithm, String[] algorithms) {
		for (String candidate : algorithms) {
			if (Algorithm.isEquivalent(algorithm, candidate))
				return true;
		}
		return false;
	}

	// index of the very same string instance within the table, or -1
	private static int find2(String algorithm, String[] algorithms) {
		// Null input or a null table returns -1, which callers take to mean "no aliases".
		if (algorithm == null || algorithms == null)
			return -1;
		for (int i = 0; i < algorithms.length; i++) {
			// Compares references, not text. Every caller passes an element taken from the same
			// array it searches, so this returns that element's own position, which then selects
			// the parallel alias row. A distinct String with equal text would not match.
			if (algorithms[i] == algorithm)
				return i;
		}
		return -1;
	}

	/**
	 * Uses the choice read at class load.
	 */
	public static void registerSpis(PrimusProvider provider) {
		registerSpis(provider, useExplicitSpiClasses);
	}

	public static void registerSpis(PrimusProvider provider,
			boolean alternateVersion) {
		// A new instance is built on each call, so the instance flags and the platform are read
		// again every time.
		final PrimusJceServices jceServices = alternateVersion ? new PrimusJceServicesExplicit()
				: new PrimusJceServices();
		jceServices.enumerateSpis(provider);
	}

	public static void main(String[] args) {
		// force the X platform so that all features are enabled when
		// generating the explicit classes
		PrimusJceConfiguration.setStringProperty("configuredPlatform", "X");
		// Checked only with assertions enabled. The generator is constructed after the property is
		// set, so its instance flags see X defaults and the script covers every X-enabled
		// algorithm.
		assert !SeriesSpecific.getIsS();
		(new ExplicitSpiClassCodeGenerator()).enumerateSpis();
	}

	/**
	 * Sections run in a fixed order, and className and cryptoPrimitive are reassigned at the start
	 * of each one. The KeyStore and SecureRandom sections reassign className before each put, so
	 * moving a registration can pick up the wrong SPI class. A repeated key is simply stored
	 * again, and the later value wins.
	 */
	void enumerateSpis(PrimusProvider provider) {
		String className;
		String cryptoPrimitive;

		className = PrimusSignatureSpi.class.getName();
		cryptoPrimitive = "Signature";

		// Each base signature registers its name, then optionally a group of deterministic names,
		// then its aliases. If deterministicNamesOf returns {"A", "B"}, then "A" and "NONEA"
		// become algorithms, "B" becomes an alias of "A", and "NONEB" an alias of "NONEA".
		for (CommandId command : SignatureAlgorithms.getCommands()) {
			String algorithm = command.getName();
			// Skipping here happens before any registration, so a PSS name leaves no entry, alias
			// or deterministic variant behind.
			if (!havePss && Algorithm.containsEquivalent(algorithm, "PSS"))
				continue;
			registerAlgorithm(provider, cryptoPrimitive, algorithm, className);
			// Stays null when the flag is off or no deterministic names exist; the alias loop
			// below then adds only plain aliases.
			String firstDeterminsticSignature = null;
			String firstDeterminsticNoneSignature = null;
			// Names that already contain "NONE" get no deterministic group; the NONE forms are
			// built by prefixing the derived names instead.
			if (haveDeterminsticSignatures
					&& !Algorithm.containsEquivalent(algorithm, "NONE")) {
				String[] d_algorithms = DeterministicSignature
						.deterministicNamesOf(algorithm);
				// Tolerates a null array and null entries. The first non-null entry, not index 0,
				// becomes the target of the later aliases.
				if (d_algorithms != null) {
					for (String d_algorithm : d_algorithms) {
						if (d_algorithm != null) {
							// Plain concatenation with no separator, so "A" becomes "NONEA".
							String n_d_algorithm = "NONE" + d_algorithm;
							if (firstDeterminsticSignature == null) {
								// the first deterministic name and its
								// NONE variant are registered as algorithms
								firstDeterminsticSignature = d_algorithm;
								firstDeterminsticNoneSignature = n_d_algorithm;
								registerAlgorithm(provider, cryptoPrimitive,
										d_algorithm, className);
								registerAlgorithm(provider, cryptoPrimitive,
										n_d_algorithm, className);
							} else {
								// convert the other names to aliases for the
								// first ones
								registerAlias(provider, cryptoPrimitive,
										d_algorithm, firstDeterminsticSignature);
								registerAlias(provider, cryptoPrimitive,
										n_d_algorithm,
										firstDeterminsticNoneSignature);
							}
						}
					}
				}
			}
			// Every alias points at the base name. Deterministic names derived from an alias
			// become aliases of the algorithm's first deterministic names, not algorithms of their
			// own. They are added only when the algorithm itself produced a deterministic group.
			for (String alias : command.getAliases()) {
				registerAlias(provider, cryptoPrimitive, alias, algorithm);
				String[] d_aliases;
				if (haveDeterminsticSignatures
						&& firstDeterminsticSignature != null
						&& (d_aliases = DeterministicSignature
								.deterministicNamesOf(alias)) != null) {
					for (String d_alias : d_aliases) {
						if (d_alias != null) {
							String n_d_alias = "NONE" + d_alias;
							registerAlias(provider, cryptoPrimitive, d_alias,
									firstDeterminsticSignature);
							registerAlias(provider, cryptoPrimitive, n_d_alias,
									firstDeterminsticNoneSignature);
						}
					}
				}
			}
		}

		// require EC support and/or PSS SHA-1 support to have X-specific
		// signature algorithms
		if (haveEcc || havePssSha1) {
			// Same steps as the base loop. The list is admitted as a whole when haveEcc or
			// havePssSha1 holds, and names are then filtered only by havePss.
			for (CommandId command : SignatureAlgorithmsX.getCommands()) {
				String algorithm = command.getName();
				if (!havePss && Algorithm.containsEquivalent(algorithm, "PSS"))
					continue;
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				String firstDeterminsticSignature = null;
				String firstDeterminsticNoneSignature = null;
				if (haveDeterminsticSignatures
						&& !Algorithm.containsEquivalent(algorithm, "NONE")) {
					String[] d_algorithms = DeterministicSignature
							.deterministicNamesOf(algorithm);
					if (d_algorithms != null) {
						for (String d_algorithm : d_algorithms) {
							if (d_algorithm != null) {
								String n_d_algorithm = "NONE" + d_algorithm;
								if (firstDeterminsticSignature == null) {
									// the first deterministic name and its
									// NONE variant are registered as
									// algorithms
									firstDeterminsticSignature = d_algorithm;
									firstDeterminsticNoneSignature = n_d_algorithm;
									registerAlgorithm(provider,
											cryptoPrimitive, d_algorithm,
											className);
									registerAlgorithm(provider,
											cryptoPrimitive, n_d_algorithm,
											className);
								} else {
									// convert the other names to aliases for
									// the first ones
									registerAlias(provider, cryptoPrimitive,
											d_algorithm,
											firstDeterminsticSignature);
									registerAlias(provider, cryptoPrimitive,
											n_d_algorithm,
											firstDeterminsticNoneSignature);
								}
							}
						}
					}
				}
				for (String alias : command.getAliases()) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
					String[] d_aliases;
					if (haveDeterminsticSignatures
							&& firstDeterminsticSignature != null
							&& (d_aliases = DeterministicSignature
									.deterministicNamesOf(alias)) != null) {
						for (String d_alias : d_aliases) {
							if (d_alias != null) {
								String n_d_alias = "NONE" + d_alias;
								registerAlias(provider, cryptoPrimitive,
										d_alias, firstDeterminsticSignature);
								registerAlias(provider, cryptoPrimitive,
										n_d_alias,
										firstDeterminsticNoneSignature);
							}
						}
					}
				}
			}
		}

		// require Dilithium/SPHINCS+/LMS/XMSS support to have post-quantum
		// signature algorithms
		if (haveDilithium || haveSphincsPlus || haveLms || haveXmss) {
			// Registered as a whole with plain aliases only: no PSS filter, no deterministic
			// variants, and no check of which of the four flags was set.
			for (CommandId command : SignatureAlgorithmsPqc.getCommands()) {
				String algorithm = command.getName();
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				for (String alias : command.getAliases()) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}

		}

		// The locals now point at the Cipher section; later sections do the same for their own
		// primitive.
		className = PrimusCipherSpi.class.getName();
		cryptoPrimitive = "Cipher";

		// The base cipher list is registered whatever the flags say.
		for (CommandId command : CipherAlgorithms.getCommands()) {
			String algorithm = command.getName();
			registerAlgorithm(provider, cryptoPrimitive, algorithm, className);
			for (String alias : command.getAliases()) {
				registerAlias(provider, cryptoPrimitive, alias, algorithm);
			}
		}
		// register the plain OAEP padding name
		registerAlgorithm(provider, cryptoPrimitive, "RSApaddingOAEP",
				className);

		// register Cipher algorithms not supported on 'S'
		for (CommandId command : CipherAlgorithmsX.getCommands()) {
			// Only these two names can be filtered. Every other X cipher name registers on every
			// platform.
			String algorithm = command.getName();
			if ((haveOaepSha1 || !algorithm.equals("RSApaddingOAEPwithSHA1"))
					&& (haveChaCha20 || !algorithm.equals("ChaCha20"))) {
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				for (String alias : command.getAliases()) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}
		}

		// RSA, DH and DSA pass every filter below and are always registered.
		className = PrimusKeyPairGeneratorSpi.class.getName();
		cryptoPrimitive = "KeyPairGenerator";

		for (String algorithm : asymmetricAlgorithms) {
			// Prefix match. In this table only "EC" starts with "EC", so the EC filter removes
			// that single name.
			if ((!haveEcc && algorithm.startsWith("EC"))
					|| (!haveIss && algorithm.startsWith("ISS"))
					|| (!haveBls && algorithm.startsWith("BLS"))
					|| (!haveBls && algorithm.startsWith("BLS"))
					|| (!haveDilithium && algorithm.startsWith("Dilithium"))
					|| (!haveSphincsPlus && algorithm.startsWith("SphincsPlus"))
					|| (!haveKyber && algorithm.startsWith("Kyber"))
					|| (!haveLms && algorithm.startsWith("LMS"))
					|| (!haveXmss && algorithm.startsWith("XMSS")))
				continue;
			registerAlgorithm(provider, cryptoPrimitive, algorithm, className);
			// ISS_KERL is added only for KeyPairGenerator; the ISS key factory gets no such alias.
			if (haveIss && algorithm.equals("ISS")) {
				// extra synonym for ISS
				String alias = "ISS_KERL";
				registerAlias(provider, cryptoPrimitive, alias, algorithm);
			}
			// Finds the row of alias OIDs parallel to the current name.
			int i = find2(algorithm, asymmetricAlgorithms);
			if (i != -1) {
				for (String alias : asymmetricAlgorithmsAliases[i]) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}
		}

		className = PrimusKeyGeneratorSpi.class.getName();
		cryptoPrimitive = "KeyGenerator";

		// DDEA depends on the static PrimusKeyStoreSpi.supportForDDEA rather than on a
		// configuration flag here; AES, Camellia and TDEA always register.
		for (String algorithm : symmetricAlgorithms) {
			// TODO -- can this be handled in a more generic way that will work
			// for when algorithms exist/are removed in future releases?
			if ((haveChaCha20 || !algorithm.equals("ChaCha20"))
					&& (PrimusKeyStoreSpi.supportForDDEA || !algorithm
							.equals("DDEA"))) {
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				int i = find2(algorithm, symmetricAlgorithms);
				if (i != -1) {
					for (String alias : symmetricAlgorithmsAliases[i]) {
						registerAlias(provider, cryptoPrimitive, alias,
								algorithm);
					}
				}
			}
		}
		// HMAC names, Poly1305 included, also become KeyGenerator entries, all using the same key
		// generator SPI.
		if (haveMac) {
			for (String algorithm : symmetricHmacAlgorithms) {
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				int i = find2(algorithm, symmetricHmacAlgorithms);
				if (i != -1) {
					for (String alias : symmetricHmacAlgorithmsAliases[i]) {
						registerAlias(provider, cryptoPrimitive, alias,
								algorithm);
					}
				}
			}
		}

		className = PrimusKeyAgreementSpi.class.getName();
		cryptoPrimitive = "KeyAgreement";

		for (String algorithm : keyAgreementAlgorithms) {
			// Only ECDH depends on haveEcc; DH always registers.
			if (haveEcc || !algorithm.startsWith("EC")) {
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				int i = find2(algorithm, keyAgreementAlgorithms);
				if (i != -1) {
					for (String alias : keyAgreementAlgorithmsAliases[i]) {
						registerAlias(provider, cryptoPrimitive, alias,
								algorithm);
					}
				}
			}
		}

		className = PrimusAlgorithmParametersSpi.class.getName();
		cryptoPrimitive = "AlgorithmParameters";

		// Registered without any flag, including OAEP, whatever haveOaepSha1 says.
		for (String algorithm : algorithmParameters) {
			registerAlgorithm(provider, cryptoPrimitive, algorithm, className);
			int i = find2(algorithm, algorithmParameters);
			if (i != -1) {
				for (String alias : algorithmParametersAliases[i]) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}
		}

		className = PrimusAlgorithmParameterGeneratorSpi.class.getName();
		cryptoPrimitive = "AlgorithmParameterGenerator";

		// Only DH and DSA generators exist; both are always registered.
		for (String algorithm : algorithmParameterGenerators) {
			registerAlgorithm(provider, cryptoPrimitive, algorithm, className);
			int i = find2(algorithm, algorithmParameterGenerators);
			if (i != -1) {
				for (String alias : algorithmParameterGeneratorsAliases[i]) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}
		}

		// These two KeyStore types always use the general KeyStore SPI.
		className = PrimusKeyStoreSpi.class.getName();
		cryptoPrimitive = "KeyStore";
		// The type name "Primus" is also used for SecureRandom; the keys differ because the
		// primitive is part of each key.
		registerAlgorithm(provider, cryptoPrimitive, "Primus", className);
		registerAlgorithm(provider, cryptoPrimitive,
				PrimusJceProviderInfo.overwritingKeyStoreTypeName, className);
		if (haveImportExportKeyStore) {
			registerAlgorithm(provider, cryptoPrimitive,
					PrimusJceProviderInfo.importExportKeyStoreTypeName,
					className);
			registerAlgorithm(
					provider,
					cryptoPrimitive,
					PrimusJceProviderInfo.overwritingImportExportKeyStoreTypeName,
					className);
		}
		if (haveTrustManagerKeyStore) {
			// Reassigning className here means any later KeyStore entry added below would use this
			// SPI unless className is reset.
			className = PrimusTrustManagerKeyStoreSpi.class.getName();
			registerAlgorithm(provider, cryptoPrimitive,
					PrimusJceProviderInfo.trustManagerKeyStoreTypeName,
					className);
		}
		if (haveKeyManagerKeyStore) {
			className = PrimusKeyManagerKeyStoreSpi.class.getName();
			registerAlgorithm(provider, cryptoPrimitive,
					PrimusJceProviderInfo.keyManagerKeyStoreTypeName, className);
		}

		// Each SecureRandom entry sets its own className first, because the value left over from
		// the KeyStore section varies with the flags.
		cryptoPrimitive = "SecureRandom";
		if (haveLocalSecureRandom) {
			className = PrimusLocalSecureRandomSpi.class.getName();
			registerAlgorithm(provider, cryptoPrimitive, "Local", className);
		}
		if (haveSecureRandom) {
			className = PrimusSecureRandomSpi.class.getName();
			registerAlgorithm(provider, cryptoPrimitive, "Primus", className);
		}

		// Mirrors the KeyGenerator filters for symmetric names, then the key pair generator
		// filters for asymmetric names, under the KeyFactory primitive.
		if (haveKeyFactoryForImportExport) {
			className = PrimusKeyFactorySpi.class.getName();
			cryptoPrimitive = "KeyFactory";
			for (String algorithm : symmetricAlgorithms) {
				// TODO -- can this be handled in a more generic way that will
				// work
				// for when algorithms exist/are removed in future releases?
				if ((haveChaCha20 || !algorithm.equals("ChaCha20"))
						&& (PrimusKeyStoreSpi.supportForDDEA || !algorithm
								.equals("DDEA"))) {
					registerAlgorithm(provider, cryptoPrimitive, algorithm,
							className);
					int i = find2(algorithm, symmetricAlgorithms);
					if (i != -1) {
						for (String alias : symmetricAlgorithmsAliases[i]) {
							registerAlias(provider, cryptoPrimitive, alias,
									algorithm);
						}
					}
				}
			}
			// UNSPECIFIED has no aliases and depends only on its own flag, which defaults to true
			// on every platform.
			if (haveUnspecifiedKeyFactory) {
				String algorithm = "UNSPECIFIED";
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
			}
			// Same filter as the KeyPairGenerator section, so the set of key factories matches the
			// set of key pair generators.
			for (String algorithm : asymmetricAlgorithms) {
				if ((!haveEcc && algorithm.startsWith("EC"))
						|| (!haveIss && algorithm.startsWith("ISS"))
						|| (!haveBls && algorithm.startsWith("BLS"))
						|| (!haveDilithium && algorithm.startsWith("Dilithium"))
						|| (!haveSphincsPlus && algorithm
								.startsWith("SphincsPlus"))
						|| (!haveKyber && algorithm.startsWith("Kyber"))
						|| (!haveLms && algorithm.startsWith("LMS"))
						|| (!haveXmss && algorithm.startsWith("XMSS")))
					continue;
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				int i = find2(algorithm, asymmetricAlgorithms);
				if (i != -1) {
					for (String alias : asymmetricAlgorithmsAliases[i]) {
						registerAlias(provider, cryptoPrimitive, alias,
								algorithm);
					}
				}
				// "Ed" is a separate KeyFactory name registered only when EC passes the filter. It
				// is not an alias, so in explicit mode it gets its own generated class.
				if (algorithm.equals("EC")) {
					registerAlgorithm(provider, cryptoPrimitive, "Ed",
							className);
				}
			}
			// Gives HMAC key types a key factory as well.
			if (haveMac) {
				for (String algorithm : symmetricHmacAlgorithms) {
					registerAlgorithm(provider, cryptoPrimitive, algorithm,
							className);
					int i = find2(algorithm, symmetricHmacAlgorithms);
					if (i != -1) {
						for (String alias : symmetricHmacAlgorithmsAliases[i]) {
							registerAlias(provider, cryptoPrimitive, alias,
									algorithm);
						}
					}
				}
			}
		}

		// Names and aliases come from DigestAlgorithms, not from the static tables.
		if (haveMessageDigest) {
			className = PrimusMessageDigestSpi.class.getName();
			cryptoPrimitive = "MessageDigest";

			for (CommandId command : DigestAlgorithms.getCommands()) {
				String algorithm = command.getName();
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				for (String alias : command.getAliases()) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}
		}

		// Names and aliases come from HmacAlgorithms, so they can differ from the HMAC table used
		// for keys.
		if (haveMac) {
			className = PrimusMacSpi.class.getName();
			cryptoPrimitive = "Mac";

			for (CommandId command : HmacAlgorithms.getCommands()) {
				String algorithm = command.getName();
				registerAlgorithm(provider, cryptoPrimitive, algorithm,
						className);
				for (String alias : command.getAliases()) {
					registerAlias(provider, cryptoPrimitive, alias, algorithm);
				}
			}
		}

		// A single entry with no aliases.
		if (haveKdf) {
			className = PrimusSecretKeyFactorySpi.class.getName();
			cryptoPrimitive = "SecretKeyFactory";
			String algorithm = "KDF";
			registerAlgorithm(provider, cryptoPrimitive, algorithm, className);
		}

	}

	// factored out virtual method so that subclasses can change how
	// entries are stored
	void providerPut(Provider provider, String key, String value) {
		// Provider.put follows Hashtable rules: a null key or value throws NullPointerException,
		// and a repeated key replaces the earlier value.
		provider.put(key, value);
	}

	void registerAlgorithm(PrimusProvider provider, String cryptoPrimitive,
			String algorithm, String className) {
		// For example, "KeyGenerator" and "AES" give the key "KeyGenerator.AES", mapped to the SPI
		// class name.
		providerPut(provider, cryptoPrimitive + "." + algorithm, className);
	}

	void registerAlias(PrimusProvider provider, String cryptoPrimitive,
			String alias, String algorithm) {
		// For example, "KeyGenerator", "2.16.840.1.101.3.4.1" and "AES" give
		// "Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1", mapped to "AES". The target must be a
		// name registered for the same primitive.
		providerPut(provider, "Alg.Alias." + cryptoPrimitive + "." + alias,
				algorithm);
	}

	// factored out virtual method
	// PrimusJceServicesExplicit overrides to map to a generated
	// per-algorithm class
	String annotatedClassName(String algorithm, String className) {
		// The base class uses no per-algorithm classes; only the explicit subclass calls this,
		// from its registerAlgorithm.
		return className;
	}

	// factored out virtual method (cover regex substitution)
	// PrimusJceServicesExplicit overrides to do regex substitution
	String replace(String input, String what, String with) {
		// Identity by default, so the base class needs no regex work.
		return input;
	}

	/**
	 * Changes only the class stored for each algorithm. Aliases still point at algorithm names,
	 * and the framework resolves those to the per-algorithm entries.
	 */
	private static class PrimusJceServicesExplicit extends PrimusJceServices {

		// register the generated per-algorithm class instead
		@Override
		void registerAlgorithm(PrimusProvider provider,
				String cryptoPrimitive, String algorithm, String className) {
			// The shared SPI class name is swapped for the generated one before the ordinary put.
			super.registerAlgorithm(provider, cryptoPrimitive, algorithm,
					annotatedClassName(algorithm, className));
		}

		// override to generate class name for algorithm registration
		@Override
		String annotatedClassName(String algorithm, String className) {
			// This maps, for example, "com.solrefen.primus.jce.spi.PrimusCipherSpi" with
			// "AES/GCM/NoPadding" to
			// "com.solrefen.primus.jce.spib.PrimusCipherSpi_AES__GCM__NoPadding". Every non-word
			// character, including '-', '/' and '.', becomes "__". Two names that differ only in
			// such characters therefore map to the same class.
			return replace(className, "\\.spi\\.", ".spib.") + "_"
					+ replace(algorithm, "\\W", "__");
		}

		@Override
		String replace(String input, String what, String with) {
			// Compiles the pattern on each call. replaceAll reads "with" as a replacement
			// template, in which '$' and '\' are special; the two fixed replacements contain
			// neither.
			return Pattern.compile(what).matcher(input).replaceAll(with);
		}
	}

	/**
	 * Inherits the class-name mapping and prints source for each registered algorithm instead of
	 * filling a provider.
	 */
	private static class ExplicitSpiClassCodeGenerator extends
			PrimusJceServicesExplicit {

		/**
		 * All generated output goes to standard output.
		 */
		private final PrintStream out = System.out;

		void enumerateSpis() {
			// A null provider is safe here, because both register methods are overridden and never
			// reach providerPut.
			enumerateSpis((PrimusProvider) null);
		}

		@Override
		void registerAlgorithm(PrimusProvider provider,
				String cryptoPrimitive, String algorithm, String className) {
			// The short name is everything after the last '.', so "...spib.PrimusCipherSpi_AES"
			// becomes "PrimusCipherSpi_AES".
			String annotatedClassName = annotatedClassName(algorithm, className);
			String shortAnnotatedClassName = annotatedClassName
					.substring(annotatedClassName.lastIndexOf(".") + 1);
			// Every algorithm prints its own "#!/bin/sh" and "set -e". In concatenated output, the
			// later shebangs are plain shell comments.
			out.println("#!/bin/sh");
			out.println("# generated script");
			out.println("set -e");
			// The here-document writes the class source to "<short name>.java" in the current
			// directory, ending at the "EOF" line printed last.
			out.println("/bin/cat <<EOF >" + shortAnnotatedClassName + ".java");
			out.println("// generated code");
			out.println("package com.solrefen.primus.jce.spib;");
			// Matches on the SPI class name, so both SecureRandom SPI classes get the annotation.
			if (className.contains("Random")) {
				out.println("@SuppressWarnings(\"serial\")");
			}
			// The generated class only adds a no-argument constructor. The shared SPI therefore
			// needs a String constructor whose checked exceptions are among the three declared
			// here.
			out.println("public class " + shortAnnotatedClassName + " extends "
					+ className + " {");
			out.println("\tpublic "
					+ shortAnnotatedClassName
					+ "() throws java.security.NoSuchProviderException, javax.crypto.NoSuchPaddingException, java.security.NoSuchAlgorithmException {");
			// The algorithm name is placed raw between quotes, for example super ("AES");.
			out.println("\t\tsuper (\"" + algorithm + "\");");
			out.println("\t}");
			out.println("}");
			out.println("EOF");
		}

		// aliases produce no generated code
		@Override
		void registerAlias(PrimusProvider provider, String cryptoPrimitive,
				String alias, String algorithm) {
		}
	}

}
