/*
 * Checks BLS signing through the provider against an HsmStandIn logged in once for the class:
 * generated keys sign and verify, and a private key wrapped with AES key wrap with padding holds
 * the raw scalar. Both the JDK unwrap and the provider unwrap turn that blob back into a key that
 * signs for the original public key. The "Primus" key store loaded in start is where the
 * key-encryption key gets imported.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.PrimusWrap;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BLS12-381 jobs against the stand-in. */
class BlsJobsTest {

    static {
        // Set before the provider is created in start.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    /**
     * MSG and OTHER differ only in the amount, so a signature over one must not verify over the
     * other.
     */
    private static final byte[] MSG = "pay 10 to bob".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "pay 99 to bob".getBytes(StandardCharsets.UTF_8);
    private static HsmStandIn hsm;
    private static Provider p;
    private static KeyStore ks;

    @BeforeAll
    static void start() throws Exception {
        p = new PrimusProvider();
        hsm = LoggedIn.start(p, "bls", "bls-setup-pw");
        ks = KeyStore.getInstance("Primus", p);
        ks.load(null);
    }

    @AfterAll
    static void stop() {
        LoggedIn.stop(hsm, p);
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

    @Test
    void generatedKeySignsAndVerifies() throws Exception {
        KeyPair k = KeyPairGenerator.getInstance("BLS", p).generateKeyPair();
        // The public key's raw form is 192 bytes.
        assertEquals(192, ((PrimusSpecs.BlsPublicKey) k.getPublic()).getRaw().length);
        byte[] sig = sign(k.getPrivate(), MSG);
        assertTrue(verify(k.getPublic(), MSG, sig));
        assertFalse(verify(k.getPublic(), OTHER, sig));
        // The signature must fail under an unrelated, freshly generated key.
        assertFalse(verify(KeyPairGenerator.getInstance("BLS", p).generateKeyPair().getPublic(), MSG, sig));
    }

    @Test
    void wrappedKeyHoldsTheRawScalarAndStillSignsAfterUnwrap() throws Exception {
        byte[] kekRaw = new byte[32];
        java.util.Arrays.fill(kekRaw, (byte) 7);
        // The 32 bytes of 7 are imported, so the same raw key is known both to the provider and to
        // the JDK below.
        ks.setKeyEntry("bls-kek", new SecretKeySpec(kekRaw, "AES"), null, null);
        SecretKey kek = (SecretKey) ks.getKey("bls-kek", null);
        KeyPair k = KeyPairGenerator.getInstance("BLS", p).generateKeyPair();
        // aesWrapPadBls wraps the private key under the provider copy of that key.
        byte[] blob = PrimusWrap.aesWrapPadBls(kek, (PrimusSpecs.BlsPrivateKey) k.getPrivate());

        Cipher jdk = Cipher.getInstance("AESWrapPad");
        jdk.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kekRaw, "AES"));
        // The JDK AESWrapPad cipher unwraps the blob with the raw key bytes.
        byte[] sk = jdk.unwrap(blob, "RAW", Cipher.SECRET_KEY).getEncoded();
        assertEquals(32, sk.length); // the raw scalar: imported, it signs for the same public key
        // The BLS KeyFactory takes the raw scalar in an X509EncodedKeySpec, and a signature by the
        // imported key verifies under the original public key.
        assertTrue(verify(k.getPublic(), MSG, sign(KeyFactory.getInstance("BLS", p).generatePrivate(new X509EncodedKeySpec(sk)), MSG)));

        // The provider unwrap must also give a key signing for the same public key.
        PrimusSpecs.BlsPrivateKey back = PrimusWrap.aesUnwrapPadBls(kek, blob);
        byte[] sig = sign(back, MSG);
        assertTrue(verify(k.getPublic(), MSG, sig));
        assertFalse(verify(k.getPublic(), OTHER, sig));
    }
}
