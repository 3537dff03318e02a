/*
 * Holds an XMSS public key as a label or key reference, plus optional raw public bytes, and builds
 * its X.509 SubjectPublicKeyInfo encoding on demand. Constructors that take a publicPart store
 * Credentials.clone of it. getEncoded combines getOid with those bytes, and getRaw hands out
 * another Credentials.clone of them.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.object.KeyReference;

public class XmssPublicKeyObject extends XmssKeyObject implements PrimusSpecs.XmssPublicKey {

    private static final long serialVersionUID = 8300481367085165953L;


    /**
     * Stays null for the label-only and reference-only constructors.
     */
    private byte[] keyData = null;

    public XmssPublicKeyObject(byte[] labelBytes, byte[] publicPart) {
        super(labelBytes);
        this.keyData = Credentials.clone(publicPart);
    }

    public XmssPublicKeyObject(String label, byte[] publicPart) {
        super(label);
        this.keyData = Credentials.clone(publicPart);
    }

    public XmssPublicKeyObject(byte[] labelBytes) {
        super(labelBytes);
    }

    public XmssPublicKeyObject(String label) {
        super(label);
    }

    public XmssPublicKeyObject(KeyReference keyReference, byte[] publicPart) {
        super(keyReference);
        this.keyData = Credentials.clone(publicPart);
    }

    public XmssPublicKeyObject(KeyReference keyReference) {
        super(keyReference);
    }

    @Override
    public byte[] getEncoded() {
        
        byte[]  keyData = this.keyData;
        
        // A configuration switch in PKPGSD decides whether the bit string holds the raw key or the
        // key first wrapped in an OCTET STRING.
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            // wrap the raw key in an octet string inside the bit string
            keyData = DERHelper.derify(DERTypes.TYPE_OCTET, keyData);
        }
        
        // Yields SEQUENCE { SEQUENCE { OID }, BIT STRING { 0x00, key } }. The algorithm identifier
        // carries no parameters, and the leading zero byte states that no bits of the last byte
        // are unused.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                        DERHelper.derify(DERTypes.TYPE_OID, getOid())
                ),        
                DERHelper.derify(DERTypes.TYPE_BITSTRING, 
                        new byte[] { 0 }, // unused bits at end of bitstring coding
                        keyData)
        );
    }

    @Override
    public byte[] getRaw() {
        return Credentials.clone(keyData);
    }
    
    @Override
    public String getFormat() {
        return "X.509";
    }
}
