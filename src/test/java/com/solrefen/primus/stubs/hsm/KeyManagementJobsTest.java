/*
 * Exercises key management through the Primus provider on an HSM logged in as "erin" for the whole
 * class. Keys are generated under names through PrimusName, so later calls can reach their flags,
 * fields, types and rollover generations either by key object or by name in the shared key store.
 * The tests cover access and capability flags, key fields and data objects, key metadata and
 * statistics, rollover with purge, and named and bulk generation. They also sign with
 * post-quantum, stateful and hybrid schemes, run a Kyber KEM round trip and check that external
 * keys are refused. BouncyCastle providers re-decode the public keys and check the post-quantum
 * signatures and ML-KEM encodings independently.
 */
package com.solrefen.primus.stubs.hsm;

import static com.solrefen.primus.jce.PrimusKeyAttributes.ACCESS_EXTRACTABLE;
import static com.solrefen.primus.jce.PrimusKeyAttributes.ACCESS_MODIFIABLE;
import static com.solrefen.primus.jce.PrimusKeyAttributes.ACCESS_BLOCKED;
import static com.solrefen.primus.jce.PrimusKeyAttributes.ACCESS_PRIVATE;
import static com.solrefen.primus.jce.PrimusKeyAttributes.ACCESS_SENSITIVE;
import static com.solrefen.primus.jce.PrimusKeyAttributes.CAPABILITY_SIGN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusBulk;
import com.solrefen.primus.jce.PrimusHybridSignature;
import com.solrefen.primus.jce.PrimusExternal;
import com.solrefen.primus.jce.PrimusKey;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusKeyAttributes.AccessAttribute;
import com.solrefen.primus.jce.PrimusKeyFields;
import com.solrefen.primus.jce.PrimusKeyTypes;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusRolloverKey;
import com.solrefen.primus.jce.pqc.Kem;
import com.solrefen.primus.jce.pqc.KyberMode;
import com.solrefen.primus.jce.pqc.KyberModeParameterSpec;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Key management jobs against the stand-in. */
class KeyManagementJobsTest {

    static {
        // Set in a static initializer so the property exists before start() constructs the
        // provider.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    private static final byte[] DATA = "data".getBytes(StandardCharsets.UTF_8);
    /**
     * Used directly as an independent verifier; it is passed to getInstance rather than looked up
     * by name.
     */
    private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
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
     * Returns a fresh P-256 generator on each call, so each named generation starts from its own
     * instance.
     */
    private static KeyPairGenerator ec() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g;
    }

    private static byte[] signWith(String alg, PrivateKey k, byte[] msg) throws Exception {
        Signature s = Signature.getInstance(alg, p);
        s.initSign(k);
        s.update(msg);
        return s.sign();
    }

    private static boolean verifyWith(String alg, java.security.PublicKey k, byte[] msg, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg, p);
        s.initVerify(k);
        s.update(msg);
        return s.verify(sig);
    }

    private static byte[] sign(PrivateKey k) throws Exception {
        return signWith("SHA256withECDSA", k, DATA);
    }

    @Test
    void defaultFlagsApplyToNextKeysAndKeyFlagsCanBeReadAndChanged() throws Exception {
        // set() makes extractable the default for keys created afterwards; reset() in finally
        // restores the default, which is why flags-b, generated next, is not extractable.
        AccessAttribute extractable = AccessAttribute.from(ACCESS_EXTRACTABLE, true);
        extractable.set();
        KeyPair a;
        try {
            a = PrimusName.generateKeyPair(ec(), "flags-a", null);
        } finally {
            extractable.reset();
        }
        KeyPair b = PrimusName.generateKeyPair(ec(), "flags-b", null);
        assertTrue(PrimusKeyAttributes.getKeyAccessFlag(a.getPrivate(), ACCESS_EXTRACTABLE));
        assertFalse(PrimusKeyAttributes.getKeyAccessFlag(b.getPrivate(), ACCESS_EXTRACTABLE));
        // The flags read by name include MODIFIABLE, which the flag changes below depend on.
        assertTrue((PrimusKeyAttributes.getKeyAccessFlags("flags-b") & ACCESS_MODIFIABLE) != 0);

        PrimusKeyAttributes.setKeyAccessFlag(b.getPrivate(), ACCESS_PRIVATE, true);
        assertTrue(PrimusKeyAttributes.getKeyAccessFlag(b.getPrivate(), ACCESS_PRIVATE));
        // Clearing the sign capability makes signing throw; setting it again makes the same key
        // sign normally.
        PrimusKeyAttributes.setKeyCapabilityFlag(b.getPrivate(), CAPABILITY_SIGN, false);
        assertFalse(PrimusKeyAttributes.getKeyCapabilityFlag(b.getPrivate(), CAPABILITY_SIGN));
        assertThrows(Exception.class, () -> sign(b.getPrivate()));
        PrimusKeyAttributes.setKeyCapabilityFlag(b.getPrivate(), CAPABILITY_SIGN, true);
        assertTrue(sign(b.getPrivate()).length > 0);
    }

    @Test
    void aFlagTheKeyDoesNotAllowIsRefused() throws Exception {
        // This key is created with MODIFIABLE off, so any later flag change on it is refused.
        KeyPair fixed = (KeyPair) PrimusName.generate(ec(), "flags-fixed", AccessAttribute.from(ACCESS_MODIFIABLE, false));
        assertFalse(PrimusKeyAttributes.getKeyAccessFlag(fixed.getPrivate(), ACCESS_MODIFIABLE));
        assertThrows(PrimusProviderException.class,
                () -> PrimusKeyAttributes.setKeyAccessFlag(fixed.getPrivate(), ACCESS_PRIVATE, true));
        KeyPair k = PrimusName.generateKeyPair(ec(), "flags-sensitive", null);
        // SENSITIVE cannot be switched off even on a modifiable key, and the refused call leaves
        // it set.
        assertThrows(PrimusProviderException.class,
                () -> PrimusKeyAttributes.setKeyAccessFlag(k.getPrivate(), ACCESS_SENSITIVE, false));
        assertTrue(PrimusKeyAttributes.getKeyAccessFlag(k.getPrivate(), ACCESS_SENSITIVE));
    }

    @Test
    void blockedKeyIsRefusedForSigningUntilUnblocked() throws Exception {
        KeyPair k = PrimusName.generateKeyPair(ec(), "blocked", null);
        // A blocked key cannot sign; clearing the flag restores signing, and the signature then
        // verifies.
        PrimusKeyAttributes.setKeyAccessFlag(k.getPrivate(), ACCESS_BLOCKED, true);
        assertTrue(PrimusKeyAttributes.getKeyAccessFlag(k.getPrivate(), ACCESS_BLOCKED));
        assertThrows(Exception.class, () -> sign(k.getPrivate()));
        PrimusKeyAttributes.setKeyAccessFlag(k.getPrivate(), ACCESS_BLOCKED, false);
        assertTrue(verifyWith("SHA256withECDSA", k.getPublic(), DATA, sign(k.getPrivate())));
    }

    @Test
    void keyFieldsAndDataObjectsStayWithTheKey() throws Exception {
        KeyPair k = PrimusName.generateKeyPair(ec(), "fields", null);
        byte[] app = "billing".getBytes(StandardCharsets.UTF_8);
        // The APPLICATION field is stored against the private key and read back by key object.
        PrimusKeyFields.setKeyValue(k.getPrivate(), app, PrimusKeyFields.APPLICATION);
        assertArrayEquals(app, PrimusKeyFields.getKeyValue(k.getPrivate(), PrimusKeyFields.APPLICATION));
        // The shared value is addressed by key name and type "PrivateKey" but read back through
        // the key object, so both paths reach the same entry.
        PrimusKeyFields.setSharedKeyValue("fields", "PrivateKey", "S".getBytes(StandardCharsets.UTF_8), PrimusKeyFields.SUBJECT);
        assertArrayEquals("S".getBytes(StandardCharsets.UTF_8),
                PrimusKeyFields.getSharedKeyValue(k.getPrivate(), PrimusKeyFields.SUBJECT));

        byte[] data = {1, 2, 3, 4};
        byte[] oid = {0x2a, 3};
        // The data object carries an application and an OID; it can be read by name alone or with
        // the matching pair. The call after these passes the data as the application with a null
        // OID, matches nothing and throws.
        PrimusKeyFields.setDataObject("dobj", data, app, oid);
        assertArrayEquals(data, PrimusKeyFields.getDataObject("dobj"));
        assertArrayEquals(data, PrimusKeyFields.getDataObject("dobj", app, oid));
        assertThrows(PrimusProviderException.class, () -> PrimusKeyFields.getDataObject("dobj", data, null));
        assertTrue((PrimusKeyAttributes.getDataObjectAccessFlags("dobj") & ACCESS_MODIFIABLE) != 0);
        PrimusKeyAttributes.setDataObjectAccessFlag("dobj", ACCESS_PRIVATE, true);
        assertTrue(PrimusKeyAttributes.getDataObjectAccessFlag("dobj", ACCESS_PRIVATE));
        // getKeyTypes returns nested arrays, so deepToString flattens them before searching.
        assertTrue(Arrays.deepToString(PrimusKeyTypes.getKeyTypes("dobj")).contains("DataObject"));
    }

    @Test
    void keyMetadataAndStatistics() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", p);
        rsa.initialize(2048);
        KeyPair k = PrimusName.generateKeyPair(rsa, "meta", null);
        String types = Arrays.deepToString(PrimusKeyTypes.getKeyTypes("meta"));
        // The name "meta" covers both halves of the pair, so the types list private key, public
        // key and RSA, and reading by key object gives the identical list.
        assertTrue(types.contains("PrivateKey") && types.contains("PublicKey") && types.contains("RSA"), types);
        assertEquals(types, Arrays.deepToString(PrimusKeyTypes.getKeyTypes(k.getPrivate())));
        assertEquals(2048, PrimusKeyTypes.getKeySize(k.getPrivate()));

        // assertInstanceOf returns the cast statistics, which name the logged-in user; the "meta"
        // pair guarantees at least one private and one public key.
        PrimusKeyTypes.PrimusHsmKeyStoreStatisticsData2 st = assertInstanceOf(
                PrimusKeyTypes.PrimusHsmKeyStoreStatisticsData2.class, PrimusKeyTypes.getKeyStoreStatisticsHsmData());
        assertEquals("erin", st.getUser());
        assertTrue(st.getPrivateKeys() >= 1 && st.getPublicKeys() >= 1, st.toString());
        assertTrue(PrimusKeyTypes.getKeyStoreStatisticsHsm().contains("private keys"));
    }

    @Test
    void rolloverKeyKeepsTheNewestGenerationsOnPurge() throws Exception {
        KeyPairGenerator g = ec();
        // The first generation is named roll_1, and each rollover adds one, so two rollovers give
        // three.
        PrimusRolloverKey r = PrimusRolloverKey.getOrCreateRolloverKey("roll", g);
        assertEquals("roll_1", ((PrimusKey) r.getKey()).getName());
        r.rollover(g);
        r.rollover(g);
        assertEquals(3, r.generations());
                // Signed before the purge; it still verifies after roll_1 is removed.
                byte[] sig = r.sign(Signature.getInstance("SHA256withECDSA", p), DATA);
        assertTrue(r.verify(Signature.getInstance("SHA256withECDSA", p), DATA, sig));

        // Zero generations to keep is rejected; purge(2) keeps the newest two, roll_2 and roll_3,
        // and deletes roll_1 from the key store.
        assertThrows(IllegalArgumentException.class, () -> r.purge(0));
        r.purge(2);
        assertEquals(2, r.generations());
        assertEquals("roll_3", ((PrimusKey) r.getKey()).getName());
        KeyStore ks = KeyStore.getInstance("Primus", p);
        // Loading with null opens the provider's key store so its aliases can be listed.
        ks.load(null);
        assertFalse(ks.containsAlias("roll_1"));
        assertTrue(ks.containsAlias("roll_2") && ks.containsAlias("roll_3"));
        assertTrue(r.verify(Signature.getInstance("SHA256withECDSA", p), DATA, sig));
        // past a gap in the generations a fresh object still finds the newest one
        r.rollover(g);
        // After the rollover to roll_4, deleting roll_3 leaves roll_2 and roll_4; a new lookup by
        // base name still returns roll_4.
        ks.deleteEntry("roll_3");
        assertEquals("roll_4", ((PrimusKey) PrimusRolloverKey.getRolloverKey("roll").getKey()).getName());
    }

    @Test
    void generateWithAttributesAndInBulk() throws Exception {
        KeyPair k = (KeyPair) PrimusName.generate(KeyPairGenerator.getInstance("EC", p), new ECGenParameterSpec("secp256r1"),
                "gen-attr", AccessAttribute.from(ACCESS_EXTRACTABLE, true));
        assertEquals("gen-attr", ((PrimusKey) k.getPrivate()).getName());
        assertTrue(PrimusKeyAttributes.getKeyAccessFlag(k.getPrivate(), ACCESS_EXTRACTABLE));
        assertEquals(null, PrimusKeyAttributes.getKeyAccessFlag(ACCESS_EXTRACTABLE));

        // Three pairs come back from one call, each under its own generated name.
        Object[] bulk = PrimusBulk.generate(3, ec());
        assertEquals(3, bulk.length);
        for (Object o : bulk) {
            assertInstanceOf(KeyPair.class, o);
        }
        assertNotEquals(((PrimusKey) ((KeyPair) bulk[0]).getPrivate()).getName(),
                ((PrimusKey) ((KeyPair) bulk[1]).getPrivate()).getName());
    }


    @Test
    void pqcKeyPairsSignAndVerify() throws Exception {
        // the third name: BouncyCastle's for the key (SLH-DSA's default mode is round-3 SPHINCS+)
        for (String[] a : new String[][] {{"ML-DSA", "ML-DSA", "ML-DSA"}, {"Dilithium", "Dilithium", "Dilithium"},
                {"SLH-DSA", "SLH-DSA", "SPHINCSPlus"}, {"SphincsPlus", "SphincsPlus", "SPHINCSPlus"}}) {
            // a[0] names the generator and a[1] the provider's signature; each signature must
            // verify on DATA and fail on other data.
            KeyPair k = KeyPairGenerator.getInstance(a[0], p).generateKeyPair();
            byte[] sig = signWith(a[1], k.getPrivate(), DATA);
            assertTrue(verifyWith(a[1], k.getPublic(), DATA, sig), a[0]);
            assertFalse(verifyWith(a[1], k.getPublic(), "other".getBytes(StandardCharsets.UTF_8), sig), a[0]);
            // ML-DSA is checked with the main BouncyCastle provider, the others with its PQC
            // provider. The public key is re-decoded from its X.509 encoding so the check does not
            // rely on the provider's key object.
            Provider bc = a[0].equals("ML-DSA") ? BC : new org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider();
            Signature v = Signature.getInstance(a[2], bc);
            v.initVerify(KeyFactory.getInstance(a[2], bc).generatePublic(new X509EncodedKeySpec(k.getPublic().getEncoded())));
            v.update(DATA);
            assertTrue(v.verify(sig), a[0] + " BouncyCastle verify");
        }
    }

    @Test
    void statefulKeysCountTheirRemainingSignatures() throws Exception {
        // Each pair is generator name and signature name; one signature must lower the remaining
        // count by exactly one.
        for (String[] a : new String[][] {{"LMS", "Lms"}, {"XMSS", "Xmss"}}) {
            KeyPair k = KeyPairGenerator.getInstance(a[0], p).generateKeyPair();
            long before = PrimusKeyTypes.getRemainingSignatures(k.getPrivate());
            assertTrue(before > 0, a[0]);
            assertTrue(verifyWith(a[1], k.getPublic(), DATA, signWith(a[1], k.getPrivate(), DATA)), a[0]);
            assertEquals(before - 1, PrimusKeyTypes.getRemainingSignatures(k.getPrivate()), a[0]);
        }
    }

    @Test
    void hybridSignatureOverTwoKeyPairs() throws Exception {
        KeyPair ec = ec().generateKeyPair();
        KeyPair ml = KeyPairGenerator.getInstance("ML-DSA", p).generateKeyPair();
        // Pairs ECDSA with the EC pair and ML-DSA with the ML-DSA pair; sign returns one combined
        // byte array that verifyAll must accept over the same data.
        PrimusHybridSignature h = new PrimusHybridSignature(Signature.getInstance("SHA256withECDSA", p),
                Signature.getInstance("ML-DSA", p), ec, ml);
        h.initSign();
        byte[] sig = h.sign(DATA);
        h.initVerify();
        h.update(DATA);
        assertTrue(h.verifyAll(sig));
    }

    @Test
    void kemEncapsulatesAndDecapsulatesTheSameKey() throws Exception {
        assertThrows(Exception.class, () -> KeyPairGenerator.getInstance("Kyber", p).generateKeyPair()); // round 3: no library
        // Each mode's public encoding must survive a BouncyCastle ML-KEM decode and re-encode byte
        // for byte.
        for (KyberMode mode : new KyberMode[] {KyberMode.KyberMode512, KyberMode.KyberMode1024}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("Kyber", p);
            g.initialize(new KyberModeParameterSpec(mode));
            KeyPair k = g.generateKeyPair();
            byte[] x509 = k.getPublic().getEncoded();
            assertArrayEquals(x509, KeyFactory.getInstance("ML-KEM", BC).generatePublic(new X509EncodedKeySpec(x509)).getEncoded());
            // One-element out array: createEncapsulatedKey fills enc[0] with the encapsulation,
            // and deriveKey turns it back into a key with the private half.
            byte[][] enc = new byte[1][];
            SecretKey a = (SecretKey) Kem.createEncapsulatedKey(k.getPublic(), 256, enc);
            SecretKey b = (SecretKey) Kem.deriveKey(k.getPrivate(), enc[0]);
            // The two keys are shown equal by decrypting, under b, what was encrypted under a with
            // the same 12-byte IV and 128-bit tag; a fresh Cipher is taken for decryption.
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding", p);
            c.init(Cipher.ENCRYPT_MODE, a, new GCMParameterSpec(128, new byte[12]));
            byte[] ct = c.doFinal(DATA);
            c = Cipher.getInstance("AES/GCM/NoPadding", p);
            c.init(Cipher.DECRYPT_MODE, b, new GCMParameterSpec(128, new byte[12]));
            assertArrayEquals(DATA, c.doFinal(ct), mode.name());
        }
    }
    @Test
    void externalKeysStayBehindThePersistingLicence() throws Exception {
        // the HSM grants this user no PERSISTENT_EXTERNAL_OBJ, so an external key is not serialized
        com.solrefen.primus.jce.object.ExternalKeyReference ref =
                new com.solrefen.primus.jce.object.ExternalKeyReference(new byte[][] {DATA});
        // The licence is taken from the shared transport, so serializing the reference fails with
        // a "not licensed" message.
        ref.setPersistingIsLicensed(com.solrefen.primus.jce.transport.SharedTransport.getSharedTransport());
        com.solrefen.primus.jce.PrimusExternalException e = assertThrows(com.solrefen.primus.jce.PrimusExternalException.class,
                () -> PrimusExternal.toData(new com.solrefen.primus.jce.object.KeyObject(ref, "EC")));
        assertTrue(e.getMessage().contains("not licensed"), e.getMessage());
        // a key kept inside the HSM is no external key, and a blob the HSM doesn't hold restores to no key
        com.solrefen.primus.jce.PrimusExternalException notExternal = assertThrows(com.solrefen.primus.jce.PrimusExternalException.class,
                () -> PrimusExternal.toData(ec().generateKeyPair()));
        assertTrue(notExternal.getMessage().contains("ExternalKeyReferences"), notExternal.getMessage());
        // nor does the stand-in make one: without EXTERNAL_STORAGE the request is refused and nothing is stored
        KeyStore ks = KeyStore.getInstance("Primus", p);
        ks.load(null);
        // The key count is taken first, then the external attribute is reset in finally so it
        // cannot carry over to later keys. Reloading afterwards must show the same count.
        int before = ks.size();
        AccessAttribute external = AccessAttribute.from(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, true);
        external.set();
        try {
            assertThrows(Exception.class, () -> ec().generateKeyPair());
        } finally {
            external.reset();
        }
        ks.load(null);
        assertEquals(before, ks.size());
        // A length-encoded blob the HSM does not hold is refused as UnrecoverableKeyException
        // rather than yielding a key.
        assertThrows(java.security.UnrecoverableKeyException.class,
                () -> PrimusExternal.fromData(com.solrefen.primus.jce.encoding.FourBytesLengthEncoding.encode(new byte[][] {DATA})));
    }
}
