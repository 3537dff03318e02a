package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class SunCertHelper {

    public static final boolean suppressPrimusInCertificateFactoryGenerateCertificateCalls =
            PrimusJceConfiguration.getBooleanProperty("suppressPrimusInCertificateFactoryGenerateCertificateCalls", true);

    /**
     * Generates a certificate while PrimusProvider is suppressed, if so configured.
     * The member <code>PrimusProvider.suppressService</code> is temporarily set to a
     * dummy Throwable and restored afterwards.
     *
     * @param certificateFactory certificate factory
     * @param inputStream certificate input stream
     * @return certificate, or null if an argument is null
     * @throws CertificateException exception thrown by <code>CertificateFactory#generateCertificate()</code>
     */
    public static Certificate generateCertificate(CertificateFactory certificateFactory, InputStream inputStream)
            throws CertificateException {

        // Null arguments return null without touching suppressService.
        if ((certificateFactory == null) || (inputStream == null)) {
            return null;
        }

        Object previous = null;

        if (suppressPrimusInCertificateFactoryGenerateCertificateCalls) {
            // The previous value is kept and put back in finally, even when generation throws.
            // This means nested calls restore the outer value instead of clearing it.
            previous = PrimusProvider.suppressService.getAndSet(new Throwable());
        }

        try {
            return certificateFactory.generateCertificate(inputStream);
        } finally {
            // The flag is static final, so this branch always matches the one taken before the
            // try.
            if (suppressPrimusInCertificateFactoryGenerateCertificateCalls) {
                PrimusProvider.suppressService.getAndSet(previous);
            }
        }
    }

    /**
     * Makes a dummy call to the Sun {@link CertificateFactory#generateCertificate(InputStream)}
     * functionality.
     */
    public static void clearSunCertCache() {
        try {
            // A CertificateException from this call is swallowed. Any other RuntimeException is
            // logged as a warning and not rethrown.
            SunObjects.getCertificateFactoryInstance("X.509").generateCertificate(null);
        } catch (CertificateException e) {
            // ignored
        } catch (RuntimeException e) {
            Loggers.WARN_LOG.log("clearSunCertCache:", e);
        }
    }
}
