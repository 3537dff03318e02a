package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.pqc.LmsKeyObject;
import com.solrefen.primus.jce.pqc.PKPGSD;

/**
 * LMS public key kept as raw key bytes plus the OID; LmsKeyObject.OID when none was set. It is
 * encoded as SEQUENCE { SEQUENCE { OID }, BIT STRING { key } }.
 */
public class LmsPublicKeyImpl implements PrimusSpecs.LmsPublicKey {
    private static final long serialVersionUID = 6019589515276009126L;

    private final byte[] publicPart;
    private final byte[] oid;

    public LmsPublicKeyImpl(final byte[] publicPart) {
        this(publicPart, null);
    }

    public LmsPublicKeyImpl(final byte[] publicPart, final byte[] oid) {
        this.publicPart = publicPart == null ? null : publicPart.clone();
        this.oid = OidEnc.oidOfOid(oid);
    }

    @Override
    public byte[] getOid() {
        return oid == null ? HexBytesEncoding.decodeCompact(LmsKeyObject.OID_ENCODED) : oid.clone();
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return LmsKeyObject.ALGORITHM;
    }

    /**
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat() {
        return "X.509";
    }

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
        byte[] publicPart = this.publicPart;
        // When the PKPGSD flag is set, the raw key is wrapped in an OCTET STRING inside the BIT
        // STRING. fromBytes unwraps it under the same flag.
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet())
            publicPart = DERHelper.derify(DERTypes.TYPE_OCTET, publicPart);
        byte[] oid = DERHelper.derify(DERTypes.TYPE_SEQUENCE, DERHelper.derify(DERTypes.TYPE_OID, getOid()));
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE, oid,
            DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, publicPart));
    }

    /**
     * Create instance from binary encoded publickey (DER encoding).
     * Suitable to decode the output of {@link #getEncoded()}.
     */
    public static LmsPublicKeyImpl fromBytes(byte[] bytes) {
        final DERObject o = DERObject.valueOf(bytes);
        // The first element may be a bare OID or a SEQUENCE whose first element is the OID.
        DERObject oid = o.getNested(0);
        if (oid.getType() == DERTypes.TYPE_SEQUENCE)
            oid = oid.getNested(0);
        byte[] publicPart = o.getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet())
            publicPart = DERObject.valueOf(publicPart).getData();
        return new LmsPublicKeyImpl(publicPart, oid.getData());
    }
}
