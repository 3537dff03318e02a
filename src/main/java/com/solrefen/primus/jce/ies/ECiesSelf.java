/*
 * Encrypts to its own ephemeral key: before the mode is recorded, initMode agrees the ephemeral
 * private key with its own public half, for either direction, if those keys still exist.
 */
package com.solrefen.primus.jce.ies;

import java.security.PrivateKey;
import java.security.PublicKey;

/** Self (i.e. symmetric) EC IES.
 *
 * @see ECiesSplt
 */
public class ECiesSelf extends ECiesSplt {

    @Override
    public void initMode(int mode) {
	if (isDecryptMode(mode)) {
	    PrivateKey pr = getEphPrivateKey();
	    PublicKey pu = getEphPublicKey();
	    if (pr != null && pu != null) {
		initKeysX(pr,pu);
	    }
	} else {
	    PublicKey pu = getEphPublicKey();
	    if (pu != null) {
		initKeyX(pu);
	    }
	}
	super.initMode(mode);
    }

}
