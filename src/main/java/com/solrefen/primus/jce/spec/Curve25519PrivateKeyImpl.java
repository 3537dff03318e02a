package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.object.Curve25519KeyObject;

/**
 * Curve25519 private key held as raw bytes. It encodes as PKCS#8 with the X25519 OID, or the X448
 * OID for a 56-byte raw key, as the public key does.
 */
public class Curve25519PrivateKeyImpl implements PrimusSpecs.Curve25519PrivateKey {
    private static final long serialVersionUID = -329055429445305148L;

    private final byte[] rawData;
    /**
     * volatile, so isDestroyed on another thread sees the flag set by destroy().
     */
    private volatile boolean destroyed = false;

    public Curve25519PrivateKeyImpl(byte[] rawData) {
        this.rawData = Credentials.clone(rawData);
    }

    @Override
    public String getAlgorithm() {
        return Curve25519KeyObject.ALGORITHM;
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getRaw() {
        return Credentials.clone(rawData);
    }

    /**
     * Layout is SEQUENCE { INTEGER 0, SEQUENCE { OID }, OCTET STRING { OCTET STRING raw } }, as
     * EdPrivateKeyImpl writes it.
     */
    @Override
    public byte[] getEncoded() {
        if (rawData == null)
            return null;
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
            DERHelper.derify(DERTypes.TYPE_INTEGER, new byte[] {0}),
            DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_OID, rawData.length == 56 ? EdPublicKeyImpl.x448oid() : EdPublicKeyImpl.xoid())),
            DERHelper.derify(DERTypes.TYPE_OCTET,
                DERHelper.derify(DERTypes.TYPE_OCTET, rawData)));
    }

    @Override
    public void destroy() {
        Credentials.clear(rawData);
        // The flag is set only after the key bytes are cleared.
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
