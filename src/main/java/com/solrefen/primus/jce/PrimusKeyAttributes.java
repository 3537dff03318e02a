package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.PasswordHash;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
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
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.DeterministicSignature;
import com.solrefen.primus.jce.spi2.Eka;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class to get and set key/object attributes.
 */

@SuppressWarnings("WeakerAccess")
public class PrimusKeyAttributes {

    private static final boolean disallowPreBlockingDefault = false;
    /**
     * Read once when the class is loaded. Changing the property afterwards has no effect on
     * setKeyAccessFlag(int, Boolean).
     */
    private static final boolean disallowPreBlocking = PrimusJceConfiguration.getBooleanProperty("disallowPreBlocking", disallowPreBlockingDefault);

    /**
     * Public mirrors of the KeyAttributes constants, so callers can use them without referring to
     * KeyAttributes.
     */
    public static final int ACCESS_SENSITIVE = KeyAttributes.ACCESS_SENSITIVE;
    public static final int ACCESS_EXTRACTABLE = KeyAttributes.ACCESS_EXTRACTABLE;
    public static final int ACCESS_MODIFIABLE = KeyAttributes.ACCESS_MODIFIABLE;
    public static final int ACCESS_COPYABLE = KeyAttributes.ACCESS_COPYABLE;
    @Deprecated
    public static final int ACCESS_PRELOAD = KeyAttributes.ACCESS_PRELOAD;
    public static final int ACCESS_TOKEN = KeyAttributes.ACCESS_TOKEN;
    public static final int ACCESS_INDESTRUCTIBLE = KeyAttributes.ACCESS_INDESTRUCTIBLE;
    public static final int ACCESS_PRIVATE = KeyAttributes.ACCESS_PRIVATE;
    public static final int ACCESS_PUBLIC = KeyAttributes.ACCESS_PUBLIC;
    public static final int ACCESS_BLOCKED = KeyAttributes.ACCESS_BLOCKED;
    public static final int ACCESS_NEVER_EXTRACTABLE = KeyAttributes.ACCESS_NEVER_EXTRACTABLE;
    @Deprecated
    public static final int ACCESS_ATTESTATION = KeyAttributes.ACCESS_ATTESTATION;
    public static final int ACCESS_NO_PUBLIC_KEY = KeyAttributes.ACCESS_NO_PUBLIC_KEY;

    public static final int ACCESS_ALWAYS_SENSITIVE = KeyAttributes.ACCESS_ALWAYS_SENSITIVE;
    public static final int ACCESS_EXTERNAL_OBJECT = KeyAttributes.ACCESS_EXTERNAL_OBJECT;
    public static final int ACCESS_LOCAL = KeyAttributes.ACCESS_LOCAL;
    public static final int ACCESS_TRUSTED = KeyAttributes.ACCESS_TRUSTED;
    public static final int ACCESS_WRAP_WITH_TRUSTED = KeyAttributes.ACCESS_WRAP_WITH_TRUSTED;
    public static final int ACCESS_UNIQUE = KeyAttributes.ACCESS_UNIQUE;
    public static final int ACCESS_SAM_APPROVED = KeyAttributes.ACCESS_SAM_APPROVED;

    public static final int CAPABILITY_ENCRYPT = KeyAttributes.CAPABILITY_ENCRYPT;
    public static final int CAPABILITY_DECRYPT = KeyAttributes.CAPABILITY_DECRYPT;
    public static final int CAPABILITY_SIGN = KeyAttributes.CAPABILITY_SIGN;
    public static final int CAPABILITY_VERIFY = KeyAttributes.CAPABILITY_VERIFY;
    public static final int CAPABILITY_WRAP = KeyAttributes.CAPABILITY_WRAP;
    public static final int CAPABILITY_UNWRAP = KeyAttributes.CAPABILITY_UNWRAP;
    public static final int CAPABILITY_DERIVE = KeyAttributes.CAPABILITY_DERIVE;
    public static final int CAPABILITY_INTEGRITY = KeyAttributes.CAPABILITY_INTEGRITY;
    public static final int CAPABILITY_ATTESTATION = KeyAttributes.CAPABILITY_ATTESTATION;
    public static final int CAPABILITY_TIMESTAMP = KeyAttributes.CAPABILITY_TIMESTAMP;
    public static final int CAPABILITY_VERIFY_RECOVER = KeyAttributes.CAPABILITY_VERIFY_RECOVER;
    public static final int CAPABILITY_SIGN_RECOVER = KeyAttributes.CAPABILITY_SIGN_RECOVER;

    /**
     * Gets a boolean flag of key attribute (capability).
     *
     * @param key         key.
     * @param capability flag (CAPABILITY_*)
     * @return the attribute value
     * @throws PrimusProviderException unspecified error
     */
    public static Boolean getKeyCapabilityFlag(Key key, int capability) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyCapabilityFlag");
        return KeyAttributes.getKeyCapabilityFlag(KeyObject.ensureKeyObject(key), capability);
    }

    /**
     * Gets a boolean flag of key attribute (capability).
     *
     * @param alias        key alias.
     * @param capability flag (CAPABILITY_*)
     * @return the attribute value
     * @throws PrimusProviderException unspecified error
     */
    public static Boolean getKeyCapabilityFlag(String alias, int capability) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyCapabilityFlag");
        // Alias-based lookups check the alias against the keystore's rejection rules before
        // building a reference. Key-based lookups skip this check.
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyCapabilityFlag(new PlainNamedKeyReference(alias), capability);
    }

    /**
     * Gets a boolean flag of key attribute (capability).
     *
     * @param alias        key alias.
     * @param keyAlgorithm key algorithm (see {@link Algorithm})
     * @param capability flag (CAPABILITY_*)
     * @return the attribute value
     * @throws PrimusProviderException unspecified error
     */
    public static Boolean getKeyCapabilityFlag(String alias, String keyAlgorithm, int capability)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyCapabilityFlag");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyCapabilityFlag(new PlainNamedKeyReference(alias), keyAlgorithm,
                capability);
    }

    /**
     * Gets all key attributes (capabilities).
     *
     * @param key key.
     * @return the capability flags
     * @throws PrimusProviderException unspecified error
     */
    public static Integer getKeyCapabilityFlags(Key key) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyCapabilityFlags");
        return KeyAttributes.getKeyCapabilityFlags(KeyObject.ensureKeyObject(key));
    }

    /**
     * Gets all key attributes (capabilities).
     *
     * @param alias key alias.
     * @return the capability flags
     * @throws PrimusProviderException unspecified error
     */
    public static Integer getKeyCapabilityFlags(String alias) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyCapabilityFlags");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyCapabilityFlags(new PlainNamedKeyReference(alias));
    }

    /**
     * Gets all key attributes (capabilities).
     *
     * @param alias        key alias.
     * @param keyAlgorithm key algorithm (see {@link Algorithm})
     * @return the capability flags
     * @throws PrimusProviderException unspecified error
     */
    public static Integer getKeyCapabilityFlags(String alias, String keyAlgorithm)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyCapabilityFlags");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyCapabilityFlags(new PlainNamedKeyReference(alias), keyAlgorithm);
    }

    /**
     * Sets the boolean flag of key attribute (capability).
     *
     * @param key         key.
     * @param capabilityid capability flag (CAPABILITY_*)
     * @param value        the value
     * @throws PrimusProviderException unspecified error
     */
    public static void setKeyCapabilityFlag(Key key, int capabilityid, Boolean value)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setKeyCapabilityFlag");
        KeyAttributes.setKeyCapabilityFlag(KeyObject.ensureKeyObject(key), capabilityid, ensureValue(value));
    }

    /**
     * Per-key setters reject null here, so the unboxing in if (ensureValue(value)) cannot throw
     * NullPointerException.
     */
    private static Boolean ensureValue(Boolean value) {
        if (value == null) {
            throw new PrimusProviderException("null value");
        }
        return value;
    }

    /**
     * Gets a boolean attribute (access).
     *
     * @param key      key.
     * @param accessid attribute tag (ACCESS_*)
     * @return the attribute value
     * @throws PrimusProviderException unspecified error
     */
    public static Boolean getKeyAccessFlag(Key key, int accessid) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyAccessFlag");
        return KeyAttributes.getKeyAccessFlag(KeyObject.ensureKeyObject(key), accessid);
    }

    /**
     * Gets a boolean attribute (access).
     *
     * @param alias key alias.
     * @param accessid attribute tag (ACCESS_*)
     * @return the attribute value
     * @throws PrimusProviderException unspecified error
     */
    public static Boolean getKeyAccessFlag(String alias, int accessid)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyAccessFlag");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyAccessFlag(new PlainNamedKeyReference(alias), accessid);
    }

    /**
     * Gets a boolean attribute (access).
     *
     * @param alias    key alias.
     * @param keyAlgorithm key algorithm (see {@link Algorithm})
     * @param accessid attribute tag (ACCESS_*)
     * @return the attribute value
     * @throws PrimusProviderException unspecified error
     */
    public static Boolean getKeyAccessFlag(String alias, String keyAlgorithm, int accessid)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyAccessFlag");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyAccessFlag(new PlainNamedKeyReference(alias), keyAlgorithm, accessid);
    }

    /**
     * Get all boolean attributes (access).
     *
     * @param key key.
     * @return the access flags
     * @throws PrimusProviderException unspecified error
     */
    public static Integer getKeyAccessFlags(Key key) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyAccessFlags");
        return KeyAttributes.getKeyAccessFlags(KeyObject.ensureKeyObject(key));
    }

    /**
     * Get all boolean attributes (access).
     *
     * @param alias key alias.
     * @return the access flags
     * @throws PrimusProviderException unspecified error
     */
    public static Integer getKeyAccessFlags(String alias) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyAccessFlags");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyAccessFlags(new PlainNamedKeyReference(alias));
    }

    /**
     * Get all boolean attributes (access).
     *
     * @param alias    key alias.
     * @param keyAlgorithm key algorithm (see {@link Algorithm})
     * @return the access flags
     * @throws PrimusProviderException unspecified error
     */
    public static Integer getKeyAccessFlags(String alias, String keyAlgorithm)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyAccessFlags");
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return KeyAttributes.getKeyAccessFlags(new PlainNamedKeyReference(alias), keyAlgorithm);
    }

    /**
     * Sets a boolean attribute (access).
     * <p>
     * Setting {@link #ACCESS_BLOCKED} blocks or unblocks the key.
     *
     * @param key      key.
     * @param attribute attribute tag (ACCESS_*)
     * @param value    the value
     * @throws PrimusProviderException unspecified error
     */
    public static void setKeyAccessFlag(Key key, int attribute, Boolean value)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setKeyAccessFlag");
        // ACCESS_BLOCKED is not written as an ordinary attribute. It is routed to Eka.blockKey or
        // Eka.unblockKey. A null value is rejected before either call.
        if (attribute == ACCESS_BLOCKED) {
            if (ensureValue(value)) {
                Eka.blockKey(key);
            } else {
                Eka.unblockKey(key);
            }
        } else {
            KeyAttributes.setKeyAccessFlag(KeyObject.ensureKeyObject(key), attribute, ensureValue(value));
        }
    }

    /**
     * Sets a boolean attribute (access).
     * <p>
     * Setting {@link #ACCESS_BLOCKED} blocks or unblocks the key.
     *
     * @param key      key.
     * @param keyAlgorithm key algorithm (see {@link Algorithm})
     * @param attribute attribute tag (ACCESS_*)
     * @param value    the value
     * @throws PrimusProviderException unspecified error
     */
    public static void setKeyAccessFlag(Key key, String keyAlgorithm, int attribute,
                                        Boolean value) throws PrimusProviderException {
        Loggers.API_LOG.log("setKeyAccessFlag");
        // As in the other overload, ACCESS_BLOCKED goes through Eka. In that branch keyAlgorithm
        // is not used.
        if (attribute == ACCESS_BLOCKED) {
            if (ensureValue(value)) {
                Eka.blockKey(key);
            } else {
                Eka.unblockKey(key);
            }
        } else {
            KeyAttributes.setKeyAccessFlag(KeyObject.ensureKeyObject(key), keyAlgorithm, attribute,
                    ensureValue(value));
        }
    }

    /**
     * Gets an explicit default value for a boolean capability flag.
     *
     * @param capability flag (CAPABILITY_*)
     * @return the setting
     */
    public static Boolean getKeyCapabilityFlag(int capability) {
        Loggers.API_LOG.log("getKeyCapabilityFlagSetting");
        return KeyAttributes2.getCapabilityFlag(capability);
    }

    /**
     * Sets an explicit default value for a boolean capability flag.
     * <p>
     * cf. {@link #getKeyCapabilityFlag(int)} .
     *
     * @param capability flag (CAPABILITY_*)
     * @param value     the setting
     */
    public static void setKeyCapabilityFlag(int capability, Boolean value) {
        Loggers.API_LOG.log("setKeyCapabilityFlagSetting");
        // Changes a default held by KeyAttributes2, not an attribute of any existing key. A null
        // value is passed through.
        KeyAttributes2.setCapabilityFlag(capability, value);
    }

    /**
     * Drops all explicit capability defaults held by KeyAttributes2.
     */
    public static void clearKeyCapabilityFlags() {
        Loggers.API_LOG.log("clearKeyCapabilityFlagsSetting");
        KeyAttributes2.clearCapabilityFlags();
    }

    /**
     * Gets an explicit default value for a boolean access flag.
     * <p>
     * For {@link #ACCESS_BLOCKED} this always returns null.
     *
     * @param access flag (ACCESS_*)
     * @return the setting
     */
    public static Boolean getKeyAccessFlag(int access) {
        Loggers.API_LOG.log("getKeyAccessFlagSetting");
        // ACCESS_BLOCKED never reports a default, even if one was set through
        // setKeyAccessFlag(int, Boolean).
        if (access == ACCESS_BLOCKED) {
            return null;
        }
        return KeyAttributes2.getAccessFlag(access);
    }

    /**
     * Sets an explicit default value for a boolean access flag.
     * <p>
     * cf. {@link #getKeyAccessFlag(int)} .
     * <p>
     * If pre-blocking is disallowed by configuration, setting {@link #ACCESS_BLOCKED}
     * throws an {@link IllegalArgumentException}.
     *
     * @param access flag (ACCESS_*)
     * @param value the setting
     */
    public static void setKeyAccessFlag(int access, Boolean value) {
        Loggers.API_LOG.log("setKeyAccessFlagSetting");
        // Only the default-setting path is restricted. Blocking an existing key through
        // setKeyAccessFlag(Key, ...) is not affected by this setting.
        if (disallowPreBlocking && access == ACCESS_BLOCKED) {
            throw new IllegalArgumentException("can't pre-block keys");
        }
        // Unlike the per-key setters, a null value is passed through unchanged.
        KeyAttributes2.setAccessFlag(access, value);
    }

    /**
     * Drops all explicit access defaults held by KeyAttributes2.
     */
    public static void clearKeyAccessFlags() {
        Loggers.API_LOG.log("clearKeyAccessFlagsSetting");
        KeyAttributes2.clearAccessFlags();
    }

    /**
     * Gets the name of a capability flag.
     *
     * @param capability flag (CAPABILITY_*)
     * @return the flag name
     */
    public static String getCapabilityFlagName(int capability) {
        return KeyAttributes.getCapabilityFlagName(capability);
    }

    /**
     * Gets the name of an access flag.
     *
     * @param access flag  (ACCESS_*)
     * @return the flag name
     */
    public static String getAccessFlagName(int access) {
        return KeyAttributes.getAccessFlagName(access);
    }

    /**
     * Gets an iterator for all capability flags.
     *
     * @return all capability flags (integer)
     */
    public static Iterator<Integer> getCapabilityFlags() {
        return KeyAttributes.getCapabilityFlags();
    }

    /**
     * Gets an iterator for all access flags.
     *
     * @return all access flags (integer)
     */
    public static Iterator<Integer> getAccessFlags() {
        return KeyAttributes.getAccessFlags();
    }

    /**
     * Gets the export of key data along with all key attributes (capabilities,
     * access flags, name).
     * <p>
     * This variant signs using the key from {@link PrimusSignature#getSignatureKey()}
     * as integrity key and the algorithm SHA256withECDSA.
     *
     * @param keyName the key name
     * @return the exported keydata (or the cryptogram)
     */
    public static byte[] getAllKeyAttributes(String keyName) {

        String signatureKey = PrimusSignature.getSignatureKey();
        // A null key password and a null integrity key password are passed on. If
        // getSignatureKey() returns null, the call ends in UnsupportedOperationException.
        return getAllKeyAttributes(keyName, null, signatureKey, null);
    }

    /**
     * Gets the export of key data along with all key attributes (capabilities,
     * access flags, name).
     * <p>
     * If no integrity key name is given, the key from
     * {@link PrimusSignature#getSignatureKey()} is used.
     *
     * @param keyName the key name
     * @param integrityKeyName the integrity key name
     * @return the exported keydata (or the cryptogram)
     */
    @Deprecated
    public static byte[] getAllKeyAttributes(String keyName, String integrityKeyName) {
        return getAllKeyAttributes(keyName, null, integrityKeyName, null);
    }

    /**
     * Gets the export of key data along with all key attributes (capabilities,
     * access flags, name).
     * <p>
     * If no integrity key name is given, the key from
     * {@link PrimusSignature#getSignatureKey()} is used.
     * <p>
     * This variant signs using the algorithm SHA256withECDSA.
     *
     * @param keyName the key name
     * @param keyPassword the key password
     * @param integrityKeyName the integrity key name
     * @param integrityKeyPassword the integrity key password
     * @return the exported keydata (or the cryptogram)
     */
    public static byte[] getAllKeyAttributes(String keyName, char[] keyPassword,
                                             String integrityKeyName, char[] integrityKeyPassword) {

        // Fixes the signing algorithm to SHA256withECDSA. The key names are resolved by the
        // overload further down.
        return getAllKeyAttributes(keyName, keyPassword, integrityKeyName, integrityKeyPassword,
                "SHA256withECDSA");
    }

    /**
     * Gets the export of key data along with all key attributes (capabilities,
     * access flags, name).
     * <p>
     * If no integrity key name is given, the key from
     * {@link PrimusSignature#getSignatureKey()} is used.
     *
     * @param keyName the key name
     * @param keyPassword the key password
     * @param integrityKeyName the integrity key name
     * @param integrityKeyPassword the integrity key password
     * @param integritySignatureAlgorithm the algorithm for signing
     * @return the exported keydata (or the cryptogram)
     */
    public static byte[] getAllKeyAttributes(String keyName, char[] keyPassword,
                                             String integrityKeyName, char[] integrityKeyPassword,
                                             String integritySignatureAlgorithm) {
        // the passwords are passed on as hashes
        byte[] keyPasswordHash = PasswordHash.getPasswordHash(keyPassword);
        // Each password is hashed separately. The hashes, not the characters, go into the key
        // references.
        byte[] integrityKeyPasswordHash = PasswordHash.getPasswordHash(integrityKeyPassword);
        return getAllKeyAttributes(keyName, keyPasswordHash, integrityKeyName,
                integrityKeyPasswordHash, integritySignatureAlgorithm);
    }

    /**
     * The integrity key falls back to PrimusSignature.getSignatureKey(). If neither is available,
     * the call is refused, because only signed export is supported. Both aliases are checked
     * before any request is built.
     */
    static byte[] getAllKeyAttributes(String keyName, byte[] keyPasswordHash,
                                      String integrityKeyName, byte[] integrityKeyPasswordHash, String signAlgorithm) {
        if (integrityKeyName == null) {
            integrityKeyName = PrimusSignature.getSignatureKey();
        }
        if (integrityKeyName == null) {
            throw new UnsupportedOperationException(
                    "no integrity key specified; signature-less getter not supported");
        }
        PrimusKeyStoreSpi.checkRejectAliases(keyName);
        PrimusKeyStoreSpi.checkRejectAliases(integrityKeyName);
        return getAllKeyAttributes(new PlainNamedKeyReference(keyName, keyPasswordHash),
                new PlainNamedKeyReference(integrityKeyName, integrityKeyPasswordHash), signAlgorithm);
    }

    /**
     * Both keys must be usable by KeyObject.ensureKeyObject. Only their references are sent, not
     * key material.
     */
    static byte[] getAllKeyAttributes(Key keytobeexported, Key integritykey, String signAlgorithm) {
        return getAllKeyAttributes(KeyObject.ensureKeyObject(keytobeexported).getKeyReference(),
                KeyObject.ensureKeyObject(integritykey).getKeyReference(), signAlgorithm);
    }

    /**
     * Builds one EXPORT_SIGNED_EKA_KEY_DATA request that carries both the signing parameters and
     * the two key references. The exported data is returned, while the signature is handed over
     * through PrimusSignature.setSignature rather than returned.
     */
    static byte[] getAllKeyAttributes(KeyReference keyReference, KeyReference integritykey, String signAlgorithm) {
        // A one-element array serves as an out-parameter that reports whether signAlgorithm names
        // a deterministic variant. An unknown algorithm name throws IllegalArgumentException
        // before any request is sent.
        boolean[] deterministicOut = new boolean[1];
        int algorithm = DeterministicSignature.findSignatureAlgorithmsConstantThrowIae(signAlgorithm, deterministicOut
        );
        boolean deterministic = deterministicOut[0];
        PrimusSignature.setWantSignatures(true);
        Payload authtype = new Payload();
        authtype.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, algorithm));
        // Deterministic variants also send the hash algorithm derived from the signature algorithm
        // constant.
        if (deterministic) {
            authtype.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, DeterministicSignature.
                    signatureAlgorithmToHashAlgorithm(algorithm)));
        }
        KeyReferenceSerialization.serialize(integritykey, authtype);
        KeyReferenceSerialization.serialize(keyReference, authtype);
        Request req = new Request(SpiHelper.newsessionObject().intValue(), JceCommands.EXPORT_SIGNED_EKA_KEY_DATA, authtype);
        Response r = RequestBroker.getBroker(SharedTransport.getSharedTransport()).getResponseForRequest(req);
        try {
            SpiHelper.checkStatus(r, new AnnotationsFormatter("for key", keyReference, "or integrity key",
                    integritykey));
        } catch (SpiException e) {
            DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministic);
            throw e;
        }
        byte[] data = r.getPayload().findData(PayloadTypes.EKA_KEY_DATA);
        byte[] s = r.getPayload().findData(PayloadTypes.SIGNATUREDATA_BYTES);
        // Only a response that carries signature bytes replaces the stored PrimusSignature. For
        // DSA-family algorithms the raw signature bytes are re-encoded by DSAHelper.derifyRS
        // first.
        if (s != null) {
            if (Algorithm.containsEquivalent(signAlgorithm, "DSA")) {
                s = DSAHelper.derifyRS(s);
            }
            PrimusSignature.setSignature(new PrimusSignature(s, signAlgorithm));
        }
        return data;
    }

    /**
     * Get all access flags of a dataobject.
     *
     * @param name dataobject name
     * @return accessflags
     */
    public static Integer getDataObjectAccessFlags(String name) throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObjectAccessFlags");
        PrimusKeyStoreSpi.checkRejectAliases(name);
        // Data objects reuse the key attribute calls with the fixed key algorithm "DataObject".
        return KeyAttributes.getKeyAccessFlags(new PlainNamedKeyReference(name), "DataObject");
    }

    /**
     * Get a boolean access flag.
     *
     * @param name      dataobject name
     * @param accessflag the access flag (ACCESS_* from this class)
     * @return the accessflag
     */
    public static Boolean getDataObjectAccessFlag(String name, int accessflag)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObjectAccessFlag");
        PrimusKeyStoreSpi.checkRejectAliases(name);
        return KeyAttributes.getKeyAccessFlag(new PlainNamedKeyReference(name), "DataObject",
                accessflag);
    }

    /**
     * Set an boolean access flag.
     *
     * @param name      dataobject name
     * @param accessflag the access flag (ACCESS_* from this class)
     * @param value     the (new) value
     * @throws PrimusProviderException unspecified error
     */
    public static void setDataObjectAccessFlag(String name, int accessflag, Boolean value)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setDataObjectAccessFlag");
        PrimusKeyStoreSpi.checkRejectAliases(name);
        KeyAttributes.setKeyAccessFlag(new PlainNamedKeyReference(name), "DataObject", accessflag,
                ensureValue(value));
    }

    /**
     * Get all access flags of a dataobject.
     *
     * @param name the external dataobject
     * @return accessflags
     */
    public static Integer getDataObjectAccessFlags(PrimusKeyFields.ExternalDataObject name) throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObjectAccessFlags");
        // The external data object is resolved through its current keyReference value at call
        // time.
        return KeyAttributes.getDataObjectAccessFlags(name.keyReference.get());
    }

    /**
     * Get a boolean access flag.
     *
     * @param name      the external dataobject
     * @param accessflag the access flag (ACCESS_* from this class)
     * @return the accessflag
     */
    public static Boolean getDataObjectAccessFlag(PrimusKeyFields.ExternalDataObject name, int accessflag)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObjectAccessFlag");
        return KeyAttributes.getKeyAccessFlag(name.keyReference.get(), "DataObject", accessflag);
    }

    /**
     * Set an boolean access flag.
     *
     * @param name      the external dataobject
     * @param accessflag the access flag (ACCESS_* from this class)
     * @param value     the (new) value
     * @throws PrimusProviderException unspecified error
     */
    public static void setDataObjectAccessFlag(PrimusKeyFields.ExternalDataObject name, int accessflag, Boolean value)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setDataObjectAccessFlag");
        KeyAttributes.setKeyAccessFlag(name.keyReference, "DataObject", accessflag, ensureValue(value));
    }

    /**
     * Setter for a default attribute; a negative attribute stands for the
     * attribute with the inverted value.
     */
    private static abstract class Attribute {
        public final int attribute;
        public final Boolean value;

        /**
         * Holds the snapshot of the default taken before the first set(). compareAndSet from null
         * keeps only the first snapshot, even when several threads call set() concurrently, so
         * reset() always restores the state that existed before this setter first ran.
         */
        protected final AtomicReference<Attribute> old = new AtomicReference<Attribute>();

        /**
         * The sign of the attribute is folded into the value. For example, attribute -5 with value
         * true is stored as attribute 5 with value false. A null value stays null whatever the
         * sign. Integer.MIN_VALUE is still negative after negation, so checkattribute rejects it.
         */
        protected Attribute(int attribute, Boolean value) {
            this.attribute = checkattribute(normalizedattribute(attribute));
            this.value = normalizedvalue(attribute, value);
        }

        protected Attribute(int attribute, boolean value) {
            this(attribute, Boolean.valueOf(value));
        }

        /**
         * Without an explicit value, a positive attribute means true and a negative one means
         * false.
         */
        protected Attribute(int attribute) {
            this(attribute, true);
        }

        private static int normalizedattribute(int attribute) {
            return attribute < 0 ? -attribute : attribute;
        }

        private static boolean isnormalized(int attribute) {
            return normalizedattribute(attribute) == attribute;
        }

        private static boolean normalizedvalue(int attribute, boolean value) {
            return isnormalized(attribute) ? value : !value;
        }

        private static Boolean normalizedvalue(int attribute, Boolean value) {
            return (value == null) ? value : Boolean.valueOf(normalizedvalue(attribute, value.booleanValue()));
        }

        private static int checkattribute(int attribute) {
            if (attribute < 0) {
                throw new IllegalArgumentException("attribute out of range");
            }
            return attribute;
        }

        public abstract Attribute get();

        /**
         * Snapshots the current default once, then applies this setter's value, and returns the
         * snapshot. A second set() on the same instance returns the same first snapshot rather
         * than the value written by the first call, so calling set() twice and then reset() still
         * goes back to the original default.
         */
        public Attribute set() {
            Attribute old = this.old.get();
            if (old == null) {
                this.old.compareAndSet(null, get());
                old = this.old.get();
                assert old != null;
            }
            set0();
            return old;
        }

        /**
         * Same effect as set(), but returns this setter instead of the snapshot, so calls can be
         * chained.
         */
        public Attribute set2() {
            set();
            return this;
        }

        protected abstract void set0();

        /**
         * Writes back the snapshot taken by the first set(). It does nothing if set() was never
         * called. The snapshot may carry a null value, which is passed unchanged to the default
         * setter.
         */
        public void reset() {
            Attribute old = this.old.get();
            if (old != null) {
                old.set0();
            }
        }

        @Override
        public String toString() {
            String s = type0() + " attribute setter";
            // Attribute 0 gets the short form without a name or value.
            if (attribute == 0) {
                return s;
            }
            // The old value is shown only after set() has stored a snapshot.
            String t = s + " for " + name0(attribute) + '=' + value;
            Attribute old = this.old.get();
            if (old == null) {
                return t;
            }
            return t + " (old=" + old.value + ')';
        }

        protected abstract String type0();

        protected abstract String name0(int attribute);
    }

    /**
     * Setter for one default access flag. Values are read and written through
     * getKeyAccessFlag(int) and setKeyAccessFlag(int, Boolean).
     */
    public static class AccessAttribute extends Attribute {
        public AccessAttribute(int accessAttribute, Boolean value) {
            super(accessAttribute, value);
        }

        public AccessAttribute(int accessAttribute, boolean value) {
            super(accessAttribute, value);
        }

        public AccessAttribute(int accessAttribute) {
            super(accessAttribute);
        }

        /**
         * Reads the current default for the already-normalized attribute. The snapshot is built
         * from a positive attribute, so its value is not inverted a second time. For
         * ACCESS_BLOCKED this snapshot always holds null, because getKeyAccessFlag(int) never
         * reports a default for it.
         */
        @Override
        public AccessAttribute get() {
            return new AccessAttribute(this.attribute, PrimusKeyAttributes.getKeyAccessFlag(this.attribute));
        }

        @Override
        public AccessAttribute set() {
            return (AccessAttribute) super.set();
        }

        @Override
        public AccessAttribute set2() {
            return (AccessAttribute) super.set2();
        }

        /**
         * For ACCESS_BLOCKED this throws IllegalArgumentException when pre-blocking is disallowed.
         * In that case set() has already stored the snapshot before the throw.
         */
        @Override
        protected void set0() {
            PrimusKeyAttributes.setKeyAccessFlag(this.attribute, this.value);
        }

        @Override
        protected String type0() {
            return "access";
        }

        @Override
        protected String name0(int attribute) {
            return PrimusKeyAttributes.getAccessFlagName(attribute);
        }

        public static AccessAttribute from(int accessAttribute, Boolean value) {
            return new AccessAttribute(accessAttribute, value);
        }

        public static AccessAttribute from(int accessAttribute, boolean value) {
            return new AccessAttribute(accessAttribute, value);
        }

        public static AccessAttribute from(int accessAttribute) {
            return new AccessAttribute(accessAttribute);
        }
    }

    /**
     * Setter for one default capability flag. Values are read and written through
     * getKeyCapabilityFlag(int) and setKeyCapabilityFlag(int, Boolean).
     */
    public static class CapabilityAttribute extends Attribute {
        public CapabilityAttribute(int capabilityAttribute, Boolean value) {
            super(capabilityAttribute, value);
        }

        public CapabilityAttribute(int capabilityAttribute, boolean value) {
            super(capabilityAttribute, value);
        }

        public CapabilityAttribute(int capabilityAttribute) {
            super(capabilityAttribute);
        }

        /**
         * Reads the current default for the already-normalized attribute. A null result means no
         * explicit default is set, and that null is kept in the snapshot.
         */
        @Override
        public CapabilityAttribute get() {
            return new CapabilityAttribute(this.attribute, PrimusKeyAttributes.getKeyCapabilityFlag(this.attribute));
        }

        @Override
        public CapabilityAttribute set() {
            return (CapabilityAttribute) super.set();
        }

        @Override
        public CapabilityAttribute set2() {
            return (CapabilityAttribute) super.set2();
        }

        @Override
        protected void set0() {
            PrimusKeyAttributes.setKeyCapabilityFlag(this.attribute, this.value);
        }

        @Override
        protected String type0() {
            return "capability";
        }

        @Override
        protected String name0(int attribute) {
            return PrimusKeyAttributes.getCapabilityFlagName(attribute);
        }

        public static CapabilityAttribute from(int capabilityAttribute, Boolean value) {
            return new CapabilityAttribute(capabilityAttribute, value);
        }

        public static CapabilityAttribute from(int capabilityAttribute, boolean value) {
            return new CapabilityAttribute(capabilityAttribute, value);
        }

        public static CapabilityAttribute from(int capabilityAttribute) {
            return new CapabilityAttribute(capabilityAttribute);
        }
    }
}
