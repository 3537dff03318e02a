package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.rand.LocalSecureRandom;

import java.security.NoSuchAlgorithmException;

/** Random-based EC IES.
 * <p>
 * It needs {@link #initKeys(java.security.PrivateKey, java.security.PublicKey)} to be called with a private key.
 */
public class ECiesRnd extends ECiesEnc {

    public ECiesRnd() {
	try {
	    init2();
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }

    /**
     * Draws fresh 16-byte derivation, encoding and nonce values for each instance. Both key sizes
     * are given in bits, 1<<8 = 256.
     */
    private void init2() throws NoSuchAlgorithmException {
	byte[] derivation = LocalSecureRandom.randomBytes(16);
	byte[] encoding = LocalSecureRandom.randomBytes(16);
	byte[] nonce = LocalSecureRandom.randomBytes(16);
	int macKeySize = 1<<8; // 256 bit
	int cipherKeySize = 1<<8; // 256 bit
	String cipherMode = "AES/CBC/PKCS5Padding";
	init(derivation,encoding,macKeySize,cipherKeySize,nonce);
	initCipher(cipherMode);
    }

}
