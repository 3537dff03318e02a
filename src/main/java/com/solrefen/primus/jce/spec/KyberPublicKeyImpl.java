package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.pqc.PKPGSD;

/**
 * Kyber public key kept as raw key bytes plus an optional OID or mode. It is encoded as
 * SEQUENCE { SEQUENCE { OID }, BIT STRING { key } }.
 */
public class KyberPublicKeyImpl implements PrimusSpecs.KyberPublicKey {
    private static final long serialVersionUID = -7094867400403063104L;

    private final byte[] publicPart;
    private final byte[] oid;
    private final String mode;

    public KyberPublicKeyImpl(byte[] publicPart) {
        this(publicPart, (byte[]) null);
    }

    public KyberPublicKeyImpl(byte[] publicPart, byte[] oid) {
        this(publicPart, oid, null);
    }

    /**
     * The mode is stored only here; it is not part of the encoding.
     */
    public KyberPublicKeyImpl(byte[] publicPart, String mode) {
        this(publicPart, null, mode);
    }

    private KyberPublicKeyImpl(byte[] publicPart, byte[] oid, String mode) {
        this.publicPart = publicPart == null ? null : publicPart.clone();
        this.oid = OidEnc.oidOfOid(oid);
        this.mode = mode;
    }

    @Override
    public byte[] getOid() {
        return oid == null ? null : oid.clone();
    }

    @Override
    public String getAlgorithm() {
        return "Kyber";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getRaw() {
        return publicPart == null ? null : publicPart.clone();
    }

    /** Return X509 representation */
    @Override
    public byte[] getEncoded() {
        if (publicPart == null)
            return null;
        byte[] publicPart = this.publicPart;
        // When this flag is on, the key sits in an OCTET STRING inside the BIT STRING; KSPD
        // removes that layer under the same flag.
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet())
            publicPart = DERHelper.derify(DERTypes.TYPE_OCTET, publicPart);
        byte[] oid = DERHelper.derify(DERTypes.TYPE_SEQUENCE, DERHelper.derify(DERTypes.TYPE_OID, getOid()));
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE, oid,
            DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, publicPart));
    }

    public String getMode() {
        return mode;
    }
}
