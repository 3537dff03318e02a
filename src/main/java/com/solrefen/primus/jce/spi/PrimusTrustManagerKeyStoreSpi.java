/*
 * Narrows a derived certificate key store to the aliases whose certificate chain is present, has
 * no null entry and holds no Primus simplified certificate.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.spi0.DerivedCertificateKeyStoreSpi;

import java.security.cert.Certificate;

/**
 * Derived certificate key store restricted to aliases with a complete certificate chain that contains no Primus
 * simplified certificate.
 *
 */
public class PrimusTrustManagerKeyStoreSpi extends DerivedCertificateKeyStoreSpi {

    public PrimusTrustManagerKeyStoreSpi() {
        super();
    }

    protected PrimusTrustManagerKeyStoreSpi(final String algorithm) {
        super(algorithm);
    }

    @Override
    protected boolean satisfiesRestriction(final String alias) {
        // An empty chain passes because the loop finds nothing to reject; a null chain, or any
        // null or simplified certificate in it, rejects the alias.
        final Certificate[] chain = this.underlyingGetCertificateChain(alias);
        if (chain == null) {
            return false;
        }
        for (final Certificate c : chain) {
            if (c == null) {
                return false;
            }
            if (isPrimusSimplifiedCertificate(c)) {
                return false;
            }
        }
        return true;
    }

}
