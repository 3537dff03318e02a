/*
 * Runs the provider's signature, cipher, MAC, digest, random, key agreement and key derivation
 * operations against an HsmStandIn logged in as "dave" for the whole class. Each result is checked
 * against an independent computation by BouncyCastle, SunJCE or maths written out in the test.
 * Helpers build keys through the provider, rebuild provider public keys as BouncyCastle keys from
 * their X.509 encoding, and feed data in pieces so multi-part update paths run as well as one-shot
 * calls. Derived and imported secret keys are checked by having the provider encrypt with them and
 * the JDK decrypt with the raw bytes they are expected to hold.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusGcm;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusPrimitives;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusTranscrypt;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.ies.KeySplit;
import com.solrefen.primus.jce.spec.Curve25519PublicKeyImpl;
import com.solrefen.primus.jce.spec.KdfKeySpec;
import com.solrefen.primus.jce.spec.KdfKeySpec2;
import com.solrefen.primus.jce.spi.PrimusKeyAgreementSpi;
import com.solrefen.primus.jce.spi.PrimusMessageDigestSpi;
import com.solrefen.primus.jce.spec.PBEKeySpec2;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import com.solrefen.primus.jce.spi0.SpiException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the provider's crypto operation jobs (sign, cipher, MAC, digest, random, agreement, KDF) against the stand-in. */
class CryptoJobsTest {

    static {
        // Set in a static block so the property is in place before start creates the provider.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    /**
     * 48 ASCII bytes, three AES blocks, so the NoPadding modes need no padding.
     */
    private static final byte[] DATA = "forty-eight bytes of plain text for the HSM job!".getBytes();
    /**
     * One BouncyCastle instance, passed directly to getInstance calls rather than registered.
     */
    private static final Provider BC = new BouncyCastleProvider();
    private static HsmStandIn hsm;
    private static Provider p;

    @BeforeAll
    static void start() throws Exception {
        p = new PrimusProvider();
        hsm = LoggedIn.start(p, "dave", "dave-setup-pw");
    }

    @AfterAll
    static void stop() {
        LoggedIn.stop(hsm, p);
    }

    /**
     * An Integer is taken as a key size and anything else as an AlgorithmParameterSpec; any other
     * type fails with a ClassCastException.
     */
    private static KeyPair pair(String alg, Object init) throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, p);
        if (init instanceof Integer) {
            g.initialize((Integer) init);
        } else {
            g.initialize((AlgorithmParameterSpec) init);
        }
        return g.generateKeyPair();
    }

    private static SecretKey secret(String alg, int bits) throws GeneralSecurityException {
        KeyGenerator g = KeyGenerator.getInstance(alg, p);
        g.init(bits);
        return g.generateKey();
    }

    /**
     * Rebuilds the key in BouncyCastle from its X.509 encoding, so software checks never use a
     * provider key object.
     */
    private static PublicKey software(PublicKey k, String alg) throws GeneralSecurityException {
        return KeyFactory.getInstance(alg, BC).generatePublic(new X509EncodedKeySpec(k.getEncoded()));
    }

    private static boolean verify(Signature v, PublicKey k, byte[] data, byte[] sig) throws GeneralSecurityException {
        v.initVerify(k);
        v.update(data);
        return v.verify(sig);
    }

    /**
     * sigAlg names the provider signature, swAlg the BouncyCastle one, keyAlg and init the
     * provider key pair, and factoryAlg the BouncyCastle key factory.
     */
    private static void signJob(String sigAlg, String swAlg, String keyAlg, Object init, String factoryAlg) throws Exception {
        KeyPair kp = pair(keyAlg, init);
        Signature s = Signature.getInstance(sigAlg, p);
        s.initSign(kp.getPrivate());
        // Data goes in as 10 and then 38 bytes, so multi-part signing runs.
        s.update(DATA, 0, 10);
        s.update(DATA, 10, DATA.length - 10);
        byte[] sig = s.sign();
        Signature hv = Signature.getInstance(sigAlg, p);
        // A fresh Signature object verifies, so nothing from signing carries over.
        assertTrue(verify(hv, kp.getPublic(), DATA, sig), sigAlg + " HSM verify");
        Signature sv = Signature.getInstance(swAlg, BC);
        byte[] plain = sigAlg.equals("EdDSA") ? DSAHelper.underifyRS(sig, new Key[] {kp.getPublic()}) : sig; // EdDSA comes DER-encoded
        assertTrue(verify(sv, software(kp.getPublic(), factoryAlg), DATA, plain), sigAlg + " software verify");
        byte[] changed = DATA.clone();
        // Flipping the lowest bit of the first byte must make verification fail.
        changed[0] ^= 1;
        assertFalse(verify(hv, kp.getPublic(), changed, sig), sigAlg + " changed message");
    }

    @Test
    void signAndVerify() throws Exception {
        signJob("SHA256withRSA", "SHA256withRSA", "RSA", 2048, "RSA");
        signJob("SHA256withRSA/PSS", "SHA256withRSAandMGF1", "RSA", 2048, "RSA");
        assertEquals(20, PrimusPrimitives.getPssParameterSpecFor("SHA1withRSA/PSS").getSaltLength()); // the SHA-1 digest length
        java.security.spec.PSSParameterSpec sha3 = PrimusPrimitives.getPssParameterSpecFor("SHA3256withRSA/PSS");
        assertEquals("SHA3-256", sha3.getDigestAlgorithm());
        // The SHA3-256 salt equals its 32-byte digest length.
        assertEquals(32, sha3.getSaltLength());
        signJob("SHA256withECDSA", "SHA256withECDSA", "EC", new ECGenParameterSpec("secp256r1"), "EC");
        signJob("SHA256withECDSA", "SHA256withECDSA", "EC", new ECGenParameterSpec("secp256k1"), "EC");
        signJob("SHA256withDSA", "SHA256withDSA", "DSA", 2048, "DSA");
        // The provider makes Ed25519 keys as EC with a curve name, and BouncyCastle verifies them
        // as Ed25519.
        signJob("EdDSA", "Ed25519", "EC", new ECGenParameterSpec("ed25519"), "Ed25519");
        KeyPair k1 = pair("EC", new ECGenParameterSpec("secp256k1"));
        Signature bip = Signature.getInstance("SchnorrBip0340", p);
        bip.initSign(k1.getPrivate());
        bip.update(DATA);
        // A BIP-340 signature: 32 bytes of R's x, then 32 bytes of s.
        byte[] sig = bip.sign();
        // The signature is first checked against the BIP-340 equation in software, then verified
        // by the provider.
        assertTrue(bip340(k1.getPublic(), DATA, sig), "BIP-340 rules");
        assertTrue(verify(bip, k1.getPublic(), DATA, sig), "BIP-340 HSM verify");
        // Flipping a bit of R's x must make verification fail.
        sig[0] ^= 1;
        assertFalse(verify(bip, k1.getPublic(), DATA, sig), "BIP-340 changed signature");
    }

    /** BIP-340: s·G - e·P has an even y and the x of the signature's R, e the tagged challenge hash (BouncyCastle's EC maths). */
    private static boolean bip340(PublicKey k, byte[] m, byte[] sig) throws GeneralSecurityException {
        org.bouncycastle.asn1.x9.X9ECParameters c = org.bouncycastle.crypto.ec.CustomNamedCurves.getByName("secp256k1");
        // The x-only public key as 32 big-endian bytes.
        byte[] px = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32,
                ((java.security.interfaces.ECPublicKey) k).getW().getAffineX());
        // Prefix 0x02 picks the point with even y for that x, which is what an x-only BIP-340 key
        // stands for.
        org.bouncycastle.math.ec.ECPoint pk = c.getCurve().decodePoint(org.bouncycastle.util.Arrays.concatenate(new byte[] {2}, px));
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Tagged hash: the SHA-256 of the tag text is fed twice ahead of the message parts.
        byte[] tag = md.digest("BIP0340/challenge".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // e = SHA-256(tag || tag || r || px || m), r being the first 32 signature bytes.
        for (byte[] b : new byte[][] {tag, tag, Arrays.copyOf(sig, 32), px, m}) {
            md.update(b);
        }
        java.math.BigInteger e = new java.math.BigInteger(1, md.digest()).mod(c.getN());
        // R = s·G - e·P with s the last 32 bytes; normalize gives affine coordinates for the
        // checks below.
        org.bouncycastle.math.ec.ECPoint r = c.getG().multiply(new java.math.BigInteger(1, Arrays.copyOfRange(sig, 32, 64)))
                .subtract(pk.multiply(e)).normalize();
        // Valid only for a 64-byte signature whose R is not infinity, has an even y and an x equal
        // to r.
        return sig.length == 64 && !r.isInfinity() && !r.getAffineYCoord().testBitZero()
                && r.getAffineXCoord().toBigInteger().equals(new java.math.BigInteger(1, Arrays.copyOf(sig, 32)));
    }

    @Test
    void ed25519Sha3SignsAndVerifies() throws Exception {
        // ed25519sha3 is a curve name the provider takes in ECGenParameterSpec; only the provider
        // verifies these signatures.
        KeyPair kp = pair("EC", new ECGenParameterSpec("ed25519sha3"));
        Signature s = Signature.getInstance("EdDSA", p);
        s.initSign(kp.getPrivate());
        s.update(DATA);
        byte[] sig = s.sign();
        assertTrue(verify(Signature.getInstance("EdDSA", p), kp.getPublic(), DATA, sig));
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        assertFalse(verify(Signature.getInstance("EdDSA", p), kp.getPublic(), changed, sig));
    }

    @Test
    void deterministicEcdsaSignsTheSameTwice() throws Exception {
        KeyPair kp = pair("EC", new ECGenParameterSpec("secp256r1"));
        // ECDDSA: two signatures over the same data with the same key must be identical.
        Signature s = Signature.getInstance("SHA256withECDDSA", p);
        s.initSign(kp.getPrivate());
        s.update(DATA);
        byte[] a = s.sign();
        s.initSign(kp.getPrivate());
        s.update(DATA);
        assertArrayEquals(a, s.sign());
        // The deterministic signature still verifies as plain ECDSA in BouncyCastle.
        assertTrue(verify(Signature.getInstance("SHA256withECDSA", BC), software(kp.getPublic(), "EC"), DATA, a));
    }

    private static byte[] pieces(Cipher c, byte[] in) throws GeneralSecurityException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // 20-byte pieces: 48 bytes go in as 20, 20 and 8.
        for (int i = 0; i < in.length; i += 20) {
            byte[] part = c.update(in, i, Math.min(20, in.length - i));
            // update may return null while no output is ready yet, for example while a block is
            // held back.
            if (part != null) {
                o.writeBytes(part);
            }
        }
        // doFinal returns whatever was held back.
        o.writeBytes(c.doFinal());
        return o.toByteArray();
    }

    private static void cipherJob(String transformation, String keyAlg, int bits, int ivLen) throws Exception {
        SecretKey k = secret(keyAlg, bits);
        Cipher c = Cipher.getInstance(transformation, p);
        byte[] iv = new byte[ivLen];
        new SecureRandom().nextBytes(iv);
        // ivLen 0 means no parameters, as for ECB; GCM gets a 128-bit tag.
        AlgorithmParameterSpec spec = ivLen == 0 ? null
                : transformation.contains("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
        c.init(Cipher.ENCRYPT_MODE, k, spec);
        // One-shot encryption, kept as the reference for the piecewise runs.
        byte[] ct = c.doFinal(DATA);
        c.init(Cipher.DECRYPT_MODE, k, spec);
        // Decrypting in pieces must give DATA back.
        assertArrayEquals(DATA, pieces(c, ct), transformation);
        c.init(Cipher.ENCRYPT_MODE, k, spec);
        // Encrypting again in pieces with the same key and IV must reproduce the one-shot
        // ciphertext byte for byte.
        assertArrayEquals(ct, pieces(c, DATA), transformation + " in pieces");
    }

    @Test
    void symmetricCiphers() throws Exception {
        cipherJob("AES/GCM/NoPadding", "AES", 256, 12);
        // CBC with PKCS5 padding: the 48 bytes gain a full padding block.
        cipherJob("AES/CBC/PKCS5Padding", "AES", 128, 16);
        cipherJob("AES/CTR/NoPadding", "AES", 256, 16);
        cipherJob("AES/ECB/NoPadding", "AES", 256, 0);
        assertThrows(javax.crypto.NoSuchPaddingException.class, () -> Cipher.getInstance("AES/ECB/PKCS5Padding", p)); // whole blocks only
        cipherJob("Camellia/CBC/PKCS5Padding", "Camellia", 256, 16);
        // A 192-bit TDEA key with an 8-byte IV.
        cipherJob("TDEA_CBC", "TDEA", 192, 8);
        // ChaCha20 and ChaCha20AEAD both take a 12-byte nonce passed as an IvParameterSpec.
        cipherJob("ChaCha20", "ChaCha20", 256, 12);
        cipherJob("ChaCha20AEAD", "ChaCha20", 256, 12);
    }

    @Test
    void gcmDetachedTagAndWrongTag() throws Exception {
        SecretKey k = secret("AES", 256);
        byte[] iv = new byte[12];
        // Out-parameter: gcmEncryptWithTag stores the tag in tag[0] and returns the ciphertext
        // separately.
        byte[][] tag = new byte[1][];
        byte[] ct = PrimusGcm.gcmEncryptWithTag(k, iv, DATA, tag);
        assertArrayEquals(DATA, PrimusGcm.gcmDecryptWithTag(k, iv, ct, tag[0]));
        // One flipped tag bit must make decryption throw.
        tag[0][0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> PrimusGcm.gcmDecryptWithTag(k, iv, ct, tag[0]));
    }

    @Test
    void rsaCiphersAndTranscrypt() throws Exception {
        KeyPair kp = pair("RSA", 2048);
        // Two schemes: the JCE name for PKCS#1 v1.5 and the provider's name for OAEP with SHA-256.
        for (String t : new String[] {"RSA/ECB/PKCS1Padding", "RSApaddingOAEPwithSHA256"}) {
            Cipher c = Cipher.getInstance(t, p);
            c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            byte[] ct = c.doFinal(DATA);
            c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            assertArrayEquals(DATA, c.doFinal(ct), t);
            // PKCS#1 uses the same transformation in SunJCE; OAEP gets SHA-256 and MGF1-SHA256
            // spelt out, since SunJCE's OAEPPadding defaults to SHA-1.
            Cipher sw = Cipher.getInstance(t.startsWith("RSA/") ? t : "RSA/ECB/OAEPPadding", "SunJCE");
            sw.init(Cipher.ENCRYPT_MODE, software(kp.getPublic(), "RSA"), t.startsWith("RSA/") ? null
                    : new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            // Software ciphertext must decrypt on the provider, so both sides agree on the
            // padding.
            assertArrayEquals(DATA, c.doFinal(sw.doFinal(DATA)), t + " software ciphertext");
        }
        Cipher sha3 = Cipher.getInstance("RSApaddingOAEPwithSHA3256", p);
        sha3.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        // The provider reports SHA3-256 as the OAEP digest.
        assertEquals("SHA3-256", sha3.getParameters().getParameterSpec(OAEPParameterSpec.class).getDigestAlgorithm());
        SecretKey a = secret("AES", 256);
        SecretKey b = secret("AES", 128);
        // The same zero IV for both keys.
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher src = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
        src.init(Cipher.ENCRYPT_MODE, a, iv);
        byte[] ct = src.doFinal(DATA);
        // transcrypt needs src set to decrypt and dst set to encrypt; it moves the ciphertext from
        // key a to key b.
        src.init(Cipher.DECRYPT_MODE, a, iv);
        Cipher dst = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
        dst.init(Cipher.ENCRYPT_MODE, b, iv);
        byte[] re = PrimusTranscrypt.transcrypt(ct, src, dst);
        dst.init(Cipher.DECRYPT_MODE, b, iv);
        // Decrypting with b gives DATA, so the re-encryption under b is complete.
        assertArrayEquals(DATA, dst.doFinal(re));
    }

    @Test
    void keyOfTheWrongTypeIsRefused() throws Exception {
        // An HMAC key in an AES cipher init is refused at once with SpiException.
        SecretKey hmac = secret("HMACSHA256", 256);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
        assertThrows(SpiException.class, () -> c.init(Cipher.ENCRYPT_MODE, hmac, new IvParameterSpec(new byte[16])));
        Mac mac = Mac.getInstance("HMACSHA256", p);
        mac.init(secret("AES", 256)); // the init request goes out with the first data
        assertThrows(SpiException.class, () -> mac.doFinal(DATA));
    }

    @Test
    void macs() throws Exception {
        SecretKey aes = secret("AES", 256);
        SecretKey hmac = secret("HMACSHA256", 256);
        // Each row is a MAC name and a key kind: h for the HMAC key, a for the AES key.
        for (String[] m : new String[][] {{"HMACSHA256", "h"}, {"HMACSHA512", "h"}, {"HMAC-SHA-3-256", "h"}, {"AES-CMAC", "a"}}) {
            Mac mac = Mac.getInstance(m[0], p);
            mac.init(m[1].equals("a") ? aes : hmac);
            mac.update(DATA, 0, 5);
            mac.update(DATA, 5, DATA.length - 5);
            // doFinal also resets the MAC, so the next doFinal(DATA) with the same key must give
            // the same value.
            byte[] a = mac.doFinal();
            assertArrayEquals(a, mac.doFinal(DATA), m[0]);
            // Every MAC here yields at least 16 bytes.
            assertTrue(a.length >= 16, m[0]);
        }
        // The Poly1305 key is made extractable and not sensitive, so the import/export key store
        // can hand its raw bytes to BouncyCastle.
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, false);
        SecretKey poly;
        try {
            // The key gets the name used for the key store lookup below.
            poly = PrimusName.generateKey(KeyGenerator.getInstance("Poly1305", p), "mac-poly1305");
        } finally {
            // Flags are cleared in finally, so later key generation gets the defaults.
            PrimusKeyAttributes.clearKeyAccessFlags();
        }
        KeyStore ie = KeyStore.getInstance("PrimusImportExport", p);
        ie.load(null);
        Mac sw = Mac.getInstance("POLY1305", BC);
        // The raw key from PrimusImportExport feeds BouncyCastle's POLY1305.
        sw.init(new SecretKeySpec(ie.getKey("mac-poly1305", null).getEncoded(), "POLY1305"));
        Mac mac = Mac.getInstance("POLY1305", p);
        mac.init(poly);
        assertArrayEquals(sw.doFinal(DATA), mac.doFinal(DATA), "POLY1305");
    }

    @Test
    void digestsEqualSoftwareDigests() throws Exception {
        // Provider digests fed 7 bytes and then 41 must equal one-shot BouncyCastle digests.
        for (String d : new String[] {"SHA-1", "SHA-256", "SHA-384", "SHA-512", "SHA3-256", "KECCAK-256"}) {
            MessageDigest md = MessageDigest.getInstance(d, p);
            md.update(DATA, 0, 7);
            md.update(DATA, 7, DATA.length - 7);
            assertArrayEquals(MessageDigest.getInstance(d, BC).digest(DATA), md.digest(), d);
        }
        // outputSizeBits is shared state; the getAndSet(null) below both reads it and clears it,
        // so other tests do not inherit 128 bits.
        PrimusMessageDigestSpi.outputSizeBits.set(128);
        MessageDigest.getInstance("SHA-256", p).getDigestLength();
        assertEquals(128, PrimusMessageDigestSpi.outputSizeBits.getAndSet(null)); // still there for the next digest
    }

    @Test
    void secureRandoms() throws Exception {
        for (String r : new String[] {"Primus", "Local"}) {
            SecureRandom sr = SecureRandom.getInstance(r, p);
            // Seeding with fixed data must not make consecutive outputs repeat.
            sr.setSeed(DATA);
            byte[] a = new byte[32];
            byte[] b = new byte[32];
            sr.nextBytes(a);
            sr.nextBytes(b);
            assertFalse(Arrays.equals(a, b), r);
        }
    }

    /** The HSM encrypts with hsmKey; the JDK decrypts with the raw bytes the key should have. */
    private static void hsmEncryptsForJdk(SecretKey hsmKey, byte[] raw) throws GeneralSecurityException {
        // A zero IV on both sides, so the JDK can decrypt what the provider produced.
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
        c.init(Cipher.ENCRYPT_MODE, hsmKey, iv);
        Cipher sw = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        sw.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"), iv);
        assertArrayEquals(DATA, sw.doFinal(c.doFinal(DATA)));
    }

    /**
     * A single phase, marked as the last.
     */
    private static byte[] agree(String alg, Provider prov, Key priv, PublicKey peer) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(alg, prov);
        ka.init(priv);
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    /** HSM private key with a software peer: same secret bytes both sides, and an HSM AES key of its first 32 bytes. */
    private static void agreementJob(String alg, KeyPair hsm, KeyPair sw, PublicKey swPub, String swAlg) throws Exception {
        // Expected secret: BouncyCastle with the software private key and the provider public key
        // rebuilt for BouncyCastle.
        byte[] expected = agree(swAlg, BC, sw.getPrivate(), software(hsm.getPublic(), swAlg));
        // The provider, with its own private key and the software public key, must produce the
        // same bytes.
        assertArrayEquals(expected, agree(alg, p, hsm.getPrivate(), swPub), alg);
        KeyAgreement ka = KeyAgreement.getInstance(alg, p);
        ka.init(hsm.getPrivate());
        ka.doPhase(swPub, true);
        // A switch that makes generateSecret("AES") return a provider-held key; it is removed in
        // finally so it does not carry over to later agreements on this thread.
        PrimusKeyAgreementSpi.createHsmBasedSecretKeys.set(Boolean.TRUE);
        try {
            hsmEncryptsForJdk(ka.generateSecret("AES"), Arrays.copyOf(expected, 32));
        } finally {
            PrimusKeyAgreementSpi.createHsmBasedSecretKeys.remove();
        }
    }

    @Test
    void keyAgreementWithSoftwarePeer() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair swEc = ec.generateKeyPair();
        // secp256r1: the software pair comes from BouncyCastle, the provider pair is on the same
        // curve.
        agreementJob("ECDH", pair("EC", new ECGenParameterSpec("secp256r1")), swEc, swEc.getPublic(), "ECDH");
        KeyPair swX = KeyPairGenerator.getInstance("X25519", BC).generateKeyPair();
        // The X25519 X.509 encoding ends with the 32 raw public-key bytes, which
        // Curve25519PublicKeyImpl takes.
        byte[] enc = swX.getPublic().getEncoded();
        agreementJob("ECDH", pair("EC", new ECGenParameterSpec("x25519")), swX,
                new Curve25519PublicKeyImpl(Arrays.copyOfRange(enc, enc.length - 32, enc.length)), "X25519");
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH", BC);
        dh.initialize(2048);
        KeyPair swDh = dh.generateKeyPair();
        DHParameterSpec ps = ((DHPublicKey) swDh.getPublic()).getParams();
        // The provider DH pair uses the software key's p and g, so both sides work in one group.
        KeyPair hsmDh = pair("DH", new DHParameterSpec(ps.getP(), ps.getG()));
        agreementJob("DH", hsmDh, swDh, swDh.getPublic(), "DH");
        KeyAgreement ka = KeyAgreement.getInstance("DH", p); // re-initialised with an EC key, a DH peer is refused
        ka.init(hsmDh.getPrivate());
        ka.init(pair("EC", new ECGenParameterSpec("secp256r1")).getPrivate());
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(swDh.getPublic(), true));
    }

    /** SP 800-108 counter mode, HMAC-SHA-256, 32-bit counter before the fixed input; 32 bytes. */
    private static byte[] ctrKdf(byte[] key, byte[] fixed) {
        KDFCounterBytesGenerator g = new KDFCounterBytesGenerator(new HMac(new SHA256Digest()));
        g.init(new KDFCounterParameters(key, null, fixed, 32));
        byte[] out = new byte[32];
        g.generateBytes(out, 0, 32);
        return out;
    }

    @Test
    void deriveKeysAndSplit() throws Exception {
        byte[] base = new byte[32];
        new SecureRandom().nextBytes(base);
        byte[] salt = "salt-bytes".getBytes();
        SecretKeyFactory f = SecretKeyFactory.getInstance("KDF", p);
        // Derives a 256-bit AES key from base with KdfCtrHmacSha256, using DATA and salt as
        // inputs.
        SecretKey k = f.generateSecret(new KdfKeySpec("AES", "KdsMeaNlqsDtr927", new SecretKeySpec(base, "AES"), 256, DATA, salt));
        byte[] fixed = Arrays.copyOf(DATA, DATA.length + salt.length); // iv || salt
        System.arraycopy(salt, 0, fixed, DATA.length, salt.length);
        // Expected bytes: the software KDF over base with fixed input DATA || salt.
        byte[] expected = ctrKdf(base, fixed);
        hsmEncryptsForJdk(k, expected);
        // KdfKeySpec2 takes the provider key k as its base, so the expected bytes are the KDF of
        // the first result.
        hsmEncryptsForJdk(f.generateSecret(new KdfKeySpec2("AES", "KdsMeaNlqsDtr927", k, 256, DATA, salt)), ctrKdf(expected, fixed));
        // splitKey(k, 16, 16, "AES") gives bytes 16 to 31 of k as an AES-128 key.
        hsmEncryptsForJdk(KeySplit.splitKey(k, 16, 16, "AES"), Arrays.copyOfRange(expected, 16, 32));

        // 1000 iterations, 256 bits of output.
        PBEKeySpec pbe = new PBEKeySpec("pass word".toCharArray(), salt, 1000, 256);
        // The JDK's PBKDF2 gives the expected key bytes.
        byte[] pb = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pbe).getEncoded();
        hsmEncryptsForJdk(f.generateSecret(new PBEKeySpec2(pbe, "PBKDF2WithHmacSHA256", "AES")), pb);
        hsmEncryptsForJdk(f.generateSecret(pbe), pb); // PBKDF2-HMAC-SHA256 is the default
    }

    @Test
    void softwareDecryptsWhatTheHsmEncryptsWithAnImportedKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("Primus", p);
        ks.load(null);
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        ks.setKeyEntry("crypto-imported-aes", new SecretKeySpec(raw, "AES"), null, null);
        // The key read back from the store encrypts, and the JDK decrypts with the raw bytes that
        // were imported.
        hsmEncryptsForJdk((SecretKey) ks.getKey("crypto-imported-aes", null), raw);
        byte[] two = Arrays.copyOf(raw, 16); // a two-key DESede key goes in as DDEA
        ks.setKeyEntry("crypto-imported-ddea", new SecretKeySpec(two, "DESede"), null, null);
        Cipher c = Cipher.getInstance("TDEA_CBC", p);
        // Encrypts with the imported two-key key under a zero IV.
        c.init(Cipher.ENCRYPT_MODE, ks.getKey("crypto-imported-ddea", null), new IvParameterSpec(new byte[8]));
        Cipher sw = Cipher.getInstance("DESede/CBC/PKCS5Padding", BC);
        // BouncyCastle DESede with the same 16 bytes and IV decrypts it back to DATA.
        sw.init(Cipher.DECRYPT_MODE, new SecretKeySpec(two, "DESede"), new IvParameterSpec(new byte[8]));
        assertArrayEquals(DATA, sw.doFinal(c.doFinal(DATA)));
    }
}
