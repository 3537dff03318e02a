/*
 * Verifies the signatures of a jar file, found from a class, from a provider or from the installed
 * PrimusProvider. Every entry is read through a verifying JarFile, and then the code signers of
 * each non-empty .class entry are checked. The public entry points all funnel into verifyJarFile.
 * It retries with a percent-decoded path when the scan fails with a FileNotFoundException anywhere
 * in the cause chain. verifyJarFile2 performs the scan, verifyCodeSigners matches subject names,
 * and isTrusted validates each matching certificate path. The checks report problems as
 * CodeSigningCheckFailedException.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.session.Deprecater;
import com.solrefen.primus.jce.session.Ignorer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks that every non-empty .class entry of a jar is signed and, if signer names are given, that
 * the signer certificate's subject starts with CN=<name>, and its certificate path validates
 * against the JDK's default trust anchors.
 */
public class CodeSigningCheck {

    /**
     * Requires the signer names in SOLREFEN_SIGNERS.
     */
    public static void verifyJarFile(String jarFile) {
        verifyJarFile(jarFile, SOLREFEN_SIGNERS);
    }
    
    /**
     * Loops until verifyJarFile2 returns or a failure cannot be retried. On a RuntimeException it
     * walks the cause chain. It retries only if it finds a FileNotFoundException and unMime
     * changes the path, for example "My%20Jars/x.jar" becoming "My Jars/x.jar". Each round decodes
     * one level of escapes, so a doubly escaped "%2520" needs two rounds.
     */
    public static void verifyJarFile(String jarFile, String requiredSigners) {
        for (;;) {
            try {
                verifyJarFile2(jarFile, requiredSigners);
                return;
            } catch (RuntimeException e) {
                // When no retry applies, the original exception is rethrown, not its cause.
                Throwable cause = e.getCause();
                for (;;) {
                    if (cause == null) {
                        throw e;
                    }
                    if (cause instanceof FileNotFoundException) {
                        String unMimedJarFile = JarLocator.unMime(jarFile);
                        if (unMimedJarFile.equals(jarFile)) {
                            throw e;
                        }
                        jarFile = unMimedJarFile;
                        // Leaves the cause walk only; the outer loop then calls verifyJarFile2
                        // again with the decoded path.
                        break;
                    }
                    cause = cause.getCause();
                }
            }
        }
    }
    
    private static void verifyJarFile2(String jarFile, String requiredSigners) {
        if (jarFile == null) {
            throw new CodeSigningCheckFailedException("null jar file");
        }
        JarFile jf;
        try {
            // The second argument turns on signature verification. Reading an entry to its end
            // checks its digest, and only after that does getCodeSigners return the entry's
            // signers.
            jf = new JarFile(jarFile, true);
        } catch (IOException|RuntimeException e) {
            throw new CodeSigningCheckFailedException("problem processing jar file " + jarFile + ": " + e, e);
        }
        try {
            // Entries are drained into this scratch buffer only to trigger verification and to
            // count bytes; their content is discarded.
            byte[] buf = new byte[4096];
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                long size = 0;
                try {
                    InputStream is = jf.getInputStream(entry);
                    try {
                        int count;
                        while ((count = is.read(buf)) >= 0) {
                            size += count;
                        }
                    } finally {
                        is.close();
                    }
                } catch (IOException|RuntimeException e) {
                    throw new CodeSigningCheckFailedException("problem processing jar file " + jarFile + ": entry " + entryName + ": " + e, e);
                }
                // Comparing the bytes counted with the declared size catches a stream that ends
                // early. A declared size of -1 (unknown) can never equal a count of zero or more,
                // so such an entry fails here too.
                long entrySize = entry.getSize();
                if (size != entrySize) {
                    throw new CodeSigningCheckFailedException("in jar file " + jarFile + ": " + entryName + " claims size " + entrySize + " but was " + size);
                }
                // Empty entries, such as directories, skip the signature checks. Entries not
                // ending in .class, such as resources and the manifest, skip them as well.
                if (entrySize != 0) {
                    if (entryName.endsWith(".class")) {
                        CodeSigner[] codeSigners = entry.getCodeSigners();
                        if (codeSigners == null || codeSigners.length == 0) {
                            throw new CodeSigningCheckFailedException("in jar file " + jarFile + ": " + entryName + " is not signed");
                        }
                        // With a null signer list any signature is enough. Otherwise at least one
                        // signer must match a name and also pass isTrusted.
                        if (requiredSigners != null) {
                            int verified = verifyCodeSigners(codeSigners, requiredSigners);
                            if (verified == 0) {
                                throw new CodeSigningCheckFailedException("in jar file " + jarFile + ": " + entryName + " is not signed by one of " + requiredSigners);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Closes the jar with the failure passed along and clears jf, so the finally block
            // does not close it a second time.
            Ignorer.close(jf, e);
            jf = null;
            throw e;
        } finally {
            Ignorer.close(jf);
        }
    }
    
    /**
     * Only the first certificate of each path (the signer's own) is compared. A token "Solrefen"
     * builds "CN=Solrefen," and so does not match "CN=Solrefen SA,...". A subject whose CN is
     * not first, or that has nothing after the CN, never matches. The count can exceed the number
     * of signers; callers only test it for zero. A signer whose CN matches counts only if its
     * certificate path is trusted (see isTrusted).
     */
    private static int verifyCodeSigners(CodeSigner[] codeSigners, String requiredSigners) {
        Deprecater.deprecatednoop();
        int verified = 0;
        if (requiredSigners != null) {
            if (codeSigners != null) {
                // Tokens are split on commas without trimming. "A, B" gives " B", whose pattern
                // "CN= B," will not match a subject written without that space.
                StringTokenizer st = new StringTokenizer(requiredSigners, ",");
                while (st.hasMoreTokens()) {
                    String requiredSigner = st.nextToken();
                    String cnPattern = "CN=" + requiredSigner + ",";
                    for (CodeSigner signer : codeSigners) {
                        if (signer != null) {
                            CertPath cp = signer.getSignerCertPath();
                            if (cp != null) {
                                List<? extends Certificate> cs = cp.getCertificates();
                                if (cs != null && cs.size() > 0) {
                                    Certificate c = cs.get(0);
                                    if (c != null && c instanceof X509Certificate) {
                                        X509Certificate xc = (X509Certificate)c;
                                        Principal sub = xc.getSubjectDN();
                                        if (sub != null) {
                                            String sn = sub.getName();
                                            if (sn != null) {
                                                // isTrusted runs only after the name matches, so
                                                // path validation is limited to candidate signers. A
                                                // signer matched by two tokens is validated and
                                                // counted twice.
                                                if (sn.startsWith(cnPattern) && isTrusted(signer)) {
                                                    ++verified;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return verified;
    }

    /**
     * Validates the signer's certificate path with PKIX against the accepted issuers of the
     * default TrustManagerFactory, without revocation checks, at the timestamp's date if the
     * signature has one. PrimusProvider is suppressed meanwhile, so the JDK's own providers do
     * the check and getService is not re-entered. Any failure means not trusted.
     */
    private static boolean isTrusted(CodeSigner signer) {
        // The finally block restores the previous value rather than clearing it, so a suppression
        // already set by a caller stays in effect.
        Object previous = PrimusProvider.suppressService.getAndSet(Boolean.TRUE);
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JDK's default trust store.
            tmf.init((KeyStore)null);
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate ca : ((X509TrustManager)tm).getAcceptedIssuers()) {
                        anchors.add(new TrustAnchor(ca, null));
                    }
                }
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            Timestamp ts = signer.getTimestamp();
            if (ts != null) {
                // Validating at the signing time lets a timestamped signature pass after the
                // signer certificate has expired.
                params.setDate(ts.getTimestamp());
            }
            CertPathValidator.getInstance("PKIX").validate(signer.getSignerCertPath(), params);
            return true;
        } catch (GeneralSecurityException|RuntimeException e) {
            return false;
        } finally {
            PrimusProvider.suppressService.getAndSet(previous);
        }
    }

    /**
     * A lookup failure is wrapped so callers see only CodeSigningCheckFailedException. JarLocator
     * has already decoded escapes if the undecoded path did not exist.
     */
    public static void verifyJarFileFor(Class<?> clazz) {
        String jarFile;
        try {
            jarFile = JarLocator.locateJarFileFor(clazz);
        } catch (RuntimeException e) {
            throw new CodeSigningCheckFailedException(e);
        }
        verifyJarFile(jarFile);
    }
    
    public static void verifyJarFileFor(Provider provider) {
        if (provider == null) {
            throw new CodeSigningCheckFailedException("null provider");
        }
        verifyJarFileFor(provider.getClass());
    }
    
    public static void verifyJarFileForInstalledPrimusProvider() {
        // Finds the provider by name in the global JCE list, so the jar checked is the one that
        // the installed instance's class came from.
        Provider primusProvider = Security.getProvider(PrimusProvider.getProviderName());
        if (primusProvider == null) {
            throw new CodeSigningCheckFailedException("PrimusProvider is not installed");
        }
        verifyJarFileFor(primusProvider);
    }
    
    /**
     * Comma-separated CN values for verifyCodeSigners. Avoid spaces around the commas, because
     * tokens are not trimmed.
     */
    private static final String SOLREFEN_SIGNERS = "Solrefen,Solrefen SA";

}
