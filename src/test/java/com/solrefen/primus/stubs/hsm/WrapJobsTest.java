/*
 * Runs PrimusWrap wrapping, PrimusIes encryption, child-key derivation and PrimusCryptoCurrencies
 * addresses against an HSM that start launches once through LoggedIn. Every test shares the
 * provider and one loaded Primus KeyStore. Most tests import known key bytes through imported and
 * have the HSM wrap, unwrap or sign. JDK or Bouncy Castle software then checks the result, or
 * produces the input the HSM must accept. Software helpers (bip32, pub, btc, eth, base58)
 * recompute derived keys and addresses on their own, so HSM outputs are compared exactly rather
 * than only round-tripped.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusCertificate;
import com.solrefen.primus.jce.PrimusCryptoCurrencies;
import com.solrefen.primus.jce.PrimusIes;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.PrimusWrap;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wrap, unwrap, ECIES, child-key derivation and address jobs against the in-process HSM stand-in. */
class WrapJobsTest {

    static {
        // Set in the static initializer so the property is already in place when start creates the
        // PrimusProvider; -1 is the ping interval in seconds.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    private static HsmStandIn hsm;
    private static Provider provider;
    private static KeyStore ks;
    /**
     * Alias counter for imported: it starts at 0 and only grows, so aliases run known-1, known-2
     * and so on, and no two imports in the shared keystore collide.
     */
    private static int n;

    @BeforeAll
    static void start() throws Exception {
        provider = new PrimusProvider();
        hsm = LoggedIn.start(provider, "wrap", "wrap-setup-pw");
        ks = KeyStore.getInstance("Primus", provider);
        // A KeyStore must be loaded before use; load(null) opens the HSM-backed store with no file
        // or password.
        ks.load(null);
    }

    @AfterAll
    static void stop() {
        LoggedIn.stop(hsm, provider);
    }

    /**
     * Deterministic test bytes: byte i is seed + 7*i truncated to 8 bits, so bytes(3, 1) is {1, 8,
     * 15}; different seeds give different key material for KEKs and keys.
     */
    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (seed + 7 * i);
        }
        return b;
    }

    /** Imports known key bytes through setKeyEntry and returns the HSM key. */
    private static SecretKey imported(byte[] raw, String alg) throws Exception {
        // The entry is stored with no password and no chain, then read back so the caller gets the
        // HSM-resident key instead of the SecretKeySpec it passed in.
        String name = "known-" + (++n);
        ks.setKeyEntry(name, new SecretKeySpec(raw, alg), null, null);
        return (SecretKey) ks.getKey(name, null);
    }

    /** Checks an HSM AES key holds the given bytes: it decrypts what the JDK encrypted under them. */
    private static void assertHolds(byte[] raw, SecretKey hsmKey) throws Exception {
        // The key bytes cannot be read out of the HSM, so they are checked by behaviour:
        // ciphertext made by the JDK under raw must decrypt under the HSM key.
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        byte[] ct = jdk.doFinal("wrapped and back".getBytes());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        // The JDK cipher picked a random IV in ENCRYPT_MODE, and getIV hands that same IV to the
        // HSM cipher; with any other IV the first block and the padding check would not match.
        c.init(Cipher.DECRYPT_MODE, hsmKey, new javax.crypto.spec.IvParameterSpec(jdk.getIV()));
        assertArrayEquals("wrapped and back".getBytes(), c.doFinal(ct));
    }

    @Test
    void aesWrapsUnwrapWithTheJdkAndBack() throws Exception {
        byte[] kekRaw = bytes(32, 1);
        byte[] keyRaw = bytes(32, 99);
        SecretKey kek = imported(kekRaw, "AES");
        SecretKey key = imported(keyRaw, "AES");
        // soft holds the same KEK bytes as the HSM copy kek, so JDK ciphers can check every HSM
        // wrap and produce blobs for the HSM to unwrap.
        SecretKeySpec soft = new SecretKeySpec(kekRaw, "AES");

        Cipher w = Cipher.getInstance("AESWrap");
        w.init(Cipher.UNWRAP_MODE, soft);
        // The JDK's AESWrap unwraps the HSM's aesWrap output to keyRaw, so both sides use the same
        // key-wrap algorithm and KEK bytes.
        assertArrayEquals(keyRaw, w.unwrap(PrimusWrap.aesWrap(kek, key), "AES", Cipher.SECRET_KEY).getEncoded());
        Cipher wp = Cipher.getInstance("AESWrapPad");
        wp.init(Cipher.UNWRAP_MODE, soft);
        byte[] padded = PrimusWrap.aesWrapPad(kek, key);
        assertArrayEquals(keyRaw, wp.unwrap(padded, "AES", Cipher.SECRET_KEY).getEncoded());
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, soft);
        // A 32-byte key is exactly two AES blocks, so ECB wrapping is plain block encryption, and
        // decrypting the blob with no padding returns keyRaw.
        byte[] ecbBlob = PrimusWrap.aesWrapEcb(kek, key);
        assertArrayEquals(keyRaw, ecb.doFinal(ecbBlob));

        // JDK-wrapped blobs unwrap into working HSM keys
        w.init(Cipher.WRAP_MODE, soft);
        // The reverse direction: the JDK wraps under soft and the HSM unwraps under kek into a new
        // key, which assertHolds checks by decryption.
        assertHolds(keyRaw, PrimusWrap.aesUnwrap(kek, w.wrap(new SecretKeySpec(keyRaw, "AES"))));
        assertHolds(keyRaw, PrimusWrap.aesUnwrapPad(kek, padded));
        // 256 is keyRaw's 32 bytes in bits; the ECB blob is passed together with this size.
        assertHolds(keyRaw, PrimusWrap.aesUnwrapEcb(kek, ecbBlob, 256));
        byte[] iv = bytes(8, 5);
        // The same 8-byte IV must reach both the CBC wrap and the CBC unwrap for the round trip to
        // give keyRaw.
        assertHolds(keyRaw, PrimusWrap.aesUnwrapCbc(kek, PrimusWrap.aesWrapCbc(kek, key, iv), iv));
    }

    @Test
    void wrongKekFailsToUnwrap() throws Exception {
        SecretKey kek = imported(bytes(32, 2), "AES");
        SecretKey other = imported(bytes(32, 3), "AES");
        byte[] blob = PrimusWrap.aesWrapPad(kek, imported(bytes(16, 4), "AES"));
        // Padded AES key wrap checks an integrity value on unwrap, so unwrapping under a different
        // KEK must throw instead of returning a wrong key.
        assertThrows(RuntimeException.class, () -> PrimusWrap.aesUnwrapPad(other, blob));
    }

    @Test
    void rsaWrapsUnwrapWithTheJdkAndBack() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        byte[] keyRaw = bytes(32, 42);
        SecretKey key = imported(keyRaw, "AES");

        byte[] pkcs = PrimusWrap.rsaWrapPkcs(kp.getPublic(), key);
        byte[] oaep = PrimusWrap.rsaWrapOaep(kp.getPublic(), key);
        // Both RSA paddings round trip inside the HSM: the public key wraps, and the private key
        // unwraps into a new HSM AES key.
        assertHolds(keyRaw, PrimusWrap.rsaUnwrapPkcs(kp.getPrivate(), pkcs));
        assertHolds(keyRaw, PrimusWrap.rsaUnwrapOaep(kp.getPrivate(), oaep));

        // the JDK wraps for the HSM's public key; the HSM unwraps
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The JDK's OAEPPadding defaults to SHA-1, so SHA-256 is named for both the digest and
        // MGF1; rsaUnwrapOaep accepting the blob shows the HSM uses SHA-256 for both.
        c.init(Cipher.WRAP_MODE, kp.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        assertHolds(keyRaw, PrimusWrap.rsaUnwrapOaep(kp.getPrivate(), c.wrap(new SecretKeySpec(keyRaw, "AES"))));
        Cipher p1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        p1.init(Cipher.WRAP_MODE, kp.getPublic());
        // PKCS#1 v1.5 has no parameters, so the JDK default wrap must also unwrap in the HSM.
        assertHolds(keyRaw, PrimusWrap.rsaUnwrapPkcs(kp.getPrivate(), p1.wrap(new SecretKeySpec(keyRaw, "AES"))));
    }
    @Test
    void eciesFilesStreamsAndChunksWithSoftwareKeys(@TempDir Path dir) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        // The key pair comes from the default JDK provider rather than the HSM, so every PrimusIes
        // mode here runs with software keys.
        KeyPair kp = g.generateKeyPair();
        byte[] data = bytes(70000, 3);
        String src = dir.resolve("plain").toString();
        Files.write(Paths.get(src), data);
        for (PrimusIes.Mode m : PrimusIes.Mode.values()) {
            String enc = dir.resolve("enc-" + m).toString();
            String dec = dir.resolve("dec-" + m).toString();
            PrimusIes.encryptFor(m, kp.getPublic(), src, enc);
            PrimusIes.decryptFrom(m, kp, enc, dec);
            // Each mode decrypts what it encrypted, and the mode name is the failure message, so a
            // broken mode is named in the report.
            assertArrayEquals(data, Files.readAllBytes(Paths.get(dec)), m.toString());
        }
        // The overload without a mode reads the DER file written by the loop, so it can decrypt a
        // file without being told its format.
        PrimusIes.decryptFrom(kp, dir.resolve("enc-DER").toString(), dir.resolve("dec-any").toString());
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("dec-any")));

        PrimusIes e = new PrimusIes(PrimusIes.Mode.DER);
        e.setCurve(((ECPublicKey) kp.getPublic()).getParams());
        // The encrypting side needs the curve parameters and the recipient's public key; the
        // decrypting side below gets the whole key pair through initKeys.
        e.initKey(kp.getPublic());
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        e.encryptStream(new ByteArrayInputStream(data), ct);
        // The stream over the device fails on write, and encryptStream must pass that on as an
        // IOException rather than finish quietly.
        assertThrows(java.io.IOException.class, () -> e.encryptStream(new ByteArrayInputStream(bytes(100, 5)),
                com.solrefen.primus.jce.file.FileStreams.bufferedOutputStream("/dev/full"))); // a full disk
        PrimusIes d = new PrimusIes(PrimusIes.Mode.DER);
        d.initKeys(kp);
        ByteArrayOutputStream pt = new ByteArrayOutputStream();
        d.decryptStream(new ByteArrayInputStream(ct.toByteArray()), pt);
        assertArrayEquals(data, pt.toByteArray());

        PrimusIes split = new PrimusIes(PrimusIes.Mode.SPLIT);
        split.initKey(kp.getPublic());
        // SPLIT mode must refuse chunked file encryption with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> split.encryptChunkingFile(src, dir.resolve("no").toString()));
        for (PrimusIes.Mode m : new PrimusIes.Mode[] {PrimusIes.Mode.XML, PrimusIes.Mode.DER}) {
            PrimusIes ce = new PrimusIes(m);
            ce.setCurve(((ECPublicKey) kp.getPublic()).getParams());
            // Chunked files are tested for XML and DER only, and both sides call initCipher with
            // the same AES/GCM transformation; the decrypting side sets no curve.
            ce.initCipher("AES/GCM/NoPadding");
            ce.initKey(kp.getPublic());
            ce.encryptChunkingFile(src, dir.resolve("chunks").toString());
            PrimusIes cd = new PrimusIes(m);
            cd.initCipher("AES/GCM/NoPadding");
            cd.initKeys(kp);
            cd.decryptChunkingFile(dir.resolve("chunks").toString(), dir.resolve("unchunked").toString());
            assertArrayEquals(data, Files.readAllBytes(dir.resolve("unchunked")), m + " chunks");
        }
    }
    /**
     * A Bouncy Castle provider instance passed to getInstance directly, plus secp256k1 parameters
     * for the software BIP32 and address code.
     */
    private static final Provider BC = new BouncyCastleProvider();
    private static final ECNamedCurveParameterSpec K1 = ECNamedCurveTable.getParameterSpec("secp256k1");

    private static byte[] hmac512(byte[] key, byte[] data) throws Exception {
        Mac m = Mac.getInstance("HmacSHA512");
        m.init(new SecretKeySpec(key, "HmacSHA512"));
        return m.doFinal(data);
    }

    /** BIP32 private derivation in software: returns {k, chain code} as BigInteger and bytes. */
    private static Object[] bip32(byte[] seed, int... path) throws Exception {
        // Master key: HMAC-SHA512 of the seed keyed with "Bitcoin seed"; the left 32 bytes are the
        // private key k and the right 32 bytes the chain code c.
        byte[] i = hmac512("Bitcoin seed".getBytes(), seed);
        BigInteger k = new BigInteger(1, Arrays.copyOf(i, 32));
        byte[] c = Arrays.copyOfRange(i, 32, 64);
        for (int idx : path) {
            ByteBuffer d = ByteBuffer.allocate(37);
            // A negative idx has bit 31 set and is hardened (44' is 0x8000002C): the data is 0x00
            // plus the 32-byte private key, otherwise the 33-byte compressed public point. Either
            // way 33 bytes plus the 4-byte big-endian index fill the 37-byte buffer exactly.
            if (idx < 0) {
                d.put((byte) 0).put(BigIntegers.asUnsignedByteArray(32, k));
            } else {
                d.put(K1.getG().multiply(k).getEncoded(true));
            }
            i = hmac512(c, d.putInt(idx).array());
            // The child key is the left half read as an unsigned number, plus the parent k, mod
            // the curve order n; the right half becomes the next chain code.
            k = new BigInteger(1, Arrays.copyOf(i, 32)).add(k).mod(K1.getN());
            c = Arrays.copyOfRange(i, 32, 64);
        }
        return new Object[] {k, c};
    }

    private static ECPoint pub(BigInteger k) {
        // normalize makes the affine coordinates available; JCA ECPoint equality compares x and y,
        // so HSM public keys can be checked with assertEquals.
        org.bouncycastle.math.ec.ECPoint q = K1.getG().multiply(k).normalize();
        return new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
    }

    @Test
    void childKeysFollowBip32AndSign() throws Exception {
        byte[] seed = bytes(32, 11);
        // The currency is global, so it is cleared in finally; the master keeps BITCOIN, and the
        // address call below that names no currency relies on it.
        PrimusCryptoCurrencies.setCryptoCurrency(PrimusCryptoCurrencies.BITCOIN); // kept with the master
        try {
            ks.setKeyEntry("ckd-master", new PrimusSpecs.CkdSeedKey(seed, new ECGenParameterSpec("secp256k1")), null,
                    new java.security.cert.Certificate[] {new PrimusCertificate()});
        } finally {
            PrimusCryptoCurrencies.setCryptoCurrency(null);
        }
        PrivateKey master = (PrivateKey) ks.getKey("ckd-master", null);
        // 0x80000000 is a negative int, so 44 | h is index 44 hardened, matching 44' in the path
        // string; bip32 treats idx < 0 as hardened.
        int h = 0x80000000;
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", provider);
        g.initialize(new PrimusSpecs.CkdGenParameterSpec(master, "m/44'/0'/0'"));
        KeyPair account = g.generateKeyPair();
        BigInteger k = (BigInteger) bip32(seed, 44 | h, h, h)[0];
        assertEquals(pub(k), ((ECPublicKey) account.getPublic()).getW());

        g.initialize(new PrimusSpecs.CkdGenParameterSpec(master, 7));
        // An int argument derives one non-hardened child, here index 7, directly under the master;
        // software path bip32(seed, 7) must give the same point.
        assertEquals(pub((BigInteger) bip32(seed, 7)[0]), ((ECPublicKey) g.generateKeyPair().getPublic()).getW());

        // public derivation from the account's public key; a hardened step is refused
        g.initialize(new PrimusSpecs.CkdGenParameterSpec(account.getPublic(), 3));
        // Public derivation at index 3 from the account key must equal software private derivation
        // of m/44'/0'/0'/3, since a non-hardened step gives the same point either way.
        assertEquals(pub((BigInteger) bip32(seed, 44 | h, h, h, 3)[0]), ((ECPublicKey) g.generateKeyPair().getPublic()).getW());
        g.initialize(new PrimusSpecs.CkdGenParameterSpec(account.getPublic(), 3, true));
        // The true flag asks for a hardened step, which cannot be done from a public key, so
        // generateKeyPair must throw.
        assertThrows(RuntimeException.class, g::generateKeyPair);

        // soft rebuilds the account public key in Bouncy Castle from the software k, so the
        // signatures are checked against an independently derived key.
        PublicKey soft = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(pub(k),
                ((ECPublicKey) account.getPublic()).getParams()));
        // Both the generated account private key and a CkdDerivedPrivateKey naming the same path
        // must give signatures that verify under soft.
        for (PrivateKey signer : new PrivateKey[] {account.getPrivate(), new PrimusSpecs.CkdDerivedPrivateKey(master, "m/44'/0'/0'")}) {
            Signature s = Signature.getInstance("SHA256withECDSA", provider);
            s.initSign(signer);
            s.update(seed);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance("SHA256withECDSA", BC);
            v.initVerify(soft);
            v.update(seed);
            assertTrue(v.verify(sig));
        }

        // addresses along hardened chains derive from the private key; the currency named at import is used when none is
        assertEquals(btc(pub((BigInteger) bip32(seed, h, 1)[0])), new String(PrimusCryptoCurrencies.getCryptoCurrencyAddress(master, "m/0'/1")));
        assertEquals(btc(pub((BigInteger) bip32(seed, h, 1, 2 | h)[0])), new String(PrimusCryptoCurrencies.getCryptoCurrencyAddress(
                new PrimusSpecs.CkdDerivedPrivateKey(master, "m/0'/1/2'"), PrimusCryptoCurrencies.BITCOIN)));
        // ETHEREUM is named explicitly, and the result must match the Ethereum form even though
        // the master was imported under BITCOIN.
        assertEquals(eth(pub((BigInteger) bip32(seed, 44 | h, h, h, 0, 5)[0])), new String(PrimusCryptoCurrencies.getCryptoCurrencyAddress(
                master, "m/44'/0'/0'/0/5", PrimusCryptoCurrencies.ETHEREUM)));

        // an ed25519 master from SLIP-10 test vector 1's seed gives its m/0'/1' public key
        ks.setKeyEntry("ckd-ed", new PrimusSpecs.CkdSeedKey(Hex.decode("000102030405060708090a0b0c0d0e0f"), new ECGenParameterSpec("ed25519")),
                null, new java.security.cert.Certificate[] {new PrimusCertificate()});
        g.initialize(new PrimusSpecs.CkdGenParameterSpec((PrivateKey) ks.getKey("ckd-ed", null), "m/0'/1'"));
        PublicKey edChild = g.generateKeyPair().getPublic();
        String edHex = "1932a5270f335bed617d5b935c80aedb1a35bd9fc1e31acafd5372c30f5c1187";
        // getRaw gives the raw Ed25519 public key, compared as lowercase hex with the expected
        // value.
        assertEquals(edHex, Hex.toHexString(((PrimusSpecs.EdPublicKey) edChild).getRaw()));
        Signature es = Signature.getInstance("EdDSA", provider); // a child key named by its path signs as that child
        es.initSign(new PrimusSpecs.CkdDerivedPrivateKey((PrivateKey) ks.getKey("ckd-ed", null), "m/0'/1'"));
        es.update(seed);
        Signature ev = Signature.getInstance("Ed25519", BC);
        // The hex prefix joined to the raw key forms an X.509 encoding that Bouncy Castle's
        // Ed25519 KeyFactory accepts.
        ev.initVerify(KeyFactory.getInstance("Ed25519", BC).generatePublic(
                new java.security.spec.X509EncodedKeySpec(Hex.decode("302a300506032b6570032100" + edHex))));
        ev.update(seed);
        // underifyRS, given the child public key, turns the provider's DER-encoded EdDSA signature
        // into the form Bouncy Castle's Ed25519 verifier accepts.
        assertTrue(ev.verify(com.solrefen.primus.jce.encoding.DSAHelper.underifyRS(es.sign(), new java.security.Key[] {edChild})));
    }

    private static String base58(byte[] b) {
        String a = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        // Digits come from repeated division by 58 and are inserted at the front, so the most
        // significant digit ends first. An empty or all-zero input has no digits here.
        for (BigInteger x = new BigInteger(1, b); x.signum() > 0; x = x.divide(BigInteger.valueOf(58))) {
            sb.insert(0, a.charAt(x.mod(BigInteger.valueOf(58)).intValue()));
        }
        // BigInteger drops leading zero bytes, so each one is put back as a '1'; for {0, 1}, value
        // 1 gives "2" and the zero byte adds "1", giving "12".
        for (int i = 0; i < b.length && b[i] == 0; i++) {
            sb.insert(0, '1');
        }
        return sb.toString();
    }

    /** Bitcoin P2PKH address of a secp256k1 point, computed in software. */
    private static String btc(ECPoint w) throws Exception {
        org.bouncycastle.math.ec.ECPoint q = K1.getCurve().createPoint(w.getAffineX(), w.getAffineY());
        // Byte 0 of h160 stays 0 as the version byte, and RIPEMD-160 of SHA-256 of the compressed
        // point fills bytes 1 to 20.
        byte[] h160 = new byte[21];
        RIPEMD160Digest r = new RIPEMD160Digest();
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(q.getEncoded(true));
        r.update(sha, 0, 32);
        r.doFinal(h160, 1);
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        // digest resets the MessageDigest, so one instance computes double SHA-256; its first 4
        // bytes are the checksum, making a 25-byte payload for base58.
        byte[] check = d.digest(d.digest(h160));
        return base58(Arrays.concatenate(h160, Arrays.copyOf(check, 4)));
    }

    /** Ethereum address of a secp256k1 point, computed in software. */
    private static String eth(ECPoint w) {
        // The uncompressed encoding is 65 bytes with a one-byte prefix; dropping it leaves the
        // 64-byte x||y that gets hashed.
        byte[] xy = Arrays.copyOfRange(K1.getCurve().createPoint(w.getAffineX(), w.getAffineY()).getEncoded(false), 1, 65);
        // Keccak-256, not SHA3-256, whose padding differs; the last 20 bytes, index 12 to 31, are
        // the address, in lowercase hex with no checksum casing.
        KeccakDigest kd = new KeccakDigest(256);
        byte[] kh = new byte[32];
        kd.update(xy, 0, 64);
        kd.doFinal(kh, 0);
        return "0x" + Hex.toHexString(Arrays.copyOfRange(kh, 12, 32));
    }

    @Test
    void cryptoCurrencyAddressesMatchSoftware() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", provider);
        g.initialize(new ECGenParameterSpec("secp256k1"));
        // The key is generated while BITCOIN is the global currency and is stored with it, so the
        // second assertion, which names no currency, must give the Bitcoin address.
        PrimusCryptoCurrencies.setCryptoCurrency(PrimusCryptoCurrencies.BITCOIN); // kept with the key
        KeyPair kp;
        try {
            kp = g.generateKeyPair();
        } finally {
            PrimusCryptoCurrencies.setCryptoCurrency(null);
        }
        ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
        assertEquals(btc(w), new String(PrimusCryptoCurrencies.getCryptoCurrencyAddress(kp.getPrivate(), PrimusCryptoCurrencies.BITCOIN)));
        assertEquals(btc(w), new String(PrimusCryptoCurrencies.getCryptoCurrencyAddress(kp.getPrivate())));
        assertEquals(eth(w), new String(PrimusCryptoCurrencies.getCryptoCurrencyAddress(kp.getPrivate(), PrimusCryptoCurrencies.ETHEREUM)));
    }
    @Test
    void privateKeysWrapAsPkcs8AndUnwrapIntoWorkingKeys() throws Exception {
        byte[] kekRaw = bytes(32, 21);
        SecretKey kek = imported(kekRaw, "AES");
        Cipher jdk = Cipher.getInstance("AESWrapPad");
        // In UNWRAP_MODE with PRIVATE_KEY, the JDK decodes the unwrapped plaintext as PKCS#8, so
        // its success shows the HSM blobs hold a standard PKCS#8 encoding.
        jdk.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kekRaw, "AES"));
        for (String alg : new String[] {"RSA", "EC"}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
            g.initialize(alg.equals("RSA") ? 2048 : 256);
            KeyPair kp = g.generateKeyPair();
            byte[] blob = alg.equals("RSA") ? PrimusWrap.aesWrapPadRsa(kek, (java.security.interfaces.RSAPrivateKey) kp.getPrivate())
                    : PrimusWrap.aesWrapPadEc(kek, (java.security.interfaces.ECPrivateKey) kp.getPrivate());
            assertTrue(jdk.unwrap(blob, alg, Cipher.PRIVATE_KEY) instanceof PrivateKey);
            // The unwrapped key signs in the HSM and the JDK verifies with the original public
            // key, so it is the same private key that was wrapped.
            PrivateKey back = alg.equals("RSA") ? PrimusWrap.aesUnwrapPadRsa(kek, blob) : PrimusWrap.aesUnwrapPadEc(kek, blob);
            String sa = alg.equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
            Signature s = Signature.getInstance(sa, provider);
            s.initSign(back);
            s.update(kekRaw);
            Signature v = Signature.getInstance(sa);
            v.initVerify(kp.getPublic());
            v.update(kekRaw);
            assertTrue(v.verify(s.sign()), alg);
        }
    }
    @Test
    void eciesWithHsmKeysAndCryptoOnHsm(@TempDir Path dir) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair soft = g.generateKeyPair();
        ks.setKeyEntry("ies-key", soft.getPrivate(), null, new java.security.cert.Certificate[] {new PrimusCertificate()});
        // kp joins the software public key with the HSM's imported copy of the same private key.
        KeyPair kp = new KeyPair(soft.getPublic(), (PrivateKey) ks.getKey("ies-key", null));
        byte[] data = bytes(5000, 9);
        Path src = Files.write(dir.resolve("plain"), data);
        // what the HSM encrypts decrypts in software, and the reverse
        for (PrimusIes.Mode m : new PrimusIes.Mode[] {PrimusIes.Mode.XML, PrimusIes.Mode.DER}) {
            // true: the HSM encrypts and software decrypts with soft; false: software encrypts and
            // the HSM decrypts with kp's HSM key. So each direction crosses between HSM and
            // software.
            for (boolean onHsm : new boolean[] {true, false}) {
                PrimusIes e = new PrimusIes(m);
                e.setCurve(((ECPublicKey) kp.getPublic()).getParams());
                if (onHsm) {
                    e.setCryptoOnHsm(true);
                }
                e.initKey(kp.getPublic());
                // Each run overwrites enc and dec in the same temp directory, so only the current
                // pairing is checked.
                e.encryptFile(src.toString(), dir.resolve("enc").toString());
                PrimusIes d = new PrimusIes(m);
                if (!onHsm) {
                    d.setCryptoOnHsm(true);
                }
                d.initKeys(onHsm ? soft : kp);
                d.decryptFile(dir.resolve("enc").toString(), dir.resolve("dec").toString());
                assertArrayEquals(data, Files.readAllBytes(dir.resolve("dec")), m + " on HSM " + onHsm);
            }
        }
    }
    @Test
    void rsaRewrapsAndUnwrapPadSigns() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
        g.initialize(2048);
        KeyPair a = g.generateKeyPair(), b = g.generateKeyPair();
        byte[] keyRaw = bytes(32, 77);
        SecretKey key = imported(keyRaw, "AES");
        assertHolds(keyRaw, PrimusWrap.rsaUnwrapPkcs(b.getPrivate(),
                PrimusWrap.rsaRewrapPkcs(a.getPrivate(), b.getPublic(), PrimusWrap.rsaWrapPkcs(a.getPublic(), key))));
        assertHolds(keyRaw, PrimusWrap.rsaUnwrapOaep(b.getPrivate(),
                PrimusWrap.rsaRewrapOaep(a.getPrivate(), b.getPublic(), PrimusWrap.rsaWrapOaep(a.getPublic(), key))));

        SecretKey kek = imported(bytes(32, 5), "AES");
        byte[] msg = "sign me after unwrap".getBytes();
        byte[] rsaBlob = PrimusWrap.aesWrapPadRsa(kek, (java.security.interfaces.RSAPrivateKey) a.getPrivate());
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(a.getPublic());
        v.update(msg);
        // aesUnwrapPadRsaSign unwraps and signs in one call and returns the signature, which the
        // JDK checks with a's public key.
        assertTrue(v.verify(PrimusWrap.aesUnwrapPadRsaSign("SHA256withRSA", msg, kek, rsaBlob)));
        KeyPairGenerator eg = KeyPairGenerator.getInstance("EC", provider);
        eg.initialize(256);
        KeyPair ec = eg.generateKeyPair();
        byte[] ecBlob = PrimusWrap.aesWrapPadEc(kek, (java.security.interfaces.ECPrivateKey) ec.getPrivate());
        Signature ev = Signature.getInstance("SHA256withECDSA");
        ev.initVerify(ec.getPublic());
        ev.update(msg);
        // The same check for an EC private key under the same KEK.
        assertTrue(ev.verify(PrimusWrap.aesUnwrapPadEcSign("SHA256withECDSA", msg, kek, ecBlob)));
    }
    @Test
    void byokWrapsToJsonAndUnwrapsIntoTheHsm(@TempDir Path dir) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
        g.initialize(2048);
        KeyPair kek = com.solrefen.primus.jce.PrimusName.generateKeyPair(g, "byok-kek");
        // The RSA KEK is generated in the HSM under the name byok-kek; only its public DER is
        // written out, for byokWrap to read through setKekFile.
        Path pub = Files.write(dir.resolve("kek.der"), kek.getPublic().getEncoded());
        byte[] keyRaw = bytes(32, 99);
        com.solrefen.primus.jce.encoding.Byok w = new com.solrefen.primus.jce.encoding.Byok();
        w.setKekFile(pub.toString());
        w.setKekIdentifier("byok-kek");
        w.setOutputFile(dir.resolve("byok.json").toString());
        w.byokWrap(imported(keyRaw, "AES"));
        // Only a ciphertext field is checked here; byokUnwrap below shows the content is right.
        assertTrue(Files.readString(dir.resolve("byok.json")).contains("\"ciphertext\""));
        w.setOutputFile("/dev/full"); // a full disk: the write error is thrown, not swallowed
        assertThrows(java.io.IOException.class, () -> w.byokWrap(imported(keyRaw, "AES")));
        com.solrefen.primus.jce.encoding.Byok u = new com.solrefen.primus.jce.encoding.Byok();
        u.setInputFile(dir.resolve("byok.json").toString());
        u.setKeyName("byok-imported");
        // byokUnwrap reads the JSON and stores the unwrapped key under byok-imported, where the
        // keystore finds it.
        u.byokUnwrap();
        assertHolds(keyRaw, (SecretKey) ks.getKey("byok-imported", null));
    }
    @Test
    void tdeaWrapsUnwrapWithTheJdkAndBack() throws Exception {
        byte[] kekRaw = bytes(24, 31);
        // A 24-byte DESede KEK; the 32-byte AES key is four whole 8-byte DES blocks, so ECB with
        // no padding decrypts back exactly.
        byte[] keyRaw = bytes(32, 61);
        SecretKey kek = imported(kekRaw, "DESede");
        SecretKey key = imported(keyRaw, "AES");
        SecretKeySpec soft = new SecretKeySpec(kekRaw, "DESede");
        byte[] iv = bytes(8, 9);
        Cipher ecb = Cipher.getInstance("DESede/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, soft);
        byte[] ecbBlob = PrimusWrap.tdeaWrapEcb(kek, key);
        assertArrayEquals(keyRaw, ecb.doFinal(ecbBlob));
        Cipher pad = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // tdeaWrapPad must match CBC with PKCS5 padding and an all-zero IV; only then does the JDK
        // recover keyRaw.
        pad.init(Cipher.DECRYPT_MODE, soft, new javax.crypto.spec.IvParameterSpec(new byte[8]));
        byte[] padBlob = PrimusWrap.tdeaWrapPad(kek, key);
        assertArrayEquals(keyRaw, pad.doFinal(padBlob));
        // The unwrap calls take the target algorithm, here AES, so the result is an HSM AES key
        // that assertHolds can test.
        assertHolds(keyRaw, PrimusWrap.tdeaUnwrapEcb(kek, ecbBlob, "AES"));
        assertHolds(keyRaw, PrimusWrap.tdeaUnwrapPad(kek, padBlob, "AES"));
        assertHolds(keyRaw, PrimusWrap.tdeaUnwrap(kek, PrimusWrap.tdeaWrap(kek, key), "AES"));

        // a TDEA key wrapped with CBC and an IV comes back as a TDEA key that deciphers as the JDK's
        byte[] tdeaRaw = bytes(24, 71);
        Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
        cbc.init(Cipher.DECRYPT_MODE, soft, new javax.crypto.spec.IvParameterSpec(iv));
        // This time the wrapped key is a DESede key, wrapped in CBC with the caller's IV, so the
        // JDK needs that same IV to recover tdeaRaw.
        byte[] cbcBlob = PrimusWrap.tdeaWrapCbc(kek, imported(tdeaRaw, "DESede"), iv);
        assertArrayEquals(tdeaRaw, cbc.doFinal(cbcBlob));
        Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdeaRaw, "DESede"), new javax.crypto.spec.IvParameterSpec(iv));
        // assertHolds only tests AES keys, so the unwrapped TDEA key is checked by decrypting
        // ciphertext that the JDK made under tdeaRaw; the 32 bytes pad to 40.
        byte[] ct = jdk.doFinal(keyRaw);
        Cipher c = Cipher.getInstance("TDEA_CBC", provider);
        c.init(Cipher.DECRYPT_MODE, PrimusWrap.tdeaUnwrapCbc(kek, cbcBlob, iv), new javax.crypto.spec.IvParameterSpec(iv));
        assertArrayEquals(keyRaw, c.doFinal(ct));
    }

    private static void assertSigns(String alg, PrivateKey hsmKey, PublicKey pub) throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initSign(hsmKey);
        s.update(bytes(40, 1));
        Signature v = Signature.getInstance(alg, BC);
        // The public key is rebuilt in Bouncy Castle from its X.509 encoding: algorithms starting
        // with Ed map to its Ed25519 factory, the rest use the key's own name.
        v.initVerify(KeyFactory.getInstance(pub.getAlgorithm().startsWith("Ed") ? "Ed25519" : pub.getAlgorithm(), BC)
                .generatePublic(new java.security.spec.X509EncodedKeySpec(pub.getEncoded())));
        v.update(bytes(40, 1));
        byte[] sig = s.sign();
        // Both signing and verifying use the same bytes(40, 1), so the signature must verify for
        // the HSM key to match pub.
        assertTrue(v.verify(alg.startsWith("Ed") ? com.solrefen.primus.jce.encoding.DSAHelper.underifyRS(sig, new java.security.Key[] {pub}) : sig), alg); // EdDSA comes DER-encoded
    }

    @Test
    void edDsaAndPolymorphicPrivateKeysWrapAndUnwrap() throws Exception {
        byte[] kekRaw = bytes(32, 51);
        SecretKey kek = imported(kekRaw, "AES");
        Cipher jdk = Cipher.getInstance("AESWrapPad");
        jdk.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kekRaw, "AES"));

        KeyPairGenerator dg = KeyPairGenerator.getInstance("DSA", provider);
        dg.initialize(2048);
        KeyPair dsa = dg.generateKeyPair();
        byte[] dsaBlob = PrimusWrap.aesWrapPadDsa(kek, (java.security.interfaces.DSAPrivateKey) dsa.getPrivate());
        // The JDK accepting the unwrapped DSA key shows the blob holds PKCS#8, as for RSA and EC.
        assertTrue(jdk.unwrap(dsaBlob, "DSA", Cipher.PRIVATE_KEY) instanceof PrivateKey);
        assertSigns("SHA256withDSA", PrimusWrap.aesUnwrapPadDsa(kek, dsaBlob), dsa.getPublic());

        KeyPairGenerator eg = KeyPairGenerator.getInstance("EC", provider);
        eg.initialize(new ECGenParameterSpec("ed25519"));
        KeyPair ed = eg.generateKeyPair();
        byte[] edBlob = PrimusWrap.aesWrapPadEd(kek, (PrimusSpecs.EdPrivateKey) ed.getPrivate());
        assertSigns("Ed25519", PrimusWrap.aesUnwrapPadEd(kek, edBlob), ed.getPublic());

        eg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = eg.generateKeyPair();
        // every key the polymorphic unwrap returns is the wrapped one (Ed CKD types take Ed material only)
        for (Object[] t : new Object[][] {{ec, "SHA256withECDSA"}, {dsa, "SHA256withDSA"}, {ed, "Ed25519"}}) {
            KeyPair kp = (KeyPair) t[0];
            // The polymorphic unwrap returns an array, and every entry must sign as the original
            // key; the check only needs one or more.
            PrivateKey[] found = PrimusWrap.aesUnwrapPadPolymorphic(kek, PrimusWrap.aesWrapPadPolymorphic(kek, kp.getPrivate()));
            assertTrue(found.length > 0);
            for (PrivateKey k : found) {
                assertSigns((String) t[1], k, kp.getPublic());
            }
        }
        // Under a KEK that did not wrap the blob, the polymorphic unwrap returns an empty array
        // rather than throwing.
        assertEquals(0, PrimusWrap.aesUnwrapPadPolymorphic(imported(bytes(32, 52), "AES"), edBlob).length);
    }
}
