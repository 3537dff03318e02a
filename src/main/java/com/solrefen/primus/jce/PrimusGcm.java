package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.spec.GCMParameterSpec2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES/GCM helpers that provide the authentication tag (and the generated IV)
 * separately from the cipher text.
 */

public class PrimusGcm {

    /**
     * The tag length is in bytes; 16 bytes become 128 bits for GCMParameterSpec.
     */
    private static final int GCM_TAG_LENGTH = 16;

    /**
     * @param tagHolder  must not be null or of length 0, its first element receives the tag
     * @return the cipher text without the tag
     */

    public static byte[] gcmEncryptWithTag(SecretKey aesKey, byte[] iv, byte[] input, byte[][] tagHolder)
            throws BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Checked before any cipher work, so a missing holder never costs an encryption.
        if (tagHolder == null || tagHolder.length == 0) {
            throw new IllegalArgumentException("missing tag holder");
        }
        Cipher gcm = gcmCipher();
        gcm.init(Cipher.ENCRYPT_MODE, aesKey, gcmParameterSpec(iv));
        byte[] gcmEnc = gcm.doFinal(input);
        int tagLength = GCM_TAG_LENGTH;
        // doFinal appends the tag after the cipher text; for 20 bytes of input it returns 36
        // bytes, split into 20 and 16.
        byte[] gcmEncTagFree = Arrays.copyOfRange(gcmEnc, 0, gcmEnc.length - tagLength);
        byte[] gcmEncTag = Arrays.copyOfRange(gcmEnc, gcmEnc.length - tagLength, gcmEnc.length);
        tagHolder[0] = gcmEncTag; // extra tag
        return gcmEncTagFree;
    }

    /**
     * @param ivHolder   must not be null or of length 0, its first element receives the generated iv
     * @param tagHolder  must not be null or of length 0, its first element receives the tag
     * @return the cipher text without the tag
     */

    public static byte[] gcmEncryptWithTag(SecretKey aesKey, byte[] input, byte[][] ivHolder, byte[][] tagHolder)
            throws BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (ivHolder == null || ivHolder.length == 0) {
            throw new IllegalArgumentException("missing iv holder");
        }
        if (tagHolder == null || tagHolder.length == 0) {
            throw new IllegalArgumentException("missing tag holder");
        }
        Cipher gcm = gcmCipher();
        // No IV is supplied here; the cipher picks one, and it is read back after encryption.
        gcm.init(Cipher.ENCRYPT_MODE, aesKey, gcmParameterSpec());
        byte[] gcmEnc = gcm.doFinal(input);
        ivHolder[0] = gcm.getIV();
        int tagLength = GCM_TAG_LENGTH;
        byte[] gcmEncTagFree = Arrays.copyOfRange(gcmEnc, 0, gcmEnc.length - tagLength);
        byte[] gcmEncTag = Arrays.copyOfRange(gcmEnc, gcmEnc.length - tagLength, gcmEnc.length);
        tagHolder[0] = gcmEncTag; // extra tag
        return gcmEncTagFree;
    }

    /**
     * @param input cipher text without the tag
     * @param tag extra tag
     * @return the plain text
     */

    public static byte[] gcmDecryptWithTag(SecretKey aesKey, byte[] iv, byte[] input, byte[] tag)
            throws BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher gcm = gcmCipher();
        gcm.init(Cipher.DECRYPT_MODE, aesKey, gcmParameterSpec(iv));
        // The tag is appended again because GCM decryption expects it at the end; a wrong tag
        // makes doFinal throw, which is a BadPaddingException.
        byte[] gcmDec = gcm.doFinal(Concat.cat(input, tag));
        return gcmDec;
    }

    private static Cipher gcmCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/GCM/NoPadding", PrimusProvider.findInstalledOrLastOrNewProvider());
    }

    private static GCMParameterSpec gcmParameterSpec(byte[] iv) {
        return gcmParameterSpec(GCM_TAG_LENGTH, iv);
    }

    private static GCMParameterSpec gcmParameterSpec() {
        return gcmParameterSpec(GCM_TAG_LENGTH);
    }

    private static GCMParameterSpec gcmParameterSpec(int tagLength, byte[] iv) {
        if (iv == null) {
            throw new IllegalArgumentException("missing IV");
        }
        // The multiplication is done in long so overflow is detectable; 16 gives 128.
        long bitsLong = tagLength * 8L;
        int bits = (int) bitsLong;
        if (bits != bitsLong) {
            throw new ArithmeticException("input overflow");
        }
        return new GCMParameterSpec(bits, iv);
    }

    private static GCMParameterSpec gcmParameterSpec(int tagLength) {
        long bitsLong = tagLength * 8L;
        int bits = (int) bitsLong;
        if (bits != bitsLong) {
            throw new ArithmeticException("input overflow");
        }
        return new GCMParameterSpec2(bits);
    }
}
