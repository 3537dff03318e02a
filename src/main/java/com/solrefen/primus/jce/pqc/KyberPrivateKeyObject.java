package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;

import java.security.PrivateKey;

/**
 * <p>The private key part of a Kyber / ML-KEM key pair held in the HSM.</p>
 *
 */
public class KyberPrivateKeyObject extends KyberKeyObject implements PrivateKey {

    /**
     * Changing this breaks deserialisation of instances serialised before the change.
     */
    private static final long serialVersionUID = 7816057533148622650L;

    /**
     * Initialisation of the private key object with the label bytes only.
     * @param labelBytes
     */
    public KyberPrivateKeyObject(final byte[] labelBytes) {
        super(labelBytes);
    }

    /**
     * Initialisation of the private key object with the label only.
     * @param label a label (the key must be in the token, otherwise a runtime exception will occur).
     */
    public KyberPrivateKeyObject(final String label) {
        super(label);
    }

    /**
     * Initialisation of the private key object with the label bytes and the key password.
     * @param labelBytes
     * @param password
     */
    public KyberPrivateKeyObject(final byte[] labelBytes, final char[] password) {
        // The label and password are wrapped in a PlainNamedKeyReference, and the KeyReference
        // constructor does the rest.
        this(new PlainNamedKeyReference(labelBytes, password));
    }

    /**
     * Initialisation of the private key object with a label and the key password.
     * @param label a label (the key must be in the token, otherwise a runtime exception will occur).
     * @param password
     */
    public KyberPrivateKeyObject(final String label, final char[] password) {
        this(new PlainNamedKeyReference(label, password));
    }

    /**
     * Initialisation of the private key object with the label bytes and the key password hash.
     * @param labelBytes
     * @param passwordHash
     */
    public KyberPrivateKeyObject(final byte[] labelBytes, final byte[] passwordHash) {
        // Same as the password form, but takes the password hash instead of the password.
        this(new PlainNamedKeyReference(labelBytes, passwordHash));
    }

    /**
     * Initialisation of the private key object with a label and the key password hash.
     * @param label a label (the key must be in the token, otherwise a runtime exception will occur).
     * @param passwordHash
     */
    public KyberPrivateKeyObject(final String label, final byte[] passwordHash) {
        this(new PlainNamedKeyReference(label, passwordHash));
    }

    /**
     * Initialisation of the private key object with the KeyReference of an existing HSM key.
     * @param keyReference reference to an existing HSM key.
     */
    public KyberPrivateKeyObject(final KeyReference keyReference) {
        // All credential-taking constructors end here.
        super(keyReference);
    }
}
