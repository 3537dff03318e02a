/*
 * Represents an ISS public key by label or key reference, together with its public part and
 * optional parameters, which are held in an IssPublicKeyImpl. The parameter, raw and encoded
 * accessors all delegate to that object, while the format is reported as X.509.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.spec.IssPublicKeyImpl;

public class IssPublicKeyObject extends IssKeyObject implements PrimusSpecs.IssPublicKey {

	private static final long serialVersionUID = -7275760523134224637L;
	
    private final IssPublicKeyImpl publicImpl;
    

    public IssPublicKeyObject(byte[] labelBytes, byte[] publicPart) {
        super(labelBytes);
        this.publicImpl = new IssPublicKeyImpl(publicPart);
    }

    public IssPublicKeyObject(String label, byte[] publicPart) {
        super(label);
        this.publicImpl = new IssPublicKeyImpl(publicPart);
    }

    public IssPublicKeyObject(byte[] labelBytes, byte[] publicPart, PrimusSpecs.IssParameters parameters) {
        super(labelBytes);
        this.publicImpl = new IssPublicKeyImpl(publicPart, parameters);
    }

    public IssPublicKeyObject(String label, byte[] publicPart, PrimusSpecs.IssParameters parameters) {
        super(label);
        this.publicImpl = new IssPublicKeyImpl(publicPart, parameters);
    }

    public IssPublicKeyObject(byte[] labelBytes) {
        // The label-only constructors pass a null public part and use the IssPublicKeyImpl
        // constructor without parameters. The KeyReference-only constructor instead passes null
        // for both.
        this(labelBytes, (byte[])null);
    }

    public IssPublicKeyObject(String label) {
        this(label, (byte[])null);
    }

    public IssPublicKeyObject(KeyReference keyReference) {
        this(keyReference, (byte[])null, (PrimusSpecs.IssParameters)null);
    }

    public IssPublicKeyObject(KeyReference keyReference, byte[] publicPart, PrimusSpecs.IssParameters parameters) {
        super(keyReference);
        this.publicImpl = new IssPublicKeyImpl(publicPart, parameters);
    }


	@Override
	public PrimusSpecs.IssParameters getParameters() {
		return publicImpl.getParameters();
	}

	@Override
	public byte[] getRaw() {
		return publicImpl.getRaw();
	}

	@Override
	public byte[] getEncoded() {
		return publicImpl.getEncoded();
	}

	@Override
	public String getFormat() {
		// This is a fixed string; the bytes returned by getEncoded come from IssPublicKeyImpl.
		return "X.509";
	}

}
