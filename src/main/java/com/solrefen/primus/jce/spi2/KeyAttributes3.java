/*
 * Keeps two fixed tables of flag values, one for access and one for capability, each keyed by the
 * name KeyTypes.getName gives for a key type. Lookups return the stored value, or -1 when the type
 * name is null or not in the table.
 */
package com.solrefen.primus.jce.spi2;

import java.util.HashMap;
import java.util.Map;

public class KeyAttributes3 {

    /**
     * Filled once in the static block below and never changed after that, so its contents are
     * fixed when the class loads.
     */
    static private final Map<String, Integer> validAccessFlags = new HashMap<String, Integer>();
    static private final Map<String, Integer> validCapabilityFlags;

    static {
        // Keys are type names, not the int type constants, so callers must pass the name string,
        // e.g. KeyTypes.getName(KeyTypes.SECRET_KEY), to find 21999.
        validAccessFlags.put(KeyTypes.getName(KeyTypes.CERTIFICATE)    , 492);
        validAccessFlags.put(KeyTypes.getName(KeyTypes.DATA_OBJECT)    , 492);
        validAccessFlags.put(KeyTypes.getName(KeyTypes.EKA_PRIVATE_KEY), 24559);
        validAccessFlags.put(KeyTypes.getName(KeyTypes.PRIVATE_KEY)    , 21999);
        validAccessFlags.put(KeyTypes.getName(KeyTypes.PUBLIC_KEY)     , 16876);
        validAccessFlags.put(KeyTypes.getName(KeyTypes.RKS_PRIVATE_KEY), 21999);
        validAccessFlags.put(KeyTypes.getName(KeyTypes.SECRET_KEY)     , 21999);

        validCapabilityFlags = new HashMap<String, Integer>();
        // A value of 0, as for certificates and data objects here, is a real entry and differs
        // from the -1 that a missing type gets.
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.CERTIFICATE)    , 0);
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.DATA_OBJECT)    , 0);
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.EKA_PRIVATE_KEY), 2278);
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.PRIVATE_KEY)    , 2278);
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.PUBLIC_KEY)     , 1113);
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.RKS_PRIVATE_KEY), 3046);
        validCapabilityFlags.put(KeyTypes.getName(KeyTypes.SECRET_KEY)     , 127);
    }

    /**
     * Returns -1 for a null or unknown name; every stored value is non-negative, so -1 never
     * clashes with a real entry.
     */
    public static int getValidKeyAccessFlags(String keyType) {
        if (keyType != null) {
            Integer value = validAccessFlags.get(keyType);
            if (value != null) {
                return value;
            }
        }
        return -1;
    }

    /**
     * keyType:  Key Type String
     * Returns the capabilityFlags for the given key type
     */
    public static int getValidKeyCapabilityFlags(String keyType) {
        if (keyType != null) {
            Integer value = validCapabilityFlags.get(keyType);
            if (value != null) {
                return value;
            }
        }
        return -1;
    }
}
