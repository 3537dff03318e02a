/*
 * Checks the provider's key and parameter classes against the JDK. Keys built from JDK-generated
 * material must encode in forms the JDK reads back or produces itself, convert to JDK key
 * interfaces, keep their parameters through Java serialization, and compare equal across two
 * reference types. Fresh key pairs come from the default JDK providers through generate, and
 * javaRoundTrip writes an object to bytes and reads a new instance back.
 */
package com.solrefen.primus.jce.object;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.spec.Curve25519PrivateKeyImpl;
import com.solrefen.primus.jce.spec.EdPrivateKeyImpl;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;
import com.solrefen.primus.jce.spec.SerializableECParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.junit.jupiter.api.Test;

class KeySpecsTest {

    /**
     * The cast is unchecked, so a wrong target type only fails where the caller uses the result.
     * An object that is not Serializable fails at writeObject with NotSerializableException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T javaRoundTrip(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    /**
     * An Integer parameter sets the key size, and any other non-null value must be an
     * AlgorithmParameterSpec. Null leaves the generator's defaults, as the Edwards and XEC calls
     * below use.
     */
    private static KeyPair generate(String algorithm, Object parameter) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        if (parameter instanceof Integer)
            generator.initialize((Integer) parameter);
        else if (parameter != null)
            generator.initialize((java.security.spec.AlgorithmParameterSpec) parameter);
        return generator.generateKeyPair();
    }

    @Test
    void dhAndDsaKeyObjectsEncodeAsX509ThatTheJdkReadsBack() throws Exception {
        // Only the public value and the group parameters of a JDK DH key go into
        // DHPublicKeyObject. Reading its encoding back through the JDK KeyFactory shows the X.509
        // form parses.
        DHPublicKey jdkDh = (DHPublicKey) generate("DH", 2048).getPublic();
        DHPublicKeyObject dh = new DHPublicKeyObject("dh1", jdkDh.getParams(), jdkDh.getY());
        DHPublicKey readDh = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(dh.getEncoded()));
        assertEquals(jdkDh.getY(), readDh.getY());
        assertEquals(jdkDh.getParams().getP(), readDh.getParams().getP());
        assertEquals(jdkDh.getParams().getG(), readDh.getParams().getG());

        DSAPublicKey jdkDsa = (DSAPublicKey) generate("DSA", 2048).getPublic();
        DSAPublicKeyObject dsa = new DSAPublicKeyObject("dsa1", jdkDsa.getParams(), jdkDsa.getY());
        // For DSA the encoding must match the JDK's byte for byte, not merely parse.
        assertArrayEquals(jdkDsa.getEncoded(), dsa.getEncoded());
    }

    @Test
    void edKeysConvertToJdkKeys() throws Exception {
        KeyPair ed448 = generate("Ed448", null);
        // The raw private bytes are taken from the JDK key and rebuilt into a provider key, whose
        // PKCS#8 encoding must equal the JDK's.
        byte[] raw448 = ((EdECPrivateKey) ed448.getPrivate()).getBytes().get();
        assertArrayEquals(ed448.getPrivate().getEncoded(), new EdPrivateKeyImpl(raw448).getAs(EdECPrivateKey.class).getEncoded());
        KeyPair x448 = generate("X448", null);
        // An X448 scalar passed to Curve25519PrivateKeyImpl must give the same encoding as the
        // JDK's X448 key.
        assertArrayEquals(x448.getPrivate().getEncoded(),
                new Curve25519PrivateKeyImpl(((XECPrivateKey) x448.getPrivate()).getScalar().get()).getEncoded());
        EdECPublicKey jdk;
        // Looping until the parity bit is set makes the conversion carry the x sign bit, which a
        // key with even x would not test.
        do { // an Ed25519 key whose x-parity bit is set
            jdk = (EdECPublicKey) generate("Ed25519", null).getPublic();
        } while (!jdk.getPoint().isXOdd());
        byte[] enc = jdk.getEncoded();
        // The last 32 bytes of the X.509 encoding are the raw point encoding, sign bit included.
        EdECPublicKey read = (EdECPublicKey) new EdPublicKeyImpl(Arrays.copyOfRange(enc, enc.length - 32, enc.length)).getAs(EdECPublicKey.class);
        assertEquals(jdk.getPoint().getY(), read.getPoint().getY());
        assertTrue(read.getPoint().isXOdd());
    }

    @Test
    void keyObjectsKeepTheirParametersThroughJavaSerialization() throws Exception {
        // Small numbers keep the check fast. The private value length of 160 is asserted
        // separately because it is an optional part of DHParameterSpec.
        DHParameterSpec params = new DHParameterSpec(new BigInteger("23"), BigInteger.valueOf(5), 160);
        DHPublicKeyObject dh = javaRoundTrip(new DHPublicKeyObject("dh2", params, BigInteger.TEN));
        assertEquals(params.getP(), dh.getParams().getP());
        assertEquals(params.getG(), dh.getParams().getG());
        assertEquals(160, dh.getParams().getL());
        assertEquals(BigInteger.TEN, dh.getY());

        ECParameterSpec ec = ((ECPublicKey) generate("EC", new ECGenParameterSpec("secp256r1")).getPublic()).getParams();
        // Equality with a freshly built wrapper shows that equals compares content, not identity.
        SerializableECParameterSpec read = javaRoundTrip(new SerializableECParameterSpec(ec));
        assertEquals(new SerializableECParameterSpec(ec), read);
        ECParameterSpec readSpec = read.getECParameterSpec();
        // Curve, generator and order must all survive, so the rebuilt spec describes the same
        // group.
        assertEquals(ec.getCurve(), readSpec.getCurve());
        assertEquals(ec.getGenerator(), readSpec.getGenerator());
        assertEquals(ec.getOrder(), readSpec.getOrder());
    }

    @Test
    void keyReferencesOfTwoKindsWithOneLabelAreOneHashKey() {
        // A plain reference with this label must equal the unnamed reference and hash the same, so
        // the two act as one key in hash maps and sets.
        NamedKeyReferenceBase plain = new PlainNamedKeyReference("unnamed session object");
        assertEquals(UnnamedKeyReference.from(), plain);
        assertEquals(UnnamedKeyReference.from().hashCode(), plain.hashCode());
    }

}
