/*
 * Represents an XMSS private key held only by name or key reference. Each constructor either hands
 * a label straight to XmssKeyObject, or first wraps the label with a password or password hash in
 * a PlainNamedKeyReference and goes through the KeyReference constructor. getKey gives out no key
 * material.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;

public class XmssPrivateKeyObject extends XmssKeyObject implements PrimusSpecs.XmssPrivateKey {

    private static final long serialVersionUID = 4827194660864152551L;


    public XmssPrivateKeyObject(byte[] labelBytes) {
        super(labelBytes);
    }

    public XmssPrivateKeyObject(String label) {
        super(label);
    }

    public XmssPrivateKeyObject(byte[] labelBytes, char[] password) {
        this(new PlainNamedKeyReference(labelBytes, password));
    }

    public XmssPrivateKeyObject(String label, char[] password) {
        this(new PlainNamedKeyReference(label, password));
    }

    public XmssPrivateKeyObject(byte[] labelBytes, byte[] passwordHash) {
        this(new PlainNamedKeyReference(labelBytes, passwordHash));
    }

    public XmssPrivateKeyObject(String label, byte[] passwordHash) {
        this(new PlainNamedKeyReference(label, passwordHash));
    }

    public XmssPrivateKeyObject(KeyReference keyReference) {
        super(keyReference);
    }

     /**
      * Returns null rather than throwing, so callers must test the result before using it.
      */
     @Override
    public byte[] getKey() {
        // cannot be exposed
        return null;
    }

}
