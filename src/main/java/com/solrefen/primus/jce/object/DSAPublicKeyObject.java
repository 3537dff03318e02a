/*
 * Represents a DSA public key: identity and DSA parameters from DSAKeyObject plus the public value
 * y. Its X.509 encoding comes from DSAPublicKeyEncoder.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusProviderException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.InvalidKeySpecException;

public class DSAPublicKeyObject extends DSAKeyObject implements DSAPublicKey {

    private static final long serialVersionUID = -1279165950137622672L;

    private final BigInteger y;

    public DSAPublicKeyObject(byte[] label, DSAParams params, BigInteger y) {
        super(label, params);
        this.y = y;
    }

    public DSAPublicKeyObject(String label, DSAParams params, BigInteger y) {
        super(label, params);
        this.y = y;
    }

    public DSAPublicKeyObject(KeyReference reference, DSAParams params, BigInteger y) {
        super(reference, params);
        // y is kept as passed, including null.
        this.y = y;
    }

    @Override
    public BigInteger getY() {
        return y;
    }

    @Override
    public byte[] getEncoded() {
        try {
            // Encoder exceptions are wrapped in PrimusProviderException because getEncoded cannot
            // declare checked exceptions.
            return DSAPublicKeyEncoder.encode(this);
        } catch ( IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new PrimusProviderException(ex);
        }
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

}
