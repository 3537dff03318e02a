package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusKeyHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * HSM counterpart of KDf that accepts only SHA-256, counter start 1 and order "CZi". offset counts
 * the bytes already handed out. Each call derives a fresh base key covering offset + nbytes and
 * slices out the new part.
 */
public class KDfHsm extends KDfHsm0 implements KDfI {
    private int offset = 0;

    private KDfHsm(final ECPrivateKey key, final ECPublicKey pub, final byte[] derivation) {
        super(key, pub, derivation);
    }

    public static KDfHsm getInstance(final String mdMode,
                                     final ECPrivateKey key, final ECPublicKey pub,
                                     final byte[] derivation, final int counterStart,
                                     final String digestOrder)
            throws NoSuchAlgorithmException {
        if (null == mdMode)
            throw new IllegalArgumentException("no mode");
        if (!"SHA-256".equals(mdMode))
            throw new IllegalArgumentException("unsupported mode " + mdMode);
        if (null == key)
            throw new IllegalArgumentException("no key");
        if (null == pub)
            throw new IllegalArgumentException("no public key");
        if (1 != counterStart)
            throw new IllegalArgumentException("unsupported counter start " + counterStart);
        if (null == digestOrder)
            throw new IllegalArgumentException("no digest order");
        if (!"CZi".equals(digestOrder))
            throw new IllegalArgumentException("unsupported digest order " + digestOrder);
        return new KDfHsm(key, pub, derivation);
    }

    @Override
    public void reset() {
        // Only the offset is reset; the next call derives again from the start of the stream.
        this.offset = 0;
    }

    @Override
    public byte[] getBytes(int nbytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (nbytes < 0)
            throw new IllegalArgumentException("negative number of bytes");
        if (0 == nbytes)
            return new byte[0];
        // The base key is made extractable and non-sensitive only so its bytes can be exported
        // below. Both flags are restored in finally, even if derivation fails.
        Boolean olde = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        Boolean olds = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, false);
        SecretKey sp;
        try {
            sp = getBaseKey(this.offset + nbytes);
        } finally {
            PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, olds);
            PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, olde);
        }
        assert null != sp;
        assert PrimusKeyHelper.isPrimusKey(sp);
        // The whole base key is exported, including bytes already returned. For example, offset 16
        // and nbytes 32 derive 48 bytes and return bytes 16 to 47.
        byte[] bytes0 = KeyFactory.getInstance("AES", this.primusProvider).translateKey(sp).getEncoded();
        assert bytes0 != null;
        assert nbytes == 0 || bytes0.length != 0;
        byte[] bytes = Arrays.copyOfRange(bytes0, this.offset, this.offset + nbytes);
        this.offset += nbytes;
        return bytes;
    }

    @Override
    public byte[] getBytesX(int nbytes) {
        try {
            return getBytes(nbytes);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public SecretKey getBaseKey(int nbytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (nbytes < 0)
            throw new IllegalArgumentException("negative number of bytes");
        return returnHsmSecret(nbytes);
    }

    public SecretKey getBaseKey()
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        // Derives 128 bytes and does not move the offset.
        return getBaseKey(128);
    }

    public SecretKey splitKey(SecretKey baseKey, int offset, int length, String algorithm)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (offset < 0)
            throw new IllegalArgumentException("negative offset");
        if (length < 0)
            throw new IllegalArgumentException("negative length");
        return KeySplit.splitKey(baseKey, offset, length, algorithm);
    }

    @Override
    public SecretKey getKey(int nbytes, String algorithm)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (nbytes < 0)
            throw new IllegalArgumentException("negative number of bytes");
        // Uses the same slicing as getBytes, but KeySplit cuts the key, so the bytes are never
        // exported here.
        SecretKey sp = splitKey(returnHsmSecret(this.offset + nbytes), this.offset, nbytes, algorithm);
        this.offset += nbytes;
        return sp;
    }

    @Override
    public SecretKey getKeyX(int nbytes, String algorithm) {
        try {
            return getKey(nbytes, algorithm);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
