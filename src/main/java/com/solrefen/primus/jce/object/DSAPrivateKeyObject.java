/*
 * Represents a DSA private key identified by label or reference, optionally with a key password,
 * together with DSA parameters. It never returns the private value.
 */
package com.solrefen.primus.jce.object;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

public class DSAPrivateKeyObject extends DSAKeyObject implements DSAPrivateKey {

    private static final long serialVersionUID = -4333052138220905367L;

    public DSAPrivateKeyObject(byte[] label, DSAParams params) {
        super(label, params);
    }

    public DSAPrivateKeyObject(String label, DSAParams params) {
        super(label, params);
    }

    /**
     * The password overloads take the password before params and wrap label and password in a
     * PlainNamedKeyReference.
     */
    public DSAPrivateKeyObject(byte[] label, char[] Keypassword, DSAParams params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DSAPrivateKeyObject(String label, char[] Keypassword, DSAParams params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DSAPrivateKeyObject(byte[] label, byte[] Keypassword, DSAParams params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DSAPrivateKeyObject(String label, byte[] Keypassword, DSAParams params) {
        this(new PlainNamedKeyReference(label, Keypassword), params);
    }

    public DSAPrivateKeyObject(KeyReference reference, DSAParams params) {
        super(reference, params);
    }



    @Override
    public BigInteger getX() {
        // This always returns null, so no private value x is exposed.
        return null;
    }

}
