/*
 * Represents a SPHINCS+ private key as raw bytes, held either as the key itself or as a seed
 * depending on a constructor flag, with an optional OID and mode string. Every constructor ends in
 * the three-argument one. getKey, getSeed and getOid return copies, and getEncoded returns the key
 * copy. destroy wipes the key and seed arrays through Credentials.clear and then sets the volatile
 * flag that isDestroyed reads.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;

public class SphincsPlusPrivateKeyImpl implements PrimusSpecs.SphincsPlusPrivateKey {
    private static final long serialVersionUID = 6759975493898548537L;

    private final byte[] key;
    private final byte[] seed;
    private byte[] oid = null;
    private String mode = null;
    private volatile boolean destroyed = false;
    
    public SphincsPlusPrivateKeyImpl(byte[] key) {
        this(key, false);
    }
    
    public SphincsPlusPrivateKeyImpl(byte[] key, boolean isseed) {
        this(key, isseed, (String)null);
    }
    
    public SphincsPlusPrivateKeyImpl(byte[] key, String mode) {
        this(key, false, mode);
    }
    
    public SphincsPlusPrivateKeyImpl(byte[] key, boolean isseed, String mode) {
        // Exactly one of key and seed receives a copy of the input: the key when isseed is false,
        // the seed when it is true. A null input leaves both null.
        this.key  = isseed || key == null ? null : key.clone();
        this.seed = !isseed || key == null ? null : key.clone();
        this.mode = mode;
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "SphincsPlus";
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

    public byte[] getSeed() {
        return seed == null ? null : seed.clone();
    }
    
    /**
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // A key built from a seed has no key bytes, so this returns null for it.
        return getKey();
    }

    public void setOid(byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }
    
    /**
     * @see com.solrefen.primus.jce.PrimusSpecs.SphincsPlusPrivateKey#getOid()
     */
    @Override
    public byte[] getOid() {
        return Credentials.clone(oid);
    }

    public String getMode() {
        return mode;
    }

    @Override
    public void destroy() {
        Credentials.clear(key);
        Credentials.clear(seed);
        // The flag is set only after the key and seed bytes are cleared.
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
