/*
 * Represents a Dilithium public key that can carry raw key bytes alongside its label or key
 * reference, and encodes them as an X.509-style public key structure using the OID held by the
 * parent class.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.object.KeyReference;

import java.security.PublicKey;

public class DilithiumPublicKeyObject extends DilithiumKeyObject implements PublicKey {
    private static final long serialVersionUID = 5912190295660643983L;
    /**
     * Stays null for the label-only and reference-only constructors.
     */
    private byte[] keyData = null;
    public DilithiumPublicKeyObject(byte[] label, byte[] key) {
        super(label);
        this.keyData = Credentials.clone(key);
    }
    public DilithiumPublicKeyObject(String label, byte[] key) {
        super(label);
        this.keyData = Credentials.clone(key);
    }
    public DilithiumPublicKeyObject(byte[] label) {
        super(label);
    }
    public DilithiumPublicKeyObject(String label) {
        super(label);
    }
    public DilithiumPublicKeyObject(KeyReference keyReference, byte[] key) {
        super(keyReference);
        this.keyData = Credentials.clone(key);
    }
    public DilithiumPublicKeyObject(KeyReference keyReference) {
        super(keyReference);
    }

    @Override
    public byte[] getEncoded() {
        // The local copy shadows the field, so the optional OCTET STRING wrapping below never
        // alters the stored bytes.
        byte[] keyData = this.keyData;
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet())
            keyData = DERHelper.derify(DERTypes.TYPE_OCTET, keyData);
        // Builds SEQUENCE { SEQUENCE { OID }, BIT STRING }, where the algorithm identifier holds
        // only the OID and the leading zero byte of the BIT STRING is the DER count of unused
        // bits.
        return
            DERHelper.derify(

                DERTypes.TYPE_SEQUENCE,

                DERHelper.derify(
                        DERTypes.TYPE_SEQUENCE,
                        DERHelper.derify(
                                DERTypes.TYPE_OID,
                                getOid()
                            )
                    )
             ,
                DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] { 0 }, keyData)
            );
    }
    @Override public String getFormat() {
        return "X.509";
    }
}
