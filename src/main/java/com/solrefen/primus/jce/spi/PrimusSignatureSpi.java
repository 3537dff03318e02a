/*
 * Implements a JCA signature engine that signs and verifies through a RequestBroker session: each
 * step is turned into a Request payload, and the response status or data becomes the JCA result.
 * There are two modes. Streaming mode sends an INIT request at init, UPDATE chunks on each update
 * and a final SIGN or VERIFY_FINAL request. Combo mode keeps the keys and data locally, may
 * prehash them, and sends a single SIGNATURE_COMBO, EKA_SIGN or SINGLE_VERIFY request at the end.
 * Failures are kept in badStateException and thrown again by later calls. Static helpers convert
 * signature encodings, encode derivation chains, look up algorithm constants and pick
 * authorizations.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusApprovalToken;
import com.solrefen.primus.jce.PrimusAuthorization;
import com.solrefen.primus.jce.PrimusAuthorizationException;
import com.solrefen.primus.jce.PrimusAuthorizationExpiredException;
import com.solrefen.primus.jce.PrimusAuthorizationInsufficientException;
import com.solrefen.primus.jce.PrimusAuthorizationPreValidException;
import com.solrefen.primus.jce.PrimusCommunicationException;
import com.solrefen.primus.jce.PrimusEncoding;
import com.solrefen.primus.jce.PrimusKeyFields;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSignature;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.PrimusTimeoutException;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.pqc.SignatureAlgorithmsPqc;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.BytesBucket;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.session.SessionCleanup;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spec.AlgorithmParameters2;
import com.solrefen.primus.jce.spi0.AuthorizationException;
import com.solrefen.primus.jce.spi0.DuplicateEntryException;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.OperationsState;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SpiOperationsState;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.DeterministicSignature;
import com.solrefen.primus.jce.spi2.ECHelper;
import com.solrefen.primus.jce.spi2.Eka;
import com.solrefen.primus.jce.spi2.HsmMethods2;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.spi2.KeyStoreMetaCache;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.spi2.SignatureAlgorithms;
import com.solrefen.primus.jce.spi2.SignatureAlgorithmsX;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.io.Closeable;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class PrimusSignatureSpi extends SignatureSpi implements Closeable {

    /**
     * Counters shared by all instances: named events plus min and max timings recorded after each
     * successful step.
     */
    private static final Statistics stats = Statistics.get(PrimusSignatureSpi.class);
    /**
     * When true, the finally blocks of engineSign and engineVerify drop any stored bad-state
     * exception, so one failed operation does not poison the next init.
     */
    private static final boolean signVerifyClearsBadState = PrimusJceConfiguration.getBooleanProperty("signVerifyClearsBadStateException", true);
    /**
     * When true, engineUpdate on an instance whose init did not succeed, or whose last sign or
     * verify already ended, fails with an IllegalStateException wrapped in
     * PrimusProviderException.
     */
    private static final boolean testBadStateUpdateAfterSignBugWorkaround = PrimusJceConfiguration.getBooleanProperty("testBadStateUpdateAfterSignBugWorkaround", true);
    /**
     * Same check as above, but applied in engineSign and engineVerify.
     */
    private static final boolean testBadStateUninitializedSignBugWorkaround = PrimusJceConfiguration.getBooleanProperty("testBadStateUninitializedSignBugWorkaround", true);
    /**
     * When true, a signature that preprocessSignature cannot parse makes engineVerify throw
     * SignatureException; when false, verification returns false.
     */
    private static final boolean throwOnBadDerSignatureFormat = PrimusJceConfiguration.getBooleanProperty("throwOnBadDerSignatureFormat", false);
    /**
     * When true, unexpected verify statuses are logged at notice level and give false instead of
     * being thrown.
     */
    private static final boolean suppressThrowOnVerify = PrimusJceConfiguration.getBooleanProperty("suppressThrowOnVerify", false);

    /**
     * Enables checkForReinit, which finishes a streaming operation still open on the server before
     * a new init or on close.
     */
    static final boolean checkCryptoPrimitiveForReinit = PrimusJceConfiguration.getBooleanProperty("checkCryptoPrimitiveForReinit", true);
    /**
     * Defaults to the reinit flag; when true, runtime exceptions raised while finishing the old
     * operation are counted but not thrown.
     */
    static final boolean suppressExceptionsWithCheckForReinit = PrimusJceConfiguration.getBooleanProperty("suppressExceptionsWithCheckForReinit", checkCryptoPrimitiveForReinit);
    /**
     * Decides whether each instance registers a SessionCleanup for itself; see sessionCleanup
     * below.
     */
    static final boolean checkCryptoPrimitiveInitializationOnFinalize = PrimusJceConfiguration.getBooleanProperty("checkCryptoPrimitiveInitializationOnFinalize", checkCryptoPrimitiveForReinit);

    /**
     * Read by encodeDerivationChain: true sends the chain as one DERIVATION_STRING part, false
     * sends one KEY_INDEX part per path element.
     */
    public static final boolean inKeyDerivationUseDerivationString = PrimusJceConfiguration.getBooleanProperty("inKeyDerivationUseDerivationString", false);
    /**
     * When true, initVerify imports a public key that is not a Primus key into the keystore before
     * using it.
     */
    public static final boolean adhocPublicKeyImport = PrimusJceConfiguration.getBooleanProperty("adhocPublicKeyImport", false);

    private static final boolean lowSsignaturesDefault = true;
    /**
     * When true, postprocessSignature normalises DSA-family signatures made with an EC key to
     * their low-S form.
     */
    private static final boolean lowSsignatures = PrimusJceConfiguration.getBooleanProperty("lowSsignatures", lowSsignaturesDefault);

    private static final boolean sendDerifiedSignatureDefault = false;
    /**
     * When false, preprocessSignature converts DER signatures for DSA-family algorithms to their
     * underived form before they are sent.
     */
    private static final boolean sendDerifiedSignature = PrimusJceConfiguration.getBooleanProperty("sendDerifiedSignature", sendDerifiedSignatureDefault);

    private static final boolean acceptUnderifiedSignaturesDefault = true;
    /**
     * Chooses the lenient DSAHelper.optionallyUnderifyRS (true) or the strict DSAHelper.underifyRS
     * (false) for incoming DSA-family signatures.
     */
    private static final boolean acceptUnderifiedSignatures = PrimusJceConfiguration.getBooleanProperty("acceptUnderifiedSignatures", acceptUnderifiedSignaturesDefault);

    private static final boolean pssParameterSpecOverridesAllDefault = true;
    /**
     * When true, a PSSParameterSpec sets effectiveAlgorithm2 for every algorithm name, not only
     * RSASSA-PSS. checkSignatureAlgorithmForRsaSsaPss then uses that name for non-PSS constants as
     * well.
     */
    private static final boolean pssParameterSpecOverridesAll = PrimusJceConfiguration.getBooleanProperty("pssParameterSpecOverridesAll", pssParameterSpecOverridesAllDefault);

    /**
     * Allows a PSS salt length that differs from the digest length. The salt length is then sent
     * as a SALT_LEN part.
     */
    private static final boolean supportPssSaltLengthDifferentFromDigestsOutputLength = PrimusJceConfiguration.getBooleanProperty("supportPssSaltLengthDifferentFromDigestsOutputLength", true);
    /**
     * When true, a deterministic signer that switches to local prehashing for DSA or ECDSA also
     * sets deterministicnone. signCombo then uses the NONE-prefixed name.
     */
    private static final boolean handleDeterministicImplicitPrehash = PrimusJceConfiguration.getBooleanProperty("handleDeterministicImplicitPrehash", true);

    private static final boolean consumeAuthorizationsDefault = true;
    /**
     * Chooses whether authorizations are consumed (true) or only looked up (false); see
     * findOrConsumeAuthorization.
     */
    private static final boolean consumeAuthorizations = PrimusJceConfiguration.getBooleanProperty("consumeAuthorizations", consumeAuthorizationsDefault);

    private static final boolean keyTypePrecedenceOverAuthorizationsDefault = true;
    /**
     * When true, adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings lets
     * the key type decide whether an authorization is used.
     */
    private static final boolean keyTypePrecedenceOverAuthorizations = PrimusJceConfiguration.getBooleanProperty("keyTypePrecedenceOverAuthorizations", keyTypePrecedenceOverAuthorizationsDefault);

    private static final boolean cutLmsSignaturePrefixDefault = true;

    /**
     * Evaluated on every call rather than cached at class load like the other flags. Both
     * postprocessSignature and preprocessSignature read it for Lms names.
     */
    private static final boolean cutLmsSignaturePrefix() {
        return PrimusJceConfiguration.getBooleanProperty("cutLmsSignaturePrefix", cutLmsSignaturePrefixDefault);
    }

    private static final boolean dilithiumInternalDefault = false;
    /**
     * Per-instance switch; when false, Dilithium and SphincsPlus keys with a matching PQC mode get
     * two zero bytes fed in right after init.
     */
    private final boolean dilithiumInternal = PrimusJceConfiguration.getBooleanProperty("dilithiumInternal", dilithiumInternalDefault);
    /**
     * Set by the constructor from the raw algorithm name: true for names starting with Dilithium
     * or SphincsPlus.
     */
    private final boolean isDilithiumInternalUsecase;

    /**
     * Requested algorithm with the deterministic marker and any leading NONE of a deterministic
     * NONE name removed. It is the name used for constant lookup unless an effective name
     * overrides it.
     */
    private final String algorithm;
    /**
     * NONE variant chosen by update when data is prehashed locally, e.g. NONEwithECDSA. Each init
     * resets it, and a failed prehash attempt clears it.
     */
    private String effectiveAlgorithm = null;
    /**
     * RSA-PSS name derived from the digest of the last PSSParameterSpec, e.g. SHA-256 gives
     * SHA256withRSA/PSS. Only engineSetParameter changes it; init leaves it as it is.
     */
    private String effectiveAlgorithm2 = null;
    private boolean deterministic; // deterministic signature mode
    private boolean deterministicnone = false; // deterministic signature mode, and NONE...
    private final boolean deterministicnoneInitial; // deterministicnone as set by the constructor
    /**
     * Direction of the current operation plus the unwrapped key for it. preprocess, postprocess
     * and the DSA Q-size check read these.
     */
    private boolean verify;
    private PublicKey pubKey = null;
    private PrivateKey privKey = null;
    /**
     * Set once an init succeeds and cleared when sign or verify ends. The uninitialized checks and
     * checkForReinit read it.
     */
    private boolean initialized = false;
    /**
     * Set only after a streaming INIT request succeeded. This keeps checkForReinit from finishing
     * an operation that was never opened on the server, such as a combo-mode one.
     */
    private boolean effectivelyInitialized = false;
    /**
     * Ed context from EdContextParameterSpec. Init clears it, so it must be set after init. It is
     * sent with the combo request and cleared when sign or verify ends.
     */
    private byte[] ed_context = null;
    /**
     * PSS salt length to send when it differs from the digest length; -1 means none.
     * checkSupportedPSSParameterSpecs sets it and each init resets it.
     */
    private int nonstandardSaltLength = -1;
    /**
     * aux_dat is caller-supplied random data sent as IV_DATA_BYTES with a combo sign. aux_dat_out
     * is the IV_DATA_BYTES returned by the last sign, and engineGetParameters exposes it.
     */
    private byte[] aux_dat = null;
    private byte[] aux_dat_out = null;
    /**
     * Last spec passed to engineSetParameter. engineGetParameters returns it in preference to
     * aux_dat_out, and each init clears it.
     */
    private AlgorithmParameterSpec lastSetParameterAlgorithmParameterSpec = null;
    /**
     * Provider of the last Signature service SpiHelper looked up, or null. It is handed to
     * AlgorithmParameters2.
     */
    private final Provider provider;

    /**
     * Broker over the process-wide shared transport; every request of this instance goes through
     * it.
     */
    private final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
    /**
     * Session whose id tags every request. It is replaced on each init when
     * SpiHelper.doNewSessionOnInit is set.
     */
    private volatile SessionObject sessionObject = SpiHelper.newsessionObject();

    private void donewsession() {
        sessionObject = SpiHelper.newsessionObject();
    }

    private final boolean initialComboModeDefault = true;
    /**
     * initialComboMode is the configured starting mode. doComboMode is the mode in effect now, and
     * update clears it when the data no longer fits.
     */
    private final boolean initialComboMode = PrimusJceConfiguration.getBooleanProperty("SignComboMode", initialComboModeDefault);
    boolean doComboMode = initialComboMode;
    /**
     * When true, each init restores doComboMode to its configured value before the per-algorithm
     * checks. Init turns it on for EC, Ed, ISS and BLS names.
     */
    private boolean resettableComboMode = PrimusJceConfiguration.getBooleanProperty("SignComboModeResettable", false);

    private final boolean prehashLargeSignDataDefault = false;
    /**
     * When true, combo data that grows past the chunk size is hashed locally instead of switching
     * to streaming mode.
     */
    private boolean prehashLargeSignData = PrimusJceConfiguration.getBooleanProperty("prehashLargeSignData", prehashLargeSignDataDefault);
    /**
     * When set, a DSA key's Q bit length caps the digest size allowed for local prehashing.
     */
    private final boolean bug3063compatibility = PrimusJceConfiguration.getBooleanProperty("bug3063compatibility", false);
    /**
     * When true, a local digest supplied by this provider itself makes the prehash attempt fall
     * back.
     */
    private boolean dontPrehashWithPrimus = PrimusJceConfiguration.getBooleanProperty("dontPrehashWithPrimus", true);

    private final boolean prehashAllSignDataDefault = false;
    /**
     * When true, all combo-mode data is hashed locally, whatever its size.
     */
    private boolean prehashAllSignData = PrimusJceConfiguration.getBooleanProperty("prehashAllSignData", prehashAllSignDataDefault);

    /**
     * When no PSS spec was set, generic RSASSA-PSS names resolve to these SHA-256 defaults. If the
     * flag is false, they throw instead.
     */
    private final boolean haveDefaultHashForRsaSsaPss = PrimusJceConfiguration.getBooleanProperty("haveDefaultHashForRsaSsaPss", true);
    private static final String defaultHashForRsaSsaPss = "SHA256withRSA/PSS";
    private static final String defaultHashForNoneRsaSsaPss = "NONESHA256withRSA/PSS";

    /**
     * Combo-mode state captured at init and consumed by signCombo or verifyCombo, which clear it
     * in finally. The outer keys keep the CKD wrapper, while privateKey and publicKey hold its
     * base key.
     */
    private KeyReference keyReference = null;
    private PrivateKey privateKey = null;
    private PrivateKey outerPrivateKey = null;
    private PublicKey publicKey = null;
    private PublicKey outerPublicKey = null;
    /**
     * Combo-mode data buffer; it is replaced, not mutated, on each append.
     */
    private BytesBucket updates = BytesBucket.EMPTY;
    /**
     * Local digest for prehashed data. Once it is non-null, every update goes straight into it.
     */
    private MessageDigest prehash = null;
    /**
     * Keystore on the broker's transport, used only for the ad hoc public key import.
     */
    private final PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(broker.getTransport());
    /**
     * With postponing, init and update failures are stored and thrown by the next update, sign or
     * verify. With translating, they are wrapped in the standard JCA exception of that step.
     */
    private final boolean shouldPostponeExceptions = SpiHelper.shouldPostponeExceptions();
    private final boolean shouldTranslateExceptions = SpiHelper.shouldTranslateExceptions();
    /**
     * First provider failure of the current operation; every later update, sign or verify throws a
     * copy of it.
     */
    private PrimusProviderException badStateException = null;
    /**
     * Tracks whether a streaming operation is open: marked in at a streaming init, and marked out
     * on failure and when sign or verify ends.
     */
    private final OperationsState operationsState = new SpiOperationsState(broker);
    /**
     * Request that opened the streaming operation. UPDATE and final requests carry it as their
     * annotation.
     */
    private volatile Request continuationOf = null;

    /**
     * Created only when the finalize-time check is on, and registered with this instance.
     */
    private SessionCleanup sessionCleanup = checkCryptoPrimitiveInitializationOnFinalize ? new SessionCleanup(this) : null;

    public PrimusSignatureSpi() {
        // The no-argument constructor takes the algorithm name from SpiHelper's last Signature
        // lookup.
        this(SpiHelper.getLastAlgorithm("Signature"));
    }

    /**
     * A name of the form NONE plus a deterministic algorithm keeps only the non-deterministic
     * name, without NONE, and sets both deterministic flags. Any other name is reduced to its
     * non-deterministic form, and DeterministicSignature decides the deterministic flag.
     */
    protected PrimusSignatureSpi(String algorithm) {
        stats.event("PrimusSignatureSpi");
        String n = "NONE";
        String a;
        if (Algorithm.startsEquivalent(algorithm, n) && DeterministicSignature.isDeterministicAlgorithm((a = algorithm.substring(n.length())))) {
            this.algorithm = DeterministicSignature.undeterministicNameOf(a);
            deterministic = true;
            deterministicnone = true;
        } else {
            this.algorithm = DeterministicSignature.undeterministicNameOf(algorithm);
            deterministic = DeterministicSignature.shouldDoDeterministicSignatures(algorithm);
        }
        // Saved so that engineInitSign can undo a deterministicnone switch made by an earlier
        // prehash.
        deterministicnoneInitial = deterministicnone;

        isDilithiumInternalUsecase = Algorithm.startsEquivalent(algorithm, "Dilithium") || Algorithm.startsEquivalent(algorithm, "SphincsPlus");

        Provider.Service s = SpiHelper.getLastService("Signature");
        provider = s == null ? null : s.getProvider();
    }

    /**
     * Starts a verification. It finishes any open operation, clears bad state, resets
     * per-operation parameters and runs initVerify. NoSuchAlgorithmException becomes
     * InvalidKeyException, and provider failures follow the postpone and translate settings.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        stats.event("engineInitVerify");
        long start = System.currentTimeMillis();
        checkForReinit();

        badStateException = null;

        try {
            if(resettableComboMode) {
                doComboMode = initialComboMode;
            }

            // effectiveAlgorithm2 is not reset here, so a PSS digest set before init still applies
            // to this operation.
            effectiveAlgorithm = null;
            lastSetParameterAlgorithmParameterSpec = null;
            nonstandardSaltLength = -1;
            ed_context = null;

            try {
                initVerify(publicKey);
                initialized = true;
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }

            long took = System.currentTimeMillis() - start;
            stats.min("engineInitVerify-took-millis-min", took);
            stats.max("engineInitVerify-took-millis-max", took);

            // When dilithiumInternal is off and the key's PQC_MODE value, hex-encoded, has 22
            // characters, starts with the fixed prefix and does not end in '0', two zero bytes are
            // fed through engineUpdate. They therefore come before any caller data.
            if(isDilithiumInternalUsecase && !dilithiumInternal) {
                String oid = PrimusEncoding.hexEncode(PrimusKeyFields.getSharedKeyValue(publicKey, PrimusKeyFields.PQC_MODE));
                if(oid != null && oid.length() == 22 &&  oid.startsWith("060960864801650304031")) {
                    char l = oid.charAt(21);
                    if (l != '0') {
                        try {
                            engineUpdate(new byte[2]);
                        } catch (SignatureException e) {
                            throw new PrimusProviderException(e);
                        }
                    }
                }
            }
        } catch(PrimusProviderException e) {
            badStateException = e;
            operationsState.outOperation();
            if(!shouldPostponeExceptions) {
                if(shouldTranslateExceptions) throw new InvalidKeyException(e);
                throw e;
            }
        }
    }

    private void initVerify(PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException {
        initVerify(publicKey, true);
    }
    /**
     * Unwraps and checks the key, resets state for verifying and picks the mode. combomodecheck is
     * false when update leaves combo mode, so the mode is not chosen again.
     */
    private void initVerify(PublicKey publicKey, boolean combomodecheck) throws InvalidKeyException, NoSuchAlgorithmException {
        if(publicKey == null) {
            throw new InvalidKeyException("null public key");
        }
        PublicKey outerPublicKey = null;
        // Peels nested CkdDerivedPublicKey wrappers down to the base key. The outermost wrapper is
        // kept, because its derive chain is sent with a combo verify.
        while(publicKey instanceof PrimusSpecs.CkdDerivedPublicKey) {
            if(outerPublicKey == null) {
                outerPublicKey = publicKey;
            }
            publicKey = ((PrimusSpecs.CkdDerivedPublicKey) publicKey).getBaseKey();
        }

        ECHelper.checkForProblematicEcCurve(publicKey);

        // Unless ad hoc import is on, a non-Primus key goes straight to KeyObject.ensureKeyObject
        // below.
        if(!KeyObject.isPrimusKey(publicKey) && adhocPublicKeyImport) {
            try {
                publicKey = (PublicKey) keystore.keyImport(publicKey);
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            assert KeyObject.isPrimusKey(publicKey);
        }

        this.verify = true;
        this.pubKey = publicKey;
        this.privKey = null;
        this.ed_context = null;

        if(SpiHelper.doNewSessionOnInit) donewsession();

        KeyObject ko = KeyObject.ensureKeyObject(publicKey);
        KeyReference keyReference = ko.getKeyReference();

        // Resolves the constant and maps generic RSASSA-PSS constants to a concrete digest;
        // unsupported names throw NoSuchAlgorithmException.
        int alg = findSignatureAlgorithmsConstantThrow(algorithm);
        alg = checkSignatureAlgorithmForRsaSsaPss(alg);

        // Forces combo mode for EC, Ed, ISS and BLS names, and makes it resettable for them. It is
        // also forced for NONE RSA PKCS and whenever prehashing is configured.
        if(combomodecheck) {
            if (Algorithm.startsEquivalent(algorithm, "EC") || Algorithm.startsEquivalent(algorithm, "Ed")
                || Algorithm.startsEquivalent(algorithm, "ISS") || Algorithm.startsEquivalent(algorithm, "BLS")) {
                resettableComboMode = true;
                doComboMode = true;
            } else if (alg == SignatureAlgorithms.metRsaPkcsNone) {
                doComboMode = true;
            } else if (prehashLargeSignData || prehashAllSignData) {
                doComboMode = true;
            }
        }

        // In combo mode nothing is sent to the server yet: the key state is stored, the buffer is
        // emptied and init returns.
        if(doComboMode) {
            this.keyReference = keyReference;
            this.privateKey = null;
            this.outerPrivateKey = null;
            this.outerPublicKey = outerPublicKey;
            this.publicKey = publicKey;
            this.updates = BytesBucket.EMPTY;
            this.prehash = null;
            return;
        }

        // In streaming mode a VERIFY_INIT request carries the method constant, optional salt
        // length and the public key reference. The request is remembered so later requests can
        // name it.
        operationsState.inOperation();

        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg));
        byte[] context = this.ed_context;
        if (context != null) {
            payload.add(new PayloadPart(PayloadTypes.ED_CONTEXT, context));
        }
        if(supportPssSaltLengthDifferentFromDigestsOutputLength && nonstandardSaltLength != -1)
            payload.add(new PayloadPart(PayloadTypes.SALT_LEN, nonstandardSaltLength));
        KeyReferenceSerialization.serializePublic(keyReference, payload);

        Request req = new Request(sessionObject.intValue(), JceCommands.VERIFY_INIT, payload);
        req.setAnnotation(null);
        req.setAnnotation(operationsState);
        Response r = broker.getResponseForRequest(req, sessionObject);
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for key", publicKey));

        continuationOf = req;
        effectivelyInitialized = true;
    }

    /**
     * Starts signing with the same steps as engineInitVerify. It also restores deterministicnone
     * to its constructor value and drops auxiliary random data from the previous operation.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        stats.event("engineInitSign");
        long start = System.currentTimeMillis();
        checkForReinit();

        badStateException = null;

        try {
            if(resettableComboMode) {
                doComboMode = initialComboMode;
            }

            effectiveAlgorithm = null;
            deterministicnone = deterministicnoneInitial;
            lastSetParameterAlgorithmParameterSpec = null;
            nonstandardSaltLength = -1;
            ed_context = null;

            this.aux_dat = null;
            this.aux_dat_out = null;

            try {
                initSign(privateKey);
                initialized = true;
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }

            long took = System.currentTimeMillis() - start;
            stats.min("engineInitSign-took-millis-min", took);
            stats.max("engineInitSign-took-millis-max", took);

            if(isDilithiumInternalUsecase && !dilithiumInternal) {
                String oid = PrimusEncoding.hexEncode(PrimusKeyFields.getSharedKeyValue(privateKey, PrimusKeyFields.PQC_MODE));
                if(oid != null && oid.length() == 22 &&  oid.startsWith("060960864801650304031")) {
                    char l = oid.charAt(21);
                    if (l != '0') {
                        try {
                            engineUpdate(new byte[2]);
                        } catch (SignatureException e) {
                            throw new PrimusProviderException(e);
                        }
                    }
                }
            }
        } catch(PrimusProviderException e) {
            badStateException = e;
            operationsState.outOperation();
            if(!shouldPostponeExceptions) {
                if(shouldTranslateExceptions) throw new InvalidKeyException(e);
                throw e;
            }
        }
    }

    private void initSign(PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException {
        initSign(privateKey, true);
    }

    /**
     * Same as initVerify for a private key, except that the key must already be a Primus key. Both
     * pseudo and derived CKD wrappers are peeled off.
     */
    private void initSign(PrivateKey privateKey, boolean combomodecheck) throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey outerPrivateKey = null;
        while(privateKey instanceof PrimusSpecs.CkdPseudoPrivateKey || privateKey instanceof PrimusSpecs.CkdDerivedPrivateKey) {
            if(outerPrivateKey == null) {
                outerPrivateKey = privateKey;
            }
            if(privateKey instanceof PrimusSpecs.CkdPseudoPrivateKey) {
                privateKey = ((PrimusSpecs.CkdPseudoPrivateKey) privateKey).getBaseKey();
            } else if (privateKey instanceof PrimusSpecs.CkdDerivedPrivateKey) {
                privateKey = ((PrimusSpecs.CkdDerivedPrivateKey) privateKey).getBaseKey();
            }
        }

        // No import path exists here, so the cast to KeyObject below relies on this check passing.
        KeyObject.checkPrimusKey(privateKey);

        ECHelper.checkForProblematicEcCurve(privateKey);

        this.verify = false;
        this.pubKey = null;
        this.privKey = privateKey;
        this.ed_context = null;
        this.aux_dat = null;
        this.aux_dat_out = null;

        if(SpiHelper.doNewSessionOnInit) donewsession();

        KeyObject ko = (KeyObject) privateKey;
        KeyReference keyReference = ko.getKeyReference();

        int alg = findSignatureAlgorithmsConstantThrow(algorithm);
        alg = checkSignatureAlgorithmForRsaSsaPss(alg);

        // Besides the rules in initVerify, the NONE RSA PKCS variants with SHA-2 digests also
        // force combo mode for signing.
        if(combomodecheck) {
            if (Algorithm.startsEquivalent(algorithm, "EC") || Algorithm.startsEquivalent(algorithm, "Ed")
                || Algorithm.startsEquivalent(algorithm, "ISS") || Algorithm.startsEquivalent(algorithm, "BLS")) {
                resettableComboMode = true;
                doComboMode = true;
            } else if (alg == SignatureAlgorithms.metRsaPkcsNone || alg == SignatureAlgorithms.metRsaNoneSha2Pkcs224 || alg == SignatureAlgorithms.metRsaNoneSha2Pkcs256 || alg == SignatureAlgorithms.metRsaNoneSha2Pkcs384 || alg == SignatureAlgorithms.metRsaNoneSha2Pkcs512) {
                doComboMode = true;
            } else if(prehashLargeSignData || prehashAllSignData) {
                doComboMode = true;
            }
        }

        if(doComboMode) {
            this.keyReference = keyReference;
            this.privateKey = privateKey;
            this.outerPrivateKey = outerPrivateKey;
            this.outerPublicKey = null;
            this.publicKey = null;
            this.updates = BytesBucket.EMPTY;
            this.prehash = null;
            return;
        }

        operationsState.inOperation();

        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg));
        // A deterministic signer also sends the hash algorithm constant derived from the signature
        // constant, under KEYALGORITHMTYPE_INT32.
        if(deterministic) {
            int algh = DeterministicSignature.signatureAlgorithmToHashAlgorithm(alg);
            payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, algh));
        }
        byte[] context = this.ed_context;
        if (context != null) {
            payload.add(new PayloadPart(PayloadTypes.ED_CONTEXT, context));
        }
        if(supportPssSaltLengthDifferentFromDigestsOutputLength && nonstandardSaltLength != -1)
            payload.add(new PayloadPart(PayloadTypes.SALT_LEN, nonstandardSaltLength));

        byte[] auxdat = this.aux_dat;
        if(auxdat != null) {
            payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, auxdat));
        }

        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(sessionObject.intValue(), JceCommands.SIGNATURE_INIT_SIGN, payload);
        assert req.getAnnotation() == null;
        assert req.getAnnotation(null) == null;
        req.setAnnotation(null);
        req.setAnnotation(operationsState);
        Response r = broker.getResponseForRequest(req, sessionObject);
        // On a failure status, DeterministicSignature may turn it into a more specific exception
        // when deterministic signing was requested; otherwise the original is rethrown.
        try {
            SpiHelper.checkStatus(r, new AnnotationsFormatter("for key", privateKey));
        } catch (SpiException e) {
            DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministic);
            throw e;
        }

        continuationOf = req;
        effectivelyInitialized = true;
    }

    private void checkForReinit() {
        checkForReinit(false);
    }

    /**
     * If a streaming operation is still open on the server, it is closed by an empty verify or a
     * sign whose result is discarded. SignatureException is ignored. Runtime exceptions are thrown
     * only when both suppressions are off, and close passes true so it never throws.
     */
    private void checkForReinit(boolean overridesuppress) {
        RuntimeException tothrow = null;
        if(checkCryptoPrimitiveForReinit && initialized && !doComboMode && effectivelyInitialized) {
            try {
                stats.event("PrimusSignatureSpi-reinit-cleanup");
                if (verify) {
                    engineVerify(new byte[0]);
                } else {
                    engineSign();
                }
            } catch (SignatureException e) {
                // ignored during reinit cleanup
            } catch (RuntimeException e) {
                stats.event("PrimusSignatureSpi-reinit-cleanup-problem");
                if (!suppressExceptionsWithCheckForReinit && !overridesuppress)
                    tothrow = e;
            }
        }
        // The exception is thrown outside the try block so that the stats event is always recorded
        // first.
        if (tothrow != null) throw tothrow;
    }

    @Override
    public void close() {
        checkForReinit(true);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[]{b}, 0, 1);
    }

    protected void engineUpdate(byte[] b) throws SignatureException {
        // A null array is passed on with length 0.
        engineUpdate(b, 0, b == null ? 0 : b.length);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        stats.event("engineUpdateSignature");
        stats.count("engineUpdateSignatureBytes", len);
        Loggers.API_LOG.log("updateSignature");
        long start = System.currentTimeMillis();

        PrimusProviderException bse = this.badStateException;
        if(bse != null) {
            if(shouldTranslateExceptions) throw new SignatureException(bse);
            if(bse instanceof PrimusTimeoutException) throw new PrimusTimeoutException(bse);
            else if(bse instanceof PrimusCommunicationException) throw new PrimusCommunicationException(bse);
            else throw new PrimusProviderException(bse);
        }

        try {
            if(testBadStateUpdateAfterSignBugWorkaround && !this.initialized) {
                throw new PrimusProviderException(new IllegalStateException("uninitialized"));
            }

            try {
                update(b, off, len);
            } catch (NoSuchAlgorithmException e) {
                throw new SignatureException(e);
            }

            long took = System.currentTimeMillis() - start;
            stats.min("engineUpdateSignature-took-millis-min", took);
            stats.max("engineUpdateSignature-took-millis-max", took);
        } catch(PrimusProviderException e) {
            badStateException = e;
            operationsState.outOperation();
            if(!shouldPostponeExceptions) {
                if(shouldTranslateExceptions)
                    throw new SignatureException(e);
                else
                    throw e;
            }
        }
    }

    /**
     * Data takes one of three paths: into the local digest if prehashing started, into the combo
     * buffer, or to the server in chunks.
     */
    private void update(byte[] b, int off, int len) throws SignatureException, NoSuchAlgorithmException {
        if(prehash != null) {
            prehash.update(b, off, len);
            return;
        }
        if(doComboMode) {
            // The buffered size plus this update is checked against the small limit, then against
            // the transport's limit. For example, 100 bytes buffered plus a 50-byte update are
            // checked as 150.
            int newSize = updates.size() + len;
            final int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
            boolean small = newSize <= smallSaneChunkSize;
            int saneChunkSize = smallSaneChunkSize;
            if (!small) {
                saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(broker.getTransport());
                small = newSize <= saneChunkSize;
            }
            boolean overChunkSize = !small;
            // CKD-wrapped keys cannot leave combo mode, because the derive chain is sent only with
            // the combo request, so oversized data fails here.
            if(overChunkSize && (outerPrivateKey != null || outerPublicKey != null)) {
                throw new PrimusProviderException("can't exceed " + saneChunkSize + " bytes with Ckd key");
            }
            // With prehashAllSignData, even small data skips the buffer and goes to the prehash
            // attempt.
            if (!overChunkSize && !prehashAllSignData) {
                this.updates = this.updates.append(b, off, len);
                return;
            } else {
                if(prehashLargeSignData || prehashAllSignData) {
                    // Parses names such as SHA256withECDSA: the text between SHA and with gives
                    // the digest SHA-256, and SHA3256withRSA gives SHA3-256. The effective name
                    // becomes NONEwithECDSA or NONESHA3256withRSA.
                    String algorithm = firstOf(this.effectiveAlgorithm2, this.algorithm);
                    String s = "SHA";
                    String w = "with";
                    String p = "/PSS";
                    String r = w + "RSA";
                    String rr = w + "RSA" + p;
                    String d = w + "DSA";
                    String e = w + "ECDSA";
                    boolean sp = Algorithm.startsEquivalent(algorithm, s);
                    boolean rp = Algorithm.endsEquivalent(algorithm, r);
                    boolean rrp = Algorithm.endsEquivalent(algorithm, rr);
                    boolean dp = Algorithm.endsEquivalent(algorithm, d);
                    boolean cp = Algorithm.endsEquivalent(algorithm, e);
                    if (sp && (rp || rrp || dp || cp)) {
                        try {
                            int wi = algorithm.indexOf(w);
                            String ss = s;
                            String n = algorithm.substring(s.length(), wi);
                            // A four-character digest part starting with 3 marks SHA-3. For
                            // example 3384 becomes SHA3 with 384, so the digest is SHA3-384, while
                            // SHA1 gives SHA-1.
                            if(n.length() == 4 && n.charAt(0) == '3') {
                                ss += "3";
                                n = n.substring(1);
                            }
                            String md = ss+"-"+n;
                            prehash = SunObjects.getMessageDigestInstance(md);
                            if(dontPrehashWithPrimus && prehash != null && PrimusProvider.getProviderName().equals(prehash.getProvider().getName())) {
                                throw new NoSuchAlgorithmException("not prehashing with Primus and " + md);
                            }

                            DSAParams dsap = null;
                            if(bug3063compatibility) {
                                if(privKey instanceof DSAPrivateKey) {
                                    dsap = ((DSAPrivateKey) privKey).getParams();
                                } else if(pubKey instanceof DSAPublicKey) {
                                    dsap = ((DSAPublicKey) pubKey).getParams();
                                }
                            }

                            // Q's bit length rounded down to an even number must be at least the
                            // digest size. For example, a 224-bit Q rejects SHA-256, and the
                            // attempt then falls back.
                            if(dsap != null) {
                                int l = dsap.getQ().bitLength();
                                l = l & ~1;
                                int nn = Integer.parseInt(n);
                                if(nn > l) {
                                    throw new NoSuchAlgorithmException("NONEwithDSA currently can't handle SHAs larger than Q size ("+nn+" vs. "+l+")");
                                }
                            }

                            // RSA and RSA/PSS keep their digest in the name, e.g.
                            // NONESHA512withRSA/PSS, while DSA and ECDSA reduce to plain NONE
                            // names.
                            if (rp || rrp) {
                                effectiveAlgorithm = "NONE" + algorithm;
                            } else if(dp) {
                                effectiveAlgorithm = "NONEwithDSA";
                                if(deterministic && handleDeterministicImplicitPrehash) deterministicnone = true;
                            } else if(cp) {
                                effectiveAlgorithm = "NONEwithECDSA";
                                if(deterministic && handleDeterministicImplicitPrehash) deterministicnone = true;
                            } else {
                                throw new NoSuchAlgorithmException("unexpected algorithm " + algorithm);
                            }

                            // Confirms the NONE variant is supported before the buffer is given
                            // up; if not, the catch below falls back.
                            findSignatureAlgorithmsConstantThrow(effectiveAlgorithm);

                            // Earlier buffered bytes are hashed before the current ones to keep
                            // the data order; the buffer is then emptied.
                            byte[] bs = updates.toBytes();

                            if(bs != null)
                                prehash.update(bs, 0, bs.length);
                            prehash.update(b, off, len);

                            updates = BytesBucket.EMPTY;
                            return;
                        } catch (NoSuchAlgorithmException|RuntimeException f) {
                            effectiveAlgorithm = null;
                            prehash = null;
                            prehashLargeSignData = false;
                            prehashAllSignData = false;
                            Loggers.WARN_LOG.log(Levels.warn, "problem with prehashLargeSignData/prehashAllSignData:", f);
                        }
                    }
                }
            }

            // Leaves combo mode: the state is copied and cleared, and a streaming operation is
            // opened without the mode check. The buffer and then the current bytes are replayed
            // through update, which now takes the streaming path.
            PrivateKey privateKey = this.privateKey;
            PublicKey publicKey = this.publicKey;
            BytesBucket updates = this.updates;

            doComboMode = false;
            this.keyReference = null;
            this.privateKey = null;
            this.publicKey = null;
            this.updates = BytesBucket.EMPTY;

            try {
                if (privateKey != null) {
                    initSign(privateKey, false);
                } else if (publicKey != null) {
                    initVerify(publicKey, false);
                }
            } catch (InvalidKeyException e) {
                throw new SignatureException(e);
            }

            byte[] bs = updates.toBytes();
            final int bslen = bs == null ? 0 : bs.length;
            if (bslen > 0) {
                update(bs, 0, bslen);
            }

            update(b, off, len);

            return;
        }
        // Sends one chunk when it fits, otherwise slices by the transport limit. With a limit of
        // 4096, for example, 10000 bytes go out as 4096, 4096 and 1808.
        final int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
        boolean small = len <= smallSaneChunkSize;
        int saneChunkSize = smallSaneChunkSize;
        if(!small) {
            saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(broker.getTransport());
            small = len <= saneChunkSize;
        }
        if (small) {
            updateChunk(b, off, len);
            return;
        }
        while (len > 0) {
            int n = Math.min(len, saneChunkSize);
            updateChunk(b, off, n);
            off += n;
            len -= n;
        }
    }
    /**
     * Sends one UPDATE request for signing or verifying, linked to the INIT request through its
     * annotation; a failure status throws.
     */
    private void updateChunk(byte[] b, int off, int len) throws SignatureException {
        int type, cmd;
        if(!verify) {
            type = PayloadTypes.SIGNDATA_BYTES;
            cmd = JceCommands.SIGNATURE_UPDATE;
        } else {
            type = PayloadTypes.VERIFYDATA_BYTES;
            cmd = JceCommands.VERIFY_UPDATE;
        }

        Payload payload = new Payload(new PayloadPart(type, b, off, len));

        Request req = new Request(sessionObject.intValue(), cmd, payload);
        req.setAnnotation(continuationOf);
        Response r = broker.getResponseForRequest(req, sessionObject);
        SpiHelper.checkStatus(r);
    }

    /**
     * Completes signing: the streaming path asks the server for the signature, and the combo path
     * sends everything in one request. The finally block always ends the operation, so a new init
     * is needed afterwards.
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        stats.event("engineSign");
        Loggers.API_LOG.log("sign");
        long start = System.currentTimeMillis();
        try {
            PrimusProviderException bse = this.badStateException;
            if(bse != null) {
                if(shouldTranslateExceptions) throw new SignatureException(bse);
                if(bse instanceof PrimusTimeoutException) throw new PrimusTimeoutException(bse);
                else if(bse instanceof PrimusCommunicationException) throw new PrimusCommunicationException(bse);
                else throw new PrimusProviderException(bse);
            }

            try {
                if(testBadStateUninitializedSignBugWorkaround && !this.initialized) {
                    throw new PrimusProviderException(new IllegalStateException("uninitialized"));
                }

                // The streaming signature is normalised with the private key, and any returned IV
                // data is kept for engineGetParameters.
                if(!doComboMode) {
                    Request req = new Request(sessionObject.intValue(), JceCommands.SIGNATURE_SIGN);
                    req.setAnnotation(continuationOf);
                    Response r = broker.getResponseForRequest(req, sessionObject);
                    SpiHelper.checkStatus(r);
                    Payload p2 = r.getPayload();
                    byte[] d = p2.findData(PayloadTypes.SIGNATUREDATA_BYTES);
                    if (d == null) throw new ResponseException("expected data not found");
                    byte[] s = postprocess(d, privKey);
                    aux_dat_out = p2.findData(PayloadTypes.IV_DATA_BYTES);

                    long took = System.currentTimeMillis() - start;
                    stats.min("engineSign-took-millis-min", took);
                    stats.max("engineSign-took-millis-max", took);

                    return s;
                }

                // With local prehashing, the digest replaces the buffered data and is signed under
                // the NONE effective name.
                if(prehash != null) {
                    updates = BytesBucket.EMPTY.append(prehash.digest());
                    prehash = null;
                }

                Key opk = outerPrivateKey;
                Key pk = privateKey;
                // Evaluated before signCombo because signCombo's finally block clears
                // outerPrivateKey and privateKey.
                boolean condition = opk instanceof PrimusSpecs.CkdDerivedPrivateKey && Eka.hasEkaSupport && findAuthorization(opk, pk) != null;
                try {
                    byte[] s = signCombo();
                    return s;
                } catch (NoSuchAlgorithmException e) {
                    throw new SignatureException(e);
                } catch(DuplicateEntryException e) {
                    if(condition)
                        AddSuppressed.addCausingOrSuppressed(e, new DuplicateEntryException("hint: can't derive-sign when a derived SKA exists", e.getStatus()));
                    throw e;
                }
            } catch(PrimusProviderException e) {
                badStateException = e;
                operationsState.outOperation();
                if(shouldTranslateExceptions) throw new SignatureException(e);
                throw e;
            }
        } finally {
            initialized = false;
            effectivelyInitialized = false;
            if(signVerifyClearsBadState) badStateException = null;
            ed_context = null;
            operationsState.outOperation();
        }
    }

    private byte[] postprocess(byte[] in, Key k) {
        return postprocessSignature(algorithm, in, k);
    }

    /**
     * For names containing DSA, including ECDSA, the raw signature is DER-encoded, and with an EC
     * first key it is brought to low-S form. For Lms names starting with four zero bytes, those
     * bytes are removed. Null input or a null name comes back unchanged.
     */
    public static byte[] postprocessSignature(String algorithm, byte[] in, Key... keys) {
        if(algorithm != null && in != null) {
            if (Algorithm.containsEquivalent(algorithm, "DSA")) {
                in = DSAHelper.derifyRS(in);

                if(lowSsignatures) {
                    Key k = keys != null && keys.length > 0 ? keys[0] : null;
                    if(k != null) {
                        if(k instanceof ECPrivateKey) {
                            in = DSAHelper.lowSsignature(in, (ECPrivateKey) k);
                        } else if(k instanceof ECPublicKey) {
                            in = DSAHelper.lowSsignature(in, (ECPublicKey) k);
                        }
                    }
                }
            } else if(Algorithm.containsEquivalent(algorithm, "Lms") && cutLmsSignaturePrefix() && Util.startsWith(in, new byte[4])) {
                in = Arrays.copyOfRange(in, 4, in.length);
            }
        }
        return in;
    }

    /**
     * Reverses postprocessSignature for verification. DSA-family signatures are converted from DER
     * unless sendDerifiedSignature is set. Lms signatures get four zero bytes prepended.
     */
    public static byte[] preprocessSignature(String algorithm, byte[] in, Key... keys) {
        if(algorithm != null && in != null) {
            if (Algorithm.containsEquivalent(algorithm, "DSA")) {
                if(!sendDerifiedSignature) {
                    if(acceptUnderifiedSignatures)
                        return DSAHelper.optionallyUnderifyRS(in, keys);
                    else
                        return DSAHelper.underifyRS(in, keys);
                }
            } else if(Algorithm.containsEquivalent(algorithm, "Lms") && cutLmsSignaturePrefix()) {
                in = Concat.cat(new byte[4], in);
            }
        }
        return in;
    }

    /**
     * Both keys are passed on; for a verify the private key is null.
     */
    private byte[] preprocess(byte[] in) {
        return preprocessSignature(algorithm, in, pubKey, privKey);
    }

    /**
     * Completes verification. A signature that cannot be parsed yields false or SignatureException
     * before anything is sent. In every case the finally block ends the operation.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        stats.event("engineVerify");
        Loggers.API_LOG.log("verify");
        long start = System.currentTimeMillis();
        try {
            PrimusProviderException bse = this.badStateException;
            if(bse != null) {
                if(shouldTranslateExceptions) throw new SignatureException(bse);
                if(bse instanceof PrimusTimeoutException) throw new PrimusTimeoutException(bse);
                else if(bse instanceof PrimusCommunicationException) throw new PrimusCommunicationException(bse);
                else throw new PrimusProviderException(bse);
            }

            byte[] sig; try {
                sig = preprocess(sigBytes);
            } catch (IllegalArgumentException e) {
                if (throwOnBadDerSignatureFormat) throw new SignatureException(e);
                return false;
            }

            try {
                if(testBadStateUninitializedSignBugWorkaround && !this.initialized) {
                    throw new PrimusProviderException(new IllegalStateException("uninitialized"));
                }

                // Streaming verify: OK gives true, and an invalid signature, wrong length or
                // invalid mechanism gives false. Other statuses go to checkStatus unless throwing
                // is suppressed; they are logged and give false when it does not throw.
                if(!doComboMode) {
                    Payload payload = new Payload();
                    payload.add(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig));
                    Request req = new Request(sessionObject.intValue(), JceCommands.VERIFY_FINAL, payload);
                    req.setAnnotation(continuationOf);
                    Response r = broker.getResponseForRequest(req, sessionObject);

                    long took = System.currentTimeMillis() - start;
                    stats.min("engineVerify-took-millis-min", took);
                    stats.max("engineVerify-took-millis-max", took);

                    int status = r.getStatus();
                    if (status == StatusIds.OK) return true;
                    else if(status == Pkcs11StatusIds.SIGNATURE_INVALID || status == Pkcs11StatusIds.SIGNATURE_LEN_RANGE || status == Pkcs11StatusIds.MECHANISM_INVALID) return false;
                    else {
                        if(!suppressThrowOnVerify)
                            SpiHelper.checkStatus(status);
                        Loggers.WARN_LOG.log(Levels.notice, "verify:", SpiHelper.createSpiException(status));
                        return false;
                    }
                }

                // Same digest substitution as in engineSign before the combo request.
                if(prehash != null) {
                    updates = BytesBucket.EMPTY.append(prehash.digest());
                    prehash = null;
                }

                try {
                    boolean b = verifyCombo(sig);
                    return b;
                } catch (NoSuchAlgorithmException e) {
                    throw new SignatureException(e);
                }
            } catch(PrimusProviderException e) {
                badStateException = e;
                operationsState.outOperation();
                if(shouldTranslateExceptions) throw new SignatureException(e);
                throw e;
            }
        } finally {
            initialized = false;
            effectivelyInitialized = false;
            if(signVerifyClearsBadState) badStateException = null;
            ed_context = null;
            operationsState.outOperation();
        }
    }

    /**
     * Bounds are checked only for non-zero lengths, so a null array with length 0 passes. The sum
     * check catches int overflow, e.g. offset Integer.MAX_VALUE-9 with length 20. The base
     * SignatureSpi copies the range and calls engineVerify(byte[]).
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException {
        if (length < 0) {
            throw new IllegalArgumentException("negative length");
        }
        if (length != 0) {
            if (offset < 0) {
                throw new IllegalArgumentException("negative offset");
            }
            if (sigBytes == null) {
                throw new IllegalArgumentException("null input");
            }
            if (offset + length < 0) {
                throw new IllegalArgumentException("offset/length overflow");
            }
            if (offset + length > sigBytes.length) {
                throw new IllegalArgumentException("illegal offset/length");
            }
        }

        return super.engineVerify(sigBytes, offset, length);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // The deprecated string-keyed parameters are unsupported; the exception carries a
        // ProviderException as its cause.
        throw (InvalidParameterException) new InvalidParameterException("not implemented").initCause(new ProviderException("not implemented"));
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw (InvalidParameterException) new InvalidParameterException("not implemented").initCause(new ProviderException("not implemented"));
    }

    /**
     * Handles three spec kinds. PSS is validated and mapped to an RSA-PSS name, e.g. SHA-384 gives
     * SHA384withRSA/PSS and SHA3-256 gives SHA3256withRSA/PSS, prefixed with NONE for NONE
     * algorithms. Ed context and auxiliary data are stored as copies. Other types throw, and null
     * only clears the PSS name.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        lastSetParameterAlgorithmParameterSpec = params;
        effectiveAlgorithm2 = null;
        if(params != null) {
            if (params instanceof PSSParameterSpec) {
                checkSupportedPSSParameterSpecs((PSSParameterSpec) params);

                if(pssParameterSpecOverridesAll || Algorithm.isEquivalent(algorithm, "RSASSA-PSS")) {
                    String nonePrefix = Algorithm.startsEquivalent(algorithm, "NONE") ? "NONE" : "";
                    String md = ((PSSParameterSpec) params).getDigestAlgorithm();
                    if (md != null && md.startsWith("SHA-")) {
                        effectiveAlgorithm2 = (nonePrefix + md.substring(0, 3) + md.substring(4) + "withRSA/PSS").intern();
                    } else if (md != null && md.startsWith("SHA3-")) {
                        effectiveAlgorithm2 = (nonePrefix + md.substring(0, 4) + md.substring(5) + "withRSA/PSS").intern();
                    } else if (md != null && md.equals("SHA1")) {
                        effectiveAlgorithm2 = (nonePrefix + "SHA1" + "withRSA/PSS").intern();
                    } else {
                        throw new InvalidAlgorithmParameterException("unsupported digest algorithm " + md + " (for " + algorithm + " / RSASSA-PSS)");
                    }
                }
            } else if (params instanceof PrimusSpecs.EdContextParameterSpec) {
                byte[] context = ((PrimusSpecs.EdContextParameterSpec) params).getContext();
                this.ed_context = context == null ? null : context.clone();
            } else if (params instanceof PrimusSpecs.AuxiliaryRandomDataParameterSpec) {
                byte[] auxdat = ((PrimusSpecs.AuxiliaryRandomDataParameterSpec) params).getAuxiliaryRandomData();
                this.aux_dat = auxdat == null ? null : auxdat.clone();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported AlgorithmParameterSpec: " + params.getClass().getName());
            }
        }
    }

    /**
     * Only MGF1 with the default name and trailer field is accepted, and the MGF1 digest must
     * equal the main digest. The digest length in bytes comes from the number after the last '-'
     * divided by 8, e.g. SHA-256 gives 32, with SHA1 counted as 20.
     */
    private void checkSupportedPSSParameterSpecs(PSSParameterSpec pssParameterSpec) throws InvalidAlgorithmParameterException {
        if (pssParameterSpec == null) return;
        String mgfName = pssParameterSpec.getMGFAlgorithm();
        if (mgfName == null) {
            throw new InvalidAlgorithmParameterException("null PSS MGF name");
        }
        if (!mgfName.equals(PSSParameterSpec.DEFAULT.getMGFAlgorithm())) {
            throw new InvalidAlgorithmParameterException("unsupported PSS MGF name " + mgfName);
        }
        AlgorithmParameterSpec mgfSpec = pssParameterSpec.getMGFParameters();
        if (mgfSpec == null) {
            throw new InvalidAlgorithmParameterException("null PSS MGF spec");
        }
        if (mgfSpec.getClass() != PSSParameterSpec.DEFAULT.getMGFParameters().getClass()) { // PSSParameterSpec.DEFAULT.getMGFParameters() = MGF1ParameterSpec.SHA1
            throw new InvalidAlgorithmParameterException("unsupported PSS MGF spec type " + mgfSpec.getClass().getName());
        }
        if (mgfSpec.getClass() != MGF1ParameterSpec.class) {
            throw new InvalidAlgorithmParameterException("still unsupported PSS MGF spec type " + mgfSpec.getClass().getName());
        }
        // unsupported: PSSParameterSpec.getTrailerField() other than the default
        int trailerField = pssParameterSpec.getTrailerField();
        if (trailerField != PSSParameterSpec.DEFAULT.getTrailerField()) { // PSSParameterSpec.DEFAULT.getTrailerField() = 1
            throw new InvalidAlgorithmParameterException("still unsupported PSS trailer field " + trailerField);
        }
        // unsupported: digest != MGF1 digest
        String mdName = pssParameterSpec.getDigestAlgorithm();
        if (mdName == null) {
            throw new InvalidAlgorithmParameterException("null PSS MD name");
        }
        String mdName2 = ((MGF1ParameterSpec) mgfSpec).getDigestAlgorithm();
        if (mdName2 == null) {
            throw new InvalidAlgorithmParameterException("null PSS MGF spec MD name");
        }
        if (!mdName.equals(mdName2)) {
            throw new InvalidAlgorithmParameterException("unsupported PSS spec: digests don't match: " + mdName + "/" + mdName2);
        }
        int saltLen = pssParameterSpec.getSaltLength();
        int hashlength = -1;
        int p = mdName.lastIndexOf('-');
        if(p != -1) {
            try {
                hashlength = Integer.parseInt(mdName.substring(p + 1)) / 8;
            } catch (NumberFormatException e) {
                // intentionally empty
            }
        } else if(mdName.equals("SHA1")) {
            hashlength = 20;
        }
        // A differing salt, e.g. 20 with SHA-256, is stored as nonstandardSaltLength. It is
        // rejected only when the digest length is known and differing salts are not allowed. A
        // name with an unparsable suffix always stores the salt.
        if (hashlength != saltLen) {
            if(hashlength != -1 && !supportPssSaltLengthDifferentFromDigestsOutputLength)
                throw new InvalidAlgorithmParameterException("unsupported PSS spec: salt length doesn't match digest's: " + saltLen + "(*8)/" + mdName);
            else
                this.nonstandardSaltLength = saltLen;
        }
    }

    /**
     * Returns the last spec set, or else the random data returned by the last sign, wrapped in
     * AlgorithmParameters2; with neither it returns null.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameterSpec a = null;
        AlgorithmParameterSpec l = lastSetParameterAlgorithmParameterSpec;
        if(l != null) {
            a = l;
        }
        byte[] auxdat = this.aux_dat_out;
        if(a == null && auxdat != null) {
            a = new PrimusSpecs.AuxiliaryRandomDataParameterSpec(auxdat);
        }
        if(a != null) {
            return new AlgorithmParameters2(a, provider, algorithm);
        }
        return null;
    }

    /**
     * Sends the whole signing job in one request: method, optional hash, context, salt, random
     * data, key reference, then either the data or an EKA authorization. It adds derivation parts
     * for CKD keys and decodes an optional returned public key. Combo state is cleared in every
     * case.
     */
    private byte[] signCombo() throws SignatureException, NoSuchAlgorithmException {
        stats.event("engineSignCombo");
        long start = System.currentTimeMillis();
        try {
            String algorithm = firstOf(effectiveAlgorithm, this.algorithm);

            {
                int p;
                // For deterministic NONE signing, everything before "with" is replaced, e.g.
                // SHA256withECDSA becomes NONEwithECDSA.
                if(deterministicnone && (p = algorithm.indexOf("with")) != -1)
                    algorithm = "NONE" + algorithm.substring(p);
            }

            int alg = findSignatureAlgorithmsConstantThrow(algorithm);
            // This is an identity comparison: only when a different name object was chosen is the
            // base constant looked up, as a hint for the hash mapping.
            int algalt = algorithm != this.algorithm ? findSignatureAlgorithmsConstant(this.algorithm) : -1;
            alg = checkSignatureAlgorithmForRsaSsaPss(alg);

            byte[] updateData = updates.toBytes();

            Payload payload = new Payload();
            int cmd = JceCommands.SIGNATURE_COMBO;
            payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg));
            if(deterministic) {
                int algh = DeterministicSignature.signatureAlgorithmToHashAlgorithm(alg, algalt);
                payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, algh));
            }
            byte[] context = this.ed_context;

            if (context != null) {
                payload.add(new PayloadPart(PayloadTypes.ED_CONTEXT, context));
            }
            if(supportPssSaltLengthDifferentFromDigestsOutputLength && nonstandardSaltLength != -1) {
                payload.add(new PayloadPart(PayloadTypes.SALT_LEN, nonstandardSaltLength));
            }
            byte[] auxdat = this.aux_dat;
            if(auxdat != null) {
                payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, auxdat));
            }
            KeyReferenceSerialization.serialize(keyReference, payload);

            // When an authorization applies, the key name is chosen from the named reference, the
            // external UUID or the outer key's name. For an external base key under a derived key
            // it is UUID/chain with m/ removed. The data then goes inside the EKA payload and the
            // command becomes EKA_SIGN.
            boolean suppressPayload = false;
            if(Eka.hasEkaSupport) {
                PrimusAuthorization authorization = findOrConsumeAuthorization(PrimusApprovalToken.OPERATION_SIGN, updateData, this.outerPrivateKey, this.privateKey);
                Key key = this.privateKey != null ? this.privateKey : this.outerPrivateKey;
                authorization = adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings(authorization, KeyObject.keyObjectOrNull(key), broker.getTransport());
                if (authorization != null) {
                    String keyName = ((NamedReference) keyReference).getName();
                    if (keyReference instanceof ExternalKeyReference)
                        keyName = KeyObject.getUuid(keyReference);
                    if (outerPrivateKey != null) {
                        keyName = KeyObject.getPrimusKeyName(outerPrivateKey);
                        if (keyName == null)
                            keyName = KeyObject.getPrimusEkaKeyName(outerPrivateKey);
                        KeyObject ko = KeyObject.ensureKeyObject(privateKey);
                        if (ko.isExternal() && (outerPrivateKey instanceof PrimusSpecs.CkdDerivedPrivateKey)) {
                            keyName = ko.getUuid() + "/" + dropm(((PrimusSpecs.CkdDerivedPrivateKey) outerPrivateKey).getDeriveChain());
                        }
                    }
                    Eka.addEkaAuthPayload(payload, authorization, updateData, PrimusApprovalToken.OPERATION_SIGN, keyName);
                    cmd = JceCommands.EKA_SIGN;
                    suppressPayload = true;
                }
            }

            if (!suppressPayload) {
                payload.add(new PayloadPart(PayloadTypes.SIGNDATA_BYTES, updateData));
            }
            // CKD keys send their derivation chain plus a second method constant: EC CKD by
            // default, Cardano for Ed keys, or SLIP10 when the key's alias entries carry a SLIP10
            // EdDSA CKD type.
            if(outerPrivateKey != null) {
                String indexString = null;
                if(outerPrivateKey instanceof PrimusSpecs.CkdPseudoPrivateKey) {
                    PrimusSpecs.CkdGenParameterSpec parameters = ((PrimusSpecs.CkdPseudoPrivateKey) outerPrivateKey).getParameters();
                    indexString = parameters == null ? null : parameters.getIndexString();
                } else if(outerPrivateKey instanceof PrimusSpecs.CkdDerivedPrivateKey) {
                    indexString = ((PrimusSpecs.CkdDerivedPrivateKey) outerPrivateKey).getDeriveChain();
                }
                if(indexString != null) {
                    encodeDerivationChain(payload, indexString);
                    int met = HsmMethods2.metEcPrivateCkd;
                    if(this.privateKey instanceof PrimusSpecs.EdPrivateKey) {
                        met = HsmMethods2.metEdPrivateCkdCardano;
                        List<KeyStoreAliasInfo> i = new PrimusKeyStoreSpi(broker.getTransport()).getAliasInfos(KeyObject.ensureKeyObject(this.privateKey).getKeyReference());
                        boolean slip = KeyStoreMetaCache.isKeyEntry(i, KeyAlgorithmTypes.EDDSACKDSLIP10, KeyTypes.PRIVATE_KEY)
                            || KeyStoreMetaCache.isKeyEntry(i, KeyAlgorithmTypes.EDDSACKDSLIP10EKA, KeyTypes.EKA_PRIVATE_KEY)
                            || KeyStoreMetaCache.isKeyEntry(i, KeyAlgorithmTypes.EDDSACKDSLIP10EKA, KeyTypes.PRIVATE_KEY)
                            || KeyStoreMetaCache.isKeyEntry(i, KeyAlgorithmTypes.EDDSACKDSLIP10, KeyTypes.EKA_PRIVATE_KEY);
                        if (slip)
                            met = HsmMethods2.metEdPrivateCkdSlip10;
                    }
                    payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, met));
                }
            }
            Request req = new Request(sessionObject.intValue(), cmd, payload);
            Response r = broker.getResponseForRequest(req, sessionObject);
            try {
                SpiHelper.checkStatus(r, new AnnotationsFormatter("for key", privateKey));
            } catch (AuthorizationException e) {
                int s = e.getStatus();
                if (s == StatusIds.EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND) {
                    throw new PrimusAuthorizationInsufficientException(e);
                } else if (s == StatusIds.EXTENDED_KEY_ATTRIBUTES_DELAY_NOT_YET_ELAPSED) {
                    throw new PrimusAuthorizationPreValidException(e);
                } else if (s == StatusIds.EXTENDED_KEY_ATTRIBUTES_TIME_LIMIT_EXCEEDED) {
                    throw new PrimusAuthorizationExpiredException(e);
                } else {
                    throw new PrimusAuthorizationException(e);
                }
            } catch (SpiException e) {
                DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministic);
                throw e;
            }
            Payload p2 = r.getPayload();
            byte[] d = p2.findData(PayloadTypes.SIGNATUREDATA_BYTES);
            if (d == null) throw new ResponseException("expected data not found");
            byte[] s = postprocess(d, privateKey);
            aux_dat_out = p2.findData(PayloadTypes.IV_DATA_BYTES);

            // A returned public key is decoded as X.509 with the private key's algorithm, or EC if
            // none. For EC keys, a failed decode falls back to rebuilding the point from the
            // encoding's bitstring and the key's curve parameters. The first error is kept as
            // suppressed if that fails too.
            byte[] p = p2.findData(PayloadTypes.PUBLIC_KEY_ENCODED);
            if (p != null) {
                String keyAlgorithm = privateKey == null ? "EC" : privateKey.getAlgorithm();
                PublicKey publicKey;
                try {
                    publicKey = SunObjects.getKeyFactoryInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(p));
                } catch (InvalidKeySpecException | NoSuchAlgorithmException|RuntimeException e) {
                    SignatureException f = new SignatureException("while decoding " + keyAlgorithm + " public key part: " + e, e);
                    if (privateKey instanceof ECKey) {
                        try {
                            ECParameterSpec ecparams = ((ECKey) privateKey).getParams();
                            ECPoint w = DSAHelper.underifyECPoint(DERHelper.derify(DERTypes.TYPE_OCTET, DERObject.valueOf(p).getNested(1).getBitstring()));
                            publicKey = SunObjects.getKeyFactoryInstance(keyAlgorithm).generatePublic(new ECPublicKeySpec(w, ecparams));
                        } catch (InvalidKeySpecException | NoSuchAlgorithmException|RuntimeException g) {
                            throw AddSuppressed.addSuppressed(new SignatureException("while decoding " + keyAlgorithm + " public key part: " + g, g), f);
                        }
                    } else {
                        throw f;
                    }
                }
                PrimusSignature.setNoPubPublicKey(publicKey);
            }

            long took = System.currentTimeMillis() - start;
            stats.min("engineSignCombo-took-millis-min", took);
            stats.max("engineSignCombo-took-millis-max", took);

            return s;
        } finally {
            keyReference = null;
            privateKey = null;
            outerPrivateKey = null;
            outerPublicKey = null;
            publicKey = null;
            updates = BytesBucket.EMPTY;
            prehash = null;
        }
    }

    /**
     * Sends the whole verification in one SINGLE_VERIFY request, including the buffered data or
     * digest and the signature. It maps statuses as the streaming verify does and clears combo
     * state in every case.
     */
    private boolean verifyCombo(byte[] sig) throws SignatureException, NoSuchAlgorithmException {
        stats.event("engineVerifyCombo");
        long start = System.currentTimeMillis();
        try {
            String algorithm = firstOf(effectiveAlgorithm, this.algorithm);
            int alg = findSignatureAlgorithmsConstantThrow(algorithm);
            alg = checkSignatureAlgorithmForRsaSsaPss(alg);

            Payload payload = new Payload();
            payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg));
            byte[] context = this.ed_context;
            if (context != null) {
                payload.add(new PayloadPart(PayloadTypes.ED_CONTEXT, context));
            }
            if(supportPssSaltLengthDifferentFromDigestsOutputLength && nonstandardSaltLength != -1)
                payload.add(new PayloadPart(PayloadTypes.SALT_LEN, nonstandardSaltLength));
            KeyReferenceSerialization.serializePublic(keyReference, payload);
            payload.add(new PayloadPart(PayloadTypes.VERIFYDATA_BYTES, updates.toBytes()));
            payload.add(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig));
            Exception hintException = null;
            // Derived public keys send their chain with the EC or Ed Cardano public CKD method. A
            // SLIP10 public entry only prepares a hint, which is attached if the status turns into
            // an exception.
            if(outerPublicKey != null) {
                String indexString = null;
                if (outerPublicKey instanceof PrimusSpecs.CkdDerivedPublicKey) {
                    indexString = ((PrimusSpecs.CkdDerivedPublicKey) outerPublicKey).getDeriveChain();
                }
                if (indexString != null) {
                    encodeDerivationChain(payload, indexString);
                    int met = HsmMethods2.metEcPublicCkd;
                    if(this.publicKey instanceof PrimusSpecs.EdPublicKey) {
                        met = HsmMethods2.metEdPublicCkdCardano;
                        List<KeyStoreAliasInfo> i = new PrimusKeyStoreSpi(broker.getTransport()).getAliasInfos(KeyObject.ensureKeyObject(this.publicKey).getKeyReference());
                        boolean slip = KeyStoreMetaCache.isKeyEntry(i, KeyAlgorithmTypes.EDDSACKDSLIP10, KeyTypes.PUBLIC_KEY);
                        if (slip)
                            hintException = new IllegalArgumentException("hint: SLIP10 doesn't support derivation from public key");
                    }
                    payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, met));
                }
            }
            Request req = new Request(sessionObject.intValue(), JceCommands.SINGLE_VERIFY, payload);
            Response r = broker.getResponseForRequest(req, sessionObject);

            long took = System.currentTimeMillis() - start;
            stats.min("engineVerifyCombo-took-millis-min", took);
            stats.max("engineVerifyCombo-took-millis-max", took);

            int status = r.getStatus();
            if(status == StatusIds.OK) return true;
            else if(status == Pkcs11StatusIds.SIGNATURE_INVALID || status == Pkcs11StatusIds.SIGNATURE_LEN_RANGE || status == Pkcs11StatusIds.MECHANISM_INVALID) return false;
            else {
                if(!suppressThrowOnVerify) {
                    try {
                        SpiHelper.checkStatus(status, new AnnotationsFormatter("for key", pubKey));
                    } catch(SpiException e) {
                        AddSuppressed.addCausingOrSuppressed(e, hintException);
                        throw e;
                    }
                }
                Loggers.WARN_LOG.log(Levels.notice, "verify:", SpiHelper.createSpiException(status));
                return false;
            }
        } finally {
            keyReference = null;
            privateKey = null;
            outerPrivateKey = null;
            outerPublicKey = null;
            publicKey = null;
            updates = BytesBucket.EMPTY;
            prehash = null;
        }
    }

    /**
     * After m/ prefixes are removed, each slash-separated element becomes a KEY_INDEX, and each
     * trailing apostrophe toggles hardening. For example, m/44'/0'/1 sends hardened 44, hardened
     * 0, then 1. A non-numeric element throws NumberFormatException.
     */
    public static void encodeDerivationChain(Payload payload, String indexString) {
        indexString = dropm(indexString);
        if(payload != null && indexString != null) {
            if(inKeyDerivationUseDerivationString) {
                payload.add(new PayloadPart(PayloadTypes.DERIVATION_STRING, StringEncoding.encode(indexString)));
            } else {
                String q = "'";

                StringTokenizer t = new StringTokenizer(indexString, "/");
                while (t.hasMoreElements()) {
                    String tt = t.nextToken();
                    boolean hard = false;
                    while (tt.endsWith(q)) {
                        tt = tt.substring(0, tt.length() - q.length());
                        hard = !hard;
                    }
                    int i = Integer.parseInt(tt);
                    if (hard) i = PrimusSpecs.CkdGenParameterSpec.hardened(i);
                    payload.add(new PayloadPart(PayloadTypes.KEY_INDEX, i));
                }
            }
        }
    }

    /**
     * Removes every leading m/, e.g. m/m/5 becomes 5; null stays null.
     */
    public static String dropm(String indexString) {
        String dropwhat = "m/";
        while(indexString != null && indexString.startsWith(dropwhat)) {
            indexString = indexString.substring(dropwhat.length());
        }
        return indexString;
    }

    /**
     * Counts non-empty slash-separated tokens, including a leading m, e.g. m/44'/0 gives 3; null
     * or empty gives 0.
     */
    public static int derivationChainDepth(String indexString) {
        if(indexString == null || indexString.length() == 0) return 0;
        return new StringTokenizer(indexString, "/").countTokens();
    }

    /**
     * Parses the last path element, and leading or trailing apostrophes each toggle hardening; a
     * hardened index is returned negated. For example, m/44'/7' gives -7 and m/3 gives 3.
     */
    public static int derivationChainChild(String indexString) {
        if(indexString == null || indexString.length() == 0) return 0;
        int p = indexString.lastIndexOf("/");
        if(p != -1) indexString = indexString.substring(p + 1);
        boolean hard = false;
        while(indexString.startsWith("\'")) {
            indexString = indexString.substring(1);
            hard = !hard;
        }
        while(indexString.endsWith("\'")) {
            indexString = indexString.substring(0, indexString.length()-1);
            hard = !hard;
        }
        int i = Integer.parseInt(indexString);
        return i * (hard ? -1 : 1);
    }

    /**
     * Three wrappers around the lookup differ only in what an unknown name throws:
     * PrimusProviderException, NoSuchAlgorithmException or IllegalArgumentException.
     */
    public static int findSignatureAlgorithmsConstantThrowHarder(String algorithm) throws PrimusProviderException {
        try {
            return findSignatureAlgorithmsConstantThrow(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new PrimusProviderException(e);
        }
    }

    public static int findSignatureAlgorithmsConstantThrow(String algorithm) throws NoSuchAlgorithmException {
        int c = findSignatureAlgorithmsConstant(algorithm);
        if(c == -1) throw new NoSuchAlgorithmException("Signature algorithm " + algorithm + " not supported");
        return c;
    }

    public static int findSignatureAlgorithmsConstantThrowIae(String algorithm) throws IllegalArgumentException {
        int c = findSignatureAlgorithmsConstant(algorithm);
        if(c == -1) throw new IllegalArgumentException("unsupported sign algorithm " + algorithm);
        return c;
    }

    /**
     * Searches the classic, extended and PQC signature tables in that order; the first hit wins,
     * and -1 means unknown.
     */
    public static int findSignatureAlgorithmsConstant(String algorithm) {
        int c = SignatureAlgorithms.getConstant(algorithm);
        if(c != -1) return c;
        c = SignatureAlgorithmsX.getConstant(algorithm);
        if(c != -1) return c;
        c = SignatureAlgorithmsPqc.getConstant(algorithm);
        if(c != -1) return c;
        return -1;
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    private static String firstOf(String... strings) {
        for(String string : strings) {
            if(string != null) return string;
        }
        return null;
    }

    /**
     * A registered authorization callback takes precedence and receives a copy of the data.
     * Otherwise the keys are tried in order, then the global authorization.
     */
    public static PrimusAuthorization findAuthorization(int operation, byte[] payload, Key... keys) {
        PrimusAuthorization.AuthorizationCallback ac = PrimusAuthorization.getAuthorizationCallback();
        if (ac != null)
            return ac.get(operation, Credentials.clone(payload));
        return findAuthorization(keys);
    }

    /**
     * Returns the first key's authorization; keys that throw are skipped. The global authorization
     * is used when no key has one.
     */
    public static PrimusAuthorization findAuthorization(Key... keys) {
        if (keys != null) {
            for (Key key : keys) {
                if (key != null) {
                    try {
                        PrimusAuthorization authorization = PrimusAuthorization.getAuthorization(key);
                        if (authorization != null) return authorization;
                    } catch (PrimusProviderException e) {
                        // intentionally empty
                    }
                }
            }
        }
        return PrimusAuthorization.getAuthorization();
    }

    /**
     * Unlike the lookup, every source is asked, so the callback, each key and the global store may
     * each consume one authorization. The first non-null result, in that order, is returned.
     */
    public static PrimusAuthorization findAndConsumeAuthorization(int operation, byte[] payload, Key... keys) {
        PrimusAuthorization auth = null;
        PrimusAuthorization.AuthorizationCallback ac = PrimusAuthorization.consumeAuthorizationCallback();
        if (ac != null) {
            PrimusAuthorization authorization = ac.get(operation, Credentials.clone(payload));
            if (authorization != null && auth == null) {
                auth = authorization;
            }
        }
        PrimusAuthorization authorization = findAndConsumeAuthorization(keys);
        if (authorization != null && auth == null) {
            auth = authorization;
        }
        return auth;
    }

    public static PrimusAuthorization findAndConsumeAuthorization(Key... keys) {
        PrimusAuthorization auth = null;
        if (keys != null) {
            for (Key key : keys) {
                if (key != null) {
                    try {
                        PrimusAuthorization authorization = PrimusAuthorization.consumeAuthorization(key);
                        if (authorization != null && auth == null) {
                            auth = authorization;
                        }
                    } catch (PrimusProviderException e) {
                        // intentionally empty
                    }
                }
            }
        }
        PrimusAuthorization authorization = PrimusAuthorization.consumeAuthorization();
        if (authorization != null && auth == null) {
            auth = authorization;
        }
        return auth;
    }

    /**
     * Consumes or only looks up, depending on consumeAuthorizations.
     */
    public static PrimusAuthorization findOrConsumeAuthorization(int operation, byte[] payload, Key... keys) {
        PrimusAuthorization authorization = consumeAuthorizations
                ? findAndConsumeAuthorization(operation, payload, keys)
                : findAuthorization(operation, payload, keys);
        return authorization;
    }

    public static PrimusAuthorization findOrConsumeAuthorization(Key... keys) {
        PrimusAuthorization authorization = consumeAuthorizations
                ? findAndConsumeAuthorization(keys)
                : findAuthorization(keys);
        return authorization;
    }

    /**
     * Generic RSASSA-PSS constants become the constant of the PSS name from setParameter, or the
     * SHA-256 default, or an IllegalArgumentException when defaults are off. Other constants are
     * replaced by the PSS name when it overrides all and no prehash name is active. For example,
     * SHA256withRSA plus a SHA-384 spec becomes SHA384withRSA/PSS.
     */
    private int checkSignatureAlgorithmForRsaSsaPss(int alg) throws NoSuchAlgorithmException {
        if (alg == SignatureAlgorithms.metRsaSsaPss) {
            if(effectiveAlgorithm2 == null) {
                if(!haveDefaultHashForRsaSsaPss) {
                    throw  new IllegalArgumentException("must call Signature.setParameter with "+algorithm+" before");
                }
                alg = findSignatureAlgorithmsConstantThrow(defaultHashForRsaSsaPss);
            } else {
                alg = findSignatureAlgorithmsConstantThrow(effectiveAlgorithm2);
            }
        } else if (alg == SignatureAlgorithms.metRsaNoneSsaPss) {
            if(effectiveAlgorithm2 == null) {
                if(!haveDefaultHashForRsaSsaPss) {
                    throw  new IllegalArgumentException("must call Signature.setParameter with "+algorithm+" before");
                }
                alg = findSignatureAlgorithmsConstantThrow(defaultHashForNoneRsaSsaPss);
            } else {
                alg = findSignatureAlgorithmsConstantThrow(effectiveAlgorithm2);
            }
        } else {
            if (pssParameterSpecOverridesAll && effectiveAlgorithm2 != null && effectiveAlgorithm == null) {
                alg = findSignatureAlgorithmsConstantThrow(effectiveAlgorithm2);
            }
        }
        return alg;
    }

    public static PrimusAuthorization adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings(PrimusAuthorization authorization, KeyObject keyObject) {
        return adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings(authorization, keyObject, (Transport) null);
    }

    /**
     * With key-type precedence on and a key object given, an EKA key type keeps its authorization
     * or gets an empty PrimusAuthorization. Any other key type drops it. A null transport uses the
     * key's own type lookup.
     */
    public static PrimusAuthorization adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings(PrimusAuthorization authorization, KeyObject keyObject, Transport transport) {
        if (keyTypePrecedenceOverAuthorizations && keyObject != null) {
            final int keyType = transport == null ? keyObject.getKeyType() : keyObject.getKeyType(transport);
            final boolean ska = KeyTypes.isEkaKeyType(keyType);
            if (authorization != null) {
                if (!ska) return null;
            } else {
                if (ska) return new PrimusAuthorization();
            }
        }
        return authorization;
    }
}
