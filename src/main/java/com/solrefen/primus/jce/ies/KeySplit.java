package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.SecretKeyObject;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.HsmMethods2;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import javax.crypto.SecretKey;

/**
 * Static implementation of splitting off a portion of a key into another single key.
 *
 * <p><em>HSM power user function:</em></p>
 *
 * This function splits off a partial key from a secret key in the HSM. The result
 * is always a secret key.
 *
 */
@SuppressWarnings("boxing")
public class KeySplit {

    /**
     * Splits off a partial key.
     *
     * @param key is the base key.
     *
     * @param byteOffset is the byte offset of portion.
     *
     * @param byteLength is the splitting length of portion.
     *
     * @param keyAlgorithm is the algorithm identifier (e.g. "AES") to create the secret
     *   key.
     *
     * @return a new SecretKey with keyAlgorithm.
     */
    @SuppressWarnings("null")
    public static SecretKey splitKey(final SecretKey key, final int byteOffset, final int byteLength, final String keyAlgorithm) {

        // A byteLength of zero is not rejected here.
        if (key == null) throw new IllegalArgumentException("null key");
        if (byteOffset < 0) throw new IllegalArgumentException("negative offset");
        if (byteLength < 0) throw new IllegalArgumentException("negative length");

        int keyType;
        // A null algorithm, or a name for which getConstant returns -1, is sent as UNSPECIFIED.
        // The SecretKeyObject still gets the name exactly as passed.
        if (keyAlgorithm == null) {
            keyType = KeyAlgorithmTypes.UNSPECIFIED;
        } else {
            final int constant = KeyAlgorithmTypes.getConstant(keyAlgorithm);
            if (constant == -1) keyType = KeyAlgorithmTypes.UNSPECIFIED;
            else keyType = constant;
        }

        final Transport transport = SharedTransport.getSharedTransport();
        final RequestBroker broker = RequestBroker.getBroker(transport);
        final SessionObject session = SpiHelper.newsessionObject();

        // This is the base key the portion is taken from; it must be convertible by
        // ensureKeyObject.
        final KeyReference keyref = KeyObject.ensureKeyObject(key).getKeyReference();

        // The reference for the result key is created before the request, because the attributes
        // in [4] and the serialization in [X] both refer to it.
        KeyReference keyref2 = KeyReferenceFactory.newKeyReference(broker);
        assert keyref2 != null;

        final Payload payload = new Payload();

        // [1] byte size of the split-off key
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, byteLength));

        // [2] key type of the created key, e.g. "AES"
        payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, keyType));

        // [3] mechanism to use: key split
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, HsmMethods2.metKeySplit));

        // [4] common key attributes of the result key
        KeyAttributes2.addAttributes(payload, keyref2, transport);

        // [5] byte offset of the portion
        payload.add(new PayloadPart(PayloadTypes.EC_SHARED_DATA, byteOffset));

        // [6] the base key to split from
        KeyReferenceSerialization.serialize(keyref, payload);

        // [X] result secret key
        KeyReferenceSerialization.serialize(keyref2, payload);


        // The split is sent as a symmetric derive-key command within the new session.
        final Request req = new Request(session.intValue(), JceCommands.SYMMETRIC_DERIVE_KEY, payload);
        final Response r = broker.getResponseForRequest(req);

        assert r!=null;

        try {
            SpiHelper.checkStatus(r);
        } catch (SpiException e) {
            // Only for KEY_FUNCTION_NOT_PERMITTED is the copyable flag of the base key looked up,
            // to enrich the error.
            if (e.getStatus() == Pkcs11StatusIds.KEY_FUNCTION_NOT_PERMITTED) {
                Boolean baseKeyCopyableFlag = null; // i.e. unknown
                try {
                    // If this lookup fails, the flag stays null and no hint is added.
                    baseKeyCopyableFlag = KeyAttributes.getKeyAccessFlag(keyref/*base key*/, KeyAttributes.ACCESS_COPYABLE);
                }
                catch (final SpiException f) {
                    // does not matter!
                }
                // A hint is attached only when the flag is known and false. The original exception
                // is always rethrown afterwards.
                if (baseKeyCopyableFlag != null) if (!baseKeyCopyableFlag) {
                    final PrimusProviderException hint = new PrimusProviderException("[hint] key split: base key should have had copyable flag set");
                    AddSuppressed.addCausingOrSuppressed(e, hint);
                }
            }
            throw e;
        }

        // The result reference is rebuilt from the response, replacing the placeholder sent in the
        // request.
        keyref2 = ExternalKeyReferenceFactory.from(r, keyref2);
        ExternalKeyReference.setPersistingIsLicensed(keyref2, broker);

        final SecretKeyObject sko = new SecretKeyObject(keyref2, keyAlgorithm);

        // A split from an ephemeral base key is registered for ephemeral cleanup, using a keystore
        // on the same transport.
        boolean ephemeral = keyref instanceof EphemeralKeyReference;

        if(ephemeral) {
            PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(transport);
            if(keystore != null) EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(transport.getTransportConfiguration(), sko, keystore);
        }

        return sko;
    }

}
