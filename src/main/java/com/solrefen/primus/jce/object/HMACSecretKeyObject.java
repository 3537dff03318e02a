/*
 * Represents an HMAC secret key by reference: a label, a label with a password or password hash,
 * or a KeyReference, together with the algorithm name. All of this is passed to SecretKeyObject.
 */
package com.solrefen.primus.jce.object;

import javax.crypto.SecretKey;

public class HMACSecretKeyObject extends SecretKeyObject implements SecretKey {

    private static final long serialVersionUID = 8593496953294555710L;

    public HMACSecretKeyObject(byte[] labelBytes, String algorithm) {
        super(labelBytes, algorithm);
    }

    public HMACSecretKeyObject(String label, String algorithm) {
        super(label, algorithm);
    }

    public HMACSecretKeyObject(byte[] labelBytes, char[] password, String algorithm) {
        // The password and password-hash variants wrap the label in a PlainNamedKeyReference and
        // go through the KeyReference constructor. The label-only variants pass the label straight
        // to the superclass.
        this(new PlainNamedKeyReference(labelBytes, password), algorithm);
    }

    public HMACSecretKeyObject(String label, char[] password, String algorithm) {
        this(new PlainNamedKeyReference(label, password), algorithm);
    }

    public HMACSecretKeyObject(byte[] labelBytes, byte[] passwordHash, String algorithm) {
        this(new PlainNamedKeyReference(labelBytes, passwordHash), algorithm);
    }

    public HMACSecretKeyObject(String label, byte[] passwordHash, String algorithm) {
        this(new PlainNamedKeyReference(label, passwordHash), algorithm);
    }

    public HMACSecretKeyObject(KeyReference keyReference, String algorithm) {
        super(keyReference, algorithm);
    }

}
