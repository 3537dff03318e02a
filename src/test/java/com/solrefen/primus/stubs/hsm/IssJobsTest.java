/*
 * Signs and verifies ISS_KERL signatures through the Primus provider, against an HSM that
 * LoggedIn.start logs in once for the whole class and LoggedIn.stop shuts down. Keys come from the
 * provider's ISS key pair generator at security levels 1 to 3, or from importing a tryte seed at a
 * chosen index under a preset name. jotaAddress derives the same address in software with the jota
 * library. Imported as a public key, that address verifies only the HSM's signature over the right
 * bundle from the matching index, which ties the HSM's key derivation to the library's.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusPrimitives;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.IssPublicKeyImpl;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.iota.jota.pow.Kerl;
import org.iota.jota.pow.SpongeFactory;
import org.iota.jota.utils.Converter;
import org.iota.jota.utils.Signing;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ISS (IOTA signing scheme, Kerl) jobs against the stand-in. */
class IssJobsTest {

    static {
        // Set in a static initializer so the property is in place before start() constructs the
        // provider; the value is passed through unchanged.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    private static final String SEED = "IHDEENZYITYVYSPKAURUZAQKGVJEREFDJMYTANNXXGPZ9GJWTEOJJ9IPMXOGZNQLSNMFDSQOTZAEETUEA";
    /**
     * BUNDLE and OTHER are each three runs of 27 tryte characters, 81 in all, so both are accepted
     * as bundle hashes while differing in every position.
     */
    private static final String BUNDLE = "QWERTYUIOPASDFGHJKLZXCVBNM9QWERTYUIOPASDFGHJKLZXCVBNM9QWERTYUIOPASDFGHJKLZXCVBNM9";
    private static final String OTHER = "MNBVCXZLKJHGFDSAPOIUYTREWQ9MNBVCXZLKJHGFDSAPOIUYTREWQ9MNBVCXZLKJHGFDSAPOIUYTREWQ9";
    /**
     * Shared by all tests; start() assigns both before any test runs.
     */
    private static HsmStandIn hsm;
    private static Provider p;

    @BeforeAll
    static void start() throws Exception {
        p = new PrimusProvider();
        hsm = LoggedIn.start(p, "erin", "erin-setup-pw");
    }

    @AfterAll
    static void stop() {
        LoggedIn.stop(hsm, p);
    }

    /**
     * Takes raw bytes so a test can sign either the ASCII tryte form or Kerl's 48-byte form of the
     * same hash; verify takes a String and encodes it as US-ASCII.
     */
    private static byte[] sign(PrivateKey k, byte[] bundle) throws Exception {
        Signature s = Signature.getInstance("ISS_KERL", p);
        s.initSign(k);
        s.update(bundle);
        return s.sign();
    }

    private static boolean verify(PublicKey k, String bundle, byte[] sig) throws Exception {
        Signature s = Signature.getInstance("ISS_KERL", p);
        s.initVerify(k);
        s.update(bundle.getBytes(StandardCharsets.US_ASCII));
        return s.verify(sig);
    }

    /** Imports the seed's key under the name (a key store needs a certificate chain for a private key). */
    private static PrivateKey importSeed(String name, String seed, int index, int security) throws Exception {
        // The preset name is picked up by the key that translateKey creates; unsetName runs in
        // finally so the name is cleared even when the import throws, as it does for the
        // lower-case seed.
        PrimusName.presetName(name);
        try {
            return (PrivateKey) KeyFactory.getInstance("ISS", p).translateKey(new PrimusSpecs.ImportIssPrivateKey(
                    new PrimusSpecs.IssImportParameters(security, index, seed.getBytes(StandardCharsets.US_ASCII))));
        } finally {
            PrimusName.unsetName();
        }
    }

    private static String jotaAddress(String seed, int index, int security) {
        Signing s = new Signing(SpongeFactory.create(SpongeFactory.Mode.KERL));
        // Software path: seed trits, then the private key for index and security, then its
        // digests, then the address, converted back to trytes.
        return Converter.trytes(s.address(s.digests(s.key(Converter.trits(seed), index, security))));
    }

    @Test
    void generatedKeysSignBundleHashes() throws Exception {
        for (int security = 1; security <= 3; security++) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("ISS", p);
            g.initialize(new PrimusSpecs.IssGenParameterSpec(security));
            KeyPair kp = g.generateKeyPair();
            PrimusSpecs.IssPublicKey pub = (PrimusSpecs.IssPublicKey) kp.getPublic();
            assertEquals(security, pub.getParameters().getSecurity());
            byte[] sig = sign(kp.getPrivate(), BUNDLE.getBytes(StandardCharsets.US_ASCII));
            // The signature grows by 2187 bytes per security level, so security 3 gives 6561
            // bytes.
            assertEquals(2187 * security, sig.length);
            assertTrue(verify(kp.getPublic(), BUNDLE, sig));
            // The same signature over a different bundle must not verify.
            assertFalse(verify(kp.getPublic(), OTHER, sig));
        }
    }

    @Test
    void importedSeedSignsBundleHashes() throws Exception {
        PrivateKey priv = importSeed("iss-seed", SEED, 5, 2);
        // The public half is read from the HSM by name, and translateKey exports it as an
        // IssPublicKeyImpl that still carries the imported security of 2.
        PublicKey pub = PrimusPrimitives.getPublicKeyDirectly("iss-seed");
        Key exported = KeyFactory.getInstance("ISS", p).translateKey(pub);
        assertEquals(2, ((IssPublicKeyImpl) exported).getParameters().getSecurity());
        byte[] sig = sign(priv, BUNDLE.getBytes(StandardCharsets.US_ASCII));
        assertTrue(verify(pub, BUNDLE, sig));
        // the bundle hash in Kerl's 48-byte form is the same hash: the one-time signature is the same
        assertArrayEquals(sig, sign(priv, Kerl.convertTritsToBytes(Converter.trits(BUNDLE))));
        // Text with lower-case letters and spaces is refused as a bundle hash.
        assertThrows(Exception.class, () -> sign(priv, "not a bundle hash".getBytes(StandardCharsets.US_ASCII)));
        // A seed with lower-case letters and spaces is refused at import.
        assertThrows(Exception.class, () -> importSeed("iss-bad", "lower case seed", 0, 2));
    }

    @Test
    void softwareAddressImportsAndVerifiesOnlyItsSignatures() throws Exception {
        byte[] sig = sign(importSeed("iss-signer", SEED, 0, 1), BUNDLE.getBytes(StandardCharsets.US_ASCII));
        PublicKey soft = new IssPublicKeyImpl(jotaAddress(SEED, 0, 1).getBytes(StandardCharsets.US_ASCII),
                new PrimusSpecs.IssParameters(1));
        // translateKey brings the software-derived address into the provider so the HSM can verify
        // against it.
        PublicKey hsmPub = (PublicKey) KeyFactory.getInstance("ISS", p).translateKey(soft);
        assertTrue(verify(hsmPub, BUNDLE, sig));
        assertFalse(verify(hsmPub, OTHER, sig));
        byte[] changed = sig.clone();
        // Whatever byte 100 holds, the replacement differs from it, so the signature really
        // changes.
        changed[100] = (byte) (changed[100] == 'A' ? 'B' : 'A');
        assertFalse(verify(hsmPub, BUNDLE, changed));
        // One byte short of the 2187-byte security-1 signature.
        assertFalse(verify(hsmPub, BUNDLE, Arrays.copyOf(sig, 2186)));

        // Same seed, index 1: a different address, so the index-0 signature must fail.
        PublicKey otherIndex = (PublicKey) KeyFactory.getInstance("ISS", p).translateKey(new IssPublicKeyImpl(
                jotaAddress(SEED, 1, 1).getBytes(StandardCharsets.US_ASCII), new PrimusSpecs.IssParameters(1)));
        assertFalse(verify(otherIndex, BUNDLE, sig));
    }
}
