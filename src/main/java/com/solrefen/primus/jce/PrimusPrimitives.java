/*
 * Static factory helpers that return JCA engines (Cipher, KeyAgreement, KeyFactory, KeyGenerator,
 * KeyPairGenerator, Mac, MessageDigest, KeyStore, SecureRandom, Signature), plus lookups of keys
 * and certificates by name and RSA-PSS parameter parsing. Most engine kinds come in layered
 * overloads: a no-argument form supplies a default algorithm, a one-argument form targets the
 * Primus provider, and a two-argument form does the actual getInstance call. Checked lookup and
 * init exceptions are rethrown as the unchecked PrimusProviderException. Name lookups go through a
 * freshly loaded Primus KeyStore, except getPublicKeyDirectly, which goes straight to a key store
 * SPI.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.PrimitivesDefaults;
import com.solrefen.primus.jce.spi2.KeyStoreCert;
import com.solrefen.primus.jce.spi2.SignatureAlgorithms;
import com.solrefen.primus.jce.transport.SharedTransport;

/*
 * Static helpers that obtain JCA primitives, by default from the Primus provider;
 * a null provider means the JDK's provider lookup.
 */
public class PrimusPrimitives
{
    /*
     * the installed or last or new PrimusProvider
     */
    private static PrimusProvider primusProvider()
    {
        // Called by every overload without an explicit provider, so the provider is resolved again
        // on each call rather than cached in a field.
        final PrimusProvider ppsp=PrimusProvider.findInstalledOrLastOrNewProvider();
        // Only checked when assertions are enabled; the callers rely on a non-null provider, since
        // a null one would switch them to the JDK-wide lookup.
        assert ppsp != null;
        return ppsp;
    }

    // throw IllegalArgumentException if key == null
    private static java.security.Key ensureKey(java.security.Key key)
    {
        // Failing here gives a clear IllegalArgumentException before callers reach
        // key.getAlgorithm(), which would otherwise throw a NullPointerException.
        if(key == null) {
            throw new IllegalArgumentException("null key");
        }
        return key;
    }

    /**
     * Unlike the other engines, Cipher has no no-argument overload, because a transformation such
     * as "AES/GCM/NoPadding" has no default in this class.
     */
    public static javax.crypto.Cipher
    getCipher(String transformation)
    {
        return
            getCipher(transformation,primusProvider());
    }

    public static javax.crypto.Cipher
    getCipher(String transformation,
              java.security.Provider provider)
    {
        try {
            // A null provider searches the installed providers in preference order; a non-null one
            // pins the lookup to that Provider object.
            final javax.crypto.Cipher cipher=
                (provider == null)?
                 javax.crypto.Cipher.getInstance(transformation):
                 javax.crypto.Cipher.getInstance(transformation,provider);
            return cipher;
        }
        catch(
        java.security.NoSuchAlgorithmException |
        javax.crypto.NoSuchPaddingException e)
        {
            // Both checked exceptions collapse into one unchecked type, so callers need no throws
            // clause.
            throw new PrimusProviderException(e);
        }
    }

    public static javax.crypto.KeyAgreement
    getKeyAgreement(java.security.Key key)
    {
        // Only the key's algorithm name is used, e.g. an EC key selects "EC"; the returned
        // agreement is not initialized with the key.
        return 
            getKeyAgreement(ensureKey(key).getAlgorithm(),primusProvider());
    }

    public static javax.crypto.KeyAgreement
    getKeyAgreement(String algorithm)
    {
        return 
            getKeyAgreement(algorithm,primusProvider());
    }

    public static javax.crypto.KeyAgreement
    getKeyAgreement(String algorithm,java.security.Provider provider)
    {
        try {
            final javax.crypto.KeyAgreement keyAgreement=
                (provider == null)?
                 javax.crypto.KeyAgreement.getInstance(algorithm):
                 javax.crypto.KeyAgreement.getInstance(algorithm,provider);
            return keyAgreement;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.KeyFactory
    getKeyFactory(java.security.Key key)
    {
        // As with getKeyAgreement(Key), the key only supplies its algorithm name and is not
        // otherwise passed to the factory.
        return
            getKeyFactory(ensureKey(key).getAlgorithm(),primusProvider());
    }

    public static java.security.KeyFactory
    getKeyFactory(String algorithm)
    {
        return
            getKeyFactory(algorithm,primusProvider());
    }

    public static java.security.KeyFactory
    getKeyFactory(String algorithm,java.security.Provider provider)
    {
        try {
            final java.security.KeyFactory keyFactory=
                (provider == null)?
                 java.security.KeyFactory.getInstance(algorithm):
                 java.security.KeyFactory.getInstance(algorithm,provider);
            return keyFactory;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    /**
     * Evaluated once, during class initialization, so the no-argument overloads always use the
     * value PrimitivesDefaults returned at that moment.
     */
    public final static String KEY_GENERATOR_DEFAULT_ALGORITHM=
        PrimitivesDefaults.keyGeneratorDefaultAlgorithm();

    public static javax.crypto.KeyGenerator
    getKeyGenerator()
    {
        return
            getKeyGenerator(KEY_GENERATOR_DEFAULT_ALGORITHM);
    }

    public static javax.crypto.KeyGenerator
    getKeyGenerator(String algorithm) // no analogous getX for any key
    {
        return
            getKeyGenerator(algorithm,primusProvider());
    }

    public static javax.crypto.KeyGenerator
    getKeyGenerator(String algorithm,java.security.Provider provider)
    {
        try {
            final javax.crypto.KeyGenerator keyGenerator=
                (provider == null)?
                 javax.crypto.KeyGenerator.getInstance(algorithm):
                 javax.crypto.KeyGenerator.getInstance(algorithm,provider);
            return keyGenerator;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public final static String KEY_PAIR_GENERATOR_DEFAULT_ALGORITHM=
        PrimitivesDefaults.keyPairGeneratorDefaultAlgorithm();

    public static java.security.KeyPairGenerator
    getKeyPairGenerator()
    {
        return
            getKeyPairGenerator(KEY_PAIR_GENERATOR_DEFAULT_ALGORITHM);
    }

    public static java.security.KeyPairGenerator
    getKeyPairGenerator(String algorithm)
    {
        return
            getKeyPairGenerator(algorithm,primusProvider());
    }

    public static java.security.KeyPairGenerator
    getKeyPairGenerator(String algorithm,java.security.Provider provider)
    {
        try {
            final java.security.KeyPairGenerator keyPairGenerator=
                (provider == null)?
                 java.security.KeyPairGenerator.getInstance(algorithm):
                 java.security.KeyPairGenerator.getInstance(algorithm,provider);
            return keyPairGenerator;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public final static String MAC_DEFAULT_ALGORITHM=
        PrimitivesDefaults.macDefaultAlgorithm();

    public static javax.crypto.Mac
    getMac()
    {
        return
            getMac(MAC_DEFAULT_ALGORITHM);
    }

    public static javax.crypto.Mac
    getMac(String algorithm)
    {
        return
            getMac(algorithm,primusProvider());
    }

    public static javax.crypto.Mac
    getMac(java.security.Key key)
    {
        // Checked first so that a null key fails before any provider lookup happens.
        ensureKey(key);
        // The MAC algorithm is the class default, not one taken from the key, so a key that does
        // not fit that algorithm is rejected only at init.
        final javax.crypto.Mac mac=
            getMac();
        assert mac != null;
        assert key != null;
        try {
            mac.init(key);
        }
        catch(
        java.security.InvalidKeyException e)
        {
            // Wrapped like lookup failures, so a mismatched key also surfaces as
            // PrimusProviderException.
            throw new PrimusProviderException(e);
        }
        return mac;
    }

    public static javax.crypto.Mac
    getMac(String algorithm,java.security.Provider provider)
    {
        try {
            final javax.crypto.Mac mac=
                (provider == null)?
                 javax.crypto.Mac.getInstance(algorithm):
                 javax.crypto.Mac.getInstance(algorithm,provider);
            return mac;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public final static String MESSAGE_DIGEST_DEFAULT_ALGORITHM=
        PrimitivesDefaults.messageDigestDefaultAlgorithm();

    public static java.security.MessageDigest
    getMessageDigest()
    {
        return getMessageDigest(MESSAGE_DIGEST_DEFAULT_ALGORITHM);
    }

    public static java.security.MessageDigest
    getMessageDigest(String algorithm)
    {
        return getMessageDigest(algorithm,primusProvider());
    }

    public static java.security.MessageDigest
    getMessageDigest(String algorithm,java.security.Provider provider)
    {
        try {
            final java.security.MessageDigest messageDigest=
                (provider == null)?
                 java.security.MessageDigest.getInstance(algorithm):
                 java.security.MessageDigest.getInstance(algorithm,provider);
            return messageDigest;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.KeyStore
    getKeyStore()
    {
        // The default type comes from PrimusProvider rather than PrimitivesDefaults, and the
        // KeyStore is created through the same provider.
        return getKeyStore(PrimusProvider.getKeyStoreTypeName(),primusProvider());
    }

    public static java.security.KeyStore
    getKeyStore(String type)
    {
        return getKeyStore(type,primusProvider());
    }

    public static java.security.KeyStore
    getKeyStore(String type,java.security.Provider provider)
    {
        try {
            final java.security.KeyStore keyStore=
                (provider == null)?
                 java.security.KeyStore.getInstance(type):
                 java.security.KeyStore.getInstance(type,provider);
            assert keyStore != null;
            // A KeyStore must be loaded before use, or its methods throw KeyStoreException;
            // loading with a null parameter initializes it without a stream. Each call builds and
            // loads a new instance, so every name lookup below does so too.
            keyStore.load(/*LoadStoreParameter*/null);
            return keyStore;
        }
        catch(
        java.security.cert.CertificateException |
        java.io.IOException                    |
        java.security.KeyStoreException        |
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.SecureRandom
    getSecureRandom()
    {
        // The default SecureRandom type, like the key store type, is taken from PrimusProvider.
        return getSecureRandom(PrimusProvider.getSecureRandomTypeName(),primusProvider());
    }

    public static java.security.SecureRandom
    getSecureRandom(String algorithm)
    {
        return getSecureRandom(algorithm,primusProvider());
    }

    public static java.security.SecureRandom
    getSecureRandom(String algorithm,java.security.Provider provider)
    {
        try {
            final java.security.SecureRandom secureRandom=
                (provider == null)?
                 java.security.SecureRandom.getInstance(algorithm):
                 java.security.SecureRandom.getInstance(algorithm,provider);
            return secureRandom;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public final static String SIGNATURE_DEFAULT_ALGORITHM=
        PrimitivesDefaults.signatureDefaultAlgorithm();

    // SHA-256 based signature algorithm for a key algorithm
    private static String signatureAlgorithmFor(String algorithm)
    {
        // A null key algorithm yields a null signature algorithm rather than an exception.
        if     (algorithm == null) {return null;}
        else if(algorithm.equals("EC"))
        {
            return "SHA256withECDSA";
        }
        else if(algorithm.equals("DSA"))
        {
            return "SHA256withDSA";
        }
        else if(algorithm.equals("RSA"))
        {
            // The flag is read on every call, so the RSA choice follows its current value; with it
            // set, an RSA key maps to "SHA256withRSA/PSS".
            if(SignatureAlgorithms.rsaPssIsTheNewDefaultRsa)
            {
                return "SHA256withRSA/PSS";
            }
            else
            {
                return "SHA256withRSA";
            }
        }
        else
        {
            // Thrown unwrapped, so getSignature(Key) lets this IllegalArgumentException escape
            // instead of converting it to PrimusProviderException.
            throw new IllegalArgumentException("no signature algorithm for unsupported "+algorithm);
        }
    }

    public static java.security.Signature
    getSignature()
    {
        return getSignature(SIGNATURE_DEFAULT_ALGORITHM);
    }

    public static java.security.Signature
    getSignature(String algorithm)
    {
        return getSignature(algorithm,primusProvider());
    }

    public static java.security.Signature
    getSignature(java.security.Key key)
    {
        // Example: a DSA private key gives "SHA256withDSA", looked up in the Primus provider and
        // then initialized for signing.
        final java.security.Signature signature=
            getSignature(signatureAlgorithmFor(ensureKey(key).getAlgorithm()),primusProvider());
        assert signature != null;
        assert key != null;
        try {
            // Private keys initialize signing and public keys initialize verification; a key that
            // is neither is returned uninitialized.
            if     (key instanceof java.security.PrivateKey) {
                signature.initSign((java.security.PrivateKey)key);
            }
            else if(key instanceof java.security.PublicKey) {
                signature.initVerify((java.security.PublicKey)key);
            }
            return signature;
        }
        catch(
        java.security.InvalidKeyException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.Signature
    getSignature(String algorithm,java.security.Provider provider)
    {
        try {
            final java.security.Signature signature=
                (provider == null)?
                 java.security.Signature.getInstance(algorithm):
                 java.security.Signature.getInstance(algorithm,provider);
            return signature;
        }
        catch(
        java.security.NoSuchAlgorithmException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.PrivateKey
    getPrivateKey(String name)
    {
        // A null password is passed through to KeyStore.getKey.
        return getPrivateKey(name,null);
    }

    public static java.security.PrivateKey
    getPrivateKey(String name,char[] password)
    {
        try {
            // KeyStore.getKey returns null for an unknown name and casting null succeeds, so a
            // missing name gives null; a name holding a non-private key fails the cast and is
            // wrapped.
            return
                (java.security.PrivateKey)getKeyStore().getKey(name,password);
        }
        catch(
        ClassCastException                            |
        java.security.KeyStoreException               |
        java.security.NoSuchAlgorithmException        |
        java.security.UnrecoverableKeyException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static javax.crypto.SecretKey
    getSecretKey(String name)
    {
        return getSecretKey(name,null);
    }

    public static javax.crypto.SecretKey
    getSecretKey(String name,char[] password)
    {
        try {
            // Same rules as getPrivateKey: an unknown name returns null, and a name holding a
            // non-secret key throws a ClassCastException that is then wrapped.
            return
                (javax.crypto.SecretKey)getKeyStore().getKey(name,password);
        }
        catch(
        ClassCastException                            |
        java.security.KeyStoreException               |
        java.security.NoSuchAlgorithmException        |
        java.security.UnrecoverableKeyException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.cert.Certificate
    getCertificate(String name)
    {
        try {
            // KeyStore.getCertificate returns null when the name has no certificate, and that null
            // passes through to the caller.
            return
                getKeyStore().getCertificate(name);
        }
        catch(
        java.security.KeyStoreException              e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static java.security.PublicKey
    getPublicKey(String name)
    {
        final java.security.cert.Certificate cert=getCertificate(name);
        // The public key is read from the certificate, so a name without a certificate yields
        // null.
        return (cert == null)?null:cert.getPublicKey();
    }

    /*
     * looks the public key up through a fresh key store SPI instead of the KeyStore;
     * any failure yields null
     */
    public static java.security.PublicKey
    getPublicKeyDirectly(String name)
    {
        try {
            // Anything this check throws as a RuntimeException is caught below and turned into a
            // null result.
            PrimusKeyStoreSpi.checkRejectAliases(name);
            // A new SPI is built on the shared transport for each call, which skips the KeyStore
            // creation and load that getPublicKey performs.
            final java.security.Key key=
                new PrimusKeyStoreSpi(SharedTransport.getSharedTransport()).
                    getPublicKeyReference(new PlainNamedKeyReference(name));
            // A result that is not a PublicKey fails this cast with a ClassCastException, which
            // the catch turns into null; the key returned is the certificate's, not the reference
            // itself.
            final java.security.cert.Certificate cert=(key == null)?null:PrimusName.certificateFor((java.security.PublicKey)key);
            return (cert == null)?null:cert.getPublicKey();
        }
        catch(
        java.security.UnrecoverableKeyException |
        java.security.NoSuchAlgorithmException  |
        RuntimeException e)
        {
            return null; // name does not name a key-pair
        }
    }

    public static java.security.PublicKey
    toPublicKey(byte[] subjectPublicKeyInfo)
    {
        try {
            // Null input returns null without calling KeyStoreCert; any other failure, checked or
            // runtime, is wrapped.
            return (subjectPublicKeyInfo == null)?null:
                KeyStoreCert.toPublicKey(subjectPublicKeyInfo,new java.security.KeyStoreException());
        }
        catch(
        java.security.KeyStoreException |
        RuntimeException e)
        {
            throw new PrimusProviderException(e);
        }
    }

    public static byte[]
    toBytes(java.security.PublicKey key)
    {
        // The inverse direction of toPublicKey: for a null key this returns null instead of
        // throwing, otherwise the key's own encoding.
        return
            (key == null)?
            null:
            key.getEncoded();
    }

    /*
     * parses SHA<bits>withRSA/PSS into a PSS spec with SHA-<bits>, MGF1 and a salt of the digest length
     */
    public static java.security.spec.PSSParameterSpec
    getPssParameterSpecFor(String algorithm)
    {
        // Every rejection uses this message, so callers see the same IllegalArgumentException text
        // for null, bad shape or bad number.
        final String unsupportedAlgorithmMessage="unsupported algorithm "+algorithm+" for RSA/PSS";
        if(algorithm == null) {throw new IllegalArgumentException(unsupportedAlgorithmMessage);}
        // Upper-casing makes the match case-insensitive; Locale.US keeps the "i" in "with" from
        // becoming a locale-specific capital.
        final String ualgorithm=algorithm.toUpperCase(java.util.Locale.US);
        final String prefix="SHA";
        final String suffix="WITHRSA/PSS";
        if(!ualgorithm.startsWith(prefix) ||
           !ualgorithm.endsWith(suffix))
        {
            throw new IllegalArgumentException(unsupportedAlgorithmMessage);
        }
        // Example: "sha512withRSA/PSS" becomes "SHA512WITHRSA/PSS", and the text between prefix
        // and suffix is "512".
        final String bits=ualgorithm.substring(prefix.length(),ualgorithm.length()-suffix.length());
        final int b;
        // Non-numeric text such as "3-256" (from "SHA3-256withRSA/PSS") or an empty string fails
        // here and becomes an IllegalArgumentException.
        try                               {b=Integer.parseInt(bits);}
        catch(NumberFormatException nfe)
        {
            throw new IllegalArgumentException(unsupportedAlgorithmMessage+": "+nfe,nfe);
        }
        // The digest name is built from the bits text, so "256" gives "SHA-256" and "3256" gives
        // "SHA3-256". The same name is used for both the message digest and MGF1.
        final boolean sha3=bits.length()==4&&bits.startsWith("3");
        final String sha=(sha3?"SHA3-"+bits.substring(1):"SHA-"+bits).intern();
        // Salt length traced: b=1 gives 20; b=256 gives 256/8=32; b=512 gives 64; the SHA-3 case
        // b=3256 drops the leading 3 via 3256%1000=256, giving 32. The trailer field 1 is the
        // standard PSS value.
        return new java.security.spec.PSSParameterSpec(
            sha,/*mdName*/
            "MGF1",/*mgfName*/
            new java.security.spec.MGF1ParameterSpec(/*mdName*/sha),/*mgfSpec*/
            ((b == 1)?20:(sha3?b%1000:b)/8),/*saltLen*/
            1);/*trailerField*/
    }

    /*
     * "RSASSA-PSS" for algorithms accepted by getPssParameterSpecFor, else algorithm unchanged
     */
    public static String
    getRsaSsaPssalgorithmFor(String algorithm)
    {
        try {
            // The spec is built only as a validity check and then discarded.
            getPssParameterSpecFor(algorithm);
            return "RSASSA-PSS";
        }
        catch(IllegalArgumentException iae) {}
        // Names that the parser rejects, including null, are returned unchanged, so non-PSS names
        // such as "SHA256withRSA" pass through untouched.
        return algorithm;
    }
}
