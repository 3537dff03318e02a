/*
 * Represents an XMSS private key as a raw byte array with an optional OID. The constructor and
 * getKey each copy the array, getEncoded returns the same copy as getKey, and getOid returns a
 * copy of the OID stored by setOid. destroy wipes the key array through Credentials.clear before
 * setting the volatile flag that isDestroyed reports.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;

public class XmssPrivateKeyImpl implements PrimusSpecs.XmssPrivateKey {
    private static final long serialVersionUID = 1657064166601909257L;

    private final byte[] key;
    private byte[] oid = null;
    private volatile boolean destroyed = false;
    
    public XmssPrivateKeyImpl(byte[] key) {
        this.key  = key == null ? null : key.clone();
    }
    
    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "XMSS";
    }

    /**
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getKey() {
        return key == null ? null : key.clone();
    }
    
    /**
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        return getKey();
    }

    public void setOid(byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }
    
    /**
     * @see com.solrefen.primus.jce.PrimusSpecs.XmssPrivateKey#getOid()
     */
    @Override
    public byte[] getOid() {
        return Credentials.clone(oid);
    }

    @Override
    public void destroy() {
        Credentials.clear(key);
        // The flag is set after the wipe, so a caller that reads true through the volatile field
        // also sees the cleared bytes.
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
