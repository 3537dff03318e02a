/*
 * Turns key store operations into numbered requests sent through a request broker, and turns the
 * responses back into JCE key objects or key references. Each instance draws one transaction
 * number when it is built and tags every request with it. Responses pass through the shared status
 * check, and on most export paths a not-found status becomes a null return. Exports pick a
 * per-algorithm parser by algorithm name, and each parser scans typed payload parts. Imports build
 * a payload of attributes, key material and a serialized key reference, send it, and wrap the
 * response in a key reference that may be external. Rename, external-to-internal copy, certificate
 * and data-object storage, and multi-type deletion use the same request pattern, and static flags
 * read from configuration change which commands and checks are used.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusAccess;
import com.solrefen.primus.jce.PrimusCommunicationException;
import com.solrefen.primus.jce.PrimusCryptoCurrencies;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.ExternalNamedKeyReference;
import com.solrefen.primus.jce.object.ExternalRenameNamedKeyReference;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.NamedKeyReference;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.PublicReference;
import com.solrefen.primus.jce.pqc.KSPD;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spec.BlsPrivateKeyImpl;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;
import com.solrefen.primus.jce.spec.Curve25519PrivateKeyImpl;
import com.solrefen.primus.jce.spec.Curve25519PublicKeyImpl;
import com.solrefen.primus.jce.spec.DHX942ParameterSpec;
import com.solrefen.primus.jce.spec.EcCkdPrivateKeyImpl;
import com.solrefen.primus.jce.spec.EdCkdPrivateKeyImpl;
import com.solrefen.primus.jce.spec.EdPrivateKeyImpl;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;
import com.solrefen.primus.jce.spec.IssPrivateKeyImpl;
import com.solrefen.primus.jce.spec.IssPublicKeyImpl;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The broker, transaction number, status fetcher, optional key store SPI and post-quantum delegate
 * belong to each instance. Most configuration flags are static finals, so they are read once when
 * the class initializes, and later property changes do not reach them. The two instance flags are
 * read again each time an object is constructed.
 */
public class KeyStoreProt {

    /**
     * Package-visible so that code in the same package can reach it. Every request of this
     * instance goes through this broker, except a deletion that fails over to a broker for the
     * auxiliary transport.
     */
    final RequestBroker broker;
    /**
     * Taken once from the shared counter for each instance. Every request carries this number, and
     * the asserts after each response check that the device echoed it back (they only run when
     * assertions are enabled).
     */
    private final int session = HsmTransactionNumber.INSTANCE.next();
    /**
     * May be null when the one-argument constructor is used. In that case deleteEntry has no alias
     * infos and skips the existence check before deleting.
     */
    private final PrimusKeyStoreSpi primusKeyStoreSpi;
    /**
     * Used only by fetchHsmGeneration; it is built on the same transport as the broker.
     */
    private final StatusFetch statusFetch;
    
    /**
     * Defaults to true. While it is on, a generation of zero from the status fetch is logged as a
     * warning and reported to the caller as -1.
     */
    private final boolean statusFetchGenerationZeroWorkaround = 
	PrimusJceConfiguration.getBooleanProperty("statusFetchGenerationZeroWorkaround", true);
    
    /**
     * Defaults to true. While it is on, RSA private export builds a CRT key whenever e, p, q, both
     * prime exponents and the coefficient all arrived; otherwise it falls back to a plain
     * modulus/private-exponent key.
     */
    private final boolean constructRSAPrivateCrtKeyIfPossible = 
            PrimusJceConfiguration.getBooleanProperty("constructRSAPrivateCrtKeyIfPossible", true);

    /**
     * Defaults to true. Together with a non-null key store SPI it lets deleteEntry skip object
     * kinds that the alias metadata says are absent, and it also affects how not-found statuses
     * are reported.
     */
    private static final boolean checkExistenceBeforeDeletion = 
            PrimusJceConfiguration.getBooleanProperty("checkExistenceBeforeDeletion", true);

    /**
     * Defaults to true. When the existence check is active and a delete still answers not-found,
     * the exception is thrown at once instead of being collected as suppressed on the summary
     * exception.
     */
    private static final boolean throwDirectlyWithCheckedDeletion = 
            PrimusJceConfiguration.getBooleanProperty("throwDirectlyWithCheckedDeletion", true);

    /**
     * Its default comes from the service switch for new features. When true, the plain deleteEntry
     * also sends the data-object delete command unless the caller asks for keys and certificates
     * only.
     */
    private static final boolean deletionsIncludeDataObjects = 
            PrimusJceConfiguration.getBooleanProperty("deletionsIncludeDataObjects", PrimusJceServices.enableNewXFeatures());

    /**
     * Defaults to true. It allows getECParameterSpec to try the retrieval path that takes alias
     * infos before it iterates over key types.
     */
    private static final boolean supportNoPubKeyEcParamsRetrieval = 
            PrimusJceConfiguration.getBooleanProperty("supportNoPubKeyEcParamsRetrieval", true);

    /**
     * Defaults to false. When true, checkNoPublicKeyImport throws, which blocks every public key
     * import that calls it just before its request is sent.
     */
    private static final boolean noPublicKeyImport = 
            PrimusJceConfiguration.getBooleanProperty("noPublicKeyImport", false);

    /**
     * Default for the property below: certificate and other object entries carry access attributes
     * unless configured otherwise.
     */
    private static final boolean certObjectsHaveAttributesDefault = true;

    /**
     * Read by setObjectEntry. Attributes are added only while this is true and the
     * external-keys-as-data-objects test switch of the key store SPI is off.
     */
    private static final boolean certObjectsHaveAttributes = 
            PrimusJceConfiguration.getBooleanProperty("certObjectsHaveAttributes",
                    certObjectsHaveAttributesDefault);

    /**
     * Default for the property below: unless configured, a rename whose target is an external
     * rename reference sends each external blob in its own request.
     */
    private static final boolean hsmCanTakeMoreThanOneBlobOnExternalRenameDefault =
            false;

    /**
     * Public so that other classes can read it. When false, renameAliasses sends a second
     * KEY_STORE_RENAME request for an external source that holds more than one external data blob.
     */
    public static final boolean hsmCanTakeMoreThanOneBlobOnExternalRename =
            PrimusJceConfiguration.getBooleanProperty("hsmCanTakeMoreThanOneBlobOnExternalRename",
                    hsmCanTakeMoreThanOneBlobOnExternalRenameDefault);

    /**
     * Defaults to true. It makes ISS private key import send the key-pair command instead of the
     * private-key command; the payload stays the same.
     */
    private static final boolean useImportIssKeyPairInsteadOfImportIssPrivateKey =
            PrimusJceConfiguration.getBooleanProperty("useImportIssKeyPairInsteadOfImportIssPrivateKey", true);

    /**
     * Defaults to true. It makes BLS private key import send the key-pair command instead of the
     * private-key command; the payload stays the same.
     */
    private static final boolean useImportBlsKeyPairInsteadOfImportBlsPrivateKey =
            PrimusJceConfiguration.getBooleanProperty("useImportBlsKeyPairInsteadOfImportBlsPrivateKey", true);

    /**
     * A one-shot hint for each thread. The three DSA import methods read it, clear it whether or
     * not it matches, and switch to the X9.42 DH command when it names DH. A caller must set it on
     * the same thread just before the import, because any other DSA import on that thread consumes
     * it first.
     */
    public static final ThreadLocal<String> realAlgorithm = new ThreadLocal<String>();


    /**
     * Handles export and import for the Dilithium, Kyber, SphincsPlus, Lms and Xmss names. It is
     * built with this object and the same broker, so it shares the transport.
     */
    private final KSPD kspd;

    /**
     * Builds an instance with no key store SPI back-reference, so deletions skip the existence
     * check and have no alias infos.
     */
    public KeyStoreProt(Transport transport) {
        this(transport, null);
    }

    /**
     * The broker and status fetcher are both derived from the given transport. The delegate is
     * created last, so it receives this object with broker, status fetcher and SPI already
     * assigned.
     */
    public KeyStoreProt(Transport transport, PrimusKeyStoreSpi primusKeyStoreSpi) {
        this.broker = RequestBroker.getBroker(transport);
        this.statusFetch = new StatusFetch(transport);
        this.primusKeyStoreSpi = primusKeyStoreSpi;
        this.kspd = new KSPD(this, broker);
    }

    /**
     * Uses the process-wide shared transport, so instances built this way send through the same
     * transport.
     */
    public KeyStoreProt() {
        this(SharedTransport.getSharedTransport());
    }

    /**
     * Reads the configuration of the broker's current transport each time, not a copy taken at
     * construction.
     */
    public TransportConfiguration getTransportConfiguration() {
        return broker.getTransport().getTransportConfiguration();
    }


    /**
     * Example: with the workaround on, a fetched generation of 0 logs a warning and returns -1,
     * while a fetched 7 returns 7. With the workaround off, 0 is returned as it is.
     */
    public int fetchHsmGeneration() {
	int generation = statusFetch.fetchHsmGeneration();
	if(statusFetchGenerationZeroWorkaround && generation == 0) {
	    Loggers.WARN_LOG.log("fetchHsmGeneration: generation zero returned");
	    return -1;
	}
	return generation;
    }


    /**
     * A null alias is reported as an unrecoverable key instead of an IllegalArgumentException, so
     * callers see the same checked type as for a failed access. Rejected aliases are screened
     * before any request is built.
     */
    public boolean checkKeyAccess(String alias, char[] password) throws UnrecoverableKeyException, NoSuchAlgorithmException {
	if(alias == null) {
	    throw new UnrecoverableKeyException("null alias");
	}
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return checkKeyAccess(new PlainNamedKeyReference(alias, password));
    }
    /**
     * Sends TEST_KEY_ACCESS with only the serialized reference. The method never returns false: it
     * returns true after the status check passes, and any refusal comes out of checkStatus as an
     * exception.
     */
    public boolean checkKeyAccess(KeyReference keyReference) throws UnrecoverableKeyException, NoSuchAlgorithmException {
	if(keyReference == null) {
	    throw new UnrecoverableKeyException("null alias");
	}
	Payload payload = new Payload();
	KeyReferenceSerialization.serialize(keyReference, payload);
	Request req = new Request(this.session, JceCommands.TEST_KEY_ACCESS, payload);
	Response r = this.broker.getResponseForRequest(req);
	// Only active with assertions enabled; it checks that the response belongs to this instance's
	// transaction number.
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {new AnnotationsFormatter("for", keyReference)});
	return true;
    }
    
    /**
     * Asks for the public part by wrapping the reference in a PublicReference, then builds a
     * standard RSA public key through the key factory. A not-found status yields null instead of
     * an exception; other failures propagate.
     */
    public Key getPublicKeyMaterialRSA(KeyReference keyReference) throws NoSuchAlgorithmException, UnrecoverableKeyException {
	final byte[][] keyData;
	try {
	    keyData = getObjectRsa(new PublicReference(keyReference), 
		    JceCommands.KEY_STORE_GET_PUBLIC_KEY_MATERIAL);
	} catch(SpiException e) {
	    // A missing key is a normal outcome for callers that probe several kinds of object, so it
	    // maps to null here.
	    if(SpiHelper.isStatusNotFound(e)) {
		return null;
	    }
	    throw e;
	}
	try {
	    // getObjectRsa always returns two slots: the modulus first and the exponent, which may be
	    // null, second.
	    byte [] mod = keyData[0];
	    byte [] exp = keyData[1];

	    BigInteger modi = BigIntegerEncoding.decode(mod);
	    // When the response carried no exponent part, for example a single untyped part, the key
	    // store SPI's default public exponent is used.
	    BigInteger expi = exp == null ? PrimusKeyStoreSpi.DEFAULT_RSA_PUBLIC_KEY_EXPONENT : BigIntegerEncoding.decode(exp);

	    RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modi, expi);
	    KeyFactory rsaKeyFactory = SunObjects.getKeyFactoryInstance("RSA");
	    return rsaKeyFactory.generatePublic(rsaPublicKeySpec);
	} catch(InvalidKeySpecException e) {
	    // Key factory spec errors are rethrown as the checked unrecoverable-key type, with the
	    // original as cause.
	    throw (UnrecoverableKeyException) new UnrecoverableKeyException().initCause(e);
	}
    }
    /**
     * Decodes X.509 SubjectPublicKeyInfo bytes locally; no request is sent for this overload.
     */
    public Key getPublicKeyMaterialRSA(byte[] x509KeyData) throws NoSuchAlgorithmException, UnrecoverableKeyException {
	try {
	    return SunObjects.getKeyFactoryInstance("RSA").generatePublic(new X509EncodedKeySpec(x509KeyData));
	} catch(InvalidKeySpecException e) {
	    throw (UnrecoverableKeyException) new UnrecoverableKeyException().initCause(e);
	}
    }
    /**
     * Fetches y and the domain parameters from one EXPORT_DSA_PUBLIC_KEY response for the public
     * form of the reference; not-found yields null.
     */
    public Key getPublicKeyMaterialDSA(KeyReference keyReference) throws NoSuchAlgorithmException, UnrecoverableKeyException {
	final Payload payload;
	try {
	    payload =
		getObjectResponse(new PublicReference(keyReference),
			JceCommands.EXPORT_DSA_PUBLIC_KEY).getPayload();
	    assert payload != null;
	} catch(SpiException e) {
	    if(SpiHelper.isStatusNotFound(e)) {
		return null;
	    }
	    throw e;
	}
	BigInteger y = fetchY(payload);
	// p, q and g are read from the same payload that supplied y.
	DSAParameterSpec parms = DSAParametersHelper.fetchDSAParams(payload);
	try {
	    return SunObjects.getKeyFactoryInstance("DSA").
		generatePublic(
			new DSAPublicKeySpec(y, parms.getP(), parms.getQ(), parms.getG()));
	} catch(InvalidKeySpecException e) {
	    throw (UnrecoverableKeyException) new UnrecoverableKeyException().initCause(e);
	}
    }
    /**
     * The DH counterpart of the DSA path: y and p/g come from one EXPORT_DH_PUBLIC_KEY response,
     * and any subprime is not used for the standard DH spec.
     */
    public Key getPublicKeyMaterialDH(KeyReference keyReference) throws NoSuchAlgorithmException, UnrecoverableKeyException {
	final Payload payload;
	try {
	    payload =
		getObjectResponse(new PublicReference(keyReference),
			JceCommands.EXPORT_DH_PUBLIC_KEY).getPayload();
	    assert payload != null;
	} catch(SpiException e) {
	    if(SpiHelper.isStatusNotFound(e)) {
		return null;
	    }
	    throw e;
	}
	BigInteger y = fetchY(payload);
	DHParameterSpec parms = DSAParametersHelper.fetchDHParams(payload);
	try {
	    return SunObjects.getKeyFactoryInstance("DH").
		generatePublic(
			new DHPublicKeySpec(y, parms.getP(), parms.getG()));
	} catch(InvalidKeySpecException e) {
	    throw (UnrecoverableKeyException) new UnrecoverableKeyException().initCause(e);
	}
    }
    /**
     * Same as the two-argument form without alias infos, which leaves the alias-info retrieval
     * without metadata.
     */
    public ECParameterSpec getECParameterSpec(KeyReference keyReference) {
	return getECParameterSpec(keyReference, (List<KeyStoreAliasInfo>) null);
    }
    /**
     * Tries up to three sources in turn. First it reads the parameters that come with the public
     * point. On not-found it optionally uses the retrieval that takes alias infos. Then it asks
     * once per candidate private key type. When every source fails it returns null, with each
     * later failure attached as suppressed to the first. A first failure other than not-found is
     * rethrown unchanged.
     */
    public ECParameterSpec getECParameterSpec(final KeyReference keyReference,
            final List<KeyStoreAliasInfo> aliasInfos) {
	try {
	    // A one-element array used as an out-parameter: the public-point call fills slot 0 with
	    // the curve parameters and its returned point is not needed here.
	    ECParameterSpec[] ecParameterSpec2Holder = {null};
	    PrimusKeyPairGeneratorSpi.getECPublicKeyMaterialW(
		    keyReference, null, ecParameterSpec2Holder, this.session, this.broker);
	    return ecParameterSpec2Holder[0];
	} catch(SpiException e) {

	    if(SpiHelper.isStatusNotFound(e)) {

		if(supportNoPubKeyEcParamsRetrieval) {
		    try {
			return PrimusKeyPairGeneratorSpi.getECParamsForNoPub(
				keyReference, aliasInfos, this.session, this.broker);
		    } catch(SpiException f) {
			// The failure of the alias-info path is kept as suppressed on the original not-found,
			// and the key-type iteration still runs.
			AddSuppressed.addSuppressed(e, f);
		    }
		}

		try {
		    // Uses the reference's own key type if it can be determined, otherwise every private
		    // key type, and hands each candidate to the callback below through KeyTypes.iterate.
		    return KeyTypes.iterate(
			KeyTypes.getKeyTypeOrAll(keyReference, 
			    KeyTypes.keyTypesPrivateKey(), broker.getTransport()), 
			new KeyTypes.KeyTypeIterationCallback<ECParameterSpec> () {
			    @Override
			    public ECParameterSpec call(int type) {
				return PrimusKeyPairGeneratorSpi.getECParamsForNoPub(
					keyReference, KeyStoreProt.this.session, KeyStoreProt.this.broker, type);
			    }
			}
		    );
		} catch(SpiException f) {
		    AddSuppressed.addSuppressed(e, f);
		    // Reached only when the original failure was not-found and the type iteration also
		    // failed; callers must handle a null result.
		    return null;
		}
	    }

	    // Any status other than not-found is not retried by the fallbacks.
	    throw e;
	}
    }
    /**
     * Exports raw secret bytes with EXPORT_BLOCK_CIPHER_KEY and its KEYDATA_BYTES part. The
     * algorithm argument only labels the SecretKeySpec and is not sent to the device. Not-found
     * yields null.
     */
    public Key exportSymmetricKey(KeyReference keyReference, String algorithm) {
	final byte[] keyData;
	try {
	    keyData = getObject(keyReference, JceCommands.EXPORT_BLOCK_CIPHER_KEY,
		    PayloadTypes.KEYDATA_BYTES);
	} catch(SpiException e) {
	    if(SpiHelper.isStatusNotFound(e)) {
		return null;
	    }
	    throw e;
	}
	return new SecretKeySpec(keyData, algorithm);
    }
    /**
     * Same as the three-argument form with no requested key class, so EC is tried before Ed.
     */
    public Key exportPrivateKey(KeyReference keyReference, String algorithm)
    throws InvalidKeySpecException, NoSuchAlgorithmException {
	return exportPrivateKey(keyReference, algorithm, null);
    }
    /**
     * Picks an exporter with Algorithm.isEquivalent in a fixed order. EC and Ed share one branch
     * whose class argument decides which is tried first. The post-quantum names go to the
     * delegate. An unrecognised name returns null rather than throwing.
     */
    public Key exportPrivateKey(KeyReference keyReference, String algorithm, Class<?> clazz)
    throws InvalidKeySpecException, NoSuchAlgorithmException {
	if(Algorithm.isEquivalent(algorithm, "RSA")) {
	    return exportRsaPrivateKey(keyReference, algorithm);
	} else if(Algorithm.isEquivalent(algorithm, "DSA")) {
	    return exportDsaPrivateKey(keyReference, algorithm);
	} else if(Algorithm.isEquivalent(algorithm, "DH")) {
	    return exportDhPrivateKey(keyReference, algorithm);
	}

	else if(Algorithm.isEquivalent(algorithm, "EC") || Algorithm.isEquivalent(algorithm, "Ed")) {
	    return exportEcOrEdPrivateKey(keyReference, algorithm, clazz);
	}

        else if(Algorithm.isEquivalent(algorithm, "ISS")) {
            return exportIssPrivateKey(keyReference, algorithm);
        }

        else if(Algorithm.isEquivalent(algorithm, "BLS")) {
            return exportBlsPrivateKey(keyReference, algorithm);
        }
        
        else if(Algorithm.isEquivalent(algorithm, "Dilithium")) {
            return kspd.exportDilPrivateKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "Kyber")) {
            return kspd.exportKybPrivateKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "SphincsPlus")) {
            return kspd.exportSphPrivateKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "Lms")) {
            return kspd.exportLmsPrivateKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "Xmss")) {
            return kspd.exportXmssPrivateKey(keyReference, algorithm);
        }

	else {
	    return null;
	}
    }
    /**
     * Same as the three-argument form with no requested key class.
     */
    public Key exportPublicKey(KeyReference keyReference, String algorithm)
    throws InvalidKeySpecException, NoSuchAlgorithmException, UnrecoverableKeyException {
	return exportPublicKey(keyReference, algorithm, null);
    }
    /**
     * Mirrors the private export dispatch. The RSA, DSA and DH branches reuse the public key
     * material methods, so they also return null when the key is not found.
     */
    public Key exportPublicKey(KeyReference keyReference, String algorithm, Class<?> clazz)
    throws InvalidKeySpecException, NoSuchAlgorithmException, UnrecoverableKeyException {
	if(Algorithm.isEquivalent(algorithm, "RSA")) {
	    return exportRsaPublicKey(keyReference, algorithm);
	} else if(Algorithm.isEquivalent(algorithm, "DSA")) {
	    return exportDsaPublicKey(keyReference, algorithm);
	} else if(Algorithm.isEquivalent(algorithm, "DH")) {
	    return exportDhPublicKey(keyReference, algorithm);
	}

	else if(Algorithm.isEquivalent(algorithm, "EC") || Algorithm.isEquivalent(algorithm, "Ed")) {
	    return exportEcOrEdPublicKey(keyReference, algorithm, clazz);
	}

        else if(Algorithm.isEquivalent(algorithm, "ISS")) {
            return exportIssPublicKey(keyReference, algorithm);
        }

        else if(Algorithm.isEquivalent(algorithm, "BLS")) {
            return exportBlsPublicKey(keyReference, algorithm);
        }
        
        else if(Algorithm.isEquivalent(algorithm, "Dilithium")) {
            return kspd.exportDilPublicKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "Kyber")) {
            return kspd.exportKybPublicKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "SphincsPlus")) {
            return kspd.exportSphPublicKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "Lms")) {
            return kspd.exportLmsPublicKey(keyReference, algorithm);
        } else if(Algorithm.isEquivalent(algorithm, "Xmss")) {
            return kspd.exportXmssPublicKey(keyReference, algorithm);
        }

	else {
	    return null;
	}
    }

	/**
	 * Collects the RSA fields from repeated typed parts. For private exponents, the first part is
	 * d, the second dP and the third dQ; for primes, the first is p and the second q. This matches
	 * the order in which the RSA import methods add them. Further duplicates are ignored.
	 */
	private Key exportRsaPrivateKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	assert Algorithm.isEquivalent(algorithm, "RSA");
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_RSA_PRIVATE_KEY).getPayload();
        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}

        	BigInteger m = null;
        	BigInteger e = null;
        	BigInteger d = null;
        	BigInteger p = null;
        	BigInteger q = null;
        	BigInteger pep = null;
        	BigInteger peq = null;
        	BigInteger c = null;
        	for(PayloadPart pp : payload.getParts()) {
        	    assert pp != null;
        	    int type = pp.getType();
        	    byte [] data = pp.getData();
        	    assert data != null;

        	    // For the single-valued fields the first occurrence wins, so a repeated modulus,
        	    // public exponent or coefficient part has no effect.
        	    if(type == PayloadTypes.KEYDATA_BYTES) {
        		if(m == null) {
        		    m = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.PUBLIC_EXPONENT_BYTES) {
        		if(e == null) {
        		    e = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.PRIVATE_EXPONENT_BYTES) {
        		if(d == null) {
        		    d = BigIntegerEncoding.decode(data);
        		} else if(pep == null) {
        		    pep = BigIntegerEncoding.decode(data);
        		} else if(peq == null) {
        		    peq = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.PRIME_BYTES) {
        		if(p == null) {
        		    p = BigIntegerEncoding.decode(data);
        		} else if(q == null) {
        		    q = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.COEFFICIENT_BYTES) {
        		if(c == null) {
        		    c = BigIntegerEncoding.decode(data);
        		}
        	    }
        	}

        	// Modulus and private exponent are the minimum for any RSA private key spec, so their
        	// absence is treated as a malformed response.
        	if(m == null) {
        	    throw new ResponseException("modulus missing");
        	}
        	if(d == null) {
        	    throw new ResponseException("private exponent missing");
        	}
        	// have modulus and private exponent
        	
        	final RSAPrivateKeySpec ks;

        	// All six CRT extras must be present, and the flag must be on, for the CRT spec. One
        	// missing value, such as no coefficient part, falls back to the plain (m, d) spec and
        	// its slower non-CRT key.
        	if(constructRSAPrivateCrtKeyIfPossible &&
        	    e != null && p != null && q != null && pep != null && peq != null && c != null) {

        	    ks = new RSAPrivateCrtKeySpec(m, e, d, p, q, pep, peq, c);
        	} else {
        	    ks = new RSAPrivateKeySpec(m, d);
        	}
        	
        	return SunObjects.getKeyFactoryInstance("RSA").generatePrivate(ks);
    }
    /**
     * Reads x, p, q and g, keeping the first occurrence of each type. Unlike RSA, there is no
     * partial fallback: all four must be present, or a ResponseException names the missing one.
     */
    private Key exportDsaPrivateKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	assert Algorithm.isEquivalent(algorithm, "DSA");
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_DSA_PRIVATE_KEY).getPayload();
        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}
        	BigInteger x = null;
        	BigInteger p = null;
        	BigInteger q = null;
        	BigInteger g = null;
        	for(PayloadPart pp : payload.getParts()) {
        	    assert pp != null;
        	    int type = pp.getType();
        	    byte [] data = pp.getData();
        	    assert data != null;

        	    if(type == PayloadTypes.KEYDATA_BYTES) {
        		if(x == null) {
        		    x = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.PRIME_BYTES) {
        		if(p == null) {
        		    p = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.SUB_PRIME_BYTES) {
        		if(q == null) {
        		    q = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.BASE_BYTES) {
        		if(g == null) {
        		    g = BigIntegerEncoding.decode(data);
        		}
        	    }
        	}
        	if(x == null) {
        	    throw new ResponseException("private key missing");
        	}
        	if(p == null) {
        	    throw new ResponseException("prime missing");
        	}
        	if(q == null) {
        	    throw new ResponseException("subprime missing");
        	}
        	if(g == null) {
        	    throw new ResponseException("base missing");
        	}
        	return SunObjects.getKeyFactoryInstance("DSA").generatePrivate(
        		new DSAPrivateKeySpec(x, p, q, g));
    }
    /**
     * Reads x, p and g, keeping the first occurrence of each. A subprime part, if sent, is not
     * read, so the result is always a plain DH private key.
     */
    private Key exportDhPrivateKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	assert Algorithm.isEquivalent(algorithm, "DH");
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_DH_PRIVATE_KEY).getPayload();
        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}
        	BigInteger x = null;
        	BigInteger p = null;
        	BigInteger g = null;
        	for(PayloadPart pp : payload.getParts()) {
        	    assert pp != null;
        	    int type = pp.getType();
        	    byte [] data = pp.getData();
        	    assert data != null;

        	    if(type == PayloadTypes.KEYDATA_BYTES) {
        		if(x == null) {
        		    x = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.PRIME_BYTES) {
        		if(p == null) {
        		    p = BigIntegerEncoding.decode(data);
        		}
        	    } else if(type == PayloadTypes.BASE_BYTES) {
        		if(g == null) {
        		    g = BigIntegerEncoding.decode(data);
        		}
        	    }
        	}
        	if(x == null) {
        	    throw new ResponseException("private key missing");
        	}
        	if(p == null) {
        	    throw new ResponseException("prime missing");
        	}
        	if(g == null) {
        	    throw new ResponseException("base missing");
        	}
        	return SunObjects.getKeyFactoryInstance("DH").generatePrivate(
        		new DHPrivateKeySpec(x, p, g));
    }
	/**
	 * Returns the EC result directly unless the EC attempt threw. Because exportEcPrivateKey maps
	 * not-found to null, a null from EC is returned without trying Ed. Ed is tried only after
	 * another SpiException from EC, or when the requested class is an Ed or Curve25519 key type.
	 */
	private Key exportEcOrEdPrivateKey(KeyReference keyReference, String algorithm, Class<?> clazz)
		throws InvalidKeySpecException, NoSuchAlgorithmException {

	    SpiException f = null;

	    // try EC first unless an Ed or Curve25519 key is explicitly requested
	    if(clazz == null ||
		    !PrimusSpecs.Curve25519Key.class.isAssignableFrom(clazz) &&
		    !PrimusSpecs.EdKey.class.isAssignableFrom(clazz)) {

		try {
		    return exportEcPrivateKey(keyReference, algorithm);
		} catch(SpiException e) {
		    // Kept so it can be rethrown if Ed also fails; the EC error then becomes the primary
		    // exception.
		    f = e;
		}
	    }

	    try {
		// filter turns an Ed result into the Curve25519 type when the caller asked for one.
		return filter(exportEdPrivateKey(keyReference, algorithm), clazz);
	    } catch(SpiException e) {
		if(f == null) {
		    f = e;
		} else {
		    AddSuppressed.addSuppressed(f, e);
		}
		// If EC was tried, its error is thrown with the Ed error suppressed on it; if EC was
		// skipped, the Ed error itself is thrown.
		throw f;
	    }
	}
	/**
	 * Changes representation only when the caller asked for a Curve25519 key type and the export
	 * produced an Ed key implementation. The same raw bytes are rewrapped. Every other
	 * combination, including null input or no requested class, returns the input unchanged.
	 */
	private static Key filter(Key in, Class<?> clazz) {
	    if(in == null) {
		return in;
	    }
	    if(clazz == null) {
		return in;
	    }
	    if(in instanceof EdPrivateKeyImpl &&
		    PrimusSpecs.Curve25519Key.class.isAssignableFrom(clazz)) {
		return new Curve25519PrivateKeyImpl(((EdPrivateKeyImpl) in).getRaw());
	    } else if(in instanceof EdPublicKeyImpl &&
		    PrimusSpecs.Curve25519Key.class.isAssignableFrom(clazz)) {
		return new Curve25519PublicKeyImpl(((EdPublicKeyImpl) in).getRaw());
	    } else {
		return in;
	    }
	}
	/**
	 * Same order as the private variant. exportEcPublicKey does not turn not-found into null, so
	 * any SpiException there, including not-found, leads on to the Ed attempt.
	 */
	private Key exportEcOrEdPublicKey(KeyReference keyReference, String algorithm, Class<?> clazz)
		throws InvalidKeySpecException, NoSuchAlgorithmException {

	    SpiException f = null;

	    // try EC first unless an Ed or Curve25519 key is explicitly requested
	    if(clazz == null ||
		    !PrimusSpecs.Curve25519Key.class.isAssignableFrom(clazz) &&
		    !PrimusSpecs.EdKey.class.isAssignableFrom(clazz)) {

		try {
		    return exportEcPublicKey(keyReference, algorithm);
		} catch(SpiException e) {
		    f = e;
		}
	    }

	    try {
		return filter(exportEdPublicKey(keyReference, algorithm), clazz);
	    } catch(SpiException e) {
		if(f == null) {
		    f = e;
		} else {
		    AddSuppressed.addSuppressed(f, e);
		}
		throw f;
	    }
	}
	/**
	 * Rebuilds the EC key from explicit curve parts. The first coefficient part is a and the
	 * second b; the first curve point part is the generator x and the second its y. The first
	 * occurrence wins for every other field. A chain code, if present, wraps the result in the
	 * child-key-derivation implementation.
	 */
	private Key exportEcPrivateKey(
		final KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_EC_PRIVATE_KEY).getPayload();

        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}

        	byte[] sdata = null;
        	byte[] paramsdata = null;

        	byte[] p = null;
        	byte[] a = null;
        	byte[] b = null;

        	byte[] curvex = null;
        	byte[] curvey = null;

        	byte[] order = null;
        	byte[] cofactor = null;

		byte[] chain = null;

        	for(PayloadPart pp : payload.getParts()) {

		    final int type = pp.getType();

		    final byte [] data = pp.getData();

		    if(type == PayloadTypes.KEYDATA_BYTES) {
			if(sdata == null) {
			    sdata = data;
			}
		    } else if(type == PayloadTypes.EC_CURVE_DATA) {
			if(paramsdata == null) {
			    paramsdata = data;
			}
		    }

		    else if(type == PayloadTypes.PRIME_BYTES) {
			if(p == null) {
			    p = data;
			}
		    } else if(type == PayloadTypes.COEFFICIENT_BYTES) {
			if(a == null) {
			    a = data;
			} else if(b == null) {
			    b = data;
			}
		    } else if(type == PayloadTypes.EC_CURVE_POINT) {
			if(curvex == null) {
			    curvex = data;
			} else if(curvey == null) {
			    curvey = data;
			}
		    } else if(type == PayloadTypes.ORDER) {
			if(order == null) {
			    order = data;
			}
		    } else if(type == PayloadTypes.COFACTOR) {
			if(cofactor == null) {
			    cofactor = data;
			}
		    }

		    else if(type == PayloadTypes.CHAIN_CODE) {
			if(chain == null) {
			    chain = data;
			}
		    }
        	}

        	// s is the private scalar taken from the KEYDATA_BYTES part.
        	final BigInteger s = BigIntegerEncoding.decode(sdata);

        	// The curve is rebuilt from its components, not looked up by name, so the returned key
        	// carries explicit parameters.
        	final ECParameterSpec
        	    parameterSpec = ECHelper.toEcParameterSpec(p, a, b, curvex, curvey, order, cofactor);

        	// The cast holds because the EC key factory produces EC private keys; the wrapper
        	// below needs that interface type.
        	final ECPrivateKey ecPrivateKey = 
        		(ECPrivateKey) SunObjects.getKeyFactoryInstance("EC").
        			generatePrivate(
        				new ECPrivateKeySpec(s, parameterSpec));

		// The chain code is carried only in the wrapper; the plain EC key has no place for it.
		if(chain != null) {
		    return new EcCkdPrivateKeyImpl(ecPrivateKey, chain);
		} else {
		    return ecPrivateKey;
		}
    }
	/**
	 * Uses the Ed25519-named export command for all Ed-family private keys. Raw key bytes, an
	 * optional curve OID and an optional chain code are read, first occurrence winning. The OID is
	 * applied to the key only when sent, and the chain code leads to the derivation wrapper.
	 */
	private Key exportEdPrivateKey(
		final KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_ED25519_PRIVATE_KEY).getPayload();

        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}

        	byte[] rdata = null;

        	byte[] oid = null;

		byte[] chaincode = null;

        	for(PayloadPart pp : payload.getParts()) {

		    final int type = pp.getType();

		    final byte [] data = pp.getData();

		    if(type == PayloadTypes.KEYDATA_BYTES) {
			if(rdata == null) {
			    rdata = data;
			}
		    } else if(type == PayloadTypes.EC_CURVE_DATA) {
			if(oid == null) {
			    oid = data;
			}
		    }

		    else if(type == PayloadTypes.CHAIN_CODE) {
			if(chaincode == null) {
			    chaincode = data;
			}
		    }
        	}

		EdPrivateKeyImpl k = new EdPrivateKeyImpl(rdata);

		if(oid != null) {
		    k.setOid(oid);
		}

		if(chaincode != null) {
		    return new EdCkdPrivateKeyImpl(k, chaincode);
		} else {
		    return k;
		}
    }
	/**
	 * Exports the public form through the Ed25519-named command for the PublicReference. With no
	 * OID part the key is built from raw bytes alone, which leaves the key implementation's
	 * default OID in place.
	 */
	private Key exportEdPublicKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(
			new PublicReference(keyReference),
        		    JceCommands.EXPORT_ED25519_PUBLIC_KEY).getPayload();

        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}

        	byte[] rdata = null;
        	byte[] oid = null;

        	for(PayloadPart pp : payload.getParts()) {

		    final int type = pp.getType();

		    final byte [] data = pp.getData();

		    if(type == PayloadTypes.KEYDATA_BYTES) {
			if(rdata == null) {
			    rdata = data;
			}
		    } else if(type == PayloadTypes.EC_CURVE_DATA) {
			if(oid == null) {
			    oid = data;
			}
		    }
        	}

		final EdPublicKeyImpl k;

		if(oid == null) {
		    k = new EdPublicKeyImpl(rdata);
		} else {
		    k = new EdPublicKeyImpl(rdata, oid);
		}

		return k;

    }

    /**
     * Returns the decoded KEYDATA_BYTES part that Payload.find locates, or null when the payload
     * has no such part; DSA and DH public export both use it.
     */
    static BigInteger fetchY(final Payload payload) {
	assert payload != null;
	final PayloadPart pp = payload.find(PayloadTypes.KEYDATA_BYTES);
	if(pp != null) {
	    return BigIntegerEncoding.decode(pp.getData());
	}
	return null;
    }
    
    
    /**
     * The security level arrives through a one-element int array filled by the public-material
     * call, and becomes the ISS parameters of the returned key.
     */
    private Key exportIssPublicKey(KeyReference keyReference, String algorithm) throws InvalidKeySpecException, NoSuchAlgorithmException {
        
        int [] security = new int[1];
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getIssPublicKeyMaterial(
                keyReference, security, this.session, this.broker);
        final PrimusSpecs.IssParameters parms = new PrimusSpecs.IssParameters(security[0]);
        return new IssPublicKeyImpl(publicPart, parms);
    }
    /**
     * Unlike the RSA and DSA parsers, later parts overwrite earlier ones here, so the last index,
     * seed or key part wins. The index stays -1 when no KEY_INDEX part is sent. Parameters come
     * from a second request that exports the public key.
     */
    private Key exportIssPrivateKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	assert Algorithm.isEquivalent(algorithm, "ISS");
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_ISS_PRIVATE_KEY).getPayload();
        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}
        	
        	int index = -1;
        	byte[] seed = null;
        	byte[] key = null;
        	
        	for(PayloadPart pp : payload.getParts()) {
        	    
        	    final int type = pp.getType();
        	    
        	    if(type == PayloadTypes.KEY_INDEX) {
        		index = pp.getInt();
        	    } else if(type == PayloadTypes.KEY_SEED) {
        		seed = pp.getData();
        	    } else if(type == PayloadTypes.KEYDATA_BYTES) {
        		key = pp.getData();
        	    }
        	}
        	

        	// A provider failure while fetching the public key is swallowed, which leaves the
        	// parameters null; the private key is still built from index, seed and key.
        	PrimusSpecs.IssParameters parms = null;
        	try {
        	    PrimusSpecs.IssPublicKey pu = (PrimusSpecs.IssPublicKey) exportIssPublicKey(keyReference, algorithm);
        	    if(pu != null) {
        		parms = pu.getParameters();
        	    }
        	} catch(PrimusProviderException e) {
        	}
        	
        	return new IssPrivateKeyImpl(index, seed, key, parms);
    }

    /**
     * The curve OID comes back through a one-element holder. The two-argument constructor is used
     * only when an OID was returned.
     */
    private Key exportBlsPublicKey(KeyReference keyReference, String algorithm) throws InvalidKeySpecException, NoSuchAlgorithmException {
        
        byte [][] oidHolder = {null};
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getBlsPublicKeyMaterial(
                keyReference, oidHolder, this.session, this.broker);
        final byte [] oid = oidHolder[0];
        if(oid == null) {
            return new BlsPublicKeyImpl(publicPart);
        }
        return new BlsPublicKeyImpl(publicPart, oid);
    }
    /**
     * Reads raw key bytes and an optional curve OID from EXPORT_BLS_PRIVATE_KEY. The last
     * occurrence of each type wins, and the OID is set only when present.
     */
    private Key exportBlsPrivateKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        	assert Algorithm.isEquivalent(algorithm, "BLS");
        	final Payload payload;
        	try {
        	    payload = getObjectResponse(keyReference,
        		    JceCommands.EXPORT_BLS_PRIVATE_KEY).getPayload();
        	    assert payload != null;
        	} catch(SpiException e) {
        	    if(SpiHelper.isStatusNotFound(e)) {
        		return null;
        	    }
        	    throw e;
        	}
        	
        	byte[] key = null;
        	byte[] oid = null;
        	
        	for(PayloadPart pp : payload.getParts()) {
        	    
        	    final int type = pp.getType();
        	    
        	    if(type == PayloadTypes.KEYDATA_BYTES) {
        		key = pp.getData();
        	    } else if(type == PayloadTypes.EC_CURVE_DATA) {
        		oid = pp.getData();
        	    }
        	}
        	
                BlsPrivateKeyImpl k =
        		new BlsPrivateKeyImpl(key);
        	if(oid != null) {
        	    k.setOid(oid);
        	}
        	return k;
    }

    
    
    /**
     * Sends KEY_STORE_EXPORT_CERTIFICATE for a password-less reference and returns the
     * CERTIFICATEDATA_BYTES part. Not-found is not turned into null here, so it propagates from
     * the status check.
     */
    public byte[] getCertificateRelatedBytes(String alias) {
	// Aliases that isEmptyAliasTreatedAsAbsent matches get null without a request to the HSM.
	if(PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent(alias)) {
	    return null;
	}
	return
	getObject(
		new PlainNamedKeyReference(alias),
		JceCommands.KEY_STORE_EXPORT_CERTIFICATE,
		PayloadTypes.CERTIFICATEDATA_BYTES);
    }
    /**
     * A payloadType of -1 takes the first part whatever its type; any other value looks the part
     * up by type, and the lookup may yield null.
     */
    private byte[] getObject(
	    KeyReference keyReference, int type, int payloadType) {
	final Payload p = getObjectResponse(keyReference, type).getPayload();
	final byte[] data;
	if(payloadType != -1) {
	    data = p.findData(payloadType);
	} else {
	    data = p.getPart(0).getData();
	}
	return data;
    }
    /**
     * Prefers typed parts. Example: a response with untyped parts [M, E] has no KEYDATA_BYTES
     * part, so M becomes the modulus and E the exponent. A single part gives a null exponent, and
     * an empty payload is a ResponseException.
     */
    private byte[][] getObjectRsa(KeyReference keyReference, int type) {
	Payload payload = getObjectResponse(keyReference, type).getPayload();
	assert payload != null;
	byte[] modulus = payload.findData(PayloadTypes.KEYDATA_BYTES);
	byte[] exponent = payload.findData(PayloadTypes.PUBLIC_EXPONENT_BYTES);
	if(modulus == null) {
	    if(payload.getNumberOfParts() < 1) {
		throw new ResponseException("no data");
	    }
	    modulus = payload.getPart(0).getData();
	    exponent = payload.getNumberOfParts() >= 2 ? payload.getPart(1).getData() : null;
	}
	return new byte[][] { modulus, exponent };
    }
    /**
     * Uses this instance's transaction number and broker, and no key-type restriction.
     */
    public Response getObjectResponse(
	    KeyReference keyReference, int type) {
	return getObjectResponse0(keyReference, type, this.session, this.broker);
    }
    /**
     * Static so that callers holding only a broker and transaction number can use the same request
     * path; -1 means no object-type part.
     */
    public static Response getObjectResponse0(
	    KeyReference keyReference, int type, int session, RequestBroker broker) {
	return getObjectResponse0(keyReference, type, -1, session, broker);
    }
    /**
     * The optional OBJECTTYPE_INT32 part goes before the serialized reference. A null reference is
     * rejected before anything is sent. Any non-success status is raised by checkStatus, so the
     * response returned always has a passing status.
     */
    public static Response getObjectResponse0(
	    KeyReference keyReference, int type, int keytype, int session, RequestBroker broker) {

	if(keyReference == null) {
	    throw new IllegalArgumentException("keyReference null");
	}

	final Payload payload = new Payload();
	if(keytype != -1) {
	    payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, keytype));
	}
	KeyReferenceSerialization.serialize(keyReference, payload);

	Request req = new Request(session, type, payload);

	Response r = broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == session;
	SpiHelper.checkStatus(r, new Object[] {new AnnotationsFormatter("for", keyReference)});
	return r;
    }
    /**
     * Null alias or key is rejected before the target reference is built with the new password.
     */
    public void renameKeyEntry(
	    String alias,
	    KeyObject key,
	    char [] password) throws KeyStoreException {
	if(key == null || alias == null) {
	    throw new IllegalArgumentException("null");
	}
	PlainNamedKeyReference to =
	    new PlainNamedKeyReference(alias, password);
	renameKeyEntry(to, key);
    }
    /**
     * Moves a key object under a new name. External keys are first renamed and then copied into
     * internal storage; named keys are renamed in place. Afterwards the new label is written to
     * the key and its linked object, and the password hash to the key. Label and hash are read
     * from the target before any request, and the key object is updated only after the device step
     * succeeded.
     */
    public void renameKeyEntry(
	    NamedKeyReference keyReference,
	    KeyObject key) throws KeyStoreException {
	if(key == null) {
	    throw new IllegalArgumentException("null");
	}
	if(keyReference == null) {
	    throw new IllegalArgumentException("null");
	}

	// rename the key according to its key reference, then update label and password

	final byte[] toLabel = keyReference.getLabel();
	final byte[] toPasswordHash = keyReference.getPasswordHash();

	final KeyReference kref = key.getKeyReference();
	if(kref instanceof ExternalKeyReference) {
	    ext2int(key, keyReference);
	} else if(kref instanceof NamedReference) {
	    renameAlias(kref, keyReference);
	} else {
	    // String.valueOf on the null reference gives the text null for the message; otherwise the
	    // simple class name is shown.
	    String typeName = kref == null ? String.valueOf(kref) : kref.getClass().getSimpleName();
	    throw new PrimusProviderException("can't put " + typeName + " to Primus KeyStore");
	}

	key.setLabel(toLabel);
	key.getLinked().setLabel(toLabel);

	key.setPassword(toPasswordHash);
    }
    /**
     * Both names are required; the passwords are carried in the plain references and may be null.
     */
    public void renameAlias(
	    String fromName, char [] fromPassword,
	    String toName, char [] toPassword) throws KeyStoreException {
	if(fromName == null || toName == null) {
	    throw new IllegalArgumentException("null");
	}

	PlainNamedKeyReference from =
	    new PlainNamedKeyReference(fromName, fromPassword);

	PlainNamedKeyReference to =
	    new PlainNamedKeyReference(toName, toPassword);

	renameAlias(from, to);
    }
    /**
     * Renames only objects of the given type; neither reference carries a password.
     */
    public void renameType(
	    String fromName, String toName, int type) throws KeyStoreException {
	if(fromName == null || toName == null) {
	    throw new IllegalArgumentException("null");
	}

	this.renameType(
		new PlainNamedKeyReference(fromName),
		new PlainNamedKeyReference(toName), type);
    }
    /**
     * A type of -1 sends no object-type part, so the rename is not limited to one kind of object.
     */
    public void renameAlias(
	    KeyReference from,
	    NamedKeyReference to) throws KeyStoreException {

	renameType(from, to, -1);
    }
    /**
     * Renaming a named reference to its own label is refused before any request. After the rename,
     * the response must carry a key count; a count of zero means nothing matched the source, and
     * it is raised as a ProviderException with both references in the message.
     */
    public void renameType(
	    KeyReference from,
	    NamedKeyReference to, int type) throws KeyStoreException {

	if(from instanceof NamedReference &&
		equals(((NamedReference) from).getLabel(), to.getLabel())) {
	    throw new KeyStoreException("can't rename to same");
	}

	Payload payload = new Payload();
	payload = this.renameAlias(payload, from, to, type);
	PayloadPart keysNumberPart = payload.find(PayloadTypes.KEYCOUNT_INT32);
	if(keysNumberPart == null) {
	    throw new ResponseException("expected data not found");
	}
	final int numberOfKeysRenamed = keysNumberPart.getInt();
	if(numberOfKeysRenamed == 0) {
	    throw new ProviderException("rename failed: " + from + " to " + to + ": key not found");
	}
    }
    /**
     * Callers that need only the main response use this wrapper; a second blob's response, if any,
     * is dropped.
     */
    Payload renameAlias(Payload payload, KeyReference from, NamedKeyReference to, int type) throws KeyStoreException {
	return renameAliasses(payload, from, to, type)[0];
    }
    Payload[] renameAliasses(Payload payload, KeyReference from, NamedKeyReference to) throws KeyStoreException {
	return renameAliasses(payload, from, to, -1);
    }
    /**
     * Serializes from, then to, into one KEY_STORE_RENAME request, with an optional type part
     * placed first. It returns one payload per request sent: two when a multi-blob external source
     * is split, otherwise one.
     */
    Payload[] renameAliasses(Payload payload, KeyReference from, NamedKeyReference to, int type)
	    throws KeyStoreException {

	assert payload != null;
	Payload payload2 = null;

	if(type != -1) {
	    payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, type));
	}

	if(hsmCanTakeMoreThanOneBlobOnExternalRename) {
	    // With the flag on, the two booleans passed to serialize tell it whether the source is a
	    // public reference and whether the target is an external rename reference.
	    KeyReferenceSerialization.serialize(from, payload,
		    (from instanceof PublicReference),
		    (to instanceof ExternalRenameNamedKeyReference));
	} else {
	    // the second blob of an external key is renamed in a separate request
	    if((to instanceof ExternalRenameNamedKeyReference) &&
		    (from instanceof ExternalKeyReference) &&
		    ((ExternalKeyReference) from).getNumberOfExternalDatas() > 1) {
		// payload2 is created from payload at this point, before from and to are written into
		// payload, so it starts with at most the type part.
		payload2 = new Payload(payload);
	    }
	    KeyReferenceSerialization.serialize(from, payload);
	}

	KeyReferenceSerialization.serialize(to, payload);

	Request req = new Request(this.session, JceCommands.KEY_STORE_RENAME, payload);

	Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	// The status context lists source and target so that a failure names both.
	SpiHelper.checkStatus(r, new Object[] {from, "to", to});

	if(payload2 != null) {
	    // The boolean form of serialize is used for the second request; it must run only after the
	    // first rename passed its status check.
	    KeyReferenceSerialization.serialize(from, payload2, true);
	    KeyReferenceSerialization.serialize(to, payload2);
	    Request req2 = new Request(this.session, JceCommands.KEY_STORE_RENAME, payload2);
	    Response r2 = this.broker.getResponseForRequest(req2);
	    assert r2.getHsmTransactionId() == this.session;
	    SpiHelper.checkStatus(r2, new Object[] {from, "to", to});
	    return new Payload[] { r.getPayload(), r2.getPayload() };
	} else {
	    return new Payload[] { r.getPayload() };
	}
    }
    /**
     * The target reference must be named. A named external source is renamed externally first, and
     * the copy request then uses the renamed reference. A source with more than one external data
     * blob needs a second copy request. The key object is pointed at the target only after every
     * copy succeeded.
     */
    void ext2int(KeyObject key, final NamedKeyReference to) throws KeyStoreException {

	assert key != null;
	assert to != null;
	KeyReference from = key.getKeyReference();
	assert from instanceof ExternalKeyReference;

	Payload payload = new Payload();
	Payload payload2 = null;

	if(from instanceof ExternalNamedKeyReference) {
	    ExternalNamedKeyReference externalFrom = (ExternalNamedKeyReference) from;
	    // Combines the external source with the target name; renameext replaces it with the
	    // reference rebuilt from the rename response.
	    ExternalNamedKeyReference externalTo = new ExternalNamedKeyReference(externalFrom, to);
	    from = renameext(externalFrom, externalTo);

	    if(externalFrom.getNumberOfExternalDatas() > 1) {
		payload2 = new Payload();
	    }
	}

	// from is now the renamed external reference when the source was named; other external
	// references are copied under their original serialization.
	KeyReferenceSerialization.serialize(from, payload);

	final Request req = new Request(this.session, 
		JceCommands.COPY_EXTERNAL_OBJECT_TO_INTERNAL_STORAGE, payload);

	final Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {to});

	if(payload2 != null) {
	    KeyReferenceSerialization.serialize(from, payload2, true);

	    Request req2 = new Request(this.session, 
		    JceCommands.COPY_EXTERNAL_OBJECT_TO_INTERNAL_STORAGE, payload2);

	    Response r2 = this.broker.getResponseForRequest(req2);
	    assert r2.getHsmTransactionId() == this.session;
	    SpiHelper.checkStatus(r2, new Object[] {to});
	}

	key.setKeyReference(to);
    }
    /**
     * Returns the target unchanged when either side is null, without a request. Otherwise it
     * renames through an external-rename wrapper, so renameAliasses can split multi-blob sources,
     * and rebuilds the target from all returned payloads.
     */
    ExternalNamedKeyReference renameext(ExternalNamedKeyReference from,
	    ExternalNamedKeyReference to) throws KeyStoreException {
	if(from == null || to == null) {
	    return to;
	}

	Payload payload = new Payload();
	final ExternalRenameNamedKeyReference toto =
	    ExternalRenameNamedKeyReference.newExternalRenameNamedKeyReference(to);

	final Payload [] pp = renameAliasses(payload, from, toto);

	to = (ExternalNamedKeyReference)
	    ExternalKeyReferenceFactory.from(pp, (KeyReference) to);

	// The rebuilt reference is given the persistence licence state read through the broker before
	// it is returned.
	ExternalKeyReference.setPersistingIsLicensed(to, broker);

	return to;
    }

    /**
     * The password is wrapped into a plain named reference after the alias passes the rejection
     * check.
     */
    public KeyReference keyImportSymmetric(
	    String alias, byte[] key,
	    String keyAlgorithm,
	    char[] password) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportSymmetric(
		new PlainNamedKeyReference(alias, password),
		key, keyAlgorithm);
    }
    /**
     * Same as the char-array form, but the caller supplies an already hashed password.
     */
    public KeyReference keyImportSymmetric(
	    String alias, byte[] key,
	    String keyAlgorithm,
	    byte[] passwordHash) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportSymmetric(
		new PlainNamedKeyReference(alias, passwordHash),
		key, keyAlgorithm);
    }
    /**
     * A null algorithm defaults to AES. An unknown name is retried in upper case, so aes resolves
     * to the same constant as AES. A name still unknown is refused before any request. Parts go in
     * the order algorithm type, attributes, key bytes, reference, and the request is sent
     * directly, not through importCommon.
     */
    public KeyReference keyImportSymmetric(
	    KeyReference keyReference, byte[] key,
	    String keyAlgorithm) throws KeyStoreException {
	if(keyAlgorithm == null) {
	    keyAlgorithm = "AES";
	}
	int alg = KeyAlgorithmTypes.getConstant(keyAlgorithm);
	if(alg == -1) {
	    // symmetric algorithm names are not case sensitive
	    alg = KeyAlgorithmTypes.getConstant(keyAlgorithm.toUpperCase(Locale.US));
	}
	if(alg == -1){
	    throw new PrimusProviderException("unsupported key type: " + keyAlgorithm);
	}

	Payload payload = new Payload();
	payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, alg));
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key));

	KeyReferenceSerialization.serialize(keyReference, payload);

	Request req = new Request(this.session, JceCommands.KEY_STORE_IMPORT_BLOCK_CIPHER_KEY, payload);

	Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {keyReference});

	// The device may answer with external key data, in which case the factory returns an external
	// reference in place of the one passed in.
	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias is screened and combined with the password into the reference used for the import.
     */
    public KeyReference keyImportRsaPrivate(String alias, RSAPrivateCrtKey key,
	    String keyAlgorithm,
	    char[] password) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportRsaPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportRsaPrivate(String alias, RSAPrivateCrtKey key,
	    String keyAlgorithm,
	    byte[] passwordHash) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportRsaPrivate(
		new PlainNamedKeyReference(alias, passwordHash), key, keyAlgorithm);
    }
    /**
     * Sends all eight CRT values in the fixed order the RSA export parser expects: modulus, e, d,
     * p, q, dP, dQ, coefficient. Equal type codes are told apart only by their position. The key
     * must be a CRT key, because the non-CRT form has no primes to send.
     */
    public KeyReference keyImportRsaPrivate(KeyReference keyReference, RSAPrivateCrtKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException {

	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	payload.add(new PayloadPart(PayloadTypes.MODULUS_BYTES,
		BigIntegerEncoding.encode(key.getModulus())));
	payload.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPublicExponent())));
	payload.add(new PayloadPart(PayloadTypes.PRIVATE_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPrivateExponent())));
	payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES,
		BigIntegerEncoding.encode(key.getPrimeP())));
	payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES,
		BigIntegerEncoding.encode(key.getPrimeQ())));
	payload.add(new PayloadPart(PayloadTypes.PRIVATE_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPrimeExponentP())));
	payload.add(new PayloadPart(PayloadTypes.PRIVATE_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPrimeExponentQ())));
	payload.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES,
		BigIntegerEncoding.encode(key.getCrtCoefficient())));

	KeyReferenceSerialization.serialize(keyReference, payload);

	final Response r = importCommon(payload, JceCommands.KEY_STORE_IMPORT_RSA_PRIVATE_KEY, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Public keys are stored without a password, so the reference is built from the alias alone.
     */
    public KeyReference keyImportRsaPublic(String alias, RSAPublicKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportRsaPublic(
		new PlainNamedKeyReference(alias), key, keyAlgorithm);
    }
    /**
     * Only access attributes and the public serialization of the reference are sent. The
     * no-public-import switch is checked after the payload is built and before the request, so
     * when the switch is on nothing reaches the device.
     */
    public KeyReference keyImportRsaPublic(KeyReference keyReference, RSAPublicKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException {
	Payload payload = new Payload();
	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());
	payload.add(new PayloadPart(PayloadTypes.MODULUS_BYTES,
		BigIntegerEncoding.encode(key.getModulus())));
	payload.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPublicExponent())));

	KeyReferenceSerialization.serializePublic(keyReference, payload);

        checkNoPublicKeyImport();

	Request req = new Request(this.session, JceCommands.KEY_STORE_IMPORT_RSA_PUBLIC_KEY, payload);

	Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Same payload and part order as the private RSA import; only the command differs, and it asks
     * the device to store a key pair.
     */
    public KeyReference keyImportRsaPair(KeyReference keyReference, RSAPrivateCrtKey key,
	    RSAPublicKey publicKey,
	    String keyAlgorithm
	    ) throws KeyStoreException {
	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	payload.add(new PayloadPart(PayloadTypes.MODULUS_BYTES,
		BigIntegerEncoding.encode(key.getModulus())));
	payload.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPublicExponent())));
	payload.add(new PayloadPart(PayloadTypes.PRIVATE_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPrivateExponent())));
	payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES,
		BigIntegerEncoding.encode(key.getPrimeP())));
	payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES,
		BigIntegerEncoding.encode(key.getPrimeQ())));
	payload.add(new PayloadPart(PayloadTypes.PRIVATE_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPrimeExponentP())));
	payload.add(new PayloadPart(PayloadTypes.PRIVATE_EXPONENT_BYTES,
		BigIntegerEncoding.encode(key.getPrimeExponentQ())));
	payload.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES,
		BigIntegerEncoding.encode(key.getCrtCoefficient())));

	KeyReferenceSerialization.serialize(keyReference, payload);

	final Response r = importCommon(payload, JceCommands.IMPORT_RSA_KEY_PAIR, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the DSA public import.
     */
    public KeyReference keyImportDsaPublic(String alias, DSAPublicKey key,
	    String keyAlgorithm,
	    char[] password) {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportDsaPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Each field is null-tolerant: a null key or parameters simply omits the matching parts, and
     * the device decides whether what remains is enough. The realAlgorithm hint may turn the
     * request into an X9.42 DH public import.
     */
    public KeyReference keyImportDsaPublic(KeyReference keyReference, DSAPublicKey key,
	    String keyAlgorithm
	    ) {
	BigInteger y = key == null ? null : key.getY();
	DSAParams parms = key == null ? null : key.getParams();
	BigInteger p = parms == null ? null : parms.getP();
	BigInteger q = parms == null ? null : parms.getQ();
	BigInteger g = parms == null ? null : parms.getG();
	Payload payload = new Payload();
	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());
	if(y != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(y)));
	}
	if(p != null) {
	    payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
	}
	if(q != null) {
	    payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
	}
	if(g != null) {
	    payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
	}

	KeyReferenceSerialization.serializePublic(keyReference, payload);

        checkNoPublicKeyImport();

	int cmd = JceCommands.IMPORT_DSA_PUBLIC_KEY;

    // a pending DH algorithm (consumed once) selects the X9.42 command
    String ra = realAlgorithm.get();
    // The hint is cleared before it is compared, so a non-DH value is also used up by this call.
    if(ra != null) {
        realAlgorithm.set(null);
        if(Algorithm.isEquivalent(ra, "DH")) {
            cmd = JceCommands.IMPORT_DH_X942_PUBLIC_KEY;
        }
    }

	Request req = new Request(this.session, cmd, payload);

	Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    public KeyReference keyImportDsaPrivate(String alias, DSAPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportDsaPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Builds x, p, q and g parts like the public form, but with full attributes and a full
     * reference serialization, and sends them through importCommon. The realAlgorithm hint may
     * select the X9.42 private command.
     */
    public KeyReference keyImportDsaPrivate(KeyReference keyReference, DSAPrivateKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException {

	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	BigInteger x = key == null ? null : key.getX();
	DSAParams parms = key == null ? null : key.getParams();
	BigInteger p = parms == null ? null : parms.getP();
	BigInteger q = parms == null ? null : parms.getQ();
	BigInteger g = parms == null ? null : parms.getG();
	if(x != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(x)));
	}
	if(p != null) {
	    payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
	}
	if(q != null) {
	    payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
	}
	if(g != null) {
	    payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	int cmd = JceCommands.IMPORT_DSA_PRIVATE_KEY;

    // a pending DH algorithm (consumed once) selects the X9.42 command
    String ra = realAlgorithm.get();
    if(ra != null) {
        realAlgorithm.set(null);
        if(Algorithm.isEquivalent(ra, "DH")) {
            cmd = JceCommands.IMPORT_DH_X942_PRIVATE_KEY;
        }
    }

	final Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Payload and hint handling are the same as the private DSA import; only the default key-pair
     * command and its X9.42 counterpart differ.
     */
    public KeyReference keyImportDsaPair(KeyReference keyReference, 
	    DSAPrivateKey key, DSAPublicKey publicKey,
	    String keyAlgorithm
	    ) throws KeyStoreException {

	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	BigInteger x = key == null ? null : key.getX();
	DSAParams parms = key == null ? null : key.getParams();
	BigInteger p = parms == null ? null : parms.getP();
	BigInteger q = parms == null ? null : parms.getQ();
	BigInteger g = parms == null ? null : parms.getG();
	if(x != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(x)));
	}
	if(p != null) {
	    payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
	}
	if(q != null) {
	    payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
	}
	if(g != null) {
	    payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	int cmd = JceCommands.IMPORT_DSA_KEY_PAIR;

    // a pending DH algorithm (consumed once) selects the X9.42 command
    String ra = realAlgorithm.get();
    if(ra != null) {
        realAlgorithm.set(null);
        if(Algorithm.isEquivalent(ra, "DH")) {
            cmd = JceCommands.IMPORT_DHX942_KEY_PAIR;
        }
    }

	Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the DH private import.
     */
    public KeyReference keyImportDhPrivate(String alias, DHPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws KeyStoreException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportDhPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * q exists only when the parameters are the X9.42 subclass. It both adds a SUB_PRIME_BYTES
     * part and selects the X9.42 command. Example: a plain DHParameterSpec with p and g sends x,
     * p, g under the plain DH command.
     */
    public KeyReference keyImportDhPrivate(KeyReference keyReference,
	    DHPrivateKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException {
	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	BigInteger x = key == null ? null : key.getX();
	DHParameterSpec parms = key == null ? null : key.getParams();
	BigInteger p = parms == null ? null : parms.getP();
	BigInteger g = parms == null ? null : parms.getG();
	BigInteger q = parms instanceof DHX942ParameterSpec ? ((DHX942ParameterSpec) parms).getQ() : null;
	if(x != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(x)));
	}
	if(p != null) {
	    payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
	}
	if(q != null) {
	    payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
	}
	if(g != null) {
	    payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	int cmd = q == null ? JceCommands.IMPORT_DH_PRIVATE_KEY : JceCommands.IMPORT_DH_X942_PRIVATE_KEY;

	final Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Same parts and command choice as the DH private import, using the key-pair commands.
     */
    public KeyReference keyImportDhPair(KeyReference keyReference,
	    DHPrivateKey key, DHPublicKey publicKey,
	    String keyAlgorithm
	    ) throws KeyStoreException {
	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	BigInteger x = key == null ? null : key.getX();
	DHParameterSpec parms = key == null ? null : key.getParams();
	BigInteger p = parms == null ? null : parms.getP();
	BigInteger g = parms == null ? null : parms.getG();
	BigInteger q = parms instanceof DHX942ParameterSpec ? ((DHX942ParameterSpec) parms).getQ() : null;
	if(x != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(x)));
	}
	if(p != null) {
	    payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
	}
	if(q != null) {
	    payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
	}
	if(g != null) {
	    payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	int cmd = q == null ? JceCommands.IMPORT_DH_KEY_PAIR : JceCommands.IMPORT_DHX942_KEY_PAIR;

	final Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the EC private import.
     */
    public KeyReference keyImportEcPrivate(String alias, ECPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws KeyStoreException, InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportEcPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Keys without a curve are refused. A curve that matches a known named curve is sent by id;
     * otherwise the explicit parameters are appended after the reference. The part order is curve
     * id, crypto currency, attributes, scalar, reference, explicit parameters, chain code. An
     * encoding error in the explicit parameters becomes an InvalidKeyException.
     */
    public KeyReference keyImportEcPrivate(KeyReference keyReference, ECPrivateKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException, InvalidKeyException {

	final BigInteger s = key == null ? null : key.getS();
	final byte[] sdata = s == null ? null : BigIntegerEncoding.encode(s);

	final ECParameterSpec parms = key == null ? null : key.getParams();

	final EllipticCurve curve = parms == null ? null : parms.getCurve();
	if(curve == null) {
	    throw new InvalidKeyException("can't import curveless key");
	}

	// try import by curve

	final String curvename = findCurveName(curve);

	final Payload payload = new Payload();

	if(curvename != null) {
	    payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
		    EccCurves.getConstant(curvename)));
	}

	// A thread- or process-wide crypto currency setting, when one is set, is passed along with the
	// key.
	final Integer cct = PrimusCryptoCurrencies.getCryptoCurrency();
	if(cct != null) {
	    payload.add(new PayloadPart(PayloadTypes.CRYPTO_CURRENCY, cct.intValue()));
	}

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	if(sdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, sdata));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	if(curvename == null) {
	    assert parms != null;
	    // add parms
	    try {
		PrimusKeyPairGeneratorSpi.addEcParameters(payload, parms);
	    } catch(IllegalArgumentException e) {
		throw new InvalidKeyException("EC key import: " + e, e);
	    }
	}

	// A child-key-derivation key adds its chain code; this path does not check the chain code for
	// null.
	if(key instanceof PrimusSpecs.CkdKeyWithChainCode) {
	    payload.add(new PayloadPart(PayloadTypes.CHAIN_CODE,
		    ((PrimusSpecs.CkdKeyWithChainCode) key).getChainCode()));
	}

	final Response r = importCommon(payload, JceCommands.IMPORT_EC_PRIVATE_KEY, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Same payload as the EC private import, sent with the key-pair command; the result depends
     * only on the private key argument.
     */
    public KeyReference keyImportEcPair(KeyReference keyReference,
	    ECPrivateKey key, ECPublicKey publicKey,
	    String keyAlgorithm
	    ) throws KeyStoreException, InvalidKeyException {

	final BigInteger s = key == null ? null : key.getS();
	final byte[] sdata = s == null ? null : BigIntegerEncoding.encode(s);

	final ECParameterSpec parms = key == null ? null : key.getParams();

	final EllipticCurve curve = parms == null ? null : parms.getCurve();
	if(curve == null) {
	    throw new InvalidKeyException("can't import curveless key");
	}

	// try import by curve

	final String curvename = findCurveName(curve);

	final Payload payload = new Payload();

	if(curvename != null) {
	    payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
		    EccCurves.getConstant(curvename)));
	}

	final Integer cct = PrimusCryptoCurrencies.getCryptoCurrency();
	if(cct != null) {
	    payload.add(new PayloadPart(PayloadTypes.CRYPTO_CURRENCY, cct.intValue()));
	}

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	if(sdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, sdata));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	if(curvename == null) {
	    assert parms != null;
	    // add parms
	    try {
		PrimusKeyPairGeneratorSpi.addEcParameters(payload, parms);
	    } catch(IllegalArgumentException e) {
		throw new InvalidKeyException("EC key import: " + e, e);
	    }
	}

	if(key instanceof PrimusSpecs.CkdKeyWithChainCode) {
	    payload.add(new PayloadPart(PayloadTypes.CHAIN_CODE,
		    ((PrimusSpecs.CkdKeyWithChainCode) key).getChainCode()));
	}

	final Response r = importCommon(payload, JceCommands.IMPORT_EC_KEY_PAIR, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the seed import.
     */
    public KeyReference keyImportEcSeed(String alias, PrimusSpecs.CkdSeedKey key,
	    String keyAlgorithm,
	    char[] password) throws KeyStoreException, InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportEcSeed(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * The curve name from the seed key picks the curve, and an EC name takes priority. A name
     * known only as an Ed curve switches both the curve id and the command to the Ed key-pair
     * import; a name known to neither is refused. The seed replaces key material in the payload.
     */
    public KeyReference keyImportEcSeed(KeyReference keyReference, PrimusSpecs.CkdSeedKey key,
	    String keyAlgorithm
	    ) throws KeyStoreException, InvalidKeyException {

	final String curvename = key.getECGenParameterSpec().getName();

	final byte[] seed = key.getSeed();

	int cur = EccCurves.getConstant(curvename);
	int cmd = JceCommands.IMPORT_EC_KEY_PAIR;
    
    // fall back to Ed curves when the name is no EC curve
	int cured = EdCurves.getConstant(curvename);
	// Example: a name known to EccCurves keeps the EC command even if EdCurves also knows it; a
	// name EccCurves does not know but EdCurves does selects the Ed command.
	if(cur == -1 && cured != -1) {
	    cur = cured;
	    cmd = JceCommands.IMPORT_ED25519_KEY_PAIR;
	}

	if(cur == -1) {
	    throw new InvalidKeyException("unknown curve " + curvename);
	}

	final Payload payload = new Payload();

	payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID, cur));

	final Integer cct = PrimusCryptoCurrencies.getCryptoCurrency();
	if(cct != null) {
	    payload.add(new PayloadPart(PayloadTypes.CRYPTO_CURRENCY, cct.intValue()));
	}

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	payload.add(new PayloadPart(PayloadTypes.KEY_SEED, seed));

	KeyReferenceSerialization.serialize(keyReference, payload);

	final Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the DH public import.
     */
    public KeyReference keyImportDhPublic(String alias, DHPublicKey key,
	    String keyAlgorithm,
	    char[] password) {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportDhPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Public DH counterpart of the private import. An X9.42 parameter subclass adds the subprime
     * and selects the X9.42 public command; null fields are left out.
     */
    public KeyReference keyImportDhPublic(KeyReference keyReference, DHPublicKey key,
	    String keyAlgorithm
	    ) {
	BigInteger y = key == null ? null : key.getY();
	DHParameterSpec parms = key == null ? null : key.getParams();
	BigInteger p = parms == null ? null : parms.getP();
	BigInteger g = parms == null ? null : parms.getG();
	BigInteger q = parms instanceof DHX942ParameterSpec ? ((DHX942ParameterSpec) parms).getQ() : null;
	Payload payload = new Payload();
	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());
	if(y != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, BigIntegerEncoding.encode(y)));
	}
	if(p != null) {
	    payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
	}
	if(q != null) {
	    payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_BYTES, BigIntegerEncoding.encode(q)));
	}
	if(g != null) {
	    payload.add(new PayloadPart(PayloadTypes.BASE_BYTES, BigIntegerEncoding.encode(g)));
	}

	KeyReferenceSerialization.serializePublic(keyReference, payload);

	checkNoPublicKeyImport();

	int cmd = q == null ? JceCommands.IMPORT_DH_PUBLIC_KEY : JceCommands.IMPORT_DH_X942_PUBLIC_KEY;
	Request req = new Request(this.session, cmd, payload);

	Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    public KeyReference keyImportEcPublic(String alias, ECPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportEcPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Sends the public point encoded by derifyECPoint. Unlike the private EC import, a known curve
     * goes as its name string in an EC_CURVE_DATA part, not as a numeric id. Unknown curves use
     * explicit parameters. A chain code is added only when the key has one. The transaction number
     * is not asserted on this path.
     */
    public KeyReference keyImportEcPublic(KeyReference keyReference, ECPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {

	final ECPoint w = key == null ? null : key.getW();
	final byte[] wdata = w == null ? null :
	    DSAHelper.derifyECPoint(w, new Key [] { key });

	final ECParameterSpec parms = key == null ? null : key.getParams();

	final EllipticCurve curve = parms == null ? null : parms.getCurve();
	if(curve == null) {
	    throw new InvalidKeyException("can't import curveless key");
	}

	// try import by curve

	final String curvename = findCurveName(curve);

	final Payload payload = new Payload();

	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());

	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, wdata));
	}
	if(curvename != null) {
	    payload.add(new PayloadPart(PayloadTypes.EC_CURVE_DATA, StringEncoding.encode(curvename)));
	}

	KeyReferenceSerialization.serializePublic(keyReference, payload);

	if(curvename == null) {
	    assert parms != null;
	    // add parms
	    try {
		PrimusKeyPairGeneratorSpi.addEcParameters(payload, parms);
	    } catch(IllegalArgumentException e) {
		throw new InvalidKeyException("EC key import: " + e, e);
	    }
	}

	// The chain code is checked for null here because public derivation keys may not carry one.
	if(key instanceof PrimusSpecs.CkdKeyWithChainCode) {
	    byte [] chaincode = ((PrimusSpecs.CkdKeyWithChainCode) key).getChainCode();
	    if(chaincode != null) {
		payload.add(new PayloadPart(PayloadTypes.CHAIN_CODE, chaincode));
	    }
	}

	// try import
	final Response r;
	    checkNoPublicKeyImport();
	    final Request req = new Request(this.session, JceCommands.IMPORT_EC_PUBLIC_KEY, payload);
	    r = this.broker.getResponseForRequest(req);

	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the Ed public import.
     */
    public KeyReference keyImportEdPublic(String alias, PrimusSpecs.EdPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportEdPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Maps a known OID to a curve id part: SHA-3 Ed25519, Ed448, X25519 or X448. A null or
     * unrecognised OID sends no curve id, which leaves the curve choice to the device. The chain
     * code is appended after the no-public-import check, and since that check only throws, the
     * order has no effect on the payload.
     */
    public KeyReference keyImportEdPublic(KeyReference keyReference, PrimusSpecs.EdPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {

	Payload payload = new Payload();

	final byte [] oid = key == null ? null : key.getOid();
	if(oid != null) {
	    if(Arrays.equals(oid, EdPublicKeyImpl.edsha3oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.ED25519SHA3));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.ed448oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.ED448));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.xoid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.X25519));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.x448oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.X448));
	    }
	}

	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());

	final byte[] wdata = key == null ? null : key.getRaw();
	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, wdata));
	}

	KeyReferenceSerialization.serializePublic(keyReference, payload);

	checkNoPublicKeyImport();

	if(key instanceof PrimusSpecs.EdCkdKeyWithChainCode) {
	    byte [] chaincode = ((PrimusSpecs.EdCkdKeyWithChainCode) key).getChainCode();
	    if(chaincode != null) {
		payload.add(new PayloadPart(PayloadTypes.CHAIN_CODE, chaincode));
	    }
	}

	final Request req = new Request(this.session,
		JceCommands.IMPORT_ED25519_PUBLIC_KEY, payload);

	final Response r = this.broker.getResponseForRequest(req);

	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Same OID mapping as the public import, but with full attributes and reference serialization,
     * and through importCommon. A derivation key's chain code is added without a null check.
     */
    public KeyReference keyImportEdPrivate(
	    KeyReference keyReference, PrimusSpecs.EdPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {

	Payload payload = new Payload();

	final byte [] oid = key == null ? null : key.getOid();
	if(oid != null) {
	    if(Arrays.equals(oid, EdPublicKeyImpl.edsha3oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.ED25519SHA3));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.ed448oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.ED448));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.xoid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.X25519));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.x448oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.X448));
	    }
	}

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	final byte[] wdata = key == null ? null : key.getRaw();
	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, wdata));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	if(key instanceof PrimusSpecs.EdCkdKeyWithChainCode) {
	    payload.add(new PayloadPart(PayloadTypes.CHAIN_CODE,
		    ((PrimusSpecs.EdCkdKeyWithChainCode) key).getChainCode()));
	}

	final Response r = importCommon(payload,
		JceCommands.IMPORT_ED25519_PRIVATE_KEY, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Same payload as the Ed private import, sent with the key-pair command.
     */
    public KeyReference keyImportEdPair(
	    KeyReference keyReference, PrimusSpecs.EdPrivateKey key,
	    PrimusSpecs.EdPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {

	Payload payload = new Payload();

	final byte [] oid = key == null ? null : key.getOid();
	if(oid != null) {
	    if(Arrays.equals(oid, EdPublicKeyImpl.edsha3oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.ED25519SHA3));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.ed448oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.ED448));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.xoid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.X25519));
	    } else if(Arrays.equals(oid, EdPublicKeyImpl.x448oid())) {
		payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID,
			EdCurves2.X448));
	    }
	}

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	final byte[] wdata = key == null ? null : key.getRaw();
	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, wdata));
	}

	KeyReferenceSerialization.serialize(keyReference, payload);

	if(key instanceof PrimusSpecs.EdCkdKeyWithChainCode) {
	    payload.add(new PayloadPart(PayloadTypes.CHAIN_CODE,
		    ((PrimusSpecs.EdCkdKeyWithChainCode) key).getChainCode()));
	}

	final Response r = importCommon(payload,
		JceCommands.IMPORT_ED25519_KEY_PAIR, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Sends only the raw public bytes with access attributes. There is no curve part, because the
     * command itself names Curve25519.
     */
    public KeyReference keyImportCurve25519Public(
	    KeyReference keyReference, PrimusSpecs.Curve25519PublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	Payload payload = new Payload();
	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());
	final byte[] wdata = key == null ? null : key.getRaw();
	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, wdata));
	}
	KeyReferenceSerialization.serializePublic(keyReference, payload);
	checkNoPublicKeyImport();
	final Request req = new Request(this.session,
		JceCommands.IMPORT_CURVE25519_PUBLIC_KEY, payload);
	final Response r = this.broker.getResponseForRequest(req);
	SpiHelper.checkStatus(r, new Object[] {keyReference});
	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
	return keyReference;
    }
    /**
     * Sends raw private bytes with full attributes through importCommon.
     */
    public KeyReference keyImportCurve25519Private(
	    KeyReference keyReference, PrimusSpecs.Curve25519PrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	final byte[] wdata = key == null ? null : key.getRaw();
	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, wdata));
	}
	KeyReferenceSerialization.serialize(keyReference, payload);
	final Response r = importCommon(payload,
		JceCommands.IMPORT_CURVE25519_PRIVATE_KEY, keyReference);
	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
	return keyReference;
    }
    /**
     * Same payload as the Curve25519 private import, sent with the key-pair command.
     */
    public KeyReference keyImportCurve25519Pair(
	    KeyReference keyReference, PrimusSpecs.Curve25519PrivateKey key,
	    PrimusSpecs.Curve25519PublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	Payload payload = new Payload();
	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	final byte[] wdata = key == null ? null : key.getRaw();
	if(wdata != null) {
	    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, wdata));
	}
	KeyReferenceSerialization.serialize(keyReference, payload);
	final Response r = importCommon(payload,
		JceCommands.IMPORT_CURVE25519_KEY_PAIR, keyReference);
	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
	return keyReference;
    }
    /**
     * Scans the known curve names in the order EccCurves lists them and returns the first whose
     * curve matches by ECHelper.equals; the generator, order and cofactor are not compared. Names
     * that cannot be turned into a spec are skipped, and null means no known curve matched.
     */
    public static String findCurveName(EllipticCurve curve) {
	for(String c : EccCurves.getCurves()) {
	    ECParameterSpec ecParameterSpec = ECHelper.toEcParameterSpec(c);
	    if(ecParameterSpec != null && ECHelper.equals(ecParameterSpec.getCurve(), curve)) {
		return c;
	    }
	}
	return null;
    }
    /**
     * Alias and password form the reference for the ISS public import.
     */
    public KeyReference keyImportIssPublic(String alias, PrimusSpecs.IssPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportIssPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Only the concrete ISS public implementation is accepted, because its raw bytes are needed.
     * Missing parameters fall back to a security value of 1. The key data part goes after the
     * serialized reference.
     */
    public KeyReference keyImportIssPublic(KeyReference keyReference, PrimusSpecs.IssPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	if(key == null) {
	    throw new InvalidKeyException("null key");
	}
	if(!(key instanceof IssPublicKeyImpl)) {
	    throw new InvalidKeyException("not a " + IssPublicKeyImpl.class.getName() + " key, but "
		    + key.getClass().getName());
	}
	IssPublicKeyImpl ikey = (IssPublicKeyImpl) key;
	byte [] data = ikey.getRaw();
	if(data == null) {
	    throw new InvalidKeyException("no data in key");
	}
	PrimusSpecs.IssParameters ikeyp = ikey.getParameters();
	int security = ikeyp == null ? 1 : ikeyp.getSecurity();// default
	Payload payload = new Payload();

	payload.add(new PayloadPart(PayloadTypes.KEY_SECURITY, security));

	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());

	KeyReferenceSerialization.serializePublic(keyReference, payload);
	payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));

        checkNoPublicKeyImport();

	Request req = new Request(session, JceCommands.IMPORT_ISS_PUBLIC_KEY, payload);

	Response r = broker.getResponseForRequest(req);
	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Alias and password form the reference for the ISS private import.
     */
    public KeyReference keyImportIssPrivate(String alias, PrimusSpecs.IssPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportIssPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Parameters are mandatory. Import parameters supply security, index and seed themselves;
     * plain parameters take index and seed from the key. The seed part is added after the
     * reference, and the configuration flag may swap in the key-pair command.
     */
    public KeyReference keyImportIssPrivate(KeyReference keyReference, PrimusSpecs.IssPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	if(key == null) {
	    throw new InvalidKeyException("null key");
	}
	PrimusSpecs.IssParameters ikeyp0 = key.getParameters();
	if(ikeyp0 == null) {
	    throw new InvalidKeyException("no parameters");
	}
	final int security;
	final int index;
	final byte[] seed;
	if(ikeyp0 instanceof PrimusSpecs.IssImportParameters) {
	    PrimusSpecs.IssImportParameters ikeyp = (PrimusSpecs.IssImportParameters) ikeyp0;
	    security = ikeyp.getSecurity();
	    index = ikeyp.getIndex();
	    seed = ikeyp.getSeed();
	} else {
	    security = ikeyp0.getSecurity();
	    index = key.getIndex();
	    seed = key.getSeed();
	}

	Payload payload = new Payload();

	payload.add(new PayloadPart(PayloadTypes.KEY_SECURITY, security));
	payload.add(new PayloadPart(PayloadTypes.KEY_INDEX, index));

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	KeyReferenceSerialization.serialize(keyReference, payload);

	payload.add(new PayloadPart(PayloadTypes.KEY_SEED, seed));

	int cmd = JceCommands.IMPORT_ISS_PRIVATE_KEY;

	if(useImportIssKeyPairInsteadOfImportIssPrivateKey) {
	    cmd = JceCommands.IMPORT_ISS_KEY_PAIR;
	}

	final Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    /**
     * Same parameter rules and payload as the ISS private import, always using the key-pair
     * command.
     */
    public KeyReference keyImportIssPair(KeyReference keyReference,
	    PrimusSpecs.IssPrivateKey key, PrimusSpecs.IssPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	if(key == null) {
	    throw new InvalidKeyException("null key");
	}
	PrimusSpecs.IssParameters ikeyp0 = key.getParameters();
	if(ikeyp0 == null) {
	    throw new InvalidKeyException("no parameters");
	}
	final int security;
	final int index;
	final byte[] seed;
	if(ikeyp0 instanceof PrimusSpecs.IssImportParameters) {
	    PrimusSpecs.IssImportParameters ikeyp = (PrimusSpecs.IssImportParameters) ikeyp0;
	    security = ikeyp.getSecurity();
	    index = ikeyp.getIndex();
	    seed = ikeyp.getSeed();
	} else {
	    security = ikeyp0.getSecurity();
	    index = key.getIndex();
	    seed = key.getSeed();
	}

	Payload payload = new Payload();

	payload.add(new PayloadPart(PayloadTypes.KEY_SECURITY, security));
	payload.add(new PayloadPart(PayloadTypes.KEY_INDEX, index));

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());
	KeyReferenceSerialization.serialize(keyReference, payload);

	payload.add(new PayloadPart(PayloadTypes.KEY_SEED, seed));

	final Response r = importCommon(payload, JceCommands.IMPORT_ISS_KEY_PAIR, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }

    /**
     * Alias and password form the reference for the BLS public import.
     */
    public KeyReference keyImportBlsPublic(String alias, PrimusSpecs.BlsPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportBlsPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Only the concrete BLS public implementation is accepted; its raw bytes are required and go
     * before the public serialization of the reference.
     */
    public KeyReference keyImportBlsPublic(KeyReference keyReference, PrimusSpecs.BlsPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	if(key == null) {
	    throw new InvalidKeyException("null key");
	}
	if(!(key instanceof BlsPublicKeyImpl)) {
	    throw new InvalidKeyException("not a " + BlsPublicKeyImpl.class.getName() + " key, but "
		    + key.getClass().getName());
	}
	BlsPublicKeyImpl bkey = (BlsPublicKeyImpl) key;
	byte [] data = bkey.getRaw();
	if(data == null) {
	    throw new InvalidKeyException("no data in key");
	}
	Payload payload = new Payload();

	KeyAttributes2.addAccessAttributesPublic(payload, keyReference, this.broker.getTransport());

        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));

	KeyReferenceSerialization.serializePublic(keyReference, payload);

        checkNoPublicKeyImport();

	Request req = new Request(session, JceCommands.IMPORT_BLS_PUBLIC_KEY, payload);

	Response r = broker.getResponseForRequest(req);
	SpiHelper.checkStatus(r, new Object[] {keyReference});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    
    /**
     * Screens the alias, then delegates the Dilithium public import together with the password.
     */
    public KeyReference keyImportDilPublic(String alias, PrimusSpecs.DilithiumPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportDilPublic(
    		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * The delegate builds and sends the request on the shared broker.
     */
    public KeyReference keyImportDilPublic(KeyReference keyReference, PrimusSpecs.DilithiumPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportDilPublic(keyReference, key, keyAlgorithm);
    }
    /**
     * Screens the alias, then delegates the Kyber public import together with the password.
     */
    public KeyReference keyImportKybPublic(String alias, PrimusSpecs.KyberPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportKybPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportKybPublic(KeyReference keyReference, PrimusSpecs.KyberPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportKybPublic(keyReference, key, keyAlgorithm);
    }
    /**
     * Screens the alias, then delegates the SphincsPlus public import together with the password.
     */
    public KeyReference keyImportSphPublic(String alias, PrimusSpecs.SphincsPlusPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportSphPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportSphPublic(KeyReference keyReference, PrimusSpecs.SphincsPlusPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportSphPublic(keyReference, key, keyAlgorithm);
    }
    /**
     * Screens the alias, then delegates the Lms public import together with the password.
     */
    public KeyReference keyImportLmsPublic(String alias, PrimusSpecs.LmsPublicKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportLmsPublic(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportLmsPublic(KeyReference keyReference, PrimusSpecs.LmsPublicKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportLmsPublic(keyReference, key, keyAlgorithm);
    }

    /**
     * Screens the alias, then delegates the Xmss public import together with the password.
     */
    public KeyReference keyImportXmssPublic(String alias, PrimusSpecs.XmssPublicKey key,
            String keyAlgorithm,
            char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return this.keyImportXmssPublic(
                new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }

    public KeyReference keyImportXmssPublic(KeyReference keyReference, PrimusSpecs.XmssPublicKey key,
            String keyAlgorithm
            ) throws InvalidKeyException {
        return kspd.keyImportXmssPublic(keyReference, key, keyAlgorithm);
    }

    /**
     * Alias and password form the reference for the BLS private import.
     */
    public KeyReference keyImportBlsPrivate(String alias, PrimusSpecs.BlsPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return this.keyImportBlsPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    /**
     * Sends the key bytes with full attributes. Unless configured otherwise, the key-pair command
     * is used instead of the private-key command.
     */
    public KeyReference keyImportBlsPrivate(KeyReference keyReference, PrimusSpecs.BlsPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	if(key == null) {
	    throw new InvalidKeyException("null key");
	}

	Payload payload = new Payload();

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key.getKey()));

	KeyReferenceSerialization.serialize(keyReference, payload);

	int cmd = JceCommands.IMPORT_BLS_PRIVATE_KEY;

	if(useImportBlsKeyPairInsteadOfImportBlsPrivateKey) {
	    cmd = JceCommands.IMPORT_BLS_KEY_PAIR;
	}

	final Response r = importCommon(payload, cmd, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    
    /**
     * Screens the alias, then delegates the Dilithium private import.
     */
    public KeyReference keyImportDilPrivate(String alias, PrimusSpecs.DilithiumPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportDilPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportDilPrivate(KeyReference keyReference, PrimusSpecs.DilithiumPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportDilPrivate(keyReference, key, keyAlgorithm);
    }
    /**
     * Screens the alias, then delegates the Kyber private import.
     */
    public KeyReference keyImportKybPrivate(String alias, PrimusSpecs.KyberPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportKybPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportKybPrivate(KeyReference keyReference, PrimusSpecs.KyberPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportKybPrivate(keyReference, key, keyAlgorithm);
    }
    /**
     * Screens the alias, then delegates the SphincsPlus private import.
     */
    public KeyReference keyImportSphPrivate(String alias, PrimusSpecs.SphincsPlusPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportSphPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportSphPrivate(KeyReference keyReference, PrimusSpecs.SphincsPlusPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportSphPrivate(keyReference, key, keyAlgorithm);
    }
    /**
     * Screens the alias, then delegates the Lms private import.
     */
    public KeyReference keyImportLmsPrivate(String alias, PrimusSpecs.LmsPrivateKey key,
	    String keyAlgorithm,
	    char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
    	return this.keyImportLmsPrivate(
		new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }
    public KeyReference keyImportLmsPrivate(KeyReference keyReference, PrimusSpecs.LmsPrivateKey key,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportLmsPrivate(keyReference, key, keyAlgorithm);
    }

    /**
     * Screens the alias, then delegates the Xmss private import.
     */
    public KeyReference keyImportXmssPrivate(String alias, PrimusSpecs.XmssPrivateKey key,
            String keyAlgorithm,
            char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return this.keyImportXmssPrivate(
                new PlainNamedKeyReference(alias, password), key, keyAlgorithm);
    }

    public KeyReference keyImportXmssPrivate(KeyReference keyReference, PrimusSpecs.XmssPrivateKey key,
                       String keyAlgorithm
                       ) throws InvalidKeyException {
        return kspd.keyImportXmssPrivate(keyReference, key, keyAlgorithm);
    }

    /**
     * Same payload as the BLS private import, always using the key-pair command.
     */
    public KeyReference keyImportBlsPair(KeyReference keyReference,
	    PrimusSpecs.BlsPrivateKey key, PrimusSpecs.BlsPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
	if(key == null) {
	    throw new InvalidKeyException("null key");
	}

	Payload payload = new Payload();

	KeyAttributes2.addAttributes(payload, keyReference, this.broker.getTransport());

	payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key.getKey()));

	KeyReferenceSerialization.serialize(keyReference, payload);

	final Response r = importCommon(payload, JceCommands.IMPORT_BLS_KEY_PAIR, keyReference);

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }
    
    /**
     * Pair imports for the post-quantum names pass both keys to the delegate unchanged.
     */
    public KeyReference keyImportDilPair(KeyReference keyReference,
	    PrimusSpecs.DilithiumPrivateKey key, PrimusSpecs.DilithiumPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportDilPair(keyReference, key, publicKey, keyAlgorithm);
    }
    public KeyReference keyImportKybPair(KeyReference keyReference,
	    PrimusSpecs.KyberPrivateKey key, PrimusSpecs.KyberPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportKybPair(keyReference, key, publicKey, keyAlgorithm);
    }
    public KeyReference keyImportSphPair(KeyReference keyReference,
	    PrimusSpecs.SphincsPlusPrivateKey key, PrimusSpecs.SphincsPlusPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportSphPair(keyReference, key, publicKey, keyAlgorithm);
    }
    public KeyReference keyImportLmsPair(KeyReference keyReference,
	    PrimusSpecs.LmsPrivateKey key, PrimusSpecs.LmsPublicKey publicKey,
	    String keyAlgorithm
	    ) throws InvalidKeyException {
    	return kspd.keyImportLmsPair(keyReference, key, publicKey, keyAlgorithm);
    }

    public KeyReference keyImportXmssPair(KeyReference keyReference,
            PrimusSpecs.XmssPrivateKey key, PrimusSpecs.XmssPublicKey publicKey,
            String keyAlgorithm
            ) throws InvalidKeyException {
        return kspd.keyImportXmssPair(keyReference, key, publicKey, keyAlgorithm);
    }

    /**
     * The shared sending step for most private and pair imports. It adds the caller's current
     * access only when imports with external key storage are supported, then lets the key pair
     * generator's common routine send with this transaction number and broker and check the
     * response.
     */
    public Response importCommon(Payload payload, int cmd, KeyReference keyReference) {

	PrimusAccess access = null;

	// pass the current access only when imports with external key storage are supported
	if(Eka.hasImportWithEkaSupport) {
	    access = PrimusAccess.getAccess();
	}

	return PrimusKeyPairGeneratorSpi.doCommon(payload, cmd, keyReference, 
	    access,
	    this.session, this.broker);
    }

    /**
     * Combines alias and password hash into a reference and asks the device for the address
     * derived from that key.
     */
    public byte[] getCryptoCurrencyAddress(String alias, byte[] passwordHash) {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return getCryptoCurrencyAddress(new PlainNamedKeyReference(alias, passwordHash));
    }
    /**
     * Uses the key pair generator's routine with this transaction number and broker.
     */
    public byte[] getCryptoCurrencyAddress(KeyReference keyReference) {
	return PrimusKeyPairGeneratorSpi.getCryptoCurrencyAddress(keyReference, this.session, this.broker);
    }

    /**
     * Stores certificate bytes with no extra key fields.
     */
    public void setCertificateRelatedBytesEntry(String alias, byte[] bytes) throws KeyStoreException {

	setCertificateRelatedBytesEntry(alias, bytes, (Object[]) null);
    }
    /**
     * Stores the entry and discards the resulting reference.
     */
    public void setCertificateRelatedBytesEntry(String alias, byte[] bytes,
	    Object ... fields) throws KeyStoreException {
	
	setCertificateRelatedBytesEntryX(alias, bytes, fields);
    }
    /**
     * fields is a flat list of name/value pairs. A name must match a payload type constant and a
     * value must be byte[] or null, and null values are skipped. Example: ISSUER, i, SUBJECT, null
     * adds only an issuer part, while three elements fail as an odd count. Communication failures
     * pass through unchanged; other provider exceptions become KeyStoreException.
     */
    public KeyReference setCertificateRelatedBytesEntryX(String alias, byte[] bytes,
	    Object ... fields) throws KeyStoreException {

	try {
	    final Payload keyFieldsPayload = new Payload();
            if(fields != null) {
                if((fields.length % 2) != 0) {
                    throw new IllegalArgumentException("odd number of fields: " + fields.length);
                }
                int i = 0;
                while (i < fields.length) {
                    final Object name  = fields[i++];
                    final Object value = fields[i++];
                    if(!(name instanceof String) || (value != null && !(value instanceof byte[]))) {
                        throw new IllegalArgumentException("fields: expected String/byte[] pairs");
                    }
                    final String n = (String) name;
                    final byte[] v = (byte[]) value;
                    final int c = PayloadTypes.getConstant(n);
                    if(c == -1) {
                        throw new IllegalArgumentException("unsupported key field " + n);
                    }
                    if(v != null) {
                        keyFieldsPayload.add(new PayloadPart(c, v));
                    }
                }
            }

	    return setObjectEntry(alias, bytes, PayloadTypes.CERTIFICATEDATA_BYTES,
		    JceCommands.KEY_STORE_ADD_CERTIFICATE, keyFieldsPayload);

	} catch(PrimusCommunicationException e) {
	    throw e;
	} catch(PrimusProviderException e) {
	    throw new KeyStoreException(e);
	}
    }
    /**
     * Stores an object with no extra key fields.
     */
    public KeyReference setObjectEntry(String alias,
	    byte[] bytes, int type, int cmd) throws KeyStoreException {
	return setObjectEntry(alias, bytes, type, cmd, (Payload) null);
    }
    /**
     * The alias is required and screened, and it is stored as a password-less plain reference.
     */
    public KeyReference setObjectEntry(String alias,
	    byte[] bytes, int type, int cmd, final Payload optionalKeyFieldsPayload) throws KeyStoreException {
	if(alias == null) {
	    throw new IllegalArgumentException("alias null");
	}
        PrimusKeyStoreSpi.checkRejectAliases(alias);
	return setObjectEntry(new PlainNamedKeyReference(alias), bytes, type, cmd, optionalKeyFieldsPayload);
    }
    /**
     * Stores an object under the given reference with no extra key fields.
     */
    public KeyReference setObjectEntry(KeyReference keyReference,
	    byte[] bytes, int type, int cmd) throws KeyStoreException {
	return setObjectEntry(keyReference, bytes, type, cmd, (Payload) null);
    }
    /**
     * Sizes up to the small chunk limit pass without asking the transport. Larger data is checked
     * against the transport's chunk limit and refused above it. Key fields may appear once per
     * type, and duplicates are refused. The payload order is attributes, public reference, object
     * id, the mandatory data part, issuer, subject, start and end dates, then any remaining fields
     * in the order they were given.
     */
    public KeyReference setObjectEntry(KeyReference keyReference,
	    byte[] bytes, int type, int cmd, final Payload optionalKeyFieldsPayload) throws KeyStoreException {

	if(keyReference == null) {
	    throw new IllegalArgumentException("key reference null");
	}

	if(bytes == null) {
	    throw new IllegalArgumentException("bytes null");
	}

	{
	    int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
	    int len = bytes.length;
	    if(len > smallSaneChunkSize) {
		int saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(this.broker.getTransport());
		if(len > saneChunkSize) {
		    throw new PrimusProviderException("too much data (exceeds " + saneChunkSize + ")");
		}
	    }
	}
	final Payload payload = new Payload();
	final Map<Integer, byte[]> keyFields = new LinkedHashMap<Integer, byte[]>();
	if(optionalKeyFieldsPayload != null) {
	    for(final PayloadPart pp : optionalKeyFieldsPayload.getParts()) {
		assert pp != null;
		final int t = pp.getType();
		final byte [] d = pp.getData();
		assert d != null;
		// put returns the earlier value for the same type, which shows that the caller supplied
		// that field twice.
		final byte [] o = keyFields.put(t, d);
		if(o != null) {
		    throw new IllegalArgumentException("fields: payload " +
			    PayloadTypes.getName(t) + ": more than once");
		}
	    }
	}

	if(certObjectsHaveAttributes && !PrimusKeyStoreSpi.externalKeysAsDataObjectsTest) {
	    KeyAttributes2.addAccessAttributes(payload, keyReference, this.broker.getTransport());
	}

	KeyReferenceSerialization.serializePublic(keyReference, payload);

	addKeyFieldPayloadDestructively(payload, keyFields, PayloadTypes.OBJECT_ID);

	payload.add(new PayloadPart(type, bytes)); // mandatory
	addKeyFieldPayloadDestructively(payload, keyFields, PayloadTypes.ISSUER);
	addKeyFieldPayloadDestructively(payload, keyFields, PayloadTypes.SUBJECT);
	addKeyFieldPayloadDestructively(payload, keyFields, PayloadTypes.START_DATE);
	addKeyFieldPayloadDestructively(payload, keyFields, PayloadTypes.END_DATE);
	// append the remaining fields in insertion order
	boolean done;
	// Each pass takes the first remaining field and removes it, until the map is empty. A fresh
	// iterator is needed each time because removing through the map invalidates an open iterator.
	// Example: leftovers A then B are added as A, then B.
	do {
	    done = true;
	    Iterator<Integer> iterator = keyFields.keySet().iterator();
	    if(iterator.hasNext()) {
		int t = iterator.next();
		done = false;
		addKeyFieldPayloadDestructively(payload, keyFields, t);
	    }
	} while(!done);

	final Request req = new Request(this.session, cmd, payload);

	final Response r = this.broker.getResponseForRequest(req);
	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {new AnnotationsFormatter("for", keyReference)});

	keyReference = ExternalKeyReferenceFactory.from(r, keyReference);

	ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

	return keyReference;
    }

    /**
     * Removing the field as it is added makes sure the final loop never sends it twice. A type of
     * -1 or a missing map or payload leaves everything unchanged.
     */
    private static Payload addKeyFieldPayloadDestructively(final Payload payload,
	    Map<Integer, byte[]> keyFields, int type) {
	if(payload == null || keyFields == null || type == -1) {
	    return payload;
	}
	byte[] d = keyFields.remove(type);
	if(d != null) {
	    payload.add(new PayloadPart(type, d));
	}
	return payload;
    }

    /**
     * Deletes only the certificate object for the alias.
     */
    public void deleteCert(String alias, byte[] passwordHash,
	    final Transport auxillaryTransport) throws KeyStoreException {
	deleteCertificateEntry(alias, passwordHash, auxillaryTransport);
    }

    /**
     * Uses the configured set of object kinds, which may include data objects.
     */
    public void deleteEntry(String alias, byte[] passwordHash, final Transport auxillaryTransport) throws KeyStoreException {
	deleteEntry(alias, passwordHash, auxillaryTransport, false);
    }

    /**
     * keysAndCertificatesOnly forces the two-command set even when the data-object switch is on.
     */
    public void deleteEntry(String alias, byte[] passwordHash, 
	    final Transport auxillaryTransport,
	    boolean keysAndCertificatesOnly) throws KeyStoreException {

	int [] types;

	if(deletionsIncludeDataObjects && !keysAndCertificatesOnly) {
	    types = new int [] { 
		    JceCommands.KEY_STORE_DELETE_KEYS,
		    JceCommands.KEY_STORE_DELETE_CERTIFICATE,
		    JceCommands.DELETE_DATA_OBJECT };
	} else {
	    types = new int [] { 
		    JceCommands.KEY_STORE_DELETE_KEYS,
		    JceCommands.KEY_STORE_DELETE_CERTIFICATE };
	}
	deleteEntry(alias, passwordHash, auxillaryTransport, types);
    }
    /**
     * Always tries keys, certificate and data object on this instance's broker, ignoring runtime
     * failures for each.
     */
    public void deleteEntryHard(String alias) {
	int [] types = { 
		JceCommands.KEY_STORE_DELETE_KEYS,
		JceCommands.KEY_STORE_DELETE_CERTIFICATE,
		JceCommands.DELETE_DATA_OBJECT };
	deleteEntryHard(alias, (Transport) null, types);
    }
    /**
     * Same as the one-argument form, with an auxiliary transport available for failover.
     */
    public void deleteEntryHard(String alias, Transport auxillaryTransport) {
	int [] types = { 
		JceCommands.KEY_STORE_DELETE_KEYS,
		JceCommands.KEY_STORE_DELETE_CERTIFICATE,
		JceCommands.DELETE_DATA_OBJECT };
	deleteEntryHard(alias, auxillaryTransport, types);
    }
    /**
     * Deletes only key objects for the alias.
     */
    public void deleteKeyEntry(String alias, byte[] passwordHash,
	    final Transport auxillaryTransport) throws KeyStoreException {
	deleteEntry(alias, passwordHash, auxillaryTransport, JceCommands.KEY_STORE_DELETE_KEYS);
    }
    /**
     * Deletes only the certificate object for the alias.
     */
    public void deleteCertificateEntry(String alias, byte[] passwordHash,
	    final Transport auxillaryTransport) throws KeyStoreException {
	deleteEntry(alias, passwordHash, auxillaryTransport, JceCommands.KEY_STORE_DELETE_CERTIFICATE);
    }
    /**
     * Deletes only the data object for the alias.
     */
    public void deleteDataObjectEntry(String alias, byte[] passwordHash,
	    final Transport auxillaryTransport) throws KeyStoreException {
	deleteEntry(alias, passwordHash, auxillaryTransport, JceCommands.DELETE_DATA_OBJECT);
    }
    /**
     * Wraps one command in a one-element set.
     */
    public void deleteEntry(String alias, byte[] passwordHash, 
	    final Transport auxillaryTransport,
	    int type) throws KeyStoreException {

	deleteEntry(alias, passwordHash, auxillaryTransport,
		new int [] { type });
    }

    /**
     * Sends one delete per command and adds up the deleted counts. Not-found statuses are
     * collected as suppressed on a prepared not-found exception, which is thrown only if nothing
     * at all was deleted. Example: keys delete 1 and the certificate is not found, so the total is
     * 1 and the method returns normally. Communication failures propagate at once, and other
     * provider failures become KeyStoreException.
     */
    public void deleteEntry(String alias, byte[] passwordHash, 
	    final Transport auxillaryTransport,
	    int [] types) throws KeyStoreException {

	final List<KeyStoreAliasInfo> aliasInfos =
	    primusKeyStoreSpi == null ? null : primusKeyStoreSpi.getAliasInfos(alias);

	final KeyStoreException f = new KeyStoreException("delete failed: " + alias +
		" not found", new NotFoundException(alias));
	int numberDeleted = 0;
	for(final int type : types) {
	    try {
		// skip object kinds that are known not to exist under this alias
		if(checkExistenceBeforeDeletion && this.primusKeyStoreSpi != null) {
		    final int[] keytypes;
		    if(type == JceCommands.KEY_STORE_DELETE_KEYS) {
			keytypes = KeyTypes.keyTypesKeys();
		    } else if(type == JceCommands.KEY_STORE_DELETE_CERTIFICATE) {
			keytypes = KeyTypes.keyTypesCertificate();
		    } else if(type == JceCommands.DELETE_DATA_OBJECT) {
			keytypes = KeyTypes.keyTypesDataObject();
		    } else {
			// Only the three delete commands are expected here; any other value stops the loop
			// with an unchecked exception.
			throw new IllegalStateException();
		    }
		    // When the alias metadata shows none of the kind's object types, the command is
		    // skipped and adds nothing to the count.
		    if(!KeyStoreMetaCache.contains(aliasInfos, keytypes)) {
			continue;
		    }
		}

		numberDeleted += deleteEntry(alias, type, 
			passwordHash, auxillaryTransport);

	    } catch(PrimusCommunicationException e) {
		throw e;
	    } catch(SpiException e) {
		if(SpiHelper.isStatusNotFound(e)) {
		    if(throwDirectlyWithCheckedDeletion &&
			    checkExistenceBeforeDeletion &&
			    this.primusKeyStoreSpi != null) {
			// With the existence check active, a not-found contradicts the cached metadata, so it
			// is thrown at once instead of being collected.
			throw e;
		    }
		    AddSuppressed.addSuppressed(f, e);
		} else {
		    throw e;
		}
	    } catch(PrimusProviderException e) {
		throw new KeyStoreException(e);
	    }
	}
	if(numberDeleted == 0) {
	    throw f;
	}
	return;
    }
    
    /**
     * Sends every command in turn and ignores runtime failures for each, so a missing object or a
     * broken request for one kind does not stop the others. It returns nothing and never reports a
     * failure.
     */
    public void deleteEntryHard(String alias, 
	    final Transport auxillaryTransport,
	    int [] types) {
	for(final int type : types) {
	    try {
		deleteEntryHard(alias, type, auxillaryTransport);
	    } catch(RuntimeException e) {
		// ignore
	    }
	}
	return;
    }
    
    /**
     * Builds a password-less reference from the alias and returns the deleted count; the password
     * hash is not forwarded.
     */
    @Deprecated
    private int deleteEntry(String alias, 
	    final int cmd, final byte[] passwordHash, 
	    final Transport auxillaryTransport) {
	return deleteEntry(new PlainNamedKeyReference(alias), cmd, auxillaryTransport);
    }
    /**
     * Builds a password-less reference from the alias for a delete whose failures the caller
     * ignores.
     */
    private void deleteEntryHard(String alias, 
	    final int cmd, final Transport auxillaryTransport) {
	deleteEntryHard(new PlainNamedKeyReference(alias), cmd, auxillaryTransport);
    }
    /**
     * Requires a name, then sends through this broker, or through a broker for the auxiliary
     * transport when this one is disposed or disconnected. The response must carry a
     * KEYCOUNT_INT32 part, which becomes the returned count, and a count of zero is returned, not
     * thrown.
     */
    private int deleteEntry(NamedKeyReference keyReference, 
	    final int cmd, final Transport auxillaryTransport) {
	assert cmd == JceCommands.KEY_STORE_DELETE_KEYS ||
		cmd == JceCommands.KEY_STORE_DELETE_CERTIFICATE ||
		cmd == JceCommands.DELETE_DATA_OBJECT;

	if(keyReference == null || keyReference.getName() == null) {
	    throw new IllegalArgumentException("alias (key name / certificate name) null");
	}
	final Payload payload = new Payload();

	KeyReferenceSerialization.serializePublic(keyReference, payload);

	final Request req = new Request(this.session, cmd, payload);

	final RequestBroker bro;
	{
	    RequestBroker b = this.broker;
	    assert b != null;
	    // try failover
	    if(auxillaryTransport != null && (b.isDisposed() || !b.getTransport().isConnected())) {
		b = RequestBroker.getBroker(auxillaryTransport);
		assert b != null;
	    }
	    bro = b;
	}

	final Response r = bro.getResponseForRequest(req);

	assert r.getHsmTransactionId() == this.session;
	SpiHelper.checkStatus(r, new Object[] {new AnnotationsFormatter("for", keyReference)});

	final PayloadPart numberPart = r.getPayload().find(PayloadTypes.KEYCOUNT_INT32);
	if(numberPart == null) {
	    throw new ResponseException("expected data not found");
	}
	assert numberPart.getLength() == 4;
	final int numberDeleted = numberPart.getInt();
	return numberDeleted;
    }
    /**
     * Same failover as the counted delete but without the name check or count parsing; the status
     * check alone decides whether the call throws.
     */
    private void deleteEntryHard(NamedKeyReference keyReference, 
	    final int cmd, final Transport auxillaryTransport) {
	final Payload payload = new Payload();

	KeyReferenceSerialization.serializePublic(keyReference, payload);

	final Request req = new Request(this.session, cmd, payload);

	final RequestBroker bro;
	{
	    RequestBroker b = this.broker;
	    assert b != null;
	    // try failover
	    if(auxillaryTransport != null && (b.isDisposed() || !b.getTransport().isConnected())) {
		b = RequestBroker.getBroker(auxillaryTransport);
		assert b != null;
	    }
	    bro = b;
	}

	final Response r = bro.getResponseForRequest(req);
	SpiHelper.checkStatus(r, new Object[] {new AnnotationsFormatter("for", keyReference)});

	return;
    }
    
    /**
     * Null-aware array comparison used for the same-label rename check: two nulls are equal, and
     * one null is not.
     */
    private static boolean equals(byte [] a, byte [] b) {
	if(a == b) {
	    return true;
	}
	if(a == null || b == null) {
	    return false;
	}
	return Arrays.equals(a, b);
    }

    /**
     * Shared guard for the public import paths. With the switch on it throws a provider exception
     * whose message is the switch's name.
     */
    public static void checkNoPublicKeyImport() {
        if(noPublicKeyImport) {
            throw new PrimusProviderException("noPublicKeyImport");
        }
    }
    
    /**
     * The RSA public export shares the key material path, including its null for not-found.
     */
    private Key exportRsaPublicKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException, UnrecoverableKeyException {
    	    
    	    return getPublicKeyMaterialRSA(keyReference);
    }
    /**
     * The DSA public export shares the key material path, including its null for not-found.
     */
    private Key exportDsaPublicKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException, UnrecoverableKeyException {
    	    
    	    return getPublicKeyMaterialDSA(keyReference);
    }
    /**
     * The DH public export shares the key material path, including its null for not-found.
     */
    private Key exportDhPublicKey(KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException, UnrecoverableKeyException {
    	    
    	    return getPublicKeyMaterialDH(keyReference);
    }
    /**
     * Reads the public point and its curve parameters in one call, with the parameters returned
     * through a one-element array. The key factory builds the public key. A not-found status is
     * not caught here, so it reaches the EC/Ed fallback in the caller.
     */
    private Key exportEcPublicKey(final KeyReference keyReference, String algorithm)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
    	    
    	final ECParameterSpec[] parameterSpec = new ECParameterSpec[1];

    	final ECPoint w = PrimusKeyPairGeneratorSpi.getECPublicKeyMaterialW(
    		keyReference, null, parameterSpec, 
    		this.session, this.broker);

    	return SunObjects.getKeyFactoryInstance("EC").
    	generatePublic(
    		new ECPublicKeySpec(w, parameterSpec[0]));
    }
    
}
