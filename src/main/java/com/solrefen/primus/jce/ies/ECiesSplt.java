package com.solrefen.primus.jce.ies;

import java.security.NoSuchAlgorithmException;

/** A simplified EC IES without derivation, encoding or nonce parameters.
 */
public class ECiesSplt extends ECiesEph {

    /**
     * Fixes the parent to null derivation, encoding and nonce values, 256-bit MAC and cipher keys,
     * and AES-CBC with PKCS5 padding; a missing algorithm fails construction unchecked.
     */
    public ECiesSplt() {
	try {
	    init2();
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }

    private void init2() throws NoSuchAlgorithmException {
	byte[] derivation = null;
	byte[] encoding = null;
	byte[] nonce = null;
	int macKeySize = 1<<8; // 256 bit
	int cipherKeySize = 1<<8; // 256 bit
	String cipherMode = "AES/CBC/PKCS5Padding";
	init(derivation,encoding,macKeySize,cipherKeySize,nonce);
	initCipher(cipherMode);
    }

}
