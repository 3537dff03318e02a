package com.solrefen.primus.jce;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceReference;
import com.solrefen.primus.jce.object.KeyReferenceReference2;
import com.solrefen.primus.jce.object.NamedKeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.PublicReference;
import com.solrefen.primus.jce.object.UnnamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.spi2.KeyFields;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;

/**
 * Create/update Key objects in Primus
 */
public class PrimusKeyFields {
    /**
     * ID field index
     */
    public static final int ID = KeyFields.ID;
    /**
     * subject field index
     */
    public static final int SUBJECT = KeyFields.SUBJECT;
    /**
     * issuer field index
     */
    public static final int ISSUER = KeyFields.ISSUER;
    /**
     * start date field index
     */
    public static final int START_DATE = KeyFields.START_DATE;
    /**
     * end date field index
     */
    public static final int END_DATE = KeyFields.END_DATE;
    /**
     * application field index
     */
    public static final int APPLICATION = KeyFields.APPLICATION;
    /**
     * object ID field index
     */
    public static final int OBJECT_ID = KeyFields.OBJECT_ID;
    /**
     * modulus field index
     */
    public static final int MODULUS = KeyFields.MODULUS;
    /**
     * public exponent field index
     */
    public static final int PUBLIC_EXPONENT = KeyFields.PUBLIC_EXPONENT;
    /**
     * key credentials field index
     */
    public static final int KEY_CREDENTIALS = KeyFields.KEY_CREDENTIALS;
    /**
     * chain code field index
     */
    public static final int CKD_CHAIN_CODE = KeyFields.CKD_CHAIN_CODE;
    /**
     * EC parameters field index
     */
    public static final int EC_PARAMS = KeyFields.EC_PARAMS;
    /**
     * prime field index
     */
    public static final int PRIME = KeyFields.PRIME;
    /**
     * subprime field index
     */
    public static final int SUBPRIME = KeyFields.SUBPRIME;
    /**
     * base field index
     */
    public static final int BASE = KeyFields.BASE;
    /**
     * certificate chain field index
     */
    public static final int CERTIFICATECHAIN = KeyFields.CERTIFICATECHAIN;
    /**
     * crypto currency field index
     */
    public static final int CRYPTO_CURRENCY = KeyFields.CRYPTO_CURRENCY;
    /**
     * label field index
     */
    public static final int LABEL = KeyFields.LABEL;
    /**
     * key usage field index
     */
    public static final int KEY_USAGE = KeyFields.KEY_USAGE;
    /**
     * PQC mode field index
     */
    public static final int PQC_MODE = KeyFields.PQC_MODE;

    /**
     * platform selector for JCE
     */
    public static final int PLATFORM_JCE = 0;
    /**
     * platform selector for PKCS#11
     */
    public static final int PLATFORM_PKCS_11 = 1;
    /**
     * platform selector for CNG
     */
    public static final int PLATFORM_CNG = 2;
    /**
     * platform selector for platform independent
     */
    public static final int PLATFORM_NATIVE = -1; // platform independent naming
    /**
     * platform selector for shared fields
     */
    public static final int PLATFORM_SHARED = -2; // platform independent naming
    /**
     * obsolete selector placeholder
     */
    @Deprecated
    private final static int DEFAULT_INDEX = 0;

    /**
     * Read once when the class loads. When true (the default), PLATFORM_NATIVE maps to
     * KEY_FREEFIELD; when false, it maps to KEY_FREEFIELD_JCE.
     */
    private final static boolean keyFreefieldBackwardCompatibility = PrimusJceConfiguration.getBooleanProperty("keyFreefieldBackwardCompatibility", true);
    private final static boolean dataObjectsHaveAttributesDefault = true;
    /**
     * Read once when the class loads. When true, data object imports also send access attributes;
     * see doDataObject.
     */
    private final static boolean dataObjectsHaveAttributes = PrimusJceConfiguration.getBooleanProperty("dataObjectsHaveAttributes", dataObjectsHaveAttributesDefault);

    /**
     * Set the field value from the selected field.
     *
     * @param aKey   key to set field value in
     * @param aValue byte[] the new field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     * @deprecated use aKey->setValue(index, aValue, {@link #PLATFORM_NATIVE});
     */
    @Deprecated
    public static void setKeyValue(Key aKey, byte[] aValue) throws PrimusProviderException {
        // invokes the key field value setter
        setKeyValue(aKey, aValue, DEFAULT_INDEX);
    }

    /**
     * Set the field value from the selected field.
     *
     * @param key         key to set field value in
     * @param value       the key field value
     * @param anIndex     field selector
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static void setKeyValue(Key key, byte[] value, int anIndex) throws PrimusProviderException {
        // PLATFORM_NATIVE is resolved by platform(), so its wire tag depends on
        // keyFreefieldBackwardCompatibility.
        setKeyValue(key, value, anIndex, PLATFORM_NATIVE);
    }

    /**
     * Set a shared field value from the selected field.
     *
     * @param key         key to set field value in
     * @param value       the key field value
     * @param anIndex     field selector
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static void setSharedKeyValue(Key key, byte[] value, int anIndex)
            throws PrimusProviderException {
        setKeyValue(key, value, anIndex, PLATFORM_SHARED);
    }

    /**
     * Set a shared field value from the selected field.
     *
     * @param key         key to set field value in
     * @param keytype     alias of the key's type
     * @param value       the key field value
     * @param anIndex     field selector
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static void setSharedKeyValue(Key key, String keytype, byte[] value, int anIndex)
    throws PrimusProviderException {
        // Uses the caller's key type as given, instead of the types doKeyValue(Key, ...) derives
        // from the key object.
        doKeyValue(KeyObject.ensureKeyObject(key).getKeyReferenceReference(),
                   keyTypeOf(keytype),
                   true, value, anIndex, PLATFORM_SHARED);
    }

    /**
     * Set a shared field value from the selected field.
     *
     * @param alias       alias to access the key
     * @param keytype     alias of the key's type
     * @param value       the key field value
     * @param anIndex     field selector
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static void setSharedKeyValue(String alias, String keytype, byte[] value, int anIndex)
    throws PrimusProviderException {
        // The alias is checked before any reference is built or any request is sent.
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        doKeyValue(new PlainNamedKeyReference(alias), keyTypeOf(keytype), true, value, anIndex, PLATFORM_SHARED);
    }

    /**
     * Set the field value from the selected field.
     *
     * @param key      key to set field value in
     * @param value    the key field value
     * @param anIndex  field selector
     * @param platform int platform selector (PLATFORM_JCE, PLATFORM_PKCS_11, PLATFORM_CNG,
     *                 PLATFORM_NATIVE, PLATFORM_SHARED) or Payload constant
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static void setKeyValue(Key key, byte[] value, int anIndex, int platform) throws PrimusProviderException {
        Loggers.API_LOG.log("setKeyValue");
        doKeyValue(key, /* set = */true, value, anIndex, platform);
    }

    /**
     * Return the field value from the selected field.
     *
     * @param key key to access key field
     * @return field value or null
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     * @deprecated {@link #PLATFORM_NATIVE} use aKey->getValue({@link #DEFAULT_INDEX}, {@link #PLATFORM_NATIVE})
     */
    @Deprecated
    public static byte[] getKeyValue(Key key) throws PrimusProviderException {
        // DEFAULT_INDEX is passed here as the field index, not as a platform selector.
        return getKeyValue(key, DEFAULT_INDEX);
    }

    /**
     * Get the field value from the selected field.
     *
     * @param aKey    key to get field value from
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getKeyValue(Key aKey, int anIndex) throws PrimusProviderException {
        return getKeyValue(aKey, anIndex, PLATFORM_NATIVE);
    }

    /**
     * Get the shared field value from the selected key.
     *
     * @param key     key to get field value from
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getSharedKeyValue(Key key, int anIndex) throws PrimusProviderException {
        return getKeyValue(key, anIndex, PLATFORM_SHARED);
    }

    /**
     * Get the shared field value from the selected key.
     *
     * @param key        key to get field value from
     * @param keytype    alias of the key's type
     * @param anIndex    field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getSharedKeyValue(Key key, String keytype, int anIndex)
    throws PrimusProviderException {
        return doKeyValue(KeyObject.ensureKeyObject(key).getKeyReferenceReference(),
                          keyTypeOf(keytype),
                          false, (byte[]) null, anIndex, PLATFORM_SHARED);
    }

    /**
     * Get the shared field value from the selected key.
     *
     * @param alias   alias to access the key
     * @param keytype alias of the key's type
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getSharedKeyValue(String alias, String keytype, int anIndex)
    throws PrimusProviderException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return doKeyValue(new PlainNamedKeyReference(alias), keyTypeOf(keytype),
                          false, (byte[]) null, anIndex, PLATFORM_SHARED);
    }

    /**
     * Get the field value from the selected field.
     *
     * @param key      key to get field value from
     * @param anIndex  field selector, as defined for specific objects
     * @param platform platform selector for platform specific designations (PLATFORM_NATIVE,
     *                 PLATFORM_JCE, PLATFORM_PKCS_11, PLATFORM_CNG, PLATFORM_SHARED) or Payload constant
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getKeyValue(Key key, int anIndex, int platform) throws PrimusProviderException {
        Loggers.API_LOG.log("getKeyValue");
        return doKeyValue(key, /* set = */false, (byte[]) null, anIndex, platform);
    }

    /**
     * Sends one request per key type the iteration callback is given. How the results of several
     * types are combined is left to KeyTypes.iterate.
     */
    private static byte[] doKeyValue(Key key, final boolean set, final byte[] value, final int anIndex,
                                     final int platform) throws PrimusProviderException {
        KeyObject ko = KeyObject.ensureKeyObject(key);
        // Final so the callback can capture it. Each call replaces the held reference from the
        // response, so a later type is addressed with the reference the previous one returned.
        final KeyReferenceReference2 keyrefref = ko.getKeyReferenceReference();
        int [] types = KeyTypes.keyTypes (ko);
        return KeyTypes.iterate(types, new KeyTypes.KeyTypeIterationCallback<byte[]>() {
                                     @Override
                                     public byte[] call(int type) {
                                         return doKeyValue(keyrefref, type, set, value, anIndex, platform);
                                     }
                                 });
    }


    /**
     * Set a data object's value from the selected field.
     *
     * @param alias   alias to access the data object
     * @param value   the data object's value
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] setDataObjectValue(String alias, byte[] value, int anIndex)
            throws PrimusProviderException {
        return setDataObjectValue(alias, value, anIndex, PLATFORM_NATIVE);
    }

    /**
     * Set a shared data object's value from the selected field.
     *
     * @param alias   alias to access the data object
     * @param value   the data object's value
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] setSharedDataObjectValue(String alias, byte[] value, int anIndex)
            throws PrimusProviderException {
        return setDataObjectValue(alias, value, anIndex, PLATFORM_SHARED);
    }

    /**
     * Set a data object's value from the selected field.
     *
     * @param alias the alias access the data object
     * @param value the data object's value
     * @param anIndex field selector, as defined for specific objects
     * @param platform platform selector for platform specific designations (PLATFORM_NATIVE,
     *                 PLATFORM_JCE, PLATFORM_PKCS_11, PLATFORM_CNG, PLATFORM_SHARED) or Payload constant
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] setDataObjectValue(String alias, byte[] value, int anIndex, int platform)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setDataObjectValue");
        return doDataObjectValue(alias, /* set = */true, value, anIndex, platform);
    }


    /**
     * Get a data object's value from the selected field.
     *
     * @param alias the alias to access the data object
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getDataObjectValue(String alias, int anIndex)
            throws PrimusProviderException {
        return getDataObjectValue(alias, anIndex, PLATFORM_NATIVE);
    }

    /**
     * Get a shared data object's value from the selected field.
     *
     * @param alias the alias to access the data object
     * @param anIndex field selector, as defined for specific objects
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getSharedDataObjectValue(String alias, int anIndex)
         throws PrimusProviderException {
        return getDataObjectValue(alias, anIndex, PLATFORM_SHARED);
    }

    /**
     * Get a data object's value from the selected field.
     *
     * @param alias   the alias to access the data object
     * @param anIndex field selector, as defined for specific objects
     * @param platform platform selector for platform specific designations (PLATFORM_NATIVE,
     *                 PLATFORM_JCE, PLATFORM_PKCS_11, PLATFORM_CNG, PLATFORM_SHARED) or Payload constant
     * @return the field value
     * @throws PrimusProviderException on Primus communications error, or Primus format error, or
     *                                 provider runtime exception
     */
    public static byte[] getDataObjectValue(String alias, int anIndex, int platform)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObjectValue");
        return doDataObjectValue(alias, /* set = */false, (byte[]) null, anIndex, platform);
    }

    private static byte[] doDataObjectValue(String alias, final boolean set, final byte[] value,
                                            final int anIndex, final int platform)
            throws PrimusProviderException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        // Data objects always use KeyTypes.DATA_OBJECT, whatever the alias points to.
        return doKeyValue(new PlainNamedKeyReference(alias), KeyTypes.DATA_OBJECT, set, value, anIndex, platform);
    }

    private static byte[] doKeyValue(KeyReference keyReference, int keyType,
                                     boolean set, byte[] value, int anIndex, int platform)
            throws PrimusProviderException {
        // The new wrapper is not returned, so the reference updated from the response is not
        // visible to the caller.
        return PrimusKeyFields.doKeyValue(new KeyReferenceReference2(keyReference), keyType, set, value, anIndex, platform);
    }

    /**
     * Payload order is reference, then value (set only), then platform tag with index, then object
     * type. An unsupported platform throws IllegalArgumentException before any request is built or
     * sent.
     */
    static byte[] doKeyValue(KeyReferenceReference2 keyReferenceReference,
                             int keyType,
                             boolean set, byte[] value, int anIndex, int platform)
            throws PrimusProviderException {
        int pf = platform(platform);
        int cmd = set ? JceCommands.SET_KEY_VALUE : JceCommands.GET_KEY_VALUE;
        RequestBroker broker = broker();
        Payload payload = new Payload();

        // The reference as it was before the request. It is passed with the response at the end,
        // and it is never the PublicReference wrapper.
        KeyReference kr = keyReferenceReference.get();

        KeyReference serializedRef = kr;

        // public key types are addressed through a public reference to the key
        if (KeyTypes.isPublicKeyKeyType(keyType)) {
            // The wrapper affects only what is serialized; kr stays unwrapped.
            serializedRef = new PublicReference(serializedRef);
        }

        KeyReferenceSerialization.serialize(serializedRef, payload);

        if (set) {
            // The transport-specific limit is looked up only when the value exceeds the small
            // chunk size, so small values never query the transport. A null value counts as length
            // 0.
            int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
            int len = safeLengthOf(value);
            if (len > smallSaneChunkSize) {
                int saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(broker.getTransport());
                if (len > saneChunkSize) {
                    throw new PrimusProviderException("too much data (exceeds " + saneChunkSize + ")");
                }
            }
            // Added even when value is null, because the set branch does not test for null.
            payload.add(new PayloadPart(PayloadTypes.KEY_FIELD_VALUE, value));
        }
        // The platform tag selects the field namespace and carries the field index as its value.
        payload.add(new PayloadPart(pf, anIndex));
        payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, keyType));

	    Request req = new Request(session(), cmd, payload);
	    Response r = broker.getResponseForRequest(req, /* default timeout */null);
        // If checkStatus throws, the held reference is not replaced and nothing is returned.
        SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReferenceReference.get())});
	    Payload p = r.getPayload();
        // update the reference from the response
        keyReferenceReference.set(ExternalKeyReferenceFactory.from(p, kr));
        // The same lookup is done for set and get; the result is whatever KEY_FIELD_VALUE part the
        // response carries.
        return p.findData(PayloadTypes.KEY_FIELD_VALUE);
    }

    /**
     * Maps a selector to a payload tag. The five selector constants are tested first; only other
     * values are compared with the three raw Payload free-field tags, which pass through
     * unchanged. KEY_FREEFIELD is reachable only through PLATFORM_NATIVE. Any other value throws
     * IllegalArgumentException.
     */
    private static int platform(int platform) {
        if (platform == PLATFORM_SHARED) {
            return PayloadTypes.KEY_FIELD_TYPE;
        } else if (platform == PLATFORM_NATIVE) {
            if (keyFreefieldBackwardCompatibility)
                return PayloadTypes.KEY_FREEFIELD;
            return PayloadTypes.KEY_FREEFIELD_JCE; // default
        } else if (platform == PLATFORM_JCE) {
            return PayloadTypes.KEY_FREEFIELD_JCE;
        } else if (platform == PLATFORM_PKCS_11) {
            return PayloadTypes.KEY_FREEFIELD_PKCS;
        } else if (platform == PLATFORM_CNG) {
            return PayloadTypes.KEY_FREEFIELD_CNG;
        } else if ((platform == PayloadTypes.KEY_FREEFIELD_JCE) || (platform == PayloadTypes.KEY_FREEFIELD_PKCS) || (platform == PayloadTypes.KEY_FREEFIELD_CNG)) {
            return platform;
        } else {
            throw new IllegalArgumentException("unsupported platform #" + platform);
        }
    }

    /**
     * Every request takes a new transaction number from the shared counter.
     */
    private static int session() {
        return HsmTransactionNumber.INSTANCE.next();
    }

    /**
     * The broker is looked up on the shared transport for every call; nothing is cached here.
     */
    private static RequestBroker broker() {
        return RequestBroker.getBroker(SharedTransport.getSharedTransport());
    }

    /**
     * Null password, application and object ID; null application and object ID are left out of the
     * request.
     */
    public static void setDataObject(String alias, byte[] value) throws PrimusProviderException {
        setDataObject(alias, (char[]) null, value, (byte[]) null, (byte[]) null);
    }

    public static void setDataObject(String alias, byte[] value, byte[] application, byte[] objectid)
            throws PrimusProviderException {
        setDataObject(alias, (char[]) null, value, application, objectid);
    }

    /**
     * A null application or objectid is left out of the request.
     */
    public static void setDataObject(String alias, char[] password, byte[] value, byte[] application,
                                     byte[] objectid)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setDataObject");
        doDataObject(alias, password, /* set = */true, value, application, objectid);
    }

    /**
     * Null password, application and object ID, so only the alias addresses the object.
     */
    public static byte[] getDataObject(String alias)
            throws PrimusProviderException {
        return getDataObject(alias, (char[]) null, (byte[]) null, (byte[]) null);
    }

    public static byte[] getDataObject(String alias, byte[] application, byte[] objectid)
            throws PrimusProviderException {
        return getDataObject(alias, (char[]) null, application, objectid);
    }

    public static byte[] getDataObject(String alias, char[] password, byte[] application,
                                       byte[] objectid)
            throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObject");
        return doDataObject(alias, password, /* set = */false, (byte[]) null, application, objectid);
    }

    /**
     * The alias is checked before the named reference with its optional password is built.
     */
    private static byte[] doDataObject(String alias, char[] password, boolean set, byte[] value,
                                       byte[] application, byte[] objectid)
        throws PrimusProviderException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return doDataObject(new PlainNamedKeyReference(alias, password), set, value, application, objectid);
    }

    private static byte[] doDataObject(NamedKeyReference keyReference, boolean set, byte[] value,
                             byte[] application, byte[] objectid)
            throws PrimusProviderException {
        return doDataObject(keyReference, set, value, application, objectid, /* ph = */(Payload[]) null);
    }

    /**
     * ph is an out-parameter. When it is non-null and non-empty, its first slot receives the
     * response payload, which lets the caller build a reference from it.
     */
    private static byte[] doDataObject(KeyReference keyReference, boolean set, byte[] value,
                                       byte[] application, byte[] objectid, Payload [] ph)
            throws PrimusProviderException {
        int cmd = set ? JceCommands.IMPORT_DATA_OBJECT : JceCommands.EXPORT_DATA_OBJECT;
        RequestBroker broker = broker();
        Payload payload = new Payload();
        // Access attributes go only on an import. They must be added before the reference is
        // serialized, and they are skipped while externalKeysAsDataObjectsTest is set.
        if (set
            && dataObjectsHaveAttributes
            && !PrimusKeyStoreSpi.externalKeysAsDataObjectsTest)
            KeyAttributes2.addAccessAttributes(payload, keyReference, broker.getTransport());
        KeyReferenceSerialization.serialize(keyReference, payload);
        if (set) {
            // Same size rule as doKeyValue: the transport limit is consulted only above
            // SMALL_SANE_CHUNK_SIZE, and null counts as length 0.
            int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
            int len = safeLengthOf(value);
            if (len > smallSaneChunkSize) {
                int saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(broker.getTransport());
                if (len > saneChunkSize) {
                    throw new PrimusProviderException("too much data (exceeds " + saneChunkSize + ")");
                }
            }
            payload.add(new PayloadPart(PayloadTypes.OBJECT_DATA, value));
        }
        // Optional filters; omitted entirely when null rather than sent empty.
        if (application != null) {
            payload.add(new PayloadPart(PayloadTypes.APPLICATION, application));
        }
        if (objectid != null) {
            payload.add(new PayloadPart(PayloadTypes.OBJECT_ID, objectid));
        }
        Request req = new Request(session(), cmd, payload);
        Response r = broker.getResponseForRequest(req, /* default timeout */null);
        // If checkStatus throws, ph is left untouched.
        SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyReference)});
        Payload p = r.getPayload();
        if (ph != null && ph.length > 0) ph [0] = p;
        // For an import this returns whatever OBJECT_DATA part the response carries.
        return p.findData(PayloadTypes.OBJECT_DATA);
    }

    /**
     * Null is treated as length 0 so the size check needs no null test.
     */
    private static int safeLengthOf(byte[] b) {
        return b == null ? 0 : b.length;
    }

    /**
     * A null name and an unknown name (getConstant returns -1) both throw
     * IllegalArgumentException, so no request is sent.
     */
    private static int keyTypeOf(String name) {
        if (name == null) throw new IllegalArgumentException("null key type");
        int i = KeyTypes.getConstant(name);
        if (i == -1) throw new IllegalArgumentException("unknown key type " + name);
        return i;
    }

    /**
     * data object addressed by an external key reference
     */
    public static class ExternalDataObject implements PrimusObject {
        /**
         * A mutable holder, so the held reference can be replaced while this field stays final.
         */
        public final KeyReferenceReference<ExternalKeyReference> keyReference = new KeyReferenceReference<>();

        /**
         * Package-private; instances come from setDataObject(byte[]).
         */
        ExternalDataObject(ExternalKeyReference keyReference) { this.keyReference.set(keyReference); }

        @Override
        public String getName() {
            // An external data object has no alias, so its UUID serves as its name.
            return getUuid();
        }

        @Override
        public boolean isEphemeral() {
            return true;
        }

        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public String getUuid() {
            return KeyObject.getUuid(keyReference.get());
        }

        @Override
        public String getEkaName() {
            // isExternal() always returns true, so this always returns the UUID.
            return isExternal() ? getUuid() : getName();
        }
    }

    /**
     * Imports an unnamed data object as an external object and returns a handle addressed by the
     * reference the response yields.
     */
    public static ExternalDataObject setDataObject(byte[] value)
            throws PrimusProviderException {
        Loggers.API_LOG.log("setDataObject");
        Payload[] ph2 = new Payload[1];
        // Both attribute values are applied for the import only. They are undone in reverse order
        // in the finally block, even when the import throws.
        PrimusKeyAttributes.AccessAttribute ext = PrimusKeyAttributes.AccessAttribute
                .from(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, true).set2();
        PrimusKeyAttributes.AccessAttribute nto = PrimusKeyAttributes.AccessAttribute
                .from(PrimusKeyAttributes.ACCESS_TOKEN, false).set2();
        try {
            // ph2 collects the response payload; it is filled only if the status check passes.
            doDataObject(UnnamedKeyReference.from(), /* set = */true, value, (byte[]) null, (byte[]) null, ph2);
        } finally {
            nto.reset();
            ext.reset();
        }
        // Reached only after a successful import, so ph2[0] holds that response.
        ExternalKeyReference keyReference = ExternalKeyReferenceFactory.from(ph2[0]);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker());
        return new ExternalDataObject(keyReference);
    }

    public static byte[] getDataObject(ExternalDataObject externalDataObject)
    throws PrimusProviderException {
        Loggers.API_LOG.log("getDataObject");
        // Rejected before any request is sent.
        if (externalDataObject == null) throw new IllegalArgumentException("null externalDataObject");
        // Uses the reference currently held by the handle; the handle is not updated from this
        // response.
        return doDataObject(externalDataObject.keyReference.get(), /* set = */false, (byte[]) null,
            (byte[]) null, (byte[]) null, (Payload[]) null);
    }
}
