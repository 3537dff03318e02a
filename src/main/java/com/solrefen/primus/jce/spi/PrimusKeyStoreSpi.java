/*
 * Implements the JCE KeyStoreSpi over a Transport. Each instance builds a KeyStoreProt (proth) on
 * that transport, then a KeyStoreCert (certh) and a KeyStoreMetaCache (cache) on top of proth, and
 * the engine methods route through these three helpers. Reads turn an alias into a
 * PlainNamedKeyReference and look up its KeyStoreAliasInfo list in the cache; the first matching
 * algorithm type picks which key object to construct. Writes either re-register an existing
 * provider key object under the alias or import a foreign key through per-algorithm proth calls.
 * Most behaviour switches are boolean properties read from PrimusJceConfiguration, and engineLoad
 * can swap the transport by rebuilding all three helpers.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusExternal;
import com.solrefen.primus.jce.PrimusKeyFields;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.PasswordHash;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.BootTransportConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encoding.RSAHelper;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.BlsPrivateKeyObject;
import com.solrefen.primus.jce.object.BlsPublicKeyObject;
import com.solrefen.primus.jce.object.CamelliaSecretKeyObject;
import com.solrefen.primus.jce.object.DHPrivateKeyObject;
import com.solrefen.primus.jce.object.DHPublicKeyObject;
import com.solrefen.primus.jce.object.DSAPrivateKeyObject;
import com.solrefen.primus.jce.object.DSAPublicKeyObject;
import com.solrefen.primus.jce.object.ECPrivateKeyObject;
import com.solrefen.primus.jce.object.ECPublicKeyObject;
import com.solrefen.primus.jce.object.ECPublicKeyObjectWithChainCode;
import com.solrefen.primus.jce.object.EdPrivateKeyObject;
import com.solrefen.primus.jce.object.EdPublicKeyObject;
import com.solrefen.primus.jce.object.EdPublicKeyObjectWithChainCode;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalNamedKeyReference;
import com.solrefen.primus.jce.object.HMACSecretKeyObject;
import com.solrefen.primus.jce.object.IssPrivateKeyObject;
import com.solrefen.primus.jce.object.IssPublicKeyObject;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyObjectFactory;
import com.solrefen.primus.jce.object.KeyPairKey;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.NamedKeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.PublicReference;
import com.solrefen.primus.jce.object.RSAPrivateKeyObject;
import com.solrefen.primus.jce.object.RSAPublicKeyObject;
import com.solrefen.primus.jce.object.RandomLabel;
import com.solrefen.primus.jce.object.SecretKeyObject;
import com.solrefen.primus.jce.object.TDEASecretKeyObject;
import com.solrefen.primus.jce.pqc.DilithiumPrivateKeyObject;
import com.solrefen.primus.jce.pqc.DilithiumPublicKeyObject;
import com.solrefen.primus.jce.pqc.KyberPrivateKeyObject;
import com.solrefen.primus.jce.pqc.KyberPublicKeyObject;
import com.solrefen.primus.jce.pqc.LmsPrivateKeyObject;
import com.solrefen.primus.jce.pqc.LmsPublicKeyObject;
import com.solrefen.primus.jce.pqc.SphincsPlusPrivateKeyObject;
import com.solrefen.primus.jce.pqc.SphincsPlusPublicKeyObject;
import com.solrefen.primus.jce.pqc.XmssPrivateKeyObject;
import com.solrefen.primus.jce.pqc.XmssPublicKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceProviderInfo;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.session.Deprecater;
import com.solrefen.primus.jce.spec.DHX942Key;
import com.solrefen.primus.jce.spi0.DuplicateEntryException;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.WrongKeyPasswordException;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.spi2.KeyStoreCert;
import com.solrefen.primus.jce.spi2.KeyStoreMetaCache;
import com.solrefen.primus.jce.spi2.KeyStoreProt;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.BootTransport;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportUnconfiguredException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * KeyStore service whose instances share no alias state of their own: each engine call asks proth,
 * certh or cache. The algorithm name given at construction only sets the import/export and
 * overwriting flags, which change how getKey and engineSetKeyEntry behave.
 */
public class PrimusKeyStoreSpi extends KeyStoreSpi{
    /**
     * Per-class statistics sink; each engine entry point records one named event before doing any
     * work, so counts reflect calls, not successes.
     */
    private static final Statistics stats = Statistics.get(PrimusKeyStoreSpi.class);
    /**
     * Public exponent constant taken from RSAKeyGenParameterSpec.F4, the value 65537, exposed as a
     * public constant for other classes.
     */
    public static final BigInteger DEFAULT_RSA_PUBLIC_KEY_EXPONENT = RSAKeyGenParameterSpec.F4;

    /**
     * When true, storing a provider key object under the name it already has changes only its
     * password instead of moving it; see setKeyEntryPrimusKey.
     */
    private static final boolean allowSameRename = PrimusJceConfiguration.getBooleanProperty("allowSameRename", true);
    /**
     * When true, re-storing a key under its own name with an identical password hash returns
     * without touching the store.
     */
    private static final boolean skipRepersisting = PrimusJceConfiguration.getBooleanProperty("skipRepersisting", true);
    /**
     * When true, a same-name password change first tries PrimusKeyFields.setSharedKeyValue and
     * falls back to the temporary-alias shuffle only if that throws a RuntimeException.
     */
    private static final boolean useKeyValueWithPasswordChange = PrimusJceConfiguration.getBooleanProperty("useKeyValueWithPasswordChange", true);

    /**
     * When true, engineGetCertificateAlias scans every alias for an equal stored certificate
     * before trying the chain search.
     */
    private static final boolean getCertificateAliasKeepsSearching = PrimusJceConfiguration.getBooleanProperty("getCertificateAliasKeepsSearching", true);
    /**
     * When true, and the keystore is not an import/export type, a not-found private key lookup in
     * getKey falls back to returning a public key reference for the same alias. Its default comes
     * from PrimusJceServices.enableNewXFeatures.
     */
    private static final boolean getReturnsPublicsToo = PrimusJceConfiguration.getBooleanProperty("getReturnsPublicsToo", PrimusJceServices.enableNewXFeatures());
    /**
     * When true, engineGetCertificateAlias also matches the certificate against every element of
     * each certificate entry's chain, not just the entry's own certificate.
     */
    private static final boolean engineGetCertificateAliasReturnsLaterChainHitToo = PrimusJceConfiguration.getBooleanProperty("engineGetCertificateAliasReturnsLaterChainHitToo", false);
    /**
     * When true, engineGetCertificateAlias collects every matching alias and logs a warning if
     * more than one matches; it still returns the first match.
     */
    private static final boolean warnAboutMultipleHitsAtCertificateAlias = PrimusJceConfiguration.getBooleanProperty("warnAboutMultipleHitsAtCertificateAlias", false);
    /**
     * Lets engineIsCertificateEntry also report true when certh can produce a certificate for the
     * alias even though the cache does not mark it as a certificate entry.
     */
    @Deprecated
    private static final boolean useIsCertificateEntryFallback = PrimusJceConfiguration.getBooleanProperty("UseIsCertificateEntryFallback", false);
    /**
     * Lets getSharedTransport hand out a BootTransport while the shared transport is unconfigured,
     * so the keystore can be created before engineLoad supplies a configuration.
     */
    private static final boolean returnBootKeystore = PrimusJceConfiguration.getBooleanProperty("returnBootKeystore", true);
    /**
     * When true, importing a non-provider key is refused with KeyStoreException unless this
     * instance is an import/export keystore type.
     */
    private static final boolean noImportWithNormalKeystore = PrimusJceConfiguration.getBooleanProperty("noImportWithNormalKeystore", false);

    /**
     * When true, moving a non-ephemeral, non-external key object under a new alias logs a notice,
     * since the object is re-registered rather than copied.
     */
    private static final boolean warnOnNonEphemeralPersisting = PrimusJceConfiguration.getBooleanProperty("warnOnNonEphemeralPersisting", true);
    /**
     * When true, engineGetEntry builds PrivateKeyEntry or SecretKeyEntry itself for
     * password-protected key entries instead of relying on the superclass.
     */
    private static final boolean workaroundForEngineGetEntryIssue = PrimusJceConfiguration.getBooleanProperty("workaroundForEngineGetEntryIssue", true);
    /**
     * When true, engineGetEntry calls engineGetKey with a null password for key entries requested
     * without a protection parameter, before continuing as usual.
     */
    private static final boolean workaroundForChangealiasIssue = PrimusJceConfiguration.getBooleanProperty("workaroundForChangealiasIssue", true);
    /**
     * Test switch: external key references that cannot be stored as key entries are kept as a
     * serialized data object plus a companion "<name>.pw" data object, and lookups consult those
     * objects.
     */
    public static final boolean externalKeysAsDataObjectsTest = PrimusJceConfiguration.getBooleanProperty("externalKeysAsDataObjectsTest", false);

    /**
     * Default for engineStoreIsNoop; the property itself is re-read on every call, unlike the
     * static final flags, which are fixed when the class loads.
     */
    private static final boolean engineStoreIsNoopDefault = true;
    private static final boolean engineStoreIsNoop() {
        return PrimusJceConfiguration.getBooleanProperty("engineStoreIsNoop", engineStoreIsNoopDefault);
    }
    /**
     * Read on every engineStore call; when true, engineStore writes back the bytes captured by the
     * last engineLoad.
     */
    private static final boolean storeLoadedConfig() {
        return PrimusJceConfiguration.getBooleanProperty("storeLoadedConfig", true);
    }
    /**
     * When true, engineLoad keeps a full in-memory copy of its stream in loadedConfig so
     * engineStore can replay it later.
     */
    private static final boolean supportStoreLoadedConfig = PrimusJceConfiguration.getBooleanProperty("supportStoreLoadedConfig", true);
    /**
     * When true, loading a configuration switches PrimusConfiguration off thread-local HSM
     * configuration, so the loaded settings apply process-wide.
     */
    private static final boolean loadConfigImpliesGlobalConfig = PrimusJceConfiguration.getBooleanProperty("loadConfigImpliesGlobalConfig", true);

    /**
     * When true, imported RSA private keys are validated with RSAHelper.check before and after any
     * conversion to CRT form.
     */
    private static final boolean checkRsaParams = PrimusJceConfiguration.getBooleanProperty("checkRsaParams", false);
    /**
     * Enables the pair-import calls (private key plus public key) in keyImport. When false,
     * private keys go through the private-only import calls, and keyImport(Key) peels wrappers
     * before generating the result object.
     */
    private static final boolean supportKeyPairImport = PrimusJceConfiguration.getBooleanProperty("supportKeyPairImport", true);
    /**
     * With pair import enabled, allows pair import even when no matching public key is available,
     * passing null as the public part.
     */
    private static final boolean supportKeyPairImportWithoutPublicKey = PrimusJceConfiguration.getBooleanProperty("supportKeyPairImportWithoutPublicKey", true);

    /**
     * Read per call; when true, certificate getters with no stored certificate synthesize one from
     * the alias's public key via PrimusName.certificateFor.
     */
    private static boolean returnConveniencePrimusCerts() {
        return PrimusJceConfiguration.getBooleanProperty("returnConveniencePrimusCerts", false);
    }
    /**
     * Master switch for checkForDDEA; when false, TDEA and DESede keys are imported under their
     * given algorithm name and length.
     */
    public static final boolean supportForDDEA = PrimusJceConfiguration.getBooleanProperty("supportForDDEA", true);
    /**
     * Read per call; lets checkForDDEA shorten a 24-byte TDEA key to 16 bytes when its last 8
     * bytes repeat its first 8.
     */
    private static final boolean importAsDDEA() {
        return PrimusJceConfiguration.getBooleanProperty("importAsDDEA", false);
    }

    /**
     * When true, getPrivateKey rejects a supplied password for a key that is reachable without
     * one.
     */
    private static final boolean failIfUnneededPasswordProvided = PrimusJceConfiguration.getBooleanProperty("failIfUnneededPasswordProvided", false);

    /**
     * If set, engineProbe returns this value parsed as a boolean and ignores the stack check.
     */
    private final String engineProbeReturnValue = PrimusJceConfiguration.getStringProperty("engineProbeReturnValue", null);
    /**
     * Default comma-separated token list for engineProbe: a single token matched against class
     * names on the current call stack.
     */
    private final String engineProbeReturnTrueOnDefault = ".tools.keytool.";
    /**
     * Token list engineProbe checks against stack class names; a null property value disables the
     * stack check.
     */
    private final String engineProbeReturnTrueOn = PrimusJceConfiguration.getStringProperty("engineProbeReturnTrueOn", engineProbeReturnTrueOnDefault);

    /**
     * Enables isEmptyAliasTreatedAsAbsent, under which the empty alias reads as missing rather
     * than being looked up.
     */
    public static final boolean issue5742compatibility = PrimusJceConfiguration.getBooleanProperty("issue5742compatibility", true);
    /**
     * When true, checkRejectAliases throws for an empty alias on the import and set paths.
     */
    public static final boolean rejectEmptyAliases = PrimusJceConfiguration.getBooleanProperty("rejectEmptyAliases", true);
    /**
     * When true, checkRejectAliases throws for a null alias.
     */
    public static final boolean rejectNullAliases = PrimusJceConfiguration.getBooleanProperty("rejectNullAliases", true);

    /**
     * When true, engineEntryInstanceOf defers to KeyStoreSpi's default instead of the cache-based
     * checks.
     */
    public static final boolean useLegacyEngineEntryInstanceOf = PrimusJceConfiguration.getBooleanProperty("useLegacyEngineEntryInstanceOf", false);

    /**
     * When true, the certificate getters ask engineIsCertificateEntry first and skip the certh
     * fetch for aliases that are not certificate entries.
     */
    public final boolean preCheckWithIsCertificateEntry = PrimusJceConfiguration.getBooleanProperty("preCheckWithIsCertificateEntry", true);

    /**
     * Decides once per instance whether PrimusProviderException is wrapped in a checked
     * KeyStoreException or UnrecoverableKeyException, or rethrown unchanged.
     */
    private final boolean shouldTranslateExceptions = SpiHelper.shouldTranslateExceptions();

    /**
     * Protocol helper holding the transport; every read, import, rename and delete goes through
     * it. It is replaced together with certh and cache in setup.
     */
    private KeyStoreProt proth;
    /**
     * Certificate helper built on proth; serves chains and single certificates by alias.
     */
    private KeyStoreCert certh;
    /**
     * Alias metadata cache built on proth; answers alias listing, entry-type and KeyStoreAliasInfo
     * queries.
     */
    private KeyStoreMetaCache cache;
    /**
     * Keystore type name given at construction, possibly null; only used to derive the two flags
     * below.
     */
    private String algorithm = null;
    /**
     * True for the import/export and overwriting import/export type names; getKey then exports key
     * material instead of returning references.
     */
    private boolean isImportExportAlgorithm = false;
    /**
     * True for the overwriting and overwriting import/export type names; engineSetKeyEntry then
     * deletes existing keys and certificates for the alias first.
     */
    private boolean isOverwritingAlgorithm = false;
    /**
     * Raw bytes of the last stream given to engineLoad, replayed by engineStore; an
     * AtomicReference, so a later load replaces the bytes in one step.
     */
    private final AtomicReference<byte[]> loadedConfig = new AtomicReference<>(null);

    /**
     * Returns null instead of propagating PrimusProviderException, so the no-argument constructor
     * still succeeds when no last KeyStore algorithm is known; both type flags then compare
     * against a null algorithm.
     */
    private static String getLastAlgorithmDontCare(String type) {
        try {
            return SpiHelper.getLastAlgorithm(type);
        } catch (PrimusProviderException e) {
            return null;
        }
    }

    /**
     * True only for the empty string with issue5742compatibility on; null gives false. Callers
     * then return null, false or an empty list without querying the store, so "" never reaches
     * checkRejectAliases on read paths.
     */
    public static boolean isEmptyAliasTreatedAsAbsent(String alias) {
        if (issue5742compatibility && alias != null && alias.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Null is checked before emptiness; with rejectNullAliases off, a null alias passes this check
     * and goes on to PlainNamedKeyReference.
     */
    public static void checkRejectAliases(String alias) {
        if (rejectNullAliases && alias == null) {
            throw new IllegalArgumentException("null alias");
        }
        if (rejectEmptyAliases && alias != null && alias.equals("")) {
            throw new IllegalArgumentException("empty alias");
        }

    }

    /** Constructor usable by KeyStore.getInstance - looks it up from last used algorithm */
    public PrimusKeyStoreSpi() {
        // Used by KeyStore.getInstance through the provider; the keystore type comes from
        // SpiHelper's record of the last requested KeyStore algorithm.
        this(getLastAlgorithmDontCare("KeyStore"));
    }

    public PrimusKeyStoreSpi(String algorithm) {
        // Chains to the transport constructor first, so proth, certh and cache exist before the
        // algorithm and flags are set; setup never sees the algorithm.
        this(getSharedTransport());
        this.algorithm = algorithm;
        stats.event("PrimusKeyStoreSpi");
        // The overwriting import/export name appears in both checks, so that one type sets both
        // flags; the plain overwriting name sets only isOverwritingAlgorithm.
        isImportExportAlgorithm = Equality.equals(algorithm, PrimusJceProviderInfo.importExportKeyStoreTypeName) || Equality.equals(algorithm, PrimusJceProviderInfo.overwritingImportExportKeyStoreTypeName);
        isOverwritingAlgorithm = Equality.equals(algorithm, PrimusJceProviderInfo.overwritingKeyStoreTypeName) || Equality.equals(algorithm, PrimusJceProviderInfo.overwritingImportExportKeyStoreTypeName);
    }

    /**
     * Internal constructor: algorithm stays null and both type flags stay false, so keys come back
     * as references and nothing is pre-deleted.
     */
    public PrimusKeyStoreSpi(Transport transport) {
        setup(transport);
        stats.event("PrimusKeyStoreSpi-internal");
    }

    /**
     * Order matters: certh and cache take proth, so proth must be built first. loadConfig calls
     * this again to move all three helpers onto a new transport together.
     */
    private void setup(Transport transport) {
        proth = new KeyStoreProt(transport, this);
        certh = new KeyStoreCert(proth);
        cache = new KeyStoreMetaCache(proth);
    }

    /** Get a transport instance - usually from <code>SharedTransport</code>, falling back to a boot transport while unconfigured if <code>returnBootKeystore</code> is set */
    private static Transport getSharedTransport() {
        try {
            // Throws TransportUnconfiguredException when the shared transport is not configured
            // and returnBootKeystore is off.
            return SharedTransport.getSharedTransport();
        } catch (TransportUnconfiguredException e) {
            if (returnBootKeystore) {
                return new BootTransport();
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns the key associated with the given alias, using the given
     * password to recover it, or <code>null</code> if there is none.
     */
    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // The password travels inside a PlainNamedKeyReference; the empty alias returns null
        // before any store access when treated as absent.
        stats.event("engineGetKey");
        Loggers.API_LOG.log("getKey");
        if (isEmptyAliasTreatedAsAbsent(alias)) {
            return null;
        } else {
            return getKey(new PlainNamedKeyReference(alias, password));
        }
    }

    /**
     * Normal keystores return a reference object from getPrivateKey. Import/export keystores
     * resolve the key type string and ask proth to export the material, first as a private key and
     * then as a symmetric key. A not-found status yields null, or a fallback public key or
     * external data object; password problems become UnrecoverableKeyException.
     */
    private Key getKey(KeyReference keyReference) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            if (! isImportExportAlgorithm) {
                return getPrivateKey(keyReference);
            } else {
                try {
                    // A null type means the alias is missing, not accessible, or of an unlisted
                    // algorithm; in the test mode an external data object may still supply a
                    // reference to retry with.
                    String keyType = getPrivateKeyType(keyReference);
                    if ((keyType == null) && externalKeysAsDataObjectsTest && keyReference instanceof NamedKeyReference) {
                        Key k = getExternalKeyAsDataObject(((NamedKeyReference) keyReference).getName(), ((NamedKeyReference) keyReference).getPasswordHash());
                        if (k != null) {
                            // Re-resolves the type from the stored key's own reference, so the
                            // export below reads the external key rather than the alias.
                            keyReference = KeyObject.ensureKeyObject(k).getKeyReference();
                            keyType = getPrivateKeyType(keyReference);
                        }
                    }
                    if (keyType == null) {
                        return null;
                    }
                    // exportPrivateKey returning null is taken to mean the entry is not
                    // asymmetric, so the same reference and type are retried as a symmetric key.
                    Key key = proth.exportPrivateKey(keyReference, keyType);
                    if (key == null) {
                        key = proth.exportSymmetricKey(keyReference, keyType);
                    }
                    return key;
                } catch (InvalidKeySpecException e) {
                    // Surfaces spec conversion failures as UnrecoverableKeyException, keeping the
                    // original as the cause, to fit engineGetKey's declared exceptions.
                    throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
                }
            }
        }
        catch (PrimusProviderException e) {
            // Not found: with getReturnsPublicsToo, a normal keystore may return a public-key
            // reference for the alias; any PrimusProviderException from that attempt is swallowed
            // so the data-object check can still run.
            if (SpiHelper.isStatusNotFound(e)) {
                if (getReturnsPublicsToo && !isImportExportAlgorithm) {
                    try {
                        Key publicKey = getPublicKeyReference(keyReference);
                        if (publicKey != null) {
                            return publicKey;
                        }
                    } catch(PrimusProviderException f) {
                        // fall back to the checks below
                    }
                }
                if (externalKeysAsDataObjectsTest && keyReference instanceof NamedKeyReference) {
                    Key k = getExternalKeyAsDataObject(((NamedKeyReference) keyReference).getName(), ((NamedKeyReference) keyReference).getPasswordHash());
                    if (k != null) {
                        return k;
                    }
                }
                return null;
            } else if (shouldTranslateExceptions || SpiHelper.isStatusPasswordProblem(e)) {
                throw (UnrecoverableKeyException) new UnrecoverableKeyException(keyReference + ": " + e).initCause(e);
            }
            else {
                throw e;
            }
        }
    }

    /*package*/ Key getPrivateKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Package-level entry point for callers holding a plain alias and password; it bypasses
        // the stats event and API log that engineGetKey records.
        if (isEmptyAliasTreatedAsAbsent(alias)) {
            return null;
        } else {
            return getPrivateKey(new PlainNamedKeyReference(alias, password));
        }
    }

    /**
     * A false access check throws UnrecoverableKeyException with no message, unlike
     * getPrivateKeyType, which returns null in the same case. The object returned carries only the
     * reference, with parameters fetched where the type needs them.
     */
    public Key getPrivateKey(KeyReference keyReference)
           throws NoSuchAlgorithmException, UnrecoverableKeyException
   {
       stats.event("getPrivateKey");
       if (!proth.checkKeyAccess(keyReference)) {
           throw new UnrecoverableKeyException();
       }
       // If the key is also reachable through a PublicReference without the password, supplying a
       // password is treated as an error; an exception during that probe counts as not reachable,
       // so the call goes on.
       if (failIfUnneededPasswordProvided && keyReference instanceof NamedKeyReference) {
           NamedKeyReference namedKeyReference = (NamedKeyReference)keyReference;
           if (namedKeyReference.getPasswordHash() != null) {
               PublicReference publicKeyReference = new PublicReference(namedKeyReference);
               boolean b;
               try {
                   b = proth.checkKeyAccess(publicKeyReference);
               } catch (UnrecoverableKeyException|WrongKeyPasswordException e) {
                   b = false;
               }
               if (b) {
                   throw new UnrecoverableKeyException("unneeded password provided with " + keyReference);
               }
           }
       }
       // Metadata comes from the cache, which decides the key object type in the static getKey
       // below.
       List<KeyStoreAliasInfo> aliasInfos = cache.getAliasInfos(keyReference);
       return getKey(keyReference, aliasInfos, this, proth);
   }

    /**
     * Skips both the access check and the unneeded-password check; the caller supplies alias infos
     * it already holds.
     */
    public Key getKey(String alias, char[] password, List<KeyStoreAliasInfo> aliasInfos)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        return getKey(new PlainNamedKeyReference(alias, password), aliasInfos, this, proth);
    }

    /**
     * Dispatches on the first algorithm type in aliasInfos that KeyStoreMetaCache.isKeyEntry
     * accepts, in the fixed order below, so an alias matching several types gets the earliest
     * branch. Returns null for null infos or an unlisted type. spi and proth may be null, in which
     * case parameter lookups are skipped and the objects carry null parameters.
     */
    public static Key getKey(KeyReference keyReference, List<KeyStoreAliasInfo> aliasInfos, PrimusKeyStoreSpi spi, KeyStoreProt proth)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (aliasInfos == null) {
            return null;
        }

        // The RSA branch fetches the public modulus and exponent through spi and links a public
        // object to the private one; a RuntimeException there is only logged at notice, and the
        // private object is still returned.
        if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.RSA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.RSAEKA)) {
            RSAPrivateKeyObject rsaPrivateKeyObject = new RSAPrivateKeyObject(keyReference);
            try {
                RSAPublicKey rsaPublicKeyMaterial = spi == null ? null : (RSAPublicKey)spi.getPublicKey(keyReference);
                RSAPublicKeyObject rsaPublicKeyObject = new RSAPublicKeyObject(keyReference, rsaPublicKeyMaterial);
                rsaPublicKeyObject.setLinked(rsaPrivateKeyObject);
            } catch (RuntimeException e) {
                Loggers.WARN_LOG.log(Levels.notice, "PublicKey part:", e);
            }
            return rsaPrivateKeyObject;

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DSA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DSAEKA)) {
              DSAPublicKey publicKey;
              try {
                publicKey = proth == null ? null : (DSAPublicKey)proth.getPublicKeyMaterialDSA(keyReference);
              } catch (PrimusProviderException e) {
                  publicKey = null;
              }
              return new DSAPrivateKeyObject(keyReference, publicKey == null ? null : publicKey.getParams());

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DH) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DHX942)) {
              DHPublicKey publicKey;
              try {
                  publicKey = proth == null ? null : (DHPublicKey)proth.getPublicKeyMaterialDH(keyReference);
              } catch (PrimusProviderException e) {
                  publicKey = null;
              }
              return new DHPrivateKeyObject(keyReference, publicKey == null ? null : publicKey.getParams());

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EC) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECEKA)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKD) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKDEKA)) {
            ECParameterSpec ecParameterSpec;
            try {
                ecParameterSpec = proth == null ? null : proth.getECParameterSpec(keyReference, aliasInfos);
            } catch (PrimusProviderException e) {
                ecParameterSpec = null;
            }
            return new ECPrivateKeyObject(keyReference, ecParameterSpec);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSAEKA)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANO) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANOEKA)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10EKA)) {
            return new EdPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ISS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ISSEKA)) {
            return new IssPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.BLS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.BLSEKA)) {
            return new BlsPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DILITHIUM) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DILITHIUMEKA)) {
            return new DilithiumPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.SPHINCSPLUS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.SPHINCSPLUSEKA)) {
            return new SphincsPlusPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.KYBER)) {
            return new KyberPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.LMS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.LMSEKA)) {
            return new LmsPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.XMSS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.XMSSEKA)) {
            return new XmssPrivateKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.AES)) {
            return new AESSecretKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.CAMELLIA)) {
            return new CamelliaSecretKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.TDEA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DDEA)) {
            return new TDEASecretKeyObject(keyReference);
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA1)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA1");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA224)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA224");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA256)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA256");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA384)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA384");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA512)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA512");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3224)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA3224");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3256)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA3256");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3384)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA3384");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3512)) {
            return new HMACSecretKeyObject(keyReference, "HMACSHA3512");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.CHACHA20)) {
            return new SecretKeyObject(keyReference, "ChaCha20");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.POLY1305)) {
            return new HMACSecretKeyObject(keyReference, "Poly1305");
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.UNSPECIFIED)) {
            return new SecretKeyObject(keyReference, "unspecified");
        } else {
            return null;
        }
    }

    /*package*/ String getPrivateKeyType(KeyReference keyReference)
            throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        // Missing or inaccessible keys give null instead of an exception, which lets getKey treat
        // them as absent.
        try {
            if (!proth.checkKeyAccess(keyReference)) {
                return null;
            }
        } catch (NotFoundException e) {
            return null;
        }
        List<KeyStoreAliasInfo> aliasInfos = cache.getAliasInfos(keyReference);
        return getPrivateKeyType(aliasInfos);
    }

    /*package*/ String getPrivateKeyType(List<KeyStoreAliasInfo> aliasInfos)
            throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        // Same branch order and grouping as the static getKey, so a name returned here matches the
        // object type built there; EdDSA variants also report "EC". getKey passes these names to
        // proth's export calls, so both lists must change together.
        if (aliasInfos == null) {
            return null;
        }

        if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.RSA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.RSAEKA)) {
        	return "RSA";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DSA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DSAEKA)) {
        	return "DSA";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DH) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DHX942)) {
        	return "DH";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EC) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECEKA)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKD) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKDEKA)) {
        	return "EC";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSAEKA)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANO) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANOEKA)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10EKA)) {
        	return "EC";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ISS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ISSEKA)) {
        	return "ISS";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.BLS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.BLSEKA)) {
        	return "BLS";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DILITHIUM) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DILITHIUMEKA)) {
        	return "Dilithium";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.SPHINCSPLUS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.SPHINCSPLUSEKA)) {
        	return "SphincsPlus";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.KYBER)) {
        	return "Kyber";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.LMS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.LMSEKA)) {
        	return "LMS";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.XMSS) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.XMSSEKA)) {
        	return "XMSS";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.AES)) {
        	return "AES";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.CAMELLIA)) {
        	return "Camellia";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.TDEA) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DDEA)) {
        	return "TDEA";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA1)) {
        	return "HMACSHA1";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA224)) {
        	return "HMACSHA224";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA256)) {
        	return "HMACSHA256";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA384)) {
        	return "HMACSHA384";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA512)) {
        	return "HMACSHA512";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3224)) {
        	return "HMACSHA3224";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3256)) {
        	return "HMACSHA3256";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3384)) {
        	return "HMACSHA3384";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.HMACSHA3512)) {
        	return "HMACSHA3512";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.CHACHA20)) {
        	return "ChaCha20";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.POLY1305)) {
        	return "Poly1305";
        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.UNSPECIFIED)) {
        	return "unspecified";
        } else {
            return null;
        }
    }

    /**
     * Always fetches RSA public material whatever the entry's algorithm; the static getKey casts
     * the result to RSAPublicKey in its RSA branch.
     */
    public Key getPublicKey(KeyReference keyReference)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        stats.event("getPublicKey");
        return proth.getPublicKeyMaterialRSA(keyReference);
    }

    /*package*/ Key getPublicKey(byte[] bigBinaryBlob)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Decodes RSA public material from a binary blob rather than from a stored entry.
        return proth.getPublicKeyMaterialRSA(bigBinaryBlob);
    }

    /*package*/ Key getPublicKeyReference(String alias)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Builds a password-less reference, since public parts are looked up without credentials.
        if (isEmptyAliasTreatedAsAbsent(alias)) {
            return null;
        } else {
            return getPublicKeyReference(new PlainNamedKeyReference(alias));
        }
    }

    public Key getPublicKeyReference(KeyReference keyReference)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        stats.event("getPublicKeyReference");
        List<KeyStoreAliasInfo> aliasInfos = cache.getAliasInfos(keyReference);
        return getPublicKeyReference(keyReference, aliasInfos);
    }

    /*package*/ Key getPublicKeyReference(KeyReference keyReference, List<KeyStoreAliasInfo> aliasInfos)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Matches only PUBLIC_KEY-typed infos, in the same algorithm order as getKey, and returns
        // null when none match. The EC, Ed, ISS and BLS branches open a new session and a broker
        // on the shared transport rather than proth's transport, and read extra outputs through
        // one-element holder arrays.
        if (aliasInfos == null) {
            return null;
        }

        if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.RSA, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.RSAEKA, KeyTypes.PUBLIC_KEY)) {
            // The RSA object carries the fetched public material directly.
            RSAPublicKey k = (RSAPublicKey)proth.getPublicKeyMaterialRSA(keyReference);
            return new RSAPublicKeyObject(keyReference, k);

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DSA, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DSAEKA, KeyTypes.PUBLIC_KEY)) {
            // A DSA or DH entry must yield public material here; a null result from proth would
            // fail on getParams.
            DSAPublicKey k = (DSAPublicKey)proth.getPublicKeyMaterialDSA(keyReference);
            return new DSAPublicKeyObject(keyReference, k.getParams(), k.getY());

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DH, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DHX942, KeyTypes.PUBLIC_KEY)) {
            DHPublicKey k = (DHPublicKey)proth.getPublicKeyMaterialDH(keyReference);
            return new DHPublicKeyObject(keyReference, k.getParams(), k.getY());

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EC, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECEKA, KeyTypes.PUBLIC_KEY)
            || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKD, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKDEKA, KeyTypes.PUBLIC_KEY)) {
            // getECPublicKeyMaterialW fills the curve parameters and an optional chain code
            // through these holders; a non-null chain code selects the subclass that carries it.
            ECParameterSpec[] ecParameterSpec2Holder = new ECParameterSpec[] { null };
            byte[][] chainCode_holder = new byte[][] { null };
            int session = SpiHelper.newsessionObject().intValue();
            RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
            ECPoint w = PrimusKeyPairGeneratorSpi.getECPublicKeyMaterialW(keyReference, (String) null, ecParameterSpec2Holder, chainCode_holder, session, broker);
            ECParameterSpec ecParameterSpec = ecParameterSpec2Holder[0];
            byte[] chainCode = chainCode_holder[0];
            if (chainCode == null) {
                return new ECPublicKeyObject(keyReference, ecParameterSpec, w);
            } else {
                return new ECPublicKeyObjectWithChainCode(keyReference, ecParameterSpec, w, chainCode);
            }

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSA, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSAEKA, KeyTypes.PUBLIC_KEY)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANO, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANOEKA, KeyTypes.PUBLIC_KEY)
                || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10EKA, KeyTypes.PUBLIC_KEY)) {
            // The chain code and OID come back through holders; the four combinations of present
            // or absent values pick among four constructors.
            byte[][] chainCode_holder = new byte[][] { null };
            byte[][] oid_holder = new byte[][] { null };
            int session = SpiHelper.newsessionObject().intValue();
            RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
            byte[] keyData = PrimusKeyPairGeneratorSpi.getEdPublicKeyMaterial(keyReference, chainCode_holder, oid_holder, session, broker);
            byte[] chainCode = chainCode_holder[0];
            byte[] oid = oid_holder[0];
            if (chainCode == null) {
                if (oid == null) {
                    return new EdPublicKeyObject(keyReference, keyData);
                } else {
                    return new EdPublicKeyObject(keyReference, keyData, oid);
                }
            } else {
                if (oid == null) {
                    return new EdPublicKeyObjectWithChainCode(keyReference, keyData, chainCode);
                } else {
                    return new EdPublicKeyObjectWithChainCode(keyReference, keyData, oid, chainCode);
                }
            }

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ISS, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ISSEKA, KeyTypes.PUBLIC_KEY)) {
            int session = SpiHelper.newsessionObject().intValue();
            RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
            // The security level is returned through this one-element array and wrapped into
            // IssParameters for the key object.
            int[] security = new int[1];
            byte[] keyData = PrimusKeyPairGeneratorSpi.getIssPublicKeyMaterial(keyReference, security, session, broker);
            PrimusSpecs.IssParameters parms = new PrimusSpecs.IssParameters(security[0]);
            return new IssPublicKeyObject(keyReference, keyData, parms);

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.BLS, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.BLSEKA, KeyTypes.PUBLIC_KEY)) {
            // The OID holder is optional; setOid is called only when the store returned one.
            byte[][] oid_holder = new byte[][] { null };
            int session = SpiHelper.newsessionObject().intValue();
            RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
            byte[] keyData = PrimusKeyPairGeneratorSpi.getBlsPublicKeyMaterial(keyReference, oid_holder, session, broker);
            BlsPublicKeyObject k = new BlsPublicKeyObject(keyReference, keyData);
            byte[] oid = oid_holder[0];
            if (oid != null) {
                k.setOid(oid);
            }
            return k;

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DILITHIUM, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.DILITHIUMEKA, KeyTypes.PUBLIC_KEY)) {
            return new DilithiumPublicKeyObject(keyReference);

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.SPHINCSPLUS, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.SPHINCSPLUSEKA, KeyTypes.PUBLIC_KEY)) {
            return new SphincsPlusPublicKeyObject(keyReference);

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.KYBER, KeyTypes.PUBLIC_KEY)) {
            return new KyberPublicKeyObject(keyReference);

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.LMS, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.LMSEKA, KeyTypes.PUBLIC_KEY)) {
            return new LmsPublicKeyObject(keyReference);

        } else if (KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.XMSS, KeyTypes.PUBLIC_KEY) || KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.XMSSEKA, KeyTypes.PUBLIC_KEY)) {
            return new XmssPublicKeyObject(keyReference);

        } else {
            return null;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        stats.event("engineGetCertificateChain");
        Loggers.API_LOG.log("getCertificateChain");
        // With preCheckWithIsCertificateEntry, aliases the cache does not mark as certificate
        // entries skip the chain fetch and go straight to the convenience fallback or null.
        boolean dontFetch = false;
        if (preCheckWithIsCertificateEntry) {
            dontFetch = !engineIsCertificateEntry(alias);
        }
        Certificate[] c = dontFetch ? null : certh.getCertificateChain(alias);
        if (c != null) {
            return c;
        } else if (returnConveniencePrimusCerts()) {
            try {
                return new Certificate[] { PrimusName.certificateFor((PublicKey)getPublicKeyReference(alias)) };
            }
            catch (UnrecoverableKeyException | NoSuchAlgorithmException | RuntimeException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        stats.event("engineGetCertificate");
        Loggers.API_LOG.log("getCertificate");
        boolean dontFetch = false;
        if (preCheckWithIsCertificateEntry) {
            dontFetch = !engineIsCertificateEntry(alias);
        }
        // getCertificateOrFromChain can return a certificate taken from a stored chain as well as
        // a standalone certificate.
        Certificate c = dontFetch ? null : certh.getCertificateOrFromChain(alias);
        if (c != null) {
            return c;
        } else if (returnConveniencePrimusCerts()) {
            try {
                return PrimusName.certificateFor((PublicKey)getPublicKeyReference(alias));
            }
            catch (UnrecoverableKeyException | NoSuchAlgorithmException | RuntimeException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /*package*/ Key exportSymmetricKey(KeyReference keyReference, String algorithm) {
        // Thin package-level pass-throughs to proth so helper classes in this package can export
        // through an existing keystore instance.
        return proth.exportSymmetricKey(keyReference, algorithm);
    }

    /*package*/ Key exportPrivateKey(KeyReference keyReference, String algorithm, Class<?> clazz) throws InvalidKeySpecException, NoSuchAlgorithmException {
        return proth.exportPrivateKey(keyReference, algorithm, clazz);
    }

    /*package*/ Key exportPublicKey(KeyReference keyReference, String algorithm, Class<?> clazz) throws InvalidKeySpecException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return proth.exportPublicKey(keyReference, algorithm, clazz);
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        stats.event("engineGetCreationDate");
        Loggers.API_LOG.log("getCreationDate");
        // The cache stores creation time in nanoseconds, with -1 meaning unknown; for example
        // 1500000000 ns becomes a Date at 1500 ms.
        long n = cache.getCreationNanos(alias);
        return n == -1 ? null : new Date(TimeUnit.NANOSECONDS.toMillis(n));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                               Certificate[] chain)
        throws KeyStoreException
    {
        stats.event("engineSetKeyEntry");
        Loggers.API_LOG.log("setKeyEntry");
        // Null and empty aliases are rejected here with IllegalArgumentException, before the
        // configurable checkRejectAliases in the private setKeyEntry.
        if (alias == null) {
            throw new IllegalArgumentException("keyname/alias null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key null");
        }
        if (alias.length() == 0) {
            throw new IllegalArgumentException("keyname/alias empty");
        }
        // Overwriting keystores delete the alias's existing keys and certificates first; a failed
        // deletion is ignored by preDeleteKeysAndCertificates.
        if (isOverwritingAlgorithm) {
            preDeleteKeysAndCertificates(alias);
        }
        try {
            // The first certificate's public key goes along as a possible public half for pair
            // import; a null, empty or null-headed chain gives null.
            PublicKey possibleOptionalAttachedPublicKey = (chain == null || chain.length == 0 || chain[0] == null) ? null : chain[0].getPublicKey();
            setKeyEntry(alias, key, password, possibleOptionalAttachedPublicKey);
            // The chain is written only after the key entry succeeds, so a failed key import
            // leaves the certificates untouched.
            certh.setCertificateChain(alias, chain);
        }
        catch (PrimusProviderException e)  {
            if (shouldTranslateExceptions) {
                throw new KeyStoreException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Applies the configurable null/empty alias checks before building the password-carrying
     * reference.
     */
    private void setKeyEntry(String alias, Key key, char[] password, PublicKey possibleOptionalAttachedPublicKey)
            throws KeyStoreException {
        checkRejectAliases(alias);
        setKeyEntry(new PlainNamedKeyReference(alias, password), key, possibleOptionalAttachedPublicKey);
    }
    /**
     * Provider key objects are peeled to their KeyObject and re-registered under the alias; any
     * other key is imported. Only a named reference from the import counts as stored, and other
     * reference kinds are rejected unless the external data-object test mode can hold them.
     */
    private void setKeyEntry(NamedKeyReference namedKeyReference, Key key, PublicKey possibleOptionalAttachedPublicKey)
        throws KeyStoreException
    {
        try {
            if (key == null) {
                throw new InvalidKeyException("null key");
            }
            if (KeyObject.isPrimusKey(key)) {
                key = KeyObject.peel(key);
                assert key instanceof KeyObject;
                KeyObject keyObject = (KeyObject)key;
                try {
                    setKeyEntryPrimusKey(namedKeyReference, keyObject);
                } catch (PrimusProviderException e) {
                    // In test mode, an external key that cannot be renamed is kept as a data
                    // object, and the caller's key object is repointed to the alias so later use
                    // goes through the named entry.
                    if (externalKeysAsDataObjectsTest && keyObject.getKeyReference() instanceof ExternalNamedKeyReference) {
                        setExternalKeyAsDataObject(namedKeyReference.getName(), namedKeyReference.getPasswordHash(),
                            (ExternalNamedKeyReference)keyObject.getKeyReference());
                        keyObject.setKeyReference(namedKeyReference);
                    } else {
                        throw e;
                    }
                }
            } else {
                // Checked before import so a normal keystore refuses foreign keys without
                // contacting the store.
                if (noImportWithNormalKeystore) {
                    if (!isImportExportAlgorithm) {
                        throw new KeyStoreException("no import with normal keystore");
                    }
                }
                KeyReference keyReference = namedKeyReference;
                keyReference = keyImport(keyReference, key, possibleOptionalAttachedPublicKey);
                if (keyReference instanceof NamedKeyReference) {
                    // nothing more to do
                } else if (externalKeysAsDataObjectsTest && keyReference instanceof ExternalNamedKeyReference) {
                    setExternalKeyAsDataObject(namedKeyReference.getName(), namedKeyReference.getPasswordHash(), (ExternalNamedKeyReference) keyReference);
                } else {
                    assert keyReference != null;
                    throw new PrimusProviderException("can't setKeyEntry to type " + keyReference.getClass().getSimpleName());
                }
            }
        }
        catch (InvalidKeyException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Writes the serialized external reference under the name and the password hash under
     * "<name>.pw". A null hash clears the companion entry through setDataObject's delete path.
     * getExternalKeyAsDataObject applies the same PasswordHash transform, so the two stored values
     * compare equal.
     */
    void setExternalKeyAsDataObject(String name, byte[] pw, ExternalKeyReference keyReference) {
        KeyObject pseudoKey = new KeyObject(keyReference, (String)null);
        byte[] data = PrimusExternal.toData(pseudoKey);
        pw = pw == null ? pw : PasswordHash.getPasswordHash(pw);
        String pwname = name + ".pw";
        setDataObject(name, data);
        setDataObject(pwname, pw);
    }

    /**
     * On a duplicate, the existing entry is deleted and the write retried once; if that fails, the
     * retry error is attached as suppressed to the original DuplicateEntryException, which is
     * rethrown. Null data means delete, with errors ignored, and a null name does nothing.
     */
    private void setDataObject(String name, byte[] data) {
        if (name != null && data != null) {
            try {
                PrimusKeyFields.setDataObject(name, data);
            } catch (DuplicateEntryException e) {
                try {
                    deleteEntry(name);
                    PrimusKeyFields.setDataObject(name, data);
                } catch (KeyStoreException | RuntimeException f) {
                    AddSuppressed.addSuppressed(e, f);
                    throw e;
                }
            }
        } else if (name != null) {
            try {
                deleteEntry(name);
            } catch (KeyStoreException | RuntimeException e) {
                ;  // ignore
            }
        }
    }

    /**
     * Returns null when no data object exists; otherwise the stored password hash must match the
     * transformed supplied one per Credentials.diffs, or UnrecoverableKeyException is thrown.
     */
    Key getExternalKeyAsDataObject(String name, byte[] pw) throws UnrecoverableKeyException {
        byte[] data = getDataObject(name);
        if (null == data) {
            return null;
        }
        Key k = PrimusExternal.fromData(data);
        pw = pw == null ? pw : PasswordHash.getPasswordHash(pw);
        String pwname = name + ".pw";
        byte[] pw2 = getDataObject(pwname);
        if (Credentials.diffs(pw2, pw) != 0) {
            throw new UnrecoverableKeyException("wrong key password");
        }
        return k;
    }

    /**
     * Maps NotFoundException to null so callers can treat a missing data object as absent.
     */
    private byte[] getDataObject(String name) throws UnrecoverableKeyException {
        try {
            return PrimusKeyFields.getDataObject(name);
        } catch (NotFoundException f) {
            return null;
        }
    }

    /**
     * Synchronized on the key object so two stores of the same object cannot interleave renames.
     * Storing under the object's own name is a password change, not a move, unless the key is
     * external.
     */
    private void setKeyEntryPrimusKey(NamedKeyReference namedKeyReference, KeyObject keyObject) throws KeyStoreException {
        assert keyObject != null;
        synchronized (keyObject) {
            if (allowSameRename && namedKeyReference.getName().equals(keyObject.getName()) && !keyObject.isExternal()) {
                byte[] newPassword = namedKeyReference.getPasswordHash();
                // With skipRepersisting, an unchanged password returns at once; with key passwords
                // disabled, a same-name store is always a no-op.
                if (skipRepersisting && Arrays.equals(keyObject.getPassword(), newPassword)) {
                    return;
                } else if (KeyReferenceSerialization.noKeyPasswords) {
                    return;
                }
                Exception suppressedFromRename = null;
                // Fast path: changes the credentials in place and points the object at the new
                // reference. A RuntimeException is kept to attach to a later failure and the
                // shuffle below runs instead.
                if (useKeyValueWithPasswordChange) {
                    try {
                        PrimusKeyFields.setSharedKeyValue(keyObject, newPassword, PrimusKeyFields.KEY_CREDENTIALS);
                        keyObject.setKeyReference(namedKeyReference);
                        return;
                    } catch (RuntimeException e) {
                        suppressedFromRename = e;
                    }
                }
                // move the key to a temporary alias, drop the old entry, then move it back under the new password
                String alias = namedKeyReference.getName();
                // A random label keeps the temporary alias from colliding with an existing entry,
                // for example "tmpalias-signer-" followed by the label.
                String tmpalias = "tmpalias-" + alias + "-" + RandomLabel.generateLabel();
                String warning = "while renaming " + alias + "/" + tmpalias + ":";
                NamedKeyReference tmpref = new PlainNamedKeyReference(tmpalias, namedKeyReference.getPasswordHash());
                proth.renameKeyEntry(tmpref, keyObject);
                Exception suppressed = null;
                try {
                    // Removes whatever still sits under the original alias after the first rename.
                    // Not-found, directly or as a cause, is expected; other errors are logged and
                    // kept for the final failure report.
                    proth.deleteEntry(alias, null, null);
                } catch (NotFoundException e) {

                } catch (KeyStoreException e) {
                    if (! (e.getCause() instanceof NotFoundException)) {
                        Loggers.WARN_LOG.log(Levels.notice, warning, e);
                        suppressed = e;
                    }
                } catch (RuntimeException e) {
                    Loggers.WARN_LOG.log(Levels.notice, warning, e);
                    suppressed = e;
                }
                try {
                    // Moves the key back under its original alias with the new password; if this
                    // fails, both earlier errors are attached as suppressed before rethrowing.
                    proth.renameKeyEntry(namedKeyReference, keyObject);
                } catch (KeyStoreException|RuntimeException e) {
                    AddSuppressed.addSuppressed(e, suppressedFromRename);
                    AddSuppressed.addSuppressed(e, suppressed);
                    Loggers.WARN_LOG.log(Levels.notice, warning, e);
                    throw e;
                }
            } else {
                // A different name moves the existing object rather than copying it, hence the
                // notice for keys that outlive the session.
                if (warnOnNonEphemeralPersisting && (!keyObject.isEphemeral()) && ! (keyObject.getKeyReference() instanceof ExternalKeyReference)) {
                    Loggers.WARN_LOG.log(Levels.notice, "renaming non-ephemeral key with setKeyEntry (maybe copy semantics expected)");
                }
                proth.renameKeyEntry(namedKeyReference, keyObject);
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        stats.event("engineSetKeyEntry");
        Loggers.API_LOG.log("setKeyEntry");
        if (alias == null) {
            throw new IllegalArgumentException("keyname/alias null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key null");
        }
        if (alias.length() == 0) {
            throw new IllegalArgumentException("keyname/alias empty");
        }
        if (noImportWithNormalKeystore && !isImportExportAlgorithm) {
            throw new KeyStoreException("no import with normal keystore");
        }
        if (isOverwritingAlgorithm) {
            preDeleteKeysAndCertificates(alias);
        }
        try {
            proth.keyImportSymmetric(alias, key, (String)null, (char[])null);
            certh.setCertificateChain(alias, chain);
        }
        catch (PrimusProviderException e)   {
            if (shouldTranslateExceptions) {
                throw new KeyStoreException(e);
            } else {
                throw e;
            }
        }
    }

    /*package*/ Key keyImport(Key key) throws InvalidKeyException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // Imports a foreign key under a fresh reference from KeyReferenceFactory, chosen by the
        // transport configuration, and wraps the result in a provider key object.
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        KeyReference keyref = KeyReferenceFactory.newKeyReference(proth.getTransportConfiguration());
        assert keyref != null;
        keyref = keyImport(keyref, key, null);
        // Without pair import the wrapper is peeled, so the generated object is built from the
        // inner key; DHX942Key is kept whole because the factory needs its X9.42 form.
        if (!supportKeyPairImport && !(key instanceof DHX942Key)) {
            key = KeyObject.peel(key);
        }
        Key newKey = KeyObjectFactory.generate(keyref, key);
        if (newKey == null) {
            throw new InvalidKeyException("unsupported key type " + key.getAlgorithm());
        }
        // For ephemeral references, the loop descends through KeyPairKey.getPrivate until it
        // reaches a KeyObject, then registers a cleanup hook for that object. A value that is
        // neither type is an IllegalStateException.
        boolean ephemeral = keyref instanceof EphemeralKeyReference;
        if (ephemeral) {
            Key newerKey = newKey;
            for ( ; ! (newerKey instanceof KeyObject); newerKey = ((KeyPairKey)newerKey).getPrivate()) {
                if (! (newerKey instanceof KeyPairKey)) {
                    throw new IllegalStateException("neither KeyObject nor KeyPairKey");
                }
            }
            EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(proth.getTransportConfiguration(), (KeyObject)newerKey, this);
        }
        return newKey;
    }

    /*package*/ KeyReference keyImport(String alias, Key key, char[] password)
        throws InvalidKeyException, KeyStoreException
    {
        // Convenience overload with no attached public key, so pair imports rely on a KeyPairKey
        // wrapper or supportKeyPairImportWithoutPublicKey.
        return keyImport(alias, key, password, null);
    }

    /*package*/ KeyReference keyImport(String alias, Key key, char[] password, PublicKey possibleOptionalAttachedPublicKey)
            throws InvalidKeyException, KeyStoreException {
        // Applies the configurable alias checks before building the password-carrying reference
        // used as the import target.
        checkRejectAliases(alias);
        return keyImport(new PlainNamedKeyReference(alias, password), key, possibleOptionalAttachedPublicKey);
    }

    /*package*/ KeyReference keyImport(KeyReference keyReference, Key key, PublicKey possibleOptionalAttachedPublicKey)
        throws InvalidKeyException, KeyStoreException
    {
        // capture the key pair and DH X9.42 wrappers before peeling
        KeyPairKey attached = key instanceof KeyPairKey ? (KeyPairKey)key : null;
        // A DHX942Key wrapper is kept so the DH branch can import it in place of the peeled key.
        DHX942Key attachedDhx942Key = key instanceof DHX942Key ? (DHX942Key)key : null;
        key = KeyObject.peel(key);
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        // Provider key objects never reach here, since setKeyEntry and keyImport(Key) handle them
        // separately; peel is expected to unwrap anything else to a plain key.
        assert ! (key instanceof KeyObject);
        if (noImportWithNormalKeystore) {
            if (!isImportExportAlgorithm) {
                throw new KeyStoreException("no import with normal keystore");
            }
        }
        // A public key from a KeyPairKey wrapper takes precedence over one taken from a
        // certificate chain.
        PublicKey attachedPublicKey = (attached == null) ? possibleOptionalAttachedPublicKey : attached.getPublic();


        // Dispatches on Algorithm.isEquivalent in the order below; unmatched algorithms fall to
        // the encoded symmetric import at the end. Each branch checks the key interface, then
        // imports a pair, a private key alone or a public key, and returns the reference proth
        // gives back, which may differ from the one passed in.
        String algorithm = key.getAlgorithm();
        if (Algorithm.isEquivalent(algorithm, "RSA")) {
            if (!(key instanceof RSAKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a " + RSAKey.class.getName()
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof RSAPrivateKey) {
                // An attached public key of the wrong type is dropped rather than rejected, so the
                // private key imports alone or with a null public part.
                RSAPublicKey publicKey = (attachedPublicKey instanceof RSAPublicKey) ? (RSAPublicKey)attachedPublicKey : null;
                if (checkRsaParams) {
                    RSAHelper.check((RSAPrivateKey)key);
                }
                // Non-CRT RSA private keys are converted to CRT form, using the attached public
                // key when present, because every RSA import call below takes RSAPrivateCrtKey.
                if (!(key instanceof RSAPrivateCrtKey)) {
                    key = RSAHelper.toRSAPrivateCrtKey((RSAPrivateKey) key, publicKey);
                    if (checkRsaParams) {
                        RSAHelper.check((RSAPrivateCrtKey)key);
                    }
                }
                // Pair import is used when enabled and either a public key is at hand or pair
                // import without one is allowed; otherwise only the private key is imported. The
                // later branches use the same rule.
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportRsaPair(keyReference, (RSAPrivateCrtKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportRsaPrivate(keyReference, (RSAPrivateCrtKey)key, algorithm);
                }
            } else if (key instanceof RSAPublicKey) {
                keyReference = proth.keyImportRsaPublic(keyReference, (RSAPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported RSAKey: neither RSAPrivateKey nor RSAPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "DSA")) {
            if (!(key instanceof DSAKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a " + DSAKey.class.getName()
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof DSAPrivateKey) {
                DSAPublicKey publicKey = (attachedPublicKey instanceof DSAPublicKey) ? (DSAPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportDsaPair(keyReference, (DSAPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportDsaPrivate(keyReference, (DSAPrivateKey)key, algorithm);
                }
            } else if (key instanceof DSAPublicKey) {
                keyReference = proth.keyImportDsaPublic(keyReference, (DSAPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported DSAKey: neither DSAPrivateKey nor DSAPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "DH")) {
            if (!(key instanceof DHKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a " + DHKey.class.getName()
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
            // Restores the X9.42 wrapper captured before peeling so its domain parameters reach
            // the DH import.
            key = (attachedDhx942Key == null) ? key : attachedDhx942Key;
            if (key instanceof DHPrivateKey) {
                DHPublicKey publicKey = (attachedPublicKey instanceof DHPublicKey) ? (DHPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportDhPair(keyReference, (DHPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportDhPrivate(keyReference, (DHPrivateKey)key, algorithm);
                }
            } else if (key instanceof DHPublicKey) {
                keyReference = proth.keyImportDhPublic(keyReference, (DHPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported DHKey: neither DHPrivateKey nor DHPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "EC")) {
            // The EC branch also accepts a CkdSeedKey, a derivation seed imported through
            // keyImportEcSeed, even though it is not an ECKey.
            if (!(key instanceof ECKey) && !(key instanceof PrimusSpecs.CkdSeedKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a " + ECKey.class.getName()
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof ECPrivateKey) {
                ECPublicKey publicKey = (attachedPublicKey instanceof ECPublicKey) ? (ECPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportEcPair(keyReference, (ECPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportEcPrivate(keyReference, (ECPrivateKey)key, algorithm);
                }
            } else if (key instanceof ECPublicKey) {
                keyReference = proth.keyImportEcPublic(keyReference, (ECPublicKey)key, algorithm);
            } else if (key instanceof PrimusSpecs.CkdSeedKey) {
                keyReference = proth.keyImportEcSeed(keyReference, (PrimusSpecs.CkdSeedKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported ECKey: neither ECPrivateKey nor ECPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "Ed")) {
            // The remaining algorithm families follow the RSA pattern, each requiring its own
            // PrimusSpecs key interface, with no conversion step.
            if (!(key instanceof PrimusSpecs.EdKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.EdKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.EdPrivateKey) {
                PrimusSpecs.EdPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.EdPublicKey) ? (PrimusSpecs.EdPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportEdPair(keyReference, (PrimusSpecs.EdPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportEdPrivate(keyReference, (PrimusSpecs.EdPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.EdPublicKey) {
                keyReference = proth.keyImportEdPublic(keyReference, (PrimusSpecs.EdPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported EdKey: neither EdPrivateKey nor EdPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "Curve25519")) {
            if (!(key instanceof PrimusSpecs.Curve25519Key)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                        + PrimusSpecs.Curve25519Key.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.Curve25519PrivateKey) {
                PrimusSpecs.Curve25519PublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.Curve25519PublicKey) ? (PrimusSpecs.Curve25519PublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportCurve25519Pair(keyReference, (PrimusSpecs.Curve25519PrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportCurve25519Private(keyReference, (PrimusSpecs.Curve25519PrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.Curve25519PublicKey) {
                keyReference = proth.keyImportCurve25519Public(keyReference, (PrimusSpecs.Curve25519PublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported Curve25519Key: neither Curve25519PrivateKey nor Curve25519PublicKey"
                        + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "ISS")) {
            if (!(key instanceof PrimusSpecs.IssKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.IssKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.IssPrivateKey) {
                PrimusSpecs.IssPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.IssPublicKey) ? (PrimusSpecs.IssPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportIssPair(keyReference, (PrimusSpecs.IssPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportIssPrivate(keyReference, (PrimusSpecs.IssPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.IssPublicKey) {
                keyReference = proth.keyImportIssPublic(keyReference, (PrimusSpecs.IssPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported IssKey: neither IssPrivateKey nor IssPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "BLS")) {
            if (!(key instanceof PrimusSpecs.BlsKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.BlsKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.BlsPrivateKey) {
                PrimusSpecs.BlsPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.BlsPublicKey) ? (PrimusSpecs.BlsPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportBlsPair(keyReference, (PrimusSpecs.BlsPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportBlsPrivate(keyReference, (PrimusSpecs.BlsPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.BlsPublicKey) {
                keyReference = proth.keyImportBlsPublic(keyReference, (PrimusSpecs.BlsPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported BlsKey: neither BlsPrivateKey nor BlsPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "Dilithium")) {
            if (!(key instanceof PrimusSpecs.DilithiumKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.DilithiumKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.DilithiumPrivateKey) {
                PrimusSpecs.DilithiumPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.DilithiumPublicKey) ? (PrimusSpecs.DilithiumPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportDilPair(keyReference, (PrimusSpecs.DilithiumPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportDilPrivate(keyReference, (PrimusSpecs.DilithiumPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.DilithiumPublicKey) {
                keyReference = proth.keyImportDilPublic(keyReference, (PrimusSpecs.DilithiumPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported DilithiumKey: neither DilithiumPrivateKey nor DilithiumPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "Kyber")) {
            if (!(key instanceof PrimusSpecs.KyberKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.KyberKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.KyberPrivateKey) {
                PrimusSpecs.KyberPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.KyberPublicKey) ? (PrimusSpecs.KyberPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportKybPair(keyReference, (PrimusSpecs.KyberPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportKybPrivate(keyReference, (PrimusSpecs.KyberPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.KyberPublicKey) {
                keyReference = proth.keyImportKybPublic(keyReference, (PrimusSpecs.KyberPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported KyberKey: neither KyberPrivateKey nor KyberPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "SphincsPlus")) {
            if (!(key instanceof PrimusSpecs.SphincsPlusKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.SphincsPlusKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.SphincsPlusPrivateKey) {
                PrimusSpecs.SphincsPlusPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.SphincsPlusPublicKey) ? (PrimusSpecs.SphincsPlusPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportSphPair(keyReference, (PrimusSpecs.SphincsPlusPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportSphPrivate(keyReference, (PrimusSpecs.SphincsPlusPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.SphincsPlusPublicKey) {
                keyReference = proth.keyImportSphPublic(keyReference, (PrimusSpecs.SphincsPlusPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported SphincsPlusKey: neither SphincsPlusPrivateKey nor SphincsPlusPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "LMS")) {
            if (!(key instanceof PrimusSpecs.LmsKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.LmsKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.LmsPrivateKey) {
                PrimusSpecs.LmsPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.LmsPublicKey) ? (PrimusSpecs.LmsPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportLmsPair(keyReference, (PrimusSpecs.LmsPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportLmsPrivate(keyReference, (PrimusSpecs.LmsPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.LmsPublicKey) {
                keyReference = proth.keyImportLmsPublic(keyReference, (PrimusSpecs.LmsPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported LmsKey: neither LmsPrivateKey nor LmsPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else if (Algorithm.isEquivalent(algorithm, "XMSS")) {
            if (!(key instanceof PrimusSpecs.XmssKey)) {
                throw new InvalidKeyException("key of algorithm " + algorithm + " is not a "
                    + PrimusSpecs.XmssKey.class.getName() + " (key implementation type is " + key.getClass().getName() + ")");
            }
            if (key instanceof PrimusSpecs.XmssPrivateKey) {
                PrimusSpecs.XmssPublicKey publicKey = (attachedPublicKey instanceof PrimusSpecs.XmssPublicKey) ? (PrimusSpecs.XmssPublicKey)attachedPublicKey : null;
                if (supportKeyPairImport && (publicKey != null || supportKeyPairImportWithoutPublicKey)) {
                    keyReference = proth.keyImportXmssPair(keyReference, (PrimusSpecs.XmssPrivateKey)key, publicKey, algorithm);
                } else {
                    keyReference = proth.keyImportXmssPrivate(keyReference, (PrimusSpecs.XmssPrivateKey)key, algorithm);
                }
            } else if (key instanceof PrimusSpecs.XmssPublicKey) {
                keyReference = proth.keyImportXmssPublic(keyReference, (PrimusSpecs.XmssPublicKey)key, algorithm);
            } else {
                throw new InvalidKeyException("unexpected and unsupported XmssKey: neither XmssPrivateKey nor XmssPublicKey"
                    + " (key implementation type is " + key.getClass().getName() + ")");
            }
        } else {
            // Fallback for all other algorithms: the key's encoded bytes are imported as a
            // symmetric key under the key's own algorithm name; a key without an encoding is
            // rejected.
            byte[] encoded = key.getEncoded();
            if (encoded == null) {
                throw new InvalidKeyException("can't get encoding from " + key.getClass().getName());
            }
            keyReference = keyImportSymmetric(keyReference, encoded, algorithm);
        }
        return keyReference;
      }

    /**
     * The algorithm travels in a one-element holder so checkForDDEA can rename it along with
     * shortening the key bytes.
     */
    private KeyReference keyImportSymmetric(KeyReference keyReference, byte[] key, String keyAlgorithm) throws KeyStoreException {
        String[] keyAlgorithmHolder = { keyAlgorithm };
        key = checkForDDEA(key, keyAlgorithmHolder);
        return proth.keyImportSymmetric(keyReference, key, keyAlgorithmHolder[0]);
    }

    /**
     * Only TDEA or DESede keys are changed, case-insensitively. A 16-byte key is relabelled DDEA.
     * With importAsDDEA, a 24-byte key whose 8 bytes at offset 16 match its first 8 is cut to 16
     * bytes and relabelled too; other lengths pass unchanged.
     */
    private byte[] checkForDDEA(byte[] key, String[] keyAlgorithm) {
        if (supportForDDEA && key != null && keyAlgorithm != null && keyAlgorithm.length != 0) {
            String kalg = keyAlgorithm[0];
            if (kalg != null && ("TDEA".equalsIgnoreCase(kalg) || "DESede".equalsIgnoreCase(kalg))) {
                if (importAsDDEA() && key.length == 24 && Util.startsWith(key, 16, 8, key, 0, 8)) {
                    key = Arrays.copyOfRange(key, 0, 16);
                    keyAlgorithm[0] = "DDEA";
                } else if (key.length == 16) {
                    keyAlgorithm[0] = "DDEA";
                }
            }
        }
        return key;
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        stats.event("engineSetCertificateEntry");
        Loggers.API_LOG.log("setCertificateEntry");
        // With allCertsAsChains, a single certificate is stored as a one-element chain through
        // certh; otherwise its encoded bytes go straight to proth, and only that path rejects a
        // null certificate here.
        if (KeyStoreCert.allCertsAsChains) {
            try {
                Certificate[] chain = new Certificate[] { cert };
                certh.setCertificateChain(alias, chain);
            }
            catch (PrimusProviderException e)     {
                if (shouldTranslateExceptions) {
                    throw new KeyStoreException(e);
                } else {
                    throw e;
                }
            }
        } else {
            if (cert == null) {
                throw new IllegalArgumentException("certificate null");
            }
            byte[] certBytes = KeyStoreCert.certToBytes(cert);
            byte[] certChainBytes = certBytes;
            try {
                proth.setCertificateRelatedBytesEntry(alias, certChainBytes);
            }
            catch (PrimusProviderException e)     {
                if (shouldTranslateExceptions) {
                    throw new KeyStoreException(e);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Test hook writing raw certificate bytes without encoding or translating exceptions.
     */
    public void setCertificateRelatedBytesEntryTest(String alias, byte[] certChainBytes) throws KeyStoreException {
        proth.setCertificateRelatedBytesEntry(alias, certChainBytes);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        stats.event("engineDeleteEntry");
        Loggers.API_LOG.log("deleteEntry");
        try {
            deleteEntry(alias);
        }
        catch (PrimusProviderException e) {
            if (shouldTranslateExceptions) {
                throw new KeyStoreException(e);
            } else {
                throw e;
            }
        }
    }

    /*package*/ void deleteEntry(String alias) throws KeyStoreException {
        // Deletes with no password hash, as used internally for data objects and temporary
        // aliases.
        deleteEntry(alias, (byte[])null);
    }

    @Deprecated
    /*package*/ void deleteEntry(String alias, char[] password) throws KeyStoreException {
        // Hashes the char password with PasswordHash before deleting; the byte[] overload receives
        // an already hashed value.
        deleteEntry(alias, PasswordHash.getPasswordHash(password));
    }

    /*package*/ void deleteEntry(String alias, byte[] passwordHash) throws KeyStoreException {
        proth.deleteEntry(alias, passwordHash, null);
    }

    /**
     * The optional auxiliary transport is handed to proth for the delete.
     */
    public void deleteEntry(String alias, byte[] passwordHash, Transport auxillaryTransport) throws KeyStoreException {
        stats.event("deleteEntry");
        proth.deleteEntry(alias, passwordHash, auxillaryTransport);
    }

    /**
     * The extra true argument selects proth's mode for deleting both keys and certificates under
     * the alias; errors are swallowed because the alias may not exist yet.
     */
    void preDeleteKeysAndCertificates(String alias) throws KeyStoreException {
        try {
            proth.deleteEntry(alias, (byte[])null, (Transport)null, true);
        } catch (PrimusProviderException | KeyStoreException e) {
            ;  // may have been not there
        }
    }

    @Override
    public Enumeration<String> engineAliases()
    {
        stats.event("engineAliases");
        Loggers.API_LOG.log("aliases");
        return aliasesEnumeration();
    }

    /**
     * Enumerates a filtered snapshot of aliases from the cache. With a fast type cache, the
     * cache's inEnumeration counter is raised for as long as the caller iterates, and lowered when
     * the enumeration runs out, throws or is finalized.
     */
    private Enumeration<String> aliasesEnumeration() {
        Set<String> aliases = this.cache.aliasesFiltered();
        final Enumeration<String> baseEnumeration = Collections.enumeration(aliases);
        // signal to the cache that an enumeration is in progress until it is exhausted or finalized
        final KeyStoreMetaCache cache;
        // Without a cache or its fast type cache there is nothing to signal, so the plain snapshot
        // enumeration is returned.
        if ((cache = this.cache) == null || !cache.fastIsTypeCache) {
            return baseEnumeration;
        }
        cache.inEnumeration.incrementAndGet();
        // Starts true; done() flips it with getAndSet, so the counter drops exactly once however
        // many of the three exits fire.
        final AtomicBoolean iterating = new AtomicBoolean(true);
        return new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                // Exhaustion ends the enumeration, so the counter is released as soon as
                // hasMoreElements returns false.
                boolean b;
                try {
                    b = baseEnumeration.hasMoreElements();
                } catch (RuntimeException e) {
                    done();
                    throw e;
                }
                if (!b) {
                    done();
                }
                return b;
            }
            @Override
            public String nextElement() {
                try {
                    // A failing nextElement, such as NoSuchElementException past the end, also
                    // releases the counter before rethrowing.
                    return baseEnumeration.nextElement();
                } catch (RuntimeException e) {
                    done();
                    throw e;
                }
            }
            @Override
            protected void finalize() throws Throwable {
                // Finalization is a last resort for callers that stop iterating early; it releases
                // the counter if the enumeration was abandoned.
                Deprecater.deprecatednoop();
                done();
                super.finalize();
            }
            private void done() {
                if (iterating.getAndSet(false)) {
                    cache.inEnumeration.decrementAndGet();
                }
            }
        };
    }

    /**
     * Returns true if the given alias name exists in the keystore.
     *
     */
    @Override
    public boolean engineContainsAlias(String alias)
    {
        stats.event("engineContainsAlias");
        Loggers.API_LOG.log("containsAlias");
        return containsAlias(alias);
    }

    public boolean containsAlias(String alias)
    {
        // Tries the optionally cached alias info first and asks the cache for a live check only
        // when that gives nothing.
        if (isEmptyAliasTreatedAsAbsent(alias)) {
            return false;
        }
        KeyStoreMetaCache cache;
        if ((cache = this.cache) != null) {
            List<KeyStoreAliasInfo> i = cache.getOptionallyCachedAliasInfo(alias);
                if (i != null) {
                    return true;
                }
            }
        return containsAlias(new PlainNamedKeyReference(alias));
    }

    public boolean containsAlias(NamedKeyReference keyReference)
    {
        // The reference carries no password, so this checks existence, not access.
        return cache.contains(keyReference);
    }

    public boolean containsAlias(String alias, int type)
    {
        if (isEmptyAliasTreatedAsAbsent(alias)) {
            return false;
        } else {
            return containsAlias(new PlainNamedKeyReference(alias), type);
        }
    }

    public boolean containsAlias(NamedKeyReference keyReference, int type)
    {
        // The type code is passed through to the cache to restrict the match to one entry type.
        return cache.contains(keyReference, type);
    }

    public List<KeyStoreAliasInfo> getAliasInfos(String alias) {
        if (isEmptyAliasTreatedAsAbsent(alias)) {
            // The empty alias gives an empty list here, not null, unlike the key getters.
            return Collections.emptyList();
        } else {
            return getAliasInfos(new PlainNamedKeyReference(alias));
        }
    }

    public List<KeyStoreAliasInfo> getAliasInfos(KeyReference keyReference) {
        return cache.getAliasInfos(keyReference);
    }

    /**
     * Builds a throwaway keystore instance on the shared transport for each call, so no cache
     * state carries over between calls.
     */
    public static List<KeyStoreAliasInfo> getAliasInfoss(KeyReference keyReference) {
        return new PrimusKeyStoreSpi(SharedTransport.getSharedTransport()).getAliasInfos(keyReference);
    }

    /**
     * Returns the number of entries in this keystore.
     */
    @Override
    public int engineSize()
    {
        stats.event("engineSize");
        Loggers.API_LOG.log("size");
        // Counts the same filtered alias set that engineAliases enumerates, so size and
        // enumeration agree.
        return cache.aliasesFiltered().size();
    }

    /**
     * Returns true if the entry identified by the given alias
     * is a key entry, and false otherwise.
     *
     */
    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        stats.event("engineIsKeyEntry");
        Loggers.API_LOG.log("isKeyEntry");
        return isKeyEntry(alias);
    }

    private boolean isKeyEntry(String alias) {
        // In the external data-object test mode, aliases stored as data objects also count as key
        // entries.
        boolean ke = cache.isKeyEntry(alias);
        if (externalKeysAsDataObjectsTest && (! ke)) {
            ke = cache.isDataObjectEntry(alias);
        }
        return ke;
    }

    /**
     * Returns true if the entry identified by the given alias
     * is a trusted certificate entry, and false otherwise.
     *
     */
    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        stats.event("engineIsCertificateEntry");
        Loggers.API_LOG.log("isCertificateEntry");
        // && binds tighter than ||, so the certh fallback runs only when the cache says no and the
        // deprecated fallback flag is on.
        return cache.isCertificateEntry(alias) || useIsCertificateEntryFallback && certh.getCertificateOrFromChain(alias) != null;
    }

    /**
     * Returns the alias of the first certificate entry whose certificate
     * equals the given certificate, optionally also searching the
     * certificate chains, or <code>null</code> if none matches.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        stats.event("engineGetCertificateAlias");
        Loggers.API_LOG.log("getCertificateAlias");
        // Walks all aliases from the cache, comparing each certificate entry's certificate with
        // equals. Without multi-hit warnings the first hit returns at once; with them every hit is
        // collected and the first is returned after the count is logged.
        if (getCertificateAliasKeepsSearching) {
            List<String> found = warnAboutMultipleHitsAtCertificateAlias ? new LinkedList<String>() : null;
            for (String a: cache.aliases()) {
                if (safeIsCertificateEntry(a)) {
                    Certificate c = safeGetCertificate(a);
                    if (c != null && c.equals(cert)) {
                        if (warnAboutMultipleHitsAtCertificateAlias) {
                            assert found != null;
                            found.add(a);
                        } else {
                            return a;
                        }
                    }
                }
            }
            if (warnAboutMultipleHitsAtCertificateAlias) {
                assert found != null;
                int n = found.size();
                if (n > 1) {
                    Loggers.WARN_LOG.log("engineGetCertificateAlias: " + n +" aliases for certificate found");
                }
            }
            if (found != null && found.size() != 0) {
                return found.get(0);
            }
        }
        if (engineGetCertificateAliasReturnsLaterChainHitToo) {
            // Optional second pass that matches the certificate anywhere in a certificate entry's
            // chain, including later elements; a null chain is treated as empty.
            for (String a: cache.aliases()) {
                if (safeIsCertificateEntry(a)) {
                    Certificate[] cc = certh.getCertificateChain(a);
                    for (Certificate c: cc == null ? new Certificate[0] : cc) {
                        if (c != null && c.equals(cert)) {
                            return a;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a RuntimeException from one alias into null, so a single unreadable entry does not
     * stop the alias scan.
     */
    private Certificate safeGetCertificate(String alias) {
        try {
            return certh.getCertificateOrFromChain(alias);
        } catch (RuntimeException e) {
            return null;
        }
    }
    /**
     * Treats a RuntimeException as not a certificate entry, so the scan continues with the next
     * alias.
     */
    private boolean safeIsCertificateEntry(String alias) {
        try {
            return cache.isCertificateEntry(alias);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Writes the configuration previously passed to <code>engineLoad</code>, if any.
     * Otherwise a no-op unless <code>engineStoreIsNoop</code> is false.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // A null stream does nothing. With storeLoadedConfig, the password is ignored and the
        // bytes from the last engineLoad are written, or nothing if there were none; with it off,
        // an UnsupportedOperationException follows unless storing is configured as a no-op.
        if (stream != null) {
            if (storeLoadedConfig()) {
                storeConfig(stream, password);
            } else if (! engineStoreIsNoop()) {
                throw new UnsupportedOperationException("PrimusKeyStoreSpi.engineStore");
            }
        }
    }
    /**
     * A no-op for a <code>null</code> parameter or while <code>engineStoreIsNoop</code>
     * is true; otherwise unsupported.
     *
     * @see KeyStore#store
     */
    @Override
    public void engineStore(KeyStore.LoadStoreParameter param)
        throws IOException, NoSuchAlgorithmException, CertificateException {
        // Any non-null parameter with no-op storing turned off is unsupported, whatever its type.
        if (param == null || engineStoreIsNoop()) {
            // fall through
        } else {
            throw new UnsupportedOperationException("PrimusKeyStoreSpi.engineStore " + param.getClass().getName());
        }
    }

    /**
     * Keeps a copy of the given configuration stream and, while only the boot
     * transport is configured, loads the HSM configuration from it.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // The stream is read fully into memory and replaced with a fresh copy, because reading it
        // for loadedConfig consumes it. loadConfig receives both the original, now at end, and the
        // replayable copy. Configuration is applied only while proth still runs on the boot
        // transport configuration.
        InputStream originalStream = stream;
        if (supportStoreLoadedConfig && stream != null) {
            byte[] input = absorbStream(stream);
            loadedConfig.set(input);
            stream = provideStream(input);
        }
        if (proth.getTransportConfiguration() instanceof BootTransportConfiguration) {
            loadConfig(originalStream, stream, password);
        }
    }

    private void loadConfig(InputStream originalStream, InputStream stream, char[] password) throws IOException {
        // Reads transport properties from the copy. The password is stored unless it is empty or
        // exactly the four characters n, u, l, l; for example, a keytool run given "null" leaves
        // the optional password unset.
        if (stream != null) {
            TransportConfiguration.readPropsFromStream(stream);
        }
        if (password != null && password.length != 0 && ! Arrays.equals(password, "null".toCharArray())) {
            TransportConfiguration.optionalPassword.set(password);
        }
        // Discards the boot broker and moves the provider to the front before the shared transport
        // is built from the new properties.
        RequestBroker.getBroker(new BootTransport()).dispose();
        PrimusProvider.pushProviderToFrontCheck();
        if (loadConfigImpliesGlobalConfig) {
            PrimusConfiguration.setUseThreadLocalHsmConfiguration(false);
        }
        // The original stream is visible to transport creation only during getSharedTransport; the
        // finally block clears it even if creation throws.
        TransportConfiguration.activeConfigurationStream.set(originalStream);
        final Transport newTransport;
        try {
            newTransport = getSharedTransport();
        } finally {
            TransportConfiguration.activeConfigurationStream.set(null);
        }
        // If only a boot transport is still available, the helpers stay as they are and
        // SharedTransport is called directly, where an unconfigured transport's exception is not
        // caught; otherwise all three helpers move to the new transport.
        if (newTransport instanceof BootTransport) {
            SharedTransport.getSharedTransport();
        } else {
            setup(newTransport);
        }
    }

    private void storeConfig(OutputStream stream, char[] password) throws IOException {
        // Writes the bytes from the last engineLoad; with no stream or nothing loaded it writes
        // nothing.
        if (stream == null) {
            return;
        }
        byte[] input = loadedConfig.get();
        if (input == null) {
            return;
        }
        copyStream(provideStream(input), stream);
    }

    /**
     * A null input gives an empty array, so loadedConfig never holds null after a load.
     */
    private static byte[] absorbStream(InputStream input) throws IOException {
        if (input == null) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStream(input, output);
        return output.toByteArray();
    }

    /**
     * Wraps a byte array as a fresh stream, treating null as empty, so the same bytes can be
     * replayed any number of times.
     */
    private static InputStream provideStream(byte[] input) throws IOException {
        if (input == null) {
            input = new byte[0];
        }
        return new ByteArrayInputStream(input);
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or -1; for example, a 10000-byte array
     * stream is read as 4096, 4096 and 1808 bytes, and 10000 is returned. Null on either side
     * copies nothing and returns 0.
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) {
            return 0;
        }
        byte[] b = new byte[4096];
        long n = 0;
        int i;
        while ((i = input.read(b)) > 0) {
            output.write(b, 0, i);
            n += i;
        }
        return n;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        stats.event("engineGetEntry");
        Loggers.API_LOG.log("engineGetEntry");
        // For key entries requested without protection, calls engineGetKey with a null password
        // and discards the result before falling through to the superclass.
        if (workaroundForChangealiasIssue && protParam == null && engineContainsAlias(alias) && engineIsKeyEntry(alias)) {
            engineGetKey(alias,null);
        }
        // For password-protected key entries, builds the entry from engineGetKey directly: private
        // keys get the alias's certificate chain, secret keys none. Other results, including null
        // or public keys, fall through to the superclass.
        if (workaroundForEngineGetEntryIssue && protParam != null && protParam instanceof KeyStore.PasswordProtection && engineContainsAlias(alias) && engineIsKeyEntry(alias)) {
            Key key = engineGetKey(alias,((KeyStore.PasswordProtection)protParam).getPassword());
            if (key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
            } else if (key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) key);
            }
        }
        return super.engineGetEntry(alias, protParam);
    }

    @Override
    public boolean engineProbe(InputStream stream) throws IOException {
        // A configured probe value wins outright, for example "true" makes every probe succeed.
        if (engineProbeReturnValue != null) {
            return Boolean.parseBoolean(engineProbeReturnValue);
        } else if (engineProbeReturnTrueOn != null) {
            // Otherwise succeeds when any class on the current call stack contains one of the
            // comma-separated tokens; with the default token, a keytool class such as
            // sun.security.tools.keytool.Main matches.
            for (StackTraceElement ste: new Throwable().getStackTrace()) {
                String n = ste.getClassName();
                for (StringTokenizer i = new StringTokenizer(engineProbeReturnTrueOn,","); i.hasMoreTokens();) {
                    String t = i.nextToken();
                    if (n.contains(t)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /** return the cache's current <code>KeyStoreAliasInfo</code>s by alias */
    public Map<String, List<KeyStoreAliasInfo>> getAllDataNow() {
        // Snapshot of the cache's alias-to-info map at call time, keyed by alias.
        return cache.getDataNow();
    }

    @Override
    public boolean engineEntryInstanceOf(String alias,
                                         Class<? extends KeyStore.Entry> entryClass) {
        // Without the legacy path, entry types are answered from alias metadata without loading
        // keys or certificates. Private and secret checks succeed if any non-null info for the
        // alias has a matching key type; any other entry class gives false.
        if (useLegacyEngineEntryInstanceOf) {
            return super.engineEntryInstanceOf(alias, entryClass);
        } else if (entryClass == KeyStore.TrustedCertificateEntry.class) {
            return engineIsCertificateEntry(alias);
        } else if (entryClass == KeyStore.PrivateKeyEntry.class) {
            KeyStoreMetaCache cache;
            if ((cache = this.cache) != null) {
                List<KeyStoreAliasInfo> i = cache.getOptionallyCachedAliasInfoOrLiveAliasInfo(alias);
                if (i != null) {
                    for (KeyStoreAliasInfo j: i) {
                        if (j != null && KeyTypes.isPrivateKeyType(j.type)) {
                            return true;
                        }
                    }
                }
            }
        } else if (entryClass == KeyStore.SecretKeyEntry.class) {
            KeyStoreMetaCache cache;
            if ((cache = this.cache) != null) {
                List<KeyStoreAliasInfo> i = cache.getOptionallyCachedAliasInfoOrLiveAliasInfo(alias);
                if (i != null) {
                    for (KeyStoreAliasInfo j: i) {
                        if (j != null && KeyTypes.isSecretKeyType(j.type)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
