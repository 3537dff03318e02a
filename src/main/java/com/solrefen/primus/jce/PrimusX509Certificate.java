package com.solrefen.primus.jce;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A primus X.509 certificate object wraps a public key in a java X509Certificate.
 *
 * Like {@link PrimusCertificate} it carries no signature, and verification accepts any key. It has
 * no validity period, no names, no serial number and no extensions; the encoding is the public
 * key's.
 */
public class PrimusX509Certificate extends X509Certificate {
    private static final long serialVersionUID = 4637800387035686242L;
    private static final String NAME = PrimusX509Certificate.class.getSimpleName();
    /**
     * A zero-length array has no elements to change, so one instance can be returned for every
     * empty encoding and the missing signature.
     */
    private static final byte[] EMPTY_ENCODING = new byte[0];
    /**
     * Subject and issuer are the empty name.
     */
    private static final X500Principal EMPTY_NAME = new X500Principal("");
    private final PublicKey publicKey;

    /**
     * Construct a primus X.509 certificate with a public key.
     *
     * @param publicKey the public key to wrap, may be null
     */
    public PrimusX509Certificate(final PublicKey publicKey) {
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
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // always valid: there is no validity period
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        // always valid: there is no validity period
    }

    /**
     * Version 1: there are no extensions and no unique identifiers.
     */
    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return null;
    }

    @Override
    public Principal getIssuerDN() {
        return EMPTY_NAME;
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return EMPTY_NAME;
    }

    @Override
    public Principal getSubjectDN() {
        return EMPTY_NAME;
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return EMPTY_NAME;
    }

    @Override
    public Date getNotBefore() {
        return null;
    }

    @Override
    public Date getNotAfter() {
        return null;
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        throw new CertificateEncodingException("no TBSCertificate in " + NAME);
    }

    @Override
    public byte[] getSignature() {
        return EMPTY_ENCODING;
    }

    @Override
    public String getSigAlgName() {
        return null;
    }

    @Override
    public String getSigAlgOID() {
        return null;
    }

    @Override
    public byte[] getSigAlgParams() {
        return null;
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return null;
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return null;
    }

    @Override
    public boolean[] getKeyUsage() {
        return null;
    }

    /**
     * -1: not a CA.
     */
    @Override
    public int getBasicConstraints() {
        return -1;
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return null;
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return null;
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return null;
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
            final PublicKey thatKey = ((PrimusX509Certificate)that).publicKey;
            if (thatKey == thisKey) {
                return true;
            }
            if (thatKey == null || thisKey == null) {
                return false;
            }
            // Keys are compared by their encodings, as in PrimusCertificate.
            return Arrays.equals(thatKey.getEncoded(), thisKey.getEncoded());
        }
    }

    @Override
    public int hashCode() {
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
