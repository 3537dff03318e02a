/*
 * Serves SecureRandom requests by passing seeding, random bytes and seed generation straight to a
 * SecureRandom created on this machine. Each instance picks that generator when it is constructed.
 * It first tries the configured type, which defaults to NativePRNG. If that type is unavailable,
 * it tries each SecureRandom algorithm offered by the other installed providers in order, and
 * throws InternalError if none can be created.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.LinkedHashSet;

/**
 * Represents the Primus SPI SecureRandomSpi implementation of java.security.SecureRandomSpi, backed by a local SecureRandom
 */
public class PrimusLocalSecureRandomSpi extends SecureRandomSpi {
    private final static long serialVersionUID = -5777238816715330553L;
    private static final String thisService = "SecureRandom";
    private static final String defaultDefaultType = "NativePRNG";
    private static final String defaultType = PrimusJceConfiguration.getStringProperty("LocalSecureRandom.defaultType", defaultDefaultType);

    /**
     * Every failed fallback is added as a suppressed exception to the first failure. The resulting
     * InternalError therefore lists every type tried, and with no other providers it lists only
     * the configured one.
     */
    private static SecureRandom getLocalSecureRandom() {
        try {
            return SecureRandom.getInstance(defaultType);
        } catch (NoSuchAlgorithmException failure) {
            // fall back to the secure random implementations of the other installed providers
            final String[] secureRandomImplementationTypeList = secureRandomImplementationTypeList();
            for (final String secureRandomImplementationType : secureRandomImplementationTypeList) {
                try {
                    return SecureRandom.getInstance(secureRandomImplementationType);
                } catch (NoSuchAlgorithmException e) {
                    AddSuppressed.addSuppressed(failure, e);
                }
            }
            throw new InternalError("no SecureRandom " + defaultType + " found: " + failure, failure);
        }
    }

    /**
     * Instances of PrimusProvider are skipped. The linked set keeps names in provider preference
     * order and drops duplicates offered by more than one provider.
     */
    private static String[] secureRandomImplementationTypeList() {
        final java.util.LinkedHashSet<String> types = new LinkedHashSet<String>();
        for (final Provider provider : java.security.Security.getProviders()) {
            if (!(provider instanceof com.solrefen.primus.jce.PrimusProvider)) {
                for (final Provider.Service service : provider.getServices()) {
                    if (service.getType().equals(thisService)) {
                        types.add(service.getAlgorithm());
                    }
                }
            }
        }
        return types.toArray(new String[0]);
    }

    /**
     * A field initializer, so a new generator is chosen for each instance before the constructor
     * body runs.
     */
    private final SecureRandom localSecureRandom = getLocalSecureRandom();

    public PrimusLocalSecureRandomSpi() {
        this((String) null);
    }

    /**
     * The algorithm argument is ignored, and the choice of generator depends only on configuration
     * and the installed providers.
     */
    protected PrimusLocalSecureRandomSpi(String algorithm) {
        assert localSecureRandom != null;
    }


    @Override
    protected void engineSetSeed(byte[] seed) {
        localSecureRandom.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        localSecureRandom.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return localSecureRandom.generateSeed(numBytes);
    }
}
