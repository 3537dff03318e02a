package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusKey;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spec.DHX942PrivateKey;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi2.KeyNameEncoding;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.transport.Transport;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.security.auth.Destroyable;

/**
 * Wrapper class, that represents a key
 *
 */
public class KeyObject implements PrimusKey, Destroyable {

    private static final long serialVersionUID = 7739484671367512210L;

    public static final String PRIVATE_KEY_ENCODING_FORMAT = "PKCS#8";
    public static final String PUBLIC_KEY_ENCODING_FORMAT = "X.509";
    
    /**
     * Read once when the class loads and defaults to true; later property changes do not affect
     * equals or hashCode.
     */
    private static final boolean equalsConsidersEncoded = PrimusJceConfiguration.getBooleanProperty("KeyObject.equalsConsidersEncoded", true);

    /**
     * Checks that the key is a primus key object.
     * @throws InvalidKeyException if the key is null or not a primus key object
     */
    public static void checkPrimusKey(final Key key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("null key");
        if (!(key instanceof PrimusKey))
            throw new InvalidKeyException("key must be of type " + PrimusKey.class.getName() + ", not of type " + key.getClass().getName());
        // The PrimusKey interface alone is not enough; every accepted key must be this class or a
        // subclass.
        if (!(key instanceof KeyObject))
            throw new InvalidKeyException("type-inconsistent key: " + key.getClass().getName());
    }

    public static void checkPrimusKeyUnchecked(final Key key) throws PrimusProviderException {
        try {
            checkPrimusKey(key);
        } catch (InvalidKeyException ex) {
            throw new PrimusProviderException(ex);
        }
    }

    /**
     * Checks, that the key is a proper primus key and returns it as a key object. 
     * @param key Must be {@code != null}.
     */
    public static KeyObject ensureKeyObject(final Key key) throws PrimusProviderException {
        checkPrimusKeyUnchecked(key);
        // Holds because checkPrimusKeyUnchecked throws for anything else.
        assert key instanceof KeyObject;
        return (KeyObject)key;
    }

    /**
     * If key is a key object, returns it as a {@code KeyObject}, otherwise returns {@code null}.
     */
    public static KeyObject keyObjectOrNull(final Key key) {
        if (key instanceof KeyObject)
            return (KeyObject)key;
        else
            return null;
    }

    /**
     * Checks whether a possibly wrapped key is a valid primus key.
     */
    public static boolean isPrimusKey(Key key) {
        key = peel(key);
        if (key == null)
            return false;
        if (!(key instanceof PrimusKey))
            return false;
        // Returns false for null or non-primus keys, but a PrimusKey that is not a KeyObject makes
        // this throw PrimusProviderException.
        checkPrimusKeyUnchecked(key);
        return true;
    }

    public static Key peel(Key key) {
        key = KeyPairKey.peelKeyPairKey(key);
        key = DHX942PrivateKey.peelDHX942Key(key);
        return key;
    }

    /**
     * Get the name of a CKD-derived key, which must be a primus key (thus, it must have been
     * derived from a primus key.
     * The name can be given to initialize a cryptographic operation.
     */
    public static String getPrimusKeyName(Key key) {
        // A derived key's base may itself be derived, so the recursion builds the name from the
        // innermost primus key outward, adding one "/"-separated chain segment per level.
        if (key instanceof PrimusSpecs.CkdDerivedPrivateKey) {
            PrimusSpecs.CkdDerivedPrivateKey k = (PrimusSpecs.CkdDerivedPrivateKey)key;
            String deriveChain = k.getDeriveChain();
            deriveChain = PrimusSignatureSpi.dropm(deriveChain);
            return getPrimusKeyName(k.getBaseKey()) + "/" + deriveChain;
        }
        // Wrappers are removed before the check, so a KeyPairKey or DHX942 wrapper around a
        // KeyObject is accepted.
        key = peel(key);
        checkPrimusKeyUnchecked(key);
        return ((KeyObject)key).getName();
    }
    
    /**
     * Get the eka of a CKD-derived key, which must be a primus key (thus, it must have been
     * derived from a primus key.
     * The name can be given to initialize a cryptographic operation.
     */
    public static String getPrimusEkaKeyName(Key key) {
        if (key instanceof PrimusSpecs.CkdDerivedPrivateKey) {
            PrimusSpecs.CkdDerivedPrivateKey k = (PrimusSpecs.CkdDerivedPrivateKey)key;
            String deriveChain = k.getDeriveChain();
            deriveChain =  PrimusSignatureSpi.dropm(deriveChain);
            return getPrimusEkaKeyName(k.getBaseKey()) + "/" + deriveChain;
        }
        key = peel(key);
        checkPrimusKeyUnchecked(key);
        return ((KeyObject)key).getEkaName();
    }
    


    /**
     * Stays PKCS#8 for public and secret keys unless a subclass overrides getFormat.
     */
    private static final String ENCODING_FORMAT = PRIVATE_KEY_ENCODING_FORMAT;

    private final KeyReferenceReference2 keyReference = new KeyReferenceReference2();
    private final String algorithm;

    public KeyObject(final byte[] labelBytes, final byte[] passwordBytes, final String algorithm) {
        this(new PlainNamedKeyReference(labelBytes, passwordBytes), algorithm);
    }

    public KeyObject(final byte[] labelBytes, final String algorithm) {
        this(new PlainNamedKeyReference(labelBytes), algorithm);
    }

    public KeyObject(final String label, final char[] password, final String algorithm) {
        this(new PlainNamedKeyReference(label, password), algorithm);
    }

    public KeyObject(final String label, final String algorithm) {
        this(new PlainNamedKeyReference(label), algorithm);
    }

    public KeyObject(final KeyReference keyReference, final String algorithm) {
        this.keyReference.set(keyReference);
        this.algorithm = algorithm;
    }

    /**
     * Get the encoded label of a key.
     */
    public byte[] getLabel() {
        return keyReference.getLabel();
    }

    public String getName() {
        return keyReference.getName();
    }

    public String getEkaName() {
        // For external keys this is the constructed name, which is null unless the reference is an
        // ExternalNamedKeyReference.
        return this.isExternal() ? this.getUuid(): this.getName();
    }

    /**
     * Returns null for a key. Should be
     * overloaded in derived classes.
     */
    public byte[] getEncoded() {
        return null;
    }

    /**
     * Returns ENCODING_FORMAT. Should be overloaded in derived classes.
     */
    public String getFormat() {
        return ENCODING_FORMAT;
    }

    /**
     * Get the algorithm name of a key.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Encodes utf8 string using UTF-8 encoded base 64 URL.
     */
    public static byte[] encode(final String name) {
        return KeyNameEncoding.encode(name);
    }

    /**
     * Decode utf8 string from UTF-8 encoded base 64.
     */
    public static String decode(final byte[] bytes) {
        return KeyNameEncoding.decode(bytes);
    }

    /**
     * Try to decode utf8 string from UTF-8 encoded base 64.
     * If that fails, return bytes as string.
     * Base 64 encoded strings can never contain the following character: []
     */
    public static String safeDecode(final byte[] bytes) {
        try {
            return decode(bytes);
        } catch (RuntimeException ex) {
            return Arrays.toString(bytes);
        }
    }

    /**
     * Get whether the key is an ephemeral key.
     * 
     * @return true, if the key is an ephemeral key.
     */
    @Deprecated
    public boolean getEphemeral() {
        return isEphemeral();
    }
    public boolean isEphemeral() {
        assert keyReference != null;
        return keyReference.get() instanceof EphemeralKeyReference;
    }


    /**
     * Gets whether the key is an external key
     */
    public boolean isExternal() {
        assert keyReference != null;
        return keyReference.get() instanceof ExternalKeyReference;
    }

    /**
     * null means the type has not been determined yet.
     */
    private final AtomicReference<Integer> keyType = new AtomicReference<Integer>(null);
    /**
     * Starts out linked to itself, so getLinked never returns null.
     */
    private final AtomicReference<KeyObject> linkedKeyObject = new AtomicReference<KeyObject>(this);

    /**
     * Sets the linked key object. In order to avoid loops, do nothing if the current value is already equal to the new value.
     * @param linkedKeyObject new value, must not be {@code null}.
     */
    public void setLinked(final KeyObject linkedKeyObject) {
        if (linkedKeyObject == null)
            throw new IllegalArgumentException();
        // getAndSet returns the previous link, so the call back into the other key happens only
        // when the link actually changed. Linking A to B sets A, then B, then stops when A already
        // points at B; without this check the two calls would recurse forever.
        if (this.linkedKeyObject.getAndSet(linkedKeyObject)!=linkedKeyObject)
            linkedKeyObject.setLinked(this);
    }
    
    /**
     * Gets the linked key object; this object itself, unless another one has been linked.
     */
    public KeyObject getLinked() {
        return linkedKeyObject.get();
    }

    /**
     * Gets the primus key type of the key,
     * see {@link com.solrefen.primus.jce.spi2.KeyTypes}
     */
    public int getKeyType() {
        return getKeyType((Transport)null);
    }
    
    /**
     * Gets the primus key type of the key, determining it once and caching it.
     * see {@link com.solrefen.primus.jce.spi2.KeyTypes}
     * @param transport transport to use for determining the key type, may be {@code null}.
     */
    public int getKeyType(final Transport transport) {
        Integer type;
        // Lazy cache without a lock: concurrent callers may each run getKeyType0, but only the
        // first compareAndSet from null stores, and the loop rereads the stored value. Only the
        // transport of the first stored computation matters, and nothing here ever clears the
        // cached value, not even setLabel, setPassword or setKeyReference.
        while ((type = keyType.get())==null)
            keyType.compareAndSet(type, getKeyType0(transport));
        return type;
    }
    
    private int getKeyType0(final Transport transport) {
        final int[] types;
        // Checked in this order, so a class implementing more than one key interface is typed as
        // private before public before secret; null types are passed on when none matches.
        if (this instanceof PrivateKey)
            types = KeyTypes.keyTypesPrivateKey();
        else if (this instanceof PublicKey)
            types = KeyTypes.keyTypesPublicKey();
        else if (this instanceof SecretKey)
            types = KeyTypes.keyTypesSecretKey();
        else
            types = null;
        return KeyTypes.getKeyType(getKeyReference(), types, transport);
    }
    
    /**
     * Sets the encoded label of a key.
     */
    public void setLabel(final byte[] labelBytes) {
        assert labelBytes != null;
        // The password hash is kept, but any ephemeral or external reference is replaced by a
        // plain named one, so isEphemeral and isExternal turn false.
        keyReference.set(new PlainNamedKeyReference(labelBytes, keyReference.getPasswordHash()));
    }

    /**
     * Sets the label of a key.
     */
    public void setLabel(final String label) {
        keyReference.set(new PlainNamedKeyReference(label, keyReference.getPasswordHash()));
    }

    /**
     * Sets the password of a key.
     */
    public void setPassword(final byte[] passwordBytes) {
        // Name and label are kept; only the password changes.
        keyReference.set(new PlainNamedKeyReference(keyReference.getName(), keyReference.getLabel(), passwordBytes));
    }

    public byte[] getPassword() {
        return keyReference.getPasswordHash();
    }

    public KeyReference getKeyReference() {
        return keyReference.get();
    }

    public void setKeyReference(final KeyReference keyReference) {
        this.keyReference.set(keyReference);
    }

    public KeyReferenceReference2 getKeyReferenceReference() {
        return keyReference;
    }

    /**
     * Gets the constructed name of an external named key, otherwise returns null.
     */
    public String getUuid() {
        return getUuid(getKeyReference());
    }

    public static String getUuid(final Key key) {
        return getUuid(ensureKeyObject(key).getKeyReference());
    }

    public static String getUuid(final KeyReference keyReference) {
        final KeyReference kr1 = keyReference;
        if (kr1 instanceof ExternalNamedKeyReference) {
            final ExternalNamedKeyReference kr2 = (ExternalNamedKeyReference)kr1;
            return kr2.getConstructedName();
        }
        return null;
    }

    /**
     * Makes key unavailable.
     * 
     * Note: Does not really delete anything from memory or on device, only makes the object unavailable
     * for further usage.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    @Override
    public void destroy() {
        // Only the flag changes; the getters in this class do not check it and keep returning the
        // reference, label and password.
        destroyed.set(true);
    }

    /**
     * Determines whether the key was destroyed using destroy method.
     */
    @Override
    public boolean isDestroyed() {
        return destroyed.get();
    }

    @Override
    public boolean equals(final Object that) {
        // Two keys are equal if the class, algorithm and label match, or, when enabled, if both
        // have non-null encodings with the same bytes, algorithm and format.
        return this.equalsReference(that) || equalsConsidersEncoded && this.equalsContents(that);
    }

    protected boolean equalsReference(final Object that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != this.getClass())
            return false;

        final KeyObject thatKeyObject = (KeyObject)that;
        // The password and the kind of reference are not compared.
        if (!equals(thatKeyObject.algorithm, this.algorithm))
            return false;
        if (!Arrays.equals(thatKeyObject.getLabel(), this.getLabel()))
            return false;

        return true;
    }

    protected boolean equalsContents(final Object that) {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != this.getClass())
            return false;

        final KeyObject thatKeyObject = (KeyObject)that;
        final byte[] encoded = this.getEncoded();
        final byte[] thatEncoded = thatKeyObject.getEncoded();

        // A missing encoding never counts as equal here, so keys without encodings fall back to
        // reference equality alone.
        if (encoded == null || thatEncoded == null)
            return false;
        if (!Arrays.equals(encoded, thatEncoded))
            return false;
        if (!equals(this.getAlgorithm(), thatKeyObject.getAlgorithm()))
            return false;
        if (!equals(this.getFormat(), thatKeyObject.getFormat()))
            return false;

        return true;
        
    }

    @Override
    public int hashCode() {
        // The contents hash is used only when this key has an encoding; base KeyObject returns
        // null from getEncoded, so it always uses the reference hash.
        return equalsConsidersEncoded && getEncoded()!=null ? hashContents() : hashReference();
    }
    
    protected int hashReference() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields that equalsReference compares.
        result = prime * result + hashCode(this.getClass());
        result = prime * result + hashCode(algorithm);
        result = prime * result + Arrays.hashCode(keyReference.getLabel());
        return result;
    }

    protected int hashContents() {
        final int prime = 31;
        int result = 1;
        result = prime * result + hashCode(this.getClass());
        result = prime * result + Arrays.hashCode(getEncoded());
        result = prime * result + hashCode(getAlgorithm());
        result = prime * result + hashCode(getFormat());
        return result;
    }

    /**
     * Null-safe: two nulls are equal, null and non-null are not.
     */
    private static boolean equals(final Object a, final Object b) {
        if (a==b)
            return true;
        if (a==null || b==null)
            return false;
        return a.equals(b);
    }

    private static int hashCode(final Object a) {
        return a==null?0:a.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getName());
        if (this.isEphemeral()) sb.append(" [ephemeral]");
        if (this.isExternal()) sb.append(" [external]");
        final String label = keyReference.getName();
        // Only the name is shown; the password hash is never included.
        if (label!=null && label.length()!=0) sb.append(" for label ").append(label);
        return sb.toString();
    }

}
