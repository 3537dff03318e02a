/*
 * Works out the size limits for data sent over a transport and turns non-OK status codes into
 * typed SpiException subclasses. The size limits come from an optional MAX_SANE_DATA_SIZE
 * property, or else from whether the LARGE_BLOCKS feature is active on a given transport (or only
 * enabled, when the transport is null). The no-argument size methods ask the shared transport at
 * call time, while the deprecated constants were fixed once at class load with a null transport.
 * The checkStatus overloads throw whatever createSpiException builds, and the isStatus predicates
 * pick the subclass; some predicates also walk an exception's cause chain.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.provider.Feature;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.serialization.StatusSupplier;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.security.Provider;

public class SpiHelper {
    /**
     * Parsed MAX_SANE_DATA_SIZE property, or null when it is not set; when present it overrides
     * the feature-based defaults for every transport. A non-numeric value makes Integer.valueOf
     * throw during class initialization.
     */
    private static final Integer MAX_SANE_DATA_SIZE_BY_PARAMETER;
    private static final int DEFAULT_MAX_SANE_DATA_SIZE_2015 = 64 * 1024;
    private static final int DEFAULT_MAX_SANE_DATA_SIZE_2023 = 1024 * 1024;

    /**
     * The deprecated constants below are computed once with a null transport, so they reflect only
     * whether LARGE_BLOCKS was enabled at class load; the same-named methods re-evaluate on each
     * call.
     */
    @Deprecated
    public static final int DEFAULT_MAX_SANE_DATA_SIZE; 
    
    @Deprecated
    public static final int MAX_SANE_DATA_SIZE;
    
    @Deprecated
    public static final int MAX_SANE_IN_DATA_SIZE;
    
    @Deprecated
    public static final int SANE_CHUNK_SIZE;
    
    /**
     * Upper bound over both defaults and the configured value, plus 256; with no property this is
     * max(65536, 1048576) + 256 = 1048832.
     */
    public static final int BIG_MAX_SANE_IN_DATA_SIZE;
    /**
     * Lower bound: the smallest of both defaults and the configured value, minus 256, and not
     * masked to a multiple of 64; with no property this is 65536 - 256 = 65280, and with a
     * property of 32768 it is 32512.
     */
    public static final int SMALL_SANE_CHUNK_SIZE;    
    public static final boolean doNewSessionOnInit;

    private static final boolean postponeExceptions;
    private static final boolean translateExceptions;
    private static final boolean lastServiceAndAlgorithmRequired;
    private static final boolean includeAnnotationsInSpiExceptions;


    static {

        {
            // Must run before the deprecated constants are assigned, because the methods called
            // there read MAX_SANE_DATA_SIZE_BY_PARAMETER, which would still be null otherwise.
            String s = PrimusJceConfiguration.getStringProperty("MAX_SANE_DATA_SIZE", null);
            MAX_SANE_DATA_SIZE_BY_PARAMETER = s == null ? null : Integer.valueOf(s);
        }
        
        // A null transport makes largeBlocksActive fall back to the feature's global isEnabled()
        // state.
        DEFAULT_MAX_SANE_DATA_SIZE = DEFAULT_MAX_SANE_DATA_SIZE((Transport)null);
        MAX_SANE_DATA_SIZE = MAX_SANE_DATA_SIZE((Transport)null);
        MAX_SANE_IN_DATA_SIZE = MAX_SANE_IN_DATA_SIZE((Transport)null);
        SANE_CHUNK_SIZE = SANE_CHUNK_SIZE((Transport)null);

        
        
        
        // Of the two constants the max is always the 1 MiB value; the property can raise this
        // bound but never lower it.
        int bigMaxSize = Math.max(DEFAULT_MAX_SANE_DATA_SIZE_2015, DEFAULT_MAX_SANE_DATA_SIZE_2023);
        
        if (MAX_SANE_DATA_SIZE_BY_PARAMETER != null) {
            bigMaxSize = Math.max(bigMaxSize, MAX_SANE_DATA_SIZE_BY_PARAMETER);
        }
        
        BIG_MAX_SANE_IN_DATA_SIZE = bigMaxSize + 256;
        
        // Here the property can only lower the bound, never raise it.
        int temp = Math.min(DEFAULT_MAX_SANE_DATA_SIZE_2015, DEFAULT_MAX_SANE_DATA_SIZE_2023);
        
        if (MAX_SANE_DATA_SIZE_BY_PARAMETER != null) {
            temp = Math.min(temp, MAX_SANE_DATA_SIZE_BY_PARAMETER);
        }
        SMALL_SANE_CHUNK_SIZE = temp - 256;
        
        
        // These flags are read once; later changes to the configuration do not affect this class.
        doNewSessionOnInit = PrimusJceConfiguration.getBooleanProperty("doNewSessionOnInit", true);

        postponeExceptions = PrimusJceConfiguration.getBooleanProperty("postponeExceptions", false);

        translateExceptions = PrimusJceConfiguration.getBooleanProperty("translateExceptions", false);

        lastServiceAndAlgorithmRequired = PrimusJceConfiguration.getBooleanProperty("lastServiceAndAlgorithmRequired", true);
        
        // When the property is absent, the default follows PrimusJceServices.enableNewXFeatures().
        includeAnnotationsInSpiExceptions = PrimusJceConfiguration.getBooleanProperty("includeAnnotationsInSpiExceptions", PrimusJceServices.enableNewXFeatures());
    }

    
    /**
     * With no transport only global enablement counts; with a transport, the feature counts if it
     * is active on that transport or enabled.
     */
    private static final boolean largeBlocksActive(Transport transport ) {
        final Feature feature = Feature.LARGE_BLOCKS;
        if (transport == null) {
            return feature.isEnabled();
        } else {
            return feature.isActiveOrEnabled(transport);
        }
    }
    
    /**
     * Whatever this returns, null included, goes straight to the transport-taking variants, and
     * largeBlocksActive handles null.
     */
    private static final Transport dynamicTransport() {
        return SharedTransport.getSharedTransportUnchecked();
    }
    

    public static final int DEFAULT_MAX_SANE_DATA_SIZE(Transport transport) {
        return largeBlocksActive(transport) ? DEFAULT_MAX_SANE_DATA_SIZE_2023 :  DEFAULT_MAX_SANE_DATA_SIZE_2015;
    }

    public static final int DEFAULT_MAX_SANE_DATA_SIZE() {
        return DEFAULT_MAX_SANE_DATA_SIZE(dynamicTransport());
    }

    /**
     * A configured property wins regardless of the transport's features.
     */
    public static final int MAX_SANE_DATA_SIZE(Transport transport) {
        return MAX_SANE_DATA_SIZE_BY_PARAMETER != null ? MAX_SANE_DATA_SIZE_BY_PARAMETER : DEFAULT_MAX_SANE_DATA_SIZE(transport);
    }

    public static final int MAX_SANE_DATA_SIZE() {
        return MAX_SANE_DATA_SIZE(dynamicTransport());
    }

    /**
     * Leaves 256 bytes of headroom above the data size; for example, 65536 gives 65792.
     */
    public static final int MAX_SANE_IN_DATA_SIZE(Transport transport) {
        return MAX_SANE_DATA_SIZE(transport) + 256;
    }

    public static final int MAX_SANE_IN_DATA_SIZE() {
        return MAX_SANE_IN_DATA_SIZE(dynamicTransport());
    }

    public static final int SANE_CHUNK_SIZE(Transport transport) {
        // Subtraction binds tighter than &, so this is (size - 256) rounded down to a multiple of
        // 64: 65536 gives 65280, and a configured 1000 gives 744 & ~63 = 704.
        return MAX_SANE_DATA_SIZE(transport) - 256 & ~63;
    }

    public static final int SANE_CHUNK_SIZE() {
        return SANE_CHUNK_SIZE(dynamicTransport());
    }

    /**
     * Each new session takes the next number from the shared HsmTransactionNumber instance.
     */
    public static SessionObject newsessionObject() {
        return new SessionObject(HsmTransactionNumber.INSTANCE.next());
    }
    
    public static void checkStatus(int status) throws SpiException {
        // The cast passes null as the whole varargs array rather than as one null element.
        checkStatus(status, (Object[])null);
    }
    
    public static void checkStatus(int status, Object ... annotations) throws SpiException {
        if (status != StatusIds.OK) {
            SpiException e = createSpiException(status, annotations);
            throw e;
        }
    }

    /**
     * Adds the alias as an annotation; a DuplicateEntryException is rethrown with a message naming
     * the alias, keeping the original as its cause and the same status.
     */
    public static void checkStatus(int status, String optionalAliasName) throws SpiException {
        try {
            checkStatus(status, optionalAliasName == null ? null : new AnnotationsFormatter("for entry", optionalAliasName));
        } catch (DuplicateEntryException e) {
            if (optionalAliasName != null) {
                throw new DuplicateEntryException(optionalAliasName + " already exists", e, e.getStatus());
            } else {
                throw e;
            }
        }
    }

    public static void checkStatus(StatusSupplier statusSupplier) throws SpiException {
        checkStatus(statusSupplier, (Object[])null);
    }
    
    public static void checkStatus(StatusSupplier statusSupplier, Object ... annotations) throws SpiException {
        checkStatus(statusSupplier.getStatus(), annotations);
    }
    
    public static void checkStatus(StatusSupplier statusSupplier, String optionalAliasName) throws SpiException {
        checkStatus(statusSupplier.getStatus(), optionalAliasName);
    }

    public static SpiException createSpiException(int status) {
        return createSpiException(status, (Object[])null); 
    }
    
    /**
     * When annotations are disabled by configuration they are dropped here, for every overload.
     * The checks run in a fixed order and the first match wins; queue-full and SAM statuses are
     * not checked, so unless they match an earlier predicate they become a plain SpiException.
     */
    public static SpiException createSpiException(int status, Object ... annotations) {
        if (!includeAnnotationsInSpiExceptions) {
            annotations = null;
        }
        
        if (isStatusNotAuthorized(status)) {
            return new NotAuthorizedException(status, annotations);
        }
        if (isStatusNotFound(status)) {
            return new NotFoundException(status, annotations);
        }
        if (isStatusDuplicateEntry(status)) {
            return new DuplicateEntryException(status, annotations);
        }
        if (isStatusPasswordProblem(status)) {
            return new WrongKeyPasswordException(status, annotations);
        }
        if (isStatusLicenseProblem(status)) {
            return new LicenseException(status, annotations);
        }
        if (isStatusNotAllowed(status)) {
            return new NotAllowedException(status, annotations);
        }
        if (isStatusQuotaProblem(status)) {
            return new QuotaException(status, annotations);
        }

        if (isStatusEkaProblem(status)) {
            return new AuthorizationException(status, annotations);
        }
        
        return new SpiException(status, annotations);
    }


    public static boolean isStatusNotAuthorized(int status) {
        return status == StatusIds.USER_NOT_LOGGED_IN;
    }

    /**
     * Starts at e itself and follows getCause(), returning true if any StatusSupplier in the chain
     * carries USER_NOT_LOGGED_IN; a null e yields false.
     */
    public static boolean isStatusNotAuthorized(PrimusProviderException e) {
        Throwable t = e;
        // adding special unwrapping to current StatusSupplier exception in causing chain
        for (;t != null; t = t.getCause()) {
            if (t instanceof StatusSupplier) {
                int status = ((StatusSupplier) t).getStatus();
                if (isStatusNotAuthorized(status)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isStatusPasswordProblem(int status) {
        return (status == StatusIds.KEY_PASSWORD_MISMATCH ||
                status == StatusIds.KEYPASSWORD_REQUIRED );
    }

    public static boolean isStatusLicenseProblem(int status) {
        return (status == StatusIds.NO_LICENSE_PRESENT || status == StatusIds.MODULE_NOT_LICENSED || status == StatusIds.LICENSE_MISMATCH);
    }

    public static boolean isStatusNotAllowed(int status) {
        return (status == StatusIds.NOT_ALLOWED ||
                status == StatusIds.KEY_IMPORT_NOT_ALLOWED ||
                status == StatusIds.KEY_EXPORT_NOT_ALLOWED ||
                status == StatusIds.JCE_CRYPTO_LOG_NOT_ALLOWED ||
                status == StatusIds.NO_MORE_USERS_ALLOWED ||
                status == StatusIds.BACKUP_RESTORE_NOT_ALLOWED ||
                status == StatusIds.CLONE_NOT_ALLOWED ||
                status == StatusIds.CLONE_KEY_CREATE_NOT_ALLOWED ||
                status == StatusIds.DECANUS_NOT_ALLOWED);
    }
    
    public static boolean isStatusQuotaProblem(int status) {
        // Combines a vendor status with two PKCS#11 memory codes, so running out of memory on the
        // host, the device or the module is treated as a quota problem.
        return ( status == StatusIds.OUT_OF_MEMORY || status == Pkcs11StatusIds.HOST_MEMORY  || status == Pkcs11StatusIds.DEVICE_MEMORY);
    }
    
    public static boolean isStatusQueueFull(int status) {
        return (status == StatusIds.QUEUE_FULL || status == StatusIds.QUEUE_FULL1);
    }
    
    public static boolean isStatusEkaProblem(int status) {
        return ( status == StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID ||
                status == StatusIds.EXTENDED_KEY_ATTRIBUTES_GROUP_MISMATCH ||
                status == StatusIds.EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND ||
                status == StatusIds.EXTENDED_KEY_ATTRIBUTES_DELAY_NOT_YET_ELAPSED ||
                status == StatusIds.EXTENDED_KEY_ATTRIBUTES_TIME_LIMIT_EXCEEDED ||
                status == StatusIds.EXTENDED_KEY_ATTRIBUTES_TIMESTAMP_MISSING ||
                status == StatusIds.EXTENDED_KEY_ATTRIBUTES_OBJECT_BLOCKED);
    }

    /**
     * Same cause-chain walk as the not-authorized check, but tests for the password statuses.
     */
    public static boolean isStatusPasswordProblem(PrimusProviderException e) {
        Throwable t = e;
        // adding special unwrapping to current StatusSupplier exception in causing chain
        for (;t != null; t = t.getCause()) {
            if (t instanceof StatusSupplier) {
                int status = ((StatusSupplier) t).getStatus();
                if (isStatusPasswordProblem(status)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isStatusNotFound(int status) {
        if (status == StatusIds.CERTIFICATE_NOT_FOUND) {
            return true;
        }
        if (status == StatusIds.OBJECT_NOT_FOUND) {
            return true;
        }
        if (status == StatusIds.PKCS11_OBJECT_NOT_FOUND) {
            return true;
        }
        if (status == StatusIds.PUBLIC_KEY_NOT_FOUND) {
            return true;
        }
        if (status == StatusIds.KEY_NOT_FOUND) {
            return true;
        }
        if (status == StatusIds.PRIVATE_KEY_NOT_FOUND) {
            return true;
        }
        if (status == StatusIds.BLOCK_CIPHER_KEY_NOT_FOUND) {
            return true;
        }
        return false;
    }

    
    public static boolean isStatusDuplicateEntry(int status) {
        return status == StatusIds.DUPLICATE_ENTRY;
    }


    /**
     * Same cause-chain walk, testing each StatusSupplier against the not-found codes.
     */
    public static boolean isStatusNotFound(PrimusProviderException e) {
        Throwable t = e;
        // adding special unwrapping to current StatusSupplier exception in causing chain
        for (;t != null; t = t.getCause()) {
            if (t instanceof StatusSupplier) {
                int status = ((StatusSupplier) t).getStatus();
                if (isStatusNotFound(status)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    public static boolean isStatusSam(int status) {
        return ( status == StatusIds.SAM_CA_MISSING ||   status == StatusIds.SAM_PUBLIC_KEY_USED || status == StatusIds.SAM_CERTIFICATE_REJECTED || status == StatusIds.SAM_CA_EXPIRED || status == StatusIds.SAM_CA_NOT_YET_VALID || status == StatusIds.SAM_CERTIFICATE_EXPIRED || status == StatusIds.SAM_CERTIFICATE_NOT_YET_VALID );
    }

    public static boolean shouldPostponeExceptions() {
        return postponeExceptions;
    }


    public static boolean shouldTranslateExceptions() {
        return translateExceptions;
    }

    /**
     * Prefers the provider that served the last request, then any registered PrimusProvider, then
     * a static lookup when neither exists. A null service throws only when
     * lastServiceAndAlgorithmRequired is set.
     */
    public static Provider.Service getLastService(String serviceType) {
        final PrimusProvider lastPrimusProvider = PrimusProvider.findLastProvider();
        final PrimusProvider primusProvider = lastPrimusProvider == null ? PrimusProvider.findProvider() : lastPrimusProvider;
        final Provider.Service service = primusProvider == null ? PrimusProvider.getLastServiceRequested0(serviceType) : primusProvider.getLastServiceRequested(serviceType);
        if (service == null && lastServiceAndAlgorithmRequired) throw new PrimusProviderException("no known last service for " + serviceType);
        return service;
    }

    public static String getLastAlgorithm(String serviceType) {
        final Provider.Service service = getLastService(serviceType);
        // Holds because getLastService has already thrown for a null service when the flag is set.
        assert service != null || !lastServiceAndAlgorithmRequired;
        final String result = service == null ? null : service.getAlgorithm();
        if (result == null && lastServiceAndAlgorithmRequired) throw new PrimusProviderException("no algorithm with " + service);
        return result;
    }

    /**
     * Swallows only PrimusProviderException, including the "required" failures, and returns null;
     * other runtime exceptions still propagate.
     */
    public static String getLastAlgorithmDontThrow(String type) {
        try {
            return getLastAlgorithm(type);
        } catch (PrimusProviderException dontCare) {
            return null;
        }
    }

    /**
     * Goes straight to the provider's static lookup, with no flag check and no exception of its
     * own.
     */
    public static String getLastAlgorithmAlias(String serviceType) {
        return PrimusProvider.getLastAlgorithmAliasRequested0(serviceType);
    }
}
