/*
 * Pairs an EC private key with an optional chain code and derivation path, and delegates all key
 * accessors to the wrapped ECPrivateKey. With a chain code, getEncoded emits SEQUENCE { EC key
 * encoding, BIT STRING chainCode }; without one, it emits only the EC key encoding. fromBytes
 * tells the two forms apart by the type of the first nested element.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.PrivateKeyDecodingHelper;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcCkdPrivateKeyImpl implements PrimusSpecs.CkdPrivateKeyWithChainCode {

    private static final long serialVersionUID = 4377175480834836298L;

    private final ECPrivateKey ecPrivateKey;
    private final byte[] chainCode;
    private final String path;

    public EcCkdPrivateKeyImpl(ECPrivateKey ecPrivateKey, byte[] chainCode) {
        this(ecPrivateKey, chainCode, null);
    }
    public EcCkdPrivateKeyImpl(ECPrivateKey ecPrivateKey, byte[] chainCode, String path) {
        // The key is mandatory; a null chain code is allowed and selects the unwrapped encoding.
        if (ecPrivateKey == null) {
            throw new IllegalArgumentException("null ecPrivateKey");
        }
        this.ecPrivateKey = ecPrivateKey;
        // Cloned here and again in getChainCode, so the stored chain code is never shared with
        // callers.
        this.chainCode = Credentials.clone(chainCode);
        this.path = path;
    }

    @Override
    public String getAlgorithm() {
        return ecPrivateKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return ecPrivateKey.getFormat();
    }

    @Override
    public ECParameterSpec getParams() {
        return ecPrivateKey.getParams();
    }

    @Override
    public BigInteger getS() {
        return ecPrivateKey.getS();
    }

    @Override
    public byte[] getEncoded() {
        if (chainCode == null ) {
            return getEncodedEC();
        }
        // The leading 0 is the BIT STRING's unused-bits count; the chain code follows as whole
        // bytes.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE
            , getEncodedEC()
            , DERHelper.derify(DERTypes.TYPE_BITSTRING,new byte[]{0},chainCode)
        );
    }

    @Override
    public byte[] getEncodedEC() {
        return ecPrivateKey.getEncoded();
    }

    @Override
    public byte[] getChainCode() {
        return Credentials.clone(chainCode);
    }

    public static EcCkdPrivateKeyImpl fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        DERObject doo = DERObject.valueOf(bytes);
        // A key without chain code is the bare PKCS#8 encoding, whose first element is the version
        // INTEGER rather than a wrapped EC key.
        if (doo.getNested(0).getType() != DERTypes.TYPE_SEQUENCE) {
            return new EcCkdPrivateKeyImpl((ECPrivateKey)PrivateKeyDecodingHelper.toPrivateKey(bytes), null);
        }
        // Wrapped form: re-serializes the nested key SEQUENCE to bytes for the PKCS#8 decoder and
        // reads the chain code from the second element. The path is not encoded, so decoded keys
        // always have a null path.
        byte[] ecPrivateKeyPart = doo.getNested(0).toData();
        byte[] chainCode = doo.getNested(1).getBitstring();
        ECPrivateKey ecPrivateKey = (ECPrivateKey)PrivateKeyDecodingHelper.toPrivateKey(ecPrivateKeyPart);
        return new EcCkdPrivateKeyImpl(ecPrivateKey, chainCode);
    }

}
