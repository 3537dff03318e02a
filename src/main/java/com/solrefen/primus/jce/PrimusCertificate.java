package com.solrefen.primus.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * A primus certificate object wraps a public key in a java Certificate.
 *
 * It carries no signature; verification accepts any key.
 */
public class PrimusCertificate extends Certificate {
    private static final long serialVersionUID = 8417166175149797366L;
    private static final String NAME = PrimusCertificate.class.getSimpleName();
    /**
     * A zero-length array has no elements to change, so one instance can be returned for every
     * empty certificate.
     */
    private static final byte[] EMPTY_ENCODING = new byte[0];
    private final PublicKey publicKey;

    /**
     * Construct an empty primus certificate.
     */
    public PrimusCertificate() {
        this(null);
    }

    /**
     * Construct a primus certificate with a public key.
     *
     * @param publicKey the public key to wrap, may be null
     */
    public PrimusCertificate(final PublicKey publicKey) {
        // The certificate type is the key's format, or the class name when there is no key.
        super(publicKey == null ? NAME : publicKey.getFormat());
        this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return publicKey == null ? EMPTY_ENCODING : publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // nothing to verify: there is no signature
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // nothing to verify: there is no signature
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        } else if (that == null) {
            return false;
        } else  if (that.getClass() != getClass()) {
            return false;
        } else {
            final PublicKey thisKey = this.publicKey;
            final PublicKey thatKey = ((PrimusCertificate)that).publicKey;
            // Two empty certificates are equal.
            if (thatKey == thisKey) {
                return true;
            }
            if (thatKey == null || thisKey == null) {
                return false;
            }
            // Keys are compared by their encodings, so different key objects with the same
            // encoding are equal.
            return java.util.Arrays.equals(thatKey.getEncoded(), thisKey.getEncoded());
        }
    }

    @Override
    public int hashCode() {
        // An empty certificate hashes to 7; a hash built from the encoding matches equals(), which
        // also compares encodings.
        return (publicKey == null ? 0 : Arrays.hashCode(publicKey.getEncoded())) * 13 + 7;
    }

    @Override
    public String toString() {
        if (publicKey == null) {
            return NAME;
        }
        return NAME + " for " + publicKey;
    }
}
