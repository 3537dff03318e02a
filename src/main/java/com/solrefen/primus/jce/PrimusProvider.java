package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.CodeSigningCheck;
import com.solrefen.primus.jce.provider.CodeSigningCheckFailedException;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration3;
import com.solrefen.primus.jce.provider.PrimusJceProviderInfo;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.provider.ServiceWithExceptionTextEnhancer;
import com.solrefen.primus.jce.provider.Util;
import com.solrefen.primus.jce.session.Deprecater;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>This is the complete Provider package definition.
 * When you register this Provider with your JAVA Virtual Machine
 * (use {@link Security#insertProviderAt} or {@link Security#addProvider}),
 * you can use the standard java.security and javax.crypto API
 * to access the functions that the provider implements.</p>
 */
public class PrimusProvider extends Provider {

    static {
        Deprecater.deprecatednoop();
    }

    /**
     * if you want to access this provider indirectly through
     * {@link Security#getProviders Security#getProviders} or
     * {@link Security#getProvider Security#getProvider}, then
     * use the name returned by this method.
     *
     * @return the name of the provider package registered with your JVM
     */
    public static String getProviderName() {
        return PrimusJceProviderInfo.providerName;
    }

    /**
     * if you want to access the KeyStore of the provider, than use
     * {@link java.security.KeyStore#getInstance(String) java.security.KeyStore.getInstance(String)}
     * method with the name returned by this method.
     *
     * @return the KeyStore name provided by this provider
     */
    public static String getKeyStoreTypeName() {
        return "Primus";
    }

    public static String getOverwritingKeyStoreTypeName() {
        return PrimusJceProviderInfo.overwritingKeyStoreTypeName;
    }

    public static String getImportExportKeyStoreTypeName() {
        return PrimusJceProviderInfo.importExportKeyStoreTypeName;
    }

    public static String getOverwritingImportExportKeyStoreTypeName() {
        return PrimusJceProviderInfo.overwritingImportExportKeyStoreTypeName;
    }

    public static String getTrustManagerKeyStoreTypeName() {
        return PrimusJceProviderInfo.trustManagerKeyStoreTypeName;
    }

    public static String getKeyManagerKeyStoreTypeName() {
        return PrimusJceProviderInfo.keyManagerKeyStoreTypeName;
    }

    /**
     * @return the random number generator PRNG algorithm
     * available by this provider
     */
    public static String getSecureRandomTypeName() {
        return "Primus";
    }

    /**
     * <p>Register this provider, if not done yet, with your
     * Java Virtual Maschine.</p>
     * <p>It appears as the very last in the list of providers.
     * Call {@link #pushProviderToFront} and
     * {@link #pushProviderToBack}, respectively, if you want
     * to change the position of this provider in the provider list.
     * </p>
     */
    public static synchronized void installProvider() {
        /* install the provider only if not already done */
        if (suppressAllreadyInstalledCheck ||
                findProvider() == null) {
            installProvider(false);
        }
    }

    public PrimusProvider() {
        this(PrimusJceProviderInfo.providerName,
                2.44020250107,
                "Solrefen JCE provider for Solrefen Primus HSM",
                null);
    }

    PrimusProvider(String name, double version, String info, PrimusProvider masterProvider) {
        super(name, version, info);

        this.masterProvider = masterProvider;

        Loggers.PROVD_LOG.log(Levels.info, PrimusProvider.class.getSimpleName(), this);

        DiagnosticContext.put(this);

        // Instance field initializers have already run after super(...), so the configuration
        // fields are set here. Services are registered before anything below can insert this
        // instance into the security list.
        registerSpis();

        if (codeSigningCheck && ! codeSigningCheckLate) {
            CodeSigningCheck.verifyJarFileFor(this);
        }

        // Runs before the push to front, so a provider preloaded at the head is then displaced by
        // this one when pushProviderToFrontInitially is on.
        loadAdditionalProviders();

        registerAsSToo();

        if (pushProviderToFrontInitially()) {
            while (true) {
                // insertProviderAt does nothing and returns -1 when a provider of this name is
                // already installed, hence the remove and retry below.
                Security.insertProviderAt(this, 1);
                if (forceProviderAtFrontInitially()) {
                    /* repeat until this provider really is the first one in the list */
                    Provider pp[] = Security.getProviders();
                    Provider ppp = pp == null ? null : pp.length == 0 ? null : pp[0];
                    String pppn = ppp == null ? null : ppp.getName();
                    // Compares by name, so a different instance with the same name at the head
                    // also ends the loop.
                    if (Equality.equals(name, pppn)) {
                        break;
                    } else {
                        Security.removeProvider(name);
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Tell the java.security package all our implementation
     * classes for specific service provider interfaces (SPI).
     **/
    protected void registerSpis() {
        PrimusJceServices.registerSpis(this);
    }

    private static final ThreadLocal<Map<String, Service>>
            lastServices =
            new ThreadLocal<Map<String, Service>>() {
                protected Map<String, Service> initialValue() {
                    return new ConcurrentHashMap<String, Service>();
                }
            };

    private static final ThreadLocal<Map<String, String>>
            lastAlgorithmAliases =
            new ThreadLocal<Map<String, String>>() {
                protected Map<String, String> initialValue() {
                    return new ConcurrentHashMap<String, String>();
                }
            };

    private static final ThreadLocal<PrimusProvider>
            lastPrimusProviderInGetServiceCall =
            new ThreadLocal<PrimusProvider>();

    /**
     * if a service should not be returned, suppresService must contain any
     * non null value.
     */
    public static final com.solrefen.primus.jce.conf.ThreadLocal<Object>
            suppressService =
            new com.solrefen.primus.jce.conf.ThreadLocal<Object>();

    @Override
    public Service getService(String type, String algorithm) {
        // The recursion guard covers only the else branch, so a rejected nested call returns null
        // without touching the flag and leaves the outer call's flag set. With forwarding, another
        // provider may call back into this one on the same thread; the guard makes that nested
        // call find nothing instead of looping.
        if ( serviceRecursionCheck
          && serviceRecursion.get() != null
          &&                         serviceRecursion.get()
            ) {
            return null;
        } else try {
            serviceRecursion.set(TRUE);
            // The secondary instance created by registerAsSToo holds this instance as master and
            // hands every lookup to it, so its own registered services are not consulted while
            // registerAsPreferMaster holds.
            if ( registerAsPreferMaster
                    && masterProvider != null
                    && masterProvider != this
                    ) {
                serviceRecursion.set(FALSE);
                return masterProvider.getService(type, algorithm);
            } else if ( suppressService.get() != null ) {
                return null;
            } else if ( suppressDefaultService(type)
                    && ! isAndHaveSha3(type, algorithm)
                    && ! isAndHaveKeccak(type, algorithm)
            ) {
                return null;
            } else {
                // Set before the lookup, so it records this instance even when no service is
                // found. A secondary delegating to its master records the master instead.
                lastPrimusProviderInGetServiceCall.set(this);

                Service s = super.getService(type, algorithm);
                if ( s != null ) {
                    if (useEnsureCausingExceptionTextInclusion) {
                        s = ServiceWithExceptionTextEnhancer.wrap(s);
                    }
                    // Keyed by the service's own type and holding the wrapped service when the
                    // enhancer is on; the alias map below keeps the algorithm string exactly as
                    // requested, which may be an alias.
                    lastServices.get().put(s.getType(), s);
                    if (!ServiceWithExceptionTextEnhancer.in()) {
                        lastAlgorithmAliases.get().put(type, algorithm);
                    }
                    // Runs only once a service is found. checked is set after the check succeeds,
                    // so a failing check is repeated on the next lookup, and concurrent first
                    // lookups may each run it.
                    if ( codeSigningCheck
                            && codeSigningCheckLate
                            && ! checked
                    ) {
                        CodeSigningCheck.verifyJarFileFor(this);
                        checked = true;
                    }
                }

                String ss = s == null ? String.valueOf(s) : s.getClassName();
                Loggers.SERV_LOG.log(Levels.debug, "getService", type, algorithm, "~>", ss);
                if ( servicePeeker
                        || servicePeekerAll
                ) {
                    // servicePeekerSeen is static and keeps one entry per distinct type.algorithm
                    // pair for the life of the JVM, so each pair is printed once unless
                    // servicePeekerAll is on.
                    String ta = (type + "." + algorithm).intern();
                    if ( servicePeekerAll
                            ||
                            servicePeekerSeen.putIfAbsent(ta, ta) == null
                            ) {
                        System.err.println("getService: " + ta + " ~> " + ss);
                    }
                }
                // A forwarded service belongs to the other provider, and it is neither wrapped nor
                // recorded in the per-thread maps.
                if ( s == null
                        && supportProviderServiceForwarding) {
                    /* ask the other installed providers for the service */
                    for (Provider provider : Security.getProviders()) {
                        if (provider != this) {
                            s = provider.getService(type, algorithm);
                            if ( s != null ) {
                                break;
                            }
                        }
                    }
                }
                return s;
            }
        } finally {
            // Every exit from the guarded branch resets the flag, including the early null returns
            // and any exception thrown by a nested lookup.
            serviceRecursion.set(FALSE);
        }
    }

    /* suppresses configured default services when requested through the JDK's ProviderList */
    private boolean suppressDefaultService(String type) {
        // Precedence is (digest flag and MessageDigest) or (parameter check and configured type).
        // Either way the service is hidden only when the caller is the JDK's ProviderList, that
        // is, a lookup without a named provider.
        if ( suppressDefaultMessageDigestService
                && MESSAGE_DIGEST.equals(type)
                || checkForSuppressDefaultServiceParameters
                && isServiceToSuppressAsDefaultService(type)
                ) {
            // Searches the innermost six frames, 0 to 5, where frame 0 is comesFrom itself, so
            // adding wrapper methods between getService and this call pushes ProviderList out of
            // reach.
            if (comesFrom("ProviderList", 5)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isServiceToSuppressAsDefaultService(String type) {
        /* includes the null check */
        type = String.valueOf(type);
        Boolean b;
        // The loop ends because entries are never removed. Two threads may both read the property,
        // but putIfAbsent keeps the first result and both return that stored value.
        while ((b = suppressDefaultServicesCache.get(type)) == null) {
            suppressDefaultServicesCache.putIfAbsent(type, isServiceToSuppressAsDefaultService0(type));
        }
        return b;
    }

    private static boolean isServiceToSuppressAsDefaultService0(String type) {
        // For type "Signature" the property read is "suppressDefaultSignatureService". Only a
        // value that Boolean.parseBoolean accepts as true suppresses; a missing or other value
        // does not.
        String p = PrimusJceConfiguration.getStringProperty(
                SUPPRESS_DEFAULT + type + SERVICE,
                null
        );
        if ( p != null ) {
            if ( Boolean.parseBoolean(p) ) {
                return true;
            }
        }
        return false;
    }

    /* checks whether a class with the given simple name is among the innermost stack frames */
    private static boolean comesFrom(String simpleClassName, int searchDepth) {
        if ( simpleClassName != null ) {
            int i = 0;
            for (StackTraceElement ste : new Throwable().getStackTrace()) {
                // The package is cut off first and then everything from the first '$', so a nested
                // class such as ProviderList$2 also matches "ProviderList".
                if (simpleClassName.equals(firstPart(lastPart(ste.getClassName(), '.'), '$'))) {
                    return true;
                } else if (i++ >= searchDepth) {
                    return false;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private static String lastPart(String className, int delimiter) {
        if ( className == null ) {
            return className;
        }
        int p = className.lastIndexOf(delimiter);
        if ( p < 0 ) {
            return className;
        } else {
            return className.substring(p + 1);
        }
    }

    private static String firstPart(String className, int delimiter) {
        if ( className == null ) {
            return className;
        }
        int p = className.indexOf(delimiter);
        if ( p < 0 ) {
            return className;
        } else {
            return className.substring(0, p);
        }
    }

    private boolean isAndHaveSha3(String type, String algorithm) {
        if ( ! dontSuppressDefaultMessageDigestSha3 ) {
            return false;
        } else if ( type == null || algorithm == null ) {
            return false;
        } else if ( ! type.equals(MESSAGE_DIGEST) ) {
            return false;
        } else {
            if ( algorithm.startsWith("SHA3-") ) {
                return true;
            } else if ( algorithm.startsWith("SHA32")
                || algorithm.startsWith("SHA33")
                || algorithm.startsWith("SHA35")
                    ) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean isAndHaveKeccak(String type, String algorithm) {
        if ( ! dontSuppressDefaultMessageDigestKeccak ) {
            return false;
        } else if ( type == null || algorithm == null ) {
            return false;
        } else if ( ! type.equals(MESSAGE_DIGEST) ) {
            return false;
        } else {
            if ( algorithm.startsWith("KECCAK") ) {
                return true;
            } else {
                return false;
            }
        }
    }

    public Service getLastServiceRequested(String type) {
        return getLastServiceRequested0(type);
    }

    public static Service getLastServiceRequested0(String type) {
        // With serviceStripper on this always returns null, even after a successful lookup.
        return
                serviceStripper
                        ? null
                        :
                        lastServices.get().get(type);
    }

    public static String getLastAlgorithmAliasRequested0(String type) {
        return lastAlgorithmAliases.get().get(type);
    }

    /**
     * Find the provider, if any, in the system that has the provider name
     * defined in {@link #getProviderName}.
     *
     * @return the first PrimusProvider instance in the provider list
     * or <code>null</code> if none is found.
     * @see #getProviderName
     */
    public static PrimusProvider findProvider() {
        return (PrimusProvider) Security.getProvider(PrimusJceProviderInfo.providerName);
    }

    /**
     * Get the PrimusProvider whose service lookup was called last by this thread.
     *
     * @return the PrimusProvider instance last used by this thread, or <code>null</code>
     */
    public static PrimusProvider findLastProvider() {
        return lastPrimusProviderInGetServiceCall.get();
    }

    /**
     * Get the first PrimusProvider instance in the provider list
     * or, when none was yet installed, the last used used one,
     * or, when also none was used by this thread, a newly
     * created PrimusProvider instance.
     *
     * @return any, a found or used or new, PrimusProvider instance
     */
    public static PrimusProvider findInstalledOrLastOrNewProvider() {
        PrimusProvider installedProvider = findProvider();

        if (installedProvider != null) {
            return installedProvider;
        }

        PrimusProvider lastProvider = findLastProvider();

        if (lastProvider != null) {
            return lastProvider;
        }

        // The new instance is not installed unless the push-to-front settings make its constructor
        // insert it.
        return new PrimusProvider();
    }

    /**
     * Register the provider package.
     * Set the position according to the value of the parameter.
     *
     * @param pushToFront do we want the provider first in the list (true) or last (false)?
     */
    public static synchronized void installProvider(boolean pushToFront) {
        if (pushToFront) {
            pushProviderToFront();
        } else {
            pushProviderToBack();
        }
    }

    /**
     * Move this provider to front of provider list
     * (it appears as the first by method {@link java.security.Security#getProviders}.
     */
    public static synchronized void pushProviderToFront() {
        Util.pushJceProviderToFront(
                new PrimusProvider());
    }

    /**
     * Move this provider to back of provider list
     * (it appears as the last by method {@link java.security.Security#getProviders}.
     */
    public static synchronized void pushProviderToBack() {
        Util.pushJceProviderToBack(
                new PrimusProvider());
    }

    public static void pushProviderToFrontCheck() {
        if (implicitlyPushProviderToFront()) {
            // Removes the installed instance by name before pushing a fresh one to the front.
            Security.removeProvider(getProviderName());
            PrimusProvider.pushProviderToFront();
        }
    }

    public static void checkProviderSignature() throws CodeSigningCheckFailedException {
        Provider primusProvider = Security.getProvider(getProviderName());
        if (primusProvider == null) {
            // A new instance runs the full constructor with its side effects, which may include
            // inserting itself into the list when configured.
            primusProvider = new PrimusProvider();
        }
        CodeSigningCheck.verifyJarFileFor(primusProvider);
    }

    /**
     * Provide information about the version of this JCE provider,
     * consisting in the provider's version number,
     * and the date when it was built
     * (only if we could manage to get the date right).
     *
     * @return the version number followed by the date, if successfully reconstructed,
     * or just the version number otherwise.
     */
    public static String getProviderVersion() {
        double version = 2.44020250107;

        /* the digits after the version digits encode the build date as yyyymmdd */
        String longversion;

        /* the formatter output depends on the locale, so set it explicitly */
        try (Formatter longversionformatter = new Formatter(Locale.US)) {
            longversion = longversionformatter.format("%.11f", version).toString();
        }

        int decimalPoint = longversion.indexOf(".");

        // Needs at least two characters after the point to build the short version.
        if (decimalPoint == -1 ||
                decimalPoint + 3 > longversion.length()) {
            return longversion;
        } else {
            // For 2.44020250107 the string is "2.44020250107" and the short version is "2.4.4".
            // The next digit is skipped and the following eight become yyyy-mm-dd.
            String shortversion = longversion.substring(0, decimalPoint + 2) +
                    "." +
                    longversion.substring(decimalPoint + 2, decimalPoint + 3);

            String date;

            try {

                date = longversion.substring(decimalPoint + 4, decimalPoint + 8) +
                        "-" +
                        longversion.substring(decimalPoint + 8, decimalPoint + 10) +
                        "-" +
                        longversion.substring(decimalPoint + 10, decimalPoint + 12);

                // Rejects a date not starting with "20", so a version with another digit layout
                // yields only the short version.
                date = (date == null ?
                        null :
                        date.startsWith("20") ?
                                date :
                                null);

            } catch (RuntimeException e) {
                // Catches substring ranges that run past the end of the formatted string.
                date = null;
            }

            if (date == null) {
                return shortversion;
            } else {
                return shortversion + " of " + date;
            }
        }
    }

    public static double getProviderVersionNumber() {
        return 2.44020250107;
    }

    /* colon-separated list of provider class names to install at the tail, unless already installed */
    private final String loadAdditionalProviders =
            PrimusJceConfiguration.getStringProperty
                    (
                            "loadAdditionalProviders",
                            null
                    );

    /* provider class name to install at the head, unless already installed */
    private final String preloadAdditionalProvider =
            PrimusJceConfiguration.getStringProperty
                    (
                            "preloadAdditionalProvider",
                            null
                    );

    /* colon-separated list of jars from which additional providers can be loaded */
    private final String additionalProviderJars =
            PrimusJceConfiguration.getStringProperty(
                    "additionalProviderJars",
                    null
            );

    /* jar from which additional providers can be loaded */
    private final String additionalProviderJar =
            PrimusJceConfiguration.getStringProperty(
                    "additionalProviderJar",
                    null
            );

    /* move an already installed preloaded additional provider to the head of the list */
    private final boolean moveAdditionalProviderToHead =
            PrimusJceConfiguration.getBooleanProperty(
                    "moveAdditionalProviderToHead",
                    false);

    /**
     * Instance settings are read once per construction, static ones once at class initialization;
     * later property changes reach only new instances, and static ones never.
     */
    private final boolean suppressDefaultMessageDigestService =
            PrimusJceConfiguration.getBooleanProperty(
                    "suppressDefaultMessageDigestService",
                    true
            );

    private final boolean checkForSuppressDefaultServiceParameters =
            PrimusJceConfiguration.getBooleanProperty(
                    "checkForSuppressDefaultServiceParameters",
                    true
            );

    private final boolean
            dontSuppressDefaultMessageDigestSha3 =
            PrimusJceConfiguration.getBooleanProperty
                    (
                            "dontSuppressDefaultMessageDigestSha3",
                            true
                    );

    private final boolean
            dontSuppressDefaultMessageDigestKeccak  =
            PrimusJceConfiguration.getBooleanProperty
                    (
                            "dontSuppressDefaultMessageDigestKeccak",
                            true
                    );

    private static final boolean  supportProviderServiceForwardingDefault
            = false
            ;

    /* if this provider has no such service, ask the other installed providers */
    private final boolean  supportProviderServiceForwarding
            =
            PrimusJceConfiguration.getBooleanProperty
                    (
                            "supportProviderServiceForwarding",
                            supportProviderServiceForwardingDefault
                    );

    /* return no service on recursive getService calls within the same thread */
    private final boolean serviceRecursionCheck =
            PrimusJceConfiguration.getBooleanProperty
                    (
                            "serviceRecursionCheck",
                            supportProviderServiceForwarding
                    );

    private volatile boolean checked = false;

    private final PrimusProvider masterProvider;

    private static final ThreadLocal<Boolean> serviceRecursion = new ThreadLocal<Boolean>();

    private Provider[] findProvider(String provider) {
        Provider firstProvider = null;
        Provider installedProvider = null;
        for (Provider p : Security.getProviders()) {
            if (p != null) {
                if (firstProvider == null) {
                    firstProvider = p;
                }
                // Matches on the class name, not the provider name. Returns {matching provider or
                // null, first non-null provider}; the second is null only when the list has no
                // provider.
                if (Equality.equals(p.getClass().getName(), provider)) {
                    installedProvider = p;
                    break;
                }
            }
        }
        return new Provider[]{installedProvider, firstProvider};
    }

    private Provider newAdditionalProvider(String provider, String providerJar, String providerJars) {
        try {
            return
                    (Provider)
                            loadAdditionalProvider(provider, providerJar, providerJars).getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException e) {
            throw new PrimusProviderException("cannot instantiate additional provider "
                    + provider
                    + ": "
                    + e,
                    e);
        }
    }

    private Class<?> loadAdditionalProvider(String provider, String providerJar, String providerJars) {
        ClassLoader initialClassLoader = getClass().getClassLoader();
        try {
            // The jars are tried only after this class's own loader fails, and only when a jar
            // setting exists.
            return
                    initialClassLoader.loadClass(provider);

        } catch (ClassNotFoundException | RuntimeException e) {
            if (providerJar == null && providerJars == null) {
                throw new PrimusProviderException("cannot load additional provider "
                        + provider
                        + ": "
                        + e,
                        e);
            } else {
                URLClassLoader additionalClassLoader = null;
                try {
                    // The new loader uses the initial one as parent, so classes visible there are
                    // taken from it rather than from the jars.
                    additionalClassLoader =
                            new URLClassLoader(
                                    urlList(providerJar, providerJars),
                                    /* initial classLoader: parent of this new one */
                                    initialClassLoader
                            );
                    return
                            additionalClassLoader.loadClass(provider);
                } catch (ClassNotFoundException | MalformedURLException | RuntimeException e1) {
                    if (additionalClassLoader != null) {
                        try {
                            additionalClassLoader.close();
                        } catch (IOException e2) {
                            e1.addSuppressed(e2);
                        }
                    }
                    String where =
                            providerJar == null
                                    ? providerJars
                                    :
                                    providerJars == null
                                            ?
                                            providerJar
                                            :
                                            providerJar
                                                    +
                                                    ":"
                                                    +
                                                    providerJars
                            ;
                    throw new PrimusProviderException("cannot load additional provider "
                            + provider
                            + " from "
                            + where
                            + ": "
                            + e1,
                            e1);
                }
            }
        }
    }

    private URL [] urlList(String file, String files) throws MalformedURLException {
        String [] fileList = fileList(file, files);
        URL [] urlList = new URL[fileList.length];
        int i = 0;
        for (String f : fileList) {
            // Each entry becomes a file: URL as given; relative paths are kept relative.
            urlList[i++] = new URL("file:" + f);
        }
        return urlList;
    }

    private String [] fileList(String file, String files) {
        // StringTokenizer skips empty tokens, so "a::b" yields two entries. The single file comes
        // first; both null yields an empty array.
        StringTokenizer filesTokenizer = files == null ? null : new StringTokenizer(files, ":");
        int n = (file == null ? 0 : 1)
                +
                (filesTokenizer == null ? 0 : filesTokenizer.countTokens());
        String [] f = new String[n];
        int i = 0;
        if (file != null) {
            f[i++] = file;
        }
        while (filesTokenizer != null && filesTokenizer.hasMoreTokens()) {
            f[i++] = filesTokenizer.nextToken();
        }
        return f;
    }

    private void loadAdditionalProviders() {
        if (preloadAdditionalProvider != null) {
            Provider[] found = findProvider(preloadAdditionalProvider);
            Provider installedProvider = found[0];
            Provider firstProvider = found[1];
            if (installedProvider != null) {
                if (installedProvider != firstProvider
                        && moveAdditionalProviderToHead
                ) {
                    String providerName = installedProvider.getName();
                    Loggers.PROVD_LOG.log(Levels.info, "moving additional provider", providerName, "to front");
                    // Removing first is needed because insertProviderAt ignores an already
                    // installed provider.
                    Security.removeProvider(providerName);
                    Security.insertProviderAt(installedProvider, 1);
                } else {
                    Loggers.PROVD_LOG.log(Levels.info, "additional provider", preloadAdditionalProvider, "already installed");
                }
            } else {
                Provider newProvider = newAdditionalProvider(preloadAdditionalProvider, additionalProviderJar, additionalProviderJars);
                Loggers.PROVD_LOG.log(Levels.info, "installing additional provider", newProvider, "at head");
                Security.insertProviderAt(newProvider, 1);
            }
        }
        if (loadAdditionalProviders != null) {
            // fileList only splits on ':', so this is a list of class names, not files. Installed
            // classes are skipped; new ones go to the tail.
            for (String p : fileList(null, loadAdditionalProviders)) {
                Provider[] found = findProvider(p);
                Provider installedProvider = found[0];
                if (installedProvider == null) {
                    Provider np = newAdditionalProvider(p, additionalProviderJar, additionalProviderJars);
                    Loggers.PROVD_LOG.log(Levels.info, "installing additional provider", np, "at tail");
                    Security.addProvider(np);
                }
            }
        }
    }

    private void registerAsSToo() {
        // The secondary is named differently, so its own constructor does not register another
        // one. It runs the full constructor, including additional provider loading and the push to
        // front.
        if ( registerAsSToo
                && getName().equals(
                        "SolrefenPrimusXSeries"
                )
        ) {

            /* register a second provider under the short name, delegating to this one */
            Security.addProvider(new PrimusProvider(
                    "SolrefenPrimus",
                    getVersion(),
                    getInfo(),
                    this
            ));
        }
    }

    private static final boolean implicitlyPushProviderToFront() {
        return PrimusJceConfiguration.getBooleanProperty(
                "implicitlyPushProviderToFront",
                false
        );
    }

    /**
     * keep inserting the provider at the front of the provider list
     * until it really is the first one.
     */
    private static final boolean forceProviderAtFrontInitially() {
        return PrimusJceConfiguration3.getBooleanProperty(
                        "forceProviderAtFrontInitially",
                        false
                );
    }

    /**
     * initially move the provider to front in the list of JCA security services.
     */
    private static final boolean pushProviderToFrontInitially() {
        // Defaults to the force setting, so forcing implies pushing unless pushing is explicitly
        // turned off.
        return PrimusJceConfiguration3.getBooleanProperty
                (
                        "pushProviderToFrontInitially",
                        forceProviderAtFrontInitially()
                );
    }

    private static final boolean   serviceStripper = PrimusJceConfiguration.getBooleanProperty(
            "serviceStripper",
            false);

    private static final boolean  codeSigningCheck = PrimusJceConfiguration.getBooleanProperty(
            "codeSigningCheck",
            false);

    /* perform the code signing check on the first service found instead of in the constructor */
    private static final boolean  codeSigningCheckLate = PrimusJceConfiguration.getBooleanProperty(
            "codeSigningCheckLate",
            false);

    private static final boolean  suppressAllreadyInstalledCheck =
            PrimusJceConfiguration.getBooleanProperty(
                    "suppressAllreadyInstalledCheck",
                    false);

    private static final boolean  registerAsSToo =
            PrimusJceConfiguration.getBooleanProperty(
                    "registerAsSToo",
                    false
            );

    private static final boolean  registerAsPreferMaster =
            PrimusJceConfiguration.getBooleanProperty(
                    "registerAsPreferMaster",
                    true
            );

    private static final boolean  servicePeeker =
            PrimusJceConfiguration.getBooleanProperty(
                    "servicePeeker",
                    /* print each distinct service request once to stderr */
                    false
            );

    private static final boolean  servicePeekerAll =
            PrimusJceConfiguration.getBooleanProperty(
                    "servicePeekerAll",
                    /* print every service request to stderr */
                    false
            );

    private static final ConcurrentMap<String,String> servicePeekerSeen =
            new ConcurrentHashMap<String,String>();

    private static final boolean  useEnsureCausingExceptionTextInclusion =
            PrimusJceConfiguration.getBooleanProperty(
                    "useEnsureCausingExceptionTextInclusion",
                    true
            );

    /**
     * Boxed to Boolean.TRUE and Boolean.FALSE when stored in serviceRecursion.
     */
    private static final boolean TRUE = true;
    private static final boolean FALSE = false;

    private static final String MESSAGE_DIGEST = "MessageDigest";

    private static final String SERVICE = "Service";

    private static final String SUPPRESS_DEFAULT = "suppressDefault";

    private static final ConcurrentMap<String, Boolean> suppressDefaultServicesCache =
            new ConcurrentHashMap<String,Boolean>();
}
