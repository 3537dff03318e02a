package com.solrefen.primus.jce.spi0;

import java.security.Key;

/**
 * A DerivedKeyStoreSpi that shows its entries as trusted certificate entries only: no alias is a
 * key entry and no key is handed out.
 */
public abstract class DerivedCertificateKeyStoreSpi extends DerivedKeyStoreSpi {

    protected DerivedCertificateKeyStoreSpi() {
        super();
    }

    protected DerivedCertificateKeyStoreSpi(String algorithm) {
        super(algorithm);
    }

    /**
     * Every alias this view contains counts as a certificate entry.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }
}
