package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.UnknownOidException;
import com.solrefen.primus.jce.object.IssKeyObject;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * ISS public key kept as raw key bytes plus optional parameters (kept by reference). It is encoded
 * as SEQUENCE { SEQUENCE { ISS OID [, INTEGER security] }, BIT STRING { key } }.
 */
public class IssPublicKeyImpl implements PrimusSpecs.IssPublicKey {

    private static final long serialVersionUID = -185604362750951492L;

    private final byte[] publicPart;
    private final PrimusSpecs.IssParameters parameters;

    public IssPublicKeyImpl(byte[] publicPart) {
        this(publicPart, null);
    }

    public IssPublicKeyImpl(byte[] publicPart, PrimusSpecs.IssParameters parameters) {
        this.publicPart = publicPart == null ? null : publicPart.clone();
        this.parameters = parameters;
    }

    @Override
    public String getAlgorithm() {
        return IssKeyObject.ALGORITHM;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public PrimusSpecs.IssParameters getParameters() {
        return parameters;
    }

    @Override
    public byte[] getRaw() {
        return publicPart == null ? null : publicPart.clone();
    }

    @Override
    public byte[] getEncoded() {
        if (publicPart == null)
            return null;
        byte[] algorithm = DERHelper.derify(DERTypes.TYPE_OID, HexBytesEncoding.decodeCompact(IssKeyObject.OID_ENCODED));
        // The security level is written only when parameters are present.
        if (parameters != null)
            algorithm = DERHelper.derify(DERTypes.TYPE_SEQUENCE, algorithm, DERHelper.derify(
                DERTypes.TYPE_INTEGER, BigInteger.valueOf(parameters.getSecurity()).toByteArray()));
        else
            algorithm = DERHelper.derify(DERTypes.TYPE_SEQUENCE, algorithm);
        // The leading 0 byte states zero unused bits in the BIT STRING.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE, algorithm,
            DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, publicPart));
    }

    /**
     * Decodes the output of {@link #getEncoded()}. Throws UnknownOidException when the algorithm
     * OID is not the ISS one, so callers can try other decoders on the same structure.
     */
    public static IssPublicKeyImpl fromDER(DERObject derObject) {
        if (derObject == null)
            throw new DEREncodingException("null DERObject");
        DERObject oid = derObject.getNested(0);
        DERObject security = null;
        // The first element may be an algorithm SEQUENCE or a bare OID.
        if (oid.getType() == DERTypes.TYPE_SEQUENCE) {
            if (oid.getNestedSize() >= 2)
                security = oid.getNested(1);
            oid = oid.getNested(0);
        }
        final byte[] algorithm = oid.getOid();
        if (!Arrays.equals(algorithm, HexBytesEncoding.decodeCompact(IssKeyObject.OID_ENCODED)))
            throw new UnknownOidException(algorithm);
        byte[] publicPart = derObject.getNested(1).getBitstring();
        return new IssPublicKeyImpl(publicPart,
            security == null ? null : new PrimusSpecs.IssParameters(security.getInteger().intValueExact()));
    }
}
