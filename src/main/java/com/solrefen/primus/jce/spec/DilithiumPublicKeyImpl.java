/*
 * Holds a Dilithium public key as raw key bytes plus an optional OID and mode string, and converts
 * it to and from an X.509 SubjectPublicKeyInfo-style DER structure. getEncoded builds SEQUENCE {
 * SEQUENCE { OID }, BIT STRING } from the stored bytes and OID. fromDER and fromBytes reverse
 * that, accepting either an algorithm SEQUENCE or a bare OID as the first element. Both directions
 * consult PKPGSD.pqcPublicKeyEncodingBitstringOfOctet, so an encoding decodes back to the same raw
 * bytes only when that setting agrees at both times.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.pqc.PKPGSD;

public class DilithiumPublicKeyImpl implements PrimusSpecs.DilithiumPublicKey {

    private static final long serialVersionUID = 3318451367597511274L;

    /**
     * The constructor and getRaw clone this array, so no caller's array is ever shared with this
     * field.
     */
    private final byte[] publicPart;
    /** The OID */
    private byte[] oid;
    /**
     * Set only by the String constructor; it plays no part in encoding or decoding.
     */
    private String mode = null;

    public DilithiumPublicKeyImpl(byte[] publicPart) {
        this(publicPart, (byte[]) null);
    }

    public DilithiumPublicKeyImpl(byte[] publicPart, byte[] oid) {
        this.publicPart = (publicPart == null ? null : publicPart.clone());
        setOid(oid);
    }

    public DilithiumPublicKeyImpl(byte[] publicPart, String mode) {
        this(publicPart);
        this.mode = mode;
    }

    public void setOid(byte[] oid) {
        // Every OID assignment, including the one in the constructors, goes through
        // OidEnc.oidOfOid, so the stored form is whatever that method returns for the given bytes.
        this.oid = OidEnc.oidOfOid(oid);
    }

    @Override
    public byte[] getOid() {
        return (this.oid == null ? this.oid : this.oid.clone());
    }

    @Override
    public String getAlgorithm() {
        return "Dilithium";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    /**
     * Get a copy of the raw bytes of this key.
     */
    @Override
    public byte[] getRaw() {
        return (this.publicPart == null ? null : this.publicPart.clone());
    }

    /** Return X509 representation */
    @Override
    public byte[] getEncoded() {
        if (this.publicPart == null) {
            return null;
        }
        byte[] publicPart = this.publicPart;
        // With the setting on, the raw key is first wrapped in an OCTET STRING, so the BIT STRING
        // carries OCTET STRING { key } instead of the bare key.
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            publicPart = DERHelper.derify(DERTypes.TYPE_OCTET, publicPart);
        }
        byte[] oid = DERHelper.derify(DERTypes.TYPE_OID, getOid());
        oid = DERHelper.derify(DERTypes.TYPE_SEQUENCE, oid);
        // The single 0 byte is the BIT STRING's unused-bits count, because the key content is
        // whole bytes.
        return DERHelper.derify(
                DERTypes.TYPE_SEQUENCE, oid,
                DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] { 0 },
                        publicPart));
    }
    
    public String getMode() {
        return mode;
    }

    public static DilithiumPublicKeyImpl fromBytes(byte[] bytes) {
        return fromDER(DERObject.valueOf(bytes));
    }

    public static DilithiumPublicKeyImpl fromDER(DERObject derObject) {
        if (derObject == null) {
            throw new DEREncodingException("null DERObject");
        }
        DERObject oid = derObject.getNested(0);
        DERObject paramoid = null;
        // An algorithm SEQUENCE is unwrapped to its first element, the OID; a bare OID is used as
        // is.
        if (oid.getType() == DERTypes.TYPE_SEQUENCE) {
            if (oid.getNestedSize() >= 2) {
                paramoid = oid.getNested(1);
            }
            oid = oid.getNested(0);
        }        
        byte[] publicPart = derObject.getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            // Mirrors getEncoded: strips the OCTET STRING layer to get back the raw key bytes.
            publicPart = DERObject.valueOf(publicPart).getData();
        }

        DilithiumPublicKeyImpl key = new DilithiumPublicKeyImpl(publicPart);
        if (oid != null) {
            key.setOid(oid.getData());
        }
        return key;
    }
}
