/*
 * Checks how getIntegerProperty reads integer settings stored through setStringProperty. Hex, size
 * suffixes and exponents are accepted, while overflowing, fractional or wrapping values raise
 * NumberFormatException. The settings are process-wide, so every test uses one name and clear
 * resets it after each test.
 */
package com.solrefen.primus.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrimusJceConfigurationTest {
    private static final String NAME = "test.integer";

    @AfterEach
    void clear() {
        // Setting null removes the value, so the next test sees the default again.
        PrimusJceConfiguration.setStringProperty(NAME, null);
    }

    @Test
    void integerSettingsTakeHexAndSizeSuffixes() {
        // With the setting unset, the given default 7 is returned.
        assertEquals(7, PrimusJceConfiguration.getIntegerProperty(NAME, 7));
        PrimusJceConfiguration.setStringProperty(NAME, "0x20");
        assertEquals(32, PrimusJceConfiguration.getIntegerProperty(NAME, 7));
        PrimusJceConfiguration.setStringProperty(NAME, "2K");
        // The K suffix multiplies by 1024, so 2K is 2048.
        assertEquals(2048, PrimusJceConfiguration.getIntegerProperty(NAME, 7));
        PrimusJceConfiguration.setStringProperty(NAME, "1e3");
        assertEquals(1000, PrimusJceConfiguration.getIntegerProperty(NAME, 7));
    }

    @Test
    void integerSettingsRefuseOverflowAndFractions() {
        // 3000000000 is above Integer.MAX_VALUE and 1.5 is not whole. Each must fail rather than
        // be truncated.
        for (String bad : new String[] {"1t", "3000000000", "1.5"}) {
            PrimusJceConfiguration.setStringProperty(NAME, bad);
            NumberFormatException e = assertThrows(NumberFormatException.class,
                    () -> PrimusJceConfiguration.getIntegerProperty(NAME, 7));
            // The message starts with the setting's name, so the failure shows which setting is
            // wrong.
            assertTrue(e.getMessage().startsWith(NAME + ": "), e.getMessage());
        }
    }

    @Test
    void integerSettingsRefuseASizeThatWrapsAround() {
        PrimusJceConfiguration.setStringProperty(NAME, "-18014398509481984k"); // -2^54 * 1024 wraps to 0
        // The wrapped product fits in an int, yet the value must still be refused.
        assertThrows(NumberFormatException.class, () -> PrimusJceConfiguration.getIntegerProperty(NAME, 7));
    }
}
