/*
 * Runs the EC IES from a freshly generated ephemeral key pair. Every curve or HSM setting change
 * regenerates the pair through init2, initKey pairs the ephemeral private key with the recipient's
 * public key, and getEphPublicKey hands out the public half to send. Supplying explicit keys
 * through initKeys drops the ephemeral pair. Output order strings are translated before the parent
 * sees them.
 */
package com.solrefen.primus.jce.ies;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/** A differently geared EC IES, i.e. one without immediately available keys.
 *
 * Initialization sequence:
 * <ul>
 *   <li> 1. call setCurve
 *   <li> 2. call initKey(recipientPublicKey)
 *   <li> 3. call initMode
 *   <li> 4. call {@link #getEphPublicKey()} and send it to the recipient
 * </ul>
 */
public class ECiesEph extends ECiesStr {

    private static final String outputOrderDefault = "uct";

    private String outputOrder = outputOrderDefault;

    private PrivateKey ephPrivateKey = null;
    private PublicKey ephPublicKey = null;

    public ECiesEph() {
	setOutputOrder(outputOrder);
	{	
	    setCurveX("secp256r1"); 
	}
    }

    @Override
    public void setCurve(String curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	super.setCurve(curve);
	init2();
    }

    @Override
    public void setCurve(ECGenParameterSpec curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	super.setCurve(curve);
	init2();
    }

    @Override
    public void setCurve(AlgorithmParameterSpec curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	super.setCurve(curve);
	init2();
    }

    @Override
    public void setHsmBasedPrivateKeys(boolean hsmBasedPrivateKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	super.setHsmBasedPrivateKeys(hsmBasedPrivateKeys);
	init2();
    }

    @Override
    public void setHsmBasedSymmetricKeys(boolean hsmBasedSymmetricKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	super.setHsmBasedSymmetricKeys(hsmBasedSymmetricKeys);
	init2();
    }
    
    @Override
    public void setOutputOrder(String outputOrder) {
	if (outputOrder == null) {
	    throw new IllegalArgumentException("null output order");
	}
	String o = outputOrder;
	while (true) {
	    if (o.startsWith("u")) {
		o = o.substring(1);
	    } else if (o.endsWith("u")) {
		o = o.substring(0,o.length() - 1);
	    } else {
		break;
	    }
	}
	o = o.replace('t','m');
	o = o.replace('c','o');
	super.setOutputOrder(o);
	this.outputOrder = outputOrder;
    }

    /**
     * All three parts are checked before assignment, so a failure keeps the previous pair.
     */
    private void init2() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	KeyPair ekp  = generateKeyPair();
	if (ekp == null) {
	    throw new IllegalStateException("no ephemeral keypair produced");
	}
	PrivateKey ek = ekp.getPrivate();
	if (ek == null) {
	    throw new IllegalStateException("null ephemeral private key");
	}
	PublicKey ep = ekp.getPublic();
	if (ep == null) {
	    throw new IllegalStateException("null ephemeral public key");
	}
	ephPrivateKey = ek;
	ephPublicKey = ep;
    }

    public PublicKey getEphPublicKey() {
	return ephPublicKey;
    }

    protected PrivateKey getEphPrivateKey() {
	return ephPrivateKey;
    }

    @Override
    public void initMode(int mode) {
	super.initMode(mode);
	// Stores the mode that ECiesEncBase's update and doFinal require before processing.
	this.mode = mode;
    }

    /** Initialize with the ephemeral private key and the recipient's public key.
     */
    public void initKey(PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException {
	super.initKeys(ephPrivateKey,publicKey);
    }

    /**
     * Rethrows the checked key exceptions unchecked, for callers like ECiesSelf.initMode that
     * cannot declare them.
     */
    protected void initKeyX(PublicKey publicKey) {
	try {
	    initKey(publicKey);
	} catch (InvalidKeyException | NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }

    /** Initialize with explicit keys, discarding the ephemeral key pair.
     */
    @Override
    public void initKeys(PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException {
	// The ephemeral pair is cleared before the parent call, so it is gone even if that call
	// throws.
	ephPrivateKey = null;
	ephPublicKey = null;
	super.initKeys(privateKey,publicKey);
    }

    /**
     * Fails until an agreement has produced a secret.
     */
    public byte[] getSecret() {
	ECieska.Secret secret = this.secret;
	if (secret == null) {
	    throw new IllegalStateException("secret not yet initialized, public recepient key missing");
	}
	return secret.getSecretBytes();
    }
}
