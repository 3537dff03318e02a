/*
 * Represents a Diffie-Hellman public key: the DHKeyObject identity and parameters plus the public
 * value y. getEncoded produces an X.509 encoding through DHPublicKeyEncoder.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusProviderException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DHPublicKeyObject extends DHKeyObject implements DHPublicKey {

    private static final long serialVersionUID = 8734698502805385405L;

    private final BigInteger y;

    public DHPublicKeyObject(byte[] label, DHParameterSpec params, BigInteger y) {
        super(label, params);
        // y is stored as given, with no null check.
        this.y = y;
    }

    public DHPublicKeyObject(String label, DHParameterSpec params, BigInteger y) {
        super(label, params);
        this.y = y;
    }

    public DHPublicKeyObject(KeyReference reference, DHParameterSpec params, BigInteger y) {
        super(reference, params);
        this.y = y;
    }

    @Override
    public BigInteger getY() {
        return y;
    }

    @Override
    public byte[] getEncoded() {
        try {
            // getEncoded declares no checked exceptions, so encoder failures are rethrown wrapped
            // in PrimusProviderException.
            return DHPublicKeyEncoder.encode(this);
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException ex) {
            throw new PrimusProviderException(ex);
        }
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

}
