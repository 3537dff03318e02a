package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;

/**
 * Dilithium private key held either as key bytes or as a seed with a mode, plus an optional OID.
 */
public class DilithiumPrivateKeyImpl implements PrimusSpecs.DilithiumPrivateKey {
    private static final long serialVersionUID = 7255138974360948949L;

    private final byte[] key;
    private final byte[] seed;
    private final String mode;
    private byte[] oid = null;
    /**
     * volatile, so isDestroyed on another thread sees the flag set by destroy().
     */
    private volatile boolean destroyed = false;

    public DilithiumPrivateKeyImpl(byte[] key) {
        this(key, false, null);
    }

    public DilithiumPrivateKeyImpl(byte[] key, boolean isseed, String mode) {
        // The input lands in exactly one field: seed when isseed is true, key otherwise.
        this.key  = isseed || key == null ? null : key.clone();
        this.seed = !isseed || key == null ? null : key.clone();
        this.mode = mode;
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "Dilithium";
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

    public String getMode() {
        return mode;
    }

    /**
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // The raw key bytes, so null for a seed-only key.
        return getKey();
    }

    public void setOid(byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }

    @Override
    public byte[] getOid() {
        return Credentials.clone(oid);
    }

    @Override
    public void destroy() {
        Credentials.clear(key);
        Credentials.clear(seed);
        // The flag is set only after the key bytes are cleared.
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
