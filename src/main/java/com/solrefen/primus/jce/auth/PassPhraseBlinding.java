package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.ies.KDf;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handle/process passPhrase blinding, it means it uses non-Primus providers to
 * make the passPhrase un-recognizable.
 * <p>
 * The aim of this class is to provide the functionality to blind the passPhrase using well-known algorithms,
 * such as RSA and AES, but also provide the functionality of unblinding when some additional parameters are
 * provided (depending on algorithm). It provide also some helper methods for quickly blind and unblind
 * the passPhrase as char[], and a helper to detect whether a given char[] is in one of the blinded formats.
 * </p>
 */
public class PassPhraseBlinding {
    private static final int DEFAULT_RSA_KEYSIZE = 3072;

    private static final String RSA_ALGORITHM = "RSA";
    private static final String RSA_CIPHER_WRAP_ALGORITHM = "RSA/ECB/OAEPwithSHA-256andMGF1padding";
    private static final String PSEUDO_KEY_FORMAT = "RAW";
    private static final String BLINDED_PREFIX_RSA = "blinded:";
    private static final char[] BLINDED_PREFIX_RSA_CHARS = BLINDED_PREFIX_RSA.toCharArray();

    private static final String AES_KEY_FORMAT = "AES";
    private static final String AES_CIPHER_WRAP_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * 256 / 8 = 32 bytes.
     */
    private static final int AES_KEY_LENGTH = 256 / Byte.SIZE; // interpreted in byte
    private static final int GCM_IV_LENGTH = 12; // interpreted in byte, etc...
    private static final int GCM_TAG_LENGTH = 16;
    private static final String BLINDED_PREFIX_AES = "blinded-aes:";
    private static final char[] BLINDED_PREFIX_AES_CHARS = BLINDED_PREFIX_AES.toCharArray();

    static {
        // just to check our implementation
        assert !BLINDED_PREFIX_RSA.equals(BLINDED_PREFIX_AES);
        // "blinded:" is not a prefix of "blinded-aes:", because the eighth character differs (':'
        // versus '-'). This makes the two startsWith tests mutually exclusive, and the dispatch in
        // unblindChars and isBlindedFormat depends on that.
        assert !Arrays.equals(BLINDED_PREFIX_RSA_CHARS, BLINDED_PREFIX_AES_CHARS);
    }

    /**
     * The fallback logic recognizes a failed format check by searching for this exact text in
     * exception messages, so the text must stay the same wherever it is used.
     */
    private static final String WRONG_BLINDED_FORMAT = "wrong blinded format";

    /**
     * Get RSA key pair from specified parameters.
     * <p>
     * The result could be a keypair with null keys.
     * </p>
     *
     * @param parameters RSA keypair specified parameters
     *                   decimal:
     *                   [0] modulus (with complete parameters the private key modulus)
     *                   [1] public exponent
     *                   [2] private exponent (privateExponent with complete parameters)
     * @return the filled RSA keypair
     */
    public static KeyPair getPassPhraseBlindingRsaKeyPair(String[] parameters) {
        if (parameters == null || parameters.length != 3) {
            throw new PrimusProviderException(WRONG_BLINDED_FORMAT);
        }
        try {
            // Parameters are decimal strings, the same format
            // generatePassPhraseBlindingRsaKeyPairParameters produces. A malformed number throws
            // NumberFormatException, which the catch below turns into a PrimusProviderException.
            BigInteger modulus = parameters[0] == null ? null : new BigInteger(parameters[0]);
            BigInteger publicExponent = parameters[1] == null ? null : new BigInteger(parameters[1]);
            BigInteger privateExponent = parameters[2] == null ? null : new BigInteger(parameters[2]);
            if (modulus != null && publicExponent != null && privateExponent != null) {
                checkParameters(modulus, publicExponent, privateExponent);
            }
            final KeyFactory keyfactory = SunObjects.getKeyFactoryInstance(RSA_ALGORITHM);
            // Each key is built only when both of its parts are present. For example, [n, e, null]
            // yields a pair with only a public key: enough to blind with RSA, but not to unblind,
            // and not to derive the AES key.
            final PublicKey publickey = modulus == null || publicExponent == null ? null : keyfactory.generatePublic(
                    new RSAPublicKeySpec(modulus, publicExponent));
            final PrivateKey privatekey = modulus == null || privateExponent == null ? null : keyfactory.generatePrivate(
                    new RSAPrivateKeySpec(modulus, privateExponent));
            final KeyPair keypair = new KeyPair(publickey, privatekey);
            // The keys must come from a provider other than Primus. The check runs after the keys
            // are built, so a Primus-backed factory still ends in an exception.
            if (keyfactory.getProvider().getName().equals(PrimusProvider.getProviderName())) {
                throw new PrimusProviderException("can't find different than primus provider, at least not the first found");
            }
            return keypair;
        } catch (PrimusProviderException ex1) {
            throw ex1;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException ex1) {
            // InvalidParameterException ex1 -> RuntimeException
            throw new PrimusProviderException(ex1);
        }
    }

    /**
     * Get pass phrase blinding AES key derived from the encoded private key of the specified keypair.
     *
     * @param keyPair is key pair whose encoded private key is the key material
     * @return get pass phrase blinding AES key
     */
    public static SecretKey getPassPhraseBlindingAesKey(KeyPair keyPair) {
        return getPassPhraseBlindingAesKey(keyPair, false);
    }

    /**
     * Get pass phrase blinding AES key derived from the encoded private key of the specified keypair.
     *
     * @param keyPair is key pair whose encoded private key is the key material
     * @param withkdf is a flag as kdf usage requirement
     * @return get pass phrase blinding AES key
     */
    public static SecretKey getPassPhraseBlindingAesKey(KeyPair keyPair, boolean withkdf) {
        if (keyPair == null) {
            throw new PrimusProviderException("null key pair");
        }
        final PrivateKey privateKey = keyPair.getPrivate();
        if (privateKey == null) {
            throw new PrimusProviderException("null private key");
        }
        // The encoded private key is the AES key material, so the AES key stays the same only
        // while the configured RSA parameters, and therefore this encoding, stay the same. At
        // least 32 bytes are required.
        final byte[] bts = privateKey.getEncoded();
        if (bts == null) {
            throw new PrimusProviderException("null encoded private key");
        }
        if (bts.length < AES_KEY_LENGTH) {
            throw new PrimusProviderException("not enough encoded private key material");
        }
        return getPassPhraseBlindingAesKey(bts, withkdf);
    }

    /**
     * Get pass phrase blinding AES key derived from specified bytes.
     *
     * @param bts is the key material, the AES key is derived from it by digest or KDF
     * @return get pass phrase blinding AES key
     */
    public static SecretKey getPassPhraseBlindingAesKey(byte[] bts) {
        return getPassPhraseBlindingAesKey(bts, false);
    }

    /**
     * Get pass phrase blinding AES key derived from specified bytes.
     *
     * @param bts     is the key material, the AES key is derived from it by digest or KDF
     * @param withkdf is a flag as kdf usage requirement
     * @return get pass phrase blinding AES key
     */
    public static SecretKey getPassPhraseBlindingAesKey(byte[] bts, boolean withkdf) {
        // The key depends on withkdf: digest and KDF give different keys from the same material.
        // Blinding and unblinding must therefore use the same withkdf value and the same material.
        byte[] materialbytes = withkdf ? kdf(bts) : digest(bts);
        // Both paths are expected to give 32 bytes. Any other result is hashed once more, so the
        // AES key is always 256 bits.
        if (materialbytes == null || materialbytes.length != AES_KEY_LENGTH) {
            // use also the digest as material kdf fails
            materialbytes = hash256(materialbytes);
            assert materialbytes != null && materialbytes.length == AES_KEY_LENGTH;

        }
        return new SecretKeySpec(materialbytes, AES_KEY_FORMAT);
    }

    /**
     * Simple 256 digest on given material.
     *
     * @param bytes to be digested with sha-256
     * @return the digest
     */
    private static byte[] digest(byte[] bytes) {
        return hash256(bytes);
    }

    /**
     * Simple 256 hashing on given material bytes.
     *
     * @param bytes to be hashed with sha-256
     * @return the hash
     */
    private static byte[] hash256(byte[] bytes) {
        return Digest.hash256(new byte[][]{bytes});
    }

    private static final boolean useTooKdfStaticPart = PrimusJceConfiguration.getBooleanProperty("PassPhraseBlinding.useTooKdfStaticPart", true);
    private static final String OPTIONAL_KDF_STATIC_PART = "com.solrefen.primus.jce.auth.PassPhraseBlinding.KDF_STATIC_PART";

    /**
     * Derive key material with an SP 800-108 counter mode KDF, optionally using a static label.
     *
     * @param bytes to be transformed with KDF method
     * @return the derived key...
     */
    private static byte[] kdf(byte[] bytes) {
        // The label is the UTF-8 bytes of the constant string. Toggling the configuration property
        // or editing the string changes every KDF-derived key, so material blinded with
        // withkdf=true before the change can no longer be unblinded.
        final byte[] label = useTooKdfStaticPart ? OPTIONAL_KDF_STATIC_PART.getBytes(StandardCharsets.UTF_8) : null;
        try {
            return KDf.getSp800108CtrKdfInstance(bytes, label).getBytes(AES_KEY_LENGTH);
        } catch (InvalidKeyException | NoSuchAlgorithmException ex2) {
            throw new IllegalStateException(ex2);
        }
    }

    /**
     * Blind given material rsa.
     * <p>
     * Usage just with passPhrase unblinding.
     * </p>
     */
    public static byte[] blind(byte[] bytes, KeyPair keypair) {
        return blindRsa(bytes, keypair);
    }

    /**
     * Blind given material aes.
     * <p>
     * Usage just with passPhrase unblinding.
     * </p>
     */
    public static byte[] blind(byte[] bytes, SecretKey key) {
        return blindAes(bytes, key);
    }

    /**
     * Blind given material rsa with specified keypair.
     * <p>Usage just with passPhrase unblinding.</p>
     *
     * @param bytes   is the given material (accessed in readon-only mode)
     * @param keypair is the blinding keypair
     * @return the blinded material (bts)
     */
    public static byte[] blindRsa(byte[] bytes, KeyPair keypair) {
        if (bytes == null) {
            throw new PrimusProviderException("null material");
        }
        if (keypair == null) {
            throw new PrimusProviderException("null key pair");
        }
        try {
            final Cipher cipher = SunObjects.getCipherInstance(RSA_CIPHER_WRAP_ALGORITHM);
            final PublicKey key = keypair.getPublic();
            cipher.init(Cipher.WRAP_MODE, key);
            // wrap or encrypt the key
            final byte[] blinded = cipher.wrap(new SecretKeySpec(bytes, PSEUDO_KEY_FORMAT));
            return blinded;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | RuntimeException e) {
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Blind given material aes with specified key.
     * <p>Usage just with passPhrase unblinding.</p>
     *
     * @param bytes is the given material (accessed in readon-only mode)
     * @param key   is the blinding key
     * @return the blinded material (bts)
     */
    public static byte[] blindAes(byte[] bytes, SecretKey key) {
        if (bytes == null) {
            throw new PrimusProviderException("null material");
        }
        if (key == null) {
            throw new PrimusProviderException("null key");
        }
        try {
            final Cipher cipher = SunObjects.getCipherInstance(AES_CIPHER_WRAP_ALGORITHM);
            // The AES key is derived deterministically from the configured RSA pair or from the
            // given material, so the same key is used on every call. A fresh random IV per call is
            // what keeps two blindings of the same input from sharing a GCM nonce.
            final byte[] iv = new byte[GCM_IV_LENGTH]; // NEVER REUSE THIS IV WITH SAME KEY
            new SecureRandom().nextBytes(iv);
            // The tag length is given in bits: 16 bytes is 128 bits.
            GCMParameterSpec spec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv); // byte -> bit
            cipher.init(Cipher.WRAP_MODE, key, spec);
            // wrap or encrypt the key, prefixed by the iv
            return Concat.cat(iv, cipher.wrap(new SecretKeySpec(bytes, PSEUDO_KEY_FORMAT)));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
            | IllegalBlockSizeException | InvalidAlgorithmParameterException | RuntimeException e) {
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Unblind given material rsa.
     * <p></p>
     * Usage just with passPhrase blinding
     */
    public static byte[] unblind(byte[] blinded, KeyPair keypair) {
        return unblindRsa(blinded, keypair);
    }

    /**
     * Unblind given material aes.
     * <p></p>
     * Usage just with passPhrase blinding
     */
    public static byte[] unblind(byte[] blinded, SecretKey key) {
        return unblindAes(blinded, key);
    }

    /**
     * Unblind given material rsa with specified keypair
     *
     * @param blinded is the blinded material (accesed in readon-only mode)
     * @param keypair is the unblinding keypair
     * @return the unblinded material (bts)
     */
    public static byte[] unblindRsa(byte[] blinded, KeyPair keypair) {
        if (blinded == null) {
            throw new PrimusProviderException("null material");
        }
        if (keypair == null) {
            throw new PrimusProviderException("null key pair");
        }
        try {
            final Cipher cipher = SunObjects.getCipherInstance(RSA_CIPHER_WRAP_ALGORITHM);
            // Unwrapping needs the private key, so a pair built without a private exponent can
            // blind but not unblind.
            final PrivateKey key = keypair.getPrivate();
            cipher.init(Cipher.UNWRAP_MODE, key);
            // unwrap or decrypt the key
            final Key decrypted = cipher.unwrap(blinded, PSEUDO_KEY_FORMAT, Cipher.SECRET_KEY);
            byte[] bts = decrypted.getEncoded();
            return bts;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | RuntimeException e) {
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Unblind given material aes.
     *
     * @param blinded is the blinded material (accessed in readon-only mode)
     * @param key     is the unblinding key
     * @return the unblinded material (bytes)
     */
    public static byte[] unblindAes(byte[] blinded, SecretKey key) {
        if (blinded == null) {
            throw new PrimusProviderException("null material");
        }
        if (key == null) {
            throw new PrimusProviderException("null key");
        }
        // This only guarantees the IV can be read. A shorter body, a wrong key or a tampered value
        // fails inside unwrap, and every such failure comes out of this method as a
        // PrimusProviderException.
        if (blinded.length < GCM_IV_LENGTH) {
            throw new PrimusProviderException("not enough material");
        }
        try {
            final Cipher cipher = SunObjects.getCipherInstance(AES_CIPHER_WRAP_ALGORITHM);
            final byte[] iv = Arrays.copyOf(blinded, GCM_IV_LENGTH);
            // The IV and tag length must match those used in blindAes, or the tag check fails.
            GCMParameterSpec spec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv); // byte -> bit
            cipher.init(Cipher.UNWRAP_MODE, key, spec);
            // unwrap or decrypt the key following the iv
            final Key decrypted = cipher.unwrap(Arrays.copyOfRange(blinded, GCM_IV_LENGTH, blinded.length), PSEUDO_KEY_FORMAT,
                    Cipher.SECRET_KEY);
            byte[] bts = decrypted.getEncoded();
            return bts;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | RuntimeException e) {
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Generate RSA Key Pair Parameters. Uses provider secure random, uses Sun provider rsa algorithm, uses default key size.
     *
     * @return RSA key pair parameter on the format for the method {@link #getPassPhraseBlindingRsaKeyPair(String[])}
     */
    public static String[] generatePassPhraseBlindingRsaKeyPairParameters() {
        return generatePassPhraseBlindingRsaKeyPairParameters(DEFAULT_RSA_KEYSIZE);
    }

    /**
     * Generate RSA Key Pair Parameters. Uses provider secure random, uses Sun provider rsa algorithm.
     *
     * @param keysize is the specified key size to be used
     * @return RSA key pair parameter on the format for the method {@link #getPassPhraseBlindingRsaKeyPair(String[])}
     */
    public static String[] generatePassPhraseBlindingRsaKeyPairParameters(int keysize) {
        try {
            final PrimusProvider primusProvider = PrimusProvider.findInstalledOrLastOrNewProvider();
            assert primusProvider != null;
            // The randomness comes from the Primus provider, while the key pair generator below
            // must come from a different provider, as checked after generation.
            final SecureRandom random = SecureRandom.getInstance(PrimusProvider.getSecureRandomTypeName(), primusProvider);
            assert random.getProvider().getName().equals(primusProvider.getName());
            final KeyPairGenerator keypairgenerator = SunObjects.getKeyPairGeneratorInstance(RSA_ALGORITHM);
            try {
                // F4 is the public exponent 65537. If the generator rejects the explicit spec, it
                // is initialized with the key size alone and its own default exponent.
                keypairgenerator.initialize(new RSAKeyGenParameterSpec(keysize, RSAKeyGenParameterSpec.F4), random);
            } catch (InvalidAlgorithmParameterException ex1) {
                keypairgenerator.initialize(keysize, random);
            }
            final KeyPair keypair = keypairgenerator.generateKeyPair();
            // Same provider rule as in getPassPhraseBlindingRsaKeyPair: the generated pair must
            // not come from Primus.
            if (keypairgenerator.getProvider().getName().equals(primusProvider.getName())) {
                throw new PrimusProviderException("can't find different than primus provider, at least not the first found");
            }
            final RSAPublicKey publickey = (RSAPublicKey) keypair.getPublic();
            final RSAPrivateKey privatekey = (RSAPrivateKey) keypair.getPrivate();
            final BigInteger modulus = publickey.getModulus();
            final BigInteger publicExponent = publickey.getPublicExponent();
            final BigInteger privateExponent = privatekey.getPrivateExponent();
            checkParameters(modulus, publicExponent, privateExponent);
            // Decimal strings in the order modulus, public exponent, private exponent, the exact
            // input format of getPassPhraseBlindingRsaKeyPair.
            return new String[]{String.valueOf(modulus), String.valueOf(publicExponent), String.valueOf(privateExponent)};
        } catch (PrimusProviderException ex2) {
            throw ex2;
        } catch (NoSuchAlgorithmException | RuntimeException ex2) {
            throw new PrimusProviderException(ex2);
        }
    }

    /**
     * Check RSA parameters and throw runtime exception if anyone of the RSA parameters is null.
     *
     * @param modulus         is the RSA modulus
     * @param publicExponent  is the RSA public exponent
     * @param privateExponent is the RSA private exponent
     */
    public static void checkParameters(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) {
        // Rejects a pair in which any of the three parameters is null.
        if (modulus == null || publicExponent == null || privateExponent == null) {
            throw new PrimusProviderException("null RSA parameters");
        }
    }

    /**
     * Blind given material rsa with specified keypair.
     * <p>Uses default rsa keypair configuration for blinding</p>.
     * <p>Usage just with passPhrase unblinding.</p>
     *
     * @param bytes is the given material (accessed in readon-only mode)
     * @return the blinded material (bts) on the format specific to the method
     */
    public static byte[] blind(byte[] bytes) {
        return blindRsa(bytes);
    }

    /**
     * Blind given material with specified algorithm.
     * <p>Uses default algorithm configuration for blinding</p>.
     * <p>Usage just with passPhrase unblinding.</p>
     *
     * @param bytes     is the given material (accessed in readon-only mode)
     * @param algorithm is the blinding algorithm
     * @return the blinded material (bts) on the format specific to the method
     */
    public static byte[] blind(byte[] bytes, String algorithm) {
        return blind(bytes, algorithm, (byte[]) null, false);
    }

    /**
     * Blind given material with specified algorithm and key material.
     * <p>Uses default algorithm configuration for blinding</p>.
     * <p>Usage just with passPhrase unblinding.</p>
     * <p>Note: blindingkeymaterial cannot be combined with RSA.</p>
     *
     * @param bytes               is the given material (accessed in readon-only mode)
     * @param algorithm           is the blinding algorithm
     * @param blindingkeymaterial is the blinding key material
     * @return the blinded material (bts) on the format specific to the method
     */
    public static byte[] blind(byte[] bytes, String algorithm, byte[] blindingkeymaterial) {
        return blind(bytes, algorithm, blindingkeymaterial, false);
    }

    /**
     * Blind given material with specified algorithm and key material.
     * <p>Uses default algorithm configuration for blinding</p>.
     * <p>Usage just with passPhrase unblinding.</p>
     * <p>Note: blindingkeymaterial cannot be combined with RSA.</p>
     *
     * @param bytes               is the given material (accessed in readon-only mode)
     * @param algorithm           is the blinding algorithm
     * @param blindingkeymaterial is the blinding key material
     * @param withkdf             is the boolean to set whether the kdf will be used on symmetric key derivation
     * @return the blinded material (bts) on the format specific to the method
     */
    public static byte[] blind(byte[] bytes, String algorithm, byte[] blindingkeymaterial, boolean withkdf) {
        if (algorithm == null) {
            throw new IllegalArgumentException("null algorithm");
        }
        // Algorithm names are matched exactly and case-sensitively against "RSA" and "AES". RSA
        // always uses the configured key pair, so passing key material with it is rejected rather
        // than ignored.
        if (algorithm.equals(RSA_ALGORITHM)) {
            if (blindingkeymaterial != null) {
                throw new IllegalArgumentException("can't specify blindingkeymaterial with rsa");
            }
            return blindRsa(bytes);
        } else if (algorithm.equals(AES_KEY_FORMAT)) {
            return blindAes(bytes, blindingkeymaterial, withkdf);
        } else {
            throw new IllegalArgumentException("unsupported algorithm " + algorithm);
        }
    }

    public static byte[] blindRsa(byte[] bytes) {
        // Uses the configured RSA pair from SeriesSpecific, so blindRsa and unblindRsa without a
        // pair must see the same configuration.
        return blindRsa(bytes, getPassPhraseBlindingRsaKeyPair(SeriesSpecific.getPassPhraseBlindingRsaKeyPairParameters()));
    }

    public static byte[] blindAes(byte[] bytes) {
        return blindAes(bytes, false);
    }

    public static byte[] blindAes(byte[] bytes, boolean withkdf) {
        return blindAes(bytes, null, withkdf);
    }

    public static byte[] blindAes(byte[] bytes, byte[] blindingkeymaterial) {
        return blindAes(bytes, blindingkeymaterial, false);
    }

    public static byte[] blindAes(byte[] bytes, byte[] blindingkeymaterial, boolean withkdf) {
        final SecretKey key;
        // A null value selects the key derived from the configured RSA pair. Unblinding must make
        // the same choice and use the same withkdf value.
        if (blindingkeymaterial == null) {
            // derive the key from the configured RSA key pair
            final KeyPair keypair = getPassPhraseBlindingRsaKeyPair(SeriesSpecific.getPassPhraseBlindingRsaKeyPairParameters());
            key = getPassPhraseBlindingAesKey(keypair, withkdf);
        } else {
            key = getPassPhraseBlindingAesKey(blindingkeymaterial, withkdf);
        }
        return blindAes(bytes, key);
    }

    public static byte[] unblind(byte[] blinded) {
        return unblind(blinded, false);
    }

    public static byte[] unblind(byte[] blinded, boolean withkdf) {
        return unblind(blinded, (byte[]) null, withkdf);
    }

    public static byte[] unblind(byte[] blinded, byte[] blindingkeymaterial) {
        return unblind(blinded, blindingkeymaterial, false);
    }

    /**
     * Tries the formats in a fixed order. Without key material: RSA, then AES with the key derived
     * from the configured RSA pair. With key material: AES with that material, then AES with the
     * configured key, then RSA. The first error is kept and later ones are added to it as
     * suppressed, so findSignificant can choose among them.
     */
    public static byte[] unblind(byte[] blinded, byte[] blindingkeymaterial, boolean withkdf) {
        // Holds the first failure; failures from later attempts are added to it as suppressed.
        RuntimeException error = null;
        if (blindingkeymaterial == null) {
            try {
                return unblindRsa(blinded); // try rsa
            } catch (RuntimeException en1) {
                assert error == null;
                error = en1;
            }
        }
        if (blindingkeymaterial != null) {
            try {
                return unblindAes(blinded, blindingkeymaterial, withkdf);
            } catch (RuntimeException en1) {
                if (error == null) {
                    error = en1;
                } else {
                    AddSuppressed.addSuppressed(error, en1);
                }
            }
        }
        // try aes
        try {
            // The configured-key AES attempt runs in both branches. Its failure is recorded before
            // the final RSA attempt.
            return unblindAes(blinded, withkdf);
        } catch (RuntimeException en1) {
            if (error == null) {
                error = en1;
            } else {
                AddSuppressed.addSuppressed(error, en1);
            }

            // try rsa
            if (blindingkeymaterial != null) {
                try {
                    return unblindRsa(blinded);
                } catch (RuntimeException en2) {
                    assert error != null;
                    AddSuppressed.addSuppressed(error, en2);
                }
            }
            assert error != null;
            throw findSignificant(error);
        }
    }

    public static byte[] unblind(byte[] blinded, String algorithm) {
        return unblind(blinded, algorithm, false);
    }

    public static byte[] unblind(byte[] blinded, String algorithm, boolean withkdf) {
        return unblind(blinded, algorithm, null, withkdf);
    }

    public static byte[] unblind(byte[] blinded, String algorithm, byte[] blindingkeymaterial) {
        return unblind(blinded, algorithm, blindingkeymaterial, false);
    }

    public static byte[] unblind(byte[] blinded, String algorithm, byte[] blindingkeymaterial, boolean withkdf) {
        if (algorithm == null) {
            throw new IllegalArgumentException("null algorithm");
        }
        if (algorithm.equals(RSA_ALGORITHM)) {
            if (blindingkeymaterial != null) {
                throw new IllegalArgumentException("can't specify blindingkeymaterial with rsa");
            }
            return unblindRsa(blinded);
        } else if (algorithm.equals(AES_KEY_FORMAT)) {
            return unblindAes(blinded, blindingkeymaterial, withkdf);
        } else {
            throw new IllegalArgumentException("unsupported algorithm " + algorithm);
        }
    }

    public static byte[] unblindRsa(byte[] blinded) {
        return unblindRsa(blinded, getPassPhraseBlindingRsaKeyPair(SeriesSpecific.getPassPhraseBlindingRsaKeyPairParameters()));
    }

    public static byte[] unblindAes(byte[] blinded) {
        return unblindAes(blinded, false);
    }

    public static byte[] unblindAes(byte[] blinded, boolean withkdf) {
        return unblindAes(blinded, null, withkdf);
    }

    public static byte[] unblindAes(byte[] blinded, byte[] blindingkeymaterial) {
        return unblindAes(blinded, blindingkeymaterial, false);
    }

    public static byte[] unblindAes(byte[] blinded, byte[] blindingkeymaterial, boolean withkdf) {
        final SecretKey key;
        if (blindingkeymaterial == null) {
            // derive the key from the configured RSA key pair
            final KeyPair keypair = getPassPhraseBlindingRsaKeyPair(SeriesSpecific.getPassPhraseBlindingRsaKeyPairParameters());
            key = getPassPhraseBlindingAesKey(keypair, withkdf);
        } else {
            key = getPassPhraseBlindingAesKey(blindingkeymaterial, withkdf);
        }
        return unblindAes(blinded, key);
    }

    /**
     * Blind tiven material.
     * <p></p>
     * Usage just with passPhrase unblinding
     *
     * @param material is the given clear chars array
     * @return the blinded chars array
     */
    public static char[] blindChars(char[] material) {
        return blindCharsRsa(material);
    }

    public static char[] blindChars(char[] material, String algorithm) {
        return blindChars(material, algorithm, false);
    }

    public static char[] blindChars(char[] material, String algorithm, boolean withkdf) {
        return blindChars(material, algorithm, (byte[]) null, withkdf);
    }

    public static char[] blindChars(char[] material, String algorithm, byte[] blindingkeymaterial) {
        return blindChars(material, algorithm, blindingkeymaterial, false);
    }


    /**
     * Blind tiven material.
     * <p></p>
     * Usage just with passPhrase unblinding
     *
     * @param material    is the given clear chars array
     * @param algorithm   is the algorihm to be used
     * @param withkdf     is the flag whether the kdf will be used on symmetric key derivation
     * @param blindingkey is the blinding key material
     * @return the blinded chars array
     */
    public static char[] blindChars(char[] material, String algorithm, byte[] blindingkey, boolean withkdf) {
        if (algorithm == null) {
            throw new IllegalArgumentException("null algorithm");
        }
        if (algorithm.equals(RSA_ALGORITHM)) {
            if (blindingkey != null) {
                throw new IllegalArgumentException("can't specify blindingkeymaterial with rsa");
            }
            return blindCharsRsa(material);
        } else if (algorithm.equals(AES_KEY_FORMAT)) {
            return blindCharsAes(material, blindingkey, withkdf);
        } else {
            throw new IllegalArgumentException("unsupported algorithm " + algorithm);
        }
    }

    public static char[] blindCharsRsa(char[] material) {
        byte[] encoded = null;
        byte[] blinded = null;
        char[] result = null;
        try {
            // encode to backward compatible encoded bytes with blind method
            encoded = StringEncoding.encodeChars(material);
            // blind
            blinded = blindRsa(encoded);
            // encode again to chars to enable cat and concat in it
            result = HexBytesEncoding.encodeCompactChars(blinded);
            // concatenate with prefixes
            return Concat.cat(BLINDED_PREFIX_RSA_CHARS.clone(), result);
        } finally {
            // Intermediate copies of the secret are cleared both on success and when blinding
            // throws.
            Credentials.clear(result);
            Credentials.clear(blinded);
            Credentials.clear(encoded);
        }
    }


    public static char[] blindCharsAes(char[] material) {
        return blindCharsAes(material, false);
    }

    public static char[] blindCharsAes(char[] material, boolean withkdf) {
        return blindCharsAes(material, null, withkdf);
    }

    public static char[] blindCharsAes(char[] material, byte[] blindingkeymaterial) {
        return blindCharsAes(material, blindingkeymaterial, false);
    }

    public static char[] blindCharsAes(char[] material, byte[] blindingkeymaterial, boolean withkdf) {
        byte[] encoded = null;
        byte[] blinded = null;
        char[] result = null;
        try {
            // encode to backward compatible encoded bytes with blind method
            encoded = StringEncoding.encodeChars(material);
            // blind
            if (blindingkeymaterial == null) {
                blinded = blindAes(encoded, withkdf);
            } else {
                blinded = blindAes(encoded, getPassPhraseBlindingAesKey(blindingkeymaterial, withkdf));
            }
            // encode again to chars to enable cat and concat in it
            result = HexBytesEncoding.encodeCompactChars(blinded);
            // concatenate with prefixes
            return Concat.cat(BLINDED_PREFIX_AES_CHARS.clone(), result);
        } finally {
            Credentials.clear(result);
            Credentials.clear(blinded);
            Credentials.clear(encoded);
        }
    }

    public static char[] unblindChars(char[] blinded) {
        return unblindChars(blinded, false);
    }

    public static char[] unblindChars(char[] blinded, boolean withkdf) {
        return unblindChars(blinded, (byte[]) null, withkdf);
    }

    public static char[] unblindChars(char[] blinded, byte[] blindingkeymaterial) {
        return unblindChars(blinded, blindingkeymaterial, false);
    }

    /**
     * Same order of attempts as the byte variant. Here each attempt first checks its prefix, so a
     * wrong-format attempt fails at once with the wrong-blinded-format message, which
     * findSignificant skips over.
     */
    public static char[] unblindChars(char[] blinded, byte[] blindingkeymaterial, boolean withkdf) {
        RuntimeException merrors = null;
        if (blindingkeymaterial == null) {
            try {
                return unblindCharsRsa(blinded); // try rsa
            } catch (RuntimeException en1) {
                assert merrors == null;
                merrors = en1;
            }
        }
        if (blindingkeymaterial != null) {
            try {
                return unblindCharsAes(blinded, blindingkeymaterial, withkdf);
            } catch (RuntimeException en1) {
                if (merrors == null) {
                    merrors = en1;
                } else {
                    AddSuppressed.addSuppressed(merrors, en1);
                }
            }
        }
        // try aes
        try {
            return unblindCharsAes(blinded, withkdf);
        } catch (RuntimeException en1) {
            if (merrors == null) {
                merrors = en1;
            } else {
                AddSuppressed.addSuppressed(merrors, en1);
            }
            // try rsa
            if (blindingkeymaterial != null) {
                try {
                    return unblindCharsRsa(blinded);
                } catch (RuntimeException en2) {
                    assert merrors != null;
                    AddSuppressed.addSuppressed(merrors, en2);
                }
            }
            assert merrors != null;
            throw findSignificant(merrors);
        }
    }

    public static char[] unblindChars(char[] blinded, String algorithm) {
        return unblindChars(blinded, algorithm, false);
    }

    public static char[] unblindChars(char[] blinded, String algorithm, boolean withkdf) {
        return unblindChars(blinded, algorithm, (byte[]) null, withkdf);
    }

    public static char[] unblindChars(char[] blinded, String algorithm, byte[] blindingkeymaterial) {
        return unblindChars(blinded, algorithm, blindingkeymaterial, false);
    }

    public static char[] unblindChars(char[] blinded, String algorithm, byte[] blindingkeymaterial, boolean withkdf) {
        if (algorithm == null) {
            throw new IllegalArgumentException("null algorithm");
        }
        if (algorithm.equals(RSA_ALGORITHM)) {
            if (blindingkeymaterial != null) {
                throw new IllegalArgumentException("can't specify blindingkeymaterial with rsa");
            }
            return unblindCharsRsa(blinded);
        } else if (algorithm.equals(AES_KEY_FORMAT)) {
            return unblindCharsAes(blinded, blindingkeymaterial, withkdf);
        } else {
            throw new IllegalArgumentException("unsupported algorithm " + algorithm);
        }
    }

    public static char[] unblindCharsRsa(char[] blinded) {
        // The prefix is checked before any decoding, so input that is not in this format fails
        // with the wrong-blinded-format message that the fallback logic recognizes.
        if (!Util.startsWith(blinded, BLINDED_PREFIX_RSA_CHARS)) {
            // as not blinded due this prefix missing
            throw new PrimusProviderException(WRONG_BLINDED_FORMAT);
        }
        assert blinded != null && blinded.length >= BLINDED_PREFIX_RSA_CHARS.length;
        char[] encchars = null;
        byte[] encbytes = null;
        byte[] material = null;
        try {
            // Strips the prefix. The rest is the compact hex form of the RSA-blinded bytes.
            encchars = Arrays.copyOfRange(blinded, BLINDED_PREFIX_RSA_CHARS.length, blinded.length);
            encbytes = HexBytesEncoding.decodeCompactChars(encchars);
            material = unblindRsa(encbytes);
            return StringEncoding.decodeChars(material);
        } catch (PrimusProviderException ex1) {
            throw ex1;
        } catch (RuntimeException ex1) {
            throw new PrimusProviderException(ex1);
        } finally {
            Credentials.clear(material);
            Credentials.clear(encbytes);
            Credentials.clear(encchars);
        }
    }

    public static char[] unblindCharsAes(char[] blinded) {
        return unblindCharsAes(blinded, false);
    }

    public static char[] unblindCharsAes(char[] blinded, boolean withkdf) {
        return unblindCharsAes(blinded, null, withkdf);
    }

    public static char[] unblindCharsAes(char[] blinded, byte[] blindingkeymaterial) {
        return unblindCharsAes(blinded, blindingkeymaterial, false);
    }

    public static char[] unblindCharsAes(char[] blinded, byte[] blindingkeymaterial, boolean withkdf) {
        if (!Util.startsWith(blinded, BLINDED_PREFIX_AES_CHARS)) {
            // as not blinded due this prefix missing
            throw new PrimusProviderException(WRONG_BLINDED_FORMAT);
        }
        assert blinded != null && blinded.length >= BLINDED_PREFIX_AES_CHARS.length;
        char[] encchars = null;
        byte[] encbytes = null;
        byte[] material = null;
        try {
            // The rest after the prefix decodes to iv || ciphertext || tag, as produced by
            // blindAes.
            encchars = Arrays.copyOfRange(blinded, BLINDED_PREFIX_AES_CHARS.length, blinded.length);
            encbytes = HexBytesEncoding.decodeCompactChars(encchars);
            material = unblindAes(encbytes, blindingkeymaterial, withkdf);
            return StringEncoding.decodeChars(material);
        } catch (PrimusProviderException ex1) {
            throw ex1;
        } catch (RuntimeException ex1) {
            throw new PrimusProviderException(ex1);
        } finally {
            Credentials.clear(material);
            Credentials.clear(encbytes);
            Credentials.clear(encchars);
        }
    }

    /**
     * Test whether the specified char array is one of the blinded format.
     *
     * @param blinded is the char aray to be tested
     * @return true is the char array is in one of the blinded format
     */
    public static boolean isBlindedFormat(char[] blinded) {
        // Only the prefix is tested; the rest of the content is not checked.
        return Util.startsWith(blinded, BLINDED_PREFIX_RSA_CHARS) || Util.startsWith(blinded, BLINDED_PREFIX_AES_CHARS);
    }

    /**
     * Picks the error to report after several unblind attempts failed. When the first error only
     * says the input lacked the expected prefix, the first suppressed error that says something
     * else is promoted, and the remaining suppressed errors are attached to it. The original first
     * error is not attached to the promoted one. If every error is a prefix mismatch, or none is,
     * the input is returned unchanged.
     */
    private static RuntimeException findSignificant(RuntimeException ex1) {
        if (ex1 != null) {
            String msg = ex1.toString();
            if (msg.contains(WRONG_BLINDED_FORMAT)) {
                // try to found something more significant...
                final Throwable[] t = ex1.getSuppressed();
                int imsg;
                // Skips suppressed errors that are also prefix mismatches; imsg ends at the first
                // error that is not, or at t.length if all of them are.
                for (imsg = 0; imsg < t.length && t[imsg].toString().contains(WRONG_BLINDED_FORMAT); imsg++) {
                }
                if (imsg < t.length) {
                    // found
                    Throwable major = t[imsg];
                    for (int i = 0; i < t.length; i++) {
                        if (i != imsg) {
                            major.addSuppressed(t[i]);
                        }
                    }
                    // A suppressed Throwable that is not a RuntimeException is wrapped so the
                    // method can still return a RuntimeException.
                    ex1 = major instanceof RuntimeException ? (RuntimeException) major : new PrimusProviderException(major);
                }
            }
        }
        return ex1;
    }

}
