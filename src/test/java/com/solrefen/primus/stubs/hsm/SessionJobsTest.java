/*
 * Drives login, configuration and device queries against one HsmStandIn started for the class with
 * eight users, all but carol using a name-setup-pw password. Tests set the endpoint in several
 * ways: directly through PrimusConfiguration, through credential system properties or a
 * credentials file, through a Primus key store stream, or through environment variables read by a
 * child JVM running main. Each test logs out before returning, so no session carries into the
 * next. configuredByProperties holds the shared unset, configure, check and restore sequence of
 * the property-driven cases, and the last test replaces hsm on the same port to check
 * reconnection.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusDevice;
import com.solrefen.primus.jce.PrimusDeviceInfo;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusLoginCallbackAdapter;
import com.solrefen.primus.jce.PrimusLoginException;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.provider.Functions;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi2.PerformanceProbe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the provider's session jobs against the in-process HSM stand-in: CHAP login with line
 * encryption, device info, logout, failed logins, and one key round trip.
 */
class SessionJobsTest {

    /**
     * The HsmStandIn runs in this JVM, so every test reaches it on loopback.
     */
    private static final String HOST = "127.0.0.1";
    /**
     * carol's entry in USERS; userSecretLogin passes this same string to login where the others
     * pass a setup password.
     */
    private static final String USER_SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    static {
        // before any client class reads it: no background PING
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    /**
     * Prefix of the credential system properties and credentials file keys, and, with dots turned
     * to underscores, of the environment variable names.
     */
    private static final String PREFIX = "com.solrefen.primus.jce.";
    /**
     * Static so droppedConnectionIsReconnected can restart the HsmStandIn with the same users.
     */
    private static final Properties USERS = new Properties();
    private static HsmStandIn hsm;
    /**
     * Read once after start, because port 0 lets the system choose; the restart reuses this value.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Each user.<id> entry maps a login id to its credential, the same form LoggedIn.start
        // builds.
        USERS.setProperty("user.alice", "alice-setup-pw");
        USERS.setProperty("user.bob", "bob-setup-pw");
        USERS.setProperty("user.carol", USER_SECRET);
        for (String u : new String[] {"dave", "erin", "frank", "gina", "hank"}) {
            USERS.setProperty("user." + u, u + "-setup-pw");
        }
        hsm = HsmStandIn.start(0, USERS);
        port = hsm.getPort();
    }

    @AfterAll
    static void stop() {
        // hsm stays null if start failed before assigning it, and then there is nothing to close.
        if (hsm != null) {
            hsm.close();
        }
    }

    @Test
    void setupPasswordLoginReadsDeviceInfoAndLogsOut() {
        // Login relies on this configured endpoint, since only the user and password are passed to
        // it.
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "alice");
        PrimusLogin.login("alice", "alice-setup-pw".toCharArray());
        try {
            assertTrue(PrimusLogin.isLoggedIn());
            assertEquals("HSM stand-in", PrimusDevice.getDeviceName());
            PrimusDeviceInfo info = PrimusDevice.getDeviceInfo();
            assertTrue(info.toString().contains("HSM stand-in"), info.toString());
            assertEquals("alice", PrimusDevice.getUserInfo().get("UserId"));
            // incrementAndGetUserCounter returns the new value, one above the counter just read.
            assertEquals(PrimusDevice.getUserCounterValue() + 1, PrimusDevice.incrementAndGetUserCounter());
        } finally {
            PrimusLogin.logout();
        }
        // Checked after the finally ran logout, confirming the session really ended.
        assertFalse(PrimusLogin.isLoggedIn());
    }

    @Test
    void userSecretLogin() {
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "carol");
        // The secret string logs carol in just as a password would.
        PrimusLogin.login("carol", USER_SECRET.toCharArray());
        try {
            assertTrue(PrimusLogin.isLoggedIn());
            assertEquals("stand-in 1.0", PrimusDevice.getVersionInfo());
        } finally {
            PrimusLogin.logout();
        }
    }

    @Test
    void wrongPasswordOrUnknownUserFails() {
        // Host and port are passed explicitly; a wrong password and an unknown user both fail with
        // PrimusLoginException, and no session remains for bob.
        assertThrows(PrimusLoginException.class, () -> PrimusLogin.login(HOST, port, "bob", "not-bobs-pw".toCharArray()));
        assertFalse(PrimusLogin.isLoggedIn(HOST, port, "bob"));
        assertThrows(PrimusLoginException.class, () -> PrimusLogin.login(HOST, port, "mallory", "some-pw".toCharArray()));
    }

    @Test
    void keysLiveInTheStandIn() throws Exception {
        // A fresh provider that is never registered with Security, handed to each getInstance
        // directly.
        Provider provider = new PrimusProvider();
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "bob");
        PrimusLogin.login("bob", "bob-setup-pw".toCharArray());
        try {
            // Names the next key the provider generates, the RSA pair.
            PrimusName.presetName("test-rsa");
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            Signature s = Signature.getInstance("SHA256withRSA", provider);
            s.initSign(kp.getPrivate());
            s.update(new byte[] {1, 2, 3});
            byte[] sig = s.sign();
            // v uses the default JDK provider, so the HSM signature must verify as standard
            // SHA256withRSA.
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(kp.getPublic());
            v.update(new byte[] {1, 2, 3});
            assertTrue(v.verify(sig));

            KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
            kg.init(256);
            SecretKey k = kg.generateKey();
            // No IV is given on encrypt, so the cipher makes one; getIV reads it back for the
            // decrypt init.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] ct = c.doFinal("plain text".getBytes());
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(c.getIV()));
            assertArrayEquals("plain text".getBytes(), c.doFinal(ct));
        } finally {
            PrimusLogin.logout();
        }
    }

    @Test
    void setHsmHostConfiguresTheEndpoint() {
        // getHsmHost returns host, port as text, and user, and passing that array back to
        // setHsmHost configures the same endpoint.
        PrimusConfiguration.setHsmHost(HOST, port, "dave");
        assertArrayEquals(new String[] {HOST, String.valueOf(port), "dave"}, PrimusConfiguration.getHsmHost());
        PrimusConfiguration.setHsmHost(PrimusConfiguration.getHsmHost()); // the array form round-trips
        // The endpoint is configured but nothing connects until login.
        assertEquals("UNCONNECTED", PrimusLogin.getConnectionState());
        PrimusLogin.login("dave", "dave-setup-pw".toCharArray());
        try {
            assertEquals("CONNECTED", PrimusLogin.getConnectionState());
            // host and port alone take the user from the current configuration
            assertTrue(PrimusLogin.isLoggedIn(HOST, port));
            assertTrue(PrimusLogin.isLoggedIn(HOST, port, "dave"));
        } finally {
            PrimusLogin.logout();
        }
        // With no host configured the state reads UNCONFIGURED and isLoggedIn is false.
        PrimusConfiguration.unsetHsmHost();
        assertEquals("UNCONFIGURED", PrimusLogin.getConnectionState());
        assertFalse(PrimusLogin.isLoggedIn());
    }

    @Test
    void credentialsPropertiesConfigureAndLogIn() {
        // Only system properties are set here; the login happens on the first device call inside
        // configuredByProperties.
        configuredByProperties(() -> {
            System.setProperty(PREFIX + "credentials.host", HOST);
            System.setProperty(PREFIX + "credentials.port", String.valueOf(port));
            System.setProperty(PREFIX + "credentials.user", "erin");
            System.setProperty(PREFIX + "credentials.password", "erin-setup-pw");
        }, "erin");
    }

    @Test
    void credentialsFileConfiguresAndLogsIn(@TempDir Path dir) throws Exception {
        // Same four keys as the properties test, written to a file that credentials.file points
        // at.
        Path file = Files.writeString(dir.resolve("primus.credentials"), PREFIX + "credentials.host=" + HOST + "\n"
                + PREFIX + "credentials.port=" + port + "\n" + PREFIX + "credentials.user=erin\n"
                + PREFIX + "credentials.password=erin-setup-pw\n");
        configuredByProperties(() -> System.setProperty(PREFIX + "credentials.file", file.toString()), "erin");
    }

    @Test
    void keyStoreConfigStreamConfiguresAndLogsIn() throws Exception {
        // Carries no password, which comes from the load argument instead; store must write back
        // exactly these ISO-8859-1 bytes.
        byte[] config = (PREFIX + "credentials.host=" + HOST + "\n" + PREFIX + "credentials.port=" + port + "\n"
                + PREFIX + "credentials.user=gina\n").getBytes(StandardCharsets.ISO_8859_1);
        configuredByProperties(() -> {
            try {
                KeyStore ks = KeyStore.getInstance("Primus", new PrimusProvider());
                ks.load(new ByteArrayInputStream(config), "gina-setup-pw".toCharArray());
                ks.size();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ks.store(out, null);
                assertArrayEquals(config, out.toByteArray()); // store writes the configuration back
            } catch (Exception e) {
                // Wrapped so the checked exceptions of load and store fit into the Runnable.
                throw new AssertionError(e);
            }
        }, "gina");
    }

    @Test
    void credentialsEnvironmentConfiguresAndLogsIn() throws Exception {
        // The environment can't be set in-process: a child JVM reads it and reports what it got.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds=-1", SessionJobsTest.class.getName());
        // Gives names such as com_solrefen_primus_jce_credentials_host.
        String env = PREFIX.replace('.', '_') + "credentials_";
        pb.environment().put(env + "host", HOST);
        pb.environment().put(env + "port", String.valueOf(port));
        pb.environment().put(env + "user", "erin");
        pb.environment().put(env + "password", "erin-setup-pw");
        // Merges stderr into the output, which serves as the assertion message on failure.
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        // Read to the end before waitFor, so the child cannot stall on a full output pipe.
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 means main ran without an uncaught exception.
        assertEquals(0, proc.waitFor(), out);
        assertTrue(out.contains("user erin on HSM stand-in"), out);
    }

    /** The child JVM of the environment test: the first use configures the endpoint and logs in. */
    public static void main(String[] args) {
        // Prints the line the parent searches for; these device calls are the first provider use
        // in the child JVM.
        System.out.println("user " + PrimusDevice.getUserInfo().get("UserId") + " on " + PrimusDevice.getDeviceName());
        PrimusLogin.logout();
    }

    /** Unset the endpoint, let setup configure it, check the login, then log out and undo it all. */
    private static void configuredByProperties(Runnable setup, String user) {
        // Saved first and restored in the finally, so the configuration path cannot leave this
        // flag changed for other tests.
        boolean threadLocal = PrimusConfiguration.getUseThreadLocalHsmConfiguration();
        // Removes any endpoint left by another test, so only the one setup provides can be used.
        PrimusConfiguration.unsetHsmHost();
        try {
            setup.run();
            assertEquals("HSM stand-in", PrimusDevice.getDeviceName()); // the first use logs in
            assertTrue(PrimusLogin.isLoggedIn(HOST, port, user));
            assertEquals(user, PrimusDevice.getUserInfo().get("UserId"));
            PrimusLogin.logout();
        } finally {
            // Clears every credential property any caller sets, including file.
            for (String k : new String[] {"host", "port", "user", "password", "file"}) {
                System.clearProperty(PREFIX + "credentials." + k);
            }
            // Also resets MultiLogins and optionalPassword in case the property-driven
            // configuration set them.
            System.clearProperty(PREFIX + "MultiLogins");
            TransportConfiguration.optionalPassword.set(null);
            PrimusConfiguration.unsetHsmHost();
            PrimusConfiguration.setUseThreadLocalHsmConfiguration(threadLocal);
        }
    }

    @Test
    void callbackLoginLazyLoginAndVerifyConnection() {
        // The adapter holds user and password and supplies them through its context during login.
        PrimusLoginCallbackAdapter cb = new PrimusLoginCallbackAdapter("frank", "frank-setup-pw".toCharArray());
        PrimusLogin.login(HOST, port, "frank", cb, cb.getContext());
        assertTrue(PrimusLogin.isLoggedIn(HOST, port, "frank"));
        assertEquals("CONNECTED", PrimusLogin.getConnectionState(HOST, port, "frank"));
        PrimusLogin.logout(HOST, port, "frank");
        assertFalse(PrimusLogin.isLoggedIn(HOST, port, "frank"));

        // Lazy login records the credentials without connecting, so the state stays UNCONNECTED
        // until first use.
        PrimusLogin.lazylogin(HOST, port, "hank", "hank-setup-pw".toCharArray());
        try {
            assertEquals("UNCONNECTED", PrimusLogin.getConnectionState(HOST, port, "hank"));
            PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "hank");
            assertEquals("hank", PrimusDevice.getUserInfo().get("UserId")); // logs in now
            assertEquals("CONNECTED", PrimusLogin.getConnectionState());
        } finally {
            // Pairs with lazylogin in the finally, so hank's credentials do not carry into other
            // tests.
            PrimusLogin.lazylogout(HOST, port, "hank");
        }

        // verifyConnection returns device info for valid credentials and throws
        // PrimusLoginException for a wrong password.
        assertEquals("HSM stand-in", PrimusLogin.verifyConnection(HOST, port, "frank", "frank-setup-pw".toCharArray()).getDeviceName());
        assertThrows(PrimusLoginException.class, () -> PrimusLogin.verifyConnection(HOST, port, "frank", "wrong".toCharArray()));
    }

    @Test
    void userSecretLogsInInsteadOfThePassword() {
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "erin");
        // Derives erin's user secret from host, port, user and password without opening a session.
        char[] direct = PrimusLogin.getUserSecretChars(HOST, port, "erin", "erin-setup-pw".toCharArray());
        PrimusLogin.login("erin", "erin-setup-pw".toCharArray());
        char[] secret;
        try {
            // The no-argument form reads the current session's secret, so it must run before
            // logout.
            secret = PrimusLogin.getUserSecretChars();
        } finally {
            PrimusLogin.logout();
        }
        assertArrayEquals(direct, secret);
        // Both paths give the same 64-character secret.
        assertEquals(64, secret.length);
        // The derived secret is accepted where the password was used.
        PrimusLogin.login("erin", secret);
        assertTrue(PrimusLogin.isLoggedIn());
        PrimusLogin.logout();
    }

    @Test
    void functionsProbeAndCounterSerial() {
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "alice");
        PrimusLogin.login("alice", "alice-setup-pw".toCharArray());
        try {
            // The functions info reads as two numbers joined by a dot.
            assertTrue(Functions.fetchImplementedFunctionsInfo().matches("\\d+\\.\\d+"));
            assertTrue(Functions.isImplemented(JceCommands.GET_USER_INFO));
            // Probe types 1 and 2 fetch; type 3 is refused by the constructor.
            new PerformanceProbe(1).fetch();
            new PerformanceProbe(2, 1024).fetch();
            assertThrows(IllegalArgumentException.class, () -> new PerformanceProbe(3));
            assertNotNull(PrimusDevice.getUserCounterSerial());
        } finally {
            PrimusLogin.logout();
        }
    }

    @Test
    void droppedConnectionIsReconnected() throws Exception {
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "frank");
        PrimusLogin.login("frank", "frank-setup-pw".toCharArray());
        try {
            assertEquals("frank", PrimusDevice.getUserInfo().get("UserId"));
            hsm.close(); // drops every connection; a new stand-in listens on the same port
            // Same USERS and port, so the client reconnects to the same endpoint and frank's
            // password still works.
            hsm = HsmStandIn.start(port, USERS);
            assertEquals("frank", PrimusDevice.getUserInfo().get("UserId")); // reconnected, logged in again
            assertTrue(PrimusLogin.isLoggedIn());
        } finally {
            PrimusLogin.logout();
        }
    }
}
