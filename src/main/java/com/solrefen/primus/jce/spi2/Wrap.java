package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusAccess;
import com.solrefen.primus.jce.PrimusApprovalToken;
import com.solrefen.primus.jce.PrimusAuthorization;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.BlsPrivateKeyObject;
import com.solrefen.primus.jce.object.DSAPrivateKeyObject;
import com.solrefen.primus.jce.object.ECPrivateKeyObject;
import com.solrefen.primus.jce.object.EdPrivateKeyObject;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.object.RSAPrivateKeyObject;
import com.solrefen.primus.jce.object.TDEASecretKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.SecretKey;

/**
 * Additional key wrapping methods, allowing various parameter options.
 */
public class Wrap {

    /**
     * Read once, at class initialization, from the property Wrap.tryDsaParameterRetrieval, default
     * true. Changing the property later has no effect on this class.
     */
    private static final boolean tryDsaParameterRetrieval
            = PrimusJceConfiguration.getBooleanProperty("Wrap.tryDsaParameterRetrieval", true);

    /**
     * Allows wrapping with the master keys, using CKM_AES_KEY_WRAP (RFC 3394).
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] aesWrap(SecretKey wrapKey, SecretKey key) {
        // The default IV is an 8-byte zero-filled array.
        return aesWrapCbc(wrapKey, key, new byte[8]);
    }
    /**
     * Allows wrapping with the master keys, using CKM_AES_KEY_WRAP (RFC 3394), with CBC chaining.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] aesWrapCbc(SecretKey wrapKey, SecretKey key, byte[] iv) {
        return aesWrap(wrapKey, key, KeyWrapModes.metAesKeyWrap, iv);
    }
    /**
     * Allows wrapping with the master keys, using CKM_AES_KEY_WRAP_PAD.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] aesWrapPad(SecretKey wrapKey, SecretKey key) {
        // A null IV means no IV part is sent for this mode.
        return aesWrap(wrapKey, key, KeyWrapModes.metAesKeyWrapPad, null);
    }
    /**
     * Allows wrapping with the master keys, using CKM_AES_KEY_WRAP_ECB.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] aesWrapEcb(SecretKey wrapKey, SecretKey key) {
        // A null IV means no IV part is sent for this mode.
        return aesWrap(wrapKey, key, KeyWrapModes.metAesKeyWrapEcb, null);
    }
    private static byte[] aesWrap(SecretKey wrapKey, SecretKey key, int mode, byte[] iv) {
        return wrap(wrapKey, key, mode, iv);
    }

    /**
     * Allows wrapping with the master keys, using CKM_RSA_PKCS.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] rsaWrapPkcs(PublicKey wrapKey, SecretKey key) {
        // PKCS mode with no hash, unlike the OAEP variants below.
        return rsaWrap(wrapKey, key, KeyWrapModes.metRsaPkcsNone);
    }
    /**
     * Allows wrapping with the master keys, using CKM_RSA_PKCS_OAEP, using a 256 bit SHA-2 hash.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] rsaWrapOaep(PublicKey wrapKey, SecretKey key) {
        // The OAEP default hash is SHA-256.
        return rsaWrap(wrapKey, key, KeyWrapModes.metRsaOaep256);
    }
    /**
     * Allows wrapping with the master keys, using CKM_RSA_PKCS_OAEP with a SHA-2 hash of a given size,
     * or a SHA-1 hash if 160 size is given.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @param hashsize the algorithm to use,
     * 160 (SHA-1), 224/256/384/512 (SHA-2),
     * 1/2/3 hash version with its default size,
     * -1/0 default (= 256)
     * @return the wrapped key
     */
    public static byte[] rsaWrapOaep(PublicKey wrapKey, SecretKey key, int hashsize) {
        // hashsize may also be a hash version, which gets that version's default size.
        return rsaWrap(wrapKey, key, hashFromSize(hashsize));
    }
    /**
     * Allows wrapping with the master keys, using CKM_RSA_PKCS_OAEP with a hash of a given version and size.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @param hashversion the version to use,
     * 1 (SHA-1), 2 (SHA-2), 3 (SHA-3),
     * -1/0 default (= 1 for size 160, 2 otherwise)
     * @param hashsize the size to use,
     * 160 (SHA-1), 224/256/384/512 (SHA-2/SHA-3),
     * -1/0 default (= 160 for version 1, 256 otherwise)
     * @return the wrapped key
     */
    public static byte[] rsaWrapOaep(PublicKey wrapKey, SecretKey key, int hashversion, int hashsize) {
        return rsaWrap(wrapKey, key, hash(hashversion, hashsize));
    }
    private static byte[] rsaWrap(PublicKey wrapKey, SecretKey key, int mode) {
        return wrap(wrapKey, key, mode, null);
    }

    private static byte[] wrap(Key wrapKey, SecretKey key, int mode, byte[] iv) {
        // Secret keys use the single type from keyType(key), with no trial over candidates.
        return wrap(wrapKey, key, mode, KeyTypes.keyType(key), iv);
    }

    /**
     * Allows wrapping a Private key with a (public) key wrap key.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @param mode CKM
     * @return the wrapped key
     */
    public static byte[] wrap(final Key wrapKey, final PrivateKey key, final int mode) {
        // Private keys are wrapped by trial: each candidate object type from keyTypes(key) is
        // tried through iterate, and each attempt sends a full WRAP_KEY request. No IV is ever
        // sent on this path.
        return KeyTypes.iterate(
            KeyTypes.keyTypes(key),
            new KeyTypes.KeyTypeIterationCallback<byte[]>() {
                public byte[] call(int type) {
                    return wrap(wrapKey, key, mode, type, null);
                }
            }
        );
    }


    private static byte[] wrap(Key wrapKey, Key key, int mode, int type, byte[] iv) {
        KeyObject wrapKeyObject = KeyObject.ensureKeyObject(wrapKey);
        KeyObject keyObject = KeyObject.ensureKeyObject(key);
        // Each call uses a new session object on the broker for the shared transport.
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
        SessionObject sessionObject = SpiHelper.newsessionObject();
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, mode));
        payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, type));
        // The third argument tells the serializer whether the wrapping key is a public key, as on
        // the RSA wrap path.
        KeyReferenceSerialization.serialize(
            wrapKeyObject.getKeyReference(),
            payload, wrapKey instanceof PublicKey
        );
        KeyReferenceSerialization.serialize(keyObject.getKeyReference(), payload);

        // A given IV is always sent. Without one, only the padded TDEA mode gets an IV, an 8-byte
        // zero-filled block; every other mode sends no IV part.
        if (iv != null) {
            payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
        } else if (mode == KeyWrapModes.metTdeaKeyWrapPad) {
            payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, new byte[8]));
        }

        Request req = new Request(
            sessionObject.intValue(),
            JceCommands.WRAP_KEY,
            payload
        );
        Response r = broker.getResponseForRequest(req, sessionObject);
        // checkStatus runs before the payload is read, so an error status never reaches the lookup
        // below.
        SpiHelper.checkStatus(r);
        byte[] wrapped = r.getPayload().findData(PayloadTypes.WRAPPEDKEY_BYTES);
        // An OK status without a wrapped-key part is an error, so this method never returns null.
        if (wrapped == null) {
            throw new PrimusProviderException("no wrapped data returned");
        }
        return wrapped;
    }

    /**
     * Allows unwrapping with the master keys.
     *
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrap(SecretKey unwrapKey, byte[] wrapped) {
        // Same zero-filled 8-byte IV default as on the wrap side.
        return aesUnwrapCbc(unwrapKey, wrapped, new byte[8]);
    }

    /**
     * Allows unwrapping with the master keys.
     *
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null for AES
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrap(SecretKey unwrapKey, byte[] wrapped, String type) {
        return aesUnwrapCbc(unwrapKey, wrapped, new byte[8], type);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP (RFC 3394 wrapped key format), with CBC chaining.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapCbc(SecretKey unwrapKey, byte[] wrapped, byte[] iv) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap, iv, -1);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP (RFC 3394 wrapped key format), with CBC chaining.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null for AES
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapCbc(SecretKey unwrapKey, byte[] wrapped, byte[] iv, String type) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap, iv, -1, type);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP_PAD (RFC 5649 wrapped key format).
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapPad(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad, null, -1);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP_PAD (RFC 5649 wrapped key format).
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null for AES
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapPad(SecretKey unwrapKey, byte[] wrapped, String type) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad, null, -1, type);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP_ECB.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapEcb, null, -1);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP_ECB.
     *
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null for AES
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, String type) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapEcb, null, -1, type);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP_ECB.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param keysize the size (in bits) of the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, int keysize) {
        // Only the ECB overloads accept a key size. All other AES unwraps pass -1, so no size part
        // is sent.
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapEcb, null, keysize);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_AES_KEY_WRAP_ECB.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param keysize the size (in bits) of the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null for AES
     * @return the unwrapped key
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, int keysize, String type) {
        return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapEcb, null, keysize, type);
    }

    private static SecretKey aesUnwrap(SecretKey unwrapKey, byte[] wrapped, int mode, byte[] iv, int keysize) {
        // Without a type name, the unwrapped key is always AES.
        return (SecretKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.AES, iv, keysize);
    }

    private static SecretKey aesUnwrap(SecretKey unwrapKey, byte[] wrapped, int mode, byte[] iv, int keysize, String type) {
        // A type name overrides AES, but the result is still cast to SecretKey.
        return (SecretKey) unwrap(unwrapKey, wrapped, mode, typeOf(KeyAlgorithmTypes.AES, type), iv, keysize);
    }

    /**
     * A null name keeps the default. A name unknown to getConstant yields -1 and throws, e.g. AES
     * for null, an exception for an unknown name.
     */
    private static int typeOf(int defaulttype, String type) {
        int t = type == null ? defaulttype : KeyAlgorithmTypes.getConstant(type);
        if (t == -1) {
            throw new IllegalArgumentException("bad type " + type + " / " + t);
        }
        return t;
    }

    /**
     * Allows unwrapping with the master keys.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey rsaUnwrapPkcs(PrivateKey unwrapKey, byte[] wrapped) {
        return rsaUnwrap(unwrapKey, wrapped, KeyWrapModes.metRsaPkcsNone);
    }
    /**
     * Allows unwrapping with the master keys, using CKM_RSA_PKCS_OAEP, using a 256 bit SHA-2 hash.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey rsaUnwrapOaep(PrivateKey unwrapKey, byte[] wrapped) {
        return rsaUnwrap(unwrapKey, wrapped, KeyWrapModes.metRsaOaep256);
    }

    /**
     * Allows unwrapping with the master keys, using CKM_RSA_PKCS_OAEP with a SHA-2 hash of a given size,
     * or a SHA-1 hash if 160 size is given.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param hashsize the algorithm to use,
     * 160 (SHA-1), 224/256/384/512 (SHA-2),
     * 1/2/3 hash version with its default size,
     * -1/0 default (= 256)
     * @return the unwrapped key
     */
    public static SecretKey rsaUnwrapOaep(PrivateKey unwrapKey, byte[] wrapped, int hashsize) {
        // hashsize may also be a hash version, which gets that version's default size.
        return rsaUnwrap(unwrapKey, wrapped, hashFromSize(hashsize));
    }

    /**
     * Allows unwrapping with the master keys, using CKM_RSA_PKCS_OAEP with a hash of a given version and size.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param hashversion the version to use,
     * 1 (SHA-1), 2 (SHA-2), 3 (SHA-3),
     * -1/0 default (= 1 for size 160, 2 otherwise)
     * @param hashsize the size to use,
     * 160 (SHA-1), 224/256/384/512 (SHA-2/SHA-3),
     * -1/0 default (= 160 for version 1, 256 otherwise)
     * @return the unwrapped key
     */
    public static SecretKey rsaUnwrapOaep(PrivateKey unwrapKey, byte[] wrapped, int hashversion, int hashsize) {
        return rsaUnwrap(unwrapKey, wrapped, hash(hashversion, hashsize));
    }

    private static SecretKey rsaUnwrap(PrivateKey unwrapKey, byte[] wrapped, int mode) {
        return unwrap(unwrapKey, wrapped, mode);
    }

    private static SecretKey unwrap(Key unwrapKey, byte[] wrapped, int mode) {
        // The RSA unwrap path always requests an AES key type, with no IV and no key size.
        return (SecretKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.AES, null, -1);
    }
    private static Key unwrap(Key unwrapKey, byte[] wrapped, int mode, int type, byte[] iv, int keysize) {
        KeyObject unwrapKeyObject = KeyObject.ensureKeyObject(unwrapKey);
        KeyReference unwrapkeyref = unwrapKeyObject.getKeyReference();
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
        final SessionObject sessionObject = SpiHelper.newsessionObject();
        // The target reference for the unwrapped key is created before the request, so its
        // attributes and serialized form can go into the payload.
        KeyReference keyref = KeyReferenceFactory.newKeyReference(broker);
        int cmd = JceCommands.UNWRAP_KEY;
        // With an authorization, the command becomes EKA_UNWRAP and suppressPayload keeps several
        // parts out of the plain payload: the algorithm type, key attributes, key size, wrapped
        // bytes, target key reference and IV. Only the method, the unwrapping key reference, the
        // protected part and the access part are sent.
        boolean suppressPayload = false;
        PrimusAuthorization authorization = null;
        // Authorizations are looked up only with EKA support. Without it, the plain UNWRAP_KEY
        // command is always used.
        if (Eka.hasEkaSupport) {
            authorization = PrimusSignatureSpi.findOrConsumeAuthorization(unwrapKey);
            authorization = PrimusSignatureSpi.adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings(authorization, unwrapKeyObject);
        }
        if (authorization != null) {
            cmd = JceCommands.EKA_UNWRAP;
            suppressPayload = true;
        }
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, mode));
        if (!suppressPayload) {
            payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, type));
            KeyAttributes2.addAttributesUnwrapCase(
                payload,
                keyref,
                broker.getTransport()
            );
            if (keysize != -1) {
                // keysize is given in bits and sent in bytes, e.g. 256 becomes 32. Integer
                // division truncates, so 129 also becomes 16. A keysize of -1 means no size part
                // is sent.
                payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keysize / 8));
            }
            payload.add(new PayloadPart(PayloadTypes.WRAPPEDKEY_BYTES, wrapped));
        }
        // The unwrapping key's name is serialized here even where the serializer would normally
        // leave names out. The previous flag value is restored in the finally block, so a throw
        // during serialization does not leave the flag switched on for later serializations.
        Boolean o = KeyReferenceSerialization.dontSuppressName.getAndSet(Boolean.TRUE);
        try {
            KeyReferenceSerialization.serialize(unwrapkeyref, payload);
        } finally {
            KeyReferenceSerialization.dontSuppressName.set(o);
        }
        if (authorization != null) {
            // The protected part comes from getUnwrapPayload. It always records the AES algorithm
            // type and carries neither a key size nor an IV, whatever type, keysize and iv were
            // passed to this method.
            byte[] payload2 = getUnwrapPayload(wrapped, keyref);
            // The approval token is bound to OPERATION_SIGN and to the EKA name of the unwrapping
            // key, not to the key being unwrapped.
            Eka.addEkaAuthPayload(payload, authorization, payload2, PrimusApprovalToken.OPERATION_SIGN, unwrapKeyObject.getEkaName());
        }
        if (!suppressPayload) {
            KeyReferenceSerialization.serialize(keyref, payload);
            // Same IV rule as in wrap. It applies only when the plain payload is not suppressed.
            if (iv != null) {
                payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
            } else if (mode == KeyWrapModes.metTdeaKeyWrapPad) {
                payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, new byte[8]));
            }
        }
        PrimusAccess access = null;
        // An access part is added only when unwrap with EKA is supported and getAccess returns
        // non-null.
        if (Eka.hasUnwrapWithEkaSupport) {
            access = PrimusAccess.getAccess();
        }
        if (access != null) {
            Access.serialize(access, payload);
        }
        Request req = new Request(
            sessionObject.intValue(),
            cmd,
            payload
        );
        Response r = broker.getResponseForRequest(req, sessionObject);
        // On EXCESS_FIELDS after an access part was sent, a hint is attached to the exception as
        // cause or suppressed. The original exception is rethrown in every case.
        try {
            SpiHelper.checkStatus(r);
        } catch (SpiException e) {
            if (
                access != null &&
                e.getStatus() == StatusIds.EXCESS_FIELDS
            ) {
                AddSuppressed.addCausingOrSuppressed(e,
                    new PrimusProviderException("hint: unwrap with ska might not be supported by firmware version")
                );
            }
            throw e;
        }
        // The reference created before the request is replaced by one derived from the response.
        // The key object, the ephemeral check and the returned key all use the replaced reference.
        keyref = ExternalKeyReferenceFactory.from(r, keyref);
        ExternalKeyReference.setPersistingIsLicensed(keyref, broker);
        final KeyObject key;
        // DDEA and TDEA share one key object class; EC and ECCKD likewise.
        if (type == KeyAlgorithmTypes.AES) {
            key = new AESSecretKeyObject(keyref);
        } else if (
            type == KeyAlgorithmTypes.TDEA ||
            type == KeyAlgorithmTypes.DDEA
        ) {
            key = new TDEASecretKeyObject(keyref);
        } else if (type == KeyAlgorithmTypes.RSA) {
            key = new RSAPrivateKeyObject(keyref);
        } else if (type == KeyAlgorithmTypes.EC || type == KeyAlgorithmTypes.ECCKD) {
            // we need to retrieve curve params in order to construct the
            // KeyObject
            int[] types = KeyTypes.keyTypesPrivateKey();
            // A negative key type means none is known for the new reference. In that case every
            // private key type from keyTypesPrivateKey is tried in turn, one request per attempt.
            int ttype = new KeyObject(keyref, "EC").getKeyType();
            if (ttype >= 0) {
                // use explicit type info to avoid expensive trial and error
                types = new int[] {ttype};
            }
            // keyref is reassigned after the response, so it is not effectively final and an
            // anonymous class cannot capture it. keyref2 is a final copy taken after that
            // reassignment.
            final KeyReference keyref2 = keyref;
            final ECParameterSpec ecps = KeyTypes.iterate(
                types,
                new KeyTypes.KeyTypeIterationCallback<ECParameterSpec>() {
                    public ECParameterSpec call(int type) {
                        // Curve parameters are fetched for the unwrapped key alone, since no
                        // public key object exists for it yet.
                        return PrimusKeyPairGeneratorSpi.getECParamsForNoPub(keyref2, sessionObject.intValue(), broker, type);
                    }
                }
            );
            key = new ECPrivateKeyObject(keyref, ecps);
        } else if (type == KeyAlgorithmTypes.DSA) {
            // retrieve the DSA params for the KeyObject if enabled
            // by the config flag setting
            DSAParameterSpec dsap;
            // Parameter retrieval is best effort. A PrimusProviderException is logged as a warning
            // and the key is built with null parameters; any other exception propagates. With the
            // flag off, no request is made and the parameters are always null.
            if (tryDsaParameterRetrieval) {
                try {
                    int[] types = KeyTypes.keyTypesPrivateKey();
                    // Same type shortcut as in the EC branch: a known type avoids trying every
                    // private key type.
                    int ttype = new KeyObject(keyref, "DSA").getKeyType();
                    if (ttype >= 0) {
                        // use explicit type info to avoid expensive trial and error
                        types = new int[] {ttype};
                    }
                    final KeyReference keyref2 = keyref;
                    dsap = KeyTypes.iterate(
                        types,
                        new KeyTypes.KeyTypeIterationCallback<DSAParameterSpec>() {
                            public DSAParameterSpec call(int type) {
                                return DSAParametersHelper.fetchDSAParams(
                                    KeyStoreProt
                                        .getObjectResponse0(
                                    keyref2,
                                    JceCommands.EXPORT_DSA_PARAMS,
                                    type,
                                    sessionObject.intValue(),
                                    broker
                                )
                                        .getPayload()
                                );
                            }
                        }
                    );
                } catch (PrimusProviderException e) {
                    Loggers.WARN_LOG.log(
                        "unwrap: while trying to fetch DSA parameters (without public key availability):",
                        e
                    );
                    dsap = null;
                }
            } else {
                dsap = null;
            }
            key = new DSAPrivateKeyObject(keyref, dsap);
        } else if (type == KeyAlgorithmTypes.BLS) {
            key = new BlsPrivateKeyObject(keyref);
        } else if (
            type == KeyAlgorithmTypes.EDDSA ||
            type == KeyAlgorithmTypes.EDDSACKDCARDANO ||
            type == KeyAlgorithmTypes.EDDSACKDSLIP10
        ) {
            key = new EdPrivateKeyObject(keyref);
        } else {
            // Reached for any type with no key object mapping above, including types given by name
            // through typeOf.
            throw new PrimusProviderException("unsupported key type " + KeyAlgorithmTypes.getName(type));
        }
        // Checked only when assertions are enabled.
        assert keyref != null;
        // Ephemeral references get a cleanup hook registered with a keystore over the same
        // transport. Other references are returned without one.
        boolean ephemeral = keyref instanceof EphemeralKeyReference;
        if (ephemeral) {
            PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(broker.getTransport());
            EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(
                    broker.getTransport().getTransportConfiguration(),
                    key, keystore
            );
        }
        return key;
    }

    /**
     * Get the unwrap payload to be protected with Eka.
     * @param wrapped wrapped key
     * @param keyName unwrapping key name
     * @param keyPassword unwrapping key password
     * @return payload to protect
     */
    public static byte[] getUnwrapPayload(byte[] wrapped, String keyName, char[] keyPassword) {
        // The alias name is checked by the keystore's rejection rule before any reference is built
        // from it.
        PrimusKeyStoreSpi.checkRejectAliases(keyName);
        return getUnwrapPayload(wrapped, new PlainNamedKeyReference(keyName, keyPassword));
    }

    /**
     * Get unwrap payload to be protected with Eka.
     * @param wrapped wrapped byte sequence
     * @param keyReference unwrapping key
     * @return payload to protect
     */
    public static byte[] getUnwrapPayload(byte[] wrapped, KeyReference keyReference) {
        // The protected payload carries the AES type, the unwrap-case attributes, the wrapped
        // bytes and the key reference. Unlike the plain payload, it uses the attribute variant
        // without a transport argument.
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES));
        KeyAttributes2.addAttributesUnwrapCase(
            payload,
            keyReference
        );
        payload.add(new PayloadPart(PayloadTypes.WRAPPEDKEY_BYTES, wrapped));
        KeyReferenceSerialization.serialize(keyReference, payload);
        // The parts are serialized to bytes and given a length header before protection.
        return Access.lengthheader(Access.serialize(payload));
    }

    private static int hashFromSize(int hashsize) {
        return hash(hashsize);
    }

    /**
     * The single argument may be a version or a size. Examples: 160 gives (1,160), the SHA-1 mode;
     * 384 gives (2,384), the SHA-2 384 mode; 3 gives (3,-1), resolving to SHA-3 256; 0 or -1 gives
     * version 2, size 256. Any other value throws.
     */
    private static int hash(int hashsizeorversion) {
        switch (hashsizeorversion) {
            case -1:
            case 0:
                return hash(hashsizeorversion, hashsizeorversion);
            case 1:
            case 2:
            case 3:
                return hash(hashsizeorversion, -1);
            case 160:
                return hash(1, hashsizeorversion);
            case 224:
            case 256:
            case 384:
            case 512:
                return hash(2, hashsizeorversion);
            default:
                throw new IllegalArgumentException("" + hashsizeorversion + " is not a good hash size or version");
        }
    }

    /**
     * A version of -1 or 0 is first resolved from the size, 160 giving 1 and anything else 2. The
     * inner switch has no return, so execution falls through into the valid-version case and
     * breaks. Versions outside -1..3 throw.
     */
    private static int hash(int hashversion, int hashsize) {
        switch (hashversion) {
            case -1:
            case 0:
                switch (hashsize) {
                    case 160:
                        hashversion = 1;
                        break;
                    default:
                        hashversion = 2;
                        break;
                }
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw new IllegalArgumentException("" + hashversion + " is not a good hash version");
        }
        // Only -1 and 0 are replaced: version 1 gets 160, any other version gets 256. Other sizes
        // pass through unchanged and are checked by the next switch.
        switch (hashsize) {
            case -1:
            case 0:
                switch (hashversion) {
                    case 1:
                        hashsize = 160;
                        break;
                    default:
                        hashsize = 256;
                        break;
                }
        }
        // For 224 to 512, only version 3 selects the SHA-3 mode; any other version selects the
        // SHA-2 mode. Sizes other than 160, 224, 256, 384 and 512 throw.
        switch (hashsize) {
            case 160:
                return KeyWrapModes.metRsaSha1Oaep160;
            case 224:
                switch (hashversion) {
                    case 3:
                        return KeyWrapModes.metRsaSha3Oaep224;
                    default:
                        return KeyWrapModes.metRsaOaep224;
                }
            case 256:
                switch (hashversion) {
                    case 3:
                        return KeyWrapModes.metRsaSha3Oaep256;
                    default:
                        return KeyWrapModes.metRsaOaep256;
                }
            case 384:
                switch (hashversion) {
                    case 3:
                        return KeyWrapModes.metRsaSha3Oaep384;
                    default:
                        return KeyWrapModes.metRsaOaep384;
                }
            case 512:
                switch (hashversion) {
                    case 3:
                        return KeyWrapModes.metRsaSha3Oaep512;
                    default:
                        return KeyWrapModes.metRsaOaep512;
                }
            default:
                throw new IllegalArgumentException("" + hashsize + " is not a good hash size");
        }
    }

    /**
     * Wrap an RSA key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped rsa key
     */
    public static byte[] aesWrapRsa(SecretKey wrapKey, RSAPrivateKey key) {
        return aesWrapRsa(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap an RSA key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped rsa key
     */
    public static byte[] aesWrapPadRsa(SecretKey wrapKey, RSAPrivateKey key) {
        return aesWrapRsa(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapRsa(SecretKey wrapKey, RSAPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap an RSA key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped rsa key
     */
    public static RSAPrivateKey aesUnwrapRsa(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapRsa(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap an RSA key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped rsa key
     */
    public static RSAPrivateKey aesUnwrapPadRsa(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapRsa(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static RSAPrivateKey aesUnwrapRsa(SecretKey unwrapKey, byte[] wrapped, int mode) {
        return (RSAPrivateKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.RSA, null, -1);
    }

    /**
     * Wrap an EC key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped ec key
     */
    public static byte[] aesWrapEc(SecretKey wrapKey, ECPrivateKey key) {
        return aesWrapEc(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap an EC key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped ec key
     */
    public static byte[] aesWrapPadEc(SecretKey wrapKey, ECPrivateKey key) {
        return aesWrapEc(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapEc(SecretKey wrapKey, ECPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap an EC key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped ec key
     */
    public static ECPrivateKey aesUnwrapEc(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEc(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap an EC key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped ec key
     */
    public static ECPrivateKey aesUnwrapPadEc(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEc(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static ECPrivateKey aesUnwrapEc(SecretKey unwrapKey, byte[] wrapped, int mode) {
        return (ECPrivateKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.EC, null, -1);
    }

    /**
     * Wrap an ECCKD key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped ecckd key
     */
    public static byte[] aesWrapEcCkd(SecretKey wrapKey, ECPrivateKey key) {
        return aesWrapEcCkd(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap an ECCKD key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped ecckd key
     */
    public static byte[] aesWrapPadEcCkd(SecretKey wrapKey, ECPrivateKey key) {
        return aesWrapEcCkd(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapEcCkd(SecretKey wrapKey, ECPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap an ECCKD key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped ecckd key
     */
    public static ECPrivateKey aesUnwrapEcCkd(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEcCkd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap an ECCKD key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped ecckd key
     */
    public static ECPrivateKey aesUnwrapPadEcCkd(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEcCkd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static ECPrivateKey aesUnwrapEcCkd(SecretKey unwrapKey, byte[] wrapped, int mode) {
        return (ECPrivateKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.ECCKD, null, -1);
    }

    /**
     * Wrap an DSA key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped dsa key
     */
    public static byte[] aesWrapDsa(SecretKey wrapKey, DSAPrivateKey key) {
        return aesWrapDsa(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap an DSA key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped dsa key
     */
    public static byte[] aesWrapPadDsa(SecretKey wrapKey, DSAPrivateKey key) {
        return aesWrapDsa(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapDsa(SecretKey wrapKey, DSAPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap an DSA key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped dsa key
     */
    public static DSAPrivateKey aesUnwrapDsa(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapDsa(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap an DSA key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped dsa key
     */
    public static DSAPrivateKey aesUnwrapPadDsa(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapDsa(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static DSAPrivateKey aesUnwrapDsa(SecretKey unwrapKey, byte[] wrapped, int mode) {
        return (DSAPrivateKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.DSA, null, -1);
    }

    /**
     * Wrap a BLS key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped bls key
     */
    public static byte[] aesWrapBls(SecretKey wrapKey, PrimusSpecs.BlsPrivateKey key) {
        return aesWrapBls(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap a BLS key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped bls key
     */
    public static byte[] aesWrapPadBls(SecretKey wrapKey, PrimusSpecs.BlsPrivateKey key) {
        return aesWrapBls(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapBls(SecretKey wrapKey, PrimusSpecs.BlsPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap a BLS key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped bls key
     */
    public static PrimusSpecs.BlsPrivateKey aesUnwrapBls(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapBls(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap a BLS key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped bls key
     */
    public static PrimusSpecs.BlsPrivateKey aesUnwrapPadBls(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapBls(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static PrimusSpecs.BlsPrivateKey aesUnwrapBls(SecretKey unwrapKey, byte[] wrapped, int mode) {
        return (PrimusSpecs.BlsPrivateKey) unwrap(unwrapKey, wrapped, mode, KeyAlgorithmTypes.BLS, null, -1);
    }

    /**
     * Wrap a key with triple-DES, with CBC chaining and a zero IV.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] tdeaWrap(SecretKey wrapKey, SecretKey key) {
        // The default IV is an 8-byte zero-filled array.
        return tdeaWrapCbc(wrapKey, key, new byte[8]);
    }

    /**
     * Wrap a key with triple-DES, with CBC chaining.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] tdeaWrapCbc(SecretKey wrapKey, SecretKey key, byte[] iv) {
        return wrap(wrapKey, key, KeyWrapModes.metTdeaKeyWrap, iv);
    }

    /**
     * Wrap a key with padded triple-DES key wrapping.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] tdeaWrapPad(SecretKey wrapKey, SecretKey key) {
        // With a null IV, wrap adds the 8-byte zero-filled IV for this padded mode.
        return wrap(wrapKey, key, KeyWrapModes.metTdeaKeyWrapPad, null);
    }

    /**
     * Wrap a key using CKM_DES3_ECB.
     * @param wrapKey the key to use for wrapping
     * @param key the key to be wrapped
     * @return the wrapped key
     */
    public static byte[] tdeaWrapEcb(SecretKey wrapKey, SecretKey key) {
        return wrap(wrapKey, key, KeyWrapModes.metTdeaKeyWrapEcb, null);
    }

    /**
     * Unwrap a DES3 key with CBC chaining and a zero IV.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrap(SecretKey unwrapKey, byte[] wrapped) {
        return tdeaUnwrapCbc(unwrapKey, wrapped, new byte[8]);
    }

    /**
     * Unwrap a DES3 key with CBC chaining and a zero IV.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null to guess it from the wrapped length
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrap(SecretKey unwrapKey, byte[] wrapped, String type) {
        return tdeaUnwrapCbc(unwrapKey, wrapped, new byte[8], type);
    }

    /**
     * Unwrap a DES3 key using CKM_DES3_CBC.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrapCbc(SecretKey unwrapKey, byte[] wrapped, byte[] iv) {
        // Guess the key type from the wrapped length:
        // 16 bytes is a double-length key, anything else is taken as triple-length.
        int type = (wrapped != null && wrapped.length == 16) ? KeyAlgorithmTypes.DDEA : KeyAlgorithmTypes.TDEA;
        return (SecretKey) unwrap(unwrapKey, wrapped, KeyWrapModes.metTdeaKeyWrap, type, iv, -1);
    }

    /**
     * Unwrap a DES3 key using CKM_DES3_CBC.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null to guess it from the wrapped length
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrapCbc(SecretKey unwrapKey, byte[] wrapped, byte[] iv, String type) {
        // Guess the key type from the wrapped length:
        // 16 bytes is a double-length key, anything else is taken as triple-length.
        int type_ = (wrapped != null && wrapped.length == 16) ? KeyAlgorithmTypes.DDEA : KeyAlgorithmTypes.TDEA;
        // An explicit type name overrides the length guess. An unknown name throws before any
        // request is sent.
        return (SecretKey) unwrap(unwrapKey, wrapped, KeyWrapModes.metTdeaKeyWrap, typeOf(type_, type), iv, -1);
    }

    /**
     * Unwrap a DES3 key with padded triple-DES key unwrapping.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrapPad(SecretKey unwrapKey, byte[] wrapped) {
        // Guess the key type from the wrapped length: 24 bytes is a padded double-length key.
        int type = (wrapped != null && wrapped.length == 24) ? KeyAlgorithmTypes.DDEA : KeyAlgorithmTypes.TDEA;
        // Padding adds a block, so 24 bytes is taken as a double-length key and any other length
        // as triple-length.
        return (SecretKey) unwrap(unwrapKey, wrapped, KeyWrapModes.metTdeaKeyWrapPad, type, null, -1);
    }
    /**
     * Unwrap a DES3 key with padded triple-DES key unwrapping.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null to guess it from the wrapped length
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrapPad(SecretKey unwrapKey, byte[] wrapped, String type) {
        // Guess the key type from the wrapped length: 24 bytes is a padded double-length key.
        int type_ = (wrapped != null && wrapped.length == 24) ? KeyAlgorithmTypes.DDEA : KeyAlgorithmTypes.TDEA;
        // An explicit type name overrides the padded-length guess.
        return (SecretKey) unwrap(unwrapKey, wrapped, KeyWrapModes.metTdeaKeyWrapPad, typeOf(type_, type), null, -1);
    }
    /**
     * Unwrap a DES3 key using CKM_DES3_ECB.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrapEcb(SecretKey unwrapKey, byte[] wrapped) {
        // Guess the key type from the wrapped length: 16 bytes is a double-length key.
        int type = (wrapped != null && wrapped.length == 16) ? KeyAlgorithmTypes.DDEA : KeyAlgorithmTypes.TDEA;
        return (SecretKey) unwrap(unwrapKey, wrapped, KeyWrapModes.metTdeaKeyWrapEcb, type, null, -1);
    }
    /**
     * Unwrap a DES3 key using CKM_DES3_ECB.
     * @param unwrapKey the key to use for unwrapping
     * @param wrapped the key to be unwrapped
     * @param type key algorithm type name of the unwrapped key, or null to guess it from the wrapped length
     * @return the unwrapped key
     */
    public static SecretKey tdeaUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, String type) {
        // Guess the key type from the wrapped length: 16 bytes is a double-length key.
        int type_ = (wrapped != null && wrapped.length == 16) ? KeyAlgorithmTypes.DDEA : KeyAlgorithmTypes.TDEA;
        // An explicit type name overrides the length guess.
        return (SecretKey) unwrap(unwrapKey, wrapped, KeyWrapModes.metTdeaKeyWrapEcb, typeOf(type_, type), null, -1);
    }

    // The next section is Edwards curve specific.

    /**
     * Wrap a EdDSA key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped edddsa key
     */
    public static byte[] aesWrapEd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key) {
        return aesWrapEd(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap a EdDSA key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped edddsa key
     */
    public static byte[] aesWrapPadEd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key) {
        return aesWrapEd(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapEd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap a EdDSA key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped edddsa key
     */
    public static PrimusSpecs.EdPrivateKey aesUnwrapEd(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap a EdDSA key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped edddsa key
     */
    public static PrimusSpecs.EdPrivateKey aesUnwrapPadEd(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static PrimusSpecs.EdPrivateKey aesUnwrapEd(SecretKey unwrapKey, byte[] wrapped, int mode) {
        return (PrimusSpecs.EdPrivateKey) unwrap(
            unwrapKey, wrapped, mode,
            KeyAlgorithmTypes.EDDSA,
            null, -1
        );
    }

    // The next section is Edwards curve CKD specific.

    /**
     * Wrap a EdDSACKD key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped eddsackd key
     */
    public static byte[] aesWrapEdCkd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key) {
        return aesWrapEdCkd(wrapKey, key, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Wrap a EdDSACKD key.
     * @param wrapKey wrapping key
     * @param key key
     * @return wrapped eddsackd key
     */
    public static byte[] aesWrapPadEdCkd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key) {
        // aesWrapEd and aesWrapEdCkd both forward to the same wrap call, so this path behaves the
        // same as aesWrapEdCkd for now.
        return aesWrapEd(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
    }

    private static byte[] aesWrapEdCkd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key, int mode) {
        return wrap(wrapKey, key, mode);
    }

    /**
     * Unwrap a EdDSACKD key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped eddsackd key
     */
    public static PrimusSpecs.EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEdCkd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
    }

    /**
     * Unwrap a EdDSACKD key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @return unwrapped eddsackd key
     */
    public static PrimusSpecs.EdPrivateKey aesUnwrapPadEdCkd(SecretKey unwrapKey, byte[] wrapped) {
        return aesUnwrapEdCkd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
    }

    private static PrimusSpecs.EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped, int mode) {
        // Without a subtype, the unwrapped key is always typed as the Cardano variant.
        return (PrimusSpecs.EdPrivateKey) unwrap(
            unwrapKey, wrapped, mode,
            KeyAlgorithmTypes.EDDSACKDCARDANO,
            null, -1
        );
    }

    /**
     * Unwrap a EdDSACKD key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @param edCkdSubType cardano (default), slip10
     * @return unwrapped eddsackd key
     */
    public static PrimusSpecs.EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped, String edCkdSubType) {
        return aesUnwrapEdCkd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap, edCkdSubType);
    }

    /**
     * Unwrap a EdDSACKD key.
     * @param unwrapKey unwrapping key
     * @param wrapped key
     * @param edCkdSubType cardano (default), slip10
     * @return unwrapped eddsackd key
     */
    public static PrimusSpecs.EdPrivateKey aesUnwrapPadEdCkd(SecretKey unwrapKey, byte[] wrapped, String edCkdSubType) {
        return aesUnwrapEdCkd(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad, edCkdSubType);
    }

    private static PrimusSpecs.EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped, int mode, String edCkdSubType) {
        int edckdsubtype = KeyAlgorithmTypes.EDDSACKDCARDANO;
        // The empty branch is deliberate: null and "cardano" keep the Cardano default. The
        // comparison is case-sensitive, so any other spelling throws.
        if (edCkdSubType == null || edCkdSubType.equals("cardano")) {
        } else if (edCkdSubType.equals("slip10")) {
            edckdsubtype = KeyAlgorithmTypes.EDDSACKDSLIP10;
        } else {
            throw new IllegalArgumentException("unsupported ED CKD subtype " + edCkdSubType + " (supported are cardano and slip10)");
        }
        return aesUnwrapEdCkd(unwrapKey, wrapped, mode, edckdsubtype);
    }

    private static PrimusSpecs.EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped, int mode, int edckdsubtype) {
        return (PrimusSpecs.EdPrivateKey) unwrap(
            unwrapKey, wrapped, mode,
            edckdsubtype,
            null, -1
        );
    }

}
