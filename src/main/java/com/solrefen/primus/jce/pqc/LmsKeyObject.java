/*
 * Key object for LMS keys with a settable OID. getOid falls back to decoding the built-in hex
 * constant whenever no OID has been set.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;

public class LmsKeyObject extends KeyObject implements PrimusSpecs.LmsKey {
    private static final long serialVersionUID = 1091220960905478691L;
    public static final String ALGORITHM = "LMS";
    public static final String OID = "1.2.840.113549.1.9.16.3.17";
    public static final String OID_ENCODED = "2a864886f70d0109100311";

    /**
     * Null until setOid is called; getOid uses that to choose between the default and the stored
     * value.
     */
    private byte[] oid = null;

    public LmsKeyObject(final byte[] labelBytes) {
        super(labelBytes, ALGORITHM);
    }

    public LmsKeyObject(final String label) {
        super(label, ALGORITHM);
    }

    public LmsKeyObject(final KeyReference keyReference) {
        super(keyReference, ALGORITHM);
    }

    /**
     * The argument goes through OidEnc.oidOfOid before it is stored, so getOid returns that
     * converted form rather than the raw input.
     */
    public void setOid(final byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }

    @Override
    public final byte[] getOid() {
        // The default is decoded again on every call and a set OID is copied, so callers always
        // get their own array.
        if (null == oid) {
            return HexBytesEncoding.decodeCompact(OID_ENCODED);
        } else {
            return Credentials.clone(oid);
        }
    }
}
