/*
 * Wraps a key label or key reference as a key object tagged with the algorithm name "Kyber", and
 * holds an OID that is set after construction through setOid and read back through getOid.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;

import java.security.Key;

public class KyberKeyObject extends KeyObject implements Key { 
    private static final long serialVersionUID = -4247797487733008743L;

    public static final String ALGORITHM = "Kyber";
    /**
     * Stays null until setOid runs; setOid stores the result of OidEnc.oidOfOid, not the argument
     * as passed.
     */
    private byte[] oid = null;
    
    public KyberKeyObject(byte[] label) {
        super(label, ALGORITHM);
    }
    public KyberKeyObject(String label) {
        super(label, ALGORITHM);
    }
    public KyberKeyObject(KeyReference keyReference) {
        super(keyReference,ALGORITHM);
    }
    
    public void setOid(byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }
    public final byte[] getOid() {
        return Credentials.clone(oid);
    }
}
