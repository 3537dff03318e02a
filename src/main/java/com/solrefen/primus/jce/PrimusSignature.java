package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi2.Access;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is for signatures returned from or given to signature methods
 * of this library.
 * <p>
 * You can tell the JCE provider to return signatures encapsulated in this class,
 * and to use a separate key (specified by a key name) for signing.
 */
public class PrimusSignature {

    /** whether the settings below are thread-local by default */
    private static final boolean haveThreadLocalSignaturesDefault = PrimusJceConfiguration.getBooleanProperty("ThreadLocalSignatures", true);

    /**
     * Selects which store every accessor below reads and writes. Switching modes does not carry
     * values across, so a value set before a switch is not seen after it.
     */
    private static final AtomicBoolean haveThreadLocalSignatures = new AtomicBoolean(haveThreadLocalSignaturesDefault);

    /** the thread-local 'returned signature' */
    private static final ThreadLocal<PrimusSignature> threadLocalSignature = new ThreadLocal<PrimusSignature>();
    /** the (non-thread-local) 'returned signature' */
    private static final AtomicReference<PrimusSignature> globalSignature = new AtomicReference<PrimusSignature>(null);

    /** the thread-local flag "return a signature" */
    private static final ThreadLocal<String> threadLocalWantSignatures = new ThreadLocal<String>();
    /** the (non-thread-local) flag "return a signature" */
    private static final AtomicReference<String> globalWantSignatures = new AtomicReference<String>(null);

    /** the thread-local key to use for signing (specified by name) */
    private static final ThreadLocal<String> threadLocalSignatureKey = new ThreadLocal<String>();
    /** the (non-thread-local) key to use for signing (specified by name) */
    private static final AtomicReference<String> globalSignatureKey = new AtomicReference<String>(null);

    /** the thread-local public key for keys without a stored public key */
    private static final ThreadLocal<PublicKey> threadLocalNoPubPublicKey = new ThreadLocal<PublicKey>();


    private final byte[] signature;
    private final String signAlgorithm;

    public PrimusSignature(byte[] signature, String signAlgorithm) {
        // Copies are taken on the way in and out, so callers cannot alter the stored bytes.
        this.signature = Access.saferCopyOf(signature);
        this.signAlgorithm = signAlgorithm;
    }

    public byte[] getEncoding() {
        return Access.saferCopyOf(signature);
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    /** the encoding combined with the sign algorithm, unless it already is so */
    public byte[] getEncodingWithSignAlgorithm() {
        final String algorithm = getSignAlgorithm();
        final byte[] encoding = getEncoding();
        // An encoding already combined with its algorithm is returned unchanged instead of being
        // wrapped twice.
        if (Access.isOidSig(encoding)) { return encoding; }
        return Access.derifyOidAndSig(algorithm, encoding);
    }

    public byte[] getFormat() {
        // No format is provided; this always returns null.
        return null;
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (that.getClass() != this.getClass()) {
            return false;
        }
        // Equality compares only the signature bytes, not the algorithm. hashCode below uses the
        // same bytes, which keeps the two consistent.
        return Credentials.equals(((PrimusSignature) that).signature, this.signature);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(signature);
    }

    // Object.toString
    @Override
    public String toString() {
        // This stays identity-based, so signature bytes do not appear in printed output.
        return super.toString();
    }

    // whether to use thread localism or globality
    public static void setUseThreadLocalSignatures(boolean useThreadLocalSignatures) { haveThreadLocalSignatures.set(useThreadLocalSignatures); }
    public static boolean getUseThreadLocalSignatures() { return haveThreadLocalSignatures.get(); }

    public static void setWantSignatures(boolean useSignatures) {
        if (haveThreadLocalSignatures.get()) {
            // Only presence matters here: any non-null value means signatures are wanted, and the
            // string itself is never read.
            threadLocalWantSignatures.set(useSignatures ? "" : null);
        } else {
            globalWantSignatures.set(useSignatures ? "" : null); }
    }
    public static boolean getWantSignatures() {
        if (haveThreadLocalSignatures.get()) {
            return threadLocalWantSignatures.get() != null;
        } else {
            return globalWantSignatures.get() != null; }
    }

    public static void setSignatureKey(String signatureKey) {
        if (haveThreadLocalSignatures.get()) {
            threadLocalSignatureKey.set(signatureKey);
        } else {
            globalSignatureKey.set(signatureKey); }
    }
    public static String getSignatureKey() {
        if (haveThreadLocalSignatures.get()) {
            return threadLocalSignatureKey.get();
        } else {
            return globalSignatureKey.get(); }
    }

    /**
     * This is package-private; outside code can only read the signature or clear it.
     */
    static void setSignature(PrimusSignature signature) {
        if (haveThreadLocalSignatures.get()) {
            threadLocalSignature.set(signature);
        } else {
            globalSignature.set(signature); }
    }

    public static PrimusSignature getSignature() {
        if (haveThreadLocalSignatures.get()) {
            return threadLocalSignature.get();
        } else {
            return globalSignature.get(); }
    }

    public static void unsetSignature() {
        setSignature(null);
    }

    /**
     * This value is always thread-local, whatever the thread-local setting above says.
     */
    public static void setNoPubPublicKey(PublicKey publicKey) {
        threadLocalNoPubPublicKey.set(publicKey);
    }

    public static PublicKey getNoPubPublicKey() {
        return threadLocalNoPubPublicKey.get();
    }
}
