/*
 * Runs the diagnostic command-line entry points through MainOutput, which captures what each main
 * prints, and checks that text against values read from the JVM or from the classes' own getters.
 * The ephemeral test also checks that a label's time mark parses back to a number, and that main
 * reports plain, timed and malformed labels differently.
 */
package com.solrefen.primus.jce.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.MainOutput;
import com.solrefen.primus.jce.monitoring.UnixTools;
import com.solrefen.primus.jce.object.Ephemeral;
import com.solrefen.primus.jce.provider.XCheck;

import org.junit.jupiter.api.Test;

class DiagnosticsTest {

    @Test
    void javaAndHostInformation() throws Exception {
        final String java = MainOutput.of(JavaInfo::main);
        assertTrue(java.startsWith("\n" + System.getProperty("java.runtime.name") + ", " + System.getProperty("java.runtime.version")
                + ", " + System.getProperty("java.home") + "\n\n"), java);
        assertTrue(java.contains("\njava.class.path: " + System.getProperty("java.class.path") + "\n"));

        // UnixTools prints exactly ten lines, with the machine id at index 4 and the process id at
        // index 7, so adding or reordering lines breaks these index checks.
        final String[] host = MainOutput.of(UnixTools::main).split("\n");
        assertEquals(10, host.length);
        assertEquals("getMachineId: " + UnixTools.getMachineId(), host[4]);
        assertEquals("getPid: " + ProcessHandle.current().pid(), host[7]);

        // XCheck.main prints the same result that checkJarFileForThis returns, followed by one
        // newline.
        assertEquals(XCheck.checkJarFileForThis() + "\n", MainOutput.of(XCheck::main));
        assertTrue(XCheck.checkJarFile("/opt/lib/primusX.jar"));
        assertFalse(XCheck.checkJarFile("/opt/x/primus-jce.jar"));
    }

    @Test
    void ephemeralLabelsCarryTheirCreationTime() throws Exception {
        final String label = "ephemeral-abc-time-18d2c5e3a00";
        // The suffix after "-time-" is read as hexadecimal, so 0x18d2c5e3a00 gives 1705846389248.
        assertEquals(1705846389248L, Ephemeral.getEphemeralKeyTimeMark(label));
        // Main takes any number of labels and prints one line per label in argument order. "zz" is
        // not hex, so its line reports the NumberFormatException instead of an age.
        final String out = MainOutput.of(Ephemeral::main, "plain", label, "ephemeral-abc-time-zz");
        final String[] lines = out.split("\n");
        assertEquals("plain: no ephemeral key label", lines[0]);
        assertTrue(lines[1].startsWith(label + ": ephemeral key label: with time mark: age: "), lines[1]);
        assertTrue(lines[2].startsWith("ephemeral-abc-time-zz: ephemeral key label: with time mark: exception: java.lang.NumberFormatException"), lines[2]);
        // A freshly generated label must carry a time mark, so the generator and the checker agree
        // on the format.
        assertTrue(Ephemeral.isEphemeralKeyLabelWithTimeMark(Ephemeral.generateEphemeralKeyLabel()));
    }
}
