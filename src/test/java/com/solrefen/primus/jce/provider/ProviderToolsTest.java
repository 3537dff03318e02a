/*
 * Runs three build-side tools of the provider: the feature-bit dump, the generator that writes one
 * shell heredoc per service class, and the jar signature check. The generator test resets the
 * configured platform in a finally block because main changes it. The signing test builds a key
 * store and a signed jar in a temporary folder with the JDK's own keytool and jarsigner.
 */
package com.solrefen.primus.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.MainOutput;
import com.solrefen.primus.jce.series.SeriesSpecific;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderToolsTest {

    @Test
    void featureBitsAreDumpedAsDefines() throws Exception {
        // Each feature prints as a C define of a shifted bit with its decimal value, from bit 0 up
        // to bit 6 for LARGE_BLOCKS.
        final String out = MainOutput.of(Feature::main);
        assertTrue(out.startsWith("#define SP800_108_CTR_KDF (1 << 0) // 1\n#define NOISE (1 << 1) // 2\n"), out);
        assertTrue(out.endsWith("#define LARGE_BLOCKS (1 << 6) // 64\n"), out);
    }

    @Test
    void servicesGeneratorWritesOneClassPerAlgorithm() throws Exception {
        SeriesSpecific.getIsS(); // the platform is fixed before main forces X
        final String script;
        try {
            // The finally block runs even if main throws, so the platform setting main leaves
            // behind does not reach other tests.
            script = MainOutput.of(PrimusJceServices::main);
        } finally {
            PrimusJceConfiguration.setStringProperty("configuredPlatform", null);
        }
        // Limit -1 keeps any trailing empty piece. The text before the first heredoc is piece 0,
        // so 247 pieces mean 246 generated classes.
        final String[] heredocs = script.split("/bin/cat <<EOF >", -1);
        assertEquals(247, heredocs.length);
        // Each heredoc starts with the target file name, followed by source whose class extends
        // the matching base class in package spi.
        assertTrue(heredocs[1].startsWith("PrimusSignatureSpi_SHA224withRSA__PSS.java\n// generated code\npackage com.solrefen.primus.jce.spib;\n"
                + "public class PrimusSignatureSpi_SHA224withRSA__PSS extends com.solrefen.primus.jce.spi.PrimusSignatureSpi {\n"), heredocs[1]);
        assertTrue(script.contains("public class PrimusCipherSpi_AES_GCM extends com.solrefen.primus.jce.spi.PrimusCipherSpi {\n"));
    }

    @Test
    void selfSignedSignerWithRightCnIsRejected(@TempDir Path dir) throws Exception {
        final String bin = System.getProperty("java.home") + "/bin/";
        final String ks = dir.resolve("self.p12").toString();
        final String jar = dir.resolve("signed.jar").toString();
        // The jar needs one entry for jarsigner to sign. Its four bytes are the class-file magic
        // number and nothing more.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(Path.of(jar)))) {
            out.putNextEntry(new JarEntry("A.class"));
            out.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
        }
        // keytool creates a self-signed RSA key pair whose subject carries the expected CN, so the
        // rejection cannot rest on the name alone.
        assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=Solrefen,O=Test",
                "-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit").inheritIO().start().waitFor());
        // Both tools must exit with status 0, or the test fails before verifyJarFile is reached.
        assertEquals(0, new ProcessBuilder(bin + "jarsigner", "-keystore", ks, "-storepass", "changeit", jar, "k").inheritIO().start().waitFor());
        assertThrows(CodeSigningCheckFailedException.class, () -> CodeSigningCheck.verifyJarFile(jar));
    }
}
