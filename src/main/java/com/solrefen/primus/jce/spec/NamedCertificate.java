package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.Equality;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A certificate with a name (the label it is sent with in access definitions). It is also a
 * PublicKey, so it can stand where an access group expects a key; Certificate methods are
 * delegated to the wrapped certificate, key methods to its public key.
 *
 * getEncoded serves both roles: while {@link #certEncodingUse} of the calling thread is not
 * negative it returns the certificate encoding and counts the use, otherwise the encoding of the
 * public key.
 */
public class NamedCertificate extends Certificate implements PublicKey {

    private static final long serialVersionUID = -5179573975416268315L;

    /**
     * Per thread: the number of certificate encodings handed out by getEncoded since the last
     * reset, or a negative value to get public key encodings instead. Starts at 0.
     */
    public static final ThreadLocal<AtomicInteger> certEncodingUse = ThreadLocal.withInitial(AtomicInteger::new);

    private final String name;
    private final Certificate certificate;

    /**
     * @param name the name, may be null
     * @param certificate the certificate to wrap
     */
    public NamedCertificate(String name, Certificate certificate) {
        super(certificate.getType());
        this.name = name;
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    @Override
    public byte[] getEncoded() {
        final AtomicInteger use = certEncodingUse.get();
        if (use.get() < 0) {
            return certificate.getPublicKey().getEncoded();
        }
        try {
            final byte[] encoded = certificate.getEncoded();
            use.incrementAndGet();
            return encoded;
        } catch (CertificateEncodingException e) {
            throw new PrimusProviderException(e);
        }
    }

    @Override
    public String getAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    @Override
    public String getFormat() {
        return certificate.getPublicKey().getFormat();
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key, sigProvider);
    }

    /**
     * Compares name and wrapped certificate; unlike Certificate.equals it does not call
     * getEncoded, so it leaves the counter alone.
     */
    @Override
    public boolean equals(final Object that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != getClass())
            return false;
        NamedCertificate thatt = (NamedCertificate) that;
        return Equality.equals(thatt.name, name) && Equality.equals(thatt.certificate, certificate);
    }

    @Override
    public int hashCode() {
        return certificate.hashCode();
    }

    @Override
    public String toString() {
        return "NamedCertificate " + name + ": " + certificate;
    }
}
