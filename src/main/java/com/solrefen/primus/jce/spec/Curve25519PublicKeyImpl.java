package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.UnknownOidException;
import com.solrefen.primus.jce.object.Curve25519KeyObject;

import java.util.Arrays;

/**
 * Curve25519 public key held as raw bytes. It encodes as X.509, SEQUENCE { SEQUENCE { X25519 OID },
 * BIT STRING raw }, with the X448 OID for a 56-byte raw key.
 */
public class Curve25519PublicKeyImpl implements PrimusSpecs.Curve25519PublicKey {
    private static final long serialVersionUID = 749615923573439605L;

    private final byte[] rawData;

    public Curve25519PublicKeyImpl(byte[] rawData) {
        this.rawData = Credentials.clone(rawData);
    }

    @Override
    public String getAlgorithm() {
        return Curve25519KeyObject.ALGORITHM;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getRaw() {
        return Credentials.clone(rawData);
    }

    @Override
    public byte[] getEncoded() {
        if (rawData == null)
            return null;
        // The leading 0 byte states zero unused bits in the BIT STRING.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
            DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_OID, rawData.length == 56 ? EdPublicKeyImpl.x448oid() : EdPublicKeyImpl.xoid())),
            DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, rawData));
    }

    /**
     * Decodes the output of {@link #getEncoded()}. An algorithm OID other than X25519 or X448 throws
     * UnknownOidException.
     */
    public static Curve25519PublicKeyImpl fromBytes(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("null");
        final DERObject o = DERObject.valueOf(bytes);
        final byte[] oid = o.getNested(0).getNested(0).getOid();
        if (!Arrays.equals(oid, EdPublicKeyImpl.xoid()) && !Arrays.equals(oid, EdPublicKeyImpl.x448oid()))
            throw new UnknownOidException(oid);
        return new Curve25519PublicKeyImpl(o.getNested(1).getBitstring());
    }
}
