/*
 * Converts certificate chains to and from the byte blobs that KeyStoreProt stores under an alias.
 * Writing encodes each certificate, joins them in one of three layouts picked by configuration,
 * and stores the result; a duplicate-entry failure can lead to delete and retry. Reading fetches
 * the blob and tries four-byte length framing, then several DER layouts, and turns each piece into
 * a Certificate. Bytes that are not X.509 are decoded by trying a list of public-key decoders, and
 * the key is wrapped in a Primus certificate. Static switches are read once when the class loads;
 * the two layout switches are read for each instance.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusCertificate;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusX509Certificate;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.FourBytesLengthEncoding;
import com.solrefen.primus.jce.encoding.PublicKeyDecodingHelper;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration3;
import com.solrefen.primus.jce.serialization.StatusSupplier;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;
import com.solrefen.primus.jce.spec.Curve25519PublicKeyImpl;
import com.solrefen.primus.jce.spec.EcCkdPublicKeyImpl;
import com.solrefen.primus.jce.spec.EdCkdPublicKeyImpl;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;
import com.solrefen.primus.jce.spec.IssPublicKeyImpl;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi0.SunHelper;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.ByteArrayInputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Helper class handling code related to chain certificates.
 *
 */

public class KeyStoreCert {
    /**
     * Read once when the class loads, like the other static switches, so a property changed later
     * has no effect on these.
     */
    public static final boolean allCertsAsChains = PrimusJceConfiguration.getBooleanProperty("allCertsAsChains", true);
    private static final boolean skipPrimusCerts = PrimusJceConfiguration3.getBooleanProperty("skipPrimusCerts", false);
    private static final boolean suppressPrimusCerts = PrimusJceConfiguration.getBooleanProperty("suppressPrimusCerts", false);
    private static final boolean suppressDummyCerts = PrimusJceConfiguration.getBooleanProperty("suppressDummyCerts", false);
    public static final boolean preferPrimusX509Certs = PrimusJceConfiguration.getBooleanProperty("preferPrimusX509Certs", true);
    private static final boolean deleteWithSetCertificate = PrimusJceConfiguration.getBooleanProperty("deleteWithSetCertificate", true);
    private static final boolean noCertificateRewrite = PrimusJceConfiguration.getBooleanProperty("noCertificateRewrite", true);
    private static final boolean emptyChainDeletes = PrimusJceConfiguration.getBooleanProperty("emptyChainDeletes", true);

    /**
     * Concatenation is on by default, and it takes precedence over DER wrapping in
     * setCertificateChain, so certificateChainByteBlobDerify matters only when this is turned off.
     */
    private static final boolean certificateChainByteBlobConcatenateDefault = true;
    public final boolean certificateChainByteBlobConcatenate = PrimusJceConfiguration.getBooleanProperty("certificateChainByteBlobConcatenate", certificateChainByteBlobConcatenateDefault);
    public final boolean certificateChainByteBlobDerify = PrimusJceConfiguration.getBooleanProperty("certificateChainByteBlobDerify", false);

    /**
     * Storage backend used for every read, write and delete in this class.
     */
    private final KeyStoreProt proth;

    public KeyStoreCert(KeyStoreProt prot) {
        proth = prot;
    }

    /**
     * Get a certificate chain.
     * This function should return null if there is no certificate chain for the given alias,
     * no matter the reason; this includes not having any certificate object with the given
     * alias. (Thus a private key without a certificate chain is "the same thing"
     * as a certificate chain which simply does not exist.)
     * @param alias the alias name
     * @return certificate chain (ordered with the user's certificate first and the root certificate authority last), or null if the given alias does not exist or does not contain a certificate chain
     *
     */
    public Certificate[] getCertificateChain(String alias) {
        byte[] bytes;
        try {
            // A not-found status means no chain, which the contract maps to null; any other
            // SpiException is passed on.
            bytes = proth.getCertificateRelatedBytes(alias);
        } catch (SpiException e) {
            if (SpiHelper.isStatusNotFound(e)) return null;
            throw e;
        }

        byte[][] chainBytes = null;

        // First, try raw form
        try {
            // First layout tried: length-prefixed pieces; an IllegalArgumentException only means
            // the blob has some other layout.
            chainBytes = FourBytesLengthEncoding.decode(bytes);
        } catch (IllegalArgumentException uncoveredCase) {
            chainBytes = null;
        }

        // Next, try x509Certificate array data as in x509certificate[]=new x509certificate[2]; x509certificate[0].setEncoded(data); keyStore.setCertificateChain(certificate, x509certificate);
        // Or just one certificate: x509certificate[]=new x509certificate[1]; x509certificate[0].setEncoded(data); keyStore.setCertificateChain(certificate, x509certificate);
        if (chainBytes == null) {
            DERObject[] ders = null;
            try {
                // Parses the blob as a run of DER objects; if parsing fails, ders stays null and
                // the DER layouts are skipped.
                ders = DERObject.valuesOf(bytes);
            } catch (DEREncodingException e) {
            }

            if (ders != null) {
                // allow for certificate chain saved with X509Certificate[] chain = new X509Certificate[]{ certificate }
                if (ders.length == 1) {
                    DERObject der = ders[0];
                    try {
                        // Checks whether the single object has the shape of one X.509 certificate,
                        // whose TBS sequence holds the serial-number INTEGER as its second
                        // element; if so, the whole blob is that one certificate.
                        der.getNested(0).getNested(1).getInteger();
                        chainBytes = new byte[][] { bytes };
                    } catch (DEREncodingException e) {
                    }

                    if (chainBytes == null) {
                        try {
                            // Same check one level deeper: an outer SEQUENCE holding certificates,
                            // as derify writes, is split into its nested elements.
                            der.getNested(0).getNested(0).getNested(1).getInteger();
                            byte[][] cb = new byte[der.getNestedSize()][];
                            for (int i = 0; i < cb.length; i++) {
                                cb[i] = der.getNested(i).toData();
                            }
                            chainBytes = cb;
                        } catch (DEREncodingException e) {
                        }
                    }
                }

                // Try to decode as sequence of DERs, no questions asked
                if (chainBytes == null) {
                    // Fallback: each top-level DER object is one certificate, e.g. a concatenated
                    // blob of three certificates gives a chain of three.
                    try {
                        byte[][] cb = new byte[ders.length][];
                        for (int i = 0; i < cb.length; i++) {
                            cb[i] = ders[i].toData();
                        }
                        chainBytes = cb;
                    } catch (DEREncodingException e) {
                    }
                }
            }
        }

        if (chainBytes == null) {
            return null;
        }

        Certificate[] chain = new Certificate[chainBytes.length];
        for (int i = 0; i < chain.length; i++) {
            // Each piece is turned into a certificate separately; a failure comes out as an
            // unchecked PrimusProviderException, and with skipPrimusCerts set an entry can be
            // null.
            chain[i] = bytesToCertUndeclared(chainBytes[i]);
        }

        return chain;
    }

    /**
     * Set a certificate chain by alias in this keystore mapping to a given key.
     * If the provided certificate chain is missing or null, deletes any associated certificate object with the given alias.
     *
     */
    public void setCertificateChain(String alias, Certificate[] chain) throws KeyStoreException {
        // The cast passes a null fields array rather than an array holding one null.
        setCertificateChain(alias, chain, (Object[]) null);
    }

    public void setCertificateChain(String alias, Certificate[] chain, Object...fields) throws KeyStoreException {
        // An empty chain or a null first element means delete; a NotFound cause is ignored so that
        // deleting a missing alias does nothing, and with emptyChainDeletes off the call simply
        // returns.
        if (chain == null || chain.length == 0 || chain[0] == null) {
            if (emptyChainDeletes) {
                try {
                    proth.deleteCertificateEntry(alias, null, null);
                } catch (KeyStoreException f) {
                    if (!(f.getCause() instanceof NotFoundException)) {
                        throw f;
                    }
                }
            }
            return;
        }
        if (chain[0] instanceof PrimusCertificate) {
            if (suppressPrimusCerts) return;
            // The dummy check compares only the first certificate with an empty PrimusCertificate.
            if (suppressDummyCerts && new PrimusCertificate().equals(chain[0])) return;
        }

        int length = chain == null ? 0 : chain.length;
        byte[][] chainBytes = new byte[length][];
        for (int i = 0; i < length; i++) {
            chainBytes[i] = certToBytes(chain[i]);
        }
        byte[] encoded;
        // Layout precedence: concatenation, then DER SEQUENCE, then four-byte lengths;
        // getCertificateChain can read back all three.
        if (certificateChainByteBlobConcatenate) {
            encoded = Concat.cat(chainBytes);
        } else if (certificateChainByteBlobDerify) {
            encoded = DERHelper.derify(DERTypes.TYPE_SEQUENCE, chainBytes);
        } else {
            // Encoded as FourBytesLengthEncoding rather than sequence of DER.
            encoded = FourBytesLengthEncoding.encode(chainBytes);
        }

        try {
            proth.setCertificateRelatedBytesEntry(alias, encoded, fields);
        } catch (KeyStoreException e) {
            // Only a duplicate-entry cause, and only with deleteWithSetCertificate on, leads to
            // the retry below; every other failure is rethrown.
            if (! deleteWithSetCertificate || !isDuplicateEntryException(e.getCause())) {
                throw e;
            }

            // Delete and try again
            byte[] old;
            try {
                // Reads the stored bytes to compare; a read failure is kept as suppressed on e,
                // and old becomes null, which never equals the encoded bytes, so the rewrite goes
                // ahead.
                old = proth.getCertificateRelatedBytes(alias);
            } catch (RuntimeException f) {
                AddSuppressed.addSuppressed(e, f);
                old = null;
            }
            // When the same bytes are already stored, the method returns normally and the
            // duplicate exception is dropped.
            if (noCertificateRewrite && Arrays.equals(encoded, old)) {
                // no rewrite needed
            } else {
                try {
                    // If the delete fails, the original duplicate exception is thrown, carrying
                    // the delete failure as suppressed.
                    proth.deleteCertificateEntry(alias, null, null);
                } catch (RuntimeException f) {
                    AddSuppressed.addSuppressed(e, f);
                    throw e;
                }

                // A failure on this second store propagates as is, with nothing added to it.
                proth.setCertificateRelatedBytesEntry(alias, encoded, fields);
            }
        }
    }

    private static boolean isDuplicateEntryException(Throwable e) {
        // Walks the whole cause chain, so a duplicate status nested at any depth counts; a null
        // start returns false.
        for (Throwable f = e; f != null; f = f.getCause()) {
            if (f instanceof StatusSupplier) {
                if (((StatusSupplier) f).getStatus() == StatusIds.DUPLICATE_ENTRY) return true;
            }
        }
        return false;
    }

    /**
     * Helper function to get a certificate for an alias, whether referring to a certificate object
     * or a key object with a certificate chain.
     */
    public Certificate getCertificateOrFromChain(String alias) {
        // Tries the chain first and holds back its exception so the direct lookup still runs; if
        // both fail, the chain exception is the one thrown.
        RuntimeException fromChainException = null;
        try {
            Certificate[] chain = getCertificateChain(alias);
            if (chain != null && chain.length != 0) {
                // Get first
                Certificate fromChain = chain[0];
                // The first element can be null, e.g. when skipPrimusCerts drops it, and then the
                // direct lookup is tried.
                if (fromChain != null) return fromChain;
                // First not found, try a single certificate
            }
        } catch (RuntimeException e) {
            fromChainException = e;
        }

        RuntimeException directException = null;
        try {
            Certificate direct = getCertificate(alias);
            if (direct != null) return direct;
        } catch (RuntimeException e) {
            directException = e;
        }

        if (fromChainException != null) {
            throw fromChainException;
        }
        if (directException != null) {
            throw directException;
        }

        return null;
    }

    /**
     * Looks only for a certificate object.
     * It can be an X509Certificate, an Ed25519 public key, or other objects containing public keys.
     */
    private Certificate getCertificate(String alias) {
        if (alias == null) {
            throw new IllegalArgumentException("certificate name / alias null");
        }
        try {
            // Treats the whole stored blob as one certificate, with none of the chain layout
            // detection.
            return bytesToCertUndeclared(proth.getCertificateRelatedBytes(alias));
        } catch (SpiException e) {
            if (SpiHelper.isStatusNotFound(e)) {
                return null;
            }
            throw e;
        }
    }

    public static byte[] certToBytes(Certificate cert) throws KeyStoreException {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException(e);
        }
    }

    public static Certificate bytesToCert(byte[] bytes) throws KeyStoreException {
        if (bytes == null) {
            throw new IllegalArgumentException("null input");
        }
        // Empty bytes give a dummy PrimusCertificate; with suppressDummyCerts on they go to the
        // X.509 parser instead.
        if (bytes.length == 0 && ! suppressDummyCerts) {
            return new PrimusCertificate();
        }

        try {
            CertificateFactory cf = SunObjects.getCertificateFactoryInstance("X.509");
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);
            // X.509 parsing is tried first; only a CertificateException leads to the public-key
            // fallback.
            return SunCertHelper.generateCertificate(cf, is);
        } catch (CertificateException e) {
            KeyStoreException f = new KeyStoreException(e);
            // Order of the fallback: suppressPrimusCerts throws, skipPrimusCerts returns null, and
            // otherwise the bytes are decoded as a bare public key and wrapped.
            if (suppressPrimusCerts) {
                throw f;
            }
            if (skipPrimusCerts) {
                return null;
            }
            PublicKey pk = toPublicKey(bytes, f);
            return preferPrimusX509Certs ? new PrimusX509Certificate(pk) : new PrimusCertificate(pk);
        }
    }

    /**
     * Tries the decoders in a fixed order and returns the first success; each failure is added as
     * suppressed to exceptionBucket, so a final throw carries every attempt.
     */
    public static PublicKey toPublicKey(byte[] bytes, KeyStoreException exceptionBucket) throws KeyStoreException {
        try {
            // The raw Ed format is tried first; every other decoder runs only inside this catch.
            return EdPublicKeyImpl.fromBytes(bytes);
        } catch (RuntimeException e) {
            AddSuppressed.addSuppressed(exceptionBucket, e);

            try {
                return Curve25519PublicKeyImpl.fromBytes(bytes);
            } catch (RuntimeException e2) {
                AddSuppressed.addSuppressed(exceptionBucket, e2);
            }

            DERObject der;
            try {
                der = DERObject.valueOf(bytes);
            } catch (RuntimeException e4) {
                der = null;
                AddSuppressed.addSuppressed(exceptionBucket, e4);
            }

            // The five DER-based decoders run only when the bytes parse as a single DER object.
            if (der != null) {
                try {
                    return BlsPublicKeyImpl.fromDER(der);
                } catch (RuntimeException e4) {
                    AddSuppressed.addSuppressed(exceptionBucket, e4);
                }

                try {
                    return IssPublicKeyImpl.fromDER(der);
                } catch (RuntimeException e6) {
                    AddSuppressed.addSuppressed(exceptionBucket, e6);
                }

                try {
                    return PublicKeyDecodingHelper.toPublicKey(der);
                } catch (RuntimeException e8) {
                    AddSuppressed.addSuppressed(exceptionBucket, e8);
                }

                try {
                    return EcCkdPublicKeyImpl.fromDER(der);
                } catch (RuntimeException e10) {
                    AddSuppressed.addSuppressed(exceptionBucket, e10);
                }

                try {
                    return EdCkdPublicKeyImpl.fromDER(der);
                } catch (RuntimeException e12) {
                    AddSuppressed.addSuppressed(exceptionBucket, e12);
                }
            }

            try {
                return SunHelper.toPublicKey(bytes);
            } catch (RuntimeException e4) {
                // A SunHelper failure is also logged at notice level before it is recorded.
                Loggers.WARN_LOG.log(Levels.notice, "SunHelper exception:", e4);
                AddSuppressed.addSuppressed(exceptionBucket, e4);
            }

            // Last resort: reads the bytes as an X.509 SubjectPublicKeyInfo with each standard key
            // factory in turn; a provider that lacks an algorithm just adds one more suppressed
            // failure.
            String[] keyFactoryAlgorithms = new String[]{"RSA", "DSA", "DH", "EC"};
            for (String algorithm : keyFactoryAlgorithms) {
                try {
                    return SunObjects.getKeyFactoryInstance(algorithm).generatePublic(new X509EncodedKeySpec(bytes));
                } catch (InvalidKeySpecException | NoSuchAlgorithmException | RuntimeException e6) {
                    AddSuppressed.addSuppressed(exceptionBucket, e6);
                }
            }

            // If every decoder fails, a non-null bucket is thrown; a null bucket, which the
            // one-argument overload passes, makes the method return null.
            if (exceptionBucket != null) {
                throw exceptionBucket;
            }
            return null;
        }
    }

    /**
     * Unchecked version of bytesToCert for callers that cannot declare KeyStoreException, such as
     * getCertificateChain.
     */
    public static Certificate bytesToCertUndeclared(byte[] bytes) {
        try {
            return bytesToCert(bytes);
        } catch (KeyStoreException e) {
            throw new PrimusProviderException(e);
        }
    }
    public static PublicKey toPublicKey(byte[] bytes) throws KeyStoreException {
        // Null input gives null; otherwise no exception bucket is passed, so when every decoder
        // fails the result is null rather than an exception.
        return bytes == null ? null : toPublicKey(bytes, null);
    }
}
