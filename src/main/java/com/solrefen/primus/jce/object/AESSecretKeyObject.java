/*
 * Represents an AES secret key that is identified by a label or a KeyReference rather than by key
 * bytes. Every constructor passes the fixed algorithm name to SecretKeyObject.
 */
package com.solrefen.primus.jce.object;

import javax.crypto.SecretKey;

public class AESSecretKeyObject extends SecretKeyObject implements SecretKey {

    private static final long serialVersionUID = -8874949082060693054L;

    private static final String ALGORITHM = "AES";

    public AESSecretKeyObject(byte[] label) {
        super(label, ALGORITHM);
    }

    public AESSecretKeyObject(String label) {
        super(label, ALGORITHM);
    }

    /**
     * Each label-plus-password overload wraps both values in a PlainNamedKeyReference and
     * delegates to the reference constructor.
     */
    public AESSecretKeyObject(byte[] label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public AESSecretKeyObject(String label, char[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public AESSecretKeyObject(byte[] label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public AESSecretKeyObject(String label, byte[] Keypassword) {
        this(new PlainNamedKeyReference(label, Keypassword));
    }

    public AESSecretKeyObject(KeyReference reference) {
        super(reference, ALGORITHM);
    }

}
