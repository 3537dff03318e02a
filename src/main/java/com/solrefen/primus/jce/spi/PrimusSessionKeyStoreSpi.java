/*
 * Serves KeyStore queries from an in-memory map of alias to alias information, loaded from a
 * PrimusKeyStoreSpi over the "Primus" store when the instance is built. Alias listing, containment
 * and size are answered from that map alone, and key lookup uses it to decide membership before
 * delegating. Writes and deletes go to the underlying store first and then re-read the affected
 * alias into the map. refreshAll swaps in a whole new map and refresh updates one entry; both are
 * synchronized, so an entry update cannot land in a map that a concurrent full refresh is
 * discarding.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides {@link java.security.KeyStoreSpi} service delegating to {@link PrimusKeyStoreSpi} with a cached alias map.
 *
 */
public class PrimusSessionKeyStoreSpi
        extends KeyStoreSpi {

    private static final Statistics stats = Statistics.get(PrimusSessionKeyStoreSpi.class);
    /**
     * Underlying store that performs every write, the key retrieval and the store, load and probe
     * calls.
     */
    private final PrimusKeyStoreSpi spi;
    /**
     * Holds the current alias map; refreshAll replaces it as a whole, so a reader that already
     * fetched the old map keeps working on that map.
     */
    private final AtomicReference<Map<String, List<KeyStoreAliasInfo>>> cache;

    /**
     * Copies the underlying store's full alias data into a new ConcurrentHashMap and publishes it
     * in one step.
     */
    public synchronized void refreshAll() {
        this.cache.set(new ConcurrentHashMap<>(this.spi.getAllDataNow()));
    }

    /**
     * Re-reads one alias from the underlying store and puts the result into the current map; a
     * null alias changes nothing.
     */
    public synchronized void refresh(final String alias) {
        if (alias == null) {
            return;
        }
        final Map<String, List<KeyStoreAliasInfo>> map = this.cache.get();
        final List<KeyStoreAliasInfo> infos = this.spi.getAliasInfos(alias);
        map.put(alias, infos);
    }

    /**
     * Uses the algorithm SpiHelper.getLastAlgorithm returns for "KeyStore", which must be
     * "PrimusSession".
     */
    public PrimusSessionKeyStoreSpi() {
        this(SpiHelper.getLastAlgorithm("KeyStore"));
    }

    public PrimusSessionKeyStoreSpi(final String algorithm) {
        super();
        // Starts empty; refreshAll fills it before the constructor returns, so every method that
        // reads the cache gets a map.
        this.cache = new AtomicReference<>(null);
        // The event is counted before the name is validated, so rejected constructions are counted
        // too.
        PrimusSessionKeyStoreSpi.stats.event("PrimusSessionKeyStoreSpi");
        if (algorithm == null) {
            throw new IllegalArgumentException("null algorithm");
        }
        // Only "PrimusSession" is accepted; the underlying store is always opened as "Primus", and
        // its full alias data is loaded at once.
        if (algorithm.equals("PrimusSession")) {
            this.spi = new PrimusKeyStoreSpi("Primus");
            refreshAll();
        } else {
            throw new IllegalArgumentException("unsupported algorithm " + algorithm);
        }
    }

    @Override
    public Key engineGetKey(final String alias, final char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionGetKey");
        Loggers.API_LOG.log("sessionGetKey");
        if (alias == null) {
            return null;
        }
        final Map<String, List<KeyStoreAliasInfo>> data = this.cache.get();
        final List<KeyStoreAliasInfo> aliasInfos = data.get(alias);
        // An alias absent from the cache returns null without consulting the underlying store,
        // even if the store has gained that alias since the last refresh.
        if (aliasInfos == null) {
            return null;
        }
        // Retrieval itself is delegated; the cache supplies the alias infos passed along with the
        // alias and password.
        return this.spi.getKey(alias, password, aliasInfos);
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionGetCertificateChain");
        Loggers.API_LOG.log("sessionGetCertificateChain");
        if (alias == null) {
            return null;
        }
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionGetCertificate");
        Loggers.API_LOG.log("sessionGetCertificate");
        if (alias == null) {
            return null;
        }
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionGetCreationDate");
        Loggers.API_LOG.log("sessionGetCreationDate");
        if (alias == null) {
            return null;
        }
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public void engineSetKeyEntry(final String alias,
                                  final Key key,
                                  final char[] password,
                                  final Certificate[] chain)
            throws KeyStoreException {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionSetKeyEntry");
        Loggers.API_LOG.log("sessionSetKeyEntry");
        // The write goes first so that the refresh which follows reads the new state; if the write
        // throws, the refresh is skipped and the cache is left unchanged.
        this.spi.engineSetKeyEntry(alias, key, password, chain);
        refresh(alias);
    }

    @Override
    public void engineSetKeyEntry(final String alias,
                                  final byte[] bytes,
                                  final Certificate[] certificates)
            throws KeyStoreException {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionSetKeyEntry");
        Loggers.API_LOG.log("sessionSetKeyEntry");
        // Same write-then-refresh order as the other key setter.
        this.spi.engineSetKeyEntry(alias, bytes, certificates);
        refresh(alias);
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert)
            throws KeyStoreException {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionSetCertificateEntry");
        Loggers.API_LOG.log("sessionSetCertificateEntry");
        // Same write-then-refresh order as the key setters.
        this.spi.engineSetCertificateEntry(alias, cert);
        refresh(alias);
    }

    @Override
    public void engineDeleteEntry(final String alias)
            throws KeyStoreException {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionDeleteEntry");
        Loggers.API_LOG.log("sessionDeleteEntry");
        // The deleted alias is re-read afterwards, so its cache entry takes whatever the
        // underlying store now reports for it.
        this.spi.engineDeleteEntry(alias);
        refresh(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionAliases");
        Loggers.API_LOG.log("sessionAliases");
        final Map<String, List<KeyStoreAliasInfo>> data = this.cache.get();
        // The enumeration walks the key set of the map current at this call; a later refreshAll
        // swaps in a new map that it will not see, while single-alias refreshes change the map it
        // walks.
        return Collections.enumeration(Collections.unmodifiableCollection(data.keySet()));
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionContainsAlias");
        Loggers.API_LOG.log("sessionContainsAlias");
        if (alias == null) {
            return false;
        }
        final Map<String, List<KeyStoreAliasInfo>> data = this.cache.get();
        // Answered from the cache alone, with no call to the underlying store.
        return data.get(alias) != null;
    }

    @Override
    public int engineSize() {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionSize");
        Loggers.API_LOG.log("sessionSize");
        final Map<String, List<KeyStoreAliasInfo>> data = this.cache.get();
        // Counts cached aliases, so it matches what engineAliases lists for the same map.
        return data.size();
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionIsKeyEntry");
        Loggers.API_LOG.log("sessionIsKeyEntry");
        if (alias == null) {
            return false;
        }
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionIsCertificateEntry");
        Loggers.API_LOG.log("sessionIsCertificateEntry");
        if (alias == null) {
            return false;
        }
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionGetCertificateAlias");
        Loggers.API_LOG.log("sessionGetCertificateAlias");
        assert cert != null;
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Store, load and probe skip statistics and logging and pass straight through to the
        // underlying store.
        this.spi.engineStore(stream, password);
    }

    @Override
    public void engineStore(final KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        this.spi.engineStore(param);
    }

    @Override
    public void engineLoad(final InputStream stream, final char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Loading leaves the alias cache as it is; only refreshAll rebuilds it as a whole.
        this.spi.engineLoad(stream, password);
    }

    @Override
    public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        PrimusSessionKeyStoreSpi.stats.event("engineSessionGetEntry");
        Loggers.API_LOG.log("sessionGetEntry");
        if (alias == null) {
            return null;
        }
        assert protParam != null;
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public boolean engineProbe(final InputStream stream)
            throws IOException {
        return this.spi.engineProbe(stream);
    }

}
