/*
 * Pairs an EC public key with an optional chain code and path, and forwards the algorithm, format,
 * parameters and point to the wrapped ECPublicKey. getEncoded returns the plain EC key encoding
 * when there is no chain code, otherwise SEQUENCE { EC key encoding, BIT STRING chainCode }.
 * fromBytes parses the DER and hands off to fromDER. fromDER looks two levels deep to recognise
 * which form it has, then rebuilds the key through PublicKeyDecodingHelper.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.PublicKeyDecodingHelper;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class EcCkdPublicKeyImpl implements PrimusSpecs.CkdPublicKeyWithChainCode {

    private static final long serialVersionUID = 5607504405652444980L;

    private final ECPublicKey ecPublicKey;
    private final byte[] chainCode;
    private final String path;

    public EcCkdPublicKeyImpl(ECPublicKey ecPublicKey, byte[] chainCode) {
        this(ecPublicKey, chainCode, null);
    }
    public EcCkdPublicKeyImpl(ECPublicKey ecPublicKey, byte[] chainCode, String path) {
        // A null chain code is allowed and means the key encodes without the wrapping SEQUENCE.
        if (ecPublicKey == null) {
            throw new IllegalArgumentException("null ecPublicKey");
        }
        this.ecPublicKey = ecPublicKey;
        // Defensive copy, matched by the clone in getChainCode.
        this.chainCode = Credentials.clone(chainCode);
        this.path = path;
    }

    @Override
    public String getAlgorithm() {
        return ecPublicKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return ecPublicKey.getFormat();
    }

    @Override
    public ECParameterSpec getParams() {
        return ecPublicKey.getParams();
    }

    @Override
    public ECPoint getW() {
        return ecPublicKey.getW();
    }

    @Override
    public byte[] getEncoded() {
        byte[] encodedEC = getEncodedEC();
        if (chainCode == null) {
            return encodedEC;
        }
        // The 0 byte is the BIT STRING's unused-bits count.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE
            , encodedEC
            , DERHelper.derify(DERTypes.TYPE_BITSTRING,new byte[]{0},chainCode)
        );
    }

    @Override
    public byte[] getEncodedEC() {
        return ecPublicKey.getEncoded();
    }

    @Override
    public byte[] getChainCode() {
        return Credentials.clone(chainCode);
    }

    public static EcCkdPublicKeyImpl fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return fromDER(DERObject.valueOf(bytes));
    }

    public static EcCkdPublicKeyImpl fromDER(DERObject doo) {
        if (doo == null) {
            throw new DEREncodingException("null DERObject");
        }
        // A key without chain code is the bare EC key encoding, whose first element is the
        // algorithm identifier rather than a wrapped EC key.
        if (doo.getNested(0).getNested(0).getType() != DERTypes.TYPE_SEQUENCE) {
            // Bare form: the whole DER object is the EC key, and it is passed to the decoder as a
            // DERObject rather than as bytes.
            return new EcCkdPublicKeyImpl((ECPublicKey)PublicKeyDecodingHelper.toPublicKey(doo), null);
        }
        // Wrapped form: element 0 is re-serialized for the decoder and element 1 supplies the
        // chain code. The path is never encoded, so it comes back null.
        byte[] ecPublicKeyPart = doo.getNested(0).toData();
        byte[] chainCode = doo.getNested(1).getBitstring();
        ECPublicKey ecPublicKey = (ECPublicKey)PublicKeyDecodingHelper.toPublicKey(ecPublicKeyPart);
        return new EcCkdPublicKeyImpl(ecPublicKey, chainCode);
    }


}
