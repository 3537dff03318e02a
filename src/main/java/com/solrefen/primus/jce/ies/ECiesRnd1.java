package com.solrefen.primus.jce.ies;

import java.security.KeyPair;
import java.security.PrivateKey;

/** Random-based EC IES with one public key included in every message.
 */
public class ECiesRnd1 extends ECiesRnd {

    /**
     * Only one public key is written into the metadata.
     */
    @Override
    protected boolean encodeOnePublicKeyOnly() {
	return true;
    }

    @Override
    protected boolean doCheckMetaDataEncoding() {
	return false;
    }

    /**
     * The public half stays null, so doSecret relies on the keys read from the metadata.
     */
    public void initKeys(PrivateKey key) {
	initKeys(new KeyPair(null,key));
    }

}
