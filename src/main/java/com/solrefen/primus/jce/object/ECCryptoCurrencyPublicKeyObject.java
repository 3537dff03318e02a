/*
 * Represents an EC public key known by a cryptocurrency address instead of a curve point. Each
 * constructor passes a null ECPoint to ECPublicKeyObject and stores its own clone of the address
 * bytes.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class ECCryptoCurrencyPublicKeyObject extends ECPublicKeyObject implements PrimusSpecs.CryptoCurrencyPublicKey {

    private static final long serialVersionUID = -1528970336296478635L;

    private final byte[] cryptoCurrencyAddress;

    public ECCryptoCurrencyPublicKeyObject(byte[] label, ECParameterSpec params, byte[] cryptoCurrencyAddress) {
        // The point is null for this type; the address field carries the key's public identity
        // instead.
        super(label, params, (ECPoint)null);
        // The address passes through Credentials.clone on the way in and again in
        // getCryptoCurrencyAddress on the way out.
        this.cryptoCurrencyAddress = Credentials.clone(cryptoCurrencyAddress);
    }

    public ECCryptoCurrencyPublicKeyObject(String label, ECParameterSpec params, byte[] cryptoCurrencyAddress) {
        super(label, params, (ECPoint)null);
        this.cryptoCurrencyAddress = Credentials.clone(cryptoCurrencyAddress);
    }

    public ECCryptoCurrencyPublicKeyObject(KeyReference reference, ECParameterSpec params, byte[] cryptoCurrencyAddress) {
        super(reference, params, (ECPoint)null);
        this.cryptoCurrencyAddress = Credentials.clone(cryptoCurrencyAddress);
    }

    @Override
    public byte[] getCryptoCurrencyAddress() {
        return Credentials.clone(cryptoCurrencyAddress);
    }

}
