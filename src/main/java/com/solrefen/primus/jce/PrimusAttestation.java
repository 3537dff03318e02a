package com.solrefen.primus.jce;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.Pem;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.encoding.Xml;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.DuplicateEntryException;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.DeterministicSignature;
import com.solrefen.primus.jce.spi2.EccCurves;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.spi2.SignatureAlgorithms;
import com.solrefen.primus.jce.spi2.TimestampService;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static entry points for attestation and timestamp keys held in the HSM. They create RSA and EC
 * keys, fetch certificate chains, export signed key attributes, and compute key ids and
 * timestamps. Each request draws a fresh transaction number from HsmTransactionNumber and goes
 * through the broker of the shared transport.
 */
public class PrimusAttestation {

    private static final String signAlgorithmDefault = "SHA256withRSA";
    /**
     * These properties are read once, when the class is initialized. Changing them afterwards has
     * no effect on this class.
     */
    private static final String signAlgorithm = PrimusJceConfiguration.getStringProperty("PrimusAttestation.signAlgorithm", signAlgorithmDefault);
    private static final boolean supportExternHelperAttestation = PrimusJceConfiguration.getBooleanProperty("PrimusAttestation.supportExternHelperAttestation", true);

    private static final boolean deterministicSignatureDefault = false;
    private static final boolean deterministicSignature = PrimusJceConfiguration.getBooleanProperty("PrimusAttestation.deterministicSignature", deterministicSignatureDefault);

    /**
     * Gets the value of the {@code PrimusAttestation.signAlgorithm}
     * system property.
     *
     * @return Sign algorithm string
     * @see PrimusSignature
     * @deprecated Use {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}
     */
    @Deprecated
    public static String getSignAlgorithm() {
        // Returns the configured value as is, with no RSA or EC adjustment.
        return signAlgorithm;
    }

    /**
     * Sign algorithm string to be used with RSA-algorithms.
     * This parameter may also contain the PSS suffix auto-pending logic.
     *
     * @return Sign algorithm string
     * @see PrimusSignature
     */
    public static String getRsaSignAlgorithm() {
        // replaceAfter first cuts everything after "with". A configured "SHA256withRSA/PSS"
        // therefore becomes "SHA256withRSA" before "/PSS" is added, so the suffix is never
        // doubled. A value without "with" is kept as it is and still gets "/PSS" when PSS is the
        // default.
        String result = replaceAfter(getSignAlgorithm(), "with", "RSA");
        if (SignatureAlgorithms.rsaPssIsTheNewDefaultRsa) result += "/PSS";
        return result;
    }

    /**
     * Sign algorithm string to be used with EC-algorithms.
     * This parameter may also contain the deterministic signature selector logic.
     *
     * @return Sign algorithm string
     * @see PrimusSignature
     */
    public static String getEcSignAlgorithm() {
        // With the deterministic flag set, the default "SHA256withRSA" becomes "SHA256withECDDSA";
        // without it, the result is "SHA256withECDSA".
        String what = deterministicSignature ? "ECDDSA" : "ECDSA";
        return replaceAfter(getSignAlgorithm(), "with", what);
    }

    /**
     * Replaces everything after the last occurrence of search with replacement. If search does not
     * occur, or any argument is null, text is returned unchanged. Example: ("SHA256withRSA",
     * "with", "ECDSA") gives "SHA256withECDSA". A suffix such as "/PSS" after the search word is
     * dropped along with the rest.
     */
    private static String replaceAfter(String text, String search, String replacement) {
        if (text == null || search == null || replacement == null) return text;
        int index = text.lastIndexOf(search);
        if (index >= 0) {
            index += search.length();
            // When the tail already equals the replacement, the original string is returned
            // instead of a new one.
            if (!text.substring(index).equals(replacement)) {
                return text.substring(0, index) + replacement;
            }
        }
        return text;
    }

    /**
     * Creates an RKS (private and public) RSA attestation key pair.
     * It's stored in the unit under the specified alias.
     * If the private key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * The RSA keys are 3072 bits long.
     *
     * @param attestationKeyName alias name of the key pair
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaAttestationKey(String attestationKeyName) {
        // A null password creates the key without password protection.
        createRsaAttestationKey(attestationKeyName, (char[]) null);
    }

    /**
     * Creates an RKS (private and public) RSA attestation key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * The RSA keys are 3072 bits long.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the created key
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaAttestationKey(String attestationKeyName, char[] attestationKeyPassword) {
        createRsaAttestationKey(attestationKeyName, attestationKeyPassword, 3072);
    }

    /**
     * Creates an RKS (private and public) RSA attestation key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the created key
     * @param keysize requested keysize
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaAttestationKey(String attestationKeyName, char[] attestationKeyPassword, int keysize) {
        createRsaAttestationKey(attestationKeyName, attestationKeyPassword, keysize, null);
    }

    /**
     * Creates an RKS (private and public) RSA attestation key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the created key
     * @param keysize requested keysize
     * @param exponent the public exponent to use
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaAttestationKey(String attestationKeyName, char[] attestationKeyPassword, int keysize, BigInteger exponent) {
        // The alias is checked before the reference is built, so a rejected name never reaches the
        // HSM.
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        createRsaRksKey(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), keysize, exponent, cmd(JceCommands.CREATE_RSA_ATTESTATION_KEY));
    }

    /**
     * Creates an RKS (private and public) RSA timestamp key pair.
     * It's stored in the unit under the specified alias.
     * If the private key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * The RSA keys are 3072 bits long.
     *
     * @param timestampKeyName alias name of the key pair
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaTimestampKey(String timestampKeyName) {
        createRsaTimestampKey(timestampKeyName, (char[]) null);
    }

    /**
     * Creates an RKS (private and public) RSA timestamp key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * The RSA keys are 3072 bits long.
     *
     * @param timestampKeyName alias name of the key pair
     * @param timestampKeyPassword password of the created key
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaTimestampKey(String timestampKeyName, char[] timestampKeyPassword) {
        createRsaTimestampKey(timestampKeyName, timestampKeyPassword, 3072);
    }

    /**
     * Creates an RKS (private and public) RSA timestamp key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param timestampKeyName alias name of the key pair
     * @param timestampKeyPassword password of the created key
     * @param keysize requested keysize
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaTimestampKey(String timestampKeyName, char[] timestampKeyPassword, int keysize) {
        createRsaTimestampKey(timestampKeyName, timestampKeyPassword, keysize, null);
    }

    /**
     * Creates an RKS (private and public) RSA timestamp key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param timestampKeyName alias name of the key pair
     * @param timestampKeyPassword password of the created key
     * @param keysize requested keysize
     * @param exponent the public exponent to use
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createRsaTimestampKey(String timestampKeyName, char[] timestampKeyPassword, int keysize, BigInteger exponent) {
        PrimusKeyStoreSpi.checkRejectAliases(timestampKeyName);
        createRsaRksKey(new PlainNamedKeyReference(timestampKeyName, timestampKeyPassword), keysize, exponent, cmd(JceCommands.CREATE_RSA_TIMESTAMP_KEY));
    }

    private static Response createRsaRksKey(KeyReference keyReference, int keysize, BigInteger exponent, int cmd) {
        final int session = HsmTransactionNumber.INSTANCE.next();
        final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keysize));
        // A null exponent leaves the public exponent part out of the request entirely.
        if (exponent != null) {
            payload.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES, BigIntegerEncoding.encode(exponent)));
        }
        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, cmd, payload);
        Response r = broker.getResponseForRequest(req);
        // A failed status throws here, and the error is annotated with the key reference. A name
        // that is already in use surfaces as the DuplicateEntryException the public methods
        // document.
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));
        // The response is returned so that callers such as createEcAttestationKeyX can read the
        // created key's data.
        return r;
    }

    /**
     * Returns the certificate chain of a created RSA attestation key.
     * The CA contained in the PEM is trusted without any verification.
     *
     * @param attestationKeyName alias name of the key pair
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static Certificate[] getRsaAttestationKeyCertificateChain(String attestationKeyName) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getRsaKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName), (PublicKey) null);
    }

    /**
     * Returns the certificate chain of a created RSA attestation key.
     * The CA contained in the PEM is trusted without any verification.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static Certificate[] getRsaAttestationKeyCertificateChain(String attestationKeyName, char[] attestationKeyPassword) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getRsaKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), (PublicKey) null);
    }

    /**
     * Returns the certificate chain of a created RSA attestation key.
     * The CA contained in the PEM is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @param ca trusted CA
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     */
    public static Certificate[] getRsaAttestationKeyCertificateChain(String attestationKeyName, char[] attestationKeyPassword, Certificate ca) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getRsaKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), publicKey(ca));
    }

    /**
     * Returns the certificate chain of a created RSA attestation key.
     * The CA contained in the PEM is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param attestationKeyName alias name of the key pair
     * @param ca trusted CA
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     */
    public static Certificate[] getRsaAttestationKeyCertificateChain(String attestationKeyName, Certificate ca) {
        return getRsaAttestationKeyCertificateChain(attestationKeyName, (char[]) null, ca);
    }

    /**
     * Returns the certificate chain of a created RSA attestation key.
     * The CA contained in the PEM is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @param ca trusted CA
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     */
    public static Certificate[] getRsaAttestationKeyCertificateChain(String attestationKeyName, char[] attestationKeyPassword, PublicKey ca) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getRsaKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), ca);
    }

    /**
     * Returns the certificate chain of a created RSA attestation key in PEM format.
     *
     * @param attestationKeyName alias name of the key pair
     * @return pem encoded certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static String getRsaAttestationKeyCertificateChainPem(String attestationKeyName) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getKeyCertificateChainPem(new PlainNamedKeyReference(attestationKeyName));
    }

    /**
     * Returns the certificate chain of a created RSA attestation key in PEM format.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @return pem encoded certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static String getRsaAttestationKeyCertificateChainPem(String attestationKeyName, char[] attestationKeyPassword) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getKeyCertificateChainPem(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword));
    }

    /**
     * Creates an RKS (private and public) EC attestation key pair.
     * It's stored in the unit under the specified alias.
     * If the private key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param attestationKeyName alias name of the key pair
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createEcAttestationKey(String attestationKeyName) {
        createEcAttestationKey(attestationKeyName, (char[]) null);
    }

    /**
     * This package-private variant returns the new key's reference instead of discarding it. The
     * external helper path relies on it.
     */
    static KeyReference createEcAttestationKeyX(String attestationKeyName) {
        return createEcAttestationKeyX(attestationKeyName, (char[]) null);
    }

    /**
     * Creates an RKS (private and public) EC attestation key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the created key
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createEcAttestationKey(String attestationKeyName, char[] attestationKeyPassword) {
        createEcAttestationKey(attestationKeyName, attestationKeyPassword, PrimusKeyPairGeneratorSpi.DEFAULTCURVE);
    }

    static KeyReference createEcAttestationKeyX(String attestationKeyName, char[] attestationKeyPassword) {
        return createEcAttestationKeyX(attestationKeyName, attestationKeyPassword, PrimusKeyPairGeneratorSpi.DEFAULTCURVE);
    }

    /**
     * Creates an RKS (private and public) EC attestation key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the created key
     * @param curve name (all the usual names are understood)
     * @throws DuplicateEntryException symbolic name of attestationKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createEcAttestationKey(String attestationKeyName, char[] attestationKeyPassword, String curve) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        createEcRksKey(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), curve, cmd(JceCommands.CREATE_EC_ATTESTATION_KEY));
    }

    static KeyReference createEcAttestationKeyX(String attestationKeyName, char[] attestationKeyPassword, String curve) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);

        KeyReference keyReference = new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword);
        Response r = createEcRksKey(keyReference, curve, cmd(JceCommands.CREATE_EC_ATTESTATION_KEY));
        // The reference returned is the one ExternalKeyReferenceFactory builds from the create
        // response and the plain name reference. Callers later sign with this reference.
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        return keyReference;
    }

    /**
     * Creates an RKS (private and public) EC timestamp key pair.
     * It's stored in the unit under the specified alias.
     * If the private key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param timestampKeyName alias name of the key pair
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createEcTimestampKey(String timestampKeyName) {
        createEcTimestampKey(timestampKeyName, (char[]) null);
    }

    /**
     * Creates an RKS (private and public) EC timestamp key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param timestampKeyName alias name of the key pair
     * @param timestampKeyPassword password of the created key
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createEcTimestampKey(String timestampKeyName, char[] timestampKeyPassword) {
        createEcTimestampKey(timestampKeyName, timestampKeyPassword, PrimusKeyPairGeneratorSpi.DEFAULTCURVE);
    }

    /**
     * Creates an RKS (private and public) EC timestamp key pair.
     * It's stored in the unit under the specified alias.
     * It is guarded by the given password (creating and loading it later
     * requires to present the same password).
     * If the key already exists, no key is created and a
     * respective {@link DuplicateEntryException} exception is raised.
     * <p>Keys created using this method do not use a unique reference name,
     * which makes them unsuitable for use as a CKD key chain anchor.
     *
     * @param timestampKeyName alias name of the key pair
     * @param timestampKeyPassword password of the created key
     * @param curve name (all the usual names are understood)
     * @throws DuplicateEntryException symbolic name of timestampKeyName is already used
     * @throws PrimusProviderException on I/O error
     */
    public static void createEcTimestampKey(String timestampKeyName, char[] timestampKeyPassword, String curve) {
        PrimusKeyStoreSpi.checkRejectAliases(timestampKeyName);
        createEcRksKey(new PlainNamedKeyReference(timestampKeyName, timestampKeyPassword), curve, cmd(JceCommands.CREATE_EC_TIMESTAMP_KEY));
    }

    private static Response createEcRksKey(KeyReference keyReference, String curve, int cmd) {
        final int session = HsmTransactionNumber.INSTANCE.next();
        final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        // An unknown curve name yields -1 and is rejected before any request is sent. The
        // transaction number above has already been drawn at that point.
        final int curveId = EccCurves.getConstant(curve);
        if (curveId == -1) {
            throw new IllegalArgumentException("unsupported curve " + curve);
        }

        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.EC_CURVE_ID, curveId));
        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, cmd, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));
        return r;
    }

    /**
     * Maps the four create commands to their external variants while the ACCESS_EXTERNAL_OBJECT
     * access flag is set. All other commands pass through unchanged.
     */
    private static int cmd(int cmd) {
        // The flag is read when each create call is made. A null value, meaning not set, counts as
        // false.
        Boolean externalFlag = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT);
        boolean external = externalFlag != null && externalFlag;
        if (external) {
            if (cmd == JceCommands.CREATE_RSA_ATTESTATION_KEY) return JceCommands.CREATE_EXTERNAL_RSA_ATTESTATION_KEY;
            if (cmd == JceCommands.CREATE_RSA_TIMESTAMP_KEY) return JceCommands.CREATE_EXTERNAL_RSA_TIMESTAMP_KEY;
            if (cmd == JceCommands.CREATE_EC_ATTESTATION_KEY) return JceCommands.CREATE_EXTERNAL_EC_ATTESTATION_KEY;
            if (cmd == JceCommands.CREATE_EC_TIMESTAMP_KEY) return JceCommands.CREATE_EXTERNAL_EC_TIMESTAMP_KEY;
            return cmd;
        }
        return cmd;
    }

    /**
     * Returns the certificate chain of a created EC attestation key.
     * The CA contained in the PEM is trusted without any verification.
     *
     * @param attestationKeyName alias name of the key pair
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static Certificate[] getEcAttestationKeyCertificateChain(String attestationKeyName) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getEcKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName), (PublicKey) null);
    }

    /**
     * Returns the certificate chain of a created EC attestation key.
     * The CA contained in the PEM is trusted without any verification.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static Certificate[] getEcAttestationKeyCertificateChain(String attestationKeyName, char[] attestationKeyPassword) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getEcKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), (PublicKey) null);
    }

    /**
     * Returns the certificate chain of a created EC attestation key.
     * The CA contained in the PEM is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @param ca trusted CA
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     */
    public static Certificate[] getEcAttestationKeyCertificateChain(String attestationKeyName, char[] attestationKeyPassword, Certificate ca) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getEcKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), publicKey(ca));
    }

    /**
     * Returns the certificate chain of a created EC attestation key.
     * The CA contained in the PEM is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param attestationKeyName alias name of the key pair
     * @param ca trusted CA
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     */
    public static Certificate[] getEcAttestationKeyCertificateChain(String attestationKeyName, Certificate ca) {
        return getEcAttestationKeyCertificateChain(attestationKeyName, (char[]) null, ca);
    }

    /**
     * Returns the certificate chain of a created EC attestation key.
     * The CA contained in the PEM is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @param ca trusted CA
     * @return certificate chain
     * @throws NotFoundException the key does not exist
     */
    public static Certificate[] getEcAttestationKeyCertificateChain(String attestationKeyName, char[] attestationKeyPassword, PublicKey ca) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getEcKeyCertificateChain(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), ca);
    }

    /**
     * Returns the certificate chain of a created EC attestation key in PEM format.
     *
     * @param attestationKeyName alias name of the key pair
     * @return pem encoded certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static String getEcAttestationKeyCertificateChainPem(String attestationKeyName) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getKeyCertificateChainPem(new PlainNamedKeyReference(attestationKeyName));
    }

    /**
     * Returns the certificate chain of a created EC attestation key in PEM format.
     *
     * @param attestationKeyName alias name of the key pair
     * @param attestationKeyPassword password of the key
     * @return pem encoded certificate chain
     * @throws NotFoundException the key does not exist
     * @throws PrimusProviderException on I/O error
     */
    public static String getEcAttestationKeyCertificateChainPem(String attestationKeyName, char[] attestationKeyPassword) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getKeyCertificateChainPem(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword));
    }

    /**
     * A null certificate maps to a null key, which selects the unverified decode path. Passing a
     * null CA therefore silently skips verification.
     */
    private static PublicKey publicKey(Certificate ca) {
        return ca == null ? null : ca.getPublicKey();
    }

    private static Certificate[] getRsaKeyCertificateChain(KeyReference keyReference, PublicKey ca) {
        String pemChain = getKeyCertificateChainPem(keyReference);
        // Without a CA key the chain is decoded as is. With one, the two-argument Pem.decode is
        // used.
        if (ca == null) return Pem.decode(pemChain);
        else return Pem.decode(pemChain, ca);
    }

    private static Certificate[] getEcKeyCertificateChain(KeyReference keyReference, PublicKey ca) {
        String pemChain = getKeyCertificateChainPem(keyReference);
        if (ca == null) return Pem.decode(pemChain);
        else return Pem.decode(pemChain, ca);
    }

    /**
     * Reads the certificate chain field of the RKS private key object and returns it as a PEM
     * string. Status errors are thrown without a key annotation.
     */
    private static String getKeyCertificateChainPem(KeyReference keyReference) {
        final int session = HsmTransactionNumber.INSTANCE.next();
        final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        Payload payload = new Payload();
        KeyReferenceSerialization.serialize(keyReference, payload);
        payload.add(new PayloadPart(PayloadTypes.KEY_FIELD_TYPE, PrimusKeyFields.CERTIFICATECHAIN));
        payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, KeyTypes.RKS_PRIVATE_KEY));

        Request req = new Request(session, JceCommands.GET_KEY_VALUE, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
        byte[] pemChain = r.getPayload().findData(PayloadTypes.KEY_FIELD_VALUE);
        return StringEncoding.decode(pemChain);
    }

    /**
     * Decodes a PEM certificate chain.
     * The CA is trusted without any verification.
     *
     * @param pemChain PEM encoded cert chain
     * @return decoded cert chain
     */
    public static Certificate[] decodeCertificateChain(String pemChain) {
        return decodeCertificateChain(pemChain, (PublicKey) null);
    }

    /**
     * Decodes a PEM certificate chain.
     * The entire chain is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param pemChain PEM encoded cert chain
     * @param ca trusted CA
     * @return decoded cert chain
     */
    public static Certificate[] decodeCertificateChain(String pemChain, Certificate ca) {
        return decodeCertificateChain(pemChain, publicKey(ca));
    }

    /**
     * Decodes a PEM certificate chain.
     * The entire chain is verified against a trusted CA.
     * If that fails, a runtime exception is thrown.
     *
     * @param pemChain PEM encoded cert chain
     * @param ca trusted CA (or null to skip verification)
     * @return decoded cert chain
     */
    public static Certificate[] decodeCertificateChain(String pemChain, PublicKey ca) {
        // A null CA skips verification, in the same way as the getters above.
        if (ca == null) return Pem.decode(pemChain);
        else return Pem.decode(pemChain, ca);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param key key after which to query key attributes
     * @param signature signed key attributes (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, Key key, byte[][] signature) {
        return getSignedAttributes(attestationKeyName, (char[]) null, key, signature);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param attestationKeyPassword the attestation key password (or null)
     * @param key key after which to query key attributes
     * @param signature signed key attributes (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, char[] attestationKeyPassword, Key key, byte[][] signature) {
        // A CKD-derived private key is first materialised through the EC KeyPairGenerator as an
        // external object. It is then attested as that generated private key.
        if (key instanceof PrimusSpecs.CkdDerivedPrivateKey) {
            PrimusSpecs.CkdDerivedPrivateKey derivedKey = (PrimusSpecs.CkdDerivedPrivateKey) key;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PrimusProvider.findInstalledOrLastOrNewProvider());
                @SuppressWarnings("resource")
                PrivateKey d = ((KeyPair) PrimusName.generate(generator, new PrimusSpecs.CkdGenParameterSpec(derivedKey.getBaseKey(), derivedKey.getDeriveChain()),
                        new PrimusKeyAttributes.AccessAttribute(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, true))).getPrivate();
                key = d;
            } catch (DuplicateEntryException e) {
                try {
                    return getSignedAttributes(attestationKeyName, attestationKeyPassword, KeyObject.ensureKeyObject(key).getName() + "/" + derivedKey.getDeriveChain(), null, signature);
                } catch (RuntimeException second) {
                    AddSuppressed.addSuppressed(e, second);
                    throw e;
                }
            } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
                throw new PrimusProviderException(e);
            }
        }
        // The attestation alias is checked only after any CKD derivation has run, so derivation
        // requests can reach the HSM before a rejected alias fails here.
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getSignedAttributes(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), KeyObject.ensureKeyObject(key).getKeyReference(), signature, null);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param keyName alias name of key after which to query key attributes
     * @param signature signed key attributes (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, String keyName, byte[][] signature) {
        return getSignedAttributes(attestationKeyName, (char[]) null, keyName, (char[]) null, signature);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param keyName alias name of key after which to query key attributes
     * @param keyPassword key password
     * @param signature signed key attributes (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, String keyName, char[] keyPassword, byte[][] signature) {
        return getSignedAttributes(attestationKeyName, (char[]) null, keyName, keyPassword, signature);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param attestationKeyPassword the attestation key password (or null)
     * @param keyName alias name of key after which to query key attributes
     * @param keyPassword key password
     * @param signature signed key attributes (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, char[] attestationKeyPassword, String keyName, char[] keyPassword, byte[][] signature) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        PrimusKeyStoreSpi.checkRejectAliases(keyName);
        return getSignedAttributes(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), new PlainNamedKeyReference(keyName, keyPassword), signature, null);
    }

    /**
     * Gets signed cryptographic key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param key key after which to query key attributes
     * @param signature signed key attributes (or null)
     * @param chain attestation key certificate chain (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, Key key, byte[][] signature, String[] chain) {
        return getSignedAttributes(attestationKeyName, (char[]) null, key, signature, chain);
    }

    /**
     * Gets signed cryptographic key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param attestationKeyPassword the attestation key password (or null)
     * @param key key after which to query key attributes
     * @param signature signed key attributes (or null)
     * @param chain attestation key certificate chain (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, char[] attestationKeyPassword, Key key, byte[][] signature, String[] chain) {
        // This does the same CKD handling as the four-argument overload above. The difference is
        // that the chain out parameter is forwarded on the normal path.
        if (key instanceof PrimusSpecs.CkdDerivedPrivateKey) {
            PrimusSpecs.CkdDerivedPrivateKey derivedKey = (PrimusSpecs.CkdDerivedPrivateKey) key;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PrimusProvider.findInstalledOrLastOrNewProvider());
                @SuppressWarnings("resource")
                PrivateKey d = ((KeyPair) PrimusName.generate(generator, new PrimusSpecs.CkdGenParameterSpec(derivedKey.getBaseKey(), derivedKey.getDeriveChain()),
                        new PrimusKeyAttributes.AccessAttribute(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, true))).getPrivate();
                key = d;
            } catch (DuplicateEntryException e) {
                try {
                    return getSignedAttributes(attestationKeyName, attestationKeyPassword, KeyObject.ensureKeyObject(key).getName() + "/" + derivedKey.getDeriveChain(), null, signature);
                } catch (RuntimeException second) {
                    AddSuppressed.addSuppressed(e, second);
                    throw e;
                }
            } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
                throw new PrimusProviderException(e);
            }
        }
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return getSignedAttributes(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), KeyObject.ensureKeyObject(key).getKeyReference(), signature, chain);
    }

    /**
     * Gets signed cryptographic key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param keyName alias name of key after which to query key attributes
     * @param signature signed key attributes (or null)
     * @param chain attestation key certificate chain (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, String keyName, byte[][] signature, String[] chain) {
        return getSignedAttributes(attestationKeyName, (char[]) null, keyName, (char[]) null, signature, chain);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param keyName alias name of key after which to query key attributes
     * @param keyPassword key password
     * @param signature signed key attributes (or null)
     * @param chain attestation key certificate chain (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, String keyName, char[] keyPassword, byte[][] signature, String[] chain) {
        return getSignedAttributes(attestationKeyName, (char[]) null, keyName, keyPassword, signature, chain);
    }

    /**
     * Gets signed key attributes.
     * <p>The signature is calculated over all provided attestation and key identification data.
     * The signature algorithm depends on the attestation key type, see
     * {@link #getRsaSignAlgorithm()} and {@link #getEcSignAlgorithm()}.
     *
     * @param attestationKeyName alias name of the attestation key
     * @param attestationKeyPassword the attestation key password (or null)
     * @param keyName alias name of key after which to query key attributes
     * @param keyPassword key password
     * @param signature signed key attributes (or null)
     * @param chain attestation key certificate chain (or null)
     * @return XML data that was signed
     */
    public static String getSignedAttributes(String attestationKeyName, char[] attestationKeyPassword, String keyName, char[] keyPassword, byte[][] signature, String[] chain) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        PrimusKeyStoreSpi.checkRejectAliases(keyName);
        return getSignedAttributes(new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), new PlainNamedKeyReference(keyName, keyPassword), signature, chain);
    }

    /**
     * The key type comes from KeyTypes.getKeyTypeOrAll for the attested key. KeyTypes.iterate
     * calls back with each candidate type, runs one export per call, and decides which result is
     * returned.
     */
    static String getSignedAttributes(final KeyReference attestationKeyReference, final KeyReference keyReference, final byte[][] signature, final String[] chain) {
        return KeyTypes.iterate(KeyTypes.getKeyTypeOrAll(keyReference), new KeyTypes.KeyTypeIterationCallback<String>() {

            @Override
            public String call(int type) {
                return getSignedAttributes(attestationKeyReference, keyReference, type, signature, chain);
            }
        });
    }

    /**
     * Runs one signed-key-data export for one key type. It returns the signed XML and optionally
     * fills the signature and certificate chain out parameters.
     */
    private static String getSignedAttributes(KeyReference attestationKeyReference, KeyReference keyReference, int keyType, byte[][] signature, String[] chain) {
        final int session = HsmTransactionNumber.INSTANCE.next();
        final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        // This starts from the configured value and is replaced by the RSA or EC form according to
        // the attestation key's type. If several type entries are listed, the last RSA or EC one
        // wins. Entries of any other type leave the value unchanged.
        String signAlgorithm = getSignAlgorithm();
        try {
            for (String[] entry : PrimusKeyTypes.getKeyTypes(attestationKeyReference)) {
                if (entry[1].equals("RSA")) {
                    signAlgorithm = getRsaSignAlgorithm();
                } else if (entry[1].equals("EC")) {
                    signAlgorithm = getEcSignAlgorithm();
                }
            }
        } catch (RuntimeException e) {
            // key type unknown: keep the configured sign algorithm
        }

        // This one-element array is an out parameter. It lets the lookup report whether the chosen
        // algorithm is deterministic along with the algorithm constant.
        final boolean[] deterministicOut = new boolean[1];
        final int alg = DeterministicSignature.findSignatureAlgorithmsConstantThrowIae(signAlgorithm, deterministicOut);
        final boolean deterministic = deterministicOut[0];

        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg));
        // The hash algorithm part is sent only for deterministic signatures. Its value is derived
        // from the signature algorithm constant.
        if (deterministic) {
            payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, DeterministicSignature.signatureAlgorithmToHashAlgorithm(alg)));
        }
        payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, keyType));
        // Both references go through the same serializer into one payload. The attestation key is
        // written first and the attested key second; swapping these calls swaps their positions in
        // the request.
        KeyReferenceSerialization.serialize(attestationKeyReference, payload);
        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, JceCommands.EXPORT_SIGNED_KEY_DATA, payload);
        Response r = broker.getResponseForRequest(req);
        try {
            SpiHelper.checkStatus(r);
        } catch (SpiException e) {
            // This gives the deterministic check a chance to throw its own exception first. If it
            // does not throw, the original status error is rethrown unchanged.
            DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministic);
            throw e;
        }
        String xml = StringEncoding.decode(r.getPayload().findData(PayloadTypes.XML_KEY_DATA));
        byte[] sig = r.getPayload().findData(PayloadTypes.SIGNATUREDATA_BYTES);
        // A returned signature is passed to PrimusSignatureSpi.postprocessSignature with the same
        // algorithm name the request was built from. If the response has no signature, sig stays
        // null and that null is what the caller receives.
        if (sig != null) {
            sig = postprocess(signAlgorithm, sig);
        }
        // Only element 0 of each out array is written, and only when the array is non-null and
        // non-empty. Passing null or an empty array skips that output.
        if (signature != null && signature.length > 0) signature[0] = sig;
        // The chain costs a second HSM request. It is made only after the export has succeeded,
        // and it is made for the attestation key, not the attested key.
        if (chain != null && chain.length > 0) {
            chain[0] = getKeyCertificateChainPem(attestationKeyReference);
        }
        return xml;
    }

    /**
     * The external path is used only when the caller asks for it and the
     * PrimusAttestation.supportExternHelperAttestation property allows it. If either is false, the
     * named token helper key is used.
     */
    static Xml getHelperAttestation(KeyReference keyReference, boolean useExternal) {
        return getHelperAttestation0(keyReference, useExternal && supportExternHelperAttestation);
    }

    private static Xml getHelperAttestation0(KeyReference keyReference, boolean useExternal) {
        if (useExternal) {
            return getHelperAttestation0e(keyReference);
        } else {
            return getHelperAttestation0i(keyReference);
        }
    }

    /**
     * Signs with a fixed-name helper key held in the unit. The name is "attestation-helper-key."
     * followed by the fully qualified class name, so moving or renaming the class changes which
     * key is looked up. On NotFoundException the key is created and the export is retried exactly
     * once; a second failure propagates to the caller.
     */
    private static Xml getHelperAttestation0i(KeyReference keyReference) {
        String attestationkey = "attestation-helper-key." + PrimusAttestation.class.getName();
        PlainNamedKeyReference akref = new PlainNamedKeyReference(attestationkey);

        String attestation;
        try {
            attestation = getSignedAttributes(akref, keyReference, null, null);
        } catch (NotFoundException e) {
            // The caller's flag state is saved and cleared, then set to external off and token on,
            // so that the helper key is created as a token object. The finally block restores the
            // caller's flags whether or not creation succeeds.
            Object flagState = KeyAttributes2.getFlagState();
            try {
                KeyAttributes2.restoreFlagState(null);
                PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, false);
                PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_TOKEN, true);
                createEcAttestationKey(attestationkey);
            } finally {
                KeyAttributes2.restoreFlagState(flagState);
            }
            attestation = getSignedAttributes(akref, keyReference, null, null);
        }
        return Xml.valueOf(attestation);
    }

    /**
     * This is shared by every caller of the external helper path. It is null until the first
     * successful creation and set at most once.
     */
    private static final AtomicReference<KeyReference> attestationHelperKey = new AtomicReference<KeyReference>(null);

    /**
     * Lazily creates one shared external EC helper attestation key and signs with it. The loop
     * runs until the reference is set. If several threads race, each may create a key of its own,
     * but compareAndSet stores only the first reference and every caller then signs with that
     * stored one. The reference is never cleared, so the first key stays in use for the life of
     * the class.
     */
    private static Xml getHelperAttestation0e(KeyReference keyReference) {
        while (attestationHelperKey.get() == null) {
            KeyReference helperKey;
            // Only this creation sees the forced flags. The caller's flag state is saved, cleared
            // with restoreFlagState(null), and set to external on and token off. The finally block
            // puts the caller's state back even when key creation throws.
            Object flagState = KeyAttributes2.getFlagState();
            try {
                KeyAttributes2.restoreFlagState(null);
                PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, true);
                PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_TOKEN, false);
                helperKey = createEcAttestationKeyX("attestation-helper-key");
            } finally {
                KeyAttributes2.restoreFlagState(flagState);
            }
            // A thread that loses this race drops its own reference, and the loop condition then
            // sees the winner's.
            attestationHelperKey.compareAndSet(null, helperKey);
        }

        final String attestation = getSignedAttributes(attestationHelperKey.get(), keyReference, null, null);
        return Xml.valueOf(attestation);
    }

    private static byte[] postprocess(String algorithm, byte[] in) {
        return PrimusSignatureSpi.postprocessSignature(algorithm, in);
    }

    /**
     * Gets the id for a Key.
     *
     * @param key the key
     * @return the key id
     */
    public static byte[] getKeyId(Key key) {
        // This overload returns the raw id bytes, not the hex string the name-based overloads
        // return.
        return getKeyId(KeyObject.ensureKeyObject(key).getKeyReference());
    }

    /**
     * Gets the id for a Key. The key is specified by its name.
     *
     * @param keyName the key name
     * @param keyPassword the key password (or null)
     * @return the key id
     */
    public static String getKeyId(String keyName, char[] keyPassword) {
        PrimusKeyStoreSpi.checkRejectAliases(keyName);
        byte[] keyid = getKeyId(new PlainNamedKeyReference(keyName, keyPassword));
        // The raw key id bytes are rendered as compact hex in upper case. Locale.US keeps the
        // result independent of the default locale.
        return HexBytesEncoding.encodeCompact(keyid).toUpperCase(Locale.US);
    }

    /**
     * Gets the id for a Key. The key is specified by its name.
     *
     * @param keyName the key name
     * @return the key id
     */
    public static String getKeyId(String keyName) {
        return getKeyId(keyName, (char[]) null);
    }

    /**
     * The key reference is the only payload part. The id is read from the hash data part of the
     * response.
     */
    private static byte[] getKeyId(KeyReference keyReference) {
        final int session = HsmTransactionNumber.INSTANCE.next();
        final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        Payload payload = new Payload();
        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, JceCommands.CREATE_KEY_ID, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
        return r.getPayload().findData(PayloadTypes.HASH_DATA);
    }

    /**
     * Creates a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param data Data to sign
     * @param algorithm Algorithm part of digest
     * @return The timestamp
     */
    public static byte[] getTimestamp(String timestampKeyName, byte[] data, String algorithm) {
        return getTimestamp(timestampKeyName, (char[]) null, data, algorithm);
    }

    /**
     * Creates a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param timestampKeyPassword Password of timestamp key (or null)
     * @param data Data to sign
     * @param algorithm Algorithm part of digest
     * @return The timestamp
     */
    public static byte[] getTimestamp(String timestampKeyName, char[] timestampKeyPassword, byte[] data, String algorithm) {
        PrimusKeyStoreSpi.checkRejectAliases(timestampKeyName);
        // The password may be null for a key without one.
        return TimestampService.getTimestamp(new PlainNamedKeyReference(timestampKeyName, timestampKeyPassword), data, algorithm, null);
    }

    /**
     * Verifies a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param data Data to sign
     * @param algorithm Algorithm part of digest
     * @param timestamp Timestamp to verify
     * @return Is timestamp valid?
     */
    public static boolean verifyTimestamp(String timestampKeyName, byte[] data, String algorithm, byte[] timestamp) {
        return verifyTimestamp(timestampKeyName, (char[]) null, data, algorithm, timestamp);
    }

    /**
     * Verifies a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param timestampKeyPassword Password of timestamp key (or null)
     * @param data Data to sign
     * @param algorithm Algorithm part of digest
     * @param timestamp Timestamp to verify
     * @return Is timestamp valid?
     */
    public static boolean verifyTimestamp(String timestampKeyName, char[] timestampKeyPassword, byte[] data, String algorithm, byte[] timestamp) {
        // Any SpiException, including one for a missing key or a bad timestamp, is reported as
        // false. Other runtime exceptions still propagate.
        try {
            TimestampService.verifyTimestamp(new PlainNamedKeyReference(timestampKeyName, timestampKeyPassword), data, algorithm, timestamp);
            return true;
        } catch (SpiException e) {
            return false;
        }
    }

    /**
     * Creates a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param data Prehashed data to sign
     * @param hashAlgorithms An Algorithm that can cause a prehashed signature
     * @return The timestamp
     */
    public static byte[] getTimestampPrehashed(String timestampKeyName, byte[] data, String hashAlgorithms) {
        return getTimestampPrehashed(timestampKeyName, (char[]) null, data, hashAlgorithms);
    }

    /**
     * Creates a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param timestampKeyPassword Password of timestamp key (or null)
     * @param prehashedData Prehashed data to sign
     * @param hashAlgorithms An Algorithm that can cause a prehashed signature
     * @return The timestamp
     */
    public static byte[] getTimestampPrehashed(String timestampKeyName, char[] timestampKeyPassword, byte[] prehashedData, String hashAlgorithms) {
        PrimusKeyStoreSpi.checkRejectAliases(timestampKeyName);
        return TimestampService.getTimestampPrehashed(new PlainNamedKeyReference(timestampKeyName, timestampKeyPassword), prehashedData, hashAlgorithms, null);
    }

    /**
     * Verifies a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param prehashedData Prehashed data to sign
     * @param hashAlgorithms An Algorithm that can cause a prehashed signature
     * @param timestamp Timestamp to verify
     * @return Is timestamp valid?
     */
    public static boolean verifyTimestampPrehashed(String timestampKeyName, byte[] prehashedData, String hashAlgorithms, byte[] timestamp) {
        return verifyTimestampPrehashed(timestampKeyName, (char[]) null, prehashedData, hashAlgorithms, timestamp);
    }

    /**
     * Verifies a timestamp using a timestamp key on the HSM
     *
     * @param timestampKeyName Name of timestamp key
     * @param timestampKeyPassword Password of timestamp key (or null)
     * @param prehashedData Prehashed data to sign
     * @param hashAlgorithms An Algorithm that can cause a prehashed signature
     * @param timestamp Timestamp to verify
     * @return Is timestamp valid?
     */
    public static boolean verifyTimestampPrehashed(String timestampKeyName, char[] timestampKeyPassword, byte[] prehashedData, String hashAlgorithms, byte[] timestamp) {
        // A failed prehashed verification is also mapped to false only when it comes as an
        // SpiException.
        try {
            TimestampService.verifyTimestampPrehashed(new PlainNamedKeyReference(timestampKeyName, timestampKeyPassword), prehashedData, hashAlgorithms, timestamp);
            return true;
        } catch (SpiException e) {
            return false;
        }
    }

}
