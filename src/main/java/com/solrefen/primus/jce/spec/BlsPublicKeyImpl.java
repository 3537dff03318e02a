package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.encoding.UnknownOidException;
import com.solrefen.primus.jce.object.BlsKeyObject;

import java.util.Arrays;

/**
 * BLS public key kept as raw key bytes plus the parameter OID. It is encoded like an EC key, as
 * SEQUENCE { SEQUENCE { BLS OID, parameter OID }, BIT STRING { key } }.
 */
public class BlsPublicKeyImpl implements PrimusSpecs.BlsPublicKey {
    private static final long serialVersionUID = -995400272367791834L;

    private final byte[] publicPart;
    private byte[] oid;

    public BlsPublicKeyImpl(final byte[] publicPart) {
        this(publicPart, null);
    }

    public BlsPublicKeyImpl(final byte[] publicPart, final byte[] oid) {
        this.publicPart = publicPart == null ? null : publicPart.clone();
        setOid(oid);
    }

    public void setOid(final byte[] oid) {
        this.oid = OidEnc.oidOfOid(oid);
    }

    /**
     * The parameter OID; BlsKeyObject.OID_PARAM when none was set.
     */
    public byte[] getOid() {
        byte[] oid = this.oid;
        return oid == null ? HexBytesEncoding.decodeCompact(BlsKeyObject.OID_PARAM_ENCODED) : oid.clone();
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
        if (publicPart == null)
            return null;
        byte[] algorithm = DERHelper.derify(DERTypes.TYPE_SEQUENCE,
            DERHelper.derify(DERTypes.TYPE_OID, HexBytesEncoding.decodeCompact(BlsKeyObject.OID_ENCODED)),
            DERHelper.derify(DERTypes.TYPE_OID, getOid()));
        // The leading 0 byte states zero unused bits in the BIT STRING.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE, algorithm,
            DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, publicPart));
    }

    /**
     * Create instance from binary encoded publickey (DER encoding).
     * Suitable to decode the output of {@link #getEncoded()}.
     */
    public static BlsPublicKeyImpl fromBytes(byte[] bytes) {
        return fromDER(DERObject.valueOf(bytes));
    }

    /**
     * Throws UnknownOidException when the algorithm OID is not the BLS one, so callers can try
     * other decoders on the same structure.
     */
    public static BlsPublicKeyImpl fromDER(final DERObject o) {
        if (o == null)
            throw new DEREncodingException("null DERObject");
        // The first element may be a bare OID or a SEQUENCE holding the OID and the parameter OID.
        DERObject oid = o.getNested(0);
        DERObject paramoid = null;
        if (oid.getType() == DERTypes.TYPE_SEQUENCE) {
            if (oid.getNestedSize() >= 2)
                paramoid = oid.getNested(1);
            oid = oid.getNested(0);
        }
        final byte[] algorithm = oid.getOid();
        if (!Arrays.equals(algorithm, HexBytesEncoding.decodeCompact(BlsKeyObject.OID_ENCODED)))
            throw new UnknownOidException(algorithm);
        byte[] publicPart = o.getNested(1).getBitstring();
        return new BlsPublicKeyImpl(publicPart, paramoid == null ? null : paramoid.getOid());
    }
}
