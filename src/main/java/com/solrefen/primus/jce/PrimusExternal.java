/*
 * Converts keys that sit behind external key references to bytes and back, with Base64 string
 * wrappers on top. Export takes the key's reference and checks it. The reference must be external,
 * licensed for persisting and not a session object. Its external data items are then joined with a
 * four-byte length encoding. Import decodes those items into a named or plain external reference
 * and looks up an alias name through a new key store over the shared transport. It may fall back
 * to the helper attestation's label, then asks the key store for a private key or a public key
 * reference, and reports any failure as UnrecoverableKeyException with the cause attached.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encoding.FourBytesLengthEncoding;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalNamedKeyReference;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.SessionAware;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.util.List;

public class PrimusExternal {

    /**
     * Read once at class initialization. When true, which is the default,
     * externalKeyReferenceFromData builds ExternalNamedKeyReference objects. Only named references
     * let fromData attach a password or an alias name.
     */
    private static final boolean preferExternalNamedKeyReference = PrimusJceConfiguration
            .getBooleanProperty("PrimusExternal.preferExternalNamedKeyReference", true);

    private static final boolean fallBackToHelperAttestationDefault = true;
    /**
     * When true, fromData asks the helper attestation for a "label" whenever the key store returns
     * no alias name.
     */
    private static final boolean fallBackToHelperAttestation = PrimusJceConfiguration.getBooleanProperty("PrimusExternal.fallBackToHelperAttestation", fallBackToHelperAttestationDefault);

    /**
     * takes the external datas of the key's external key reference and encodes them
     * with a four bytes length encoding.
     */

    public static byte[] toData(Key key) {
        // A null key gives null bytes, while a key whose reference is null is rejected by the
        // private overload.
        if (key == null) {
            return null;
        }
        return toData(KeyObject.ensureKeyObject(key).getKeyReference());
    }

    /**
     * Checks run in this order: non-null, external reference, persisting licensed, not a session
     * object. Each failure throws PrimusExternalException, and only a reference that passes all
     * four has its external data encoded.
     */
    private static byte[] toData(KeyReference kref) {
        if (kref == null) {
            throw new PrimusExternalException("null key reference");
        }
        if (!(kref instanceof ExternalKeyReference)) {
            throw new PrimusExternalException("can only serialize ExternalKeyReferences, not a " +
                    kref.getClass().getName());
        }
        ExternalKeyReference extRef = (ExternalKeyReference) kref;
        if (!extRef.persistingIsLicensed) {
            throw new PrimusExternalException("persisting external key is not licensed");
        }

        if (kref instanceof SessionAware && ((SessionAware) kref).getIsSessionObject()) {
            throw new PrimusExternalException("can't serialize session objects");
        }

        return FourBytesLengthEncoding.encode(extRef.getExternalDatas());
    }

    /**
     * Both halves must encode to the same bytes, so both must refer to the same external data. The
     * private half's bytes are returned.
     */
    public static byte[] toData(KeyPair keyPair) {
        if (keyPair == null) {
            return null;
        }
        byte[] prv = toData(keyPair.getPrivate());
        byte[] pub = toData(keyPair.getPublic());
        if (!Equality.equals(prv, pub)) {
            throw new PrimusExternalException("private/public parts don't match");
        }
        return prv;
    }

    /**
     * Defaults to extracting a PrivateKey without a password.
     */
    public static Key fromData(byte[] bytes)
            throws UnrecoverableKeyException
    {
        return fromData(bytes, PrivateKey.class);
    }

    public static Key fromData(byte[] bytes, char[] password)
            throws UnrecoverableKeyException
    {
        return fromData(bytes, PrivateKey.class, password);
    }

    public static Key fromData(byte[] bytes, Class<? extends Key> what)
            throws UnrecoverableKeyException
    {
        return fromData(bytes, what, (char[]) null);
    }

    /**
     * A null input gives null. Everything after that runs inside the try, so
     * NoSuchAlgorithmException and any runtime exception, including PrimusExternalException, reach
     * the caller as UnrecoverableKeyException.
     */
    public static Key fromData(byte[] bytes, Class<? extends Key> what, char[] password)
            throws UnrecoverableKeyException
    {
        if (bytes == null) {
            return null;
        }
        try {
            PrimusKeyStoreSpi keyStore = new PrimusKeyStoreSpi(SharedTransport.getSharedTransport());

            ExternalKeyReference parsedRef = externalKeyReferenceFromData(bytes);

            ExternalKeyReference namedRef;
            // The password is attached only to named references. For a plain ExternalKeyReference
            // it is ignored here and in the name step below.
            if (password == null || !(parsedRef instanceof ExternalNamedKeyReference)) {
                namedRef = parsedRef;
            } else {
                namedRef = new ExternalNamedKeyReference((ExternalNamedKeyReference) parsedRef, new PlainNamedKeyReference((String) null, password));
            }

            // Only the first alias info's name is used. A null or empty list leaves the name null,
            // which allows the attestation fallback.
            List<KeyStoreAliasInfo> aliasInfos = keyStore.getAliasInfos(namedRef);
            String name = aliasInfos == null || aliasInfos.size() == 0 ? null : aliasInfos.get(0).name;

            // no alias name found: try the label from the helper attestation
            if (fallBackToHelperAttestation && (name == null || name.length() == 0)) {
                try {
                    name = PrimusAttestation.getHelperAttestation(namedRef, true).finddeepString("label");
                } catch (RuntimeException re) {
                }
            }

            ExternalKeyReference kref;
            // Example: with alias "k1" found and a named reference, kref becomes a named reference
            // carrying "k1" and the password. With no name it stays namedRef.
            if (name == null || name.length() == 0 || !(namedRef instanceof ExternalNamedKeyReference)) {
                kref = namedRef;

            } else {
                kref = new ExternalNamedKeyReference((ExternalNamedKeyReference) namedRef,
                        new PlainNamedKeyReference(name, password));
            }

            // The requested type is checked only after the alias lookups, so a null what still
            // costs the key store round trips before failing.
            if (what == null) {
                throw new PrimusExternalException("bad what");
            }
            // isAssignableFrom accepts PrivateKey and its supertypes. Passing Key.class therefore
            // returns the private key, and only PublicKey.class, which fails the first test,
            // reaches the public branch.
            if (what.isAssignableFrom(PrivateKey.class)) {
                return keyStore.getPrivateKey(kref);
            } else if (what.isAssignableFrom(PublicKey.class)) {
                return keyStore.getPublicKeyReference(kref);
            } else {
                throw new PrimusExternalException("can't extract a " + what.getName());
            }
        }
        catch (NoSuchAlgorithmException | RuntimeException e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException().initCause(e);
        }
    }

    /**
     * The two Class arguments exist to select this overload and must be the same non-null object.
     * Unlike the single-key path, there is no alias lookup and no password. Both halves come from
     * one decoded reference, and a failed cast lands in the catch as UnrecoverableKeyException.
     */
    public static KeyPair fromData(byte[] bytes, Class<KeyPair> what, Class<KeyPair> sameWhat)
            throws UnrecoverableKeyException
    {
        if (bytes == null) {
            return null;
        }
        try {
            if (what == null || sameWhat != what) {
                throw new PrimusExternalException("bad what");
            }
            ExternalKeyReference kref = externalKeyReferenceFromData(bytes);
            PrimusKeyStoreSpi keyStore = new PrimusKeyStoreSpi(SharedTransport.getSharedTransport());
            return new KeyPair((PublicKey) keyStore.getPublicKeyReference(kref),
                    (PrivateKey) keyStore.getPrivateKey(kref));
        }
        catch (NoSuchAlgorithmException | RuntimeException e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException().initCause(e);
        }
    }

    /**
     * The assert only runs with assertions enabled. Public callers check for null before calling.
     */
    private static ExternalKeyReference externalKeyReferenceFromData(byte[] bytes) {
        assert bytes != null;
        byte[][] data = FourBytesLengthEncoding.decode(bytes);

        // The choice depends on the configuration flag read at class load, not on the content of
        // the bytes.
        return preferExternalNamedKeyReference
                ? new ExternalNamedKeyReference(data)
                : new ExternalKeyReference(data);
    }

    /**
     * like {@link #toData(java.security.Key)}, but for an ExternalDataObject
     */
    public static byte[] dataToData(PrimusKeyFields.ExternalDataObject extObj) {
        if (extObj == null) {
            return null;
        }
        // Goes through the same private checks as toData(Key), so the same exceptions apply.
        return toData(extObj.keyReference.get());
    }

    /**
     * like {@link #fromData(byte[], Class)}, but for an ExternalDataObject
     */
    public static PrimusKeyFields.ExternalDataObject dataFromData(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // No key store access happens here. The decoded reference is only wrapped, and nothing is
        // checked against the device.
        return new PrimusKeyFields.ExternalDataObject(externalKeyReferenceFromData(bytes));
    }

    // Base64 versions:

    public static String toDataBase64(Key key) {
        // Each Base64 variant only converts between String and bytes around the matching byte
        // method, so all checks, null handling and exceptions come from that method.
        return PrimusEncoding.base64Encode(toData(key));
    }

    public static String toDataBase64(KeyPair keyPair) {
        return PrimusEncoding.base64Encode(toData(keyPair));
    }

    public static Key fromDataBase64(String bytes)
            throws UnrecoverableKeyException
    {
        return fromData(PrimusEncoding.base64Decode(bytes));
    }

    public static Key fromDataBase64(String bytes, char[] password)
            throws UnrecoverableKeyException
    {
        return fromData(PrimusEncoding.base64Decode(bytes), password);
    }

    public static Key fromDataBase64(String bytes, Class<? extends Key> what)
            throws UnrecoverableKeyException
    {
        return fromData(PrimusEncoding.base64Decode(bytes), what);
    }

    public static Key fromDataBase64(String bytes, Class<? extends Key> what, char[] password)
            throws UnrecoverableKeyException
    {
        return fromData(PrimusEncoding.base64Decode(bytes), what, password);
    }

    public static KeyPair fromDataBase64(String bytes, Class<KeyPair> what, Class<KeyPair> sameWhat)
            throws UnrecoverableKeyException
    {
        return fromData(PrimusEncoding.base64Decode(bytes), what, sameWhat);
    }

    public static String dataToDataBase64(PrimusKeyFields.ExternalDataObject extObj) {
        return PrimusEncoding.base64Encode(dataToData(extObj));
    }

    public static PrimusKeyFields.ExternalDataObject dataFromDataBase64(String bytes) {
        return dataFromData(PrimusEncoding.base64Decode(bytes));
    }
}
