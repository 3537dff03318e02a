/*
 * Runs the tool2 programs against an HsmStandIn started once for the class on a free port with one
 * user. Keytool and jarsigner runs go through run, which starts a child java, waits at most three
 * minutes and returns the exit status with the merged output. The password-blinding and invoke
 * tests call the tools in this JVM instead and check their output, returns and exceptions. hsm
 * builds the connection options most calls share. Keys made in one test stay in the shared HSM and
 * the class-wide temp directory.
 */
package com.solrefen.primus.tool2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.stubs.hsm.HsmStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool2 programs against the in-process HSM stand-in. keytool and jarsigner runs go to a
 * child JVM as users start them (java --add-exports ... -cp ... com.solrefen.primus.tool2.X ...),
 * so a failing JDK tool may System.exit there; the kt/js replacements of stubs/kt are on the
 * class path.
 */
class ToolJobsTest {

    private static final String HOST = "127.0.0.1";
    private static final String USER = "tina";
    /**
     * The user and password registered with the HSM in start, and passed to every tool.
     */
    private static final String PASSWORD = "tina-setup-pw";

    static {
        // The child JVMs get the same setting through a -D option in run.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    private static HsmStandIn hsm;
    private static String port;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the HSM pick a free port, read back with getPort for the tools' -port
        // option.
        hsm = HsmStandIn.start(0, Map.of(USER, PASSWORD));
        port = String.valueOf(hsm.getPort());
    }

    @AfterAll
    static void stop() {
        // start may have failed before hsm was set.
        if (hsm != null) {
            hsm.close();
        }
    }

    /** The HSM options, then rest. */
    private static String[] hsm(String... rest) {
        return concat(new String[] {"-host", HOST, "-port", port, "-user", USER, "-password", PASSWORD}, rest);
    }

    /** Runs tool2.tool in a child JVM; returns exit status and output. */
    private static Object[] run(String tool, boolean ktCode, String... args) throws Exception {
        // Each run chooses the kt code path through the shouldUseKtCode property, and the
        // add-exports let the JDK keytool and jarsigner internals be reached from the class path.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.tools.keytool=ALL-UNNAMED",
                "--add-exports", "jdk.jartool/sun.security.tools.jarsigner=ALL-UNNAMED",
                "-Dcom.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds=-1",
                "-Dcom.solrefen.primus.tool2.shouldUseKtCode=" + ktCode,
                "-cp", System.getProperty("java.class.path"),
                "com.solrefen.primus.tool2." + tool));
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("tool", ".out");
        log.deleteOnExit();
        // Output goes to a temp file so the child never blocks on a full pipe while the parent
        // only waits; stdin is /dev/null, so a prompting tool sees end of input.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        // After three minutes the child is killed; the second waitFor then returns whatever status
        // the killed process ends with.
        if (!p.waitFor(3, java.util.concurrent.TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        return new Object[] {p.waitFor(), Files.readString(log.toPath())};
    }

    private static String ok(String tool, boolean ktCode, String... args) throws Exception {
        Object[] r = run(tool, ktCode, args);
        // The tool output is the failure message, so a failing run shows why.
        assertEquals(0, r[0], (String) r[1]);
        return (String) r[1];
    }

    private static String stdout(ThrowingRunnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // System.out is swapped only for the call and restored in finally, even when it throws;
        // trimming drops println's trailing newline.
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return b.toString(StandardCharsets.UTF_8).trim();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void passwordBlindingFromHsmAndFileWorksAsPassword() throws Exception {
        String fromHsm = stdout(() -> PrimusPasswordBlinding.main(new String[] {"hsm:" + HOST + ":" + port + ":" + USER + ":" + PASSWORD}));
        // The session is ended before the blinded values are tried at login.
        PrimusLogin.logout();
        // The file ends with a newline, yet the blinded value still logs in, so the file form must
        // not keep it.
        Path pw = Files.writeString(dir.resolve("pw.txt"), PASSWORD + "\n");
        String fromFile = stdout(() -> PrimusPasswordBlindingAes.main(new String[] {"file:" + pw}));
        assertTrue(fromFile.startsWith("blinded-aes:"), fromFile);
        for (String blinded : new String[] {fromHsm, fromFile}) {
            PrimusLogin.login(HOST, Integer.parseInt(port), USER, blinded.toCharArray());
            assertTrue(PrimusLogin.isLoggedIn(HOST, Integer.parseInt(port), USER));
            PrimusLogin.logout(HOST, Integer.parseInt(port), USER);
        }
        // An hsm: value without the password field is rejected.
        assertThrows(IllegalArgumentException.class, () -> PrimusPasswordBlinding.main(new String[] {"hsm:" + HOST + ":" + port + ":" + USER}));
    }

    @Test
    void keyToolDirectGeneratesAndListsWithTheJdkKeytool() throws Exception {
        ok("KeyToolX", false, hsm("-invokedirect", "-genkeypair", "-alias", "rsa1", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=rsa1", "-keypass", "password"));
        // A key made by one run is listed by a later run, since both reach the same HSM.
        String list = ok("KeyToolX0", false, hsm("-invokedirect", "-list"));
        assertTrue(list.contains("rsa1"), list);
    }

    @Test
    void keyToolWithKtCodeDoesKeyAndCertificateJobs() throws Exception {
        ok("KeyToolX", true, hsm("-genkeypair", "-alias", "ec1", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=ec1",
                "-keypass", "password", "-flags", "sign"));
        String list = ok("KeyToolXX", true, hsm("-invokedirect", "-list", "-v", "-alias", "ec1"));
        assertTrue(list.contains("256-bit EC"), list);
        String csr = ok("KeyToolX", true, hsm("-certreq", "-alias", "ec1", "-keypass", "password"));
        assertTrue(csr.contains("BEGIN NEW CERTIFICATE REQUEST"), csr);
        Path cert = dir.resolve("ec1.pem");
        ok("KeyToolX", true, hsm("-exportcert", "-rfc", "-alias", "ec1", "-file", cert.toString()));
        ok("KeyToolX", true, hsm("-importcert", "-noprompt", "-alias", "ec1-trusted", "-file", cert.toString()));
        assertTrue(ok("KeyToolX", true, hsm("-list")).contains("ec1-trusted"));
        ok("KeyToolX", true, hsm("-delete", "-alias", "ec1-trusted"));
        // After the delete, listing that alias must end with a non-zero status.
        assertNotEquals(0, run("KeyToolX", true, hsm("-list", "-alias", "ec1-trusted"))[0]);
    }

    @Test
    void jarSignerSignsAndVerifiesWithAnHsmKey() throws Exception {
        ok("KeyToolX", true, hsm("-genkeypair", "-alias", "signer", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=signer", "-keypass", "password"));
        Path jar = dir.resolve("app.jar");
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            j.putNextEntry(new JarEntry("hello.txt"));
            j.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        ok("JarSignerX", true, hsm(jar.toString(), "signer"));
        assertTrue(ok("JarSignerX", true, hsm("-verify", jar.toString())).contains("jar verified"));
        // The JDK's own jarsigner, with no Primus classes, also verifies the jar, so the signature
        // is in the standard format.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jarsigner").toString(), "-verify", jar.toString())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("jar verified"), out);
    }

    @Test
    void keyToolInvokeReturnsTheKeytoolStatus() throws Exception {
        // invoke runs in this JVM, so the property is set here and cleared in finally; other tests
        // then see no value.
        System.setProperty("com.solrefen.primus.tool2.shouldUseKtCode", "false");
        try {
            String[] hsmArgs = {"-keytool", Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-host", HOST, "-port", port, "-user", USER, "-password", PASSWORD};
            assertEquals(0, KeyToolX.invoke(concat(hsmArgs, "-list")));
            assertNotEquals(0, KeyToolX.invoke(concat(hsmArgs, "-delete", "-alias", "no-such-key")));
            Exception e = assertThrows(Exception.class, () -> KeyToolX.invokeThrow(concat(hsmArgs, "-delete", "-alias", "no-such-key")));
            // The exact message is checked: status 1 from the failed delete, reported under
            // KeyToolX0.
            assertEquals("KeyToolX0 returned status 1", e.getMessage());
        } finally {
            System.clearProperty("com.solrefen.primus.tool2.shouldUseKtCode");
        }
    }

    @Test
    void inProcessToolErrorsComeBackAndTheJvmGoesOn() throws Exception {
        // In this JVM a failing keytool returns status 1, and a failing jarsigner throws with the
        // exit status in the cause; neither ends the JVM.
        assertEquals(1, KeyToolX.invoke(System.out, hsm("-delete", "-alias", "no-such-key")));
        Exception e = assertThrows(Exception.class, () -> JarSignerX.invoke(System.out, hsm("app.jar", "no-such-key")));
        assertTrue(String.valueOf(e.getCause()).contains("exit status 1"), String.valueOf(e.getCause()));
        PrimusLogin.logout(); // one per tool run's login
        PrimusLogin.logout();
    }

    @Test
    void argumentErrors() {
        // A flag at the end with no value is rejected with a message naming the missing argument;
        // -groupname is reported as curve.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> KeyToolX.invoke("-list", "-host"));
        assertEquals("host argument null", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> JarSignerX.invoke("app.jar", "-user"));
        assertEquals("user argument null", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> KeyToolX.invoke("-genkeypair", "-groupname"));
        assertEquals("curve argument null", e.getMessage());
    }

    @Test
    void missingHostIsALoginError() throws Exception {
        // Without -host, the child's login fails and its output names PrimusLoginException.
        Object[] r = run("KeyToolX", true, "-port", port, "-user", USER, "-password", PASSWORD, "-list");
        assertNotEquals(0, r[0]);
        assertTrue(((String) r[1]).contains("PrimusLoginException"), (String) r[1]);
    }

    private static String[] concat(String[] a, String... b) {
        // The result is a's elements followed by b's, in a new array.
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
