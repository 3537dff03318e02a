package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusDevice;
import com.solrefen.primus.jce.PrimusDeviceInfo;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusLoginException;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProvider;

import java.security.KeyPair;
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

/**
 * Runs the provider's session jobs against the in-process HSM stand-in: CHAP login with line
 * encryption, device info, logout, failed logins, and one key round trip.
 */
class SessionJobsTest {

    private static final String HOST = "127.0.0.1";
    private static final String USER_SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    static {
        // before any client class reads it: no background PING
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    private static HsmStandIn hsm;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("user.alice", "alice-setup-pw");
        p.setProperty("user.bob", "bob-setup-pw");
        p.setProperty("user.carol", USER_SECRET);
        hsm = HsmStandIn.start(0, p);
        port = hsm.getPort();
    }

    @AfterAll
    static void stop() {
        if (hsm != null) {
            hsm.close();
        }
    }

    @Test
    void setupPasswordLoginReadsDeviceInfoAndLogsOut() {
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "alice");
        PrimusLogin.login("alice", "alice-setup-pw".toCharArray());
        try {
            assertTrue(PrimusLogin.isLoggedIn());
            assertEquals("HSM stand-in", PrimusDevice.getDeviceName());
            PrimusDeviceInfo info = PrimusDevice.getDeviceInfo();
            assertTrue(info.toString().contains("HSM stand-in"), info.toString());
            assertEquals("alice", PrimusDevice.getUserInfo().get("UserId"));
            assertEquals(PrimusDevice.getUserCounterValue() + 1, PrimusDevice.incrementAndGetUserCounter());
        } finally {
            PrimusLogin.logout();
        }
        assertFalse(PrimusLogin.isLoggedIn());
    }

    @Test
    void userSecretLogin() {
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "carol");
        PrimusLogin.login("carol", USER_SECRET.toCharArray());
        try {
            assertTrue(PrimusLogin.isLoggedIn());
            assertEquals("stand-in 1.0", PrimusDevice.getVersionInfo());
        } finally {
            PrimusLogin.logout();
        }
    }

    @Test
    void wrongPasswordFails() {
        assertThrows(PrimusLoginException.class, () -> PrimusLogin.login(HOST, port, "bob", "not-bobs-pw".toCharArray()));
        assertFalse(PrimusLogin.isLoggedIn(HOST, port, "bob"));
    }

    @Test
    void unknownUserFails() {
        assertThrows(PrimusLoginException.class, () -> PrimusLogin.login(HOST, port, "mallory", "some-pw".toCharArray()));
    }

    @Test
    void keysLiveInTheStandIn() throws Exception {
        Provider provider = new PrimusProvider();
        PrimusConfiguration.setHsmHostAndPortAndUser(HOST, port, "bob");
        PrimusLogin.login("bob", "bob-setup-pw".toCharArray());
        try {
            PrimusName.presetName("test-rsa");
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            Signature s = Signature.getInstance("SHA256withRSA", provider);
            s.initSign(kp.getPrivate());
            s.update(new byte[] {1, 2, 3});
            byte[] sig = s.sign();
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(kp.getPublic());
            v.update(new byte[] {1, 2, 3});
            assertTrue(v.verify(sig));

            KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
            kg.init(256);
            SecretKey k = kg.generateKey();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] ct = c.doFinal("plain text".getBytes());
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(c.getIV()));
            assertArrayEquals("plain text".getBytes(), c.doFinal(ct));
        } finally {
            PrimusLogin.logout();
        }
    }
}
