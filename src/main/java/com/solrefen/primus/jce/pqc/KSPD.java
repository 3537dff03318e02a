/*
 * Moves post-quantum keys (the Dilithium, Kyber, SPHINCS+, LMS and XMSS families) between JCE key
 * objects and a device reached through a RequestBroker. Every method works by packing PayloadParts
 * into a Payload, sending it under a JceCommands code and turning the Response back into a Key or
 * a KeyReference. Private-key export and every private and pair import go through the shared
 * KeyStoreProt. Public-key import builds and sends its own Request, and public-key export goes
 * through PrimusKeyPairGeneratorSpi. All imports end the same way: the reference is rebuilt from
 * the response with ExternalKeyReferenceFactory.from, then passed to
 * ExternalKeyReference.setPersistingIsLicensed along with the broker.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spec.DilithiumPrivateKeyImpl;
import com.solrefen.primus.jce.spec.DilithiumPublicKeyImpl;
import com.solrefen.primus.jce.spec.KyberPrivateKeyImpl;
import com.solrefen.primus.jce.spec.KyberPublicKeyImpl;
import com.solrefen.primus.jce.spec.LmsPrivateKeyImpl;
import com.solrefen.primus.jce.spec.LmsPublicKeyImpl;
import com.solrefen.primus.jce.spec.SphincsPlusPrivateKeyImpl;
import com.solrefen.primus.jce.spec.SphincsPlusPublicKeyImpl;
import com.solrefen.primus.jce.spec.XmssPrivateKeyImpl;
import com.solrefen.primus.jce.spec.XmssPublicKeyImpl;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.spi2.KeyStoreProt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Each algorithm family has the same set of operations: private export, public import, private
 * import, pair import and public export. A change to one family's payload layout usually has to be
 * repeated in the other four.
 */
public class KSPD {

    /**
     * Shared helper for the private-key paths; getObjectResponse and importCommon below are thin
     * delegates to it.
     */
    private final KeyStoreProt keyStoreProt;
    private final RequestBroker broker;
    /**
     * Drawn once per instance from the global HsmTransactionNumber counter. Every Request built in
     * this class and every public-key export call passes this same number, so all of one
     * instance's traffic shares one session value.
     */
    private final int session = HsmTransactionNumber.INSTANCE.next();

    /**
     * The store helper must not be null, but the assert after the assignment only fires when
     * assertions are enabled. The broker is stored without any check.
     */
    public KSPD(KeyStoreProt keyStoreProt, RequestBroker broker) {
        this.keyStoreProt = keyStoreProt;
        assert keyStoreProt != null;
        this.broker = broker;
    }

    /**
     * Sends an export-style command for the given reference and returns the raw response; used by
     * the five private-key exports.
     */
    private Response getObjectResponse(final KeyReference keyReference, final int type) {
        return keyStoreProt.getObjectResponse(keyReference, type);
    }

    /**
     * Sends an already built import payload under the given command code; used by every private
     * and pair import, which then rebuild the reference from the response.
     */
    private Response importCommon(Payload payload, int cmd, KeyReference keyReference) {
        return keyStoreProt.importCommon(payload, cmd, keyReference);
    }

    /**
     * Static pass-through so the public-import methods can run the store's public-import check
     * just before sending.
     */
    private static void checkNoPublicKeyImport() {
        KeyStoreProt.checkNoPublicKeyImport();
    }



    /**
     * Exports a Dilithium private key. A key the device reports as not found yields null instead
     * of an exception, so callers must handle a null return; alg is not read.
     */
    public Key exportDilPrivateKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {
        Payload payload;
        try {
            // The call sits inside the try so that an SpiException carrying a not-found status can
            // be turned into a null result.
            payload = getObjectResponse(keyReference, JceCommands.EXPORT_DILITHIUM_PRIVATE_KEY).getPayload();
            assert payload != null;
        } catch (SpiException ex) {
            if (SpiHelper.isStatusNotFound(ex)) {
                return null;
            } else {
                throw ex;
            }
        }
        // Both stay null unless a matching part arrives. The OID is optional, but a response with
        // no KEYDATA_BYTES part still reaches the constructor with a null key.
        byte[] key = null;
        byte[] oid = null;
        // Parts of other types are ignored. If a type repeats, the later part overwrites the
        // earlier one, so for parts [KEYDATA_BYTES a, PQC_OID o, KEYDATA_BYTES b] the key is built
        // from b with OID o.
        for (PayloadPart pp : payload.getParts()) {
            int type = pp.getType();
            if (type == PayloadTypes.KEYDATA_BYTES) {
                key = pp.getData();
            } else if (type == PayloadTypes.PQC_OID) {
                oid = pp.getData();
            }
        }

        // The OID is applied only when the device sent one; otherwise the key keeps whatever OID
        // its constructor gives it.
        DilithiumPrivateKeyImpl k = new DilithiumPrivateKeyImpl(key);
        if (oid != null) {
            k.setOid(oid);
        }
        return k;
    }


    /**
     * Same flow as the Dilithium export, using the Kyber export command and key class: null on
     * not-found, the last KEYDATA_BYTES and PQC_OID parts win, and the OID is set only if present.
     */
    public Key exportKybPrivateKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {
        Payload payload;
        try {
            payload = getObjectResponse(keyReference, JceCommands.EXPORT_KYBER_PRIVATE_KEY).getPayload();
            assert payload != null;
        } catch (SpiException ex) {
            if (SpiHelper.isStatusNotFound(ex)) {
                return null;
            } else {
                throw ex;
            }
        }
        byte[] key = null;
        byte[] oid = null;
        for (PayloadPart pp : payload.getParts()) {
            int type = pp.getType();
            if (type == PayloadTypes.KEYDATA_BYTES) {
                key = pp.getData();
            } else if (type == PayloadTypes.PQC_OID) {
                oid = pp.getData();
            }
        }

        KyberPrivateKeyImpl k = new KyberPrivateKeyImpl(key);
        if (oid != null) {
            k.setOid(oid);
        }
        return k;
    }

    /**
     * Same flow as the Dilithium export, using the SPHINCS+ export command and key class.
     */
    public Key exportSphPrivateKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {
        Payload payload;
        try {
            payload = getObjectResponse(keyReference, JceCommands.EXPORT_SPHINCS_PLUS_PRIVATE_KEY).getPayload();
            assert payload != null;
        } catch (SpiException ex) {
            if (SpiHelper.isStatusNotFound(ex)) {
                return null;
            } else {
                throw ex;
            }
        }
        byte[] key = null;
        byte[] oid = null;
        for (PayloadPart pp : payload.getParts()) {
            int type = pp.getType();
            if (type == PayloadTypes.KEYDATA_BYTES) {
                key = pp.getData();
            } else if (type == PayloadTypes.PQC_OID) {
                oid = pp.getData();
            }
        }

        SphincsPlusPrivateKeyImpl k = new SphincsPlusPrivateKeyImpl(key);
        if (oid != null) {
            k.setOid(oid);
        }
        return k;
    }

    /**
     * Same flow as the Dilithium export, using the LMS export command and key class. LMS keys also
     * pick up a PQC_OID part when the response carries one.
     */
    public Key exportLmsPrivateKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {


        Payload payload;
        try {
            payload = getObjectResponse(keyReference, JceCommands.EXPORT_LMS_PRIVATE_KEY).getPayload();
            assert payload != null;
        } catch (SpiException ex) {
            if (SpiHelper.isStatusNotFound(ex)) {
                return null;
            } else {
                throw ex;
            }
        }
        byte[] key = null;
        byte[] oid = null;
        for (PayloadPart pp : payload.getParts()) {
            int type = pp.getType();
            if (type == PayloadTypes.KEYDATA_BYTES) {
                key = pp.getData();
            } else if (type == PayloadTypes.PQC_OID) {
                oid = pp.getData();
            }
        }

        LmsPrivateKeyImpl k = new LmsPrivateKeyImpl(key);
        if (oid != null) {
            k.setOid(oid);
        }
        return k;
    }

    /**
     * Same flow as the Dilithium export, using the XMSS export command and key class.
     */
    public Key exportXmssPrivateKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {
        Payload payload;
        try {
            payload = getObjectResponse(keyReference, JceCommands.EXPORT_XMSS_PRIVATE_KEY).getPayload();
            assert payload != null;
        } catch (SpiException ex) {
            if (SpiHelper.isStatusNotFound(ex)) {
                return null;
            } else {
                throw ex;
            }
        }
        byte[] key = null;
        byte[] oid = null;
        for (PayloadPart pp : payload.getParts()) {
            int type = pp.getType();
            if (type == PayloadTypes.KEYDATA_BYTES) {
                key = pp.getData();
            } else if (type == PayloadTypes.PQC_OID) {
                oid = pp.getData();
            }
        }

        XmssPrivateKeyImpl k = new XmssPrivateKeyImpl(key);
        if (oid != null) {
            k.setOid(oid);
        }
        return k;
    }

    // public refs



    public KeyReference keyImportDilPublic(String alias, PrimusSpecs.DilithiumPublicKey key, String keyAlg, char[] password) throws InvalidKeyException {
        // The alias is screened by checkRejectAliases before it and the password are wrapped in a
        // PlainNamedKeyReference. A rejected alias therefore stops the import before any payload
        // is built.
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportDilPublic(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }


    /**
     * Only DilithiumPublicKeyImpl is accepted, because the method needs its encoding, OID and
     * mode. Any other implementation of the spec interface fails with InvalidKeyException naming
     * both classes.
     */
    public KeyReference keyImportDilPublic(KeyReference keyReference, PrimusSpecs.DilithiumPublicKey key, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        if (!(key instanceof DilithiumPublicKeyImpl)) {
            throw new InvalidKeyException("not a " + DilithiumPublicKeyImpl.class.getName()
                    + " key, but " + key.getClass().getName());
        }

        DilithiumPublicKeyImpl bkey = (DilithiumPublicKeyImpl) key;
        byte[] data = bkey.getEncoded();
        if (data == null) {
            throw new InvalidKeyException("no data in key");
        }
        // The encoding is read as a DER structure and the element at index 1 is taken as a BIT
        // STRING; in a SubjectPublicKeyInfo layout that is the subjectPublicKey, after the
        // AlgorithmIdentifier at index 0.
        data = DERObject.valueOf(data).getNested(1).getBitstring();
        // When this setting is on, the bit string's content is itself parsed as DER and its inner
        // data bytes are taken. This strips one more wrapper around the raw public key.
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            data = DERObject.valueOf(data).getData();
        }
        // The OID is re-encoded through OidEnc.derOfOid here even if a mode is present, in which
        // case it is not sent.
        byte[] oid = bkey.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        // A key with a mode is described to the device by a PQC_MODE part placed first in the
        // payload. The mode string is converted by DilithiumModeParameterSpec, whose dilmod value
        // becomes the part's data.
        String keyMode = bkey.getMode();
        if (keyMode != null) {
            DilithiumModeParameterSpec p = new DilithiumModeParameterSpec(keyMode);
            payload.add(new PayloadPart(PayloadTypes.PQC_MODE, p.dilmod));
        }


        // Public imports add the access-attribute variant; private and pair imports use
        // KeyAttributes2.addAttributes instead.
        KeyAttributes2.addAccessAttributesPublic(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));
        // Mode and OID are alternatives: a PQC_OID part follows the key data only when the key has
        // no mode. For example, a key with mode set sends [PQC_MODE, attributes, KEYDATA_BYTES,
        // reference]; one without sends [attributes, KEYDATA_BYTES, PQC_OID, reference].
        if (keyMode == null) {
            payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
        }
        // The reference goes in last, in its public form, after all key material.
        KeyReferenceSerialization.serializePublic(keyReference, payload);
        // The check runs after the payload is complete but before anything is handed to the
        // broker. A refusal here means no request is sent.
        checkNoPublicKeyImport();

        // Unlike the private paths, public imports build and send the request themselves, tagged
        // with this instance's session number.
        Request req = new Request(session, JceCommands.IMPORT_DILITHIUM_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        // The status is checked through SpiHelper.checkStatus, with the reference passed as
        // context, before the reference is rebuilt from the response.
        SpiHelper.checkStatus(r, new Object[]{keyReference});
        // The returned reference is derived from the device response plus the caller's reference,
        // so callers must use the return value rather than the reference they passed in.
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportKybPublic(String alias, PrimusSpecs.KyberPublicKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportKybPublic(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }

    /**
     * Same layout and flow as the Dilithium public import, with KyberPublicKeyImpl required and
     * KyberModeParameterSpec's kybmod supplying the PQC_MODE data.
     */
    public KeyReference keyImportKybPublic(KeyReference keyReference, PrimusSpecs.KyberPublicKey key, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        if (!(key instanceof KyberPublicKeyImpl)) {
            throw new InvalidKeyException("not a " + KyberPublicKeyImpl.class.getName()
                    + " key, but " + key.getClass().getName());
        }

        KyberPublicKeyImpl bkey = (KyberPublicKeyImpl) key;
        byte[] data = bkey.getEncoded();
        if (data == null) {
            throw new InvalidKeyException("no data in key");
        }
        data = DERObject.valueOf(data).getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            data = DERObject.valueOf(data).getData();
        }
        byte[] oid = bkey.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        // As with Dilithium, a mode puts PQC_MODE first and suppresses the PQC_OID part further
        // down.
        String keyMode = bkey.getMode();
        if (keyMode != null) {
            KyberModeParameterSpec p = new KyberModeParameterSpec(keyMode);
            payload.add(new PayloadPart(PayloadTypes.PQC_MODE, p.kybmod));
        }

        KeyAttributes2.addAccessAttributesPublic(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));
        if (keyMode == null) {
            payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
        }
        KeyReferenceSerialization.serializePublic(keyReference, payload);
        checkNoPublicKeyImport();

        Request req = new Request(session, JceCommands.IMPORT_KYBER_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        SpiHelper.checkStatus(r, new Object[]{keyReference});
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportSphPublic(String alias, PrimusSpecs.SphincsPlusPublicKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportSphPublic(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }

    /**
     * Same layout and flow as the Dilithium public import, with SphincsPlusPublicKeyImpl required
     * and SphincsPlusModeParameterSpec's sphmod supplying the PQC_MODE data.
     */
    public KeyReference keyImportSphPublic(KeyReference keyReference, PrimusSpecs.SphincsPlusPublicKey key, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        if (!(key instanceof SphincsPlusPublicKeyImpl)) {
            throw new InvalidKeyException("not a " + SphincsPlusPublicKeyImpl.class.getName()
                    + " key, but " + key.getClass().getName());
        }

        SphincsPlusPublicKeyImpl bkey = (SphincsPlusPublicKeyImpl) key;
        byte[] data = bkey.getEncoded();
        if (data == null) {
            throw new InvalidKeyException("no data in key");
        }
        data = DERObject.valueOf(data).getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            data = DERObject.valueOf(data).getData();
        }
        byte[] oid = bkey.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        String keyMode = bkey.getMode();
        if (keyMode != null) {
            SphincsPlusModeParameterSpec p = new SphincsPlusModeParameterSpec(keyMode);
            payload.add(new PayloadPart(PayloadTypes.PQC_MODE, p.sphmod));
        }

        KeyAttributes2.addAccessAttributesPublic(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));
        if (keyMode == null) {
            payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
        }
        KeyReferenceSerialization.serializePublic(keyReference, payload);
        checkNoPublicKeyImport();

        Request req = new Request(session, JceCommands.IMPORT_SPHINCS_PLUS_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        SpiHelper.checkStatus(r, new Object[]{keyReference});
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportLmsPublic(String alias, PrimusSpecs.LmsPublicKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportLmsPublic(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }

    /**
     * Same unwrapping as the other public imports, but LMS keys carry no mode or OID part. The
     * payload is just [access attributes, KEYDATA_BYTES, public reference].
     */
    public KeyReference keyImportLmsPublic(KeyReference keyReference, PrimusSpecs.LmsPublicKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        if (!(key instanceof LmsPublicKeyImpl)) {
            throw new InvalidKeyException("not a " + LmsPublicKeyImpl.class.getName()
                    + " key, but " + key.getClass().getName());
        }

        LmsPublicKeyImpl bkey = (LmsPublicKeyImpl) key;
        byte[] data = bkey.getEncoded();
        if (data == null) {
            throw new InvalidKeyException("no data in key");
        }
        // The same two-step DER unwrapping as the other families: element 1 as a bit string, then
        // optionally its inner data.
        data = DERObject.valueOf(data).getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            data = DERObject.valueOf(data).getData();
        }

        Payload payload = new Payload();

        KeyAttributes2.addAccessAttributesPublic(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));
        KeyReferenceSerialization.serializePublic(keyReference, payload);
        checkNoPublicKeyImport();

        Request req = new Request(session, JceCommands.IMPORT_LMS_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        SpiHelper.checkStatus(r, new Object[]{keyReference});
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        return keyReference;
    }

    public KeyReference keyImportXmssPublic(String alias, PrimusSpecs.XmssPublicKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportXmssPublic(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }

    /**
     * Mirrors the LMS public import: XmssPublicKeyImpl is required, the encoding is unwrapped the
     * same way, and no mode or OID part is sent.
     */
    public KeyReference keyImportXmssPublic(KeyReference keyReference, PrimusSpecs.XmssPublicKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        if (!(key instanceof XmssPublicKeyImpl)) {
            throw new InvalidKeyException("not a " + XmssPublicKeyImpl.class.getName()
                    + " key, but " + key.getClass().getName());
        }

        XmssPublicKeyImpl bkey = (XmssPublicKeyImpl) key;
        byte[] data = bkey.getEncoded();
        if (data == null) {
            throw new InvalidKeyException("no data in key");
        }
        data = DERObject.valueOf(data).getNested(1).getBitstring();
        if (PKPGSD.pqcPublicKeyEncodingBitstringOfOctet()) {
            data = DERObject.valueOf(data).getData();
        }

        Payload payload = new Payload();

        KeyAttributes2.addAccessAttributesPublic(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, data));
        KeyReferenceSerialization.serializePublic(keyReference, payload);
        checkNoPublicKeyImport();

        Request req = new Request(session, JceCommands.IMPORT_XMSS_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        SpiHelper.checkStatus(r, new Object[]{keyReference});
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        return keyReference;
    }


    // private refs


    public KeyReference keyImportDilPrivate(String alias, PrimusSpecs.DilithiumPrivateKey key, String keyAlg, char[] password) throws InvalidKeyException {
        // Alias form of the Dilithium private import: the alias is screened, then wrapped together
        // with the password into a PlainNamedKeyReference.
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportDilPrivate(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }


    /**
     * Imports Dilithium private key material through the shared store import. Any implementation
     * of the spec interface is accepted here, because only getKey and getOid are read.
     */
    public KeyReference keyImportDilPrivate(KeyReference keyReference, PrimusSpecs.DilithiumPrivateKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        // The raw key bytes are sent as is, with no DER unwrapping as done for public keys.
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        // Private material gets the full attribute set, not the public access attributes.
        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        // The OID part is always added for Dilithium, Kyber and SPHINCS+ private imports, even
        // when no mode exists to replace it.
        payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
        // The reference is serialized in its private form, after the key parts.
        KeyReferenceSerialization.serialize(keyReference, payload);
        int cmd = JceCommands.IMPORT_DILITHIUM_KEY_PAIR;

        // The command, payload and reference go to KeyStoreProt.importCommon rather than straight
        // to the broker. The response then drives the same reference rebuild as the public paths.
        Response r = importCommon(payload, cmd, keyReference);
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportKybPrivate(String alias, PrimusSpecs.KyberPrivateKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportKybPrivate(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }


    /**
     * Same as the Dilithium private import, with the Kyber import command.
     */
    public KeyReference keyImportKybPrivate(KeyReference keyReference, PrimusSpecs.KyberPrivateKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
        KeyReferenceSerialization.serialize(keyReference, payload);
        int cmd = JceCommands.IMPORT_KYBER_KEY_PAIR;

        Response r = importCommon(payload, cmd, keyReference);
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportSphPrivate(String alias, PrimusSpecs.SphincsPlusPrivateKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportSphPrivate(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }


    /**
     * Same as the Dilithium private import, with the SPHINCS+ import command.
     */
    public KeyReference keyImportSphPrivate(KeyReference keyReference, PrimusSpecs.SphincsPlusPrivateKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
        KeyReferenceSerialization.serialize(keyReference, payload);
        int cmd = JceCommands.IMPORT_SPHINCS_PLUS_KEY_PAIR;

        Response r = importCommon(payload, cmd, keyReference);
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportLmsPrivate(String alias, PrimusSpecs.LmsPrivateKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportLmsPrivate(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }


    /**
     * Like the other private imports, but the encoded OID is computed and not added to the
     * payload. The device receives only attributes, KEYDATA_BYTES and the reference.
     */
    public KeyReference keyImportLmsPrivate(KeyReference keyReference, PrimusSpecs.LmsPrivateKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        // Payload order for LMS is attributes, key data, then the serialized reference.
        KeyReferenceSerialization.serialize(keyReference, payload);
        int cmd = JceCommands.IMPORT_LMS_KEY_PAIR;

        Response r = importCommon(payload, cmd, keyReference);
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    public KeyReference keyImportXmssPrivate(String alias, PrimusSpecs.XmssPrivateKey key, String keyAlg, char[] password) throws InvalidKeyException {
        PrimusKeyStoreSpi.checkRejectAliases(alias);
        return keyImportXmssPrivate(new PlainNamedKeyReference(alias, password), key, keyAlg);
    }


    /**
     * Mirrors the LMS private import: the OID is computed but not sent, and the payload carries
     * attributes, KEYDATA_BYTES and the reference.
     */
    public KeyReference keyImportXmssPrivate(KeyReference keyReference, PrimusSpecs.XmssPrivateKey key, String keyAlg) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        KeyReferenceSerialization.serialize(keyReference, payload);
        int cmd = JceCommands.IMPORT_XMSS_KEY_PAIR;

        Response r = importCommon(payload, cmd, keyReference);
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }


    // pairs

    public KeyReference keyImportDilPair(KeyReference keyReference, PrimusSpecs.DilithiumPrivateKey key, PrimusSpecs.DilithiumPublicKey publicKey, String keyAlg) throws InvalidKeyException {
        // The pair import accepts either full key data or a seed plus mode. The public key and
        // keyAlg parameters are not read, so the device works only from the private side.
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        // getKey may return null here; that case falls through to the seed branch below instead of
        // failing at once.
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        // Seed and mode are only available from DilithiumPrivateKeyImpl. For any other
        // implementation both stay null, so that key must supply data.
        byte[] keySeed = null;
        String keyMode = null;

        if (key instanceof DilithiumPrivateKeyImpl) {
            DilithiumPrivateKeyImpl d = (DilithiumPrivateKeyImpl) key;
            keySeed = d.getSeed();
            keyMode = d.getMode();
        }


        Payload payload = new Payload();

        // As in the public import, a mode becomes the first part of the payload.
        if (keyMode != null) {
            DilithiumModeParameterSpec p = new DilithiumModeParameterSpec(keyMode);
            payload.add(new PayloadPart(PayloadTypes.PQC_MODE, p.dilmod));
        }

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Key data takes precedence. When present it is sent with the OID, and any seed is ignored
        // even if the key also has one.
        if (keyData != null) {
            payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
            payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));

        } else if (keySeed != null) {
            // A seed can only be used together with a mode. The part is added before the mode
            // check, but the exception discards the whole payload, so nothing is sent.
            payload.add(new PayloadPart(PayloadTypes.KEY_SEED, keySeed));
            if (keyMode == null) {
                throw new IllegalArgumentException("dilbert key seed without mode");
            }
        } else {
            // With neither data nor seed, the import fails before serialization or any device
            // call.
            throw new IllegalArgumentException("dilbert key without data or seed");
        }
        KeyReferenceSerialization.serialize(keyReference, payload);

        int cmd = JceCommands.IMPORT_DILITHIUM_KEY_PAIR;
        Response r = importCommon(payload, cmd, keyReference);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    /**
     * Same seed-or-data selection as the Dilithium pair import, using KyberPrivateKeyImpl for seed
     * and mode and KyberModeParameterSpec's kybmod for the mode part.
     */
    public KeyReference keyImportKybPair(KeyReference keyReference, PrimusSpecs.KyberPrivateKey key, PrimusSpecs.KyberPublicKey publicKey, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        byte[] keySeed = null;
        String keyMode = null;

        if (key instanceof KyberPrivateKeyImpl) {
            KyberPrivateKeyImpl d = (KyberPrivateKeyImpl) key;
            keySeed = d.getSeed();
            keyMode = d.getMode();
        }


        Payload payload = new Payload();

        if (keyMode != null) {
            KyberModeParameterSpec p = new KyberModeParameterSpec(keyMode);
            payload.add(new PayloadPart(PayloadTypes.PQC_MODE, p.kybmod));
        }

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        if (keyData != null) {
            payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
            payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));

        } else if (keySeed != null) {
            payload.add(new PayloadPart(PayloadTypes.KEY_SEED, keySeed));
            if (keyMode == null) {
                throw new IllegalArgumentException("kyber key seed without mode");
            }
        } else {
            throw new IllegalArgumentException("kyber key without data or seed");
        }
        KeyReferenceSerialization.serialize(keyReference, payload);

        int cmd = JceCommands.IMPORT_KYBER_KEY_PAIR;
        Response r = importCommon(payload, cmd, keyReference);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    /**
     * Same seed-or-data selection as the Dilithium pair import, using SphincsPlusPrivateKeyImpl
     * for seed and mode and SphincsPlusModeParameterSpec's sphmod for the mode part.
     */
    public KeyReference keyImportSphPair(KeyReference keyReference, PrimusSpecs.SphincsPlusPrivateKey key, PrimusSpecs.SphincsPlusPublicKey publicKey, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        byte[] keySeed = null;
        String keyMode = null;

        if (key instanceof SphincsPlusPrivateKeyImpl) {
            SphincsPlusPrivateKeyImpl d = (SphincsPlusPrivateKeyImpl) key;
            keySeed = d.getSeed();
            keyMode = d.getMode();
        }


        Payload payload = new Payload();

        if (keyMode != null) {
            SphincsPlusModeParameterSpec p = new SphincsPlusModeParameterSpec(keyMode);
            payload.add(new PayloadPart(PayloadTypes.PQC_MODE, p.sphmod));
        }

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        if (keyData != null) {
            payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
            // Unlike the Dilithium and Kyber pair imports, the OID part is added only when the
            // encoded OID is non-null. For example, a key with data but no OID sends [attributes,
            // KEYDATA_BYTES, reference], optionally preceded by PQC_MODE.
            if (oid != null) {
                payload.add(new PayloadPart(PayloadTypes.PQC_OID, oid));
            }

        } else if (keySeed != null) {
            payload.add(new PayloadPart(PayloadTypes.KEY_SEED, keySeed));
            if (keyMode == null) {
                throw new IllegalArgumentException("sph+ key seed without mode");
            }
        } else {
            throw new IllegalArgumentException("sph+ key without data or seed");
        }
        KeyReferenceSerialization.serialize(keyReference, payload);

        int cmd = JceCommands.IMPORT_SPHINCS_PLUS_KEY_PAIR;
        Response r = importCommon(payload, cmd, keyReference);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    /**
     * The LMS pair import has no seed or mode path. The payload is attributes, KEYDATA_BYTES from
     * getKey, then the reference, and the computed OID is not sent.
     */
    public KeyReference keyImportLmsPair(KeyReference keyReference, PrimusSpecs.LmsPrivateKey key, PrimusSpecs.LmsPublicKey publicKey, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Key data is added without the null check the seed-capable families perform.
        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        KeyReferenceSerialization.serialize(keyReference, payload);

        int cmd = JceCommands.IMPORT_LMS_KEY_PAIR;
        Response r = importCommon(payload, cmd, keyReference);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    /**
     * Mirrors the LMS pair import: XMSS has no seed or mode path, and the OID is computed but left
     * out of the payload.
     */
    public KeyReference keyImportXmssPair(KeyReference keyReference, PrimusSpecs.XmssPrivateKey key, PrimusSpecs.XmssPublicKey publicKey, String keyAlg) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        byte[] keyData = key.getKey();
        byte[] oid = key.getOid();
        oid = OidEnc.derOfOid(oid);

        Payload payload = new Payload();

        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, keyData));
        KeyReferenceSerialization.serialize(keyReference, payload);

        int cmd = JceCommands.IMPORT_XMSS_KEY_PAIR;
        Response r = importCommon(payload, cmd, keyReference);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
        return keyReference;
    }

    // export public


    public Key exportDilPublicKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {

        // A one-element array serves as an out-parameter. The material helper can fill slot 0 with
        // the key's OID while returning the public bytes as its result.
        byte[][] oidHolder = new byte[][]{null};
        // Fetching the public material is delegated to PrimusKeyPairGeneratorSpi, with this
        // instance's session number and broker; alg is not read.
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getDilPublicKeyMaterial(keyReference, oidHolder, session, broker);
        byte[] oid = oidHolder[0];
        // The constructor is chosen by whether an OID came back. Without one the key is built from
        // the public bytes alone, otherwise from the bytes and the OID.
        if (oid == null) {
            return new DilithiumPublicKeyImpl(publicPart);
        }
        return new DilithiumPublicKeyImpl(publicPart, oid);
    }

    /**
     * Same out-parameter pattern as the Dilithium public export, via getKybPublicKeyMaterial and
     * KyberPublicKeyImpl.
     */
    public Key exportKybPublicKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {

        byte[][] oidHolder = new byte[][]{null};
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getKybPublicKeyMaterial(keyReference, oidHolder, session, broker);
        byte[] oid = oidHolder[0];
        if (oid == null) {
            return new KyberPublicKeyImpl(publicPart);
        }
        return new KyberPublicKeyImpl(publicPart, oid);
    }

    /**
     * Same out-parameter pattern as the Dilithium public export, via getSphPublicKeyMaterial and
     * SphincsPlusPublicKeyImpl.
     */
    public Key exportSphPublicKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {

        byte[][] oidHolder = new byte[][]{null};
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getSphPublicKeyMaterial(keyReference, oidHolder, session, broker);
        byte[] oid = oidHolder[0];
        if (oid == null) {
            return new SphincsPlusPublicKeyImpl(publicPart);
        }
        return new SphincsPlusPublicKeyImpl(publicPart, oid);
    }

    /**
     * Same out-parameter pattern as the Dilithium public export, via getLmsPublicKeyMaterial and
     * LmsPublicKeyImpl. On export, LMS keys may still receive an OID.
     */
    public Key exportLmsPublicKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {

        byte[][] oidHolder = new byte[][]{null};
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getLmsPublicKeyMaterial(keyReference, oidHolder, session, broker);
        byte[] oid = oidHolder[0];
        if (oid == null) {
            return new LmsPublicKeyImpl(publicPart);
        }
        return new LmsPublicKeyImpl(publicPart, oid);
    }

    /**
     * Same out-parameter pattern as the Dilithium public export, via getXmssPublicKeyMaterial and
     * XmssPublicKeyImpl.
     */
    public Key exportXmssPublicKey(final KeyReference keyReference, String alg) throws InvalidKeySpecException, NoSuchAlgorithmException {
        byte[][] oidHolder = new byte[][]{null};
        byte[] publicPart = PrimusKeyPairGeneratorSpi.getXmssPublicKeyMaterial(keyReference, oidHolder, session, broker);
        byte[] oid = oidHolder[0];
        if (oid == null) {
            return new XmssPublicKeyImpl(publicPart);
        }
        return new XmssPublicKeyImpl(publicPart, oid);
    }

}
