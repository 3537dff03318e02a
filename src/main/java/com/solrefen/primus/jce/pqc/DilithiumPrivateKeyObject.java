/*
 * Marks a Dilithium key object as a private key, built from a bare label, a label plus
 * credentials, or an existing key reference.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;

import java.security.PrivateKey;

public class DilithiumPrivateKeyObject extends DilithiumKeyObject  implements PrivateKey {
    private static final long serialVersionUID = -3219371141044005189L;
    public DilithiumPrivateKeyObject(byte[] label) {
        super(label);
    }
    public DilithiumPrivateKeyObject(String label) {
        super(label);
    }

    /**
     * The password and password-hash constructors wrap the label and credential in a
     * PlainNamedKeyReference and pass through the key-reference constructor, while the bare-label
     * constructors hand the label straight to the parent.
     */
    public DilithiumPrivateKeyObject(byte[] label, char[] password) {
        this(new PlainNamedKeyReference(label, password));
    }
    public DilithiumPrivateKeyObject(String label, char[] password) {
        this(new PlainNamedKeyReference(label, password));
    }
    
    public DilithiumPrivateKeyObject(byte[] label, byte[] passwordHash) {
        this(new PlainNamedKeyReference(label, passwordHash));
    }
    public DilithiumPrivateKeyObject(String label, byte[] passwordHash) {
        this(new PlainNamedKeyReference(label, passwordHash));
    }
    
    public DilithiumPrivateKeyObject(KeyReference keyReference) {
        super(keyReference);
    }
}
