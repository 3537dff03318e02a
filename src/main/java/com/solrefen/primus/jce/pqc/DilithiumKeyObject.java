/*
 * Wraps a key label or key reference as a key object tagged with the algorithm name "Dilithium",
 * and holds an OID that is set after construction and read back by the public-key encoding.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;

import java.security.Key;

public class DilithiumKeyObject extends KeyObject implements Key { 
    private static final long serialVersionUID = 172428433495844066L;

    public static final String ALGORITHM = "Dilithium";
    /**
     * Stays null until setOid runs; DilithiumPublicKeyObject.getEncoded places getOid() in its
     * algorithm identifier.
     */
    private byte[] oid = null;
    
    public DilithiumKeyObject(byte[] label) {
        super(label, ALGORITHM);
    }
    public DilithiumKeyObject(String label) {
        super(label, ALGORITHM);
    }
    public DilithiumKeyObject(KeyReference keyReference) {
        super(keyReference,ALGORITHM);
    }
    
    public void setOid(byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }
    public final byte[] getOid() {
        return Credentials.clone(oid);
    }
}
