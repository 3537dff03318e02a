/*
 * Drives the provider's attestation, timestamp, HSM log, signed-response and FIPS check calls
 * against an HsmStandIn started once for the class under the user "attest". The EC attestation key
 * "att-ec" is created in setup and shared: several tests read its certificate chain or use it to
 * sign logs and responses. The FIPS and DRBG tests rebuild each expected value with SunJCE,
 * BouncyCastle or spec steps written out by hand, and compare byte for byte with what the
 * provider's check classes return.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusAttestation;
import com.solrefen.primus.jce.PrimusDevice;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSignature;
import com.solrefen.primus.jce.fips.AesDmu;
import com.solrefen.primus.jce.fips.CheckEntropyConditioningComponent;
import com.solrefen.primus.jce.fips.CheckKyberEncapsulation;
import com.solrefen.primus.jce.fips.DrbgCheckTest;
import com.solrefen.primus.jce.fips.Kdf;
import com.solrefen.primus.jce.fips.KeyWrap;
import com.solrefen.primus.jce.fips.RsaDmu;
import com.solrefen.primus.jce.fips.ShaDmu;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.drbg.CTRSP800DRBG;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The attestation, timestamp, HSM log, signed-response and FIPS self-check jobs against the stand-in. */
class AttestationJobsTest {

    static {
        // Set in a static block placed before the static primus field; static initialisers run in
        // textual order, so the property is in place before PrimusProvider is constructed.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    /**
     * Assigned in start and released in stop; tests read attest.caCert from it.
     */
    private static HsmStandIn hsm;
    private static final PrimusProvider primus = new PrimusProvider();
    private static final SecureRandom random = new SecureRandom();

    @BeforeAll
    static void start() throws Exception {
        // The HsmStandIn returned here is the one passed to LoggedIn.stop after the last test.
        hsm = LoggedIn.start(primus, "attest", "attest-pw");
        // Created once here because the chain, signed-attribute, signed-response and log tests all
        // use "att-ec".
        PrimusAttestation.createEcAttestationKey("att-ec");
    }

    @AfterAll
    static void stop() {
        LoggedIn.stop(hsm, primus);
    }

    /**
     * Fresh random bytes from the shared SecureRandom.
     */
    private static byte[] rnd(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    @Test
    void fipsKdfGivesTheCounterModeKdfOfTheDhSecret() throws Exception {
        javax.crypto.spec.DHParameterSpec dh = com.solrefen.primus.jce.spec.DHParameterSpecs.DH_RFC_3526_MODP_2048_parameters;
        // p is odd, so shifting right by one gives q = (p - 1) / 2.
        BigInteger p = dh.getP(), g = dh.getG(), q = p.shiftRight(1);
        // Two 256-bit private exponents: x for this side and xe for the peer.
        BigInteger x = new BigInteger(1, rnd(32)), xe = new BigInteger(1, rnd(32));
        byte[] other = rnd(16), macData = rnd(20);
        // Arguments: group p, q, g, own private x and public g^x, peer public g^xe, 256 bits of
        // output, SHA256, other info and MAC data; r[0] is checked as the keying material and r[1]
        // as the MAC.
        Object[] r = Kdf.kdfDhVerify(p, q, g, x, g.modPow(x, p), g.modPow(xe, p), 256, "SHA256", other, macData);
        MessageDigest md = MessageDigest.getInstance("SHA-256", "SUN");
        // 256 bits fit in one SHA-256 block, so the 32-bit counter is just 1.
        md.update(new byte[] {0, 0, 0, 1});
        // The shared secret (g^xe)^x mod p, left-padded to 256 bytes, the byte length of the
        // 2048-bit p, so leading zero bytes are kept.
        md.update(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(256, g.modPow(xe, p).modPow(x, p)));
        // digest(other) appends the other info last, giving SHA-256(00000001 || Z || other).
        byte[] dkm = md.digest(other);
        assertArrayEquals(dkm, (byte[]) r[0]);
        Mac mac = Mac.getInstance("HmacSHA256", "SunJCE");
        // The MAC is keyed with the derived material itself.
        mac.init(new SecretKeySpec(dkm, "HmacSHA256"));
        assertArrayEquals(mac.doFinal(macData), (byte[]) r[1]);
    }

    @Test
    void fipsSelfChecksGiveWhatSoftwareGives() throws Exception {
        // 64 bytes are four AES blocks, as the NoPadding modes need.
        byte[] key = rnd(32), iv = rnd(16), plain = rnd(64);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(ecb.doFinal(plain), AesDmu.AesEcbEncryptDmu(key, plain));
        // Decryption is checked on the JDK's ciphertext, so each direction is compared on its own.
        assertArrayEquals(plain, AesDmu.AesEcbDecryptDmu(key, ecb.doFinal(plain)));
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ct = cbc.doFinal(plain);
        assertArrayEquals(ct, AesDmu.AesCbcEncryptDmu(key, iv, plain));
        assertArrayEquals(plain, AesDmu.AesCbcDecryptDmu(key, iv, ct));
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(plain), ShaDmu.Sha256Dmu(plain));

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048);
        java.security.KeyPair kp = g.generateKeyPair();
        BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus(), d = ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent();
        // A 200-byte m has at most 1600 bits and so stays below the 2048-bit modulus.
        BigInteger m = new BigInteger(1, rnd(200));
        // The result must equal m^d mod n; toByteArray may prefix a zero sign byte, which
        // RsaDecryptDmuNED has to accept.
        assertEquals(m.modPow(d, n), new BigInteger(1, RsaDmu.RsaDecryptDmuNED(m.toByteArray(), n,
                ((RSAPublicKey) kp.getPublic()).getPublicExponent(), d)));

        // Hash_df (SHA-256) for one block: SHA-256(1 || 256 as 32 bits || input)
        byte[] in = rnd(48);
        MessageDigest md = MessageDigest.getInstance("SHA-256", "SUN");
        // Counter 1, then 256 as a big-endian 32-bit value, 0x00000100, which gives the bytes 0,
        // 0, 1, 0.
        md.update(new byte[] {1, 0, 0, 1, 0});
        // 256 bits are one SHA-256 output, so a single block matches the whole result.
        assertArrayEquals(md.digest(in), CheckEntropyConditioningComponent.check(256, in));

        MLKEMKeyPairGenerator kg = new MLKEMKeyPairGenerator();
        // An ML-KEM-768 key pair generated in software.
        kg.init(new MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_768));
        AsymmetricCipherKeyPair kem = kg.generateKeyPair();
        byte[] seed = rnd(32);
        // check returns the encapsulation in enc[0] and the shared secret in enc[1]; the seed
        // fixes the randomness used.
        byte[][] enc = CheckKyberEncapsulation.check(7, seed, ((MLKEMPublicKeyParameters) kem.getPublic()).getEncoded());
        // Decapsulating enc[0] with the software private key must give the same secret.
        assertArrayEquals(new MLKEMExtractor((MLKEMPrivateKeyParameters) kem.getPrivate()).extractSecret(enc[0]), enc[1]);
        // Same seed and same key: the ciphertext must repeat exactly.
        assertArrayEquals(enc[0], CheckKyberEncapsulation.check(7, seed, ((MLKEMPublicKeyParameters) kem.getPublic()).getEncoded())[0]);

        // The provider's AES KeyFactory turns the SecretKeySpecs into its own key objects, which
        // KeyWrap.aesWrap takes.
        java.security.KeyFactory aes = java.security.KeyFactory.getInstance("AES", PrimusProvider.findInstalledOrLastOrNewProvider());
        Cipher aw = Cipher.getInstance("AESWrap", "SunJCE");
        // The 16 IV bytes serve as a 128-bit key wrapped under the 256-bit key, which gives 24
        // bytes.
        aw.init(Cipher.WRAP_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(aw.wrap(new SecretKeySpec(iv, "AES")),
                KeyWrap.aesWrap(aes.translateKey(new SecretKeySpec(key, "AES")), aes.translateKey(new SecretKeySpec(iv, "AES"))));
    }

    @Test
    void drbgChecksGiveWhatSoftwareGives() throws Exception {
        // In the order the software DRBGs below use them: s[0] entropy, s[1] a 16-byte nonce, s[2]
        // personalisation, s[3] reseed entropy, s[4] reseed input, s[5] and s[6] additional input
        // for two generate calls.
        byte[][] s = {rnd(32), rnd(16), rnd(32), rnd(32), rnd(32), rnd(32), rnd(32)};
        // The last numeric argument, 1024, matches the 128-byte output built below.
        byte[] hsmOut = DrbgCheckTest.testHmac("SHA-256", false, 256, 128, 256, 256, 1024, s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
        // HMAC_DRBG (SP 800-90A 10.1.2) written out: instantiate, reseed, generate twice
        byte[][] kv = {new byte[32], new byte[32]};
        // Initial state: K is 32 zero bytes and V is 32 bytes of 0x01.
        Arrays.fill(kv[1], (byte) 1);
        // Instantiate: update with entropy || nonce || personalisation.
        update(kv, cat(s[0], s[1], s[2]));
        // Reseed: update with the new entropy || additional input.
        update(kv, cat(s[3], s[4]));
        byte[] out = null;
        // Two generate calls with additional input s[5], then s[6]; out keeps only the second.
        for (int i = 5; i <= 6; i++) {
            update(kv, s[i]);
            out = new byte[128];
            // 128 bytes take four HMAC rounds of 32 bytes, each setting V = HMAC(K, V).
            for (int o = 0; o < out.length; o += 32) {
                kv[1] = hmac(kv[0], kv[1]);
                System.arraycopy(kv[1], 0, out, o, 32);
            }
            // Generate ends with another update on the same additional input, changing K and V
            // before the next call.
            update(kv, s[i]);
        }
        assertArrayEquals(out, hsmOut);

        // The entropy source hands out s[0] at instantiation and s[3] at reseed, in that order,
        // through the next counter.
        byte[][] entropy = {s[0], s[3]};
        int[] next = {0};
        // 256-bit AES key, strength 128, personalisation s[2] and nonce s[1], matching the HMAC
        // case.
        CTRSP800DRBG ctr = new CTRSP800DRBG(AESEngine.newInstance(), 256, 128, new EntropySource() {
            public boolean isPredictionResistant() {
                return false;
            }

            public byte[] getEntropy() {
                return entropy[next[0]++];
            }

            public int entropySize() {
                return 256;
            }
        }, s[2], s[1]);
        // Reseed with additional input s[4].
        ctr.reseed(s[4]);
        byte[] soft = new byte[64];
        // soft is overwritten by the second call, so only the second 64 bytes (512 bits) are
        // compared.
        ctr.generate(soft, s[5], false);
        ctr.generate(soft, s[6], false);
        assertArrayEquals(soft, DrbgCheckTest.testCtr(false, 256, 128, 256, 256, 512, s[0], s[1], s[2], s[3], s[4], s[5], s[6]));
    }

    /**
     * HMAC_DRBG update: K = HMAC(K, V || 0x00 || data) and V = HMAC(K, V), then a second round
     * with 0x01 only when data is non-empty.
     */
    private static void update(byte[][] kv, byte[] data) throws Exception {
        kv[0] = hmac(kv[0], cat(kv[1], new byte[] {0}, data));
        kv[1] = hmac(kv[0], kv[1]);
        if (data.length > 0) {
            kv[0] = hmac(kv[0], cat(kv[1], new byte[] {1}, data));
            kv[1] = hmac(kv[0], kv[1]);
        }
    }

    /**
     * A new Mac for every call, keyed with k.
     */
    private static byte[] hmac(byte[] k, byte[] d) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256", "SunJCE");
        m.init(new SecretKeySpec(k, "HmacSHA256"));
        return m.doFinal(d);
    }

    private static byte[] cat(byte[]... bs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] b : bs) {
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    @Test
    void timestampsVerifyAndFailOnChangedData() {
        // One RSA and one EC timestamp key, each checked the same way below.
        PrimusAttestation.createRsaTimestampKey("ts-rsa", null, 2048);
        PrimusAttestation.createEcTimestampKey("ts-ec");
        byte[] data = "contract v1".getBytes(StandardCharsets.UTF_8);
        for (String k : new String[] {"ts-rsa", "ts-ec"}) {
            byte[] ts = PrimusAttestation.getTimestamp(k, data, "SHA-256");
            assertTrue(PrimusAttestation.verifyTimestamp(k, data, "SHA-256", ts));
            // The same timestamp over changed data must fail, so the timestamp binds the data.
            assertFalse(PrimusAttestation.verifyTimestamp(k, "contract v2".getBytes(StandardCharsets.UTF_8), "SHA-256", ts));
        }
        // 48 bytes, the SHA-384 digest length.
        byte[] h = new byte[48];
        byte[] ts = PrimusAttestation.getTimestampPrehashed("ts-ec", h, "SHA-384");
        assertTrue(PrimusAttestation.verifyTimestampPrehashed("ts-ec", h, "SHA-384", ts));
        // Changing one byte of the hash must make verification fail.
        h[0] = 1;
        assertFalse(PrimusAttestation.verifyTimestampPrehashed("ts-ec", h, "SHA-384", ts));
    }

    @Test
    void attestationChainSignedAttributesAndKeyId() throws Exception {
        PrimusAttestation.createRsaAttestationKey("att-rsa", null, 2048);
        Certificate ca = hsm.attest.caCert;
        // With the CA given, the RSA chain has two certificates.
        Certificate[] rsa = PrimusAttestation.getRsaAttestationKeyCertificateChain("att-rsa", ca);
        assertEquals(2, rsa.length);
        Certificate[] ec = PrimusAttestation.decodeCertificateChain(PrimusAttestation.getEcAttestationKeyCertificateChainPem("att-ec"), ca);
        // verify throws if the attestation certificate is not signed by the CA key.
        ec[0].verify(ca.getPublicKey());
        // sig and chain are one-element arrays that getSignedAttributes fills as out-parameters.
        byte[][] sig = new byte[1][];
        String[] chain = new String[1];
        String xml = PrimusAttestation.getSignedAttributes("att-rsa", "att-ec", sig, chain);
        String ecPub = java.util.Base64.getEncoder().encodeToString(ec[0].getPublicKey().getEncoded());
        // The signed attributes must embed the EC attestation public key as Base64 of its X.509
        // encoding.
        assertTrue(xml.contains(ecPub), xml);
        // Either RSA signature scheme is accepted.
        assertTrue(verify("SHA256withRSA", rsa[0].getPublicKey(), xml.getBytes(StandardCharsets.UTF_8), sig[0])
                || verify("SHA256withRSA/PSS", rsa[0].getPublicKey(), xml.getBytes(StandardCharsets.UTF_8), sig[0]));
        // chain[0] decodes to a chain whose first certificate is the RSA attestation certificate.
        assertEquals(PrimusAttestation.decodeCertificateChain(chain[0])[0], rsa[0]);
        String id = PrimusAttestation.getKeyId("att-ec");
        assertEquals(64, id.length());
        // The key id has 64 characters and stays the same across calls.
        assertEquals(id, PrimusAttestation.getKeyId("att-ec"));
    }

    private static boolean verify(String alg, PublicKey k, byte[] data, byte[] sig) throws Exception {
        // A name ending in "/PSS" maps to BouncyCastle's SHA256withRSAandMGF1, any other is used
        // as given; the BouncyCastleProvider is passed directly, not registered.
        Signature s = Signature.getInstance(alg.endsWith("/PSS") ? "SHA256withRSAandMGF1" : alg,
                new org.bouncycastle.jce.provider.BouncyCastleProvider());
        s.initVerify(k);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    void signedResponsesVerifyWithTheIntegrityKey() throws Exception {
        // The public key of the first certificate in the att-ec chain checks the response
        // signatures.
        PublicKey integrity = PrimusAttestation.getEcAttestationKeyCertificateChain("att-ec")[0].getPublicKey();
        // From here, responses are signed with att-ec and getSignature returns the signature over
        // the latest response.
        PrimusSignature.setWantSignatures(true);
        PrimusSignature.setSignatureKey("att-ec");
        byte[] t = PrimusDevice.getHsmTimestamp();
        // The timestamp bytes, read as a big-endian integer of milliseconds, must be within a
        // minute of the local clock.
        assertTrue(Math.abs(new BigInteger(t).longValue() - System.currentTimeMillis()) < 60_000);
        // The signature covers exactly the returned timestamp bytes.
        assertTrue(verify("SHA256withECDSA", integrity, t, PrimusSignature.getSignature().getEncoding()));
        byte[] attrs = PrimusKeyAttributes.getAllKeyAttributes("att-ec");
        assertTrue(verify("SHA256withECDSA", integrity, attrs, PrimusSignature.getSignature().getEncoding()));
    }

    @Test
    void hsmLogsListServedCommandsSignedAndClear() throws Exception {
        // Puts a CreateKeyId entry in the log whatever order the tests run in.
        PrimusAttestation.getKeyId("att-ec");
        String log = PrimusDevice.getHsmLog();
        assertTrue(log.contains("CreateKeyId"), log);
        // Asking for entries from an hour ahead gives an empty log.
        assertTrue(PrimusDevice.getHsmLog(System.currentTimeMillis() + 3_600_000).isEmpty());
        byte[][] sig = new byte[1][];
        // sig is filled with the signature over the returned log text, made with att-ec and
        // SHA256withECDSA.
        String signed = PrimusDevice.getHsmLog(sig, "att-ec", null, "SHA256withECDSA");
        PublicKey k = PrimusAttestation.getEcAttestationKeyCertificateChain("att-ec")[0].getPublicKey();
        assertTrue(verify("SHA256withECDSA", k, signed.getBytes(StandardCharsets.UTF_8), sig[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrimusDevice.getHsmLog(out);
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("CreateKeyId"));
        // The Login entry comes from the session opened in start.
        assertTrue(PrimusDevice.getHsmSyslog().contains("Login"));
        PrimusDevice.clearHsmLog();
        // Clearing the log removes the entry but leaves the syslog, which has its own check below.
        assertFalse(PrimusDevice.getHsmLog().contains("CreateKeyId"));
        PrimusDevice.clearHsmSyslog();
        assertFalse(PrimusDevice.getHsmSyslog().contains("Login"));
    }
}
