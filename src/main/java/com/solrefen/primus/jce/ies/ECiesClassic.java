/*
 * Configures the scheme with 256-bit MAC and AES keys, AES/CBC/PKCS5Padding and no derivation,
 * encoding or nonce; because a cipher is set, the KDF order becomes "cm". Its header is a single
 * DER-encoded public key. headerLengthNeeded reads its DER length, metaData writes it and
 * initFromMetaDataFromInside reads it back, with runtime failures wrapped as ECiesHeaderException.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.encoding.PublicKeyDecodingHelper;
import com.solrefen.primus.jce.spi0.ECiesHeaderException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

@SuppressWarnings("WeakerAccess")
public class ECiesClassic extends ECiesEncBase {

    public ECiesClassic() {
        try {
            init2();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void init2() throws NoSuchAlgorithmException {
        byte[] derivation = null, encoding = null, nonce = null;
        int macKeySize = 256, cipherKeySize = 256;
        String cipherMode = aesCipherModeDefault;
        init(derivation, encoding, macKeySize, cipherKeySize, nonce);
        // Run after init, so the automatic KDF order switches to "cm".
        initCipher(cipherMode);
    }

    protected PublicKey decodePublicKey(byte[] encoded) {
        return encoded == null ? null : PublicKeyDecodingHelper.toPublicKey(encoded);
    }

    // header

    @Override
    public int headerLengthNeeded(byte[] header) {
        try {
            return ECiesEnc.lengthNeededForDer(header);
        } catch (RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
    }

    @Override
    protected boolean encodeOnePublicKeyOnly() {
        // Only one public key goes into the header, which matches the single-key decoding below.
        return true;
    }

    @Override
    protected boolean doCheckMetaDataEncoding() {
        return false;
    }

    @Override
    protected void checkMetaDataMac() {
    }
    
    @Override
    public byte[] metaData() {
        try {
            PublicKey publicKey = null;
            // The ephemeral public key comes first; if there is none, the public half of the held
            // key pair is used.
            if ((publicKey = getEphPublicKey()) == null
                    && (keys != null)) {
                publicKey = keys.getPublic();
            }
            return encode(publicKey);
        } catch (RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
    }
    
    @Override
    protected void initFromMetaDataFromInside(byte[] encoded) {
        try {
            // The decoded key becomes the only entry; null input gives a null entry instead of an
            // error.
            publicKeys = new PublicKey[] { decodePublicKey(encoded) };
        } catch (RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
    }

}
