package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.PrimusWrap;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.milagro.amcl.SHA3;
import org.apache.milagro.amcl.BLS381.BIG;
import org.apache.milagro.amcl.BLS381.ECP;
import org.apache.milagro.amcl.BLS381.ECP2;
import org.apache.milagro.amcl.BLS381.PAIR;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BLS12-381 jobs (jobs.md section 5 rows 20, 36, 48, 60) against the stand-in, checked with Milagro. */
class BlsJobsTest {

    static {
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    private static final byte[] MSG = "pay 10 to bob".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "pay 99 to bob".getBytes(StandardCharsets.UTF_8);
    private static HsmStandIn hsm;
    private static Provider p;
    private static KeyStore ks;

    @BeforeAll
    static void start() throws Exception {
        Properties users = new Properties();
        users.setProperty("user.bls", "bls-setup-pw");
        hsm = HsmStandIn.start(0, users);
        p = new PrimusProvider();
        Security.addProvider(p);
        PrimusConfiguration.setHsmHostAndPortAndUser("127.0.0.1", hsm.getPort(), "bls");
        PrimusLogin.login("bls", "bls-setup-pw".toCharArray());
        ks = KeyStore.getInstance("Primus", p);
        ks.load(null);
    }

    @AfterAll
    static void stop() {
        try {
            PrimusLogin.logout();
        } finally {
            Security.removeProvider(p.getName());
            hsm.close();
        }
    }

    private static byte[] sign(PrivateKey k, byte[] m) throws Exception {
        Signature s = Signature.getInstance("BLS", p);
        s.initSign(k);
        s.update(m);
        return s.sign();
    }

    private static boolean verify(PublicKey k, byte[] m, byte[] sig) throws Exception {
        Signature s = Signature.getInstance("BLS", p);
        s.initVerify(k);
        s.update(m);
        return s.verify(sig);
    }

    /** H(m) in G1: Milagro's mapit over 48 bytes of SHAKE256(m). */
    private static ECP hash(byte[] m) {
        SHA3 sh = new SHA3(SHA3.SHAKE256);
        for (byte b : m) {
            sh.process(b);
        }
        byte[] h = new byte[BIG.MODBYTES];
        sh.shake(h, h.length);
        return ECP.mapit(h);
    }

    /** Software check with Milagro's pairing: e(sig, G2) == e(H(m), pk). */
    private static boolean pairingHolds(byte[] pk, byte[] m, byte[] sig) {
        return PAIR.fexp(PAIR.ate(ECP2.generator(), ECP.fromBytes(sig)))
                .equals(PAIR.fexp(PAIR.ate(ECP2.fromBytes(pk), hash(m))));
    }

    private static BIG big(byte[] sk32) {
        byte[] b = new byte[BIG.MODBYTES]; // zero-padded to 48 bytes
        System.arraycopy(sk32, 0, b, b.length - sk32.length, sk32.length);
        return BIG.fromBytes(b);
    }

    /** sk times the G2 generator, as 192 bytes. */
    private static byte[] publicOf(byte[] sk32) {
        byte[] out = new byte[4 * BIG.MODBYTES];
        PAIR.G2mul(ECP2.generator(), big(sk32)).toBytes(out);
        return out;
    }

    @Test
    void generatedKeySignsAndThePairingHoldsInSoftware() throws Exception {
        KeyPair k = KeyPairGenerator.getInstance("BLS", p).generateKeyPair();
        byte[] pk = ((PrimusSpecs.BlsPublicKey) k.getPublic()).getRaw();
        assertEquals(192, pk.length);
        byte[] sig = sign(k.getPrivate(), MSG);
        assertTrue(pairingHolds(pk, MSG, sig));
        assertFalse(pairingHolds(pk, OTHER, sig));
        assertTrue(verify(k.getPublic(), MSG, sig));
        assertFalse(verify(k.getPublic(), OTHER, sig));
        assertFalse(verify(KeyPairGenerator.getInstance("BLS", p).generateKeyPair().getPublic(), MSG, sig));
    }

    @Test
    void importedKeysSignAsMilagroComputes() throws Exception {
        byte[] sk = new byte[32]; // the raw scalar, below the group order
        java.util.Arrays.fill(sk, (byte) 0x11);
        KeyFactory f = KeyFactory.getInstance("BLS", p);
        byte[] sig = sign(f.generatePrivate(new X509EncodedKeySpec(sk)), MSG);
        byte[] expected = new byte[BIG.MODBYTES + 1];
        PAIR.G1mul(hash(MSG), big(sk)).toBytes(expected, true);
        assertArrayEquals(expected, sig); // sk times H(m), computed in software
        byte[] pk = publicOf(sk);
        assertTrue(pairingHolds(pk, MSG, sig));
        PublicKey imported = f.generatePublic(new X509EncodedKeySpec(new BlsPublicKeyImpl(pk).getEncoded()));
        assertTrue(verify(imported, MSG, sig));
        assertFalse(verify(imported, OTHER, sig));
    }

    @Test
    void wrappedKeyHoldsTheRawScalarAndStillSignsAfterUnwrap() throws Exception {
        byte[] kekRaw = new byte[32];
        java.util.Arrays.fill(kekRaw, (byte) 7);
        ks.setKeyEntry("bls-kek", new SecretKeySpec(kekRaw, "AES"), null, null);
        SecretKey kek = (SecretKey) ks.getKey("bls-kek", null);
        KeyPair k = KeyPairGenerator.getInstance("BLS", p).generateKeyPair();
        byte[] blob = PrimusWrap.aesWrapPadBls(kek, (PrimusSpecs.BlsPrivateKey) k.getPrivate());

        Cipher jdk = Cipher.getInstance("AESWrapPad");
        jdk.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kekRaw, "AES"));
        byte[] sk = jdk.unwrap(blob, "RAW", Cipher.SECRET_KEY).getEncoded();
        assertEquals(32, sk.length);
        assertArrayEquals(((PrimusSpecs.BlsPublicKey) k.getPublic()).getRaw(), publicOf(sk));

        PrimusSpecs.BlsPrivateKey back = PrimusWrap.aesUnwrapPadBls(kek, blob);
        byte[] sig = sign(back, MSG);
        assertTrue(verify(k.getPublic(), MSG, sig));
        assertFalse(verify(k.getPublic(), OTHER, sig));
    }
}
