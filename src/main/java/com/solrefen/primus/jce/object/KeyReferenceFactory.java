/*
 * Chooses the kind of key reference a new key gets. It combines configuration flags read once at
 * class load with per-key access attributes, a thread-local switch and the command code found in
 * the attachment. newKeyReference takes a preset name first, then an external session reference
 * unless a rule forbids one. It then falls back to an unnamed reference for keys flagged external,
 * and otherwise to an ephemeral refreshable named reference. It also sets the COPYABLE access flag
 * to true whenever that flag is still unset.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.JceCommands;

public class KeyReferenceFactory {

    public static final boolean externalSessionObjectsDefault = true;
    
    /**
     * Being static final, this value is read from configuration once, when the class loads, and
     * later changes to that property are not seen.
     */
    public static final boolean externalSessionObjects = PrimusJceConfiguration.getBooleanProperty("externalSessionObjects", externalSessionObjectsDefault);

    /**
     * When false, which is the default, creating an ISS key pair never uses an external session
     * reference.
     */
    private static final boolean externalIssIsOk = PrimusJceConfiguration.getBooleanProperty("externalIssIsOk", false);

    /**
     * When false, which is the default, creating LMS or XMSS key pairs never uses an external
     * session reference.
     */
    private static final boolean statefulExternalIsOk = PrimusJceConfiguration.getBooleanProperty("statefulExternalIsOk", false);

    /**
     * Holds a value per thread. True on the current thread rules out external session references,
     * while an unset value counts as false.
     */
    public static final com.solrefen.primus.jce.conf.ThreadLocal<Boolean> useRealEphemerals = new com.solrefen.primus.jce.conf.ThreadLocal<Boolean>();

    public static PresetNamedKeyReference newPresetNamedKeyReference() {
        return PresetNamedKeyReference.fromPresetName();
    }

    public static ExternalSessionKeyReference newExternalSessionKeyReference(Object... attachment) {
        return ExternalSessionKeyReference.from(attachment);
    }

    public static EphemeralRefreshableNamedKeyReference newEphemeralKeyReference(Object... attachment) {
        return new EphemeralRefreshableNamedKeyReference(attachment);
    }

    public static UnnamedKeyReference newUnnamedKeyReference() {
        return UnnamedKeyReference.from();
    }

    @Deprecated
    public static KeyReference newPresetOrEphemeralKeyReference(Object... attachment) {
        return newKeyReference(attachment);
    }

    public static KeyReference newKeyReference(Object... attachment) {
        PresetNamedKeyReference fromPreset = null;
        ExternalSessionKeyReference fromExternal = null;
        // An unset external-object flag counts as not external.
        Boolean extFlag = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT);
        boolean external = extFlag != null && extFlag;
    
        fromPreset = newPresetNamedKeyReference();
        // A preset name wins over every rule below.
        if (fromPreset != null) return fromPreset;

        if (externalSessionObjects) {
            boolean dontUseExternal = false; 
            Boolean useRealEphemeralsFlag = useRealEphemerals.get();
            boolean useRealEphemeralsValue = ( (useRealEphemeralsFlag == null)? false : useRealEphemeralsFlag.booleanValue() );
            if (useRealEphemeralsValue) dontUseExternal = true;
            if (external) dontUseExternal = true;
            Boolean copyableFlag = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_COPYABLE);
            // A key explicitly marked non-copyable never gets an external session reference. An
            // unset flag is written as true, so later reads of that attribute see the key as
            // copyable.
            if (copyableFlag != null) {
                if (!copyableFlag) dontUseExternal = true;
            } else {
                PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_COPYABLE,Boolean.TRUE);
            }
            // The command is the first Integer found in the attachment; for example, attachment
            // ("x", 5, 7) gives 5. With no Integer it stays null and no command rule applies.
            Integer cmd = findCmd(attachment);
            int cmdValue = ( (cmd == null)? -1 : cmd.intValue() );
            if (!externalIssIsOk && cmd != null && cmdValue == JceCommands.CREATE_ISS_KEY_PAIR) {
                dontUseExternal = true;
            }
            if (!statefulExternalIsOk && cmd != null
                    && (cmdValue == JceCommands.CREATE_LMS_KEY_PAIR
                            || cmdValue == JceCommands.CREATE_XMSS_KEY_PAIR)) {
                dontUseExternal = true;
            }
            if (!dontUseExternal) {
                fromExternal = newExternalSessionKeyReference(attachment);
            }
        }
        if (fromExternal != null) return fromExternal;
        // Keys flagged external that did not get a session reference get an unnamed reference
        // instead of an ephemeral one.
        if (external) {
            return newUnnamedKeyReference();
        } else { 
            EphemeralRefreshableNamedKeyReference fromEphemeral = newEphemeralKeyReference(attachment);
            if (fromEphemeral != null) {
                Loggers.EPH_LOG.log("new ephemeral key reference created:", fromEphemeral);
                return fromEphemeral;
            }
        }
        return null;
    }

    /**
     * Scans the attachment in order and returns the first Integer element, or null if there is
     * none.
     */
    private static Integer findCmd(Object... attachment) {
        for (Object element : attachment) {
            if (element instanceof Integer) {
                return (Integer) element;
            }
        }
        return null;
    }

}
