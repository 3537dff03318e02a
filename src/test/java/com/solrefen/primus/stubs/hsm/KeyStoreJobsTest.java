/*
 * Tests the provider's KeyStore types, key and parameter generators and key factories against one
 * HSM that LoggedIn starts for the whole class and stops afterwards. All tests share that session
 * and its object names, so each test uses its own alias prefix (list-, get-, set-, dup-, imp-,
 * gen-, sec-, tls-, exp-, ow-) to avoid DuplicateEntryException from another test's objects. Keys
 * are made either named through PrimusName or unnamed through plain generator calls. They are then
 * read back through KeyStore views, PrimusPrimitives and KeyFactory and checked against software
 * results from the JDK and BouncyCastle. selfSigned supplies the certificates that key entries
 * need, and main runs as a child JVM for a real TLS 1.2 handshake.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusKeyStore;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusPrimitives;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.spi.PrimusCacheKeyStoreSpi;
import com.solrefen.primus.jce.spi0.DuplicateEntryException;
import com.solrefen.primus.jce.spi0.NotAllowedException;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.AlgorithmParameterGenerator;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.interfaces.RSAPrivateCrtKey;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Keystore and key generation jobs against the stand-in. */
class KeyStoreJobsTest {

    static {
        // Set in a static initializer so the value is in place before start creates the provider;
        // the child JVM in the key-manager test gets the same value through a -D argument.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    /**
     * Shared by every test; its port is also handed to the child JVM as args[0].
     */
    private static HsmStandIn hsm;
    /**
     * Passed explicitly to each getInstance that must reach the HSM; lookups without it resolve to
     * the default JDK providers, which is how the software counterparts are obtained.
     */
    private static Provider p;

    /**
     * Runs once per class, so keys created by one test stay visible in the alias listings of the
     * others.
     */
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
     * Each call loads a new keystore with load(null), so an assertion made after a write sees a
     * newly loaded view rather than state kept in the instance that did the write.
     */
    private static KeyStore ks() throws Exception {
        KeyStore ks = KeyStore.getInstance("Primus", p);
        ks.load(null);
        return ks;
    }

    /**
     * Named 2048-bit RSA pair; a null pw gives a key that the later getKey(alias, null) calls can
     * open without a password.
     */
    private static KeyPair rsa(String name, char[] pw) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
        g.initialize(2048);
        return PrimusName.generateKeyPair(g, name, pw);
    }

    /** A self-signed X.509 certificate for the key pair, signed in software (bcprov only). */
    static X509Certificate selfSigned(KeyPair kp, String sigAlg) throws Exception {
        // The to-be-signed structure is assembled field by field with BouncyCastle's ASN.1
        // classes; issuer and subject are the same name, which makes the certificate self-signed.
        V3TBSCertificateGenerator t = new V3TBSCertificateGenerator();
        X500Name dn = new X500Name("CN=stand-in test");
        // Only two identifiers are possible: any sigAlg ending in "RSA" gets
        // sha256WithRSAEncryption with NULL parameters, anything else gets ecdsa-with-SHA256; for
        // example "SHA256withECDSA" ends in "ECDSA", so it takes the EC branch.
        AlgorithmIdentifier ai = sigAlg.endsWith("RSA")
                ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        // A serial taken from nanoTime keeps the certificates made during one run apart.
        t.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        t.setIssuer(dn);
        t.setSubject(dn);
        // Validity starts 60,000 ms (one minute) in the past so the certificate is already valid
        // when checked right away, and ends 86,400,000 ms (one day) ahead.
        t.setStartDate(new Time(new Date(System.currentTimeMillis() - 60_000)));
        t.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        // The same AlgorithmIdentifier is placed in the TBS part and as the outer
        // signatureAlgorithm, since X.509 requires the two to match.
        t.setSignature(ai);
        t.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        byte[] tbs = t.generateTBSCertificate().getEncoded();
        // A private key with no encoding is treated as held by the HSM and signed through p; a key
        // with an encoding is signed by whichever default provider accepts it.
        Signature s = kp.getPrivate().getEncoded() == null ? Signature.getInstance(sigAlg, p) : Signature.getInstance(sigAlg);
        s.initSign(kp.getPrivate());
        s.update(tbs);
        // An X.509 certificate is the SEQUENCE of tbsCertificate, signatureAlgorithm and
        // signatureValue, in this order.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(t.generateTBSCertificate());
        v.add(ai);
        v.add(new DERBitString(s.sign()));
        // Parsing with the JDK CertificateFactory yields a standard X509Certificate, whose equals
        // compares encodings, as the assertEquals checks on certificates rely on.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(new DERSequence(v).getEncoded()));
    }

    @Test
    void listAliases() throws Exception {
        rsa("list-rsa", null);
        PrimusName.generateKey(KeyGenerator.getInstance("AES", p), "list-aes");
        KeyPairGenerator eph = KeyPairGenerator.getInstance("RSA", p);
        eph.initialize(2048);
        // Generated without a name, so it must not show up among the aliases.
        eph.generateKeyPair(); // ephemeral: not listed
        KeyStore ks = ks();
        List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.containsAll(List.of("list-rsa", "list-aes")), aliases.toString());
        // size() must agree with the number of aliases the enumeration returned.
        assertEquals(aliases.size(), ks.size());
        assertTrue(aliases.stream().noneMatch(a -> a.startsWith("ephemeral-")), aliases.toString());
        assertTrue(ks.isKeyEntry("list-rsa"));
        assertFalse(ks.isCertificateEntry("list-rsa"));
        assertFalse(ks.containsAlias("no-such-alias"));
        // The property is set only inside try/finally so that other tests keep the default lookup;
        // getKey is called twice so that a repeated lookup is also checked.
        System.setProperty("com.solrefen.primus.jce.useIndirectAliasInfos", "true");
        try {
            KeyStore indirect = ks(); // alias infos read from the cached enumeration
            assertNotNull(indirect.getKey("list-rsa", null));
            assertNotNull(indirect.getKey("list-rsa", null));
        } finally {
            System.clearProperty("com.solrefen.primus.jce.useIndirectAliasInfos");
        }

        // aliases(3) yields detailed Entry3 records; the named RSA pair is two HSM objects, so it
        // has two types, and its first object must carry a positive time and two flags.
        PrimusKeyStore.Entry3 x = Collections.list(new PrimusKeyStore().aliases(3)).stream().map(PrimusKeyStore.Entry3.class::cast)
                .filter(e -> e.name().equals("list-rsa")).findFirst().orElseThrow();
        assertEquals(2, x.types().length, x.toString()); // private and public
        assertTrue(x.times()[0][0] > 0 && x.flags()[0].length == 2, x + " " + x.timesAsString());
    }

    @Test
    void getKeysAndCertificatesByAlias() throws Exception {
        // The pair gets a key password, so getKey below must be given "key-pw".
        KeyPair kp = rsa("get-rsa", "key-pw".toCharArray());
        PrimusName.generateKey(KeyGenerator.getInstance("AES", p), "get-aes");
        KeyStore ks = ks();
        assertEquals("RSA", assertInstanceOf(PrivateKey.class, ks.getKey("get-rsa", "key-pw".toCharArray())).getAlgorithm());
        assertInstanceOf(PrivateKey.class, PrimusPrimitives.getPrivateKey("get-rsa", "key-pw".toCharArray()));
        assertEquals("AES", PrimusPrimitives.getSecretKey("get-aes").getAlgorithm());
        // An unknown alias gives null rather than an exception, both from the keystore and from
        // PrimusPrimitives, while a wrong password throws UnrecoverableKeyException.
        assertNull(ks.getKey("no-such-alias", null));
        assertNull(PrimusPrimitives.getPrivateKey("no-such-alias"));
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("get-rsa", "wrong-pw".toCharArray()));
        PrimusCacheKeyStoreSpi cached = new PrimusCacheKeyStoreSpi("PrimusCaching"); // a cached key still needs its password
        // The engine methods are called directly, without the KeyStore wrapper, to check the
        // password on the cached key.
        assertNotNull(cached.engineGetKey("get-rsa", "key-pw".toCharArray()));
        assertThrows(UnrecoverableKeyException.class, () -> cached.engineGetKey("get-rsa", "wrong-pw".toCharArray()));

        // Before persistCertificate, the key entry has no certificate, so getCertificate returns
        // null.
        assertNull(ks.getCertificate("get-rsa"));
        assertNull(ks.getCertificate("no-such-alias"));
        X509Certificate cert = selfSigned(kp, "SHA256withRSA");
        PrimusName.persistCertificate(cert, "get-rsa");
        // Once the certificate is stored under the key's alias, a newly loaded keystore returns
        // it, and the chain holds just that one certificate.
        assertEquals(cert, ks().getCertificate("get-rsa"));
        assertArrayEquals(new Certificate[] {cert}, ks().getCertificateChain("get-rsa"));
        // The public key read from the HSM must encode exactly as the one returned at generation.
        assertArrayEquals(kp.getPublic().getEncoded(), PrimusPrimitives.getPublicKey("get-rsa").getEncoded());
        PrimusName.deleteObjects("get-rsa"); // key and certificate; SunX509 below can't take a second password
        assertFalse(ks().containsAlias("get-rsa"));
    }

    @Test
    void persistRenameAndDelete() throws Exception {
        KeyStore ks = ks();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair(); // ephemeral, then stored under a name
        X509Certificate cert = selfSigned(kp, "SHA256withECDSA");
        // Stores the unnamed EC private key under "set-ec" with password "pw" and a chain of one
        // certificate; both must come back from a newly loaded keystore.
        ks.setKeyEntry("set-ec", kp.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        assertTrue(ks().isKeyEntry("set-ec"));
        assertEquals(cert, ks().getCertificate("set-ec"));
        assertNotNull(ks().getKey("set-ec", "pw".toCharArray()));

        // A certificate-only entry under a second alias, reusing the same certificate.
        ks.setCertificateEntry("set-cert", cert);
        assertTrue(ks().isCertificateEntry("set-cert"));

        // Renames with the old password "pw" and a null new password, so getKey on "set-ec2"
        // succeeds without one; the certificate moves with the key.
        PrimusName.renameKey("set-ec", "pw".toCharArray(), "set-ec2", null);
        assertFalse(ks().containsAlias("set-ec"));
        assertNotNull(ks().getKey("set-ec2", null));
        assertEquals(cert, ks().getCertificate("set-ec2"));

        ks().deleteEntry("set-ec2");
        assertFalse(ks().containsAlias("set-ec2"));
        PrimusName.deleteObjects("set-cert");
        assertFalse(ks().containsAlias("set-cert"));
        // Deleting an unknown alias throws KeyStoreException rather than doing nothing.
        assertThrows(KeyStoreException.class, () -> ks().deleteEntry("no-such-alias"));
    }

    @Test
    void duplicateNameIsRefused() throws Exception {
        rsa("dup-rsa", null);
        // A second object under an existing name is refused for key pairs and secret keys, and a
        // rename onto an existing name is refused as well.
        assertThrows(DuplicateEntryException.class, () -> rsa("dup-rsa", null));
        KeyGenerator kg = KeyGenerator.getInstance("AES", p);
        PrimusName.generateKey(kg, "dup-aes");
        assertThrows(DuplicateEntryException.class, () -> PrimusName.generateKey(kg, "dup-aes"));
        rsa("dup-rsa2", null);
        assertThrows(DuplicateEntryException.class, () -> PrimusName.renameKey("dup-rsa2", null, "dup-rsa", null));
    }

    @Test
    void importSoftwareKeys() throws Exception {
        KeyStore ks = ks();
        // No provider argument: a JDK software pair, imported into the HSM by setKeyEntry with a
        // null password.
        KeyPairGenerator rg = KeyPairGenerator.getInstance("RSA");
        rg.initialize(2048);
        KeyPair rsa = rg.generateKeyPair();
        ks.setKeyEntry("imp-rsa", rsa.getPrivate(), null, new Certificate[] {selfSigned(rsa, "SHA256withRSA")});
        // Signing through the HSM with the imported key and verifying in software with the
        // original public key shows the imported private key is the same key.
        Signature s = Signature.getInstance("SHA256withRSA", p);
        s.initSign((PrivateKey) ks().getKey("imp-rsa", null));
        s.update(new byte[] {7});
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(rsa.getPublic());
        v.update(new byte[] {7});
        assertTrue(v.verify(s.sign()));

        KeyPairGenerator eg = KeyPairGenerator.getInstance("EC");
        eg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = eg.generateKeyPair();
        ks.setKeyEntry("imp-ec", ec.getPrivate(), null, new Certificate[] {selfSigned(ec, "SHA256withECDSA")});
        assertEquals("EC", ks().getKey("imp-ec", null).getAlgorithm());

        // Imports a 32-byte (AES-256) secret key with no password and no chain.
        ks.setKeyEntry("imp-aes", new SecretKeySpec(new byte[32], "AES"), null, null);
        assertEquals("AES", ks().getKey("imp-aes", null).getAlgorithm());

        // translateKey converts the software private key for the provider, and generatePrivate
        // builds one from the CRT spec that the JDK factory extracted.
        KeyFactory kf = KeyFactory.getInstance("RSA", p);
        assertEquals("RSA", kf.translateKey(rsa.getPrivate()).getAlgorithm());
        RSAPrivateCrtKeySpec spec = KeyFactory.getInstance("RSA").getKeySpec(rsa.getPrivate(), RSAPrivateCrtKeySpec.class);
        assertEquals("RSA", kf.generatePrivate(spec).getAlgorithm());
        RSAPublicKey hsmPub = (RSAPublicKey) rsa("imp-gen", null).getPublic();
        // getKeySpec on an HSM public key must give the modulus held by the key itself.
        assertEquals(hsmPub.getModulus(), kf.getKeySpec(hsmPub, RSAPublicKeySpec.class).getModulus());
    }

    @Test
    void generateKeyPairsOfEveryKind() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", p);
        // Exponent 3 is asked for explicitly; the same generator is then set back to F4 (65537) to
        // check that re-initializing takes effect for unnamed generation too.
        rsa.initialize(new RSAKeyGenParameterSpec(2048, BigInteger.valueOf(3)));
        assertEquals(BigInteger.valueOf(3), ((RSAPublicKey) PrimusName.generateKeyPair(rsa, "gen-rsa3").getPublic()).getPublicExponent());
        rsa.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)); // the default exponent again
        assertEquals(RSAKeyGenParameterSpec.F4, ((RSAPublicKey) rsa.generateKeyPair().getPublic()).getPublicExponent());
        // Each curve is generated under a name that must then be listed as a key entry.
        for (String curve : new String[] {"secp256r1", "secp384r1", "secp521r1", "secp256k1", "brainpoolP256r1"}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
            g.initialize(new ECGenParameterSpec(curve));
            KeyPair kp = PrimusName.generateKeyPair(g, "gen-" + curve);
            assertInstanceOf(ECPublicKey.class, kp.getPublic(), curve);
            assertTrue(ks().isKeyEntry("gen-" + curve), curve);
        }
        // Edwards and Montgomery curves are also requested through the "EC" generator; names
        // starting with "x" are parsed by XDH and the rest by EdDSA, so "x448" goes to XDH and
        // "ed448" to EdDSA.
        for (String curve : new String[] {"ed25519", "ed448", "x25519", "x448"}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
            g.initialize(new ECGenParameterSpec(curve));
            KeyPair named = PrimusName.generateKeyPair(g, "gen-" + curve);
            assertNotNull(KeyFactory.getInstance(curve.startsWith("x") ? "XDH" : "EdDSA") // the JDK reads the key back
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(named.getPublic().getEncoded())), curve);
            // After a named generation, the same generator must still produce unnamed pairs.
            assertNotNull(g.generateKeyPair().getPrivate(), curve); // ephemeral
        }
        assertNotNull(ks().getKey("gen-ed25519", null));

        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA", p);
        apg.init(2048);
        // The HSM generates 2048-bit DSA domain parameters, which the named key pair then uses.
        DSAParameterSpec dsaParams = apg.generateParameters().getParameterSpec(DSAParameterSpec.class);
        assertEquals(2048, dsaParams.getP().bitLength());
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", p);
        dsa.initialize(dsaParams);
        DSAPublicKey y = (DSAPublicKey) PrimusName.generateKeyPair(dsa, "gen-dsa").getPublic();
        // For y = g^x mod p with g of order q, y^q mod p equals 1, so this checks that y lies in
        // the subgroup set by the supplied parameters.
        assertEquals(BigInteger.ONE, y.getY().modPow(dsaParams.getQ(), dsaParams.getP()));
        KeyPairGenerator dsa2 = KeyPairGenerator.getInstance("DSA", p);
        // Initializing with a size alone lets the generator pick its own parameters; only the
        // length of p is checked.
        dsa2.initialize(1024);
        assertEquals(1024, ((DSAPublicKey) dsa2.generateKeyPair().getPublic()).getParams().getP().bitLength());

        AlgorithmParameterGenerator dhg = AlgorithmParameterGenerator.getInstance("DH", p);
        dhg.init(2048);
        DHParameterSpec dhParams = dhg.generateParameters().getParameterSpec(DHParameterSpec.class);
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH", p);
        dh.initialize(dhParams);
        DHPublicKey dy = (DHPublicKey) PrimusName.generateKeyPair(dh, "gen-dh").getPublic();
        // The DH public key must carry the same prime p that was supplied.
        assertEquals(dhParams.getP(), dy.getParams().getP());
        KeyPairGenerator dh2 = KeyPairGenerator.getInstance("DH", p);
        dh2.initialize(1024);
        assertEquals(1024, ((DHPublicKey) dh2.generateKeyPair().getPublic()).getParams().getP().bitLength());
    }

    @Test
    void generateSecretKeys() throws Exception {
        // Each AES size gets its own name, for example "sec-aes192" for 192 bits.
        for (int bits : new int[] {128, 192, 256}) {
            KeyGenerator g = KeyGenerator.getInstance("AES", p);
            g.init(bits);
            PrimusName.generateKey(g, "sec-aes" + bits);
        }
        for (String alg : new String[] {"Camellia", "TDEA", "ChaCha20", "HMACSHA256"}) {
            // These generators use their default sizes, since init is never called.
            assertNotNull(PrimusName.generateKey(KeyGenerator.getInstance(alg, p), "sec-" + alg), alg);
            assertTrue(ks().isKeyEntry("sec-" + alg), alg);
        }
        assertEquals("AES", ks().getKey("sec-aes192", null).getAlgorithm());
    }

    @Test
    void keyAndTrustManagersFromTheHsm() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        X509Certificate cert = selfSigned(kp, "SHA256withECDSA");
        // The EC key with its self-signed chain becomes the entry "tls-ec", stored without a
        // password.
        ks().setKeyEntry("tls-ec", kp.getPrivate(), null, new Certificate[] {cert});
        // "tls-bare" has a key and a public key but no certificate from selfSigned, so the
        // key-manager view below must leave it out.
        PrimusName.persistPublicKey(PrimusName.generateKeyPair(g, "tls-bare").getPublic(), "tls-bare"); // simplified cert

        // The trust-manager view offers stored certificates as trust anchors; the self-signed
        // certificate is its own anchor, so a chain of just that certificate passes
        // checkServerTrusted.
        KeyStore trust = KeyStore.getInstance("PrimusTrustManager", p);
        trust.load(null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        assertTrue(List.of(tm.getAcceptedIssuers()).contains(cert));
        tm.checkServerTrusted(new X509Certificate[] {cert}, "ECDHE_ECDSA");

        KeyStore keys = KeyStore.getInstance("PrimusKeyManager", p);
        keys.load(null);
        assertTrue(keys.containsAlias("tls-ec"));
        assertFalse(keys.containsAlias("tls-bare"));
        // SunX509 takes one password for all entries; the empty array matches the null password
        // "tls-ec" was stored with.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, new char[0]);
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
        assertArrayEquals(new X509Certificate[] {cert}, km.getCertificateChain("tls-ec"));
        assertNotNull(km.getPrivateKey("tls-ec"));

        // a TLS 1.2 handshake with the HSM's EC key, as a user runs it (README): in a child JVM, since
        // the provider put first would also serve this JVM's stand-in its own JDK crypto
        Process proc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dcom.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds=-1",
                KeyStoreJobsTest.class.getName(), String.valueOf(hsm.getPort())).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child can't block on a full pipe; since stderr
        // is merged, any stack trace shows up in the assertion message.
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, proc.waitFor(), out);
        // main prints the negotiated protocol and the byte the server echoed back.
        assertTrue(out.contains("TLSv1.2 echo 42"), out);
    }

    /** The child JVM of the key-manager test: provider first, global login, TLS 1.2 server and client. */
    public static void main(String[] args) throws Exception {
        // Puts the provider first, so the getInstance calls below without a provider argument
        // resolve to it.
        PrimusProvider.installProvider(true);
        // With thread-local configuration off, the host, port and login set here apply to all
        // threads, including the server's accept thread.
        PrimusConfiguration.setUseThreadLocalHsmConfiguration(false);
        // args[0] is the port of the parent's HSM; user and password are the parent's.
        PrimusConfiguration.setHsmHostAndPortAndUser("127.0.0.1", Integer.parseInt(args[0]), "dave");
        PrimusLogin.login("dave", "dave-setup-pw".toCharArray());
        KeyStore keys = KeyStore.getInstance("PrimusKeyManager");
        keys.load(null);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, new char[0]);
        KeyStore trust = KeyStore.getInstance("PrimusTrustManager");
        trust.load(null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 picks a free port, the backlog is 1, and both sockets are on loopback;
        // try-with-resources closes both.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket(server.getInetAddress(), server.getLocalPort())) {
            // Allowing only an ECDHE_ECDSA suite means the handshake needs an EC key and
            // certificate from the key-manager view.
            client.setEnabledCipherSuites(new String[] {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"});
            // The server side runs on its own thread because the handshake needs both ends at
            // once; it echoes one byte and prints any exception into the merged output.
            new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            client.getOutputStream().write(42);
            // Reading the echo needs the handshake done; the expected output is "TLSv1.2 echo 42".
            System.out.println(client.getSession().getProtocol() + " echo " + client.getInputStream().read());
        }
        // Runs after the try has closed both sockets.
        PrimusLogin.logout();
    }

    @Test
    void exportKeyMaterialWhereTheFlagsAllow() throws Exception {
        // These flags apply to keys created while they are set, making them extractable and not
        // sensitive; the finally clears them so later tests get the default flags.
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, false);
        KeyPair rsa;
        KeyPair ec;
        SecretKey aes;
        // Software RSA and AES material made outside the try, kept for comparison with what is
        // exported after import.
        KeyPairGenerator rg = KeyPairGenerator.getInstance("RSA");
        rg.initialize(2048);
        KeyPair rsaSoft = rg.generateKeyPair();
        byte[] aesSoft = new byte[16];
        try {
            rsa = rsa("exp-rsa", "pw".toCharArray());
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
            g.initialize(new ECGenParameterSpec("secp256r1"));
            ec = PrimusName.generateKeyPair(g, "exp-ec");
            aes = PrimusName.generateKey(KeyGenerator.getInstance("AES", p), "exp-aes");
            for (String alg : new String[] {"Camellia", "TDEA", "DDEA", "ChaCha20", "HMACSHA256"}) {
                PrimusName.generateKey(KeyGenerator.getInstance(alg, p), "exp-" + alg);
            }
            KeyPairGenerator eg = KeyPairGenerator.getInstance("EC", p);
            eg.initialize(new ECGenParameterSpec("ed25519"));
            PrimusName.generateKeyPair(eg, "exp-ed");
            KeyPair set = g.generateKeyPair(); // ephemeral, then renamed by setKeyEntry
            ks().setKeyEntry("exp-set-ec", set.getPrivate(), null, new Certificate[] {selfSigned(set, "SHA256withECDSA")});
            ks().setKeyEntry("exp-imp-rsa", rsaSoft.getPrivate(), null, new Certificate[] {selfSigned(rsaSoft, "SHA256withRSA")});
            ks().setKeyEntry("exp-imp-aes", new SecretKeySpec(aesSoft, "AES"), null, null);
        } finally {
            PrimusKeyAttributes.clearKeyAccessFlags();
        }
        // This keystore type returns key material as software keys where the flags allow it.
        KeyStore ie = KeyStore.getInstance("PrimusImportExport", p);
        ie.load(null);
        // The suffixes map to names created above, for example "ed" to "exp-ed" and "set-ec" to
        // "exp-set-ec".
        for (String alg : new String[] {"Camellia", "TDEA", "DDEA", "ChaCha20", "HMACSHA256", "ed", "set-ec"}) {
            assertNotNull(ie.getKey("exp-" + alg, null), alg);
        }
        // Keys imported from software must export with their original private exponent and bytes.
        assertEquals(((RSAPrivateCrtKey) rsaSoft.getPrivate()).getPrivateExponent(),
                ((RSAPrivateCrtKey) ie.getKey("exp-imp-rsa", null)).getPrivateExponent());
        assertArrayEquals(aesSoft, ie.getKey("exp-imp-aes", null).getEncoded());
        // The exported HSM RSA key is a CRT key with the generated modulus, and
        // KeyFactory.getKeySpec on the HSM handle gives the same private exponent.
        RSAPrivateCrtKey rsaSw = assertInstanceOf(RSAPrivateCrtKey.class, ie.getKey("exp-rsa", "pw".toCharArray()));
        assertEquals(((RSAPublicKey) rsa.getPublic()).getModulus(), rsaSw.getModulus());
        RSAPrivateCrtKeySpec rs = KeyFactory.getInstance("RSA", p).getKeySpec(rsa.getPrivate(), RSAPrivateCrtKeySpec.class);
        assertEquals(rsaSw.getPrivateExponent(), rs.getPrivateExponent());

        KeyFactory ecf = KeyFactory.getInstance("EC", p);
        // The EC scalar exported through ECPrivateKeySpec is rebuilt by the JDK and must sign data
        // that verifies with the HSM public key; the PKCS#8 route must give the same scalar.
        PrivateKey ecSw = KeyFactory.getInstance("EC").generatePrivate(ecf.getKeySpec(ec.getPrivate(), ECPrivateKeySpec.class));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(ecSw);
        s.update(new byte[] {1, 2});
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(ec.getPublic());
        v.update(new byte[] {1, 2});
        assertTrue(v.verify(s.sign()));
        PKCS8EncodedKeySpec p8 = ecf.getKeySpec(ec.getPrivate(), PKCS8EncodedKeySpec.class);
        assertEquals(((java.security.interfaces.ECPrivateKey) ecSw).getS(),
                ((java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(p8)).getS());

        // Translating the HSM AES key yields a SecretKeySpec; a 16-byte block is exactly one block
        // for ECB without padding, so HSM encryption followed by software decryption must return
        // it.
        SecretKey aesSw = assertInstanceOf(SecretKeySpec.class, KeyFactory.getInstance("AES", p).translateKey(aes));
        Cipher enc = Cipher.getInstance("AES/ECB/NoPadding", p);
        enc.init(Cipher.ENCRYPT_MODE, aes);
        Cipher dec = Cipher.getInstance("AES/ECB/NoPadding");
        dec.init(Cipher.DECRYPT_MODE, aesSw);
        assertArrayEquals(new byte[16], dec.doFinal(enc.doFinal(new byte[16])));
        assertArrayEquals(aesSw.getEncoded(), ie.getKey("exp-aes", null).getEncoded());
    }

    @Test
    void exportRefusedForASensitiveKey() throws Exception {
        // Generated while no access flags are set.
        KeyPair kp = rsa("exp-locked", null); // default flags: sensitive, not extractable
        KeyStore ie = KeyStore.getInstance("PrimusImportExport", p);
        ie.load(null);
        assertThrows(NotAllowedException.class, () -> ie.getKey("exp-locked", null));
        // The refusal holds on both export routes: the export keystore and KeyFactory.getKeySpec.
        assertThrows(NotAllowedException.class,
                () -> KeyFactory.getInstance("RSA", p).getKeySpec(kp.getPrivate(), RSAPrivateCrtKeySpec.class));
    }

    @Test
    void overwritingKeyStoreReplacesAnEntry() throws Exception {
        rsa("ow-key", null);
        SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
        // The plain keystore refuses to replace an existing name, while the overwriting type
        // replaces the RSA pair with an AES key under the same alias, so no certificate is left
        // there.
        assertThrows(DuplicateEntryException.class, () -> ks().setKeyEntry("ow-key", aes, null, null));
        KeyStore ow = KeyStore.getInstance("PrimusOverwriting", p);
        ow.load(null);
        ow.setKeyEntry("ow-key", aes, null, null);
        assertEquals("AES", ks().getKey("ow-key", null).getAlgorithm());
        assertNull(ks().getCertificate("ow-key"));
    }
}
