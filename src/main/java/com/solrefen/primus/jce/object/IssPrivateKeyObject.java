/*
 * Names an ISS private key by label, password, password hash or key reference and answers the
 * IssPrivateKey queries. Parameters come from the linked public key object, while index, seed and
 * key are returned as fixed values.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;

public class IssPrivateKeyObject extends IssKeyObject implements PrimusSpecs.IssPrivateKey  {

    private static final long serialVersionUID = -1268951918163703479L;

    public IssPrivateKeyObject(byte[] labelBytes) {
        super(labelBytes);
    }

    public IssPrivateKeyObject(String label) {
        super(label);
    }

    public IssPrivateKeyObject(byte[] labelBytes, char[] password) {
        this(new PlainNamedKeyReference(labelBytes, password));
    }

    public IssPrivateKeyObject(String label, char[] password) {
        this(new PlainNamedKeyReference(label, password));
    }

    public IssPrivateKeyObject(byte[] labelBytes, byte[] passwordHash) {
        this(new PlainNamedKeyReference(labelBytes, passwordHash));
    }

    public IssPrivateKeyObject(String label, byte[] passwordHash) {
        this(new PlainNamedKeyReference(label, passwordHash));
    }

    public IssPrivateKeyObject(KeyReference keyReference) {
        super(keyReference);
    }
    
    
	@Override
	public PrimusSpecs.IssParameters getParameters() {
		final KeyObject linked = this.getLinked();
		// Returns null when there is no linked object, when the object is linked to itself, or
		// when the linked object is not an IssPublicKeyObject.
		if (linked == null || linked == this || !(linked instanceof IssPublicKeyObject )) return null;
		return ((IssPublicKeyObject)linked).getParameters();
	}
	
	
	@Override
	public int getIndex() {
		return 0;
	}
	
	@Override
	public byte[] getSeed() {
		return null;
	}
	
	@Override
	public byte[] getKey() {
		return null;
	}

}
