/*
 * Static facade that forwards each key inspection or conversion straight to KeyObject or
 * KeyPairKey, adding no checks of its own.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyPairKey;

import java.security.Key;
import java.security.KeyPair;

/**
 * Helper methods for inspecting and converting Primus keys.
 */
public class PrimusKeyHelper {
    public static boolean isPrimusKey(Key key) {
        return KeyObject.isPrimusKey(key);
    }

    public static String getPrimusKeyName(Key key) {
        return KeyObject.getPrimusKeyName(key);
    }

    /**
     * Delegates to KeyObject.getUuid, unlike the neighbouring name lookups.
     */
    public static String getPrimusUuid(Key key) {
        return KeyObject.getUuid(key);
    }

    public static String getPrimusEkaKeyName(Key key) {
        return KeyObject.getPrimusEkaKeyName(key);
    }

    /**
     * Returns whatever KeyPairKey.toKeyPairKey builds from the pair, typed as a single Key.
     */
    public static Key toKeyPairKey(KeyPair keyPair) {
        return KeyPairKey.toKeyPairKey(keyPair);
    }
}
