/*
 * Represents a Camellia secret key identified by a label or a KeyReference. Every constructor
 * supplies the fixed algorithm name to SecretKeyObject.
 */
package com.solrefen.primus.jce.object;

import javax.crypto.SecretKey;

public class CamelliaSecretKeyObject extends SecretKeyObject implements SecretKey {

    private static final long serialVersionUID = -7724591983798736877L;

    private static final String ALGORITHM = "Camellia";

    public CamelliaSecretKeyObject(byte[] label) {
        super(label, ALGORITHM);
    }

    public CamelliaSecretKeyObject(String label) {
        super(label, ALGORITHM);
    }

    /**
     * The password overloads wrap the label and password in a PlainNamedKeyReference and chain to
     * the reference constructor.
     */
    public CamelliaSecretKeyObject(byte[] label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public CamelliaSecretKeyObject(String label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public CamelliaSecretKeyObject(byte[] label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public CamelliaSecretKeyObject(String label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public CamelliaSecretKeyObject(KeyReference reference) {
        super(reference, ALGORITHM);
    }

}
