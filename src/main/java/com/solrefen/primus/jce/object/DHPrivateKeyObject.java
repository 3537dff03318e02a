/*
 * Represents a Diffie-Hellman private key identified by label or reference, with optional key
 * password and required DH parameters. It never reveals the private value.
 */
package com.solrefen.primus.jce.object;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

public class DHPrivateKeyObject extends DHKeyObject implements DHPrivateKey {

    private static final long serialVersionUID = -4819850867586902295L;

    public DHPrivateKeyObject(byte[] label, DHParameterSpec params) {
        super(label, params);
    }

    public DHPrivateKeyObject(String label, DHParameterSpec params) {
        super(label, params);
    }

    /**
     * In the password overloads, the password comes before params; label and password go into a
     * PlainNamedKeyReference.
     */
    public DHPrivateKeyObject(byte[] label, char[] Keypassword, DHParameterSpec params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DHPrivateKeyObject(String label, char[] Keypassword, DHParameterSpec params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DHPrivateKeyObject(byte[] label, byte[] Keypassword, DHParameterSpec params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DHPrivateKeyObject(String label, byte[] Keypassword, DHParameterSpec params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DHPrivateKeyObject(KeyReference reference, DHParameterSpec params) {
        super(reference, params);
    }

    @Override
    public BigInteger getX() {
        // This always returns null, so the private exponent is not available from this object.
        return null;
    }

}
