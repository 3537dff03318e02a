package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.DerivedKeyStoreSpi;
import com.solrefen.primus.jce.spi0.WrongKeyPasswordException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

/**
 * A key store view restricted to entries usable by a key manager.
 */
public class PrimusKeyManagerKeyStoreSpi extends DerivedKeyStoreSpi {
    /**
     * Defaults to true: an entry whose key fails only on a wrong password still counts as usable.
     */
    private static final boolean satisfiesIncludesWrongKeyPassword = PrimusJceConfiguration.getBooleanProperty("PrimusKeyManagerKeyStoreSpi.satisfiesIncludesWrongKeyPassword", true);

    public PrimusKeyManagerKeyStoreSpi() {
    }

    protected PrimusKeyManagerKeyStoreSpi(final String algorithm) {
        super(algorithm);
    }

    /**
     * an alias is accepted if it has a certificate chain without null or primus simplified certificates, and its key can be obtained
     */
    @Override
    protected boolean satisfiesRestriction(final String alias) {
        final java.security.cert.Certificate[] chain = underlyingGetCertificateChain(alias);
        if (chain == null) return false;
        for (final java.security.cert.Certificate c : chain) {
            if (c == null) return false;
            if (isPrimusSimplifiedCertificate(c)) return false;   // this alias HAS to have no primus certificate at all !
        }
        try {
            // The password held by the derived store is used. A null key rejects the alias.
            java.security.Key key = underlyingGetKey(alias, password);
            return (key != null);
        } catch (UnrecoverableKeyException e) {
            if (satisfiesIncludesWrongKeyPassword) {
                if(  // optionally accept entries whose key was rejected for a wrong password
                        e.getCause() instanceof WrongKeyPasswordException){
                    return true;} else{
                    return false;
                }
            } else{
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
