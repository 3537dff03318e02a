/*
 * Resolves LMS mode strings to LmsMode constants. The alias map is created empty and nothing here
 * fills it, so modeOf only finds exact enum names such as "lms32Sha256" and throws
 * IllegalArgumentException for any other string.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.logger.AddSuppressed;

public class LmsModeAliases {
    private static final ModeAliases<LmsMode> map;

    static {
        map = new ModeAliases<>();
    }

    public static LmsMode modeOf(String lmsMode) {
        LmsMode mode = map.get(lmsMode);
        if (null != mode) {
            return mode;
        }

        try {
            return LmsMode.valueOf(lmsMode);
        } catch (IllegalArgumentException e) {
            IllegalArgumentException f = new IllegalArgumentException("no such mode " + lmsMode);
            AddSuppressed.addSuppressed(f,e);
            throw f;
        }
    }
}
