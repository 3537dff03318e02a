package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.DuplicateEntryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A key that can be rolled over to a new generation, without the client having to know anything about it.
 * <p>
 * Each generation is stored under the key name followed by an underscore and a positive generation number.
 * Rolling over creates the next generation; purging deletes all but the latest N generations (N must be positive).
 */
public class PrimusRolloverKey {

    /** when set, gives up after a limited number of duplicate-entry retries */
    private static final boolean bug6856mitigation = PrimusJceConfiguration.getBooleanProperty("bug6856mitigation", true);

    private final String keyName;
    private final char[] keyPassword;

    /**
     * Cached lowest and highest generation numbers. 0 in both means no generation was found; real
     * generation numbers are always positive. Scans refresh these values.
     */
    private final AtomicLong first = new AtomicLong(0);
    private final AtomicLong last  = new AtomicLong(0);

    private PrimusRolloverKey(String keyName, char[] keyPassword) {
        // Rejects null and empty names here, so every later keyName(...) call builds a name with a
        // non-empty prefix.
        this.keyName = ensureKeyName(keyName);
        // The password is cloned, so later changes to the caller's array do not affect this
        // object.
        this.keyPassword = Credentials.clone(keyPassword);
    }

    private static String ensureKeyName(String keyName) {
        if (keyName == null) {
            throw new IllegalArgumentException("null key name");
        }
        if (keyName.length() == 0) {
            throw new IllegalArgumentException("empty key name");
        }
        return keyName;
    }

    /** checks if a rollover key number is greater than zero */
    private static long ensureKeyNumber(long keyNumber) {
        if (keyNumber == 0) {
            throw new IllegalArgumentException("zero key number");
        }
        if (keyNumber < 0) {
            throw new IllegalArgumentException("negative key number");
        }
        return keyNumber;
    }

    /**
     * This is how a rollover key name looks like: the key name is followed by an underscore ('_') and a positive key number.
     */
    private static String keyName(String keyName, long keyNumber) {
        return ensureKeyName(keyName) + "_" + ensureKeyNumber(keyNumber);
    }

    /**
     * Requires a KeyStore.load(null) beforehand
     */
    private static void ensureKeyAccessibility(KeyStore keyStore, String keyName, char[] keyPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (keyStore.getKey(keyName, keyPassword) == null) {
            throw new UnrecoverableKeyException(keyName);
        }
    }

    private void setFirstLast(long[] firstLast) {
        // A null or wrongly sized result leaves the cached range unchanged.
        if (firstLast == null || firstLast.length != 2) {
            return;
        }
        first.set(firstLast[0]);
        last.set(firstLast[1]);
    }

    private boolean isEstablished() {
        // Established means a scan found at least one generation.
        return first.get() != 0 || last.get() != 0;
    }

    private void ensureEstablished() {
        if (!isEstablished()) {
            throw new IllegalStateException("rollover key not established");
        }
    }

    private void fullScan() {
        setFirstLast(fullScan(keyName, keyPassword));
    }

    /**
     * Returns the first and the last found key index among the keys with the supplied key name
     */
    private static long[] fullScan(String keyName, char[] keyPassword) {
        try {
            return fullScan0(keyName, keyPassword);
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new PrimusProviderException(e);
        }
    }
    /**
     * Returns the first and the last found key index among the keys with the supplied key name
     */
    private static long[] fullScan0(String keyName, char[] keyPassword) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        int keyNameLength = ensureKeyName(keyName).length();

        // These asserts always hold, because ensureKeyName above throws on null or empty.
        assert keyName != null; assert keyNameLength > 0;

        KeyStore keyStore = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        keyStore.load(null);

        long first = 0;
        long last = 0;

        for (Enumeration<String> keyEnum = keyStore.aliases(); keyEnum.hasMoreElements(); ) {
            String alias = keyEnum.nextElement();
            // A prefix match alone is not enough: for key name "a", the alias "ab_1" passes here
            // but is dropped by the underscore check below.
            if (alias == null || !alias.startsWith(keyName)) { continue; }

            String rest = alias.substring(keyNameLength);
            if (!rest.startsWith("_")) { continue; }

            rest = rest.substring(1);
            if (rest.startsWith("_")) { continue; }
            // This rejects "k_07", so only the canonical spelling "k_7" counts as generation 7.
            // Line 157 rechecks this by rebuilding the name.
            if (rest.startsWith("0")) { continue; } // excluding leading zeroes ('the' normalization)
            if (rest.startsWith("-")) { continue; } // excluding negative numbers
            if (rest.startsWith("+")) { continue; } // excluding explicitly signed numbers

            long n;
            try {
                n = Long.parseLong(rest);
            } catch (NumberFormatException e) {
                continue;
            }

            // The string "0" was already rejected above, so this mainly drops a parsed value of 0
            // or less.
            if (n <= 0) { continue; }

            String keyNameN = keyName(keyName, n);
            if (!alias.equals(keyNameN)) { continue; }

            // 0 stands for "nothing found yet", which works because every accepted n is at least
            // 1.
            if (first == 0) {
                first = n;
            } else {
                if (n < first) {
                    first = n;
                }
            }

            if (last == 0) {
                last = n;
            } else {
                if (n > last) {
                    last = n;
                }
            }

            // Any matching generation that cannot be recovered with the password fails the whole
            // scan, not just that entry.
            ensureKeyAccessibility(keyStore, keyNameN, keyPassword);
        }

        return new long[]{first, last};
    }

    private void partScan() {
        partScan(last.get());
    }

    /**
     * Scans for a range of key numbers that have an existing key.
     * Counts down from the given one to find the first key in the range,
     * then counts up from the given one to find the last key in the range.
     */
    private void partScan(long fromKeyNumber) {
        setFirstLast(partScan(keyName, keyPassword, fromKeyNumber));
    }

    /**
     * Scans for a range of key numbers that have an existing key.
     * Counts down from the given one to find the first key in the range,
     * then counts up from the given one to find the last key in the range.
     */
    private static long[] partScan(String keyName, char[] keyPassword, long fromKeyNumber) {
        try {
            return partScan0(keyName, keyPassword, fromKeyNumber);
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new PrimusProviderException(e);
        }
    }
    /**
     * Scans for a range of key numbers that have an existing key.
     * Counts down from the given one to find the first key in the range,
     * then counts up from the given one to find the last key in the range.
     */
    private static long[] partScan0(String keyName, char[] keyPassword, long fromKeyNumber) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        ensureKeyName(keyName);

        // With no starting generation (for example first is still 0), fall back to the full alias
        // enumeration.
        if (fromKeyNumber <= 0) {
            return fullScan0(keyName, keyPassword);
        }

        KeyStore keyStore = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        keyStore.load(null);

        // make sure the given key is there
        ensureKeyAccessibility(keyStore, keyName(keyName, fromKeyNumber), keyPassword);

        long first = fromKeyNumber;
        // The walk stops at the first gap. For stored generations 1, 2 and 4 and a start of 2, the
        // result is 1..2.
        for(long next; (next = first-1) > 0; ) {
            try {
                ensureKeyAccessibility(keyStore, keyName(keyName, next), keyPassword);
                first = next;
            } catch (Exception e) {
                break;
            }
        }

        long last = fromKeyNumber;
        // The "next > 0" test stops the walk at Long.MAX_VALUE instead of wrapping to a negative
        // number.
        for(long next; last > 0 && ((next = last+1) > 0); ) {
            try {
                ensureKeyAccessibility(keyStore, keyName(keyName, next), keyPassword);
                last = next;
            } catch (Exception e) {
                break;
            }
        }

        return new long[]{first, last};
    }

    /**
     * First tries the cheap walk from the cached last generation. If that key is gone (for
     * example deleted elsewhere), a full scan follows. If both fail, the full-scan exception is
     * thrown with the first one attached as suppressed.
     */
    private void scan() {
        try {
            partScan();
            return;
        } catch (RuntimeException e) {
            try {
                fullScan();
            } catch (RuntimeException f) {
                AddSuppressed.addSuppressed(f, e);
                throw f;
            }
        }
    }

    /**
     * Obtains the object encapsulating an existing rollover key.
     * If no key exists with the supplied name, returns null:
     * tryRollover() will create a new rollover key.
     * @param keyName the name of an existing key to be maintained with rollover
     * @param keyPassword a password for the existing key specified by the supplied name
     */
    public static PrimusRolloverKey getRolloverKey(String keyName, char[] keyPassword) {
        // A null or empty name yields null instead of an exception. Unlike the constructor path,
        // nothing throws here.
        if (keyName == null || keyName.length() == 0) { return null; }
        PrimusRolloverKey rolloverKey = getRolloverKey0(keyName, keyPassword);
        return rolloverKey.isEstablished() ? rolloverKey : null;
    }

    /**
     * Obtains the object encapsulating an existing rollover key, forgoing the password check.
     * If no key exists with the supplied name, returns null:
     * tryRollover() will create a new rollover key.
     * @param keyName the name of an existing key to be maintained with rollover
     */
    public static PrimusRolloverKey getRolloverKey(String keyName) {
        return getRolloverKey(keyName, (char[])null);
    }

    /**
     * Obtains the object encapsulating an existing rollover key.
     * If no key exists with the supplied name, the returned object is not 'established':
     * tryRollover() will create a new rollover key.
     */
    private static PrimusRolloverKey getRolloverKey0(String keyName, char[] keyPassword) {
        PrimusRolloverKey rolloverKey = new PrimusRolloverKey(keyName, keyPassword);
        rolloverKey.fullScan();
        return rolloverKey;
    }

    /**
     * Obtains the object encapsulating an existing rollover key, or creates and initializes a new rollover key.
     * The initial generation is generated using the supplied keyPairGenerator.
     */
    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, char[] keyPassword, KeyPairGenerator keyPairGenerator) {
        return getOrCreateRolloverKey(keyName, keyPassword, (Object)keyPairGenerator);
    }

    /**
     * Obtains the object encapsulating an existing rollover key, forgoing the password check, or creates and initializes a new rollover key.
     * The initial generation is generated using the supplied keyPairGenerator.
     *
     * @param keyName the name of an existing key to be maintained with rollover
     */
    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, KeyPairGenerator keyPairGenerator) {
        return getOrCreateRolloverKey(keyName, (char[])null, keyPairGenerator);
    }

    /**
     * Obtains the object encapsulating an existing rollover key, or creates and initializes a new rollover key.
     * The initial generation is generated using the supplied keyGenerator.
     *
     * @param keyName the name of an existing key to be maintained with rollover,
     *             or a name for a new secret key to create and maintain with rollover
     */
    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, char[] keyPassword, KeyGenerator keyGenerator) {
        return getOrCreateRolloverKey(keyName, keyPassword, (Object)keyGenerator);
    }

    /**
     * Obtains the object encapsulating an existing rollover key, forgoing the password check, or creates and initializes a new rollover key.
     * The initial generation is generated using the supplied keyGenerator.
     *
     * @param keyName the name of an existing key to be maintained with rollover,
     *             or a name for a new secret key to create and maintain with rollover
     */
    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, KeyGenerator keyGenerator) {
        return getOrCreateRolloverKey(keyName, (char[])null, keyGenerator);
    }

    /**
     * Obtains the object encapsulating an existing rollover key, or creates and initializes a new rollover key.
     * The initial generation is generated using the supplied generator.
     */
    private static PrimusRolloverKey getOrCreateRolloverKey(String keyName, char[] keyPassword, Object keyOrKeyPairGenerator) {
        if (keyName == null || keyName.length() == 0) { return null; }

        // With the mitigation on, the fifth DuplicateEntryException gives up, so there are four
        // retries.
        int grace = 4;
        PrimusRolloverKey rolloverKey = getRolloverKey0(keyName, keyPassword);
        // A duplicate means another caller may have created the first generation concurrently. The
        // full rescan then finds it, and the loop ends without generating again.
        while (! rolloverKey.isEstablished()) {
            try {
                rolloverKey.tryRollover(keyOrKeyPairGenerator);
            } catch (DuplicateEntryException e) {
                if (bug6856mitigation) {
                    if (grace-- <= 0) {
                        throw new PrimusProviderException("giving up on establishing " + keyName, e);
                    }
                }
                rolloverKey.fullScan();
                Sleeper.sleepSeconds(1L);
            }
        }
        return rolloverKey;
    }

    /**
     * Creates a next-generation key pair using the supplied keyPairGenerator.
     */
    public void rollover(KeyPairGenerator keyPairGenerator) {
        scan();
        rollover((Object)keyPairGenerator);
    }

    /**
     * Creates a next-generation secret key using the supplied keyGenerator.
     */
    public void rollover(KeyGenerator keyGenerator) {
        scan();
        rollover((Object)keyGenerator);
    }

    /**
     * Creates a next-generation secret key or a key pair using the supplied keyOrKeyPairGenerator.
     */
    private void rollover(Object keyOrKeyPairGenerator) {
        // With the mitigation on, the 201st duplicate gives up. With it off, this retries without
        // limit.
        int grace = 200;
        for(;;) {
            try {
                tryRollover(keyOrKeyPairGenerator);
                break;
            } catch (DuplicateEntryException e) {
                if (bug6856mitigation) {
                    if (grace-- <= 0) {
                        throw new PrimusProviderException("giving up on trying to roll over " + this, e);
                    }
                }
                try {
                    // A duplicate means the cached last is stale. Rescanning advances it so the
                    // next try targets a free number.
                    partScan();
                } catch (RuntimeException f) {
                    scan();
                }
                Sleeper.sleepSeconds(1L);
            }
        }
    }

    /**
     * Creates a next-generation key or a key pair using the supplied keyPairGenerator or keyGenerator.  Throws on failure.
     */
    private void tryRollover(Object keyOrKeyPairGenerator) {
        long last = this.last.get();
        // The name keyName_(last+1) is preset for the generation call below. An unestablished key
        // (last 0) therefore gets generation 1.
        PrimusName.presetName(keyName(keyName, last+1), keyPassword);
        if (keyOrKeyPairGenerator instanceof KeyPairGenerator) {
            ((KeyPairGenerator) keyOrKeyPairGenerator).generateKeyPair();
        } else if (keyOrKeyPairGenerator instanceof KeyGenerator) {
            ((KeyGenerator) keyOrKeyPairGenerator).generateKey();
        } else {
            // The preset name is cleared on this path because no generation follows.
            PrimusName.unsetName();
            throw new IllegalArgumentException("need a KeyPairGenerator or KeyGenerator (not "
                      + (keyOrKeyPairGenerator==null ? null : keyOrKeyPairGenerator.getClass().getName()) +")");
        }

        // A partial scan needs a known generation to start from, so an unestablished key is
        // rescanned in full.
        if (last <= 0L) {
            fullScan();
        } else {
            partScan();
        }
    }


    /**
     * Makes sure that we only have the last `keep` generations.
     * The older keys will be removed from the keyStore.
     */
    public void purge(long keep) {
        // The scan runs before keep is validated, so an invalid keep still touches the key store.
        scan();

        if (keep < 1) {
            throw new IllegalArgumentException("cannot keep less than 1 (not " + keep + ")");
        }

        long first = this.first.get();
        // Example: first 3, last 10, keep 2 gives deletion of 3..8, leaving 9 and 10.
        long last = this.last.get() - keep;
        try {
            purge(first, last);
            return;
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new PrimusProviderException(e);
        }
    }

    private void purge(long from, long to) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        // Nothing to delete when the key is unestablished or no generation is older than the kept
        // ones.
        if (from <= 0 || to < from) { return; }

        KeyStore keyStore = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        keyStore.load(null);
        for (long n = from; n <= to; n++) {
            try {
                // Delete failures are ignored per generation. The rescan below reflects whatever
                // actually remains.
                keyStore.deleteEntry(keyName(keyName, n));
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            // Rescans from the oldest generation meant to remain. If that generation is missing,
            // the fallback scan covers it.
            partScan(to + 1);
        } catch (RuntimeException f) {
            scan();
        }
    }

    /**
     * Returns the total number of generation of keys that we have.
     * This is 0 if we don't have even one "valid" key.
     * It is 1 if we have only one generation stored.
     */
    public long generations() {
        scan();
        // last - first + 1 counts the cached range, for example 9..10 gives 2. An established key
        // reports at least 1.
        return isEstablished() ? Math.max((last.get()- first.get())+1, 1L) : 0;
    }

    /**
     * Returns the latest key.  Useful when you need a key for signing, and don't care which one.
     * Throws if you have no "valid" key at all.
     */
    public Key getKey() {
        try {
            return getKey0();
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new PrimusProviderException(e);
        }
    }

    private Key getKey0() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        scan();
        ensureEstablished();
        long last = this.last.get();
        KeyStore keyStore = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        long keyNumber; String keyNameN; Key k;
        keyStore.load(null);
        keyNumber = last;
        keyNameN = keyName(keyName, keyNumber);
        // Only the highest-numbered generation is returned, whether it is a secret key or a
        // private key.
        k = keyStore.getKey(keyNameN, keyPassword);
        if (k == null) {
          throw new IllegalStateException("cannot get key " + keyNameN);
        }
        return k;
    }

    /**
     * Returns all generations of keys that we have as a Key array, the key
     * with the latest index (i.e. the generation) being the first therein.
     * For key pairs, the public keys are returned.
     * Throws if you have no "valid" key at all.
     * Useful when you need keys for validation.
     */
    public Key[] getKeys() {
        try {
            return getKeys0();
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new PrimusProviderException(e);
        }
    }

    private Key[] getKeys0() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        scan();
        ensureEstablished();
        long first = this.first.get();
        long last = this.last.get();
        // Example: first 3, last 7 gives 5 generations.
        long n = (last - first) + 1;
        if (n < 1) {
          throw new IllegalStateException("no rollover generations");
        }
        // Array sizes are int, so a range that does not fit in an int is refused rather than
        // truncated.
        if ((int)n != n) {
          throw new IllegalStateException("too many rollover generations");
        }
        KeyStore keyStore = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        long keyNumber; String keyNameN; Key k; Key kk;
        keyStore.load(null);
        Key[] keys = new Key[(int)n];
        for (int i = 0; i < n; i++) {
          // The newest generation goes first, so callers trying keys in order start with the most
          // likely signer.
          keyNumber = last - i;
          keyNameN = keyName(keyName, keyNumber);
          k = keyStore.getKey(keyNameN, keyPassword);
          if (k == null) {
              throw new IllegalStateException("cannot get key " + keyNameN);
          }
          if (k instanceof PrivateKey) {
              // For key pairs, the public key is looked up by the generation name instead of being
              // derived from the private key.
              kk = PrimusPrimitives.getPublicKeyDirectly(keyNameN);
              if (kk == null) {
                  throw new IllegalStateException("cannot get public key for " + keyNameN);
              }
          } else if (!(k instanceof SecretKey)) {
              throw new IllegalStateException("bad key " + keyNameN + ": type " + k.getClass().getName());
          } else {
              kk = k;
          }
          keys[i] = kk;
        }
        return keys;
    }

    @Override
    public String toString() {
        // This scans the key store, so even printing the object performs key-store access and can
        // throw.
        scan();
        return "primus rollover key " + keyName + " (" + first + ".."+last+")";
    }

    /**
     * 0 means unset. The no-argument purge and rolloverAndPurge variants refuse to run until
     * setGenerations is called.
     */
    private final AtomicLong generationsToKeep = new AtomicLong(0);

    /**
     * Number of generations to keep a key for.  Must be set for one-method usage.
     * <p>
     * It can come in handy to have the number of generations to keep associated with
     * the key, when a constant number of generations is to be kept at all times.
     */
    public void setGenerations(long generations) {
        if (generations <= 0) {
            throw new IllegalArgumentException("cannot keep less than 1 generation");
        }
        generationsToKeep.set(generations);
    }

    /**
     * Only available for one-method usage.
     * Purges so only the last 'generationsToKeep' number of generations are kept
     */
    public void purge() {
        long generations = generationsToKeep.get();
        if (generations <= 0) {
            throw new IllegalArgumentException("generations not set");
        }
        purge(generations);
    }

    /**
     * Only available for one-method usage.
     * Rolls over and purges so only the last 'generationsToKeep' number of generations are kept
     */
    public void rolloverAndPurge(KeyPairGenerator keyPairGenerator) {
        long generations = generationsToKeep.get();
        if (generations <= 0) {
            throw new IllegalArgumentException("generations not set");
        }
        rollover(keyPairGenerator);
        purge(generations);
    }

    /**
     * Only available for one-method usage.
     * Rolls over and purges so only the last 'generationsToKeep' number of generations are kept
     */
    public void rolloverAndPurge(KeyGenerator keyGenerator) {
        long generations = generationsToKeep.get();
        if (generations <= 0) {
            throw new IllegalArgumentException("generations not set");
        }
        rollover(keyGenerator);
        purge(generations);
    }

    /**
     * The generation count is only checked inside purge, after the rollover has already created a
     * new generation.
     */
    public void rolloverAndPurge(KeyPairGenerator keyPairGenerator, long generations) {
        rollover(keyPairGenerator);
        purge(generations);
    }

    public void rolloverAndPurge(KeyGenerator keyGenerator, long generations) {
        rollover(keyGenerator);
        purge(generations);
    }

    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, char[] keyPassword, KeyPairGenerator keyPairGenerator, long generations) {
        PrimusRolloverKey primusRolloverKey = getOrCreateRolloverKey(keyName, keyPassword, keyPairGenerator);
        primusRolloverKey.setGenerations(generations);
        return primusRolloverKey;
    }

    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, KeyPairGenerator keyPairGenerator, long generations) {
        PrimusRolloverKey primusRolloverKey = getOrCreateRolloverKey(keyName, keyPairGenerator);
        primusRolloverKey.setGenerations(generations);
        return primusRolloverKey;
    }

    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, char[] keyPassword, KeyGenerator keyGenerator, long generations) {
        PrimusRolloverKey primusRolloverKey = getOrCreateRolloverKey(keyName, keyPassword, keyGenerator);
        primusRolloverKey.setGenerations(generations);
        return primusRolloverKey;
    }

    public static PrimusRolloverKey getOrCreateRolloverKey(String keyName, KeyGenerator keyGenerator, long generations) {
        PrimusRolloverKey primusRolloverKey = getOrCreateRolloverKey(keyName, keyGenerator);
        primusRolloverKey.setGenerations(generations);
        return primusRolloverKey;
    }

    /**
     * One-method usage - use .getKey() for separate methods
     */
    public byte[] sign(Signature signature, byte[] message) throws InvalidKeyException, SignatureException {
        // This cast succeeds only for key-pair rollover keys. A secret-key rollover key throws
        // ClassCastException here.
        signature.initSign(((PrivateKey) getKey()));
        signature.update(message);
        return signature.sign();
    }

    /**
     * One-method usage - use .getKeys() for separate methods
     */
    public boolean verify(Signature signature, byte[] message, byte[] sig) throws InvalidKeyException, SignatureException {
        // Tries generations newest first and returns true on the first match. It returns false
        // when no generation verifies the signature.
        for (Key k : getKeys()) {
            signature.initVerify((PublicKey) k);
            // initVerify resets the object, so the message is fed again for each candidate key.
            signature.update(message);
            if (signature.verify(sig)) {
                return true;
            }
        }
        return false;
    }
}
