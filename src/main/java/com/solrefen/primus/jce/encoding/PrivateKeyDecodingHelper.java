/*
 * Turns a DER-encoded private key into a PrivateKey. toPrivateKey reads an outer sequence of
 * version, algorithm identifier and octet-string body, picks RSA, DSA or EC by the algorithm OID,
 * and builds the matching KeySpec from the body and parameters. generatePrivate then hands that
 * spec to a key factory. Two configuration flags, each read once when the class initializes,
 * decide whether non-zero version numbers are rejected and whether RSA keys with zero CRT fields
 * fall back to a plain spec.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;

/**
 * Decoding of private keys from ASN.1 DER encodings.
 */
public class PrivateKeyDecodingHelper {

    // require version numbers 0 in the encodings
    private final static boolean beStrictWithVersionNumbers
            = PrimusJceConfiguration.getBooleanProperty
            ("PrivateKeyDecodingHelper.beStrictWithVersionNumbers",
                    true);

    public static PrivateKey toPrivateKey(byte[] bytes) {
        DERObject seq = DERObject.valueOf(bytes);
        // When the flag is on, the outer version integer must be exactly zero; any other value,
        // such as 1, raises DEREncodingException before the OID is even read.
        if (beStrictWithVersionNumbers) {
            // all three: RSA, DSA, EC have one
            BigInteger v = seq.getNested(0).getInteger();
            if (!v.equals(BigInteger.ZERO))
                throw new DEREncodingException
                        ("unsupported encoding version " + v);
        }
        // Index 1 is the algorithm identifier sequence: its first element is the OID, and its
        // second holds DSA domain parameters or the EC curve OID.
        DERObject oidbucket = seq.getNested(1);
        byte[] oid = oidbucket.getNested(0).getOid();
        // private key specs
        if (Arrays.equals(oid, PublicKeyDecodingHelper.OID_RSA)) {
            // decoded as CRT key spec
            DERObject
                    innerseq = DERObject.valueOf(seq.getNested(2).getData());
            // The RSA body is itself a sequence with its own leading version, checked under the
            // same flag.
            if (beStrictWithVersionNumbers) {
                BigInteger v = innerseq.getNested(0).getInteger();
                if (!v.equals(BigInteger.ZERO))
                    throw new DEREncodingException
                            ("unsupported RSA encoding version " + v);
            }
            KeySpec keySpec = null;
            DEREncodingException f = null;
            try {
                // Indices 1 to 8 are taken in the constructor's order: modulus, public exponent,
                // private exponent, the two primes, the two prime exponents and the CRT
                // coefficient.
                keySpec = new RSAPrivateCrtKeySpec
                        (innerseq.getNested(1).getInteger(),
                                innerseq.getNested(2).getInteger(),
                                innerseq.getNested(3).getInteger(),
                                innerseq.getNested(4).getInteger(),
                                innerseq.getNested(5).getInteger(),
                                innerseq.getNested(6).getInteger(),
                                innerseq.getNested(7).getInteger(),
                                innerseq.getNested(8).getInteger());
            } catch (DEREncodingException e) {
                // The original exception is kept as the cause so the failing element stays
                // visible.
                f = new DEREncodingException("can't decode into RSAPrivateCrtKeySpec");
                f.initCause(e);
            }
            // keySpec is null only when the catch ran, so f is then always set.
            if (keySpec == null) {
                assert f != null;
                throw f;
            }
            // A static flag declared further down; it is already set when this runs because class
            // initialization finishes before any call.
            if (testForZeroCrtCoefficients)
                keySpec = transformSpecWithZeroCrtCoefficients(keySpec);
            return generatePrivate("RSA", keySpec);
        } else if (Arrays.equals(oid, PublicKeyDecodingHelper.OID_DSA)) {
            DERObject params = oidbucket.getNested(1);
            KeySpec keySpec = null;
            DEREncodingException f = null;
            try {
                // The private value x is the integer inside the octet string, while p, q and g
                // come from the parameter sequence in the algorithm identifier.
                keySpec = new DSAPrivateKeySpec
                        (DERObject.valueOf(seq.getNested(2).getData()).
                                getInteger(),
                                params.getNested(0).getInteger(),
                                params.getNested(1).getInteger(),
                                params.getNested(2).getInteger());
            } catch (DEREncodingException e) {
                f = new DEREncodingException("can't decode into DSAPrivateKeySpec");
                f.initCause(e);
            }
            if (keySpec == null) {
                assert f != null;
                throw f;
            }
            return generatePrivate("DSA", keySpec);
        } else if (Arrays.equals(oid, PublicKeyDecodingHelper.OID_EC)) {
            // The curve is looked up from the named-curve OID in the algorithm identifier, not
            // from the body.
            ECParameterSpec parms
                    = PublicKeyDecodingHelper.oidToECParameterSpec
                    (oidbucket.getNested(1).getOid());
            DERObject
                    innerseq = DERObject.valueOf(seq.getNested(2).getData());
            KeySpec keySpec = null;
            DEREncodingException f = null;
            try {
                // The private scalar is the raw content of element 1 of the inner sequence,
                // converted by BigIntegerEncoding.decode.
                keySpec = new ECPrivateKeySpec
                        (BigIntegerEncoding.decode
                                (innerseq.getNested(1).getData()),
                                parms);
            } catch (DEREncodingException e) {
                f = new DEREncodingException("can't decode into ECPrivateKeySpec");
                f.initCause(e);
            }
            if (keySpec == null) {
                assert f != null;
                throw f;
            }
            return generatePrivate("EC", keySpec);
        }
        // Any OID other than the three recognised ones ends here.
        throw new UnknownOidException(oid);
    }

    private static PrivateKey generatePrivate(String algorithm, KeySpec keySpec) {
        try {
            // InvalidKeySpecException is wrapped so callers only see unchecked exceptions.
            return SunObjects.getKeyFactoryInstanceHard(algorithm).generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            throw new PrimusProviderException(e);
        }
    }


    private final static boolean testForZeroCrtCoefficients
            = PrimusJceConfiguration.getBooleanProperty
            ("PrivateKeyDecodingHelper.testForZeroCrtCoefficients",
                    true);

    // falls back to a plain (non-CRT) spec when a CRT component is missing or zero
    private static KeySpec transformSpecWithZeroCrtCoefficients(KeySpec keySpec) {
        if (keySpec != null && keySpec instanceof RSAPrivateCrtKeySpec) {
            RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) keySpec;
            // One null or zero field is enough: a spec with modulus 3233, private exponent 2753
            // and CRT coefficient 0 becomes an RSAPrivateKeySpec holding only 3233 and 2753.
            if (chk(spec.getPublicExponent())
                    || chk(spec.getPrimeP())
                    || chk(spec.getPrimeQ())
                    || chk(spec.getPrimeExponentP())
                    || chk(spec.getPrimeExponentQ())
                    || chk(spec.getCrtCoefficient()))
                return new RSAPrivateKeySpec
                        (spec.getModulus(), spec.getPrivateExponent());
        }
        // Non-CRT specs and specs with all CRT fields non-zero are returned unchanged.
        return keySpec;
    }

    private static boolean chk(BigInteger i) {
        // A missing component counts the same as a zero one.
        return i == null || i.equals(BigInteger.ZERO);
    }
}
