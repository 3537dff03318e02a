/*
 * Checks that SeriesSpecificI reads the blinded text printed by PrimusMagicBlinding back into the
 * same four plain magic values. The blinded text reaches the configuration in one of two ways:
 * directly as SHARED_MAGICS, optionally with the blindingdynamic value used to make it, or through
 * a file named by SHARED_MAGICS_FILE. All settings are JVM-wide, so each path removes what it set
 * in a finally block.
 */
package com.solrefen.primus.jce.series;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrefen.primus.jce.MainOutput;
import com.solrefen.primus.jce.PrimusMagicBlinding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlindedMagicsTest {

    /**
     * Lists every setting either test may set, so assertMagics can clear them all.
     */
    private static final String[] NAMES = {"SHARED_MAGICS", "blindingdynamic", "SHARED_MAGIC_LOGIN_REQUEST",
            "SHARED_MAGIC_LOGIN_CHALLENGE", "SHARED_MAGIC_AUTHENTICATION", "SHARED_MAGIC_SESSION_KEY"};

    /**
     * A new SeriesSpecificI is created after the settings are in place, so it reads them. The
     * expected values are the four plain magics given to the blinding tool.
     */
    private static void assertMagics(String sharedMagics, String dynamic) {
        SeriesSpecific.getIsS(); // the JVM-wide platform is chosen before these settings exist
        try {
            PrimusJceConfiguration.setStringProperty("SHARED_MAGICS", sharedMagics);
            PrimusJceConfiguration.setStringProperty("blindingdynamic", dynamic);
            final SeriesSpecificI specific = new SeriesSpecificI();
            assertEquals("00112233", specific.getSharedMagicLoginRequest());
            assertEquals("44556677", specific.getSharedMagicLoginChallenge());
            assertEquals("8899aabb", specific.getSharedMagicAuthentication());
            assertEquals("ccddeeff", specific.getSharedMagicSessionKey());
        } finally {
            for (String name : NAMES) {
                PrimusJceConfiguration.setStringProperty(name, null);
            }
        }
    }

    @Test
    void blindedMagicsAreAcceptedAsConfiguration() throws Exception {
        final String[] magics = {"00112233", "44556677", "8899aabb", "ccddeeff"};
        // trim removes the newline main prints. The "-oneinall" output made with "-blindingdynamic
        // 0a0b" is checked with that same 0a0b configured.
        assertMagics(MainOutput.of(PrimusMagicBlinding::main, "-allinone", magics[0], magics[1], magics[2], magics[3]).trim(), null);
        assertMagics(MainOutput.of(PrimusMagicBlinding::main, "-blindingdynamic", "0a0b", "-oneinall", magics[0], magics[1], magics[2], magics[3]).trim(), "0a0b");
    }

    @Test
    void aBlindedMagicsFileMayEndWithANewline(@TempDir Path dir) throws Exception {
        SeriesSpecific.getIsS(); // chosen before the file is configured
        // After trim the file gets exactly one trailing newline, which the reader must ignore.
        final Path file = Files.writeString(dir.resolve("magics"),
                MainOutput.of(PrimusMagicBlinding::main, "-oneinall", "00112233", "44556677", "8899aabb", "ccddeeff").trim() + "\n");
        PrimusJceConfiguration.setStringProperty("SHARED_MAGICS_FILE", file.toString());
        try {
            // With SHARED_MAGICS null, the magics can come from the file.
            assertMagics(null, null);
        } finally {
            PrimusJceConfiguration.setStringProperty("SHARED_MAGICS_FILE", null);
        }
    }
}
