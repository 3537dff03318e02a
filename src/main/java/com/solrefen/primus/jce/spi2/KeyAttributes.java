package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.NotFoundFilterMultiException;
import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceReference;
import com.solrefen.primus.jce.object.PublicReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.Util;
import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * <p>
 * The <code>KeyAttributes</code> class provides a set of convenience methods which inspect or modify
 * attributes like access flags or capability flags on keys and data objects stored in the HSM.
 * <p>
 * You can inspect capability flags using the methods
 * {@link #getKeyCapabilityFlag(Object, int)} or {@link #getKeyCapabilityFlags(Object, String)} and access flags using the
 * methods {@link #getKeyAccessFlag(Object, int)} or {@link #getKeyAccessFlags(Object, String)}.
 * <p>
 * Flags are set or removed using {@link #setKeyCapabilityFlag(KeyObject, int, Boolean)} and
 * {@link #setKeyAccessFlag(KeyObject, int, Boolean)}.
 * <p>
 * The flags covered by these methods are available as constants in this class.
 */
public class KeyAttributes {
    /**
     * Read once when the class loads, so changing the property afterwards does not change the
     * names returned by getCapabilityFlagName and getAccessFlagName.
     */
    private static final boolean shortenFlagNames = PrimusJceConfiguration.getBooleanProperty("shortenFlagNames", true);


    private static final boolean suppressPreloadFlagInAccessFlagsIterationDefault
            = false;
    /**
     * Read once when the class loads; with the default false, getAccessFlags also yields
     * ACCESS_PRELOAD.
     */
    private static final boolean suppressPreloadFlagInAccessFlagsIteration
            = PrimusJceConfiguration.getBooleanProperty("suppressPreloadFlagInAccessFlagsIteration", suppressPreloadFlagInAccessFlagsIterationDefault);

    private static final boolean flagDefaultsWithCopyableDefault
            = true;
    /**
     * Read once when the class loads, so DEFAULT_ACCESS below is fixed for the life of the JVM. It
     * must stay declared above DEFAULT_ACCESS, because a static field read before its initializer
     * has run still holds false.
     */
    private static final boolean flagDefaultsWithCopyable
            = PrimusJceConfiguration.getBooleanProperty("flagDefaultsWithCopyable", flagDefaultsWithCopyableDefault);

    private static final boolean considerExternalKeyDataAfterFlagSetting
            = PrimusJceConfiguration.getBooleanProperty("considerExternalKeyDataAfterFlagSetting", true);

    /**
     * Must be declared before the ACCESS_ constants: each CommandId below receives this registry
     * during static initialization, and if the registry were declared after them it would still be
     * null at that point.
     */
    private static final CommandIdRegistry accessFlagsRegistry = new CommandIdRegistry();

    public static final int
            ACCESS_SENSITIVE = new CommandId("ACCESS_SENSITIVE", 0x00000001, accessFlagsRegistry).getHash(),
            ACCESS_EXTRACTABLE = new CommandId("ACCESS_EXTRACTABLE", 0x00000002, accessFlagsRegistry).getHash(),
            ACCESS_MODIFIABLE = new CommandId("ACCESS_MODIFIABLE", 0x00000004, accessFlagsRegistry).getHash(),
            ACCESS_COPYABLE = new CommandId("ACCESS_COPYABLE", 0x00000008, accessFlagsRegistry).getHash(),
            ACCESS_PRELOAD = new CommandId("ACCESS_PRELOAD", 0x00000010, accessFlagsRegistry).getHash(),
            ACCESS_TOKEN = new CommandId("ACCESS_TOKEN", 0x00000020, accessFlagsRegistry).getHash(),
            ACCESS_INDESTRUCTIBLE = new CommandId("ACCESS_INDESTRUCTIBLE", 0x00000040, accessFlagsRegistry).getHash(),
            ACCESS_PRIVATE = new CommandId("ACCESS_PRIVATE", 0x00000080, accessFlagsRegistry).getHash(),
            ACCESS_PUBLIC = new CommandId("ACCESS_PUBLIC", 0x00000100, accessFlagsRegistry).getHash(),
            ACCESS_BLOCKED = new CommandId("ACCESS_BLOCKED", 0x00000200, accessFlagsRegistry).getHash(),
            ACCESS_NEVER_EXTRACTABLE = new CommandId("ACCESS_NEVER_EXTRACTABLE", 0x00000400, accessFlagsRegistry).getHash(),
            ACCESS_NO_PUBLIC_KEY = new CommandId("ACCESS_NO_PUBLIC_KEY", 0x00000800, accessFlagsRegistry).getHash(),
            ACCESS_ALWAYS_SENSITIVE = new CommandId("ACCESS_ALWAYS_SENSITIVE", 0x00001000, accessFlagsRegistry).getHash(),
            ACCESS_EXTERNAL_OBJECT = new CommandId("ACCESS_EXTERNAL_OBJECT", 0x00002000, accessFlagsRegistry).getHash(),
            ACCESS_LOCAL = new CommandId("ACCESS_LOCAL", 0x00004000, accessFlagsRegistry).getHash(),
            ACCESS_TRUSTED = new CommandId("ACCESS_TRUSTED", 0x00008000, accessFlagsRegistry).getHash(),
            ACCESS_WRAP_WITH_TRUSTED = new CommandId("ACCESS_WRAP_WITH_TRUSTED", 0x00010000, accessFlagsRegistry).getHash(),
            ACCESS_UNIQUE = new CommandId("ACCESS_UNIQUE", 0x00020000, accessFlagsRegistry).getHash(),
            ACCESS_SAM_APPROVED = new CommandId("ACCESS_SAM_APPROVED", 0x00040000, accessFlagsRegistry).getHash();
    /**
     * This is the int sign bit, so the value is negative. It still passes checkAccessFlag, because
     * it has exactly one bit and the range check is off.
     */
    public static final int ACCESS_SET
            = 0x80000000;

    /**
     * Deprecated alias of {@link #ACCESS_NEVER_EXTRACTABLE}.
     */
    @Deprecated
    public static final int ACCESS_ATTESTATION
            = ACCESS_NEVER_EXTRACTABLE;
    /**
     * A negative limit turns off the range check in checkFlag, so any single-bit value is
     * accepted, including the sign bit.
     */
    private static final int HIGHEST_ACCESS_FLAG = -1;

    /**
     * Checks that exactly one access flag is given.
     *
     * @param accessFlag the requested access flag
     * @throws PrimusProviderException in case of an invalid flag
     */
    public static void checkAccessFlag(int accessFlag) {
        checkFlag(accessFlag, HIGHEST_ACCESS_FLAG, "access");
    }

    /**
     * The default access flags with the {@link KeyAttributes#ACCESS_SENSITIVE ACCESS_SENSITIVE},
     * {@link KeyAttributes#ACCESS_COPYABLE ACCESS_COPYABLE}, {@link KeyAttributes#ACCESS_MODIFIABLE ACCESS_MODIFIABLE}
     * and {@link KeyAttributes#ACCESS_TOKEN ACCESS_TOKEN} flags set.
     */
    public static final int DEFAULT_ACCESS_V1
            = ACCESS_SENSITIVE
            | ACCESS_COPYABLE
            | ACCESS_MODIFIABLE
            | ACCESS_TOKEN;

    /**
     * The default access flags without {@link #ACCESS_COPYABLE ACCESS_COPYABLE}.
     *
     * @see  #DEFAULT_ACCESS_V1
     */
    public static final int DEFAULT_ACCESS_V2
            = ACCESS_SENSITIVE
            | ACCESS_MODIFIABLE
            | ACCESS_TOKEN;

    /**
     * The default access flags for a generated key, determined by a configuration property:
     * <code>PrimusJceConfiguration.getBooleanProperty("flagDefaultsWithCopyable", true)</code>.
     *
     * @see PrimusJceConfiguration
     */
    public static final int DEFAULT_ACCESS
            = flagDefaultsWithCopyable
                ? DEFAULT_ACCESS_V1
                : DEFAULT_ACCESS_V2;

    /**
     * Must be declared before the CAPABILITY_ constants, for the same static-initialization reason
     * as accessFlagsRegistry.
     */
    private static final CommandIdRegistry capabilityFlagsRegistry = new CommandIdRegistry();
    public static final int CAPABILITY_ENCRYPT = new CommandId("CAPABILITY_ENCRYPT", 0x00000001, capabilityFlagsRegistry).getHash(),
            CAPABILITY_DECRYPT = new CommandId("CAPABILITY_DECRYPT", 0x00000002, capabilityFlagsRegistry).getHash(),
            CAPABILITY_SIGN = new CommandId("CAPABILITY_SIGN", 0x00000004, capabilityFlagsRegistry).getHash(),
            CAPABILITY_VERIFY = new CommandId("CAPABILITY_VERIFY", 0x00000008, capabilityFlagsRegistry).getHash(),
            CAPABILITY_WRAP = new CommandId("CAPABILITY_WRAP", 0x00000010, capabilityFlagsRegistry).getHash(),
            CAPABILITY_UNWRAP = new CommandId("CAPABILITY_UNWRAP", 0x00000020, capabilityFlagsRegistry).getHash(),
            CAPABILITY_DERIVE = new CommandId("CAPABILITY_DERIVE", 0x000000040, capabilityFlagsRegistry).getHash(),
            CAPABILITY_INTEGRITY = new CommandId("CAPABILITY_INTEGRITY", 0x00000080, capabilityFlagsRegistry).getHash(),
            CAPABILITY_ATTESTATION = new CommandId("CAPABILITY_ATTESTATION", 0x00000100, capabilityFlagsRegistry).getHash(),
            CAPABILITY_TIMESTAMP = new CommandId("CAPABILITY_TIMESTAMP", 0x00000200, capabilityFlagsRegistry).getHash(),
            CAPABILITY_VERIFY_RECOVER = new CommandId("CAPABILITY_VERIFY_RECOVER", 0x00000400, capabilityFlagsRegistry).getHash(),
            CAPABILITY_SIGN_RECOVER = new CommandId("CAPABILITY_SIGN_RECOVER", 0x00000800, capabilityFlagsRegistry).getHash()
    ;
    public static final int CAPABILITY_SET
            = 0x10000000;
    private static final int HIGHEST_CAPABILITY_FLAG = -1;

    /**
     * Checks that exactly one capability flag is given.
     * @param capabilityFlag the capability flag to manipulate
     * @throws PrimusProviderException in case of an invalid flag
     */
    public static void checkCapabilityFlag(int capabilityFlag) {
        checkFlag(capabilityFlag, HIGHEST_CAPABILITY_FLAG, "capability");
    }

    /**
     * Covers encrypt through derive; integrity, attestation, timestamp and the two recover flags
     * are not included.
     */
    public static final int DEFAULT_CAPABILITY = CAPABILITY_ENCRYPT | CAPABILITY_DECRYPT | CAPABILITY_SIGN | CAPABILITY_VERIFY
            | CAPABILITY_WRAP | CAPABILITY_UNWRAP | CAPABILITY_DERIVE;

    /**
     * Accepts exactly one set bit. For example, 0x6 (two bits), 0 and -1 (32 bits) are all
     * rejected, which is why the mask getters pass -1 without calling this. The range check
     * applies only when highestFlag is zero or more.
     */
    private static void checkFlag(int flag, int highestFlag, String diagnosticType) {
        if (Util.popcount(flag) != 1)
            throw new PrimusProviderException("can't get or set more or less than one " + diagnosticType + " flag at a time: 0x" + Integer.toHexString(flag));
        if (highestFlag >= 0 && (flag > highestFlag || flag < 0))
            throw new PrimusProviderException(diagnosticType + " flag out of supported range: 0x" + Integer.toHexString(flag));
    }

    /**
     * Each request takes a fresh transaction number.
     */
    private static int session() {
        return HsmTransactionNumber.INSTANCE.next();
    }

    /**
     * The broker is looked up on every call rather than cached in this class.
     */
    private static RequestBroker broker() {
        return RequestBroker.getBroker(SharedTransport.getSharedTransport());
    }


    /**
     * Read on every call, unlike the class-load fields above, so a property change takes effect on
     * the next flag change.
     */
    private static boolean sendLoadPreloadAfterFlagChange() {
        return PrimusJceConfiguration.getBooleanProperty("sendLoadPreload", true);
    }


    /**
     * With the default true, a preload reload follows only when the flag is set, not when it is
     * cleared.
     */
    private static boolean sendLoadPreloadAfterFlagSetOnly() {
        return PrimusJceConfiguration.getBooleanProperty("sendLoadPreloadOnSetOnly", true);
    }

    /**
     * Default 480 seconds. awaitReboot keeps polling for up to this long after the initial gap.
     */
    private static int rebootGracetimeSecondsAfterPreloadFlagChange() {
        return PrimusJceConfiguration.getIntegerProperty("rebootGracetimeSecondsAfterPreloadFlagChange", 480);
    }

    private static int gapBeforeRebootGracetimeSeconds() {
        return PrimusJceConfiguration.getIntegerProperty("gapBeforeRebootGracetimeSeconds", 10);
    }

    /**
     * Dispatches on the runtime type. A KeyObject keeps its own type lookup and can trigger the
     * preload reload. A bare KeyReference is wrapped like a KeyReferenceReference. With assertions
     * disabled, any other type yields null, which the public getters return as if the query were
     * unsupported.
     */
    @SuppressWarnings("unchecked")
    private static Object doKeyFlag(Object key, String type, int flagType, int flag, Boolean set) throws PrimusProviderException {
        assert key != null;

        if (key instanceof KeyObject)
            return doKeyFlag((KeyObject)key, type, flagType, flag, set);
        // The wrapper is new and local, so a replacement reference written into it after the call
        // never reaches the caller's KeyReference.
        if (key instanceof KeyReference)
            key = new KeyReferenceReference<KeyReference>((KeyReference)key);
        if (key instanceof KeyReferenceReference) {
            return doKeyFlag((KeyReferenceReference<KeyReference>)key, type, flagType, flag, set);
        } else
            assert false;
        return null;
    }

    private static Object doKeyFlag(KeyObject key, String type, int flagType, int flag, Boolean set) throws PrimusProviderException {
        assert key != null;
        KeyReferenceReference<KeyReference> keyReferenceReference = key.getKeyReferenceReference();

        int [] keyTypes;
        // With no type name, the key's own type is used when it is known (zero or more); otherwise
        // every candidate from KeyTypes is tried in order.
        if (type == null) {
            int keyType = key.getKeyType();
            if (keyType >= 0) {
                keyTypes = new int[] { keyType };
            } else {
                // key type unknown: try all candidate types
                keyTypes = KeyTypes.keyTypes(key);
            }
        } else {
            int keyType = KeyTypes.getConstant(type);
            // An unknown name throws IllegalArgumentException, which doKeyFlagGuarded does not
            // catch, so it reaches the caller unchanged.
            if (keyType == -1)
                throw new IllegalArgumentException("unknown type " + type);
            keyTypes = new int[] { keyType };
        }
        return doKeyFlag(key, keyReferenceReference, keyTypes, flagType, flag, set);
    }

    private static Object doKeyFlag(KeyReferenceReference<KeyReference> key, String type, int flagType, int flag, Boolean set) throws PrimusProviderException {
        assert key != null;
        assert key.get() != null;

        int [] keyTypes;

        if (type == null) {
            int keyType = KeyTypes.getKeyType(key.get());
            if (keyType >= 0) {
                keyTypes = new int[] { keyType };
            } else {
                // key type unknown: try all candidate types
                keyTypes = KeyTypes.keyTypesKeys();
            }
        } else {
            int keyType = KeyTypes.getConstant(type);
            if (keyType == -1)
                throw new IllegalArgumentException("unknown type " + type);
            keyTypes = new int[] { keyType };
        }

        // Passing no KeyObject means the reference path never triggers the preload reload and
        // never updates a KeyObject.
        return doKeyFlag((KeyObject)null, key, keyTypes, flagType, flag, set);
    }

    /**
     * Tries each key type in order and stops at the first response whose status checks out. Only
     * if every attempt throws SpiException is the most significant collected failure thrown.
     */
    private static Object doKeyFlag(KeyObject key, KeyReferenceReference<KeyReference> keyReferenceReference, int[] keyTypes, int flagType, int flag, Boolean set) throws PrimusProviderException {
        assert keyTypes != null;
        assert keyReferenceReference != null;
        KeyReference keyReference = keyReferenceReference.get();
        assert keyReference != null;
        NotFoundFilterMultiException notFound = new NotFoundFilterMultiException();
        Response response = null;
        boolean ok = false;
        for (int keyType : keyTypes) {
            try {
                // A public key type is queried through a PublicReference around the same
                // reference, so the request addresses the public part.
                final KeyReference typedKeyReference = keyType == KeyTypes.PUBLIC_KEY
                    ? new PublicReference(keyReference)
                    : keyReference;
                Payload payload = new Payload();
                KeyReferenceSerialization.serialize(typedKeyReference, payload);
                payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, keyType));
                // The BOOL part is present only for a set request, and cmd below is chosen by the
                // same null test, so the two always agree.
                if (set != null)
                    payload.add(new PayloadPart(PayloadTypes.BOOL, set ? 1 : 0));
                payload.add(new PayloadPart(flagType, flag));
                int cmd = set == null
                    ? JceCommands.GET_KEY_FLAG
                    : JceCommands.SET_KEY_FLAG;
                Request req = new Request(session(), cmd, payload);
                response = broker().getResponseForRequest(req, null);
                SpiHelper.checkStatus(response, new AnnotationsFormatter("for", typedKeyReference));
                ok = true;
                break;
            } catch (SpiException e) {
                // Only SpiException is collected for a later attempt. Any other exception leaves
                // the loop at once and skips the remaining key types.
                notFound.add(e);
            }
        }
        if (!ok  &&  !notFound.isEmpty())
          throw notFound.safeFindSignificant();

        // After a successful call, the response may carry a replacement reference. It is stored in
        // the wrapper and, when present, in the KeyObject, so later calls use it.
        if (considerExternalKeyDataAfterFlagSetting) {
            KeyReference newKeyReference = keyReferenceReference.get();
            // Falls back to the KeyObject's own reference when the wrapper holds none.
            if (newKeyReference == null  &&  key != null)
                newKeyReference = key.getKeyReference();
            newKeyReference = ExternalKeyReferenceFactory.from(response, newKeyReference);
            if (newKeyReference != null) {
                keyReferenceReference.set(newKeyReference);
                if (key != null)
                    key.setKeyReference(newKeyReference);
            }
        }

        Object result = null;
        // A BOOL part makes the result a Boolean, the single-flag answer. Otherwise a part of the
        // flag's payload type makes it an Integer mask. With neither, the result is null. The
        // public methods cast to whichever they expect.
        PayloadPart part = response.getPayload().find(PayloadTypes.BOOL);
        if (part != null) {
            result = part.getInt() != 0;
        } else {
            part = response.getPayload().find(flagType);
            if (part != null)
                result = part.getInt();
        }
        // The reload runs only for ACCESS_PRELOAD changes made through a KeyObject, and only when
        // sendLoadPreload is on. It runs when the flag is set, or also when it is cleared if
        // sendLoadPreloadOnSetOnly is off.
        if (flagType == PayloadTypes.KEY_ACCESS_FLAG  &&  flag == ACCESS_PRELOAD  &&  set != null
                &&  key != null  &&  sendLoadPreloadAfterFlagChange()
                &&  (set  ||  !sendLoadPreloadAfterFlagSetOnly())) {
            loadPreloadKeys(key, set);
        }
        return result;
    }

    /**
     * Asks the HSM to load its preload keys, then blocks until the flag can be read back with the
     * expected value.
     */
    private static void loadPreloadKeys(final KeyObject key, Boolean expectedPreloadValue) {
        Request req = new Request(session(), JceCommands.LOAD_PRELOAD_KEYS);
        Response r = broker().getResponseForRequest(req, null);
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for key", key));
        awaitReboot(key, expectedPreloadValue);
    }

    /**
     * With the defaults, this waits 10 s, then retries every 5 s for up to 480 s, so a call can
     * block about 495 s in the worst case. A grace time of zero or less skips the loop, which ends
     * in "preload flag fetch failed".
     */
    private static void awaitReboot(final KeyObject key, Boolean expectedPreloadValue) {
        gap(gapBeforeRebootGracetimeSeconds());
        long endtime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(rebootGracetimeSecondsAfterPreloadFlagChange());
        PrimusProviderException lastexception = null;
        Boolean theflag = null;
        // The read uses get semantics (set is null), so it never triggers another reload. A null
        // result from an unsupported status is not an exception, so it ends the loop at once.
        while (System.currentTimeMillis() < endtime) {
            try {
                theflag = KeyAttributes.getKeyAccessFlag(key, ACCESS_PRELOAD);
                lastexception = null;
                break;
            } catch (PrimusProviderException e) {
                lastexception = e;
                gap(5);
            }
        }
        // Reached only when every attempt up to the deadline threw; the last failure is wrapped
        // and thrown.
        if (lastexception != null) {
            throw new PrimusProviderException(lastexception);
        }
        if (theflag == null)
            throw new PrimusProviderException("preload flag fetch failed");
        if (! theflag.equals(expectedPreloadValue))
            throw new PrimusProviderException("preload flag set failed");
    }

    /**
     * Zero or negative seconds skip the sleep.
     */
    private static void gap(int secs) throws PrimusProviderException {
        final long gap = TimeUnit.SECONDS.toMillis(secs);
        if (gap > 0)
            Sleeper.sleepMillis(gap);
    }

    /**
     * Maps four HSM statuses to "not supported". Getters pass doThrow false and receive null;
     * setters pass true and receive a PrimusProviderException carrying the cause. Any other
     * SpiException is rethrown unchanged.
     */
    private static Object doKeyFlagGuarded(Object key, String type, int flagType, int flag, Boolean value, boolean doThrow) throws PrimusProviderException {
        try {
            return doKeyFlag(key, type, flagType, flag, value);
        } catch (SpiException e) {
            int status = e.getStatus();
            if (status == Pkcs11StatusIds.ATTRIBUTE_TYPE_INVALID) {
                if (doThrow)
                    throw new PrimusProviderException("attribute invalid for this key", e);
                else
                    return null;
            }
            if (status == StatusIds.UNKNOWN_TYPE) {
                if (doThrow)
                    throw new PrimusProviderException("attribute not supported by HSM", e);
                else
                    return null;
            }
            if (status == StatusIds.UNKNOWN_COMMAND) {
                if (doThrow)
                    throw new PrimusProviderException("attributes not supported by HSM", e);
                else
                    return null;
            }
            if (status == StatusIds.PRELOAD_FAILED) {
                if (doThrow)
                    throw new PrimusProviderException("preload attribute no longer supported by HSM", e);
                else
                    return null;
            }
            throw e;
        }
    }

    /**
     * Returns whether a given key has a particular capability flag, e.g.
     * {@link #CAPABILITY_ENCRYPT}.
     *
     * @param key the key managed in the HSM
     * @param capabilityFlag the capability flag to be tested
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the boolean value of the tested capability
     * @throws PrimusProviderException if more or less than one flag was specified
     */
    public static Boolean getKeyCapabilityFlag(Object key, int capabilityFlag) throws PrimusProviderException {
        assert key != null;
        checkCapabilityFlag(capabilityFlag);
        return (Boolean) doKeyFlagGuarded(key, null, PayloadTypes.KEY_CAPABILITY_FLAG, capabilityFlag, null, false);
    }

    /**
     * Returns whether a given key has a particular capability flag, e.g.
     * {@link #CAPABILITY_ENCRYPT}.
     *
     * @param key the key managed in the HSM
     * @param type the key type name as known to {@link KeyTypes}, or <code>null</code>
     * @param capabilityFlag the capability flag to be tested
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the boolean value of the tested capability
     * @throws PrimusProviderException if more or less than one flag was specified
     */
    public static Boolean getKeyCapabilityFlag(Object key, String type, int capabilityFlag) throws PrimusProviderException {
        assert key != null;
        checkCapabilityFlag(capabilityFlag);
        return (Boolean) doKeyFlagGuarded(key, type, PayloadTypes.KEY_CAPABILITY_FLAG, capabilityFlag, null, false);
    }

    /**
     * Returns the complete set of capabilities of a given key.
     * See {@link #getKeyCapabilityFlag(Object, int)} or {@link #setKeyCapabilityFlag(KeyObject, int, Boolean)}.
     *
     * @param key the key managed in the HSM
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the mask of the capability flags
     * @throws PrimusProviderException if the query fails
     */
    public static Integer getKeyCapabilityFlags(Object key) throws PrimusProviderException {
        assert key != null;
        // -1 asks for the whole mask, so checkCapabilityFlag is skipped (it would reject 32 bits).
        // The result is expected to be the Integer form, not a BOOL.
        return (Integer) doKeyFlagGuarded(key, null, PayloadTypes.KEY_CAPABILITY_FLAG, -1, null, false);
    }

    /**
     * Returns the complete set of capabilities of a given key.
     * See {@link #getKeyCapabilityFlag(Object, int)} or {@link #setKeyCapabilityFlag(KeyObject, int, Boolean)}.
     *
     * @param key the key managed in the HSM
     * @param type the key type name as known to {@link KeyTypes}, or <code>null</code>
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the mask of the capability flags
     * @throws PrimusProviderException if the query fails
     */
    public static Integer getKeyCapabilityFlags(Object key, String type) throws PrimusProviderException {
        assert key != null;
        return (Integer) doKeyFlagGuarded(key, type, PayloadTypes.KEY_CAPABILITY_FLAG, -1, null, false);
    }

    /**
     * Sets or unsets a capability flag on a given key.
     * See the flag getter {@link #getKeyCapabilityFlag(Object, int)} or {@link #getKeyCapabilityFlags(Object)}.
     *
     * @param key the key managed in the HSM
     * @param capabilityFlag the capability flag to change
     * @param value <code>true</code> iff the requested flag is to be set, <code>false</code> iff the requested
     *      flag is to be unset
     * @throws PrimusProviderException iff the requested capability flag couldn't be set
     */
    public static void setKeyCapabilityFlag(KeyObject key, int capabilityFlag, Boolean value) throws PrimusProviderException {
        assert key != null;
        assert value != null;
        checkCapabilityFlag(capabilityFlag);
        // doThrow is true, so an unsupported status becomes an exception instead of a silent null.
        doKeyFlagGuarded(key, null, PayloadTypes.KEY_CAPABILITY_FLAG, capabilityFlag, value, true);
    }

    /**
     * Returns whether a given key has a particular access flag, e.g.
     * {@link #ACCESS_EXTRACTABLE}.
     *
     * @param key the key managed in the HSM
     * @param accessFlag the access flag to be tested
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the boolean value of the tested flag
     * @throws PrimusProviderException if more or less than one flag was specified
     */
    public static Boolean getKeyAccessFlag(Object key, int accessFlag) throws PrimusProviderException {
        assert key != null;
        checkAccessFlag(accessFlag);
        return (Boolean) doKeyFlagGuarded(key, null, PayloadTypes.KEY_ACCESS_FLAG, accessFlag, null, false);
    }

    /**
     * Returns whether a given key has a particular access flag, e.g.
     * {@link #ACCESS_EXTRACTABLE}.
     *
     * @param key the key managed in the HSM
     * @param type the key type name as known to {@link KeyTypes}, or <code>null</code>
     * @param accessFlag the access flag to be tested
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the boolean value of the tested flag
     * @throws PrimusProviderException if more or less than one flag was specified
     */
    public static Boolean getKeyAccessFlag(Object key, String type, int accessFlag) throws PrimusProviderException {
        assert key != null;
        checkAccessFlag(accessFlag);
        return (Boolean) doKeyFlagGuarded(key, type, PayloadTypes.KEY_ACCESS_FLAG, accessFlag, null, false);
    }

    /**
     * Returns the complete set of access flags of a given key.
     * See {@link #getKeyAccessFlag(Object, int)} or {@link #setKeyAccessFlag(KeyObject, int, Boolean)}.
     *
     * @param key the key managed in the HSM
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the mask of the access flags
     * @throws PrimusProviderException if the query fails
     */
    public static Integer getKeyAccessFlags(Object key) throws PrimusProviderException {
        assert key != null;
        // -1 asks for the whole access mask; checkAccessFlag is skipped for the same reason as in
        // getKeyCapabilityFlags.
        return (Integer) doKeyFlagGuarded(key, null, PayloadTypes.KEY_ACCESS_FLAG, -1, null, false);
    }

    /**
     * Returns the complete set of access flags of a given key.
     * See {@link #getKeyAccessFlag(Object, int)} or {@link #setKeyAccessFlag(KeyObject, int, Boolean)}.
     *
     * @param key    the key managed in the HSM
     * @param type   the key type name as known to {@link KeyTypes}, or <code>null</code>
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the mask of the access flags
     * @throws PrimusProviderException if the query fails
     */
    public static Integer getKeyAccessFlags(Object key, String type) throws PrimusProviderException {
        assert key != null;
        return (Integer) doKeyFlagGuarded(key, type, PayloadTypes.KEY_ACCESS_FLAG, -1, null, false);
    }

    /**
     * Sets or unsets an access flag on a given key.
     * See the flag getter {@link #getKeyAccessFlag(Object, int)} or {@link #getKeyAccessFlags(Object)}.
     * @param key        the key managed in the HSM
     * @param accessFlag the access flag to change
     * @param value      <code>true</code> iff the requested flag is to be set, <code>false</code> iff the requested
     *                   flag is to be unset
     * @throws PrimusProviderException iff the requested access flag couldn't be set
     */
    public static void setKeyAccessFlag(KeyObject key, int accessFlag, Boolean value) throws PrimusProviderException {
        setKeyAccessFlag(key, (String) null, accessFlag, value);
    }

    /**
     * Sets or unsets an access flag on a given key.
     * See the flag getter {@link #getKeyAccessFlag(Object, int)} or {@link #getKeyAccessFlags(Object)}.
     * @param key        the key managed in the HSM
     * @param type       the key type name as known to {@link KeyTypes}, or <code>null</code>
     * @param accessFlag the access flag to change
     * @param value      <code>true</code> iff the requested flag is to be set, <code>false</code> iff the requested
     *                   flag is to be unset
     * @throws PrimusProviderException iff the requested access flag couldn't be set
     */
    public static void setKeyAccessFlag(Object key, String type, int accessFlag, Boolean value) throws PrimusProviderException {
        assert key != null;
        assert value != null;
        checkAccessFlag(accessFlag);
        doKeyFlagGuarded(key, type, PayloadTypes.KEY_ACCESS_FLAG, accessFlag, value, true);
    }

    /**
     * Returns the name of a capability flag.
     *
     * @param capabilityFlag the requested flag
     * @return the name of the requested capability flag
     * @throws PrimusProviderException iff not exactly one flag is given
     */
    public static String getCapabilityFlagName(int capabilityFlag) {
        checkCapabilityFlag(capabilityFlag);
        // The single-bit check runs first, so a mask or zero is rejected before any name lookup.
        return shorten(capabilityFlagsRegistry.getName(capabilityFlag));
    }

    /**
     * Returns the name of an access flag.
     *
     * @param accessFlag the requested flag
     * @return the name of the requested access flag
     * @throws PrimusProviderException iff not exactly one flag is given
     */
    public static String getAccessFlagName(int accessFlag) {
        checkAccessFlag(accessFlag);
        return shorten(accessFlagsRegistry.getName(accessFlag));
    }

    /**
     * Returns an iterator over all defined capability flags.
     *
     * @return an iterator for all defined capability flags
     */
    public static Iterator<Integer> getCapabilityFlags() {
        return new FlagsCommandsAdapter(capabilityFlagsRegistry.getCommands().iterator());
    }

    /**
     * Returns an iterator over all defined access flags, optionally without the preload flag.
     *
     * @return an iterator for all defined access flags
     */
    public static Iterator<Integer> getAccessFlags() {
        final Iterator<CommandId> afi = accessFlagsRegistry.getCommands().iterator();
        // Leaving out ACCESS_PRELOAD here affects only iteration; the flag can still be read and
        // set directly.
        if (suppressPreloadFlagInAccessFlagsIteration)
            return new FlagsCommandsAdapter(afi, new int[] { ACCESS_PRELOAD });
        return new FlagsCommandsAdapter(afi);
    }

    /**
     * Returns the complete set of access flags of a given data object.
     *
     * @param dataobject the data object managed in the HSM
     * @return <code>null</code> iff the HSM doesn't support the query,
     *      otherwise the mask of the access flags
     * @throws PrimusProviderException if the query fails
     */
    public static Integer getDataObjectAccessFlags(KeyReference dataobject) throws PrimusProviderException {
        assert dataobject != null;
        // The fixed type name makes the HSM address the object as a data object. Because a
        // KeyReference goes through the wrapper path, no preload reload or KeyObject update
        // happens.
        return (Integer) doKeyFlagGuarded(dataobject, "DataObject", PayloadTypes.KEY_ACCESS_FLAG, -1, null, false);
    }

    /**
     * Sets or unsets an access flag on a given data object.
     *
     * @param dataobject the data object managed in the HSM
     * @param accessFlag the access flag to change
     * @param value      <code>true</code> iff the requested flag is to be set, <code>false</code> iff the requested
     *                   flag is to be unset
     * @throws PrimusProviderException iff the requested access flag couldn't be set
     */
    public static void setDataObjectAccessFlag(KeyReference dataobject, int accessFlag, Boolean value) throws PrimusProviderException {
        assert dataobject != null;
        assert value != null;
        checkAccessFlag(accessFlag);
        doKeyFlagGuarded(dataobject, "DataObject", PayloadTypes.KEY_ACCESS_FLAG, accessFlag, value, true);
    }

    /**
     * A lookahead iterator that skips suppressed values. The field next holds one fetched value
     * not yet returned, and null means nothing is pending.
     */
    private static class FlagsCommandsAdapter implements Iterator<Integer> {
        private final Iterator<CommandId> i;
        private final int[] suppressList;
        private Integer next = null;

        public FlagsCommandsAdapter(Iterator<CommandId> i) {
            this (i, null);
        }

        public FlagsCommandsAdapter(Iterator<CommandId> i, int [] suppressList) {
            this.i = i;
            // The list is cloned, so later changes to the caller's array do not change what is
            // skipped.
            this.suppressList = suppressList == null
                ? new int[] { }
                : suppressList.clone();
        }

        @Override
        public boolean hasNext() {
            // Fetching here makes repeated hasNext calls idempotent: a pending value is kept until
            // next returns it.
            fetchNext();
            return next != null;
        }

        @Override
        public Integer next() {
            fetchNext();
            // When nothing is left, the underlying iterator's own next call supplies the usual
            // exception for an exhausted iterator.
            if (next == null) {
                // will fail with Exception
                i.next();
                assert false;
            }
            // The finally block clears the pending slot after the value has been read for return,
            // so the following call fetches again.
            try {
                return next;
            } finally {
                next = null;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forEachRemaining(Consumer<? super Integer> action) {
            throw new UnsupportedOperationException();
        }

        private void fetchNext() {
            if (next == null) {
                nextcommand: while (i.hasNext()) {
                    // The local next shadows the field. It is unboxed against each suppressed int,
                    // and a match moves on to the next command without filling the slot.
                    final Integer next = i.next().getValue();
                    for (int s : suppressList)
                        if (s == next)
                            continue nextcommand;
                    this.next = next;
                    return;
                }
            }
        }
    }

    /**
     * Caches shortened names. Entries are never removed, which stays bounded because only registry
     * names reach it.
     */
    private static final ConcurrentMap<String,String> longToShort = new ConcurrentHashMap<String,String>();

    private static String shorten(String in) {
        if (shortenFlagNames)
            in = shorten0(in);
        return in;
    }

    private static String shorten0(String in) {
        String out = in;
        // Loops until the cache holds an entry for in; a null input is returned as null. If two
        // threads race, putIfAbsent keeps the first value, and both return that one.
        while (in != null && (out = longToShort.get(in)) == null) {
            assert in != null;
            final String shortened = shorten00(in);
            assert shortened != null;
            longToShort.putIfAbsent(in, shortened);
        }
        return out;
    }

    /**
     * Drops everything up to and including the first underscore, removes the remaining underscores
     * and lowercases the rest. For example, "ACCESS_NEVER_EXTRACTABLE" becomes "neverextractable"
     * and "CAPABILITY_SIGN_RECOVER" becomes "signrecover". A name with no underscore is only
     * lowercased.
     */
    private static String shorten00(String in) {
        if (in != null) {
            int i = in.indexOf("_");
            if (i != -1)
                in = in.substring(i + 1);
            while ((i = in.indexOf("_")) != -1)
                in = in.substring(0, i) + in.substring(i + 1);
            in = in.toLowerCase(Locale.US);
        }
        return in;
    }

    /**
     * Prints both registries as C #define lines, access flags first, each followed by its getHash
     * value in hex.
     */
    public static void dumpAttributes(PrintStream out) {
        out.println("// crypto_flags.h");
        out.println();
        for (CommandId command : accessFlagsRegistry.getCommands()) {
            final String serverSideName = String.valueOf(command.getName());
            // Pads the name to column 19 with at least one blank. For example, "ACCESS_SENSITIVE"
            // (16 characters) gets 3 blanks and "ACCESS_NEVER_EXTRACTABLE" (24 characters) gets 1.
            final char [] blanks = new char [Math.max(1, 19 - serverSideName.length())];
            Arrays.fill(blanks, ' ');
            out.println("#define " + serverSideName + String.valueOf(blanks) + "(0x" + Integer.toHexString(command.getHash()) + ")");
        }
        out.println();
        for (CommandId command : capabilityFlagsRegistry.getCommands()) {
            final String serverSideName = String.valueOf(command.getName());
            final char [] blanks = new char [Math.max(1, 19 - serverSideName.length())];
            Arrays.fill(blanks, ' ');
            out.println("#define " + serverSideName + String.valueOf(blanks) + "(0x" + Integer.toHexString(command.getHash()) + ")");
        }
        out.println();
    }

    public static void main(String [] args) {
        dumpAttributes(System.out);
    }
}
