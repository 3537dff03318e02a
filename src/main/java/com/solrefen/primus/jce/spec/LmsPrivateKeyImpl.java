/*
 * Holds an LMS private key as raw key bytes plus an optional OID, copying the bytes on the way in
 * and out, and lets destroy clear the stored bytes and mark the key destroyed.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.OidEnc;

public class LmsPrivateKeyImpl implements PrimusSpecs.LmsPrivateKey {
    private static final long serialVersionUID = -2497508329746395206L;

    private final byte[] key;
    private byte[] oid = null;
    /**
     * Volatile, so a destroy on one thread is seen by isDestroyed on others.
     */
    private volatile boolean destroyed = false;

    public LmsPrivateKeyImpl(byte[] key) {
        // Copied so that later changes to the caller's array do not reach the key.
        this.key = key == null ? null : key.clone();
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "LMS";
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
        // The "RAW" format means the encoding is just a copy of the key bytes, or null for a null
        // key.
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
        // Works on the stored array itself, so getKey and getEncoded afterwards return copies of
        // the cleared bytes.
        Credentials.clear(key);
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
