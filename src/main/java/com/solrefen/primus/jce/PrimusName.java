package com.solrefen.primus.jce;

import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyReferenceReference2;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.PresetName;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.NotFoundException;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi2.KeyFields;
import com.solrefen.primus.jce.spi2.KeyStoreCert;
import com.solrefen.primus.jce.spi2.KeyStoreProt;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Utility class for names of persistent keys. <p> You should use methods of this class for mechanisms other than keystore interface (e.g. for SecretKeyFactory, KeyGenerator and KeyPairGenerator classes). In
 * addition, this class contains some convenience methods: <ul> <li>methods for convenient generation of keys. <li>methods for object renaming. <li>methods for deletes of objects. </ul>
 *
 * For explicit generation, the modes AlgorithmParameterSpec and size are mutually exclusive. If none of them are specified, the generator's defaults are used.
 */
public class PrimusName {

    /**
     * If this system property is true (the default is false),
     * {@link #generateKeyPair(KeyPairGenerator,String,char[])} persists the public key of the newly
     * generated key pair as certificate under the given name.
     * Failures while persisting are logged and otherwise ignored.
     *
     * <p> This is a <em>convenience</em> function. The default JCE model does not make persistence of the public part of a generated
     * key/keypair necessary -- to make it persistent, you must call {@link java.security.KeyStore#setKeyEntry(String,Key,char[],Certificate[])} with a non-null certificate.
     *
     */
    private static final boolean conveniencePersistNamedPublicKey =
            PrimusJceConfiguration.getBooleanProperty(
                    "conveniencePersistNamedPublicKey", false);

    /**
     * If this system property is true (the default) and certificate renaming is not used,
     * {@link #renameKey(String,char[],String,char[])} and
     * {@link #renameCertificateChain(String,String)} copy the key fields of the
     * old certificate to the newly written certificate.
     */
    private static final boolean copyKeyFieldsOnCertificateRename =
            PrimusJceConfiguration.getBooleanProperty(
                    "copyKeyFieldsOnCertificateRename",true);

    /**
     * If this system property is true (the default) {@link #renameKey(String,char[],String,char[])} and
     * {@link #renameCertificateChain(String,String)} will rename the certificate for the relevant
     * object by using object renaming.
     * Otherwise the certificate is written under the new name and deleted under the old one.
     */
    private static final boolean useCertificateRename =
            PrimusJceConfiguration.getBooleanProperty(
                    "useCertificateRename",true);

    /**
    * Controls how <tt>generate</tt> methods handle unrecognized generation
    * types (expressed in the argument list).
    * If true, they throw an exception, otherwise they ignore them.
    * The default is <tt>true</tt>.
     *
     * @see #generate(Object ... )
    */
    private static final boolean throwOnUnknownGenerateTypes =
            PrimusJceConfiguration.getBooleanProperty(
                    "throwOnUnknownGenerateTypes", true);


    /**
     * Preset names and passwords for generation and keystore operations.
     */

    /**
     * Use a name for the next operation of the current thread.
     * <p>
     * Callers should call {@link #unsetName()} in a finally block so that no stray key name stays
     * "active" when the operation throws an exception.
     *
     * @param name a name for the key/data object.
     * @param password the password to use.
     */
    public static void presetName(String name, char[] password) {
        // The name and password are held for the current thread and consumed by the next
        // generation or keystore operation on it. They stay set until unsetName(), so every caller
        // should pair this with unsetName() in a finally block.
        PresetName.setName(name);
        PresetName.setPassword(password);
    }

    /**
     * Use a name for the next operation of the current thread for an object that does not need a password.
     *
     * @param name a name for the key/data object.
     */
    public static void presetName(String name) {
        // The cast picks the two-argument overload, so this call does not recurse into itself.
        presetName(name, (char[]) null);
    }

    /**
     * Stop using a preset name.
     */
    public static void unsetName() {
        // Clearing both values with nulls is how a preset is removed. A later operation then falls
        // back to its own naming.
        presetName((String) null, (char[]) null);
    }

    /**
     * Verify that a JCE object is non-null.
     *
     * @param jceObject the object to check.
     * @param <T> type of the object to check.
     * @return the argument, unchanged.
     * 
     */
    private static <T> T checkJceObject(T jceObject) {
        // Rejects a null generator or factory here, with a provider exception, before
        // getProvider() is called on it.
        if (jceObject == null) {
            throw new PrimusProviderException("null JCE object");
        }
        return jceObject;
    }

    /**
     * Check that an object in a method call is from the Primus provider.
     *
     *
     * @param provider the provider to check for correctness.
     * @return the argument, unchanged
     * 
     */
    private static Provider checkProvider(Provider provider) {
        // Compares provider names only, so another Provider instance registered under the same
        // name passes. A generator from a different provider is refused, because it would never
        // see the preset name.
        if (!PrimusProvider.getProviderName().equals(
                provider.getName())) {
            throw new PrimusProviderException(
                    "operation attempted on non-Primus JCE object");
        }
        return provider;
    }


    /**
     * Generate a named symmetric key.
     *
     * @param keyGenerator KeyGenerator to use.
     * @param name name of the key
     * @param password password of the key
     * @return generated SecretKey
     *
     */
    public static SecretKey generateKey(
            KeyGenerator keyGenerator, String name, char[] password
    ) {
        // Validation runs before presetName, so a rejected generator leaves no name active on the
        // thread.
        checkProvider(checkJceObject(keyGenerator).getProvider());
        presetName(name, password);
        try {
            // The preset name is read during generation. The finally block clears it even when
            // generation throws, so it cannot attach to a later operation on this thread.
            return keyGenerator.generateKey();
        } finally {
            unsetName();
        }
    }

    /**
     * Generate a named symmetric key without password.
     *
     * @param keyGenerator KeyGenerator to use.
     * @param name name of the key
     * @return The generated SecretKey
     *
     */
    public static SecretKey generateKey(KeyGenerator keyGenerator, String name) {
        return generateKey(keyGenerator,name,(char[]) null);
    }


    /**
     * Generate a named key pair.
     *
     * Parameters have the same meaning as for {@link #generateKey(javax.crypto.KeyGenerator, String, char[])}.
     *
    * @param keyPairGenerator KeyPairGenerator to use.
    * @param name name of the key
    * @param password password of the key
    * @return The generated KeyPair.
    *
    */
    public static KeyPair generateKeyPair(
            KeyPairGenerator keyPairGenerator, String name, char[] password
    ) {
        checkProvider(checkJceObject(keyPairGenerator).getProvider());
        presetName(name, password);
        try {
            // Generation happens while the preset name is active, so the key pair is created under
            // that name.
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            if (conveniencePersistNamedPublicKey) {
                try {
                    // This runs only when conveniencePersistNamedPublicKey is set. The public key
                    // is stored as a certificate under the same name as the key pair.
                    persistPublicKey(keyPair.getPublic(), name);
                } catch (KeyStoreException |RuntimeException e) {
                    // A persistence failure is logged and the generated pair is still returned.
                    // The keys exist even if the certificate could not be written.
                    Loggers.WARN_LOG.log(
                            Levels.notice, "while trying to persist public part in PrimusName.generateKeyPair: " + e);
                }
            }
            return keyPair;
        } finally {
            unsetName();
        }
    }

    /**
     * Generate a named key pair without password.
     *
     * Parameters have the same meaning as for {@link #generateKey(javax.crypto.KeyGenerator, String)}.
     *
    * @param keyPairGenerator KeyPairGenerator to use.
    * @param name name of the key
    * @return KeyPair
    *
    */
    public static KeyPair generateKeyPair(
            KeyPairGenerator keyPairGenerator, String name
    ) {
        return generateKeyPair(keyPairGenerator,name,(char[]) null);
    }


    /**
     * Generate a named secret key.
     *
     * Parameters have the same meaning as for {@link #generateKey(javax.crypto.KeyGenerator, String, char[])}.
     *
    * @param secretKeyFactory SecretKeyFactory to use.
    * @param keySpec KeySpec specifying the key
    * @param name name of the key
    * @param password password of the key
    * @return generated secret key
    *
    */
    public static SecretKey generateSecret(
            SecretKeyFactory secretKeyFactory, KeySpec keySpec,String name, char[] password
    ) throws InvalidKeySpecException {
        // Same pattern as generateKey: check the provider, set the name, then always clear it in
        // the finally block.
        checkProvider(checkJceObject(secretKeyFactory).getProvider());
        presetName(name, password);
        try {
            return secretKeyFactory.generateSecret(keySpec);
        } finally {
            unsetName();
        }
    }

    /**
     * Generate a named secret key without password.
     *
     * Parameters have the same meaning as for {@link #generateKey(javax.crypto.KeyGenerator, String)}.
     *
    * @param secretKeyFactory SecretKeyFactory to use.
    * @param keySpec KeySpec specifying the key
    * @param name name of the key
    * @return SecretKey
     * 
    */
    public static SecretKey generateSecret(
            SecretKeyFactory secretKeyFactory, KeySpec keySpec,String name
    ) throws InvalidKeySpecException {
        return generateSecret(secretKeyFactory,keySpec,name,(char[])null);
    }

    /**
     * Renaming of objects, persisting certificates.
     */


    /**
     * Provide a transport as needed without connecting.
     */
    private static Transport transport() {
        // Only fetches the shared transport and does not open a connection. Connecting is left to
        // the operation that uses it.
        return SharedTransport.getSharedTransport();
    }

    /**
     * Provide a prot object as needed.
     */
    private static KeyStoreProt keystoreprot() {
        Transport transport = transport();
        // Each call builds a new KeyStoreProt whose keystore SPI uses the same transport instance.
        return new KeyStoreProt(transport, new PrimusKeyStoreSpi(transport));
    }

    /**
     * Provide a cert object as needed.
     */
    private static KeyStoreCert keystorecert() {
        return new KeyStoreCert(keystoreprot());
    }


    /**
     * Rename an object, together with its certificate and data object if present.
     *
     * @param fromName current name of the object.
     * @param fromPassword current password of the object.
     * @param toName new name of the object.
     * @param toPassword new password of the object.
     * @throws KeyStoreException if renaming fails
     *
     */
    public static void renameKey(
            String fromName,
            char[] fromPassword,
            String toName,
            char[] toPassword
    )
            throws KeyStoreException {
        KeyStoreProt keyStoreProt = keystoreprot();
        // The key itself is renamed first. A failure here throws before any certificate or data
        // object is touched.
        keyStoreProt.renameAlias(fromName, fromPassword, toName, toPassword);
        byte[] o;
        try { //may throw
            // The certificate is looked up under the old name. A provider exception counts as "no
            // certificate", so the rename still succeeds for keys without one.
            o = keyStoreProt.getCertificateRelatedBytes(fromName);
        } catch (PrimusProviderException e) {
            o = null;
        }
        if (o != null) {
            if (useCertificateRename) {
                keyStoreProt.renameType(fromName, toName, KeyTypes.CERTIFICATE);
            } else {
                // Fallback path: the certificate is written under the new name before the old one
                // is deleted. If the write fails, the old certificate is still there.
                keyStoreProt.setCertificateRelatedBytesEntry(toName, o);
                if (copyKeyFieldsOnCertificateRename) {
                    // Attributes of the old certificate are copied before it is deleted, because
                    // afterwards they can no longer be read.
                    copyKeyFields(new PlainNamedKeyReference(fromName), new PlainNamedKeyReference(toName),
                            KeyTypes.CERTIFICATE);
                }
                keyStoreProt.deleteCert(fromName, (byte[]) null, (Transport) null);
            }
        }
        try { //may throw
            // A data object under the old name is optional. NotFoundException means there is
            // nothing to move.
            o = PrimusKeyFields.getDataObject(fromName);
        } catch (NotFoundException e) {
            o = null;
        }
        if (o != null) {
            keyStoreProt.renameType(fromName, toName, KeyTypes.DATA_OBJECT);
        }
    }

    /**
     * Rename a certificate for an object.
     *
     * This is mostly useful for renaming the certificate together with public key that corresponds to a private key.
     *
     * @param fromName current name of the object.
     * @param toName new name of the object.
     * @throws KeyStoreException for errors.
     */
    public static void renameCertificateChain(
            String fromName,
            String toName
    )
            throws KeyStoreException {
        KeyStoreProt keyStoreProt = keystoreprot();
        if (useCertificateRename) {
            keyStoreProt.renameType(fromName, toName, KeyTypes.CERTIFICATE);
        } else {
            // Without object renaming, the bytes are copied, the attributes optionally copied, and
            // the old entry deleted last. The old entry is therefore removed only after the new
            // one exists.
            keyStoreProt.setCertificateRelatedBytesEntry(toName, keyStoreProt.getCertificateRelatedBytes(fromName));
            if (copyKeyFieldsOnCertificateRename) {
                copyKeyFields(new PlainNamedKeyReference(fromName), new PlainNamedKeyReference(toName),
                        KeyTypes.CERTIFICATE);
            }
            keyStoreProt.deleteCert(fromName, (byte[]) null, (Transport) null);
        }
    }

    /**
     * Copy key fields from one key reference to another
     *
     * @param f key reference to copy the fields <em>from</em>
     * @param t key reference to copy the fields <em>to</em>
     */
    private static void copyKeyFields(KeyReference f, KeyReference t, int keyType) {
        // A null reference on either side silently copies nothing.
        if (f != null && t != null) {
            // Probes every field id from 1 to 255. Ids the object lacks, or that cannot be copied,
            // are skipped by copyKeyField.
            for (int i = 1; i <= 0x000000ff; ++i) {
                copyKeyField(i, f, t, keyType);
            }
        }
    }

    /**
     * Copy a single key field from one key reference to another
     *
     * @param fieldId id of the field to copy
     * @param f key reference to copy the field <em>from</em>
     * @param t key reference to copy the field <em>to</em>
     */
    private static void copyKeyField(int fieldId, KeyReference f, KeyReference t, int keyType) {
        // ignore invalid, read-only and sensitive attributes
        try {
            if (f != null && t != null) {
                // Reads the field from the source. Null or empty contents are not written, so an
                // absent value never overwrites the target.
                byte[] contents =
                        PrimusKeyFields.doKeyValue(new KeyReferenceReference2(f), keyType, false, null, fieldId, -2);
                if (contents != null && contents.length != 0) {
                    PrimusKeyFields.doKeyValue(new KeyReferenceReference2(t), keyType, true, contents, fieldId, -2);
                }
            }
        } catch (SpiException e) {
            int s = e.getStatus();
            // Invalid, read-only and sensitive attributes are expected for some ids and are
            // skipped. Any other status is a real failure and is rethrown.
            if (s != Pkcs11StatusIds.ATTRIBUTE_TYPE_INVALID && s != Pkcs11StatusIds.ATTRIBUTE_READ_ONLY &&
                    s != Pkcs11StatusIds.ATTRIBUTE_SENSITIVE) {
                throw e;
            }
        }
    }

    /**
     * Returns the names of all fields from 1 to 255 that hold non-empty contents on the key, in id
     * order. Unreadable fields are left out, using the same ignore rules as copyKeyField.
     */
    static List<String> keyFieldsList(KeyReference k, int keyType) {
        LinkedList<String> l = new LinkedList<String>();
        for (int i = 1; i <= 0x000000ff; ++i) {
            // The decimal id is the fallback name if KeyFields.getName does not return.
            String name = String.valueOf(i);
            try {
                name = KeyFields.getName(i);
                byte[] contents =
                        PrimusKeyFields.doKeyValue(new KeyReferenceReference2(k), keyType, false, null, i, -2);
                if (contents != null && contents.length != 0) {
                    l.add(name);
                }
            } catch (SpiException e) {
                int s = e.getStatus();
                if (s != Pkcs11StatusIds.ATTRIBUTE_TYPE_INVALID && s != Pkcs11StatusIds.ATTRIBUTE_READ_ONLY &&
                        s != Pkcs11StatusIds.ATTRIBUTE_SENSITIVE) {
                    throw e;
                }
            }
        }
        return l;
    }


    /**
     * Rename a certificate for an object.
     *
     * Same as {@link #renameCertificateChain(String,String)}.
     *
     * @param fromName current name of the object.
     * @param toName new name of the object.
     * @throws KeyStoreException for errors.
     */
    public static void renameCertificate(
            String fromName,
            String toName
    )
            throws KeyStoreException {
        renameCertificateChain(fromName, toName);
    }

    /**
     * Stick an already created or imported certificate-chain to a key.
     *
     * @param certificate certificate to persist
     * @param keyName name of key
     * @throws KeyStoreException for errors.
     */
    public static void persistCertificateChain(Certificate[] certificate, String keyName)
            throws KeyStoreException {
        keystorecert().setCertificateChain(keyName,certificate);
    }

    /**
     * Stick an already created or imported certificate to a key.
     *
     * @param certificate certificate to persist
     * @param keyName name of key
     * @throws KeyStoreException for errors.
     */
    public static void persistCertificate(Certificate certificate, String keyName)
            throws KeyStoreException {
        // A single certificate is wrapped as a one-element chain.
        persistCertificateChain(new Certificate[]{certificate}, keyName);
    }

    /**
     * Stick an already created or imported certificate-chain to a key.
     *
     * @param certificate certificate to persist
     * @param keyName name of key
     * @param keyFields attribute-value pairs to store in certificate
     * @throws KeyStoreException for errors.
     */
    public static void persistCertificateChain(Certificate[] certificate, String keyName, Object ... keyFields)
            throws KeyStoreException {
        keystorecert().setCertificateChain(keyName,certificate,keyFields);
    }

    /**
     * Stick an already created or imported certificate to a key.
     *
     * @param certificate certificate to persist
     * @param keyName name of key
     * @param keyFields attribute-value pairs to store in certificate
     * @throws KeyStoreException for errors.
     */
    public static void persistCertificate(Certificate certificate, String keyName, Object ... keyFields)
            throws KeyStoreException {
        persistCertificateChain(new Certificate[]{certificate}, keyName, keyFields);
    }


    /**
     * Persist a public key as certificate for the name and attach it to a key.
     *
     * @param publicKey a public key
     * @param keyName name of the key to attach it to
     * @throws KeyStoreException for errors.
     */
    public static void persistPublicKey(PublicKey publicKey, String keyName)
            throws KeyStoreException {
        persistCertificate(certificateFor(publicKey), keyName);
    }

    /**
     * Construct a certificate to hold a public key
     *
     * @param publicKey a public key to hold
     * @return the certificate holding the public key
     */
    public static Certificate certificateFor(PublicKey publicKey) {
        // The global preference chooses between an X.509-shaped wrapper and the plain certificate
        // type. Both carry only the public key.
        return KeyStoreCert.preferPrimusX509Certs ?
                new PrimusX509Certificate(publicKey) :
                new PrimusCertificate(publicKey);
    }

    /**
     * Destroy objects belonging to a name.
     *
     * @param name name of object(s) to be deleted
     * @throws KeyStoreException if something goes wrong
     *
     */
    public static void deleteObjects(String name) throws KeyStoreException {
            // Deletes everything stored under the name. Failures surface only as exceptions from
            // deleteEntry.
            keystoreprot().deleteEntry(name, (byte[]) null, (Transport) null);
        // no test here. Just hope that deletion works.
    }

    /**
     * Generate objects.
     * 
     * This method is offered mostly for convenience reasons. In particular, it is possible to let the provider select a default generator
     * (an EC KeyPairGenerator when only a crypto currency is given).
     *
     * State-setting arguments ( {@link Integer} (<em>size</em>), {@link java.security.spec.AlgorithmParameterSpec} (<em>parameter spec</em>), {@link String} (<em>name</em>), <tt>char[]</tt> (<em>password</em>) ) may each be given at most once.
     *
     * A <tt>String[]</tt> argument receives the name of the generated (private) key in its first element.
     *
     * <p>
     *     The arguments are in no particular order after verifying uniqueness of the state-setting arguments as described above.
     *     <tt>null</tt> arguments are always ignored
     */
    public static Object generate(Object ... t) throws InvalidAlgorithmParameterException {
        KeyPairGenerator keyPairGenerator = null;
        KeyGenerator keyGenerator = null;
        AlgorithmParameterSpec algorithmParameterSpec = null;
        Integer size = null;
        String name = null;
        char[] password = null;
        LinkedList<PrimusKeyAttributes.AccessAttribute> access = new LinkedList<PrimusKeyAttributes.AccessAttribute>();
        LinkedList<PrimusKeyAttributes.CapabilityAttribute> capability = new LinkedList<PrimusKeyAttributes.CapabilityAttribute>();
        PrimusCryptoCurrencies.CryptoCurrency currency = null;
        PrimusAccess primusAccess = null;
        boolean persistNamedPublicKey = false;
        String[] implicitName = null;
        Boolean[] oldUseRealEphemeralsValue = null;
        // Rejects a null argument array. Null elements inside the array are skipped by the loop
        // instead.
        checkObject(t);
        // Each argument is classified by its runtime type. State-setting types may occur only
        // once, while attribute arguments and their arrays may repeat and accumulate.
        for (Object o : t) {
            if (o == null) { // ignore
            } else if (o instanceof KeyPairGenerator) {
                if (keyPairGenerator != null) {
                    throw new PrimusProviderException("more than one KeyPairGenerator specified");
                }
                keyPairGenerator = (KeyPairGenerator) o;
            } else if (o instanceof KeyGenerator) {
                if (keyGenerator != null) {
                    throw new PrimusProviderException("more than one KeyGenerator specified");
                }
                keyGenerator = (KeyGenerator) o;
            } else if (o instanceof AlgorithmParameterSpec) {
                if (algorithmParameterSpec != null) {
                    throw new PrimusProviderException("more than one AlgorithmParameterSpec specified");
                }
                algorithmParameterSpec = (AlgorithmParameterSpec) o;
            } else if (o instanceof Integer) {
                if (size != null) {
                    throw new PrimusProviderException("more than one size specified");
                }
                size = (Integer) o;
            } else if (o instanceof String) {
                if (name != null) {
                    throw new PrimusProviderException("more than one name specified");
                }
                name = (String) o;
            } else if (o instanceof char[]) {
                if (password != null) {
                    throw new PrimusProviderException("more than one password specified");
                }
                password = (char[]) o;
            } else if (o instanceof String[]) {
                if (implicitName != null) {
                    throw new PrimusProviderException("more than one implicit name holder specified");
                }
                implicitName = (String[]) o;
            } else if (o instanceof PrimusKeyAttributes.AccessAttribute) {
                access.addLast((PrimusKeyAttributes.AccessAttribute) o);
            } else if (o instanceof PrimusKeyAttributes.AccessAttribute[]) {
                for (PrimusKeyAttributes.AccessAttribute aa : (PrimusKeyAttributes.AccessAttribute[]) o) {
                    // This also drops null entries inside the array, since instanceof is false for
                    // null.
                    if (aa instanceof PrimusKeyAttributes.AccessAttribute) {
                        access.addLast(aa);
                    }
                }
            } else if (o instanceof PrimusKeyAttributes.CapabilityAttribute) {
                capability.addLast((PrimusKeyAttributes.CapabilityAttribute) o);
            } else if (o instanceof PrimusKeyAttributes.CapabilityAttribute[]) {
                for (PrimusKeyAttributes.CapabilityAttribute ca : (PrimusKeyAttributes.CapabilityAttribute[]) o) {
                    if (ca instanceof PrimusKeyAttributes.CapabilityAttribute) {
                        capability.addLast(ca);
                    }
                }
            } else if (o instanceof PrimusCryptoCurrencies.CryptoCurrency) {
                if (currency != null) {
                    throw new PrimusProviderException("more than one currency specified");
                }
                currency = (PrimusCryptoCurrencies.CryptoCurrency) o;
            } else if (o instanceof PrimusAccess) {
                if (primusAccess != null) {
                    throw new PrimusProviderException("more than one primusAccess specified");
                }
                primusAccess = (PrimusAccess) o;
            } else if (o instanceof Certificate[]) {
                // Only the presence of a Certificate[] matters. It asks for the public key to be
                // persisted, and its contents are not read.
                persistNamedPublicKey = true;
            } else if (throwOnUnknownGenerateTypes) {
                throw new IllegalArgumentException("unknown generate type " + o.getClass().getName());
            }
        }
        // When only a currency is given, an EC key pair generator from this provider is chosen.
        // This happens only if the key pair generator supports curve names for currencies.
        if (keyPairGenerator == null && keyGenerator == null && PrimusKeyPairGeneratorSpi.supportCurveNameForCryptoCurrency) {
            if (currency != null) {
                try {
                    keyPairGenerator = KeyPairGenerator.getInstance("EC", new PrimusProvider());
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidAlgorithmParameterException(e);
                }
            }
        }
        // At this point exactly one generator must be present. Neither and both are errors, so
        // later branches can assume one of them.
        if (keyPairGenerator == null && keyGenerator == null) {
            throw new PrimusProviderException("neither KeyPairGenerator nor KeyGenerator specified");
        }
        if (keyPairGenerator != null && keyGenerator != null) {
            throw new PrimusProviderException("both KeyPairGenerator and KeyGenerator specified");
        }
        if (keyPairGenerator != null) {
            checkProvider(checkJceObject(keyPairGenerator).getProvider());
        } else if (keyGenerator != null) {
            checkProvider(checkJceObject(keyGenerator).getProvider());
        }
        // A size and a parameter spec are mutually exclusive. With neither, the generator keeps
        // its defaults.
        if (algorithmParameterSpec != null && size != null) {
            throw new PrimusProviderException("both AlgorithmParameterSpec and Integer size specified");
        }
        if (algorithmParameterSpec != null) {
            if (keyPairGenerator != null) {
                keyPairGenerator.initialize(algorithmParameterSpec);
            } else if (keyGenerator != null) {
                keyGenerator.init(algorithmParameterSpec);
            }
        } else if (size != null) {
            if (keyPairGenerator != null) {
                // The Integer is unboxed into initialize(int) or init(int), the key size in bits.
                keyPairGenerator.initialize(size);
            } else if (keyGenerator != null) {
                keyGenerator.init(size);
            }
        }
        // A name is preset only when one was supplied. Otherwise any preset name already active on
        // the thread is left as it is.
        if (name != null || password != null) {
            presetName(name, password);
        }
        if (implicitName != null) {
            // support only asking for real ephemerals here
            oldUseRealEphemeralsValue = new Boolean[] {KeyReferenceFactory.useRealEphemerals.getAndSet(true)};
        }
        try {
            // attributes are (rather) global
            LinkedList<PrimusKeyAttributes.AccessAttribute> oldaccess = new LinkedList<PrimusKeyAttributes.AccessAttribute>();
            for (PrimusKeyAttributes.AccessAttribute f : access) {
                // set() returns the previous attribute. addFirst stores these in reverse order, so
                // restoring them in list order undoes the changes last-first. For example, with A
                // then B set, B's old value is restored before A's.
                oldaccess.addFirst(f.set());
            }
            LinkedList<PrimusKeyAttributes.CapabilityAttribute> oldcapability = new LinkedList<PrimusKeyAttributes.CapabilityAttribute>();
            for (PrimusKeyAttributes.CapabilityAttribute f : capability) {
                oldcapability.addFirst(f.set());
            }
            try {
                Integer oldcurrency = null;
                if (currency != null) {
                    oldcurrency = PrimusCryptoCurrencies.getCryptoCurrency();
                    // Currency and access are process-wide settings. Each is swapped in only if
                    // given, and restored in its own finally block, in reverse order of setup.
                    PrimusCryptoCurrencies.setCryptoCurrency(currency.currency);
                }
                try {
                    PrimusAccess oldprimusAccess = null;
                    if (primusAccess != null) {
                        oldprimusAccess = PrimusAccess.getAccess();
                        PrimusAccess.setAccess(primusAccess);
                    }
                    try {
                        if (keyPairGenerator != null) {
                            KeyPair keyPair = keyPairGenerator.generateKeyPair();
                            if (persistNamedPublicKey) {
                                PublicKey pu = keyPair.getPublic();
                                // The public key's own name is used for the certificate, not the
                                // name argument. This also works when no name was given.
                                assert (pu instanceof PrimusKey);
                                try {
                                    persistPublicKey(pu, ((PrimusKey) pu).getName());
                                } catch (KeyStoreException ke) {
                                    // Unlike generateKeyPair, a persistence failure here aborts
                                    // the call with an exception.
                                    throw new PrimusProviderException(ke);
                                }
                            }
                            // An empty String[] still switches on real ephemerals but receives no
                            // name.
                            if (implicitName != null && implicitName.length > 0) {
                                PrivateKey pr = keyPair.getPrivate();
                                assert (pr instanceof PrimusKey);
                                implicitName[0] = ((PrimusKey) pr).getName(); // replace with name of private key
                            }
                            return keyPair;
                        } else if (keyGenerator != null) {
                            Key key = keyGenerator.generateKey();
                            if (implicitName != null && implicitName.length > 0) {
                                assert (key instanceof PrimusKey);
                                implicitName[0] = ((PrimusKey) key).getName(); // replace with name of key
                            }
                            return key;
                        } else {
                            // Not reachable, since the checks above guarantee one generator.
                            return null; // never reached
                        }
                    } finally {
                        if (primusAccess != null) {
                            PrimusAccess.setAccess(oldprimusAccess);
                        }
                    }
                } finally {
                    if (currency != null) {
                        PrimusCryptoCurrencies.setCryptoCurrency(oldcurrency);
                    }
                }
            } finally {
                for (PrimusKeyAttributes.CapabilityAttribute f : oldcapability) {
                    f.set();
                }
                for (PrimusKeyAttributes.AccessAttribute f : oldaccess) {
                    f.set();
                }
            }
        } finally {
            // The name is cleared only if this call preset it, so an outer preset is left
            // untouched.
            if (name != null || password != null) {
                unsetName();
            }
            if (oldUseRealEphemeralsValue != null) {
                // reset old value
                KeyReferenceFactory.useRealEphemerals.getAndSet(oldUseRealEphemeralsValue[0]);
            }
        }
    }

    /**
     * Check that an object is non-null.
     *
     * @param t the object to check
     * @param <T> type of the object to check
     * @return the argument, if non-null
     */
    private static <T> T checkObject(T t) {
        if (t == null) {
            throw new PrimusProviderException("null object");
        }
        return t;
    }

}
