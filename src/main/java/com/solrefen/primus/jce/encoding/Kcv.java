package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key check value is the uppercase hex of the key's encryption of one zero block, cut to
 * kcvlength characters. With the default 6, it is the first 3 bytes of that ciphertext.
 */
public class Kcv {
    
    public static final int DEFAULT_KCV_LENGTH = 6;

    public static String kcv(final SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return kcv(key, DEFAULT_KCV_LENGTH);
    }

    public static String kcv(final SecretKey key, final int kcvlength) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (key==null) {
            throw new IllegalArgumentException("null key");
        }
        // Primus keys are used through the Primus provider; all other keys go through the Sun
        // cipher.
        final PrimusProvider primusProvider = KeyObject.isPrimusKey(key)?PrimusProvider.findInstalledOrLastOrNewProvider():null;
        if (matches(key, "AES")) {
            return kcvaes(key, kcvlength, primusProvider);
        } else if (matches(key, "TDEA","DESede","DDEA")) {
            return kcvtdea(key, kcvlength, primusProvider);
        } else { // unknown key algorithm
            // Algorithms other than AES and the triple-DES names give null, not an exception.
            return null;
        }
    }

    private static boolean matches(final Key key, final String ...types) {
        if (key==null || types==null)
            return false;
        final String alg = key.getAlgorithm();
        if (alg==null)
            return false;
        for (String type : types) {
            // Algorithm names are compared case-insensitively.
            if (alg.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }
    
    /**
     * TDEA KeyCheck value
     * @param tdea key to compute kcv for
     */
    static String kcvtdea(SecretKey tdea, int kcvlength, final PrimusProvider primusProvider) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (tdea==null) {
            throw new IllegalArgumentException("null key");
        }
        
        // A 16-byte two-key key is expanded to 24 bytes before the cipher is initialised.
        tdea = blowup2des(tdea); // if necessary blowup 2-key to 3-key TDES

        // init cipher
        final Cipher cipher;
        if (primusProvider==null) {
            cipher = SunObjects.getCipherInstance("DESede/ECB/NoPadding");
            if (matches(tdea, "TDEA","DDEA"))
                tdea = new SecretKeySpec(tdea.getEncoded(),"DESede"); // rename the algorithm for the Sun cipher
        } else {
            cipher = Cipher.getInstance("TDEA_ECB",primusProvider);
        }
        cipher.init(Cipher.ENCRYPT_MODE, tdea);

        // encrypt zeros
        byte[] zeroblock = new byte[8];
        // ECB with no padding on exactly one block: the update and doFinal results are
        // concatenated, so the output is whole however the block is split between them.
        byte[] encryptedupdate = cipher.update(zeroblock); //never empty
        byte[] encryptedfinal = cipher.doFinal(); //always empty
        byte[] encrypted = Concat.cat(encryptedupdate, encryptedfinal);

        // kcv is the leading kcvlength hexadecimal digits of the encrypted block
        final String kcv = HexBytesEncoding.encodeCompact(encrypted).toUpperCase(Locale.US);
        assert kcv!=null;
        // A kcvlength above the hex length returns all of it (16 characters for TDEA, 32 for AES).
        // A negative kcvlength throws StringIndexOutOfBoundsException.
        return kcv.length()>kcvlength ? kcv.substring(0, kcvlength) : kcv;
    }

    /**
     * AES KeyCheck Value (encrypted zero block)
     */
    static String kcvaes(final SecretKey aes, final int kcvlength, final PrimusProvider primusProvider) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (aes==null) {
            throw new IllegalArgumentException("null key");
        }

        // init cipher
        final Cipher cipher;
        if (primusProvider==null) {
            cipher = SunObjects.getCipherInstance("AES/ECB/NoPadding");
        } else {
            cipher = Cipher.getInstance("AES_ECB",primusProvider);
        }
        cipher.init(Cipher.ENCRYPT_MODE, aes);

        // encrypt zeros
        byte[] zeroblock = new byte[16];
        byte[] encryptedupdate = cipher.update(zeroblock); //never empty
        byte[] encryptedfinal = cipher.doFinal(); //always empty
        byte[] encrypted = Concat.cat(encryptedupdate, encryptedfinal);

        // kcv is the leading kcvlength hexadecimal digits of the encrypted block
        final String kcv = HexBytesEncoding.encodeCompact(encrypted).toUpperCase(Locale.US);
        assert kcv!=null;
        return kcv.length()>kcvlength ? kcv.substring(0, kcvlength) : kcv;
    }
    
    /**
     * TDEA KeyCheck value in CBC mode with a zero IV
     * @param tdea key to compute kcv for
     */
    static String kcvtdeacbc(SecretKey tdea, int kcvlength, final PrimusProvider primusProvider) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        if (tdea==null) {
            throw new IllegalArgumentException("null key");
        }
        
        tdea = blowup2des(tdea); // if necessary blowup 2-key to 3-key TDES

        // init cipher
        final Cipher cipher;
        if (primusProvider==null) {
            cipher = SunObjects.getCipherInstance("DESede/CBC/NoPadding");
            if (matches(tdea, "TDEA","DDEA"))
                tdea = new SecretKeySpec(tdea.getEncoded(),"DESede"); // rename the algorithm for the Sun cipher
        } else {
            cipher = Cipher.getInstance("TDEA_CBC",primusProvider);
        }
        
        // encrypt zeros
        byte[] zeroblock = new byte[8];
        
        // With a zero IV the first CBC block is E(0 xor 0) = E(0), so the result equals kcvtdea
        // for the same key.
        cipher.init(Cipher.ENCRYPT_MODE, tdea, new IvParameterSpec(zeroblock));
        
        byte[] encryptedupdate = cipher.update(zeroblock); //never empty
        byte[] encryptedfinal = cipher.doFinal(); //always empty
        byte[] encrypted = Concat.cat(encryptedupdate, encryptedfinal);

        // kcv is the leading kcvlength hexadecimal digits of the encrypted block
        final String kcv = HexBytesEncoding.encodeCompact(encrypted).toUpperCase(Locale.US);
        assert kcv!=null;
        return kcv.length()>kcvlength ? kcv.substring(0, kcvlength) : kcv;
    }

    /**
     * blowup 2-key 2des to 3-key 3des, other keys unchanged
     */
    private static SecretKey blowup2des(SecretKey tdea) {
        // Non-DES keys, and keys whose getEncoded returns null, are returned unchanged.
        if (matches(tdea, "TDEA","DESede","DDEA")) { // make sure to operate on TDES or DES
            final byte[] bytes = tdea.getEncoded(); // get bytes
            if (bytes!=null && bytes.length==16) { // if 2des (128 bits), then bytes 0...15 and 0..7
                final byte[] bytes2 = new byte[24];
                System.arraycopy(bytes, 0, bytes2, 0, 16);
                // The layout becomes bytes 0..15 followed by bytes 0..7, i.e. K1 K2 K1.
                System.arraycopy(bytes, 0, bytes2, 16, 8);
                return new SecretKeySpec(bytes2,tdea.getAlgorithm()); // replace that key with a 3des
            }
        }
        return tdea;
    }
}
