/*
 * Read-only KeyStoreSpi that wraps a PrimusKeyStoreSpi and shows only entries whose alias passes
 * two checks: an optional allow-list supplied through LoadStoreFilterParameter and the abstract
 * satisfiesRestriction of each subclass. Each read method runs satisfiesBoth on the alias before
 * it delegates, and returns null or false when the check fails. Every write and store method
 * throws UnsupportedOperationException. A stream load keeps the password for the optional mismatch
 * check in engineGetKey, while a filter-parameter load only sets the allow-list, so filtering and
 * loading entries take two separate load calls.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusCertificate;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusX509Certificate;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public abstract class DerivedKeyStoreSpi extends KeyStoreSpi {
    private static final boolean throwOnDifferentPasswordDefault = false;
    /**
     * Both flags are read from configuration once, when the class initializes, and default to
     * false; changing the property later has no effect.
     */
    private static final boolean throwOnDifferentPassword = PrimusJceConfiguration.getBooleanProperty("PrimusKeyManagerKeyStoreSpi.throwOnDifferentPassword", throwOnDifferentPasswordDefault);
    private static final boolean useUnderlyingEnumerationDefault = false;
    private static final boolean useUnderlyingEnumeration = PrimusJceConfiguration.getBooleanProperty("PrimusKeyManagerKeyStoreSpi.useUnderlyingEnumeration", useUnderlyingEnumerationDefault);

    protected final PrimusKeyStoreSpi underlyingPrimusKeyStoreSpi;
    /**
     * Used only to name the algorithm in UnsupportedOperationException messages.
     */
    protected final String algorithm;

    /**
     * Set by the stream load and compared in engineGetKey only when throwOnDifferentPassword is
     * on; stays null until then.
     */
    protected char[] password = null;
    /**
     * Null turns alias filtering off; a non-null array, even an empty one, admits only its own
     * entries, so an empty array hides every alias.
     */
    protected String[] acceptedAliases = null;

    protected DerivedKeyStoreSpi() {
        this(SpiHelper.getLastAlgorithmDontThrow("KeyStore"));
    }

    protected DerivedKeyStoreSpi(String algorithm) {
        // Each instance builds its own underlying store of the provider's keystore type, and every
        // underlying* helper delegates to it without filtering.
        this.underlyingPrimusKeyStoreSpi = new PrimusKeyStoreSpi(PrimusProvider.getKeyStoreTypeName());
        this.algorithm = algorithm;
    }

    protected Certificate underlyingGetCertificate(String alias) {
        return underlyingPrimusKeyStoreSpi.engineGetCertificate(alias);
    }

    protected Certificate[] underlyingGetCertificateChain(String alias) {
        return underlyingPrimusKeyStoreSpi.engineGetCertificateChain(alias);
    }

    protected String underlyingGetCertificateAlias(Certificate cert) {
        return underlyingPrimusKeyStoreSpi.engineGetCertificateAlias(cert);
    }

    protected Date underlyingGetCreationDate(String alias) {
        return underlyingPrimusKeyStoreSpi.engineGetCreationDate(alias);
    }

    protected boolean underlyingContainsAlias(String alias) {
        return underlyingPrimusKeyStoreSpi.engineContainsAlias(alias);
    }

    protected boolean underlyingIsCertificateEntry(String alias) {
        return underlyingPrimusKeyStoreSpi.engineIsCertificateEntry(alias);
    }

    protected boolean underlyingIsKeyEntry(String alias) {
        return underlyingPrimusKeyStoreSpi.engineIsKeyEntry(alias);
    }

    protected Key underlyingGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return underlyingPrimusKeyStoreSpi.engineGetKey(alias, password);
    }

    protected Enumeration<String> underlyingAliases() {
        return underlyingPrimusKeyStoreSpi.engineAliases();
    }

    protected int underlyingSize() {
        return underlyingPrimusKeyStoreSpi.engineSize();
    }

    protected void underlyingStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        underlyingPrimusKeyStoreSpi.engineStore(stream, password);
    }

    protected void underlyingStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
        underlyingPrimusKeyStoreSpi.engineStore(param);
    }

    protected void underlyingLoad(InputStream stream, char[] password)  throws IOException, NoSuchAlgorithmException, CertificateException {
        underlyingPrimusKeyStoreSpi.engineLoad(stream, password);
    }

    protected void underlyingLoad(KeyStore.LoadStoreParameter param)  throws IOException, NoSuchAlgorithmException, CertificateException {
        underlyingPrimusKeyStoreSpi.engineLoad(param);
    }
    
    /**
     * Subclass check on an alias; it can receive null from engineGetCertificateAlias, but only
     * when there is no allow-list, because a null alias never matches a listed entry.
     */
    protected abstract boolean satisfiesRestriction(String alias);

    protected boolean satisfiesFiltering(String alias) {
        // Reads the field once, so an engineLoad running at the same time can't swap the array in
        // the middle of the loop.
        final String[] acceptedAliases = this.acceptedAliases;
        if(acceptedAliases == null) {
            return true;
        }

        for(String a: acceptedAliases) {
            // Entries are never null because LoadStoreFilterParameter strips them, so a null alias
            // falls through to false here.
            if(a.equals(alias)) {
                return true;
            }
        }

        return false;
    }

    protected boolean satisfiesBoth(String alias) {
        // The allow-list is checked first; with the list ["a"], alias "b" is rejected without
        // calling satisfiesRestriction.
        if(!satisfiesFiltering(alias)) {
            return false;
        }

        if(!satisfiesRestriction(alias)) {
            return false;
        }

        return true;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        if (satisfiesBoth(alias)) {
            return underlyingGetCertificate(alias);
        }
        return null;
    }
    
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        if (satisfiesBoth(alias)) {
            return underlyingGetCertificateChain(alias);
        }
        return null;
    }
    
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // The reverse lookup runs unfiltered and the alias it finds is checked afterwards, so a
        // certificate stored under a hidden alias gives null, the same as an unknown certificate.
        final String alias = underlyingGetCertificateAlias(cert);
        if (satisfiesBoth(alias)) {
            return alias;
        }
        return null;
    }
    
    @Override
    public Date engineGetCreationDate(String alias) {
        if (satisfiesBoth(alias)) {
            return underlyingGetCreationDate(alias);
        }
        return null;
    }
    
    @Override
    public boolean engineContainsAlias(String alias) {
        if (satisfiesBoth(alias)) {
            return underlyingContainsAlias(alias);
        }
        return false;
    }
    
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (satisfiesBoth(alias)) {
            return underlyingIsCertificateEntry(alias);
        }
        return false;
    }
    
    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (satisfiesBoth(alias)) {
            return underlyingIsKeyEntry(alias);
        }
        return false;
    }
    
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Checked before the alias, so a mismatched password fails even for a hidden or unknown
        // alias; the caller's password, not the stored one, is what reaches the underlying store.
        if(throwOnDifferentPassword && !Credentials.equals(password, this.password)) {
            throw new UnrecoverableKeyException(this.getClass().getSimpleName() + ": different password provided (with KeyManagerFactory.init?) than with KeyStore.load");
        }

        if (satisfiesBoth(alias)) {
            return underlyingGetKey(alias, password);
        }
        return null;
    }
    
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // No mutator is supported, so entries can only change through the underlying store.
        unsupportedOperation("engineSetKeyEntry");
    }
    
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        unsupportedOperation("engineSetKeyEntry");
    }
    
    @Override
    public void engineSetCertificateEntry(String string, Certificate cert) throws KeyStoreException {
        unsupportedOperation("engineSetCertificateEntry");
    }
    
    @Override
    public void engineDeleteEntry(String string) throws KeyStoreException {
        unsupportedOperation("engineDeleteEntry");
    }

    private Enumeration<String> aliases() {
        // The filtered aliases go into a new Vector, so later loads don't alter an enumeration
        // that has already been returned.
        Vector<String> v = new Vector<String>();

        final String[] acceptedAliases = this.acceptedAliases;
        Enumeration<String> en;
        // With no allow-list, or when configured, the underlying aliases are enumerated; otherwise
        // the listed aliases are used as given and only satisfiesBoth filters them, without asking
        // the underlying store whether they exist.
        if(useUnderlyingEnumeration || acceptedAliases == null) {
            en = underlyingAliases();
        }
        else {
            en = Collections.enumeration(Arrays.asList(acceptedAliases));
        }

        while (en.hasMoreElements()) {
            String alias = en.nextElement();
            if (satisfiesBoth(alias)) {
                v.add(alias);
            }
        }
        return v.elements();
    }
    
    @Override
    public Enumeration<String> engineAliases() {
        return aliases();
    }
    
    @Override
    public int engineSize() {
        // Size comes from building and counting the filtered alias list, so it matches what
        // engineAliases would return at that moment and costs a full pass.
        return sizeOf(aliases());
    }
    
    @Override
    public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        unsupportedOperation("engineStore");
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
        unsupportedOperation("engineStore");
    }

    @Override
    public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // The field is set before the underlying load, so it holds the value from
        // Credentials.clone even if that load throws.
        this.password = Credentials.clone(password);

        underlyingPrimusKeyStoreSpi.engineLoad(in, password);
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
        // A filter parameter only replaces the allow-list and leaves the underlying store alone;
        // any other parameter, null included, goes to KeyStoreSpi's own engineLoad and not
        // directly to underlyingPrimusKeyStoreSpi.
        if (param instanceof  LoadStoreFilterParameter) {
            acceptedAliases = ((LoadStoreFilterParameter)param).acceptedAliases;
        }
        else {
            super.engineLoad(param);
        }
    }

    private void unsupportedOperation(String method) {
        throw new UnsupportedOperationException(method + " for " + algorithm);
    }

    /**
     * Consumes the enumeration it counts, and null counts as zero; for example, an enumeration of
     * "a" and "b" gives 2 and is then exhausted.
     */
    public static int sizeOf(Enumeration<String> enumeration) {
        int n = 0;
        while(enumeration != null && enumeration.hasMoreElements()) {
            enumeration.nextElement();
            n++;
        }

        return n;
    }

    /**
     * Returns false for null, because instanceof is false for null.
     */
    public static boolean isPrimusSimplifiedCertificate(Certificate certificate) {
        return certificate instanceof PrimusCertificate || certificate instanceof PrimusX509Certificate;
    }

    /**
     * Carries the alias allow-list into engineLoad; it holds no protection parameter.
     */
    public static class LoadStoreFilterParameter implements KeyStore.LoadStoreParameter {
        private final String[] acceptedAliases;

        public LoadStoreFilterParameter(String[] acceptedAliases) {
            // A null array becomes an empty one, which hides every alias rather than turning
            // filtering off.
            this.acceptedAliases = copyOf(acceptedAliases);
        }

        // copies the non-null entries, repeating until the count is stable
        private static String[] copyOf(String[] a) {
            if(a == null) {
                return new String[0];
            }

            int i;
            int n;
            // For example, ["x", null, "y"] gives n 2, c ["x", "y"] and i 2, so one pass is
            // enough. If the array changes between the counting loop and the copying loop, i can
            // end below n and the pass repeats on the local copy c, which nothing else changes, so
            // the second pass ends the loop.
            do {
                n = 0;

                for(String aa: a) {
                    if(aa != null) {
                        n++;
                    }
                }

                final String[] c = new String[n];
                i = 0;
                for(String aa: a) {
                    // i < n stops writes past the end of c if more entries are non-null now than
                    // when they were counted.
                    if(aa != null && i < n) {
                        c[i] = aa;
                        i++;
                    }
                }

                a = c;
            }
            while(i != n);

            return a;
        }

        @Override
        public KeyStore.ProtectionParameter getProtectionParameter() {
            return null;
        }
    }
}
