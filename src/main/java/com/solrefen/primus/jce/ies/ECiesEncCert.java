/*
 * Makes the header carry the recipient's X.509 certificate in place of the bare public key.
 * initKey remembers the certificate and encodePublicKey emits its encoding when one is set.
 * decodePublicKey first tries to parse the field as a certificate, keeps it on success, and
 * otherwise falls back to the parent decoding.
 */
package com.solrefen.primus.jce.ies;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/** EC IES that encodes the recipient's certificate instead of the bare public key.
 */
public class ECiesEncCert extends ECiesRnd {

    @Override
    protected boolean doCheckMetaDataEncoding() {
	return false;
    }

    protected Certificate certificate = null;

    public void initKey(Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException {
	PublicKey publicKey = certificate == null ? null : certificate.getPublicKey();
	// The key is set before the certificate, so a failing initKey leaves the old certificate; a
	// null certificate passes a null key.
	initKey(publicKey);
	this.certificate = certificate;
    }

    @Override
    protected byte[] encodePublicKey() {
	Certificate certificate = this.certificate;
	if (certificate != null) {
	    return encode(certificate);
	}
	return super.encodePublicKey();
    }

    @Override
    protected PublicKey decodePublicKey(byte[] b) {
	try {
	    Certificate c = decodeCertificate(b);
	    if (c != null) {
		this.certificate = c;
		return c.getPublicKey();
	    }
	} catch (CertificateException e) {}
	return super.decodePublicKey(b);
    }

    protected static byte[] encode(Certificate p) {
	try {
	    return encode(p == null ? null : p.getEncoded());
	} catch (CertificateEncodingException e) {
	    throw new IllegalArgumentException(e);
	}
    }

    protected static Certificate decodeCertificate(byte[] b) throws CertificateException {
	// Null yields null; any other bytes must parse as an X.509 certificate or CertificateException
	// is thrown.
	return
	    b == null ?
	    null :
	    CertificateFactory
	    .getInstance("X.509")
	    .generateCertificate(new ByteArrayInputStream(b));
    }

}
