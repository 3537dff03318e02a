/*
 * Produces key material from an ECDH agreement run inside the Primus provider, as an HSM-side
 * counterpart to KDf. Callers draw bytes or keys one after another: offset records how much has
 * been handed out, and each request asks returnHsmSecret for a base secret at least offset +
 * nbytes long. That secret is reused from the secretKey cache when large enough, or otherwise
 * regenerated at a size that roundUp enlarges. getBytes exports the base secret's bytes under
 * temporarily relaxed key-access flags and slices out the next range, while getKey passes the same
 * range to KeySplit.splitKey.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusKeyHelper;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

/**
 * HSM counterpart of KDf that accepts only SHA-256, counter start 1 and order "CZi". offset counts
 * the bytes already handed out. Each call derives a fresh base key covering offset + nbytes and
 * slices out the new part.
 * <p>
 * This a part of the HSM things to get secrets for the IES-Family
 */
public class KDfHsm implements KDfI {

            /* Blocksize of ECDH-based HSM-secret. */
            static final int splitKeyBlockSize = 32;
            static final int splitKeyMinimalBlockSize = 16;
            static final int splitKeyMinimalAlignment = 8;
            /**
             * When true, roundUp adds one whole extra block after rounding.
             */
            static final boolean splitKeyOneBlockMore = true;

        /**
         * Resolved once in the constructor; used for the ECDH agreement and for every key
         * translation in this class.
         */
        final PrimusProvider primusProvider;

        /**
         * May be a software key; it is translated into a Primus key each time a secret is
         * generated.
         */
        private final ECPrivateKey key;
        private final ECPublicKey pub;
        private final byte [] derivation;
        /**
         * Most recently generated base secret, with its size in bytes; reused while a request fits
         * within that size.
         */
        private SecretKey secretKey;
        private int secretKeySize = 0;

    /**
     * Number of bytes already handed out by getBytes or getKey; the next request starts slicing
     * here.
     */
    private int offset = 0;

    /**
     * Performs no checks; the factory validates the arguments before calling it.
     */
    private KDfHsm(final ECPrivateKey key, final ECPublicKey pub, final byte[] derivation) {

            this.primusProvider=PrimusProvider.findInstalledOrLastOrNewProvider();

            this.secretKey=null;
            this.key=key;
            this.pub=pub;
            this.derivation=Credentials.clone(derivation);
    }

    /**
     * Only SHA-256, counter start 1 and order "CZi" are accepted. These arguments are checked but
     * not stored, and derivation may be null.
     */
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
        // Only rewinds the offset; the cached secret is kept, so later requests slice it again
        // from its first byte when it is large enough.
        this.offset = 0;
    }

    @Override
    public byte[] getBytes(int nbytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (nbytes < 0)
            throw new IllegalArgumentException("negative number of bytes");
        if (0 == nbytes)
            return new byte[0];
        // Extractable is set true and sensitive false while the base key is created, so its bytes
        // can be exported below. The previous values, possibly null, are restored in reverse order
        // even if generation fails.
        Boolean olde = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        Boolean olds = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, false);
        SecretKey sp;
        try {
            // For example, with offset 16 and nbytes 32 the base key must cover 48 bytes; if it is
            // regenerated, roundUp makes it 96.
            sp = getBaseKey(this.offset + nbytes);
        } finally {
            PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, olds);
            PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, olde);
        }
        assert null != sp;
        assert PrimusKeyHelper.isPrimusKey(sp);
        // Translating through the Primus "AES" KeyFactory gives a key whose getEncoded result
        // holds the raw secret bytes, from which the new range is cut.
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

    /**
     * Returns the entire base key, which may be longer than nbytes, and leaves offset and the
     * key-access flags unchanged.
     */
    public SecretKey getBaseKey(int nbytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (nbytes < 0)
            throw new IllegalArgumentException("negative number of bytes");
        return returnHsmSecret(nbytes);
    }

    public SecretKey getBaseKey()
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        // With no cached key of 128 bytes or more, this generates roundUp(128) = 160 bytes.
        return getBaseKey(128);
    }

    /**
     * Checks the range and delegates; it uses no instance state.
     */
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
        // Unlike getBytes, this leaves the key-access flags unchanged, and nbytes of 0 is still
        // passed to splitKey.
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


    /**
     * Returns null and Primus keys unchanged; any other EC private key is translated by the Primus
     * "EC" KeyFactory.
     */
    private ECPrivateKey importKey(ECPrivateKey key) throws InvalidKeyException,NoSuchAlgorithmException {
        if(key==null) return key;
        if(PrimusKeyHelper.isPrimusKey(key)) return key;
        return (ECPrivateKey) KeyFactory.getInstance("EC", primusProvider).translateKey(key);
    }

    /* Force blocksize to be a multiple of {@link #splitKeyBlockSize} plus one more block. */
    private int roundUp(int byteSize) {
        // Negative sizes count as 0. For example, 40 has a remainder of 8, rounds to 64 and gains
        // one block to become 96; 0 becomes 32 and 32 becomes 64.
        if (byteSize < 0) byteSize=0;

        int r = byteSize%splitKeyBlockSize;
        if (r != 0) {
            byteSize += (splitKeyBlockSize-r);
            assert byteSize%splitKeyBlockSize == 0;
        }

        if (splitKeyOneBlockMore) byteSize += splitKeyBlockSize;

        assert byteSize%splitKeyBlockSize == 0;
        return byteSize;
    }

    private SecretKey generateHsmSecret(int byteSize) throws InvalidAlgorithmParameterException,InvalidKeyException, NoSuchAlgorithmException {
        // The private key is imported on each regeneration, since only a Primus key can be used in
        // the HSM agreement.
        return generateHsmSecret(roundUp(byteSize), importKey(key), pub);
    }

    private SecretKey generateHsmSecret(int byteSize, ECPrivateKey key, ECPublicKey pub) throws InvalidAlgorithmParameterException,InvalidKeyException, NoSuchAlgorithmException {
        // The HSM-secret setting is forced on for this agreement and the previous value restored
        // afterwards, whatever the caller had configured.
        final Boolean o=PrimusConfiguration.getKeyAgreementCreatesHsmBasedSecretKeys();
        PrimusConfiguration.setKeyAgreementCreatesHsmBasedSecretKeys(true);
        try {
            final KeyAgreement ka=KeyAgreement.getInstance("ECDH", primusProvider);
            // The derived length is given in bits: 96 bytes requests 768 bits from EC_DH_SHA256
            // with the stored derivation value.
            ka.init(key, new PrimusSpecs.EcDhParameterSpec("EC_DH_SHA256", derivation, Integer.valueOf(byteSize*Byte.SIZE)));
            ka.doPhase(pub, true);
            final SecretKey k=ka.generateSecret("RAW");
            // Caching the key together with its rounded size lets returnHsmSecret serve smaller
            // later requests without a new agreement.
            this.secretKey = k;
            this.secretKeySize = byteSize;
            return k;
        } finally {
            PrimusConfiguration.setKeyAgreementCreatesHsmBasedSecretKeys(o);
        }
    }

    /* Return key - or re-generate the key - with at least n-bytes.*/
    SecretKey returnHsmSecret(int byteSize) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        // A cached secret is reused only when its recorded size covers the request; otherwise a
        // larger one is generated and replaces it.
        if (secretKey != null) if (byteSize<=secretKeySize) return secretKey;
        return generateHsmSecret(byteSize);
    }
}
