package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.BlsKeyObject;

/**
 * BLS private key held as raw key bytes plus the parameter OID. Without a set OID, getOid reports
 * BlsKeyObject.OID_PARAM, as BlsKeyObject does.
 */
public class BlsPrivateKeyImpl implements PrimusSpecs.BlsPrivateKey {
    private static final long serialVersionUID = 4176735968500573476L;

    private final byte[] key;
    private byte[] oid = null;
    /**
     * volatile, so isDestroyed on another thread sees the flag set by destroy().
     */
    private volatile boolean destroyed = false;

    public BlsPrivateKeyImpl(byte[] key) {
        this.key = key == null ? null : key.clone();
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return BlsKeyObject.ALGORITHM;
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
        // The encoded form is the raw key bytes themselves.
        return getKey();
    }

    public void setOid(byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }

    public byte[] getOid() {
        // A fresh default is decoded on each call, so callers never get a shared array.
        byte[] oid = this.oid;
        return oid == null ? HexBytesEncoding.decodeCompact(BlsKeyObject.OID_PARAM_ENCODED) : oid.clone();
    }

    @Override
    public void destroy() {
        Credentials.clear(key);
        // The flag is set only after the key bytes are cleared.
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
