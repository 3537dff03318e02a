package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.object.KeyReference;

import java.security.PublicKey;

/**
 * <p>The public key part of a Kyber / ML-KEM key pair.</p>
 *
 */
public class KyberPublicKeyObject extends KyberKeyObject implements PublicKey {

    private static final long serialVersionUID = 6513037315645009185L;

    /**
     * Stays null when no public part is given.
     */
    private byte[] keyData = null;

    /**
     * Initialisation of the public key object with the label bytes and the public part as a byte array
     * @param labelBytes
     * @param publicPart
     */
    public KyberPublicKeyObject(final byte[] labelBytes, final byte[] publicPart) {
        super(labelBytes);
        // Keeps its own copy through Credentials.clone, so later changes to the caller's array are
        // not seen.
        this.keyData = Credentials.clone(publicPart);
    }

    /**
     * Initialisation of the public key object with a label and the public part as a byte array
     * @param label a label (the key must be in the token, otherwise a runtime exception will occur).
     * @param publicPart
     */
    public KyberPublicKeyObject(final String label, final byte[] publicPart) {
        super(label);
        this.keyData = Credentials.clone(publicPart);
    }

    /**
     * Initialisation of the public key object with the label bytes only
     * @param labelBytes
     */
    public KyberPublicKeyObject(final byte[] labelBytes) {
        super(labelBytes);
    }

    /**
     * Initialisation of the public key object with a label only
     * @param label a label (the key must be in the token, otherwise a runtime exception will occur).
     */
    public KyberPublicKeyObject(final String label) {
        super(label);
    }

    /**
     * Initialisation of the public key object with a {@link KeyReference}
     * @param keyReference
     * @param publicPart
     */
    public KyberPublicKeyObject(final KeyReference keyReference, final byte[] publicPart) {
        super(keyReference);
        this.keyData = Credentials.clone(publicPart);
    }

    /**
     * initialisation of the public key object with a {@link KeyReference}
     * @param keyReference
     */
    public KyberPublicKeyObject(final KeyReference keyReference) {
        super(keyReference);
    }

    @Override
    public byte[] getEncoded() {
        byte[] keyData = this.keyData;
        // With this flag set, the key bytes are first wrapped in an OCTET STRING and then placed
        // in the BIT STRING.
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            keyData = DERHelper.derify(DERTypes.TYPE_OCTET, keyData);
        }
        // Builds SEQUENCE { SEQUENCE { OID }, BIT STRING }. The leading 0x00 byte is the DER
        // unused-bits count, so the key bytes are whole octets.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                        DERHelper.derify(DERTypes.TYPE_OID, getOid())),
                DERHelper.derify(DERTypes.TYPE_BITSTRING,
                        new byte[]{(byte) 0x00},
                        keyData));
    }

    @Override
    public String getFormat() {
        // Matches the SubjectPublicKeyInfo-style layout that getEncoded produces.
        return "X.509";
    }

}
