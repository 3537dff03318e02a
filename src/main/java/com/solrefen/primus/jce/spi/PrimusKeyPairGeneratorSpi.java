/*
 * Generates key pairs for the JCA KeyPairGenerator API by sending create requests through a
 * RequestBroker and wrapping the returned key references in public and private key objects. The
 * constructor maps the registered algorithm name to a command code and a default size. initialize
 * may replace that command and stores the parameter spec. generateKeyPair then dispatches on the
 * command to one helper per key family, with the post-quantum families handed to PKPGSD. Each
 * helper builds a payload, sends it through generateKeyPairCommon and doCommon, then issues a
 * separate export request for the public material and links the public object to the private one.
 * The static export and crypto currency address helpers take a session and broker explicitly, so
 * other classes can call them without an instance.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusAccess;
import com.solrefen.primus.jce.PrimusCryptoCurrencies;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.dump.EcDump;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.BlsPrivateKeyObject;
import com.solrefen.primus.jce.object.BlsPublicKeyObject;
import com.solrefen.primus.jce.object.Curve25519PrivateKeyObject;
import com.solrefen.primus.jce.object.Curve25519PublicKeyObject;
import com.solrefen.primus.jce.object.DHPrivateKeyObject;
import com.solrefen.primus.jce.object.DHPublicKeyObject;
import com.solrefen.primus.jce.object.DSAPrivateKeyObject;
import com.solrefen.primus.jce.object.DSAPublicKeyObject;
import com.solrefen.primus.jce.object.ECCryptoCurrencyPublicKeyObject;
import com.solrefen.primus.jce.object.ECKeyObject;
import com.solrefen.primus.jce.object.ECPrivateKeyObject;
import com.solrefen.primus.jce.object.ECPublicKeyObject;
import com.solrefen.primus.jce.object.ECPublicKeyObjectWithChainCode;
import com.solrefen.primus.jce.object.EdKeyObject;
import com.solrefen.primus.jce.object.EdPrivateKeyObject;
import com.solrefen.primus.jce.object.EdPublicKeyObject;
import com.solrefen.primus.jce.object.EdPublicKeyObjectWithChainCode;
import com.solrefen.primus.jce.object.Ephemeral;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.ExternalNamedKeyReference;
import com.solrefen.primus.jce.object.IssPrivateKeyObject;
import com.solrefen.primus.jce.object.IssPublicKeyObject;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.PresetNamedKeyReference;
import com.solrefen.primus.jce.object.RSAPrivateKeyObject;
import com.solrefen.primus.jce.object.RSAPublicKeyObject;
import com.solrefen.primus.jce.object.RandomLabel;
import com.solrefen.primus.jce.pqc.LmsModeParameterSpec;
import com.solrefen.primus.jce.pqc.PKPGSD;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spec.DHX942ParameterSpec;
import com.solrefen.primus.jce.spec.DSAGenParameterSpec2;
import com.solrefen.primus.jce.spec.NamedCertificate;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.Access;
import com.solrefen.primus.jce.spi2.CkdGen;
import com.solrefen.primus.jce.spi2.DSAParametersHelper;
import com.solrefen.primus.jce.spi2.ECHelper;
import com.solrefen.primus.jce.spi2.EccCurves;
import com.solrefen.primus.jce.spi2.EdCurves;
import com.solrefen.primus.jce.spi2.Eka;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.HsmMethods2;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.spi2.KeyNameEncoding;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

/**
 * Each instance owns its broker, session number, keystore and generation settings. The static
 * configuration flags below are read once when the class is initialised and are shared by every
 * instance, while preferX942 and preferX942Export are instance fields read again for each new
 * generator.
 */
public class PrimusKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
	/**
	 * Counts constructor and generateKeyPair calls and records the fastest and slowest generation
	 * time in milliseconds.
	 */
	private static final Statistics stats = Statistics.get(PrimusKeyPairGeneratorSpi.class);
	/**
	 * When true (the default), initialize asks ECHelper to turn an ECGenParameterSpec whose name
	 * is in neither curve table into an explicit ECParameterSpec, which is then validated and used
	 * in place of the name.
	 */
	private static final boolean tryFetchingEcParameters =
			PrimusJceConfiguration.getBooleanProperty("tryFetchingEcParameters", true);
	/**
	 * Only read in generateKeyPairEc2: when true, the curve parameters returned with the public
	 * key are compared with locally known parameters and a warning is logged if they differ.
	 * Generation continues either way.
	 */
	private static final boolean crossCheckEcParameters =
			PrimusJceConfiguration.getBooleanProperty("crossCheckEcParameters", false);
	/**
	 * When true, an EC generator initialised with only a key size fails in generateKeyPairEc
	 * instead of mapping the size to a curve name.
	 */
	private static final boolean rejectEcKeySizeOnly =
			PrimusJceConfiguration.getBooleanProperty("rejectEcKeySizeOnly", false);
	public static final boolean supportCurveNameForCryptoCurrencyDefault = false;
	/**
	 * When true and no parameter spec was given, generateKeyPairEc first proposes the curve tied
	 * to the configured crypto currency before falling back to the size-based curve.
	 */
	public static final boolean supportCurveNameForCryptoCurrency =
			PrimusJceConfiguration.getBooleanProperty("supportCurveNameForCryptoCurrency",
					supportCurveNameForCryptoCurrencyDefault);
	/**
	 * Gates the OBJECT_ID part in generateKeyPairCommon; it only has an effect when a caller
	 * passes a non-null id.
	 */
	public static final boolean supportInitialId = PrimusJceConfiguration.getBooleanProperty("supportInitialId", false);
	/**
	 * Selects how addEcParameters writes the cofactor: as BigIntegerEncoding bytes when true (the
	 * default), otherwise as a plain int payload part.
	 */
	public static final boolean cofactorIsEncodedAsBigint =
			PrimusJceConfiguration.getBooleanProperty("cofactorIsEncodedAsBigint", true);
	/**
	 * In getW2, when the no-public-key access flag is definitely set, skip the EC public key
	 * export request and go straight to the no-public-key handling.
	 */
	private static final boolean avoidFetchingEcPublicWithNoPub =
			PrimusJceConfiguration.getBooleanProperty("avoidFetchingEcPublicWithNoPub", true);
	/**
	 * In getW2's failure path, reuse the access flag already read for the shortcut above instead
	 * of querying the key's attributes again.
	 */
	private static final boolean avoidFetchingFlagsNoPubCase =
			PrimusJceConfiguration.getBooleanProperty("avoidFetchingFlagsNoPubCase", true);
	/**
	 * For DH generated from a key size alone, selects the X9.42 parameters-and-pair command
	 * instead of the plain one, which also changes how the returned domain parameters are parsed.
	 */
	private final boolean preferX942 = PrimusJceConfiguration.getBooleanProperty("preferX942", true);
	/**
	 * For X9.42 DH pairs, fetches the public value with the X9.42 export command rather than the
	 * plain DH export command.
	 */
	private final boolean preferX942Export = PrimusJceConfiguration.getBooleanProperty("preferX942Export", true);
	/**
	 * When true, an EC curve name found in neither table and not resolvable by ECHelper is not
	 * rejected; generateKeyPairByCurve sends the name string as curve data, and an error from the
	 * remote side is reported with that name.
	 */
	private static final boolean passUnknownECGenParameterSpecsThrough =
			PrimusJceConfiguration.getBooleanProperty("passUnknownECGenParameterSpecsThrough", true);
	/**
	 * Controls where the string curve data goes in the create payload: after the attributes,
	 * crypto currency and CKD algorithm parts when true, or right at the start when false. Only
	 * the order of parts changes.
	 */
	private static final boolean putCurveDataLater = PrimusJceConfiguration.getBooleanProperty("putCurveDataLater", true);
	/**
	 * When true, the no-public-key flag is not queried for key types that KeyTypes does not
	 * classify as EKA, and the flag is treated as unknown, so a failed public key export is
	 * rethrown.
	 */
	public static final boolean noNoPublicKeyFlagForNonEka =
			PrimusJceConfiguration.getBooleanProperty("noNoPublicKeyFlagForNonEka", true);
	/**
	 * Size used when the constructor sets no family-specific default, for example for DSA and DH
	 * parameter generation or a generator created with a null algorithm name.
	 */
	public static final int DEFAULTKEYSIZE = 2048;
	public static final int DEFAULTKEYSIZE_RSA = 3072;
	public static final int DEFAULTKEYSIZE_EC = 256;
	/**
	 * Curve name the EC table gives for 256 bits; if the table has none, DEFAULTCURVE falls back
	 * to secp256r1.
	 */
	private static final String DEFAULTPRECURVE = EccCurves.curveNameForSize(DEFAULTKEYSIZE_EC);
	public static final String DEFAULTCURVE = DEFAULTPRECURVE == null ? "secp256r1" : DEFAULTPRECURVE;
	private static final boolean DEFAULTCKDENABLED = false;
	static boolean implementPassword = true;
	/**
	 * Every request made by this instance, whether create or export, carries this session number,
	 * drawn once from the transaction counter at construction.
	 */
	public final RequestBroker broker =
			RequestBroker.getBroker(SharedTransport.getSharedTransport());
	public final int session =
			HsmTransactionNumber.INSTANCE.next();
	/**
	 * After a spec-based initialize this is -1, meaning the size comes from the spec. It is also
	 * compared against 2048 when choosing the "keysize probably too small" error in
	 * generateKeyPair.
	 */
	private int keysize = DEFAULTKEYSIZE;
	/**
	 * Null means no PUBLIC_EXPONENT_BYTES part is sent with an RSA create request.
	 */
	private BigInteger rsaPublicExponent = null;
	/**
	 * The spec after CkdEnabled wrappers are removed, and after an unknown EC curve name has
	 * possibly been resolved to an ECParameterSpec. The generation helpers for DSA, DH, EC and PQC
	 * with a spec read this field.
	 */
	private AlgorithmParameterSpec algorithmParameterSpec = null;
	private boolean ckdEnabled = DEFAULTCKDENABLED;
	/**
	 * The spec exactly as passed to initialize, wrappers included. It is given to
	 * KeyReferenceFactory and is where generateKeyPairByCurve reads the CKD derive type.
	 */
	private AlgorithmParameterSpec originalAlgorithmParameterSpec = null;
	private final String algorithm;
	/**
	 * Used to read RSA public keys, delete a key after a failed crypto currency address request,
	 * register ephemeral key cleanup, and record external keys as data objects.
	 */
	private final PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(broker.getTransport());
	/**
	 * Stays -1 only when the constructor received a null algorithm name; generateKeyPair then uses
	 * the RSA command.
	 */
	private int algoCmd = -1;
	/**
	 * Derives EC and Ed key pairs from a base key when initialize received a CkdGenParameterSpec;
	 * it is built with this instance so it can reach the broker and session.
	 */
	private final CkdGen ckdGen;
	/**
	 * A mode only matters when no parameter spec was given: generateKeyPair then passes the mode,
	 * rather than a spec, to the matching PKPGSD method.
	 */
	public int dilithiumMode = -1;		// not negative -3 (ML-DSA) or -2 (Dilithium)
	public int sphincsPlusMode = -1;	// not negative -3 (SLH-DSA) or -2 (SphincsPlus)
	public int kyberMode = -1;  		// not negative -2 (Kyber)
	public int lmsMode = -1;        	// not negative -2 (LMS)
	public int xmssMode = -1;       	// not negative -2 (XMSS)
	/**
	 * Each LMS initialize pushes its spec to the front and nothing removes entries, so index 0 is
	 * the newest spec and index 1 the one before. For example, initialize(A) then initialize(B)
	 * gives [B, A], and generateKeyPair uses B as the first spec and A as the second.
	 */
	private LinkedList<AlgorithmParameterSpec> lmsAlgorithmParameterSpecs =
			 new LinkedList<>();      	// stored parameterspecs

	/**
	 * The JCA framework instantiates providers through this no-argument constructor. The algorithm
	 * name and alias are taken from what SpiHelper last recorded for the KeyPairGenerator service.
	 */
	public PrimusKeyPairGeneratorSpi() {
		this(SpiHelper.getLastAlgorithm("KeyPairGenerator"), SpiHelper.getLastAlgorithmAlias("KeyPairGenerator"));
	}

	protected PrimusKeyPairGeneratorSpi(String algorithm) {
		this(algorithm, (String) null);
	}

	/**
	 * Maps the algorithm name to its create command and default key size, and uses the alias to
	 * pick a variant mode where one exists. DSA and DH start with the commands that generate
	 * domain parameters together with the key from a size; initialize with explicit parameters
	 * switches them later. An unknown non-null name throws IllegalStateException, while a null
	 * name leaves algoCmd at -1.
	 */
	protected PrimusKeyPairGeneratorSpi(final String algorithm, final String algorithmAlias) {
		stats.event("PrimusKeyPairGeneratorSpi");
		ckdGen = new CkdGen(this);
		this.algorithm = algorithm;
		if ( algorithm != null ) {
			if ( Algorithm.isEquivalent(algorithm, "RSA") ) {
				algoCmd = JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR;
				keysize = DEFAULTKEYSIZE_RSA;
			} else if ( Algorithm.isEquivalent(algorithm, "DSA") ) {
				algoCmd = JceCommands.CREATE_DSA_KEY_PARAMS_PAIR;
			} else if ( Algorithm.isEquivalent(algorithm, "DH") ) {
				algoCmd = JceCommands.CREATE_DH_KEY_PARAMS_PAIR;
			} else if ( Algorithm.isEquivalent(algorithm, "EC") ) {
				algoCmd = JceCommands.CREATE_EC_KEY_PAIR;
				keysize = DEFAULTKEYSIZE_EC;
			} else if ( Algorithm.isEquivalent(algorithm, "ISS") || Algorithm.isEquivalent(algorithm, "ISS_KERL") ) {
				algoCmd = JceCommands.CREATE_ISS_KEY_PAIR;
			} else if ( Algorithm.isEquivalent(algorithm, "BLS") ) {
				algoCmd = JceCommands.CREATE_BLS_KEY_PAIR;
			} else if ( Algorithm.isEquivalent(algorithm, "Dilithium") ) {
				algoCmd = JceCommands.CREATE_DILITHIUM_KEY_PAIR;
				dilithiumMode = -2;
				// The ML-DSA alias selects mode -3 instead of -2 for the same Dilithium command;
				// the SLH-DSA alias below does the same for SphincsPlus.
				if ( Algorithm.isEquivalent(algorithmAlias, "ML-DSA") ) {
					dilithiumMode = -3;
				}
			} else if ( Algorithm.isEquivalent(algorithm, "SphincsPlus") ) {
				algoCmd = JceCommands.CREATE_SPHINCS_PLUS_KEY_PAIR;
				sphincsPlusMode = -2;
				if ( Algorithm.isEquivalent(algorithmAlias, "SLH-DSA") ) {
					sphincsPlusMode = -3;
				}
			} else if ( Algorithm.isEquivalent(algorithm, "Kyber") ) {
				algoCmd = JceCommands.CREATE_KYBER_KEY_PAIR;
				kyberMode = -2;
			} else if ( Algorithm.isEquivalent(algorithm, "Lms") ) {
				algoCmd = JceCommands.CREATE_LMS_KEY_PAIR;
				lmsMode = -2;
			} else if ( Algorithm.isEquivalent(algorithm, "Xmss") ) {
				algoCmd = JceCommands.CREATE_XMSS_KEY_PAIR;
				xmssMode = -2;
			} else {
				throw new IllegalStateException("unsupported/unregistered KeyPairGenerator algorithm " + algorithm);
			}
		}
	}

	/**
	 * The SecureRandom is ignored because generation happens remotely. Only the size and the CKD
	 * flag change, so algoCmd, algorithmParameterSpec and rsaPublicExponent keep whatever an
	 * earlier initialize set.
	 */
	@Override
	public void initialize(final int keysize, final SecureRandom random) {
		initialize(keysize, DEFAULTCKDENABLED); // or (keysize, false)
	}

	private void initialize(final int keysize, final boolean ckdEnabled) {
		this.keysize = keysize;
		this.ckdEnabled = ckdEnabled;
	}

	@Override
	public void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
			throws InvalidAlgorithmParameterException {
		initialize(params, DEFAULTCKDENABLED); // or (params, false)
	}

	/**
	 * Unwraps CkdEnabled layers, then validates the spec against the constructor's algorithm and
	 * switches algoCmd to the command that takes explicit parameters, setting keysize to -1 where
	 * the spec carries the size. A null spec after unwrapping only updates the CKD flag and keeps
	 * the current size and spec. Any unsupported spec type throws
	 * InvalidAlgorithmParameterException.
	 */
	private void initialize(final AlgorithmParameterSpec params, final boolean ckdEnabled0)
			throws InvalidAlgorithmParameterException {
		originalAlgorithmParameterSpec = params;
		// unwrap CkdEnabled wrappers, each one enables CKD
		boolean ckdEnabled = ckdEnabled0;
		AlgorithmParameterSpec params2 = params;
		// For example, CkdEnabled(CkdEnabled(ECGenParameterSpec)) runs the loop twice, leaves
		// params2 as the ECGenParameterSpec and sets ckdEnabled to true.
		for ( ; params2 instanceof PrimusSpecs.CkdEnabled; params2 = ((PrimusSpecs.CkdEnabled) params2).getParameterSpec() ) {
			ckdEnabled = true;
		}
		this.ckdEnabled = ckdEnabled;
		if ( params2 == null ) {
			initialize(keysize, ckdEnabled);
		} else if ( params2 instanceof RSAKeyGenParameterSpec ) {
			if ( !Algorithm.isEquivalent("RSA", algorithm) ) {
				throw new InvalidAlgorithmParameterException("expected RSA algorithm instead of " + algorithm
						+ " for RSAKeyGenParameterSpec");
			}
			final RSAKeyGenParameterSpec rsaParams = (RSAKeyGenParameterSpec) params2;
			final BigInteger publicExponent = rsaParams.getPublicExponent();
			// An exponent that is null or equal to the keystore default clears rsaPublicExponent,
			// so no exponent is sent and the HSM uses its own default.
			if ( publicExponent != null && !publicExponent.equals(PrimusKeyStoreSpi.DEFAULT_RSA_PUBLIC_KEY_EXPONENT) ) {
				rsaPublicExponent = publicExponent;
			} else {
				rsaPublicExponent = null;
			}
			// The keysize comes from the spec, while the exponent decision above controls whether
			// an exponent part is sent at all.
			algoCmd = JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR;
			initialize(rsaParams.getKeysize(), ckdEnabled);
		} else if ( params2 instanceof DSAParameterSpec || params2 instanceof DSAGenParameterSpec
				|| params2 instanceof DSAGenParameterSpec2 ) {
			if ( !Algorithm.isEquivalent("DSA", algorithm) ) {
				throw new InvalidAlgorithmParameterException("expected DSA algorithm instead of " + algorithm
						+ " for DSA*ParameterSpec*");
			}
			// Explicit DSA domain parameters, or a request to generate them first, move from the
			// size-only parameters-and-pair command to the pair command; generateKeyPairDsa then
			// reads this spec.
			algoCmd = JceCommands.CREATE_DSA_KEY_PAIR;
			algorithmParameterSpec = params2;
			initialize(-1, ckdEnabled);
		} else if ( params2 instanceof DHParameterSpec ) {
			if ( !Algorithm.isEquivalent("DH", algorithm) ) {
				throw new InvalidAlgorithmParameterException("expected DH algorithm instead of " + algorithm
						+ " for DHParameterSpec");
			}
			// A DHParameterSpec selects the pair command; generateKeyPairDh checks for the X9.42
			// subclass to choose the X9.42 variant.
			algoCmd = JceCommands.CREATE_DH_KEY_PAIR;
			algorithmParameterSpec = params2;
			initialize(-1, ckdEnabled);
		} else if ( params2 instanceof ECGenParameterSpec || params2 instanceof ECParameterSpec || params2 instanceof
				PrimusSpecs.CkdGenParameterSpec
		) {
			if ( !Algorithm.isEquivalent("EC", algorithm) ) {
				throw new InvalidAlgorithmParameterException("expected EC algorithm instead of " + algorithm
						+ " for ECGenParameterSpec");
			}
			if ( params2 instanceof ECGenParameterSpec ) {
				final ECGenParameterSpec ecGenParameterSpec = (ECGenParameterSpec) params2;
				final String curveName = ecGenParameterSpec.getName();
				if ( curveName == null ) {
					throw new InvalidAlgorithmParameterException("null curve name");
				}
				// A name in either table is sent as a curve constant later. Any other name is
				// resolved via ECHelper when allowed, and the resolved spec replaces the name so
				// explicit parameters are sent. An unresolved name is rejected unless pass-through
				// is on, in which case the name string travels as curve data.
				if ( EdCurves.getConstant(curveName) == -1 && EccCurves.getConstant(curveName) == -1 ) {
					final ECParameterSpec fromHelper;
					if ( tryFetchingEcParameters ) {
						fromHelper = ECHelper.toEcParameterSpec(ecGenParameterSpec);
						if ( fromHelper != null ) {
							ECHelper.checkEcParams(fromHelper);
						}
					} else {
						fromHelper = null;
					}
					if ( fromHelper != null ) {
						params2 = fromHelper;
					} else if ( !passUnknownECGenParameterSpecsThrough ) {
						throw new InvalidAlgorithmParameterException("unsupported EC curve " + curveName);
					}
				}
			} else if ( params2 instanceof ECParameterSpec ) {
				final ECParameterSpec ecParameterSpec = (ECParameterSpec) params2;
				// checkEcParams throws InvalidAlgorithmParameterException, so bad explicit
				// parameters fail here rather than at generation.
				ECHelper.checkEcParams(ecParameterSpec);
			} else if ( params2 instanceof PrimusSpecs.CkdGenParameterSpec ) {
				final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec = (PrimusSpecs.CkdGenParameterSpec) params2;
				// The base private key is preferred and the base public key is the fallback. The
				// key must be one of this provider's EC or Ed key objects, because derivation
				// works on its key reference.
				Key bk = ckdGenParameterSpec.getBaseKey();
				if ( bk == null ) {
					bk = ckdGenParameterSpec.getBasePublicKey();
				}
				if ( bk == null ) {
					throw new InvalidAlgorithmParameterException("null base key");
				}
				if ( !(bk instanceof KeyObject) ) {
					throw new InvalidAlgorithmParameterException("non-Primus base key");
				}
				if ( !(bk instanceof ECPrivateKeyObject || bk instanceof EdPrivateKeyObject ||
						bk instanceof ECPublicKeyObject || bk instanceof EdPublicKeyObject) ) {
					throw new InvalidAlgorithmParameterException(
							"unexpected base key type, " + bk.getClass().getName());
				}
			}
			// All three EC spec forms use the EC command; Ed curve names also arrive here, and
			// generateKeyPairByCurve switches them to an Ed command.
			algoCmd = JceCommands.CREATE_EC_KEY_PAIR;
			algorithmParameterSpec = params2;
			initialize(-1, ckdEnabled);
		} else if ( params2 instanceof PrimusSpecs.IssGenParameterSpec ) {
			if ( !Algorithm.isEquivalent("ISS", algorithm) ) {
				throw new InvalidAlgorithmParameterException("expected ISS algorithm instead of " + algorithm
						+ " for IssGenParameterSpec");
			}
			// ISS keeps the constructor's command and stores only the size; generateKeyPairIss
			// derives the security level from it, and algorithmParameterSpec is left unchanged.
			initialize(((PrimusSpecs.IssGenParameterSpec) params2).getKeySize(), ckdEnabled);
		} else if ( PKPGSD.handlesParameterSpec(params2) ) {
			assert params2 != null;
			// The PQC specs are accepted only when the constructor already selected one of the
			// five post-quantum commands; algoCmd is not changed here.
			if ( algoCmd != JceCommands.CREATE_DILITHIUM_KEY_PAIR
					&& algoCmd != JceCommands.CREATE_SPHINCS_PLUS_KEY_PAIR
					&& algoCmd != JceCommands.CREATE_KYBER_KEY_PAIR
					&& algoCmd != JceCommands.CREATE_LMS_KEY_PAIR
					&& algoCmd != JceCommands.CREATE_XMSS_KEY_PAIR ) {
				throw new InvalidAlgorithmParameterException(
						params2.getClass().getName() + " only supported for Dilithium and SphincsPlus and Kyber and LMS and XMSS");
			}
			algorithmParameterSpec = params2;
			initialize(-1, ckdEnabled);
			// LMS specs are also queued so that two successive initialize calls can supply two
			// specs to one generation.
			if ( algoCmd == JceCommands.CREATE_LMS_KEY_PAIR && params2 != null ) {
				lmsAlgorithmParameterSpecs.addFirst(params2);
			}
		} else {
			// Reached for spec types that none of the branches above recognise.
			throw new InvalidAlgorithmParameterException(params2.getClass().getName() + " parameters not supported");
		}
	}

	/**
	 * Creates the key reference, dispatches to the family helper for the current command, and then
	 * post-processes the pair. Post-processing registers cleanup for ephemeral keys, records
	 * external keys under the requested name when the test flag is on, and updates the timing
	 * statistics. Checked InvalidAlgorithmParameterException from PKPGSD is wrapped in
	 * IllegalArgumentException, because this JCA method cannot throw checked exceptions.
	 */
	@Override
	public KeyPair generateKeyPair() {
		stats.event("generateKeyPair");
		Loggers.API_LOG.log("generateKeyPair");
		final long start = System.currentTimeMillis();
		final int cmd = algoCmd == -1 ? JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR : algoCmd;
		// The reference is built from the original, still-wrapped spec, so wrapper information is
		// available to KeyReferenceFactory.
		KeyReference keyref = KeyReferenceFactory.newKeyReference(broker, originalAlgorithmParameterSpec, cmd);
		assert keyref != null;
		final KeyReference initialkeyref = keyref;
		final KeyPair keypair;
		try {
			if ( cmd == JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR ) {
				keypair = generateKeyPairRsa(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_DSA_KEY_PAIR ) {
				keypair = generateKeyPairDsa(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_DSA_KEY_PARAMS_PAIR ) {
				keypair = generateKeyParamsAndPairDsa(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_DH_KEY_PAIR ) {
				keypair = generateKeyPairDh(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_DH_KEY_PARAMS_PAIR ) {
				keypair = generateKeyParamsAndPairDh(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_EC_KEY_PAIR ) {
				keypair = generateKeyPairEc(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_ISS_KEY_PAIR ) {
				keypair = generateKeyPairIss(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_BLS_KEY_PAIR ) {
				keypair = generateKeyPairBls(cmd, keyref);
			} else if ( cmd == JceCommands.CREATE_DILITHIUM_KEY_PAIR ) {
				if ( algorithmParameterSpec == null ) {
					keypair = PKPGSD.generateKeyPairDilithium(dilithiumMode, cmd, keyref, broker, this);
				} else {
					try {
						keypair = PKPGSD.generateKeyPairDilithium(algorithmParameterSpec, cmd, keyref, broker, this);
					} catch (InvalidAlgorithmParameterException e1) {
						throw new IllegalArgumentException(e1);
					}
				}
			} else if ( cmd == JceCommands.CREATE_SPHINCS_PLUS_KEY_PAIR ) {
				if ( algorithmParameterSpec == null ) {
					keypair = PKPGSD.generateKeyPairSphincsPlus(sphincsPlusMode, cmd, keyref, broker, this);
				} else {
					try {
						keypair = PKPGSD.generateKeyPairSphincsPlus(algorithmParameterSpec, cmd, keyref, broker, this);
					} catch (InvalidAlgorithmParameterException e1) {
						throw new IllegalArgumentException(e1);
					}
				}
			} else if ( cmd == JceCommands.CREATE_KYBER_KEY_PAIR ) {
				if ( algorithmParameterSpec == null ) {
					keypair = PKPGSD.generateKeyPairKyber(kyberMode, cmd, keyref, broker, this);
				} else {
					try {
						keypair = PKPGSD.generateKeyPairKyber(algorithmParameterSpec, cmd, keyref, broker, this);
					} catch (InvalidAlgorithmParameterException e1) {
						throw new IllegalArgumentException(e1);
					}
				}
			} else if ( cmd == JceCommands.CREATE_LMS_KEY_PAIR ) {
				if ( algorithmParameterSpec == null ) {
					keypair = PKPGSD.generateKeyPairLms(lmsMode, cmd, keyref, broker, this);
				} else {
					// Two queued specs take precedence. With fewer than two, get(1) throws and
					// both are reset to null, so the single current spec is used, together with
					// its additional spec if it is an LmsModeParameterSpec that carries one. For
					// example, after one initialize the list has one entry, and the single-spec or
					// additional-spec path runs.
					AlgorithmParameterSpec firstSpec = null;
					AlgorithmParameterSpec secondSpec = null;
					try {
						firstSpec = lmsAlgorithmParameterSpecs.get(0);
						secondSpec = lmsAlgorithmParameterSpecs.get(1);
					} catch (IndexOutOfBoundsException e) {
						// assume there's no 2nd spec
						firstSpec = null;
						secondSpec = null;
					}
					try {
						if ( firstSpec != null && secondSpec != null ) {
							keypair = PKPGSD.generateKeyPairLms(firstSpec, secondSpec, cmd, keyref, broker, this);
						} else {
							// try to get 2nd spec
							final LmsModeParameterSpec lmsModeParameterSpec =
									algorithmParameterSpec instanceof LmsModeParameterSpec ? (LmsModeParameterSpec) algorithmParameterSpec : null;
							final AlgorithmParameterSpec additionalAlgorithmParameterSpec =
									lmsModeParameterSpec == null ? null : lmsModeParameterSpec.additionalAlgorithmParameterSpec();
							if (additionalAlgorithmParameterSpec == null) {
								keypair = PKPGSD.generateKeyPairLms(algorithmParameterSpec, cmd, keyref, broker, this);
							} else {
								// the 2nd spec was found
								keypair = PKPGSD.generateKeyPairLms(algorithmParameterSpec, additionalAlgorithmParameterSpec, cmd, keyref, broker, this);
							}
						}
					} catch (InvalidAlgorithmParameterException e1) {
						throw new IllegalArgumentException(e1);
					}
				}
			} else if ( cmd == JceCommands.CREATE_XMSS_KEY_PAIR ) {
				if ( algorithmParameterSpec == null ) {
					keypair = PKPGSD.generateKeyPairXmss(xmssMode, cmd, keyref, broker, this);
				} else {
					try {
						keypair = PKPGSD.generateKeyPairXmss(algorithmParameterSpec, cmd, keyref, broker, this);
					} catch (InvalidAlgorithmParameterException e1) {
						throw new IllegalArgumentException(e1);
					}
				}
			} else {
				throw new IllegalStateException("not really expected");
			}
		} catch (SpiException e) {
			// A general error with a size below 2048 for RSA or DSA is rethrown with a size hint.
			// After a spec-based DSA initialize the keysize is -1, so that path also takes the
			// hint branch; all other errors propagate unchanged.
			final boolean isPkcs = e.getStatus()==Pkcs11StatusIds.GENERAL_ERROR;
			if ( isPkcs && keysize < 2048 && (cmd == JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR ||
					cmd == JceCommands.CREATE_DSA_KEY_PAIR || cmd == JceCommands.CREATE_DSA_KEY_PARAMS_PAIR) ) {
				throw new PrimusProviderException("keysize probably too small", e);
			}
			throw e;
		}
		assert keypair != null;
		assert keypair.getPublic() != null;
		assert keypair.getPublic() instanceof KeyObject;
		final KeyObject ko = (KeyObject) keypair.getPublic();
		// A pair counts as ephemeral when its public reference is ephemeral. If a name was
		// requested, it stays ephemeral only when the returned name equals that name or is a
		// time-marked ephemeral label; for example, requested "k1" returned as "k2" without a time
		// mark is not treated as ephemeral.
		boolean ephemeral = ko.getKeyReference() instanceof EphemeralKeyReference;
		if ( ephemeral && keyref instanceof NamedReference ) {
			final String keyname = ((NamedReference) keyref).getName();
			final String name = ko.getName();
			assert name != null;
			if ( !name.equals(keyname) && !Ephemeral.isEphemeralKeyLabelWithTimeMark(name) ) {
				ephemeral = false;
			}
		}
		if ( ephemeral ) {
			// The hook receives the private key object and the keystore, so the generated key can
			// be removed later through the keystore.
			EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(broker.getTransport().getTransportConfiguration(),
					(KeyObject) keypair.getPrivate(), keystore);
		}
		// continue with the reference of the generated private key
		keyref = ((KeyObject) keypair.getPrivate()).getKeyReference();
		// Only when the test flag is set and a preset named request produced an external
		// reference: the keystore stores it as a data object under the requested name and password
		// hash.
		if ( PrimusKeyStoreSpi.externalKeysAsDataObjectsTest &&
				keyref instanceof ExternalNamedKeyReference &&
				initialkeyref instanceof PresetNamedKeyReference ) {
			final PresetNamedKeyReference namedKeyReference = (PresetNamedKeyReference) initialkeyref;
			keystore.setExternalKeyAsDataObject(namedKeyReference.getName(),
					namedKeyReference.getPasswordHash(), (ExternalNamedKeyReference) keyref
			);
		}
		final long took = System.currentTimeMillis() - start;
		stats.min("generateKeyPair-took-millis-min", took);
		stats.max("generateKeyPair-took-millis-max", took);
		return keypair;
	}

	/**
	 * Sends size and optional exponent. The public key is then read back through the keystore
	 * rather than by a direct export; that read yields null material when the keystore throws
	 * NoSuchAlgorithmException or UnrecoverableKeyException.
	 */
	private KeyPair generateKeyPairRsa(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR;
		final Response r = generateKeyPairBySizeAndOptionalE(cmd, keyReference, keysize, rsaPublicExponent);
		// The response may turn the sent reference into an external one. All later export requests
		// and both key objects use this final reference, which is why every helper repeats these
		// two calls.
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final RSAPublicKey rsaPublicKeyMaterial = getRSAPublicKeyMaterial(finalKeyReference);
		final RSAPublicKeyObject rsaPublicKeyObject = new RSAPublicKeyObject(finalKeyReference, rsaPublicKeyMaterial);
		final RSAPrivateKeyObject rsaPrivateKeyObject = new RSAPrivateKeyObject(finalKeyReference);
		rsaPublicKeyObject.setLinked(rsaPrivateKeyObject);
		return new KeyPair(rsaPublicKeyObject, rsaPrivateKeyObject);
	}

	/**
	 * Needs a DSA spec from initialize. Explicit parameters are used as they are; either
	 * generation spec first asks the parameter generator, on this instance's session, for new
	 * domain parameters with the requested p and q lengths. The pair is then created from p, q and
	 * g, and y is exported separately.
	 */
	private KeyPair generateKeyPairDsa(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_DSA_KEY_PAIR;
		assert algorithmParameterSpec != null;
		final DSAParameterSpec parameterSpec;
		if ( algorithmParameterSpec instanceof DSAParameterSpec ) {
			parameterSpec = (DSAParameterSpec) algorithmParameterSpec;
		} else if ( algorithmParameterSpec instanceof DSAGenParameterSpec ) {
			final DSAGenParameterSpec genParameterSpec = (DSAGenParameterSpec) algorithmParameterSpec;
			// The JDK's two-argument DSAGenParameterSpec sets the seed length equal to the
			// subprime length, so for example (2048, 256) passes, while (2048, 256, 320) is
			// rejected here.
			if (genParameterSpec.getSeedLength() != genParameterSpec.getSubprimeQLength()) {
				throw new IllegalArgumentException(
						"different seed/subprime lengths not supported at the moment");
			}
			final AlgorithmParameters algorithmParameters =
					PrimusAlgorithmParameterGeneratorSpi.generateParameters(
							broker, session, JceCommands.CREATE_DSA_KEY_PARAMS,
							genParameterSpec.getPrimePLength(), genParameterSpec.getSubprimeQLength()
					);
			try {
				parameterSpec = algorithmParameters.getParameterSpec(DSAParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new IllegalArgumentException(e);
			}
		} else if ( algorithmParameterSpec instanceof DSAGenParameterSpec2 ) {
			final DSAGenParameterSpec2 genParameterSpec = (DSAGenParameterSpec2) algorithmParameterSpec;
			final AlgorithmParameters algorithmParameters =
					PrimusAlgorithmParameterGeneratorSpi.generateParameters(
							broker, session, JceCommands.CREATE_DSA_KEY_PARAMS,
							genParameterSpec.getPrimePLength(), genParameterSpec.getSubprimeQLength()
					);
			try {
				parameterSpec = algorithmParameters.getParameterSpec(DSAParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			throw new IllegalStateException();
		}
		final Response r =
				generateKeyPairByPQG(cmd, keyReference, parameterSpec.getP(), parameterSpec.getQ(), parameterSpec.getG());
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final BigInteger y = getDSAPublicKeyMaterialY(finalKeyReference);
		final DSAPublicKeyObject dsaPublicKeyObject = new DSAPublicKeyObject(finalKeyReference, parameterSpec, y);
		final DSAPrivateKeyObject dsaPrivateKeyObject = new DSAPrivateKeyObject(finalKeyReference, parameterSpec);
		dsaPublicKeyObject.setLinked(dsaPrivateKeyObject);
		return new KeyPair(dsaPublicKeyObject, dsaPrivateKeyObject);
	}

	/**
	 * Only the size is sent. The response carries both the new key reference and the generated
	 * domain parameters, which DSAParametersHelper reads from the same payload before y is
	 * exported.
	 */
	private KeyPair generateKeyParamsAndPairDsa(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_DSA_KEY_PARAMS_PAIR;
		final Response r = generateKeyPairBySize(cmd, keyReference, keysize);
		final DSAParams dsaParams = DSAParametersHelper.fetchDSAParams(r.getPayload());
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final BigInteger y = getDSAPublicKeyMaterialY(finalKeyReference);
		final DSAPublicKeyObject dsaPublicKeyObject = new DSAPublicKeyObject(finalKeyReference, dsaParams, y);
		final DSAPrivateKeyObject dsaPrivateKeyObject = new DSAPrivateKeyObject(finalKeyReference, dsaParams);
		dsaPublicKeyObject.setLinked(dsaPrivateKeyObject);
		return new KeyPair(dsaPublicKeyObject, dsaPrivateKeyObject);
	}

	/**
	 * A DHX942ParameterSpec with a non-null q switches to the X9.42 command and sends q. A plain
	 * DHParameterSpec sends only p and g, because generateKeyPairByPQG omits null values.
	 */
	private KeyPair generateKeyPairDh(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_DH_KEY_PAIR;
		assert algorithmParameterSpec != null;
		assert algorithmParameterSpec instanceof DHParameterSpec;
		final DHParameterSpec parameterSpec = (DHParameterSpec) algorithmParameterSpec;
		final BigInteger p = parameterSpec.getP();
		final BigInteger g = parameterSpec.getG();
		final BigInteger q = parameterSpec instanceof DHX942ParameterSpec
				? ((DHX942ParameterSpec) parameterSpec).getQ()
				: null;
		final int cmd2 = q == null ? cmd : JceCommands.CREATE_DH_X942_KEY_PAIR;
		final Response r = generateKeyPairByPQG(cmd2, keyReference, p, q, g);
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final BigInteger y;
		if (preferX942Export && cmd2 == JceCommands.CREATE_DH_X942_KEY_PAIR) {
			y = getDHX942PublicKeyMaterialY(finalKeyReference);
		} else {
			y = getDHPublicKeyMaterialY(finalKeyReference);
		}
		final DHPublicKeyObject dhPublicKeyObject = new DHPublicKeyObject(finalKeyReference, parameterSpec, y);
		final DHPrivateKeyObject dhPrivateKeyObject = new DHPrivateKeyObject(finalKeyReference, parameterSpec);
		dhPublicKeyObject.setLinked(dhPrivateKeyObject);
		return new KeyPair(dhPublicKeyObject, dhPrivateKeyObject);
	}

	/**
	 * Without a spec, a curve name is proposed from the crypto currency setting or from keysize; a
	 * size of 0 or -1 gives no proposal and throws. Then one of three request forms is sent: by
	 * name, by explicit parameters, or by CKD derivation. The public and private objects are built
	 * as EC or Ed objects according to what the curve lookup found.
	 */
	private KeyPair generateKeyPairEc(final int cmd, KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_EC_KEY_PAIR;
		AlgorithmParameterSpec translatedAlgorithmParameterSpec = algorithmParameterSpec;
		if ( translatedAlgorithmParameterSpec == null ) {
			String proposedCurve = null;
			if ( proposedCurve == null && supportCurveNameForCryptoCurrency ) {
				final Integer cryptoCurrency = PrimusCryptoCurrencies.getCryptoCurrency();
				if ( cryptoCurrency != null ) {
					proposedCurve = EccCurves.curveNameForCryptoCurrency(cryptoCurrency);
				}
			}
			if ( proposedCurve == null && !rejectEcKeySizeOnly && keysize > 0 ) {
				proposedCurve = EccCurves.curveNameForSize(keysize);
			}
			if ( proposedCurve == null ) {
				throw new PrimusProviderException(new InvalidAlgorithmParameterException(
						"no decent EC curve proposed for key size " + keysize
				));
			}
			translatedAlgorithmParameterSpec = new ECGenParameterSpec(proposedCurve);
		}
		final ECGenParameterSpec ecGenParameterSpec;
		String curveName = null;
		ECParameterSpec ecParameterSpec = null;
		final Response r;
		Payload helperPayload = null;
		String path = "";
		Boolean isec = null;
		Boolean ised = null;
		int edcurve = -1;
		// For names, the lookup flags decide the object type. A name found in neither table gives
		// isec and ised both false, which still takes the EC path below.
		if ( translatedAlgorithmParameterSpec instanceof ECGenParameterSpec ) {
			ecGenParameterSpec = (ECGenParameterSpec) translatedAlgorithmParameterSpec;
			curveName = ecGenParameterSpec.getName();
			r = generateKeyPairByCurve(cmd, keyReference, curveName);
			edcurve = EdCurves.getConstant(curveName);
			isec = EccCurves.getConstant(curveName) != -1;
			ised = edcurve != -1;
		} else if ( translatedAlgorithmParameterSpec instanceof ECParameterSpec ) {
			ecGenParameterSpec = null;
			ecParameterSpec = (ECParameterSpec) translatedAlgorithmParameterSpec;
			r = generateKeyPairByEcParameterSpec(cmd, keyReference, ecParameterSpec);
			isec = true;
			ised = false;
		} else if ( translatedAlgorithmParameterSpec instanceof PrimusSpecs.CkdGenParameterSpec ) {
			ecGenParameterSpec = null;
			final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec =
					(PrimusSpecs.CkdGenParameterSpec) translatedAlgorithmParameterSpec;
			Key bk = ckdGenParameterSpec.getABaseKey();
			if ( bk instanceof ECKeyObject ) {
				ecParameterSpec = ((ECKeyObject) bk).getParams();
			}
			final KeyReference keyrefh[] = {keyReference};
			final String pathh[] = new String[1];
			if ( bk instanceof ECKeyObject ) {
				r = ckdGen.deriveEcKeyPair(keyrefh, ckdGenParameterSpec, pathh);
				isec = true;
				ised = false;
			} else if ( bk instanceof EdKeyObject ) {
				r = ckdGen.deriveEdKeyPair(keyrefh, ckdGenParameterSpec, pathh);
				ised = true;
				isec = false;
			} else {
				throw new IllegalStateException();
			}
			keyReference = keyrefh[0];
			path = pathh[0];
			// a non-empty derivation response already carries the public key material
			final Payload ckdPayload = r.getPayload();
			if ( ckdPayload.getNumberOfParts() != 0 ) {
				helperPayload = ckdPayload;
			}
		} else {
			throw new PrimusProviderException(new InvalidAlgorithmParameterException(
					"EC keypair generation needs ECGenParameterSpec or ECParameterSpec"));
		}
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		// Parsed as (isec true) or ised null or ised false. The Ed path is taken only when the
		// name was an Ed curve or the CKD base key was an Ed key.
		if ( isec != null && isec || ised == null || !ised ) {
			return generateKeyPairEc2(helperPayload, finalKeyReference, curveName, ecParameterSpec,
					ecGenParameterSpec, path);
		} else {
			return generateKeyPairEd2(helperPayload, finalKeyReference, path, edcurve);
		}
	}

	/**
	 * getW fills three holders: the curve parameters returned with the public key, the chain code,
	 * and the crypto currency address. For the parameters, the caller's explicit spec wins, then
	 * the returned parameters, then parameters resolved from the curve name. The public key class
	 * is chosen from what was found, and the private object keeps a reference to the public one.
	 */
	private KeyPair generateKeyPairEc2(final Payload helperPayload, final KeyReference keyReference0,
			final String curveName, final ECParameterSpec ecParameterSpec0, final ECGenParameterSpec ecGenParameterSpec,
			final String path) {
		final ECParameterSpec[] ecParameterSpec2Holder = new ECParameterSpec[]{null};
		final byte chainCodeHolder[][] = new byte[][]{null};
		final byte cryptoCurrencyAddressHolder[][] = new byte[][]{null};
		final ECPoint w = getW(helperPayload, keyReference0, curveName, ecParameterSpec0, ecParameterSpec2Holder,
				chainCodeHolder, cryptoCurrencyAddressHolder);
		final ECParameterSpec ecParameterSpec2 = ecParameterSpec2Holder[0];
		final byte cryptoCurrencyAddress[] = cryptoCurrencyAddressHolder[0];
		final byte chainCode[] = chainCodeHolder[0];
		if ( crossCheckEcParameters ) {
			final ECParameterSpec sunEcParameterSpec =
					ecGenParameterSpec == null ? null : ECHelper.toEcParameterSpec(ecGenParameterSpec);
			if ( ecParameterSpec2 != null ) {
				if ( sunEcParameterSpec != null ) {
					if ( !ECHelper.equals(sunEcParameterSpec,ecParameterSpec2)) {
						Loggers.WARN_LOG.log("EC specs differ:\n" + EcDump.toString(sunEcParameterSpec)
								+ "vs.\n" + EcDump.toString(ecParameterSpec2));
					}
				} else if ( ecParameterSpec0 != null ) {
					if ( !ECHelper.equals(ecParameterSpec0,ecParameterSpec2)) {
						Loggers.WARN_LOG.log("EC specs differ:\n" + EcDump.toString(ecParameterSpec0)
								+ "vs.\n" + EcDump.toString(ecParameterSpec2));
					}
				}
			}
		}
		ECParameterSpec ecParameterSpec = ecParameterSpec0 == null ? ecParameterSpec2 : ecParameterSpec0;
		if ( ecParameterSpec == null && ecGenParameterSpec != null ) {
			ecParameterSpec = ECHelper.toEcParameterSpec(ecGenParameterSpec);
		}
		KeyReference keyReference = keyReference0;
		// A named reference without a name gets a random label plus the current time in hex. Both
		// key objects then use this new plain named reference instead of the original one.
		if ( keyReference instanceof NamedReference ) {
			final String keyname = ((NamedReference) keyReference).getName();
			if ( keyname == null ) {
				// no name: give the public key a random anonymous name
				final String anonname = "anonymously-exported-public-key-" +
						RandomLabel.generateLabel(16) + "-" + java.lang.Long.toHexString(System.currentTimeMillis());
				keyReference = new PlainNamedKeyReference(anonname);
			}
		}
		final KeyObject publicKeyObject;
		// An address without a point gives an address-only public key; a chain code gives the
		// chain-code variant, which also records the derivation path.
		if ( w == null && cryptoCurrencyAddress != null ) {
			publicKeyObject = new ECCryptoCurrencyPublicKeyObject(keyReference, ecParameterSpec, cryptoCurrencyAddress);
		} else if ( chainCode != null ) {
			publicKeyObject = new ECPublicKeyObjectWithChainCode(keyReference, ecParameterSpec, w, chainCode, path);
		} else {
			publicKeyObject = new ECPublicKeyObject(keyReference, ecParameterSpec, w);
		}
		final KeyObject privateKeyObject = new ECPrivateKeyObject(keyReference, ecParameterSpec,
				(ECPublicKeyObject) publicKeyObject);
		publicKeyObject.setLinked(privateKeyObject);
		return new KeyPair((PublicKey) publicKeyObject, (PrivateKey) privateKeyObject);
	}

	/**
	 * Returns the public point from getW2 when it has one. Otherwise it requests a crypto currency
	 * address: first without a key type, then with the private key's type and the configured
	 * currency. If both fail, the first error is kept with the second suppressed.
	 * KEY_TYPE_INCONSISTENT deletes the named key just generated and throws a hint; other failures
	 * leave the address null, and the point returned is null.
	 */
	private ECPoint getW(final Payload helperPayload, final KeyReference keyReference,
			final String curveName, final ECParameterSpec ecParameterSpec, final ECParameterSpec[] ecParameterSpec2Holder,
			final byte chainCodeHolder[][], final byte cryptoCurrencyAddressHolder[][]) {
		final ECPoint w = getW2(helperPayload, keyReference, curveName,
				ecParameterSpec, ecParameterSpec2Holder, chainCodeHolder);
		if ( w != null ) {
			return w;
		}
		byte[] cryptoCurrencyAddress = null;
		try {
			try {
				cryptoCurrencyAddress = createCryptoCurrencyAddress(keyReference);
			} catch (final SpiException e) {
				// try again with the key type and the configured crypto currency
				try {
					final ECPrivateKeyObject privateKeyObject = new ECPrivateKeyObject(keyReference, ecParameterSpec);
					cryptoCurrencyAddress = createCryptoCurrencyAddress(keyReference,
							privateKeyObject.getKeyType(), PrimusCryptoCurrencies.getCryptoCurrency());
				} catch (final SpiException e2) {
					AddSuppressed.addSuppressed(e, e2);
					throw e;
				}
			}
		} catch (final SpiException e) {
			final int status = e.getStatus();
			if ( status == Pkcs11StatusIds.KEY_TYPE_INCONSISTENT ) {
				// probably, the user didn't setCryptoCurrency in previous calls
				final PrimusProviderException pe = new PrimusProviderException(
						"can't retrieve crypto currency address [did you forget to set a crypto currency type before creating an EC key?]",
						e
				);
				try {
					if ( keyReference instanceof NamedReference ) {
						final String keyname = ((NamedReference) keyReference).getName();
						final byte[] passwordHash = ((NamedReference) keyReference).getPasswordHash();
						keystore.deleteEntry(keyname, passwordHash);
					}
				} catch (final KeyStoreException | RuntimeException f) {
					AddSuppressed.addSuppressed(pe, f);
				}
				throw pe;
			}
		}
		if ( cryptoCurrencyAddressHolder != null && cryptoCurrencyAddressHolder.length != 0 ) {
			cryptoCurrencyAddressHolder[0] = cryptoCurrencyAddress;
		}
		return w;
	}

	/**
	 * Prefers the public data in helperPayload. A parse error there is rethrown except for
	 * external references, which fall back to an export request. When the export fails, the
	 * no-public-key flag decides the result: true returns null so getW can try an address, and
	 * false or unknown rethrows the export error.
	 */
	ECPoint getW2(final Payload helperPayload, final KeyReference keyReference,
			final String curveName, final ECParameterSpec ecParameterSpec, final ECParameterSpec[] ecParameterSpec2Holder,
			final byte chainCodeHolder[][]) {
		ECPoint w;
		if ( helperPayload != null ) {
			try {
				w = getECPublicKeyMaterialW(helperPayload, curveName, ecParameterSpec2Holder, chainCodeHolder);
				return w;
			} catch (final ResponseException e) {
				if ( !(keyReference instanceof ExternalKeyReference) ) {
					throw e;
				}
				// else ignore -> fall through
			}
		}
		Boolean nopub = null;
		try {
			if ( avoidFetchingEcPublicWithNoPub ) {
				nopub = KeyAttributes2.getAccessFlag(KeyAttributes.ACCESS_NO_PUBLIC_KEY);
				// be picky: only avoid the request when we're sure that nopub is set
				if ( nopub != null && nopub ) {
					throw new NotFoundException("dummy not-found-exception for the configured no-public-key case");
				}
			}
			w = getECPublicKeyMaterialW(keyReference, curveName, ecParameterSpec2Holder, chainCodeHolder);
		} catch (final SpiException e) {
			// no public key is fine only when the key carries the no-public-key flag
			final ECPrivateKeyObject privateKeyObject = new ECPrivateKeyObject(keyReference, ecParameterSpec);
			final Boolean noPublicFlag; // as long as this flag is null, we'll keep throwing
			try {
				// nopub is non-null only when the shortcut above read it; otherwise the flag comes
				// from the key's attributes, or stays null for non-EKA key types when
				// noNoPublicKeyFlagForNonEka is set.
				if ( avoidFetchingFlagsNoPubCase && nopub != null ) {
					noPublicFlag = nopub;
				} else if ( noNoPublicKeyFlagForNonEka && !KeyTypes.isEkaKeyType(privateKeyObject.getKeyType()) ) {
					noPublicFlag = null;
				} else {
					noPublicFlag = PrimusKeyAttributes.getKeyAccessFlag(privateKeyObject,
							PrimusKeyAttributes.ACCESS_NO_PUBLIC_KEY);
				}
			} catch (final RuntimeException f) {
				AddSuppressed.addSuppressed(e, f);
				throw e;
			}
			if ( noPublicFlag != null && noPublicFlag ) {
				return null;
			}
			throw e;
		}
		return w;
	}

	/**
	 * Tries the derivation payload first and ignores any RuntimeException there, falling back to a
	 * separate Ed export request. Curve25519 and Curve448 keys get Curve25519 objects without
	 * chain code or OID. Other Ed keys carry the optional OID on both objects and the optional
	 * chain code and path on the public one.
	 */
	private KeyPair generateKeyPairEd2(final Payload helperPayload, final KeyReference keyReference, final String path,
			final int edcurve) {
		final byte oidHolder[][] = new byte[][]{null};
		final byte chainCodeHolder[][] = new byte[][]{null};
		byte[] keyData = null;
		if ( helperPayload != null ) {
			try {
				keyData = getEdPublicKeyMaterial(helperPayload, chainCodeHolder, oidHolder);
			} catch (final RuntimeException e) {
			}
		}
		if ( keyData == null ) {
			keyData = getEdPublicKeyMaterial(keyReference, chainCodeHolder, oidHolder);
		}
		final byte chainCode[] = chainCodeHolder[0];
		final byte oid[] = oidHolder[0];
		final KeyObject publicKeyObject;
		final KeyObject privateKeyObject;
		if ( edcurve == EdCurves.CURVECURVE25519 || edcurve == EdCurves.CURVECURVE448 ) {
			publicKeyObject = new Curve25519PublicKeyObject(keyReference, keyData);
			privateKeyObject = new Curve25519PrivateKeyObject(keyReference);
		} else {
			if ( chainCode == null ) {
				if ( oid == null ) {
					publicKeyObject = new EdPublicKeyObject(keyReference, keyData);
				} else {
					publicKeyObject = new EdPublicKeyObject(keyReference, keyData, oid);
				}
			} else if ( oid == null ) {
				publicKeyObject = new EdPublicKeyObjectWithChainCode(keyReference, keyData, chainCode, path);
			} else {
				publicKeyObject = new EdPublicKeyObjectWithChainCode(keyReference, keyData, oid, chainCode, path);
			}
			privateKeyObject = new EdPrivateKeyObject(keyReference);
			if ( oid != null ) {
				((EdPrivateKeyObject) privateKeyObject).setOid(oid);
			}
		}
		publicKeyObject.setLinked(privateKeyObject);
		return new KeyPair((PublicKey) publicKeyObject, (PrivateKey) privateKeyObject);
	}

	/**
	 * The security level is derived from keysize and sent with a fixed index of 0. The same level
	 * is put into the public key's parameters, since the export here does not read it back.
	 */
	private KeyPair generateKeyPairIss(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_ISS_KEY_PAIR;
		final int security = PrimusSpecs.IssGenParameterSpec.security(keysize);
		final int index = 0;
		Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.KEY_SECURITY, security));
		payload.add(new PayloadPart(PayloadTypes.KEY_INDEX, index));
		KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
		final Response r = generateKeyPairCommon(payload, cmd, keyReference, (String) null);
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final byte[] publicPart = getIssPublicKeyMaterial(finalKeyReference);
		final PrimusSpecs.IssParameters parms = new PrimusSpecs.IssParameters(security);
		final IssPublicKeyObject publicKeyObject = new IssPublicKeyObject(finalKeyReference, publicPart, parms);
		final IssPrivateKeyObject privateKeyObject = new IssPrivateKeyObject(finalKeyReference);
		publicKeyObject.setLinked(privateKeyObject);
		return new KeyPair(publicKeyObject, privateKeyObject);
	}

	/**
	 * Only attributes and the reference are sent. An OID returned with the public data is set on
	 * both key objects.
	 */
	private KeyPair generateKeyPairBls(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_BLS_KEY_PAIR;
		Payload payload = new Payload();
		KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
		final Response r = generateKeyPairCommon(payload, cmd, keyReference, (String) null);
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final byte oidHolder[][] = new byte[][]{null};
		final byte[] publicPart = getBlsPublicKeyMaterial(finalKeyReference, oidHolder);
		final byte oid[] = oidHolder[0];
		final BlsPublicKeyObject publicKeyObject = new BlsPublicKeyObject(finalKeyReference, publicPart);
		final BlsPrivateKeyObject privateKeyObject = new BlsPrivateKeyObject(finalKeyReference);
		if ( oid != null ) {
			publicKeyObject.setOid(oid);
			privateKeyObject.setOid(oid);
		}
		publicKeyObject.setLinked(privateKeyObject);
		return new KeyPair(publicKeyObject, privateKeyObject);
	}

	/**
	 * Requests an address only when the key's no-public-key flag is known to be true. A flag read
	 * that throws counts as unknown, so the method returns null. It also returns null when the
	 * address request fails with any status other than KEY_TYPE_INCONSISTENT, which instead throws
	 * the crypto currency hint.
	 */
	public static byte[] getCryptoCurrencyAddress(final KeyReference keyReference, final int session,
			final RequestBroker broker) {
		final ECPrivateKeyObject privateKeyObject = new ECPrivateKeyObject(keyReference, (ECParameterSpec) null);
		Boolean noPublicFlag;
		try {
			if ( noNoPublicKeyFlagForNonEka && !KeyTypes.isEkaKeyType(privateKeyObject.getKeyType()) ) {
				noPublicFlag = null;
			} else {
				noPublicFlag = PrimusKeyAttributes.getKeyAccessFlag(privateKeyObject,
						PrimusKeyAttributes.ACCESS_NO_PUBLIC_KEY);
			}
		} catch (final RuntimeException e) {
			noPublicFlag = null;
		}
		if ( noPublicFlag != null && noPublicFlag ) {
			// there is no public key, but the address may work
			try {
				return createCryptoCurrencyAddress0(keyReference, session, broker);
			} catch (final SpiException e) {
				final int status = e.getStatus();
				if ( status == Pkcs11StatusIds.KEY_TYPE_INCONSISTENT ) {
					// probably, the user didn't setCryptoCurrency in previous calls
					throw new PrimusProviderException(
							"can't retrieve crypto currency address [did you forget to set a crypto currency type" +
									" before creating an EC key?]",
							e
					);
				}
			}
		}
		return null;
	}

	private ECPoint getECPublicKeyMaterialW(final KeyReference keyReference, final String curveName,
			final ECParameterSpec[] optionalEcParameterSpec, final byte[][] optionalChainCode) {
		return getECPublicKeyMaterialW(keyReference, curveName, optionalEcParameterSpec, optionalChainCode,
				session, broker);
	}

	public static ECPoint getECPublicKeyMaterialW(final KeyReference keyReference, final String curveName,
			final ECParameterSpec[] optionalEcParameterSpec, final int session, final RequestBroker broker) {
		return getECPublicKeyMaterialW(keyReference, curveName, optionalEcParameterSpec, (byte[][]) null, session, broker);
	}

	/**
	 * Sends only the public form of the reference with the EC export command, checks the status,
	 * and hands the response payload to the parser below.
	 */
	public static ECPoint getECPublicKeyMaterialW(final KeyReference keyReference, final String curveName,
			final ECParameterSpec[] optionalEcParameterSpec, final byte[][] optionalChainCode, final int session,
			final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_EC_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		return getECPublicKeyMaterialW(r.getPayload(), curveName, optionalEcParameterSpec, optionalChainCode);
	}

	/**
	 * EC_CURVE_POINT parts are positional: the 1st is W, the 2nd and 3rd are x and y (read but not
	 * used), and the 4th and 5th are the generator coordinates. For example, three point parts
	 * leave the generator null. COEFFICIENT_BYTES gives a then b, and other part types keep their
	 * first occurrence. W is required, and when curveName is given the returned name must be
	 * present and equivalent to it.
	 */
	public static ECPoint getECPublicKeyMaterialW(final Payload payload, final String curveName,
			final ECParameterSpec[] optionalEcParameterSpec, final byte[][] optionalChainCode) {
		byte[] wdata = null;
		byte[] name = null;
		byte[] x = null;
		byte[] y = null;
		byte[] p = null;
		byte[] a = null;
		byte[] b = null;
		byte[] curvex = null;
		byte[] curvey = null;
		byte[] order = null;
		byte[] cofactor = null;
		byte[] chaincode = null;
		for (final PayloadPart pp : payload.getParts()) {
			final int type = pp.getType();
			final byte[] data = pp.getData();
			if ( type == PayloadTypes.EC_CURVE_POINT ) {
				if ( wdata == null ) {
					wdata = data;
				} else if ( x == null ) {
					x = data;
				} else if ( y == null ) {
					y = data;
				} else if ( curvex == null ) {
					curvex = data;
				} else if ( curvey == null ) {
					curvey = data;
				}
			} else if ( type == PayloadTypes.EC_CURVE_DATA ) {
				if ( name == null ) {
					name = data;
				}
			} else if ( type == PayloadTypes.PRIME_BYTES ) {
				if ( p == null ) {
					p = data;
				}
			} else if ( type == PayloadTypes.COEFFICIENT_BYTES ) {
				if ( a == null ) {
					a = data;
				} else if ( b == null ) {
					b = data;
				}
			} else if ( type == PayloadTypes.ORDER ) {
				if ( order == null ) {
					order = data;
				}
			} else if ( type == PayloadTypes.COFACTOR ) {
				if ( cofactor == null ) {
					cofactor = data;
				}
			} else if ( type == PayloadTypes.CHAIN_CODE ) {
				if ( chaincode == null ) {
					chaincode = data;
				}
			} else {
				// ignore unknown parts
			}
		}
		final String sname = name == null ? null : KeyNameEncoding.decode(name);
		if ( wdata == null ) {
			throw new ResponseException("public w data missing");
		}
		if (curveName != null) {
			if (sname == null) {
				throw new ResponseException("curve name missing");
			} else if (!ECHelper.isCurveEquivalent(sname, curveName)) {
				throw new ResponseException("unexpected curve: " + sname + " instead of " + curveName);
			}
		}
		ECPoint w;
		try {
			w = DSAHelper.underifyECPoint(wdata);
		} catch (final IllegalArgumentException e) {
			throw new ResponseException("public w data: " + e, e);
		}
		// The parameter holder is filled from whatever parts were present, including when some are
		// missing. The chain code is cloned, so the holder does not share the response buffer.
		if (optionalEcParameterSpec != null && optionalEcParameterSpec.length >= 1) {
			optionalEcParameterSpec[0] = ECHelper.toEcParameterSpec(p, a, b, curvex, curvey, order, cofactor);
		}
		if ( chaincode != null && optionalChainCode != null && optionalChainCode.length >= 1 ) {
			optionalChainCode[0] = chaincode.clone();
		}
		return w;
	}

	public static ECParameterSpec getECParamsForNoPub(final KeyReference keyReference,
			final int session, final RequestBroker broker) {
		return getECParamsForNoPub(keyReference, (List<KeyStoreAliasInfo>) null, session, broker);
	}

	/**
	 * Tries every private key type through KeyTypes.iterate. With exactly one alias info, that
	 * alias's type is put first; for example, types [t1, t2] with alias type t2 become [t2, t1,
	 * t2].
	 */
	public static ECParameterSpec getECParamsForNoPub(final KeyReference keyReference,
			final List<KeyStoreAliasInfo> aliasInfos,
			final int session, final RequestBroker broker) {
		// try all private key types
		int[] types = KeyTypes.keyTypesPrivateKey();
		if ( aliasInfos != null && aliasInfos.size() == 1 ) {
			// try the type of the single alias first
			int[] newtypes = new int[types.length + 1];
			newtypes[0] = aliasInfos.get(0).type;
			System.arraycopy(types, 0, newtypes, 1, types.length);
			types = newtypes;
		}
		return KeyTypes.iterate(types, new KeyTypes.KeyTypeIterationCallback<ECParameterSpec>() {
			@Override
			public ECParameterSpec call(final int type) {
				return getECParamsForNoPub(keyReference, session, broker, type);
			}
		});
	}

	/**
	 * Unlike the public exports, this sends the full serialised reference plus an explicit object
	 * type, and reads curve parameters rather than a point.
	 */
	public static ECParameterSpec getECParamsForNoPub(final KeyReference keyReference, final int session,
			final RequestBroker broker, final int keytype) {
		final Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, keytype));
		KeyReferenceSerialization.serialize(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_EC_PARAMS, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		return toECParameterSpec(r.getPayload());
	}

	/**
	 * Here there is no W part, so the first two EC_CURVE_POINT parts are the generator
	 * coordinates. getECPublicKeyMaterialW instead reads them as the 4th and 5th point parts.
	 */
	public static ECParameterSpec toECParameterSpec(final Payload payload) {
		byte[] name = null;
		byte[] p = null;
		byte[] a = null;
		byte[] b = null;
		byte[] curvex = null;
		byte[] curvey = null;
		byte[] order = null;
		byte[] cofactor = null;
		for (final PayloadPart pp : payload.getParts()) {
			final int type = pp.getType();
			final byte[] data = pp.getData();
			if ( type == PayloadTypes.EC_CURVE_POINT ) {
				if ( curvex == null ) {
					curvex = data;
				} else if ( curvey == null ) {
					curvey = data;
				}
			} else if ( type == PayloadTypes.EC_CURVE_DATA ) {
				if ( name == null ) {
					name = data;
				}
			} else if ( type == PayloadTypes.PRIME_BYTES ) {
				if ( p == null ) {
					p = data;
				}
			} else if ( type == PayloadTypes.COEFFICIENT_BYTES ) {
				if ( a == null ) {
					a = data;
				} else if ( b == null ) {
					b = data;
				}
			} else if ( type == PayloadTypes.ORDER ) {
				if ( order == null ) {
					order = data;
				}
			} else if ( type == PayloadTypes.COFACTOR ) {
				if ( cofactor == null ) {
					cofactor = data;
				}
			} else {
				// ignore unknown parts
			}
		}
		// the curve name is not used
		return ECHelper.toEcParameterSpec(p, a, b, curvex, curvey, order, cofactor);
	}

	private byte[] getEdPublicKeyMaterial(final KeyReference keyReference,
			final byte chainCodeHolder[][], final byte[][] oidCodeHolder) {
		return getEdPublicKeyMaterial(keyReference, chainCodeHolder, oidCodeHolder, session, broker);
	}

	public static byte[] getEdPublicKeyMaterial(final KeyReference keyReference,
			final byte chainCodeHolder[][], final byte[][] oidHolder, final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_ED25519_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		return getEdPublicKeyMaterial(r.getPayload(), chainCodeHolder, oidHolder);
	}

	/**
	 * KEYDATA_BYTES is required. CHAIN_CODE and EC_CURVE_DATA (used as the OID) are optional and
	 * stored in their holders without copying.
	 */
	private static byte[] getEdPublicKeyMaterial(final Payload payload, final byte[][] chainCodeHolder,
			final byte[][] oidHolder) {
		assert payload != null;
		final byte[] keydata = payload.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] chainCode = payload.findData(PayloadTypes.CHAIN_CODE);
		if ( chainCode != null && chainCodeHolder != null && chainCodeHolder.length != 0 ) {
			chainCodeHolder[0] = chainCode;
		}
		final byte[] oid = payload.findData(PayloadTypes.EC_CURVE_DATA);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}


	private byte[] getIssPublicKeyMaterial(final KeyReference keyReference) {
		return getIssPublicKeyMaterial(keyReference, null, session, broker);
	}

	/**
	 * Key data is required. The optional out-array receives the security level only when the
	 * response includes a KEY_SECURITY part, so a caller should preset its own default value.
	 */
	public static byte[] getIssPublicKeyMaterial(final KeyReference keyReference, final int[] security,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_ISS_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		// the security part is optional
		final PayloadPart sec = p.find(PayloadTypes.KEY_SECURITY);
		if ( security != null && security.length >= 1 && sec != null ) {
			security[0] = sec.getInt();
		}
		return keydata;
	}

	private byte[] getBlsPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder) {
		return getBlsPublicKeyMaterial(keyReference, oidHolder, session, broker);
	}

	/**
	 * BLS export has the same shape as the Ed export, but uses the BLS command and takes no chain
	 * code.
	 */
	public static byte[] getBlsPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_BLS_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] oid = p.findData(PayloadTypes.EC_CURVE_DATA);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}

	/**
	 * The four post-quantum exports below share one shape and differ only in the command. Each
	 * requires KEYDATA_BYTES, and each copies an optional PQC_OID part into the holder when the
	 * holder has room.
	 */
	public static byte[] getDilPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_DILITHIUM_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] oid = p.findData(PayloadTypes.PQC_OID);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}

	/**
	 * Kyber variant of the post-quantum export above.
	 */
	public static byte[] getKybPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_KYBER_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] oid = p.findData(PayloadTypes.PQC_OID);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}

	/**
	 * SphincsPlus variant of the post-quantum export above.
	 */
	public static byte[] getSphPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_SPHINCS_PLUS_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] oid = p.findData(PayloadTypes.PQC_OID);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}

	/**
	 * LMS variant of the post-quantum export above.
	 */
	public static byte[] getLmsPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_LMS_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] oid = p.findData(PayloadTypes.PQC_OID);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}

	/**
	 * XMSS variant of the post-quantum export above.
	 */
	public static byte[] getXmssPublicKeyMaterial(final KeyReference keyReference, final byte[][] oidHolder,
			final int session, final RequestBroker broker) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, JceCommands.EXPORT_XMSS_PUBLIC_KEY, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final Payload p = r.getPayload();
		final byte[] keydata = p.findData(PayloadTypes.KEYDATA_BYTES);
		if ( keydata == null ) {
			throw new ResponseException("public keydata data missing");
		}
		final byte[] oid = p.findData(PayloadTypes.PQC_OID);
		if ( oid != null && oidHolder != null && oidHolder.length != 0 ) {
			oidHolder[0] = oid;
		}
		return keydata;
	}

	/**
	 * Size-only DH. preferX942 picks the X9.42 command, and the returned domain parameters are
	 * parsed to match it, so the public key object carries X9.42 parameters whenever that command
	 * was used.
	 */
	private KeyPair generateKeyParamsAndPairDh(final int cmd, final KeyReference keyReference) {
		assert cmd == JceCommands.CREATE_DH_KEY_PARAMS_PAIR;
		final int cmd2 = preferX942 ? JceCommands.CREATE_DH_X942_KEY_PARAMS_PAIR : cmd;
		final Response r = generateKeyPairBySize(cmd2, keyReference, keysize);
		final DHParameterSpec dhParams;
		if ( cmd2 == JceCommands.CREATE_DH_X942_KEY_PARAMS_PAIR ) {
			dhParams = DSAParametersHelper.fetchDHX942Params(r.getPayload());
		} else {
			dhParams = DSAParametersHelper.fetchDHParams(r.getPayload());
		}
		final KeyReference finalKeyReference = ExternalKeyReferenceFactory.from(r, keyReference);
		ExternalKeyReference.setPersistingIsLicensed(finalKeyReference, broker);
		final BigInteger y;
		if (preferX942Export && cmd2 == JceCommands.CREATE_DH_X942_KEY_PARAMS_PAIR) {
			y = getDHX942PublicKeyMaterialY(finalKeyReference);
		} else {
			y = getDHPublicKeyMaterialY(finalKeyReference);
		}
		final DHPublicKeyObject dhPublicKeyObject = new DHPublicKeyObject(finalKeyReference, dhParams, y);
		final DHPrivateKeyObject dhPrivateKeyObject = new DHPrivateKeyObject(finalKeyReference, dhParams);
		dhPublicKeyObject.setLinked(dhPrivateKeyObject);
		return new KeyPair(dhPublicKeyObject, dhPrivateKeyObject);
	}

	private Response generateKeyPairBySize(final int cmd, final KeyReference keyReference, final int keysize) {
		return generateKeyPairBySizeAndOptionalE(cmd, keyReference, keysize, (BigInteger) null);
	}

	/**
	 * Part order is key size, attributes, optional exponent, then the reference that
	 * generateKeyPairCommon appends.
	 */
	private Response generateKeyPairBySizeAndOptionalE(final int cmd, final KeyReference keyReference,
			final int keysize, final BigInteger e) {
		final Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keysize));
		KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
		if ( e != null ) {
			payload.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES, BigIntegerEncoding.encode(e)));
		}
		return generateKeyPairCommon(payload, cmd, keyReference, (String) null);
	}

	/**
	 * Null values are omitted, so plain DH sends only p and g, while DSA and X9.42 DH also send q.
	 */
	private Response generateKeyPairByPQG(final int cmd, final KeyReference keyReference, final BigInteger p,
			final BigInteger q, final BigInteger g) {
		final Payload payload = new Payload();
		KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
		if ( p != null ) {
			payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
		}
		if ( q != null ) {
			payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
		}
		if ( g != null ) {
			payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
		}
		return generateKeyPairCommon(payload, cmd, keyReference, (String) null);
	}

	/**
	 * The EC table is checked first and the Ed table second. An Ed name switches to the Ed25519
	 * command, or to the Curve25519 command for Curve25519 and Curve448. Known EC curves send
	 * their constant; unknown EC names with pass-through send the name string as curve data. Among
	 * Ed curves only Ed25519-SHA3, Ed448 and Curve448 send a curve id part.
	 */
	private Response generateKeyPairByCurve(int cmd, final KeyReference keyReference, final String curveName) {
		final Payload payload = new Payload();
		boolean edcurve = false;
		int curve = EccCurves.getConstant(curveName);
		if ( curve == -1 ) {
			curve = EdCurves.getConstant(curveName);
			if ( curve != -1 ) {
				edcurve = true;
				assert cmd == JceCommands.CREATE_EC_KEY_PAIR;
				cmd = JceCommands.CREATE_ED25519_KEY_PAIR;
				if ( curve == EdCurves.CURVECURVE25519 || curve == EdCurves.CURVECURVE448 ) {
					cmd = JceCommands.CREATE_CURVE25519_KEY_PAIR;
				}
			}
		}
		String triedCurveName = null;
		byte[] curveData = null;
		if ( !edcurve ) {
			if ( passUnknownECGenParameterSpecsThrough && curve == -1 ) {
				triedCurveName = curveName;
				// and now trying our luck, maybe its oid notation
				curveData = StringEncoding.encode(curveName);
				if ( !putCurveDataLater ) {
					payload.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA, curveData));
				}
			} else {
				payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID, curve));
			}
		} else if ( curve == EdCurves.CURVEED25519SHA3 || curve == EdCurves.CURVEED448 ||
				curve == EdCurves.CURVECURVE448 ) {
			payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID, curve));
		}
		// The configured crypto currency, when set, goes with every by-name creation, EC or Ed.
		final Integer cct = PrimusCryptoCurrencies.getCryptoCurrency();
		if ( cct != null ) {
			payload.add(new PayloadPart(PayloadTypes.CRYPTO_CURRENCY, (int) cct));
		}
		KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
		String id = null;
		// The CKD algorithm type depends on whether EKA support and an access object are present,
		// and on the command. The Ed25519 command uses the SLIP10 type when the wrapper asks for
		// SLIP10 and the other Ed type otherwise; every other command, including the Curve25519
		// one, uses the EC CKD type.
		if ( ckdEnabled ) {
			final PrimusSpecs.CkdEnabled.DeriveType deriveType =
					originalAlgorithmParameterSpec instanceof PrimusSpecs.CkdEnabled ?
					((PrimusSpecs.CkdEnabled) originalAlgorithmParameterSpec).getDeriveType() : null;
			final int eckat;
			if ( Eka.hasEkaSupport && PrimusAccess.getAccess() != null ) {
				if ( cmd == JceCommands.CREATE_ED25519_KEY_PAIR ) {
					if ( deriveType == PrimusSpecs.CkdEnabled.DeriveType.SLIP10 ) {
						eckat = KeyAlgorithmTypes.EDDSACKDSLIP10EKA;
					} else {
						eckat = KeyAlgorithmTypes.EDDSACKDCARDANOEKA;
					}
				} else {
					eckat = KeyAlgorithmTypes.ECCKDEKA;
				}
			} else {
				if ( cmd == JceCommands.CREATE_ED25519_KEY_PAIR ) {
					if ( deriveType == PrimusSpecs.CkdEnabled.DeriveType.SLIP10 ) {
						eckat = KeyAlgorithmTypes.EDDSACKDSLIP10;
					} else {
						eckat = KeyAlgorithmTypes.EDDSACKDCARDANO;
					}
				} else {
					eckat = KeyAlgorithmTypes.ECCKD;
				}
			}
			payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, eckat));
		}
		if ( curveData != null && putCurveDataLater ) {
			payload.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA, curveData));
		}
		try {
			return generateKeyPairCommon(payload, cmd, keyReference, id);
		} catch (final PrimusProviderException e) {
			// For a passed-through name, the error is rewrapped with the name so a misspelt curve
			// or OID is visible to the caller.
			if ( triedCurveName != null ) {
				throw new PrimusProviderException("unknown curve/oid " + triedCurveName + ": " + e, e);
			}
			throw e;
		}
	}

	private Response generateKeyPairByEcParameterSpec(final int cmd, final KeyReference keyReference,
			final ECParameterSpec ecParameterSpec) {
		final Payload payload = new Payload();
		KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
		addEcParameters(payload, ecParameterSpec);
		return generateKeyPairCommon(payload, cmd, keyReference, (String) null);
	}

	/**
	 * Does nothing when either argument is null, and turns a validation failure into
	 * IllegalArgumentException. Parts go in the order p, a, b, generator x, generator y, order,
	 * cofactor, which matches the positional reading in toECParameterSpec. Only prime-field curves
	 * can be encoded, because the field is cast to ECFieldFp.
	 */
	public static void addEcParameters(final Payload payload, final ECParameterSpec ecParameterSpec) {
		if (ecParameterSpec == null || payload == null) {
			return;
		}
		try {
			ECHelper.checkEcParams(ecParameterSpec);
		} catch (final InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e);
		}
		final int curvePointEncodingType = PayloadTypes.EC_CURVE_POINT;
		payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(((ECFieldFp) ecParameterSpec
				.getCurve().getField()).getP())));
		payload.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES, BigIntegerEncoding.encode
				(ecParameterSpec.getCurve().getA())));
		payload.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES, BigIntegerEncoding.encode
				(ecParameterSpec.getCurve().getB())));
		payload.add(new PayloadPart(curvePointEncodingType, BigIntegerEncoding.encode(ecParameterSpec.getGenerator
				().getAffineX())));
		payload.add(new PayloadPart(curvePointEncodingType, BigIntegerEncoding.encode(ecParameterSpec.getGenerator
				().getAffineY())));
		payload.add(new PayloadPart(PayloadTypes.ORDER, BigIntegerEncoding.encode(
				ecParameterSpec.getOrder())));
		if ( cofactorIsEncodedAsBigint ) {
			payload.add(new PayloadPart(PayloadTypes.COFACTOR, BigIntegerEncoding.encode(BigInteger.valueOf
					(ecParameterSpec.getCofactor()))));
		} else {
			payload.add(new PayloadPart(PayloadTypes.COFACTOR, ecParameterSpec.getCofactor()));
		}
	}


	/**
	 * Appends the serialised reference, and the optional id, to the caller's payload in place, so
	 * the caller's parts always come first. With EKA support it also picks up the current access
	 * object for doCommon.
	 */
	public Response generateKeyPairCommon(final Payload payload0, final int cmd, final KeyReference keyReference,
			final String id) {
		final Payload payload = payload0;
		KeyReferenceSerialization.serialize(keyReference, payload);
		if ( id != null && supportInitialId ) {
			payload.add(new PayloadPart(PayloadTypes.OBJECT_ID, StringEncoding.encode(id)));
		}
		PrimusAccess access = null;
		if ( Eka.hasEkaSupport ) {
			access = PrimusAccess.getAccess();
		}
		return doCommon(payload, cmd, keyReference, access, session, broker);
	}

	/**
	 * Without access it makes one attempt. With access, the payload is copied before access data
	 * is added and the counter is reset. If the first attempt fails with
	 * EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID, and the status is not SAM, and the counter rose
	 * above zero, the copy is resent once with the counter at -1. After a second failure the first
	 * error is thrown with the second suppressed.
	 */
	public static Response doCommon(final Payload payload0, final int cmd, final KeyReference keyReference,
			final PrimusAccess access0, final int session, final RequestBroker broker) {
		// with access, retry once with the saved payload when the extended key attributes are rejected
		Payload payload = payload0;
		Payload oldpayload = null;
		final PrimusAccess access = access0;
		if ( access != null ) {
			// The copy is taken before Access.serialize adds its parts, so a retry starts from the
			// payload without access data.
			oldpayload = new Payload(payload);
			NamedCertificate.certEncodingUse.get().set(0);
		}
		SpiException first = null;
		while (true) {
			try {
				if ( access != null ) {
					Access.serialize(access, payload);
				}
				final Request req = new Request(session, cmd, payload);
				final Response r = broker.getResponseForRequest(req);
				SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
				return r;
			} catch (final SpiException e) {
				final int status = e.getStatus();
				if ( status == StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID &&
						!SpiHelper.isStatusSam(status) && oldpayload != null &&
						NamedCertificate.certEncodingUse.get().get() > 0 ) {
					// keep the first failure and try again
					if ( first == null ) {
						first = e;
					} else {
						AddSuppressed.addSuppressed(first, e);
					}
				} else {
					if ( first == null ) {
						throw e;
					} else {
						AddSuppressed.addSuppressed(first, e);
						throw first;
					}
				}
			} finally {
				// The catch block reads the counter before this reset runs, so the retry decision
				// sees the value left by the attempt.
				NamedCertificate.certEncodingUse.get().set(0);
			}
			// Clearing oldpayload limits the loop to two attempts: on a second matching failure
			// the retry condition is false, and first is thrown.
			payload = oldpayload;
			oldpayload = null;
			NamedCertificate.certEncodingUse.get().set(-1);
		}
	}

	private RSAPublicKey getRSAPublicKeyMaterial(final KeyReference keyReference) {
		final RSAPublicKey rsaPublicKeyMaterial;
		try {
			rsaPublicKeyMaterial = (RSAPublicKey) keystore.getPublicKey(keyReference);
		} catch (NoSuchAlgorithmException | UnrecoverableKeyException e) {
			// fail with null
			return null;
		}
		return rsaPublicKeyMaterial;
	}

	private BigInteger getDSAPublicKeyMaterialY(final KeyReference keyReference) {
		return getPublicKeyMaterialY(JceCommands.EXPORT_DSA_PUBLIC_KEY, keyReference);
	}

	private BigInteger getDHPublicKeyMaterialY(final KeyReference keyReference) {
		return getPublicKeyMaterialY(JceCommands.EXPORT_DH_PUBLIC_KEY, keyReference);
	}

	private BigInteger getDHX942PublicKeyMaterialY(final KeyReference keyReference) {
		return getPublicKeyMaterialY(JceCommands.EXPORT_DH_X942_PUBLIC_KEY, keyReference);
	}

	/**
	 * Exports with the given command, checks the status, and decodes KEYDATA_BYTES as a
	 * BigInteger; a missing part throws ResponseException.
	 */
	private BigInteger getPublicKeyMaterialY(final int cmd, final KeyReference keyReference) {
		final Payload payload = new Payload();
		KeyReferenceSerialization.serializePublic(keyReference, payload);
		final Request req = new Request(session, cmd, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final byte[] d = r.getPayload().findData(PayloadTypes.KEYDATA_BYTES);
		if ( d == null ) {
			throw new ResponseException("expected data not found");
		}
		return BigIntegerEncoding.decode(d);
	}

	/**
	 * The instance overloads reuse this generator's session and broker; the static ones without a
	 * session take the shared-transport broker and open a new session object.
	 */
	private byte[] createCryptoCurrencyAddress(final KeyReference keyReference) {
		return createCryptoCurrencyAddress0(keyReference, session, broker);
	}

	private byte[] createCryptoCurrencyAddress(final KeyReference keyReference, final Integer keyType, Integer cryptoCurrency) {
		return createCryptoCurrencyAddress0(keyReference, keyType, session, broker, (String) null, cryptoCurrency);
	}

	public static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final int session,
			final RequestBroker broker) {
		return createCryptoCurrencyAddress0(keyReference, (Integer) null, session, broker, (String) null, (Integer) null);
	}

	public static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference) {
		return createCryptoCurrencyAddress0(keyReference, (Integer) null, (Integer) null);
	}

	public static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final Integer keyType,
			Integer cryptoCurrency) {
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		SessionObject sessionObject = SpiHelper.newsessionObject();
		int session = sessionObject.intValue();
		return createCryptoCurrencyAddress0(keyReference, keyType, session, broker, (String) null, cryptoCurrency);
	}

	public static byte[] createCryptoCurrencyAddress0(final Key key) {
		final KeyObject ko = KeyObject.ensureKeyObject(key);
		return createCryptoCurrencyAddress0(ko.getKeyReference());
	}

	public static byte[] createCryptoCurrencyAddress0(final Key key, final Integer cryptoCurrency) {
		return createCryptoCurrencyAddress0(key, (String) null, cryptoCurrency);
	}

	/**
	 * Uses the key's own type directly, with no iteration over types. A non-null derivation chain
	 * tries private then public derivation.
	 */
	public static byte[] createCryptoCurrencyAddress0(final Key key, final String derivechain, final Integer cryptoCurrency) {
		final KeyObject ko = KeyObject.ensureKeyObject(key);
		final KeyReference keyReference = ko.getKeyReference();
		final int keyType = ko.getKeyType();
		final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		final SessionObject sessionObject = SpiHelper.newsessionObject();
		final int session = sessionObject.intValue();
		return createCryptoCurrencyAddress0(keyReference, Integer.valueOf(keyType), session, broker, derivechain,
				cryptoCurrency);
	}

	/**
	 * This path passes no crypto currency, and it tries the key's type or all types through
	 * KeyTypes.iterate.
	 */
	public static byte[] createCryptoCurrencyAddress0(final Key key, final String derivechain) {
		final KeyObject ko = KeyObject.ensureKeyObject(key);
		return createCryptoCurrencyAddress0(ko.getKeyReference(), derivechain);
	}

	private static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final String derivechain) {
		final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		final SessionObject sessionObject = SpiHelper.newsessionObject();
		final int session = sessionObject.intValue();
		return createCryptoCurrencyAddress0(keyReference, session, broker, derivechain);
	}

	private static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final int session,
			final RequestBroker broker, final String derivechain) {
		return KeyTypes.iterate(KeyTypes.getKeyTypeOrAll(keyReference),
				new KeyTypes.KeyTypeIterationCallback<byte[]>() {
					@Override
					public byte[] call(final int type) {
						return createCryptoCurrencyAddress0(keyReference, type, session, broker, derivechain);
					}
				}
		);
	}

	private static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final int keyType, final int session,
			final RequestBroker broker, final String derivechain) {
		return createCryptoCurrencyAddress0(keyReference, Integer.valueOf(keyType), session, broker, derivechain,
				(Integer) null);
	}

	/**
	 * Without a chain, one request is sent with no derivation method. With a chain, private
	 * derivation is tried first; if both attempts fail, the private attempt's exception is thrown
	 * with the public one suppressed.
	 */
	private static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final Integer keyType, final int session,
			final RequestBroker broker, final String derivechain, Integer cryptoCurrency) {
		if ( derivechain == null ) {
			return createCryptoCurrencyAddress0(keyReference, keyType, session, broker, derivechain, (Integer) null, cryptoCurrency);
		}
		// try private derivation before public derivation
		try {
			return createCryptoCurrencyAddress0(keyReference, keyType, session, broker, derivechain,
					Integer.valueOf(HsmMethods2.metEcPrivateCkd), cryptoCurrency);
		} catch (final PrimusProviderException e) {
			// try public
			try {
				return createCryptoCurrencyAddress0(keyReference, keyType, session, broker, derivechain,
						Integer.valueOf(HsmMethods2.metEcPublicCkd), cryptoCurrency);
			} catch (final PrimusProviderException f) {
				AddSuppressed.addSuppressed(e, f);
			}
			throw e;
		}
	}

	/**
	 * Parts go in the order object type, crypto currency, reference, derivation chain and method.
	 * The method is sent only together with a chain. The response must contain a
	 * CRYPTO_CURRENCY_ADDRESS part, which is returned as it was received.
	 */
	private static byte[] createCryptoCurrencyAddress0(final KeyReference keyReference, final Integer keyType, final int session,
			final RequestBroker broker, final String derivechain, final Integer cryptoMethod, Integer cryptoCurrency) {
		final Payload payload = new Payload();
		if ( keyType != null ) {
			payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, (int) keyType));
		}
		if ( cryptoCurrency != null ) {
			payload.add(new PayloadPart(PayloadTypes.CRYPTO_CURRENCY, (int) cryptoCurrency));
		}
		KeyReferenceSerialization.serialize(keyReference, payload);
		if ( derivechain != null ) {
			com.solrefen.primus.jce.spi.PrimusSignatureSpi.encodeDerivationChain(payload, derivechain);
			if ( cryptoMethod != null ) {
				payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, (int) cryptoMethod));
			}
		}
		final Request req = new Request(session, JceCommands.CREATE_CRYPTO_CURRENCY_ADDRESS, payload);
		final Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
		final byte[] d = r.getPayload().findData(PayloadTypes.CRYPTO_CURRENCY_ADDRESS);
		if ( d == null ) {
			throw new ResponseException("expected data not found");
		}
		return d;
	}
}
