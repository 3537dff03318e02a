/*
 * Implements a JCE cipher whose work is delegated to a CipherProt helper, reaching its transport
 * through the helper's broker. engineSetMode and engineSetPadding set mode flags and an RSA
 * algorithm override on that shared helper before init. doInit then clears per-operation state,
 * can import foreign keys through a PrimusKeyStoreSpi, and picks an IV, GCM or OAEP init path.
 * Update, doFinal, wrap and unwrap pass data through a chunking update helper and then
 * prot.doFinal, and concatenate the results. A failure is kept in badStateException so later calls
 * in the same operation fail too; doFinal, wrap and unwrap clear it and end the operation through
 * operationsState.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusCommunicationException;
import com.solrefen.primus.jce.PrimusKeyTypes;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusTimeoutException;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.PrivateKeyDecodingHelper;
import com.solrefen.primus.jce.encoding.PublicKeyDecodingHelper;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.naming.Oid;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.RSAKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.serialization.BytesBucket;
import com.solrefen.primus.jce.session.SessionCleanup;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.CipherProt;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one cipher operation at a time. engineSetMode must run before engineSetPadding, which
 * reads the GCM, CTR and ECB flags, and both must run before init, which reads those flags.
 * Closeable: close finishes an operation that is still open.
 */
public class PrimusCipherSpi extends CipherSpi implements Closeable {
	/**
	 * Names an opmode for error messages; for example 3 gives "wrap" and 7 gives "unknown#7".
	 */
	public static String cipherMode(int m) { // Cipher.ENCRYPT_MODE = 1; DECRYPT_MODE = 2; WRAP_MODE = 3; UNWRAP_MODE = 4;
		if (m == 1)
			return "encrypt";
		if (m == 2)
			return "decrypt";
		if (m == 3)
			return "wrap";
		if (m == 4)
			return "unwrap";
		return "unknown#" + m;
	}

	/**
	 * Gives the key length in bits from the encoded form, so a 32-byte encoding gives "256"; a
	 * null key gives the text "null".
	 */
	static String keySize(Key k) {
		return k == null ? "null" : String.valueOf(k.getEncoded().length * 8);
	}

	private static final Statistics stats = Statistics.get(PrimusCipherSpi.class);
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Read once per instance. When false, engineGetOutputSize throws, and engineGetBlockSize
	 * throws for algorithms outside the RSA, EC, AES, Camellia and TDEA/TDES families.
	 */
	private final boolean supportEngineGetOutputSize = PrimusJceServices.enableNewXFeatures();
	private final boolean supportEngineGetBlockSize = PrimusJceServices.enableNewXFeatures();
	/**
	 * When true, a getOutputSize call in GCM mode before any update closes the AAD phase, just as
	 * a first update would.
	 */
	private final boolean gcmGetOutputSizeTriggersPostInitAfterAad = PrimusJceConfiguration.getBooleanProperty("gcmGetOutputSizeTriggersPostInitAfterAad", true);
	/**
	 * When true, engineGetOutputSize adds 16 twice, so 32 bytes of headroom are added to the
	 * helper's estimate.
	 */
	private final boolean getOutputSizeTagMissingWorkaround = PrimusJceConfiguration.getBooleanProperty("getOutputSizeTagMissingWorkaround", true);
	private final String algorithm;
	private String diagMode = null;
	private String diagPadding = null;
	/**
	 * Carries all per-operation state this class reads and writes: iv, tagLength, aad, psource,
	 * the updated counter, the mode flags, opmode, key and the algorithm override.
	 */
	private final CipherProt prot = new CipherProt(this);
	/**
	 * Used only in doInit to import keys that are not native key objects. It shares the transport
	 * of prot's broker.
	 */
	private final PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(this.prot.broker.getTransport());
	/**
	 * This flag and the next decide whether a failure in init or AAD is thrown at once or only
	 * stored for the next call. They also decide whether it is rethrown wrapped in a checked JCE
	 * exception.
	 */
	private final boolean shouldPostponeExceptions = SpiHelper.shouldPostponeExceptions();
	private final boolean shouldTranslateExceptions = SpiHelper.shouldTranslateExceptions();
	/**
	 * Separate switch for update: when true, a failing update stores the error and returns empty
	 * output (or 0) instead of throwing.
	 */
	private final boolean shouldPostponeExceptionsInUpdate = PrimusJceConfiguration.getBooleanProperty("postponeExceptionsInUpdate", false);
	/**
	 * Static, so read once when the class loads. Without it engineSetMode rejects ECB for the
	 * block-cipher algorithms.
	 */
	private static final boolean ecbSupport = PrimusJceConfiguration.getBooleanProperty("ecbSupport", PrimusJceServices.enableNewXFeatures());
	/**
	 * Without it, NoPadding in CBC mode is rejected by engineSetPadding.
	 */
	private static final boolean cbcNoPaddingSupport = PrimusJceConfiguration.getBooleanProperty("cbcNoPaddingSupport", PrimusJceServices.enableNewXFeatures());
	private final boolean adhocAesImport = PrimusJceConfiguration.getBooleanProperty("adhocAesImport", false);
	private final boolean useGetKeySizeDefaut = true;
	private final boolean useGetKeySize = PrimusJceConfiguration.getBooleanProperty("useGetKeySize", useGetKeySizeDefaut);
	/**
	 * When false, a non-empty OAEP label (PSource value) is rejected in checkOaepParameters.
	 */
	public static final boolean supportPsource = PrimusJceConfiguration.getBooleanProperty("supportPsource", true);
	/**
	 * Non-null after a failed step of the current operation. Each update, AAD, doFinal, wrap and
	 * unwrap call rethrows it first. doInit, doFinal, wrap and unwrap reset it.
	 */
	private PrimusProviderException badStateException = null;
	/**
	 * initialized is set by a successful doInit and cleared by doFinal, wrap and unwrap.
	 * effectivelyInitialized is copied from prot at init. Only when both are true does
	 * checkForReinit finish a pending operation.
	 */
	private boolean initialized = false;
	private boolean effectivelyInitialized = false;
	/**
	 * Created only when PrimusSignatureSpi.checkCryptoPrimitiveInitializationOnFinalize is set,
	 * and it is given this instance.
	 */
	private SessionCleanup sessionCleanup = PrimusSignatureSpi.checkCryptoPrimitiveInitializationOnFinalize ?
			new SessionCleanup(this) :
			null;

	/**
	 * Takes its algorithm name from SpiHelper.getLastAlgorithm for the "Cipher" service.
	 */
	public PrimusCipherSpi() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		this(SpiHelper.getLastAlgorithm("Cipher"));
	}

	/**
	 * The same name is stored here and in prot because both sides branch on it. reset gives the
	 * helper empty per-operation state.
	 */
	protected PrimusCipherSpi(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		stats.event("PrimusCipherSpi");
		this.algorithm = algorithm;
		this.prot.algorithm = algorithm;
		reset();
	}

	/**
	 * Clears only the per-operation values: tagLength -1 means no tag length is chosen yet, and
	 * updated 0 means AAD may still be added. The mode flags and the RSA override set by
	 * engineSetMode and engineSetPadding survive, so they stay in force across re-inits.
	 */
	private void reset() {
		this.prot.iv = null;
		this.prot.tagLength = -1;
		this.prot.aad = null;
		this.prot.psource = null;
		this.prot.updated = 0;
		this.prot.isSingleEncrypt = false;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode != null && algorithm != null) {
			if (Algorithm.isEquivalent(algorithm, "AES") || Algorithm.isEquivalent(algorithm, "Camellia") || Algorithm.isEquivalent(algorithm, "TDEA")) {
				// CBC sets no flag. engineSetPadding and engineGetParameters treat the absence of
				// the GCM, CTR and ECB flags as CBC.
				if (Algorithm.isEquivalent(mode, "CBC")) {
				} else if (Algorithm.isEquivalent(mode, "GCM")) {
					if (Algorithm.isEquivalent(algorithm, "AES")) {
						this.prot.isGcm = true;
					} else
						throw new NoSuchAlgorithmException("GCM mode not supported for algorithm " + algorithm + ", only for AES");
				} else if (Algorithm.isEquivalent(mode, "CTR")) {
					if (Algorithm.isEquivalent(algorithm, "AES")) {
						this.prot.isCtr = true;
					} else
						throw new NoSuchAlgorithmException("CTR mode not supported for algorithm " + algorithm + ", only for AES");
				} else if (Algorithm.isEquivalent(mode, "ECB")) {
					if (! ecbSupport)
						throw new NoSuchAlgorithmException("mode " + mode + " not supported for algorithm " + algorithm + ", only CBC and GCM and CTR");
					this.prot.isEcb = true;
				} else
					throw new NoSuchAlgorithmException("mode " + mode + " not supported for algorithm " + algorithm + ", only CBC and GCM and CTR and ECB");
			} else if (Algorithm.isEquivalent(algorithm, "RSA")) {
				if (Algorithm.isEquivalent(mode, "ECB")) {
				} else if (Algorithm.isEquivalent(mode, "None")) {
				} else {
					throw new NoSuchAlgorithmException("mode " + mode + " not supported for algorithm " + algorithm + ", only ECB aka None");
				}
			}
		}

		this.diagMode = mode;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding != null && algorithm != null) {
			if (Algorithm.isEquivalent(algorithm, "AES") || Algorithm.isEquivalent(algorithm, "Camellia") || Algorithm.isEquivalent(algorithm, "TDEA")) {
				if (Algorithm.isEquivalent(padding, "PKCS5Padding")) {
					if (this.prot.isGcm) {
						throw new NoSuchPaddingException("padding " + padding + " not supported with " + algorithm + " in GCM mode, only NoPadding");
					} else if (this.prot.isCtr) {
						throw new NoSuchPaddingException("padding " + padding + " not supported with " + algorithm + " in CTR mode, only NoPadding");
					} else if (this.prot.isEcb) {
						throw new NoSuchPaddingException("padding " + padding + " not supported with " + algorithm + " in ECB mode, only NoPadding");
					}
				} else if (Algorithm.isEquivalent(padding, "NoPadding")) {
					if (this.prot.isGcm || this.prot.isCtr || this.prot.isEcb) {
					} else {
						if (cbcNoPaddingSupport) {
							this.prot.isNoPadding = true;
						} else
							throw new NoSuchPaddingException("padding " + padding + " not supported with " + algorithm + " in non-GCM/CTR mode, only PKCS5Padding");
					}
				} else
					throw new NoSuchPaddingException("padding " + padding + " not supported with " + algorithm + ", only PKCS5Padding and NoPadding (in GCM and CTR mode)");
			} else if (Algorithm.isEquivalent(algorithm, "RSA")) {
				// For example "OAEPwithSHA-256andMGF1padding" becomes "RSApaddingOAEPwithSHA256",
				// and engineGetParameters later parses that back into the digest "SHA-256".
				if (Algorithm.isEquivalent(padding, "OAEPwithSHA-224andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA224";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA-256andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA256";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA-384andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA384";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA-512andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA512";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA-1andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA1";
				} else if (Algorithm.isEquivalent(padding, "NoPadding")) {
					this.prot.overwritingAlgorithm = "RSAnopadding";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA3-224andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3224";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA3-256andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3256";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA3-384andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3384";
				} else if (Algorithm.isEquivalent(padding, "OAEPwithSHA3-512andMGF1padding")) {
					this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3512";
				}
			}
		}

		this.diagPadding = padding;
	}

	@Override
	protected int engineGetBlockSize() {
		int n;
		if (Algorithm.containsEquivalent(algorithm, "RSA") || Algorithm.containsEquivalent(algorithm, "EC")) {
			n = 0;
		} else if (Algorithm.containsEquivalent(algorithm, "AES") || Algorithm.containsEquivalent(algorithm, "Camellia")) {
			n = 16;
		} else if (Algorithm.containsEquivalent(algorithm, "TDEA") || Algorithm.containsEquivalent(algorithm, "TDES")) {
			n = 8;
		} else if (! this.supportEngineGetBlockSize) {
			throw new UnsupportedOperationException();
		} else {
			n = SunObjects.getCipherInstanceHard(this.algorithm).getBlockSize();
		}
		return n;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (! this.supportEngineGetOutputSize)
			throw new ProviderException("not implemented");
		// This must run before the size query in GCM mode. The updated increment keeps the first
		// real update from repeating the post-AAD step, and it makes engineUpdateAAD reject any
		// further AAD.
		if (this.gcmGetOutputSizeTriggersPostInitAfterAad && this.prot.isGcm && this.prot.updated == 0) {
			try {
				this.prot.doPostInitAfterAad();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			this.prot.updated += 1;
		}
		int updateOutputSize = this.prot.getUpdateOutputSize(inputLen);
		if (updateOutputSize < 0) {
			Loggers.WARN_LOG.log("getUpdateOutputSize(" + inputLen + ") returned " + updateOutputSize);
			updateOutputSize = 0;
		}
		if (this.getOutputSizeTagMissingWorkaround) {
			updateOutputSize += 16;
			updateOutputSize += 16;
		}
		return updateOutputSize;
	}

	@Override
	protected byte[] engineGetIV() {
		if (Algorithm.isEquivalent(this.algorithm, "AES") && this.initialized && ! this.effectivelyInitialized && this.prot.opmode == Cipher.WRAP_MODE && this.prot.iv == null && ! this.prot.isEcb && ! this.prot.isCtr && ! this.prot.isGcm) {
			this.prot.iv = new byte[16];
			random.nextBytes(this.prot.iv);
		}
		byte[] iv = safeclone(this.prot.iv);
		return iv;
	}

	/**
	 * Null passes through unchanged. Any other array is cloned so callers can't change prot.iv.
	 */
	private static byte[] safeclone(byte[] in) {
		return in == null ? in : in.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		try {
			String algo = this.prot.overwritingAlgorithm == null ? this.algorithm : this.prot.overwritingAlgorithm;
			AlgorithmParameters params;
			if (Algorithm.containsEquivalent(algo, "RSA") && Algorithm.containsEquivalent(algo, "OAEP") && Algorithm.containsEquivalent(algo, "SHA")) {
				params = SunObjects.getAlgorithmParametersInstance("OAEP");
				algo = Algorithm.normalize(algo);
				String mdSuffix = algo.substring(algo.indexOf("SHA") + "SHA".length());
				String md = mdSuffix.length() == 4 && mdSuffix.startsWith("3") ? "SHA3-" + mdSuffix.substring(1) : "SHA-" + mdSuffix;
				byte[] psource = this.prot.psource;
				PSource.PSpecified psou = psource == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(psource);
				params.init(new OAEPParameterSpec(md, "MGF1", new MGF1ParameterSpec(md), psou));
			} else {
				byte[] ivcp = safeclone(this.prot.iv);
				if (ivcp == null) {
					params = null;
				} else {
					// The parameter lookup name follows the mode flags rather than the base name,
					// so plain "AES" in GCM mode looks up "AES_GCM".
					if (this.prot.isGcm && ! this.prot.isAead && ! algo.equals("AES_GCM"))
						algo = "AES_GCM";
					if (this.prot.isCtr && ! algo.equals("AES_CTR"))
						algo = "AES_CTR";
					if (this.prot.isNoPadding && ! algo.equals("AES_CBC_NoPadding"))
						algo = "AES_CBC_NoPadding";
					AlgorithmParameterSpec algorithmParameterSpec;
					// ChaCha20 has no spec of its own here, so its nonce travels in a
					// GCMParameterSpec with tag length 0.
					if (Algorithm.isEquivalent(algo, "ChaCha20") || Algorithm.isEquivalent(algo, "ChaCha20AEAD")) {
						algorithmParameterSpec = new GCMParameterSpec(0, ivcp);
					} else if (this.prot.isGcm || Algorithm.isEquivalent(algo, "AES_GCM")) {
						algorithmParameterSpec = new GCMParameterSpec(this.prot.tagLength, ivcp);
					} else {
						algorithmParameterSpec = new IvParameterSpec(ivcp);
					}
					params = getAlgorithmParametersInstance(algo);
					params.init(algorithmParameterSpec);
				}
			}
			return params;
		} catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
			throw new PrimusProviderException(e);
		}
	}

	/**
	 * Retries the lookup with a fallback name when the first fails. Every fallback name is outside
	 * the fallback list, so at most two lookups happen. For example "AES_GCM" falls back to "GCM",
	 * and if that also fails its exception is thrown.
	 */
	private static AlgorithmParameters getAlgorithmParametersInstance(String algorithm) throws NoSuchAlgorithmException {
		while (true) {
			try {
				return SunObjects.getAlgorithmParametersInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				if (Algorithm.isEquivalent(algorithm, "Camellia"))
					algorithm = "AES";
				else if (Algorithm.isEquivalent(algorithm, "AES_GCM"))
					algorithm = "GCM";
				else if (Algorithm.isEquivalent(algorithm, "AES_CTR"))
					algorithm = "AES";
				else if (Algorithm.isEquivalent(algorithm, "ChaCha20") || Algorithm.isEquivalent(algorithm, "ChaCha20AEAD"))
					algorithm = "GCM";
				else
					throw e;
			}
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			doInit(opmode, key, null, random);
		} catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			doInit(opmode, key, params, random);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	/**
	 * Order matters here. checkForReinit finishes any earlier open operation before reset wipes
	 * its state. The OAEP and null-key checks then fail early. inOperation marks the start, and
	 * every PrimusProviderException path in the catch below calls outOperation to match it.
	 */
	private void doInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		stats.event("engineInitCipher");
		Loggers.API_LOG.log("initCipher");
		long start = System.currentTimeMillis();
		checkForReinit();
		reset();
		this.badStateException = null;

		if (key == null)
			throw new InvalidKeyException("null key");

		// An RSApaddingOAEP cipher needs explicit parameters. The error is stored as well as
		// thrown, so an update attempted afterwards also fails.
		if (params == null && Algorithm.isEquivalent(this.algorithm, "RSApaddingOAEP")) {
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException("must specify AlgorithmParameters or AlgorithmParameterSpec with " + this.algorithm);
			this.badStateException = new PrimusProviderException(e);
			throw e;
		}

		try {
			this.prot.operationsState.inOperation();

			// Foreign keys are imported into the keystore only when a switch allows that kind:
			// public keys under PrimusSignatureSpi.adhocPublicKeyImport, secret keys under
			// adhocAesImport. Any other foreign key goes to prot unchanged.
			if (! KeyObject.isPrimusKey(key) && (PrimusSignatureSpi.adhocPublicKeyImport && (key instanceof PublicKey) || this.adhocAesImport && (key instanceof SecretKey))) {
				try {
					key = this.keystore.keyImport(key);
				} catch (UnrecoverableKeyException | KeyStoreException| NoSuchAlgorithmException e) {
					throw new InvalidKeyException(e);
				}
				assert KeyObject.isPrimusKey(key);
			}

			try {
				// Without parameters, ChaCha20AEAD and GCM init through doInitGcm with a null
				// spec, and plain GCM then fixes the tag length at 128 bits. Every other algorithm
				// inits with a null IV.
				if (params == null) {
					if (Algorithm.isEquivalent(this.algorithm, "ChaCha20AEAD")) {
						this.prot.doInitGcm(opmode, key, random, (GCMParameterSpec) params);
						this.prot.isAead = true;
					} else if (this.prot.isGcm) {
						this.prot.doInitGcm(opmode, key, random, (GCMParameterSpec) params);
						this.prot.tagLength = 128;
					} else {
						this.prot.doInitIv(opmode, key, random, null);
					}
				} else if (params instanceof IvParameterSpec) {
					this.prot.doInitIv(opmode, key, random, getIv(params));
				} else if (params instanceof GCMParameterSpec) {
					// ChaCha20 given a GCMParameterSpec uses only its IV; the tag length is
					// ignored.
					if (Algorithm.isEquivalent(this.algorithm, "ChaCha20")) {
						this.prot.doInitIv(opmode, key, random, getIv(params));
					} else {
						this.prot.doInitGcm(opmode, key, random, (GCMParameterSpec) params);
					}
					if (Algorithm.isEquivalent(this.algorithm, "ChaCha20AEAD")) {
						this.prot.isAead = true;
					}
				} else if (params instanceof OAEPParameterSpec) {
					doInitOaep(opmode, key, (OAEPParameterSpec) params);
				} else
					throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec of type " + params.getClass().getName() + " not supported");

				this.initialized = true;
				this.effectivelyInitialized = this.prot.effectivelyInitialized;
				long took = System.currentTimeMillis() - start;
				stats.min("engineInitCipher-took-millis-min", took);
				stats.max("engineInitCipher-took-millis-max", took);
			} catch (SpiException e) {
				// An unsupported-function status is rethrown naming the full transformation, for
				// example "AES/GCM/NoPadding", built from the recorded mode and padding.
				if (e.getStatus() == Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED) {
					String algMode = this.algorithm + (this.diagMode == null ? "" : "/" + this.diagMode) + (this.diagPadding == null ? "" : "/" + this.diagPadding);
					throw new PrimusProviderException("unsupported algorithm mode " + algMode, e);
				} else
					throw e;
			}
		} catch (PrimusProviderException e) {
			this.badStateException = e;
			this.prot.operationsState.outOperation();
			// When postponing, the method returns normally with badStateException set, and the
			// next update, AAD, doFinal, wrap or unwrap call throws it.
			if (! this.shouldPostponeExceptions) {
				if (this.shouldTranslateExceptions)
					throw new InvalidAlgorithmParameterException(e);
				else
					throw e;
			}
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			doInit(opmode, key, parameterSpecFromAlgorithmParameters(params), random);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	/**
	 * Order of the spec classes tried by parameterSpecFromAlgorithmParameters; the first one the
	 * parameters can produce wins.
	 */
	private static Class<?>[] supportedParameterSpecClasses = new Class<?>[] {
			IvParameterSpec.class,
			GCMParameterSpec.class,
			OAEPParameterSpec.class
	};

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static AlgorithmParameterSpec parameterSpecFromAlgorithmParameters(AlgorithmParameters params) throws InvalidAlgorithmParameterException {
		if (params == null)
			return null;
		for (Class c : supportedParameterSpecClasses) {
			try {
				return params.getParameterSpec(c);
			} catch (InvalidParameterSpecException e) {
				// try the next supported spec class
			}
		}
		throw new InvalidAlgorithmParameterException("unsupported parameters " + params.getClass().getName());
	}

	/**
	 * Takes the IV from either IV-carrying spec. A null spec produces an exception whose message
	 * says "null".
	 */
	private static byte[] getIv(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (params instanceof IvParameterSpec) {
			return ((IvParameterSpec) params).getIV();
		}
		if (params instanceof GCMParameterSpec) {
			return ((GCMParameterSpec)params).getIV();
		}
		throw new InvalidAlgorithmParameterException("expected AlgorithmParameterSpec of type " + IvParameterSpec.class.getName() + ", not " + (params == null ? "null" : "of type " + params.getClass().getName()));
	}

	/**
	 * OAEP takes its own path: the key must be an RSAKeyObject, and key and opmode are put on prot
	 * directly. isSingleEncrypt marks the operation as single-shot, which update, doFinal, wrap
	 * and unwrap consult. The digest from the spec then picks the RSA override name.
	 */
	private void doInitOaep(int opmode, Key key, OAEPParameterSpec oaepParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (key == null)
			throw new InvalidKeyException("null key");
		if (! (key instanceof RSAKeyObject))
			throw new InvalidKeyException("OAEP key must be of type " + RSAKeyObject.class.getName() + ", not of type " + key.getClass().getName());
		this.prot.key = (KeyObject) key;
		this.prot.opmode = opmode;
		this.prot.isSingleEncrypt = true;
		String digest = checkOaepParameters(oaepParameterSpec);

		overwriteOaepAlgorithm(digest);
	}

	/**
	 * Returns the main digest name, or null for a null spec, in which case overwriteOaepAlgorithm
	 * changes nothing. MGF must be MGF1, by name or by OID string. Its digest must match the main
	 * digest, ignoring hyphens, so "SHA-256" with "SHA256" passes while "SHA-256" with "SHA-1"
	 * fails. An empty label counts as no label; a non-empty one is copied into prot.psource.
	 */
	private String checkOaepParameters(OAEPParameterSpec oaepParameterSpec) throws InvalidAlgorithmParameterException {
		if (oaepParameterSpec == null)
			return null;
		String md = oaepParameterSpec.getDigestAlgorithm();
		String mgf = oaepParameterSpec.getMGFAlgorithm();
		if (mgf != null && (Algorithm.isEquivalent(mgf, "MGF1") || equals(mgf, Oid.fromAlgorithmThrowUndeclared("MGF1")))) {
			AlgorithmParameterSpec mgfp = oaepParameterSpec.getMGFParameters();
			if (! (mgfp instanceof MGF1ParameterSpec))
				throw new InvalidAlgorithmParameterException("expected MGF1ParameterSpec; got " + (mgfp == null ? "null" : mgfp.getClass().getName()));

			MGF1ParameterSpec mgf1 = (MGF1ParameterSpec) mgfp;
			String mgfmd = mgf1.getDigestAlgorithm();
			if (! equalsmd(mgfmd, md))
				throw new InvalidAlgorithmParameterException("different digests (" + md + ", " + mgfmd + ") not supported");
			PSource psrc = oaepParameterSpec.getPSource();
			if (psrc != null) {
				if (! (psrc instanceof PSource.PSpecified))
					throw new InvalidAlgorithmParameterException("PSource " + psrc.getClass().getName() + " not supported (not a PSpecified)");

				byte[] v =((PSource.PSpecified) psrc).getValue();
				if (v != null && v.length > 0) {
					if (! supportPsource)
						throw new InvalidAlgorithmParameterException("non-empty PSource.PSpecified value not supported");
					this.prot.psource = v.clone();
				}
			}
		} else
			throw new InvalidAlgorithmParameterException("expected MGF1Spec; got " + mgf);
		return md;
	}

	/**
	 * SHA-2 digests are recognised by name with or without a hyphen, or by OID string. SHA-1 and
	 * SHA-3 are recognised by name only. Any other name is rejected.
	 */
	private void overwriteOaepAlgorithm(String digest) throws InvalidAlgorithmParameterException {
		if (digest == null) {
		} else if (Algorithm.isEquivalent(digest, "SHA-224") || Algorithm.isEquivalent(digest, "SHA224") || digest.equals(Oid.fromAlgorithmThrowUndeclared("SHA-224"))) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA224";
		} else if (Algorithm.isEquivalent(digest, "SHA-256") || Algorithm.isEquivalent(digest, "SHA256") || digest.equals(Oid.fromAlgorithmThrowUndeclared("SHA-256"))) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA256";
		} else if (Algorithm.isEquivalent(digest, "SHA-384") || Algorithm.isEquivalent(digest, "SHA384") || digest.equals(Oid.fromAlgorithmThrowUndeclared("SHA-384"))) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA384";
		} else if (Algorithm.isEquivalent(digest, "SHA-512") || Algorithm.isEquivalent(digest, "SHA512") || digest.equals(Oid.fromAlgorithmThrowUndeclared("SHA-512"))) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA512";
		} else if (Algorithm.isEquivalent(digest, "SHA-1") || Algorithm.isEquivalent(digest, "SHA1")) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA1";
		} else if (Algorithm.isEquivalent(digest, "SHA3-224") || Algorithm.isEquivalent(digest, "SHA3224")) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3224";
		} else if (Algorithm.isEquivalent(digest, "SHA3-256") || Algorithm.isEquivalent(digest, "SHA3256")) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3256";
		} else if (Algorithm.isEquivalent(digest, "SHA3-384") || Algorithm.isEquivalent(digest, "SHA3384")) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3384";
		} else if (Algorithm.isEquivalent(digest, "SHA3-512") || Algorithm.isEquivalent(digest, "SHA3512")) {
			this.prot.overwritingAlgorithm = "RSApaddingOAEPwithSHA3512";
		} else
			throw new InvalidAlgorithmParameterException("unsupported OAEP digest " + digest);
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null is unequal to anything.
	 */
	private static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else {
			return a.equals(b);
		}
	}

	/**
	 * First compares the names as given. If they differ and both are non-null, it compares them
	 * again with all hyphens removed.
	 */
	private static boolean equalsmd(String a, String b) {
		boolean equals = Algorithm.isEquivalent(a, b);
		if (! equals) {
			if (a != null && b != null) {
				equals = Algorithm.isEquivalent(dehyph(a), dehyph(b));
			}
		}
		return equals;
	}

	/**
	 * Removes every hyphen, so "SHA3-256" becomes "SHA3256".
	 */
	private static String dehyph(String in) {
		assert in != null;
		for (int i; (i = in.indexOf("-")) != -1; ) {
			in = in.substring(0, i) + in.substring(i + 1);
		}
		return in;
	}

	/**
	 * Whole-array shortcut used by wrap and unwrap; the input must be non-null.
	 */
	private byte[] update(byte[] input) throws NoSuchAlgorithmException {
		return update(input, 0, input.length);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		stats.event("engineUpdateCipher");
		stats.count("engineUpdateCipherBytes", inputLen);
		Loggers.API_LOG.log("updateCipher");
		long start = System.currentTimeMillis();
		PrimusProviderException bse = this.badStateException;
		if (bse != null) {
			if (bse instanceof PrimusTimeoutException)
				throw new PrimusTimeoutException(bse);
			else if (bse instanceof PrimusCommunicationException)
				throw new PrimusCommunicationException(bse);
			else
				throw new PrimusProviderException(bse);
		}
		try {
			try {
				byte[] b = update(input, inputOffset, inputLen);
				long took = System.currentTimeMillis() - start;
				stats.min("engineUpdateCipher-took-millis-min", took);
				stats.max("engineUpdateCipher-took-millis-max", took);
				return b;
			} catch (NoSuchAlgorithmException e) {
				throw new PrimusProviderException(e);
			}
		} catch (PrimusProviderException e) {
			this.badStateException = e;
			this.prot.operationsState.outOperation();
			if (! this.shouldPostponeExceptionsInUpdate)
				throw e;
			return new byte[0];
		}
	}

	/**
	 * In GCM mode, unless single-shot, the first update closes the AAD phase. The counter grows on
	 * every call, including the empty final update from doFinal. engineUpdateAAD and
	 * engineGetOutputSize read that counter.
	 */
	private byte[] update(byte[] input, int inputOffset, int inputLen) throws NoSuchAlgorithmException {
		if (this.prot.isGcm && this.prot.updated == 0 && ! this.prot.isSingleEncrypt)
			this.prot.doPostInitAfterAad();
		this.prot.updated += 1;
		return update(input, inputOffset, inputLen, false);
	}

	/**
	 * Input up to the small limit, or else up to the transport's limit, is sent in one updateChunk
	 * call. Larger input is split: with limit C, an input of 2.5·C goes as chunks of C, C and C/2,
	 * and their outputs are joined in order. The shown callers always pass aad false.
	 */
	private byte[] update(byte[] input, int inputOffset, int inputLen, boolean aad) throws NoSuchAlgorithmException {
		int saneChunkSize;
		boolean small = inputLen <= (saneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE);
		if (! small) {
			small = inputLen <= (saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(this.prot.broker.getTransport()));
		}
		if (small) {
			stats.event("update-singlechunk");
			if (this.prot.isSingleEncrypt)
				stats.event("single-encrypt");
			return this.prot.updateChunk(input, inputOffset, inputLen, aad);
		} else {
			stats.event("update-multichunk");
			BytesBucket output = BytesBucket.EMPTY;
			while (inputLen > 0) {
				int n = Math.min(inputLen, saneChunkSize);
				output = output.append(this.prot.updateChunk(input, inputOffset, n, aad));
				inputOffset += n;
				inputLen -= n;
				stats.event("update-multichunks");
			}
			return output.toBytes();
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		stats.event("engineUpdateCipher");
		stats.count("engineUpdateCipherBytes", inputLen);
		Loggers.API_LOG.log("updateCipher");
		long start = System.currentTimeMillis();
		PrimusProviderException bse = this.badStateException;
		if (bse != null) {
			if (bse instanceof PrimusTimeoutException)
				throw new PrimusTimeoutException(bse);
			else if (bse instanceof PrimusCommunicationException)
				throw new PrimusCommunicationException(bse);
			else
				throw new PrimusProviderException(bse);
		}
		try {
			try {
				int i = update(input, inputOffset, inputLen, output, outputOffset);
				long took = System.currentTimeMillis() - start;
				stats.min("engineUpdateCipher-took-millis-min", took);
				stats.max("engineUpdateCipher-took-millis-max", took);
				return i;
			} catch (NoSuchAlgorithmException e) {
				throw new PrimusProviderException(e);
			}
		} catch (PrimusProviderException e) {
			this.badStateException = e;
			this.prot.operationsState.outOperation();
			if (! this.shouldPostponeExceptionsInUpdate)
				throw e;
			return 0;
		}
	}

	/**
	 * Produces the output bytes first and then copies them, so the output array is only checked
	 * after the input has been processed.
	 */
	private int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, NoSuchAlgorithmException {
		byte[] u = update(input, inputOffset, inputLen);
		int l = u.length;
		arraycopy(u, 0, output, outputOffset, l);
		return l;
	}

	/**
	 * Message suffix for arraycopy errors, for example " : src 10 pos 0 dest 8 pos 0 length 10".
	 */
	private static String arraycopyinfo(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		return " : src " + ((src == null) ? "null" : String.valueOf(src.length)) + " pos " + String.valueOf(srcPos) +
				" dest " + ((dest == null) ? "null" : String.valueOf(dest.length)) + " pos " + String.valueOf(destPos) +
				" length " + String.valueOf(length);
	}

	/**
	 * Zero length returns before any null check, so a null source with length 0 is accepted. The
	 * argument checks throw IllegalArgumentException, so a too-small destination shows up as "not
	 * enough dest". ShortBufferException comes only from an IndexOutOfBoundsException inside
	 * System.arraycopy.
	 */
	private static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) throws ShortBufferException {
		if (length < 0) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("negative length" + info);
		} else if (length == 0) {
			return;
		} else if (src == null) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("null src" + info);
		} else if (srcPos < 0) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("negative srcPos" + info);
		} else if (srcPos > src.length) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("srcPos outside src" + info);
		} else if (src.length - srcPos < length) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("not enough src" + info);
		} else if (dest == null) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("null dest" + info);
		} else if (destPos < 0) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("negative destPos" + info);
		} else if (destPos > dest.length) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("destPos outside dest" + info);
		} else if (dest.length - destPos < length) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw new IllegalArgumentException("not enough dest" + info);
		}
		try {
			System.arraycopy(src, srcPos, dest, destPos, length);
		} catch (IndexOutOfBoundsException e) {
			String info = arraycopyinfo(src, srcPos, dest, destPos, length);
			throw (ShortBufferException)new ShortBufferException(e + " for " + info).initCause(e);
		}
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		stats.event("engineDoFinal");
		Loggers.API_LOG.log("doFinal");
		long start = System.currentTimeMillis();
		try {
			PrimusProviderException bse = this.badStateException;
			if (bse != null) {
				if (this.shouldTranslateExceptions)
					throw (BadPaddingException)new BadPaddingException().initCause(bse);
				else if (bse instanceof PrimusTimeoutException)
					throw new PrimusTimeoutException(bse);
				else if (bse instanceof PrimusCommunicationException)
					throw new PrimusCommunicationException(bse);
				else
					throw new PrimusProviderException(bse);
			}
			try {
				try {
					boolean wasSingleEncrypt = this.prot.isSingleEncrypt;
					byte[] u = update(input, inputOffset, inputLen);
					byte[] v;
					if (wasSingleEncrypt && CipherProt.initialRsaSingleCryptUpdateTriggersCrypt)
						v = null;
					else
						v = this.prot.doFinal();
					byte[] b = Concat.cat(u, v);
					long took = System.currentTimeMillis() - start;
					stats.min("engineDoFinal-took-millis-min", took);
					stats.max("engineDoFinal-took-millis-max", took);
					return b;
				} catch (NoSuchAlgorithmException e) {
					throw new PrimusProviderException(e);
				}
			} catch (PrimusProviderException e) {
				this.badStateException = e;
				this.prot.operationsState.outOperation();
				if (this.shouldTranslateExceptions)
					throw (BadPaddingException)new BadPaddingException().initCause(e);
				else
					throw e;
			}
		} finally {
			// Runs on every exit, so the error does not carry into the next operation, the
			// operation is ended, and a fresh init is needed. It also keeps checkForReinit from
			// finishing this operation twice.
			this.badStateException = null;
			this.prot.operationsState.outOperation();
			this.initialized = false;
			this.effectivelyInitialized = false;
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		stats.event("engineDoFinal");
		Loggers.API_LOG.log("doFinal");
		long start = System.currentTimeMillis();
		try {
			PrimusProviderException bse = this.badStateException;
			if (bse != null) {
				if (this.shouldTranslateExceptions)
					throw (BadPaddingException)new BadPaddingException().initCause(bse);
				else if (bse instanceof PrimusTimeoutException)
					throw new PrimusTimeoutException(bse);
				else if (bse instanceof PrimusCommunicationException)
					throw new PrimusCommunicationException(bse);
				else
					throw new PrimusProviderException(bse);
			}
			int l;
			byte[] v;
			try {
				try {
					boolean wasSingleEncrypt = this.prot.isSingleEncrypt;
					l = update(input, inputOffset, inputLen, output, outputOffset);
					if (wasSingleEncrypt && CipherProt.initialRsaSingleCryptUpdateTriggersCrypt)
						v = new byte[0];
					else
						v = this.prot.doFinal();
				} catch (NoSuchAlgorithmException e) {
					throw new PrimusProviderException(e);
				}
				long took = System.currentTimeMillis() - start;
				stats.min("engineDoFinal-took-millis-min", took);
				stats.max("engineDoFinal-took-millis-max", took);
			} catch (PrimusProviderException e) {
				this.badStateException = e;
				this.prot.operationsState.outOperation();
				if (this.shouldTranslateExceptions)
					throw (BadPaddingException)new BadPaddingException().initCause(e);
				else
					throw e;
			}
			arraycopy(v, 0, output, outputOffset + l, v.length);
			int n = l + v.length;
			return n;
		} finally {
			this.badStateException = null;
			this.prot.operationsState.outOperation();
			this.initialized = false;
			this.effectivelyInitialized = false;
		}
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		stats.event("engineWrap");
		Loggers.API_LOG.log("wrap");
		long start = System.currentTimeMillis();
		try {
			PrimusProviderException bse = this.badStateException;
			if (bse != null) {
				if (this.shouldTranslateExceptions)
					throw new InvalidKeyException(bse);
				else if (bse instanceof PrimusTimeoutException)
					throw new PrimusTimeoutException(bse);
				else if (bse instanceof PrimusCommunicationException)
					throw new PrimusCommunicationException(bse);
				else
					throw new PrimusProviderException(bse);
			}
			if (this.prot.opmode != Cipher.WRAP_MODE)
				throw new IllegalStateException("wrong mode for wrapping: " + cipherMode(this.prot.opmode));
			try {
				try {
					boolean wasSingleEncrypt = this.prot.isSingleEncrypt;
					byte[] keyBytes0 = update(key.getEncoded());
					byte[] keyBytes1 = null;
					if (! wasSingleEncrypt || ! CipherProt.initialRsaSingleCryptUpdateTriggersCrypt) {
						try {
							keyBytes1 = this.prot.doFinal();
						} catch (AEADBadTagException e) {
							throw new PrimusProviderException(e);
						} finally {
							this.initialized = false;
							this.effectivelyInitialized = false;
						}
					}
					byte[] w = Concat.cat(keyBytes0, keyBytes1);
					long took = System.currentTimeMillis() - start;
					stats.min("engineWrap-took-millis-min", took);
					stats.max("engineWrap-took-millis-max", took);
					return w;
				} catch (NoSuchAlgorithmException e) {
					throw new PrimusProviderException(e);
				}
			} catch (PrimusProviderException e) {
				this.badStateException = e;
				this.prot.operationsState.outOperation();
				if (this.shouldTranslateExceptions)
					throw new InvalidKeyException(e);
				else
					throw e;
			}
		} finally {
			this.badStateException = null;
			this.prot.operationsState.outOperation();
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		stats.event("engineUnwrap");
		Loggers.API_LOG.log("unwrap");
		long start = System.currentTimeMillis();
		try {
			PrimusProviderException bse = this.badStateException;
			if (bse != null) {
				if (this.shouldTranslateExceptions)
					throw new InvalidKeyException(bse);
				else if (bse instanceof PrimusTimeoutException)
					throw new PrimusTimeoutException(bse);
				else if (bse instanceof PrimusCommunicationException)
					throw new PrimusCommunicationException(bse);
				else
					throw new PrimusProviderException(bse);
			}
			if (this.prot.opmode != Cipher.UNWRAP_MODE)
				throw new IllegalStateException("wrong mode for wrapping: " + cipherMode(this.prot.opmode));
			wrappedKeyAlgorithm = Oid.fromOidOrInput(wrappedKeyAlgorithm);

			byte[] keyBytes;

			try {
				boolean wasSingleEncrypt = this.prot.isSingleEncrypt;
				byte[] keyBytes0 = update(wrappedKey);
				byte[] keyBytes1 = null;
				if (! wasSingleEncrypt || ! CipherProt.initialRsaSingleCryptUpdateTriggersCrypt) {
					try {
						keyBytes1 = this.prot.doFinal();
					} catch (AEADBadTagException e) {
						throw new PrimusProviderException(e);
					} finally {
						this.initialized = false;
						this.effectivelyInitialized = false;
					}
				}
				keyBytes = Concat.cat(keyBytes0, keyBytes1);
				long took = System.currentTimeMillis() - start;
				stats.min("engineUnwrap-took-millis-min", took);
				stats.max("engineUnwrap-took-millis-max", took);
			} catch (PrimusProviderException e) {
				this.badStateException = e;
				this.prot.operationsState.outOperation();
				if (this.shouldTranslateExceptions)
					throw new InvalidKeyException(e);
				else
					throw e;
			}

			if (wrappedKeyType == Cipher.SECRET_KEY) {
				return new SecretKeySpec(keyBytes, wrappedKeyAlgorithm);
			} else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
				return PrivateKeyDecodingHelper.toPrivateKey(keyBytes);
			} else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
				return PublicKeyDecodingHelper.toPublicKey(keyBytes);
			} else
				throw new IllegalArgumentException("unknown key type " + wrappedKeyType);
		} finally {
			this.badStateException = null;
			this.prot.operationsState.outOperation();
		}
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (key == null)
			return 0;
		else if (this.useGetKeySize && KeyObject.isPrimusKey(key)) {
			try {
				int n = this.prot.getKeySize((KeyObject) key);
				return n;
			} catch (RuntimeException e) {
				// fall back to the local computation below
			}
		}
		try {
			int n = PrimusKeyTypes.getKeySizeLocal(key);
			return n;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len) {
		stats.event("engineUpdateAAD");
		stats.count("engineUpdateAADBytes", len);
		Loggers.API_LOG.log("updateAAD");
		final PrimusProviderException bse = this.badStateException;
		if (bse != null) {
			if (bse instanceof PrimusTimeoutException)
				throw new PrimusTimeoutException(bse);
			else if (bse instanceof PrimusCommunicationException)
				throw new PrimusCommunicationException(bse);
			else
				throw new PrimusProviderException(bse);
		}
		try {
			if (! this.prot.isGcm && ! Algorithm.isEquivalent(this.algorithm, "AES_GCM"))
				throw new ProviderException("can't add AAD with algorithm " + this.algorithm);
			if (this.prot.updated > 0)
				throw new ProviderException("can't add AAD after non-AAD update or getOutputSize");
			int newLen = (this.prot.aad == null ? 0 : this.prot.aad.length) + len;
			int saneChunkSize;
			if (newLen > (saneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE)) {
				if (newLen > (saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(this.prot.broker.getTransport()))) {
					PrimusProviderException e = new PrimusProviderException("too much AAD (exceeds " + saneChunkSize + ")");
					this.badStateException = e;
					this.prot.operationsState.outOperation();
					throw e;
				}
			}
			this.prot.aad = Concat.cat(this.prot.aad, Arrays.copyOfRange(src, offset, offset + len));
		} catch (PrimusProviderException e) {
			this.badStateException = e;
			this.prot.operationsState.outOperation();
			if (! this.shouldPostponeExceptions)
				throw e;
		}
	}

	@Override
	protected void engineUpdateAAD(ByteBuffer src) {
		byte[] b = new byte[src.remaining()];
		src.get(b);
		engineUpdateAAD(b, 0, b.length);
	}

	/**
	 * Normal use from doInit, where cleanup errors are not forced to be suppressed.
	 */
	private void checkForReinit() {
		checkForReinit(false);
	}

	/**
	 * When the shared check is enabled and an operation is fully initialized, it finishes that
	 * operation with an empty doFinal. doFinal's finally then clears the flags, so a second call
	 * does nothing. Padding and block-size errors are ignored. Runtime errors are rethrown unless
	 * suppressed globally or by overridesuppress.
	 */
	private void checkForReinit(boolean overridesuppress) {
		RuntimeException tothrow = null;
		if (PrimusSignatureSpi.checkCryptoPrimitiveForReinit && this.initialized && this.effectivelyInitialized) {
			try {
				stats.event("PrimusCipherSpi-reinit-cleanup");
				engineDoFinal(new byte[0], 0, 0);
			} catch (IllegalBlockSizeException e) {
			} catch (BadPaddingException e) {
			} catch (RuntimeException e) {
				stats.event("PrimusCipherSpi-reinit-cleanup-problem");
				if (! PrimusSignatureSpi.suppressExceptionsWithCheckForReinit && ! overridesuppress) {
					tothrow = e;
				}
			}
		}

		if (tothrow != null)
			throw tothrow;
	}

	@Override
	public void close() {
		checkForReinit(true);
	}
}
