/*
 * Runs the PrimusBlinding command line in-process and feeds its output to
 * ChapLogin.passwordTransformations, which the login applies to a configured password. The tests
 * check that each blinding option gives text that turns back into the original secret. They also
 * check that text blinded with a key file stays unchanged until the blindingKeyFile property names
 * that file. blind also asserts that exactly one line was printed.
 */
package com.solrefen.primus.jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrimusBlindingTest {

    private static String blind(String... args) throws Exception {
        final String out = MainOutput.of(PrimusBlinding::main, args);
        assertTrue(out.endsWith("\n") && out.indexOf('\n') == out.length() - 1, out);
        return out.trim();
    }

    /** What the login does with a configured credentials.password. */
    private static String unblind(String blinded) {
        // A fresh one-element exception array is passed on each call and is not read afterwards.
        return new String(ChapLogin.passwordTransformations(blinded.toCharArray(), new PrimusProviderException[1], "user"));
    }

    @Test
    void everyBlindingModeIsUnblindedByTheLogin(@TempDir Path dir) throws Exception {
        final String machine = blind("secret");
        assertTrue(machine.startsWith("blinded-aes:"), machine);
        // The default mode is randomized, so blinding the same secret twice gives different text.
        assertNotEquals(machine, blind("secret"));
        assertEquals("secret", unblind(machine));
        assertEquals("secret", unblind(blind("-aes", "-n", "secret")));
        assertEquals("secret", unblind(blind("-nn", "secret")));
        assertEquals("secret", unblind(blind("-nn", "-rsa", "secret")));
        assertEquals("secret", unblind(blind("-p11", "secret")));

        final Path keyFile = Files.write(dir.resolve(PrimusBlinding.getDefaultBlindingKeyFileName()), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        final String withFile = blind("-nn", "-f", keyFile.toString(), "secret");
        assertEquals(withFile, unblind(withFile)); // not without the key file
        // Only once blindingKeyFile points at the same file does the text unblind; the finally
        // clears it so later tests see no key file.
        PrimusJceConfiguration.setStringProperty("blindingKeyFile", keyFile.toString());
        try {
            assertEquals("secret", unblind(withFile));
        } finally {
            PrimusJceConfiguration.setStringProperty("blindingKeyFile", null);
        }
    }

    @Test
    void optionsApplyToThePasswordsAfterThem() throws Exception {
        // One line is printed per password: the first with the defaults, the second in PKCS#11
        // format.
        final String[] two = MainOutput.of(PrimusBlinding::main, "one", "-p11", "two").split("\n");
        assertTrue(two[0].startsWith("blinded-aes:"), two[0]);
        assertEquals(96, two[1].length()); // PKCS#11 format: hex of nonce, 20 padded bytes and tag
        // RSA blinding takes no key material, and machine blinding is the default
        assertThrows(IllegalArgumentException.class, () -> MainOutput.of(PrimusBlinding::main, "-rsa", "secret"));
        // With -w the result goes into the named system property instead of standard output, which
        // is why nothing is printed.
        assertEquals("", MainOutput.of(PrimusBlinding::main, "-w", "test.blinded", "secret"));
        try {
            assertEquals("secret", unblind(System.getProperty("test.blinded")));
        } finally {
            System.clearProperty("test.blinded");
        }
    }
}
