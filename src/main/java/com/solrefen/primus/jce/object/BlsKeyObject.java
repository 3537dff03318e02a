/*
 * Base for BLS key objects, naming keys by label or reference under the "BLS" algorithm. It keeps
 * an optional OID byte array, set through setOid and read through getOid. The private and public
 * BLS classes extend it.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.OidEnc;

import java.security.Key;

public class BlsKeyObject extends KeyObject implements PrimusSpecs.BlsKey, Key {

    private static final long serialVersionUID = -1200920445441534510L;

    public static final String ALGORITHM = "BLS";
    public static final String OID = "1.3.6.1.4.1.44668.5.3.1.1";
    public final static String OID_ENCODED = "2b0601040182dc7c05030101";

    public static final String OID_PARAM = "1.3.6.1.4.1.44668.5.3.2.1";
    public final static String OID_PARAM_ENCODED = "2b0601040182dc7c05030201";


    public BlsKeyObject(byte[] label) {
        super(label, ALGORITHM);

    }

    public BlsKeyObject(String label) {
        super(label, ALGORITHM);
    }

    public BlsKeyObject(KeyReference reference) {
        super(reference, ALGORITHM);
    }

    /**
     * This stays null until setOid is called; getOid substitutes a default while it is null.
     */
    private byte[] oid = null;

    public byte[] getOid() {
        if (null==oid){
            // When unset, the result is decoded from OID_PARAM_ENCODED, not from OID_ENCODED.
            return HexBytesEncoding.decodeCompact(OID_PARAM_ENCODED);
        }
        return Credentials.clone(oid);
    }

    public void setOid(byte[] oid) {
        // The argument is stored only after passing through OidEnc.oidOfOid.
        this.oid = OidEnc.oidOfOid(oid);
    }

}
