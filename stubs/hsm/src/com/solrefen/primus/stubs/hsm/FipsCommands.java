/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.HmacAlgorithms;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.drbg.CTRSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.HMacSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.SP80090DRBG;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * The FIPS/CAVP self-check commands (CHECK_*): each computes the named algorithm on
 * the caller's vector with JDK or BouncyCastle code. DRBG: SP 800-90A without prediction
 * resistance (instantiate, reseed, generate twice, answer the second output); CTR_DRBG is AES-256
 * with derivation function. Entropy conditioning: SHA-256 Hash_df (SP 800-90A 10.3.1). Kyber
 * encapsulation: ML-KEM (PQC_MODE 6..8); the round-3 Kyber modes get FUNCTION_NOT_SUPPORTED.
 */
final class FipsCommands implements Commands {

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.CHECK_SHA256_DMU) {
                byte[] h = MessageDigest.getInstance("SHA-256").digest(p.findData(PayloadTypes.DIGEST_DATA));
                return ok(req, PayloadTypes.HASH_DATA, h);
            } else if (c == JceCommands.CHECK_ENCRYPT_AES_ECB_DMU || c == JceCommands.CHECK_DECRYPT_AES_ECB_DMU
                    || c == JceCommands.CHECK_ENCRYPT_AES_CBC_DMU || c == JceCommands.CHECK_DECRYPT_AES_CBC_DMU) {
                boolean enc = c == JceCommands.CHECK_ENCRYPT_AES_ECB_DMU || c == JceCommands.CHECK_ENCRYPT_AES_CBC_DMU;
                byte[] iv = p.findData(PayloadTypes.IV_DATA_BYTES);
                Cipher ci = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
                SecretKeySpec k = new SecretKeySpec(p.findData(PayloadTypes.KEYDATA_BYTES), "AES");
                int mode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                if (iv == null) {
                    ci.init(mode, k);
                } else {
                    ci.init(mode, k, new IvParameterSpec(iv));
                }
                byte[] out = ci.doFinal(p.findData(enc ? PayloadTypes.PLAIN_DATA_BYTES : PayloadTypes.ENCRYPTED_DATA_BYTES));
                return ok(req, enc ? PayloadTypes.ENCRYPTED_DATA_BYTES : PayloadTypes.PLAIN_DATA_BYTES, out);
            } else if (c == JceCommands.CHECK_RSA_PRIVTE_KEY_OP_DMU) {
                return rsa(req, p);
            } else if (c == JceCommands.CHECK_DRBG || c == JceCommands.CHECK_DRBG_CTR) {
                return drbg(req, p, c == JceCommands.CHECK_DRBG);
            } else if (c == JceCommands.CHECK_ENTROPY_CONDITIONING_COMPONENT) {
                int n = p.find(PayloadTypes.RANDOM_SIZE).getInt();
                return ok(req, PayloadTypes.RANDOM_DATA, hashDf(p.findData(PayloadTypes.RANDOM_SEED), n));
            } else if (c == JceCommands.CHECK_KYBER_ENCAPSULATION) {
                return kyber(req, p);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return new Response(req, Pkcs11StatusIds.ARGUMENTS_BAD);
        }
        return null;
    }

    private static Response ok(Request req, int type, byte[] data) {
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(type, data)));
    }

    /** m^d mod n with d from p, q, e; the result as wide as n. */
    private static Response rsa(Request req, Payload p) throws GeneralSecurityException {
        byte[][] primes = p.findxData(PayloadTypes.PRIME_BYTES);
        BigInteger pp = new BigInteger(1, primes[0]);
        BigInteger q = new BigInteger(1, primes[1]);
        BigInteger e = new BigInteger(1, p.findData(PayloadTypes.PUBLIC_EXPONENT_BYTES));
        BigInteger n = pp.multiply(q);
        BigInteger d = e.modInverse(pp.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(n, e, d, pp, q, d.mod(pp.subtract(BigInteger.ONE)),
                d.mod(q.subtract(BigInteger.ONE)), q.modInverse(pp));
        Cipher ci = Cipher.getInstance("RSA/ECB/NoPadding");
        ci.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(spec));
        return ok(req, PayloadTypes.VERIFYDATA_BYTES, ci.doFinal(p.findData(PayloadTypes.PLAIN_DATA_BYTES)));
    }

    /** Seeds: entropy, nonce, personalization, reseed entropy, reseed input, input 1, input 2. */
    private static Response drbg(Request req, Payload p, boolean hmac) {
        byte[][] s = p.findxData(PayloadTypes.RANDOM_SEED);
        PayloadPart size = p.find(PayloadTypes.RANDOM_SIZE);
        if (s.length != 7 || size == null) {
            return new Response(req, size == null ? StatusIds.UNKNOWN_DATATYPE : StatusIds.MISSING_PARAMETER);
        }
        byte[][] entropy = {s[0], s[3]};
        int[] next = {0};
        EntropySource src = new EntropySource() {
            public boolean isPredictionResistant() {
                return false;
            }

            public byte[] getEntropy() {
                return entropy[next[0]++].clone();
            }

            public int entropySize() {
                return entropy[Math.min(next[0], 1)].length * 8;
            }
        };
        SP80090DRBG d;
        if (hmac) {
            String name = HmacAlgorithms.getName(p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt());
            Digest dg = DigestFactory.cloneDigest(digest(name.substring("HMAC-".length())));
            d = new HMacSP800DRBG(new HMac(dg), 128, src, s[2], s[1]);
        } else {
            d = new CTRSP800DRBG(AESEngine.newInstance(), 256, 128, src, s[2], s[1]);
        }
        d.reseed(orNull(s[4]));
        byte[] out = new byte[size.getInt()];
        d.generate(out, orNull(s[5]), false);
        d.generate(out, orNull(s[6]), false);
        return ok(req, PayloadTypes.RANDOM_DATA, out);
    }

    /** An empty input is no input (SP 800-90A: Null). */
    private static byte[] orNull(byte[] b) {
        return b.length == 0 ? null : b;
    }

    private static Digest digest(String name) {
        switch (name) {
            case "SHA-1-160": return DigestFactory.createSHA1();
            case "SHA-2-224": return DigestFactory.createSHA224();
            case "SHA-2-256": return DigestFactory.createSHA256();
            case "SHA-2-384": return DigestFactory.createSHA384();
            case "SHA-2-512": return DigestFactory.createSHA512();
            case "SHA-3-224": return DigestFactory.createSHA3_224();
            case "SHA-3-256": return DigestFactory.createSHA3_256();
            case "SHA-3-384": return DigestFactory.createSHA3_384();
            case "SHA-3-512": return DigestFactory.createSHA3_512();
            default: throw new IllegalArgumentException(name);
        }
    }

    /** SP 800-90A Hash_df with SHA-256: n output bytes. */
    static byte[] hashDf(byte[] input, int n) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] out = new byte[n];
        int bits = n * 8;
        // SP 800-90A Hash_df returns an error when more than 255 digest blocks are asked for (8160
        // bytes with SHA-256); this stub has no such limit, so past that the one-byte counter
        // wraps round and the 32-bit bit count can overflow.
        for (int i = 0, counter = 1; i < n; counter++) {
            md.update((byte) counter);
            md.update(new byte[] {(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits});
            byte[] h = md.digest(input);
            int k = Math.min(h.length, n - i);
            System.arraycopy(h, 0, out, i, k);
            i += k;
        }
        return out;
    }

    private static Response kyber(Request req, Payload p) {
        int mode = p.find(PayloadTypes.PQC_MODE).getInt();
        MLKEMParameters[] ml = {MLKEMParameters.ml_kem_512, MLKEMParameters.ml_kem_768, MLKEMParameters.ml_kem_1024};
        if (mode < 6 || mode > 8) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        byte[] m = p.findData(PayloadTypes.RANDOM_DATA);
        SecureRandom fixed = new SecureRandom() {
            @Override
            public void nextBytes(byte[] b) {
                System.arraycopy(m, 0, b, 0, b.length);
            }
        };
        SecretWithEncapsulation sw = new MLKEMGenerator(fixed)
                .generateEncapsulated(new MLKEMPublicKeyParameters(ml[mode - 6], p.findData(PayloadTypes.PUBLIC_DATA)));
        Payload r = new Payload();
        r.add(new PayloadPart(PayloadTypes.ENCAPSULATED_KEY, sw.getEncapsulation()));
        r.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, sw.getSecret()));
        return new Response(req, StatusIds.OK, r);
    }
}
