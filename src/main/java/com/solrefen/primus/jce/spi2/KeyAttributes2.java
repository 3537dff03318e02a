/*
 * Keeps per-thread overrides for key capability flags and access flags, and turns them into flag
 * parts of a request Payload. Callers set or clear individual flags on the current thread and may
 * snapshot and restore both maps with getFlagState and restoreFlagState. They then call one of the
 * addAttributes variants, which merge the overrides onto default flag words and append the result.
 * Access flags can also gain the external-object bit, depending on configuration, the key
 * reference type and the transport. The configuration switches are read once, when the class
 * initializes.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusAccess;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalSessionKeyReference;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.transport.Transport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyAttributes2 {

    /**
     * When true, the unwrap-case entry points skip capability flags and send only access flags; by
     * default both are sent.
     */
    private final static boolean handleAddAttributesUnwrapCaseDifferently = PrimusJceConfiguration.getBooleanProperty("handleAddAttributesUnwrapCaseDifferently", false);

    /**
     * Makes every key a candidate for the external-object access flag, subject to the EKA and
     * transport checks in externAttributesFilter.
     */
    public final static boolean attributesAllExtern = PrimusJceConfiguration.getBooleanProperty("attributesAllExtern", false);

    private final static boolean attributesEphemeralsExternDefault = false;
    /**
     * Same as attributesAllExtern, but limited to EphemeralKeyReference keys.
     */
    public final static boolean attributesEphemeralsExtern = PrimusJceConfiguration.getBooleanProperty("attributesEphemeralsExtern", attributesEphemeralsExternDefault);

    private final static boolean supportEkaExternDefault = false;
    /**
     * Lets the extern rules apply even while EKA is active.
     */
    public final static boolean supportEkaExtern = PrimusJceConfiguration.getBooleanProperty("supportEkaExtern", supportEkaExternDefault);

    private final static boolean supportCkdExternDefault = false;
    public final static boolean supportCkdExtern = PrimusJceConfiguration.getBooleanProperty("supportCkdExtern", supportCkdExternDefault);

    private final static boolean alwaysSerializeKeyFlagsDefault = true;
    public final static boolean alwaysSerializeKeyFlags = PrimusJceConfiguration.getBooleanProperty("alwaysSerializeKeyFlags", alwaysSerializeKeyFlagsDefault);

    /**
     * Both default to alwaysSerializeKeyFlags, which therefore must be initialized first. Each
     * decides whether a flag word is emitted even when no override of that kind is set.
     */
    public final static boolean alwaysSerializeAccessKeyFlags = PrimusJceConfiguration.getBooleanProperty("alwaysSerializeAccessKeyFlags", alwaysSerializeKeyFlags);
    public final static boolean alwaysSerializeCapabilityKeyFlags = PrimusJceConfiguration.getBooleanProperty("alwaysSerializeCapabilityKeyFlags", alwaysSerializeKeyFlags);

    private static Map<Integer, Boolean> map() {
        return map((Map<Integer, Boolean>) null);
    }

    /**
     * Returns a fresh ConcurrentHashMap, or a copy of the given map, so snapshots stay independent
     * of later changes to the source. ConcurrentHashMap rejects null values, which is why setFlag
     * removes a key instead of storing null.
     */
    private static Map<Integer, Boolean> map(Map<Integer, Boolean> map) {
        return map == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(map);
    }

    /**
     * Each thread starts with its own empty map, so overrides set on one thread never affect
     * requests built on another.
     */
    private static final ThreadLocal<Map<Integer, Boolean>> threadLocalCapabilityFlags = new ThreadLocal<Map<Integer, Boolean>>() {
        @Override
        protected Map<Integer, Boolean> initialValue() {
            return map();
        }
    };

    private static final ThreadLocal<Map<Integer, Boolean>> threadLocalAccessFlags = new ThreadLocal<Map<Integer, Boolean>>() {
        @Override
        protected Map<Integer, Boolean> initialValue() {
            return map();
        }
    };

    /**
     * Returns null when no override exists for the flag, which lets callers tell "unset" apart
     * from an explicit false.
     */
    private static Boolean getFlag(Map<Integer, Boolean> map, int flag) {
        assert map != null;
        return map.get(flag);
    }

    /**
     * A null value deletes the override, so the default flag word applies again for that flag.
     */
    private static void setFlag(Map<Integer, Boolean> map, int flag, Boolean value) {
        assert map != null;
        Integer flagKey = flag;
        if (value == null) {
            map.remove(flagKey);
        } else {
            map.put(flagKey, value);
        }
    }

    private static void clearFlags(Map<Integer, Boolean> map) {
        assert map != null;
        map.clear();
    }

    /**
     * Validates the flag through KeyAttributes.checkCapabilityFlag before the lookup.
     */
    public static Boolean getCapabilityFlag(int capabilityFlag)
            throws PrimusProviderException {
        KeyAttributes.checkCapabilityFlag(capabilityFlag);
        return getFlag(threadLocalCapabilityFlags.get(), capabilityFlag);
    }

    /**
     * Validation runs before the write, so a rejected flag leaves the map unchanged.
     */
    public static void setCapabilityFlag(int capabilityFlag, Boolean value)
            throws PrimusProviderException {
        KeyAttributes.checkCapabilityFlag(capabilityFlag);
        setFlag(threadLocalCapabilityFlags.get(), capabilityFlag, value);
    }

    public static void clearCapabilityFlags() {
        clearFlags(threadLocalCapabilityFlags.get());
    }

    /**
     * Same lookup as getCapabilityFlag, but against the access-flag map and with access-flag
     * validation.
     */
    public static Boolean getAccessFlag(int accessFlag)
            throws PrimusProviderException {
        KeyAttributes.checkAccessFlag(accessFlag);
        return getFlag(threadLocalAccessFlags.get(), accessFlag);
    }

    public static void setAccessFlag(int accessFlag, Boolean value)
            throws PrimusProviderException {
        KeyAttributes.checkAccessFlag(accessFlag);
        setFlag(threadLocalAccessFlags.get(), accessFlag, value);
    }

    public static void clearAccessFlags() {
        clearFlags(threadLocalAccessFlags.get());
    }

    /**
     * Captures copies of both maps belonging to the thread that constructs it. restore installs
     * those copies as the maps of whichever thread calls it.
     */
    private static class FlagState {
        private final Map<Integer, Boolean> accessFlags = map(threadLocalAccessFlags.get());
        private final Map<Integer, Boolean> capabilityFlags = map(threadLocalCapabilityFlags.get());

        void restore() {
            threadLocalAccessFlags.set(accessFlags);
            threadLocalCapabilityFlags.set(capabilityFlags);
        }
    }

    /**
     * Returned as Object, so callers can do nothing with it except hand it back to
     * restoreFlagState.
     */
    public static Object getFlagState() {
        return new FlagState();
    }

    /**
     * A null state resets both maps to empty. Any object that is not a FlagState is ignored
     * without error.
     */
    public static void restoreFlagState(Object flagState) {
        if (flagState == null) {
            clearAccessFlags();
            clearCapabilityFlags();
        } else if (flagState instanceof FlagState) {
            ((FlagState) flagState).restore();
        }
    }

    /**
     * Null defaults fall back to KeyAttributes.DEFAULT_CAPABILITY and
     * KeyAttributes.DEFAULT_ACCESS.
     */
    @SuppressWarnings("unused")
    public static void addAttributes(Payload payload, KeyReference keyReference, Transport transport) {
        addAttributes(payload, keyReference, (Integer) null, (Integer) null, transport);
    }

    /**
     * Sends both capability and access flags as combined words rather than separate parts.
     */
    public static void addAttributes(Payload payload, KeyReference keyReference, Integer defaultCapabilityFlags, Integer defaultAccessFlags, Transport transport) {
        addAttributes(payload, false, true, true, keyReference, defaultCapabilityFlags, defaultAccessFlags, transport);
    }

    /**
     * Same as the transport variant with a null transport, which is passed on to
     * ExternalSessionKeyReference.supportsExternal.
     */
    public static void addAttributesUnwrapCase(Payload payload, KeyReference keyReference) {
        addAttributes(payload, false, !handleAddAttributesUnwrapCaseDifferently, true, keyReference, null, null, (Transport) null);
    }

    public static void addAttributesUnwrapCase(Payload payload, KeyReference keyReference, Transport transport) {
        addAttributes(payload, false, !handleAddAttributesUnwrapCaseDifferently, true, keyReference, null, null, transport);
    }

    /**
     * Sends access flags only; any capability overrides on the thread are left out.
     */
    public static void addAccessAttributes(Payload payload, KeyReference keyReference, Transport transport) {
        addAccessAttributes(payload, keyReference, (Integer) null, (Integer) null, transport);
    }

    public static void addAccessAttributes(Payload payload, KeyReference keyReference, Integer defaultCapabilityFlags, Integer defaultAccessFlags, Transport transport) {
        addAttributes(payload, false, false, true, keyReference, defaultCapabilityFlags, defaultAccessFlags, transport);
    }

    /**
     * Each kind reads the current thread's map. Only access flags pass through
     * externAttributesFilter, which may return a modified copy instead of the thread's own map.
     */
    @SuppressWarnings("SameParameterValue")
    private static void addAttributes(Payload payload,
                                      boolean separate,
                                      boolean capability,
                                      boolean access,
                                      KeyReference keyReference,
                                      Integer defaultCapabilityFlags,
                                      Integer defaultAccessFlags,
                                      Transport transport) {
        if (capability) {
            Map<Integer, Boolean> capabilityFlags = threadLocalCapabilityFlags.get();
            int defaultFlags = defaultCapabilityFlags == null ? KeyAttributes.DEFAULT_CAPABILITY : defaultCapabilityFlags;
            //no lift from transport at capability Flags
            addAttributes(payload, separate, defaultFlags, capabilityFlags, PayloadTypes.KEY_CAPABILITY_FLAG, alwaysSerializeCapabilityKeyFlags);
        }
        if (access) {
            Map<Integer, Boolean> accessFlags = threadLocalAccessFlags.get();
            accessFlags = externAttributesFilter(accessFlags, keyReference, transport);
            int defaultFlags = defaultAccessFlags == null ? KeyAttributes.DEFAULT_ACCESS : defaultAccessFlags;
            addAttributes(payload, separate, defaultFlags, accessFlags, PayloadTypes.KEY_ACCESS_FLAG, alwaysSerializeAccessKeyFlags);
        }
    }

    /**
     * Folds every override into the default word: true sets the flag bits and false clears them.
     * Example: a default of 0b0110 with overrides {0b0001: true, 0b0100: false} gives 0b0011. In
     * separate mode, each override is instead emitted as a BOOL part followed by its flag part,
     * and no combined word is written.
     */
    private static void addAttributes(Payload payload,
                                      boolean separate,
                                      int defaultflags,
                                      Map<Integer, Boolean> map,
                                      int type,
                                      boolean alwaysSerializeFlags) {
        assert payload != null;
        assert map != null;
        int flags = defaultflags;
        int found = 0;
        for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
            int flag = entry.getKey();
            Boolean value = entry.getValue();
            if (value != null) {
                boolean enabled = value;
                if (separate) {
                    payload.add(new PayloadPart(PayloadTypes.BOOL, enabled ? 1 : 0));
                    payload.add(new PayloadPart(type, flag));
                }
                if (enabled) {
                    flags |= flag;
                } else {
                    flags &= ~flag;
                }
                ++found;
            }
        }
        // The combined word is sent only when at least one override applied or this kind is
        // configured to always serialize. Otherwise the part is omitted entirely.
        if (!separate && (found > 0 || alwaysSerializeFlags)) {
            payload.add(new PayloadPart(type, flags));
        }
    }

    // Adds the external-object access flag to a copy of the flags when the key is to be kept outside the HSM
    private static Map<Integer, Boolean> externAttributesFilter(Map<Integer, Boolean> accessFlags, KeyReference keyReference, Transport transport) {
        // EKA counts as active only when Eka reports support and PrimusAccess currently returns an
        // access object.
        boolean eka = Eka.hasEkaSupport && PrimusAccess.getAccess() != null;
        // The configured extern rules apply only when EKA is inactive or supportEkaExtern is set.
        // An ExternalSessionKeyReference qualifies regardless of configuration.
        if (((attributesAllExtern
                || (attributesEphemeralsExtern && (keyReference instanceof EphemeralKeyReference)))
                && (!eka || supportEkaExtern))
                ||
                (keyReference instanceof ExternalSessionKeyReference)) {
            // Even a qualifying key gets the flag only if the transport supports external objects.
            if (ExternalSessionKeyReference.supportsExternal(transport)) {
                assert accessFlags != null;
                // Copies before adding the flag, so the bit does not persist in the thread's
                // override map into later requests.
                accessFlags = new HashMap<>(accessFlags);
                setFlag(accessFlags, KeyAttributes.ACCESS_EXTERNAL_OBJECT, Boolean.TRUE);
            }
        }
        return accessFlags;
    }

    /**
     * Public alias for addAccessAttributes with null default flags.
     */
    public static void addAccessAttributesPublic(Payload payload, KeyReference keyReference, Transport transport) {
        addAccessAttributes(payload, keyReference, transport);
    }
}
