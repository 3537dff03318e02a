/*
 * Holds a SPHINCS+ public key as raw bytes with an OID and an optional mode, and converts it to
 * and from a DER structure shaped like an X.509 SubjectPublicKeyInfo. getEncoded writes a sequence
 * made of an algorithm sequence holding the OID and a bit string holding the key, and fromDER
 * reads the same two elements back. Both directions consult
 * PKPGSD.pqcPublicKeyEncodingBitstringOfOctet, so a round trip only matches when the flag has the
 * same value at encoding and decoding time. The mode is not part of the encoding and is null on
 * decoded keys.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.pqc.PKPGSD;

public class SphincsPlusPublicKeyImpl implements PrimusSpecs.SphincsPlusPublicKey {
    private static final long serialVersionUID = -8352985729009303672L;

    private final byte[] publicPart;
    private byte[] oid;
    private String mode = null;
    
    public SphincsPlusPublicKeyImpl(final byte[] publicPart) {
        this(publicPart, (byte[])null);
    }
    
    public SphincsPlusPublicKeyImpl(final byte[] publicPart, final byte[] oid) {
        this.publicPart = publicPart == null ? null : publicPart.clone();
        setOid(oid);
    }
    
    public SphincsPlusPublicKeyImpl(final byte[] publicPart, final String mode) {
        this(publicPart);
        // The mode is set after the one-argument constructor has already run setOid with a null
        // OID.
        this.mode = mode;
    }

    public void setOid(final byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }
    
    /**
     * @see com.solrefen.primus.jce.PrimusSpecs.SphincsPlusPublicKey#getOid()
     */
    @Override
    public byte[] getOid() {
        byte[] oid = this.oid;
        return oid == null ? oid : oid.clone();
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
        return "X.509";
    }

    /**
     * @see com.solrefen.primus.jce.PrimusSpecs.SphincsPlusPublicKey#getRaw()
     */
    @Override
    public byte[] getRaw() {
        return publicPart == null ? null : publicPart.clone();
    }

    /**
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        if (this.publicPart == null)
            return null;
        else {
            byte[] publicPart = this.publicPart;
            if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet())
                publicPart = DERHelper.derify(DERTypes.TYPE_OCTET, publicPart);
            byte[] oid = DERHelper.derify(DERTypes.TYPE_OID, getOid());
            oid = DERHelper.derify(DERTypes.TYPE_SEQUENCE, oid);
            return DERHelper.derify(DERTypes.TYPE_SEQUENCE, oid, 
                DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, publicPart));
        }
    }

    public String getMode() {
        return mode;
    }

    /**
     * Create instance from binary encoded publickey (DER encoding).
     * Suitable to decode the output of {@link #getEncoded()}.
     */
    public static SphincsPlusPublicKeyImpl fromBytes(byte[] bytes) {
        return fromDER(DERObject.valueOf(bytes));
    }
    
    public static SphincsPlusPublicKeyImpl fromDER(final DERObject o) {
        if (o == null)
            throw new DEREncodingException("null DERObject");
        DERObject oid = o.getNested(0);
        DERObject paramoid = null;
        // Accepts either a bare OID or an algorithm sequence as the first element; in the sequence
        // case the OID is its first entry.
        if (oid.getType() == DERTypes.TYPE_SEQUENCE) {
            if (oid.getNestedSize() >= 2)
                paramoid = oid.getNested(1);
            oid = oid.getNested(0);
        }
        byte[] publicPart = o.getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) 
            publicPart = DERObject.valueOf(publicPart).getData();
        SphincsPlusPublicKeyImpl k = new SphincsPlusPublicKeyImpl(publicPart);
        if (oid != null)
            k.setOid(oid.getData());
        return k;
    }
}
