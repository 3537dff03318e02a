/*
 * Runs symmetric and RSA cipher operations on a remote HSM by turning JCE init, update and final
 * calls into protocol requests sent through a RequestBroker. There are two paths. In the
 * multi-part path, init2 sends an init request and keeps it in continuationOf, and each later
 * update or final request carries that request as its annotation under the same session id. In the
 * single-shot path, updateChunk buffers input in a BytesBucket and doFinal sends one request with
 * every parameter and the whole input. Callers set algorithm and the is* flags before init, and
 * for GCM they call doPostInitAfterAad once AAD is known and before the first update.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusApprovalToken;
import com.solrefen.primus.jce.PrimusAuthorization;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.RSAKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.BytesBucket;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.spec.GCMParameterSpec3;
import com.solrefen.primus.jce.spi.PrimusCipherSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.OperationsState;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SpiOperationsState;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class CipherProt {

    /**
     * When set, the first updateChunk in single-shot mode runs the whole crypt on that chunk alone
     * and turns isSingleEncrypt off. If doFinal is reached in single-shot mode with no earlier
     * update, it returns an empty array without sending a request.
     */
    public static final boolean initialRsaSingleCryptUpdateTriggersCrypt = PrimusJceConfiguration.getBooleanProperty("initialRsaSingleCryptUpdateTriggersCrypt", false);
    /**
     * When set, singleEnOrDecrypt returns an empty encrypted or plain data part as it is, instead
     * of falling back to the raw first payload parts.
     */
    private static final boolean propagateEmptiesOnSingleCrypt = PrimusJceConfiguration.getBooleanProperty("propagateEmptiesOnSingleCrypt", true);
    private static final boolean wrappingBySingleEncrypt = PrimusJceConfiguration.getBooleanProperty("wrappingBySingleEncrypt", false); // actually for "wrapping" (not unwrapping!)
    /**
     * By default unwrap goes through the single-shot path, while wrap only does so when
     * wrappingBySingleEncrypt is set.
     */
    private static final boolean unwrappingBySingleEncrypt = PrimusJceConfiguration.getBooleanProperty("unwrappingBySingleEncrypt", true);

    // read on every call, so the setting can change at runtime
    private static final boolean generallyDoSingleEncrypt() {
        return PrimusJceConfiguration.getBooleanProperty("generallyDoSingleEncrypt", false);
    }

    /**
     * Shared result for buffered updates; with no elements there is nothing a caller could change.
     */
    private static final byte[] EMPTY_BYTES = new byte[]{};

    /**
     * Every request of this instance goes through this broker on the shared transport.
     */
    public final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

    /**
     * Session id sent with every request; each response is asserted to echo it as the HSM
     * transaction id. It is replaced on init when SpiHelper.doNewSessionOnInit is set.
     */
    private volatile int session = SpiHelper.newsessionObject().intValue();
    private void donewsession() {
        session = SpiHelper.newsessionObject().intValue();
    }

    /**
     * init2 sets this to false first and to true only after the init response passes the status
     * check, so a failed init leaves it false.
     */
    public boolean effectivelyInitialized = false;

    /**
     * Base algorithm name; algorithm2 may swap it for a mode-specific name based on the is* flags.
     */
    public String algorithm = null;
    public KeyObject key = null;
    public int opmode = -1;
    public byte[] iv = null;
    /**
     * Tag length in bits, or in bytes when wantsTagSizeInBytes is set; -1 means no tag size part
     * is sent.
     */
    public int tagLength = -1;
    /**
     * Taken only from a GCMParameterSpec3 that has no IV; -1 means no IV size part is sent.
     */
    public int ivLength = -1;
    public byte[] aad = null;
    public byte[] psource = null; // byte[0] indicates null-source, which has another meaning as null. byte[0] is serialized, null is suppressed (null is not serialized).
    /**
     * doPostInitAfterAad asserts this is still zero, so the deferred init must come before any
     * update is counted.
     */
    public int updated = 0;
    /**
     * True while input is being buffered for a single request at doFinal; doFinal clears it in a
     * finally block.
     */
    public boolean isSingleEncrypt = false;
    public boolean isGcm = false;
    public boolean isAead = false;
    public boolean isCtr = false;
    public boolean isEcb = false;
    public boolean isNoPadding = false;
    public String overwritingAlgorithm = null; // overrides the algorithm in singleEnOrDecrypt
    /**
     * Single-shot buffer: updateChunk appends to it and doFinal swaps it out for EMPTY.
     */
    private BytesBucket updates = BytesBucket.EMPTY;

    /**
     * Attached as the annotation of init requests.
     */
    public final OperationsState operationsState = new SpiOperationsState(broker);

    private volatile Request continuationOf = null; // init request that the following update/final requests continue

    public CipherProt(PrimusCipherSpi spi) {
    }

    /**
     * Null-preserving copy, so later changes to a caller's array or a response array do not alter
     * the stored IV.
     */
    private static byte[] safeclone(byte[] in) {
        return in == null? in : in.clone();
    }

    /**
     * Init for non-GCM modes: stores the key, mode and a copy of the IV, then picks a path. It
     * goes single-shot when generallyDoSingleEncrypt is set, the key is an RSAKeyObject, or the
     * wrap/unwrap flags match the mode; otherwise it sends the init request at once. Example: an
     * RSA key in DECRYPT_MODE takes the single-shot path, so nothing is sent until doFinal.
     */
    public void doInitIv(int opmode, Key key, SecureRandom random, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException {
        KeyObject.checkPrimusKey(key);
        this.key = KeyObject.ensureKeyObject(key);

        this.opmode = opmode;
        this.iv = safeclone(iv);

        if ( ! (generallyDoSingleEncrypt() || (this.key instanceof RSAKeyObject)
                || (wrappingBySingleEncrypt && opmode == Cipher.WRAP_MODE) || (unwrappingBySingleEncrypt && opmode == Cipher.UNWRAP_MODE))) {

            int cmd;
            switch (opmode) {
            case Cipher.ENCRYPT_MODE:
            case Cipher.WRAP_MODE:
                cmd = JceCommands.ENCRYPT_INIT;
                break;
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                cmd = JceCommands.DECRYPT_INIT;
                break;
            default:
                // Only the four Cipher modes are accepted; any other opmode fails before a request
                // is built.
                throw new ProviderException("unknown cipher operation mode: " + PrimusCipherSpi.cipherMode(opmode));
            }

            // Gives the init request and the updates that follow it a fresh session id.
            if (SpiHelper.doNewSessionOnInit) donewsession();

            String algo = algorithm2();
            // The -1 values leave out the tag size and IV size parts, and the null leaves out AAD.
            init2(cmd
                    , algo
                    , -1
                    , -1
                    , null
                    );
        }
        else {
            isSingleEncrypt = true;
            // Drops anything buffered by an earlier single-shot operation.
            updates = BytesBucket.EMPTY;
        }
    }

    /**
     * Maps the flags to the HSM algorithm name, checked in this order: GCM without AEAD, CTR, ECB,
     * CBC NoPadding; if none applies, the name is returned unchanged. For ECB and NoPadding,
     * Camellia and TDEA/DDEA are recognized and anything else counts as AES. Example: algorithm
     * "DDEA" with isEcb gives "TDEA_ECB".
     */
    private String algorithm2() {
        String algo = algorithm;
        if (isGcm && ! isAead) {
            algo = "AES_GCM";
        }
        else {
            if (isCtr) {
                algo = "AES_CTR";
            }
            else {
                if (isEcb) {
                    if (Algorithm.startsEquivalent(algorithm, "Camellia")) {
                        algo = "CAMELLIA_ECB";
                    }
                    else {
                        if (Algorithm.startsEquivalent(algorithm, "TDEA") || Algorithm.startsEquivalent(algorithm, "DDEA")) {
                            algo = "TDEA_ECB";
                        }
                        else {
                            algo = "AES_ECB";
                        }
                    }
                }
                else {
                    if (isNoPadding) {
                        if (Algorithm.startsEquivalent(algorithm, "Camellia")) {
                            algo = "CAMELLIA_CBC_NoPadding";
                        }
                        else {
                            if (Algorithm.startsEquivalent(algorithm, "TDEA") || Algorithm.startsEquivalent(algorithm, "DDEA")) {
                                algo = "TDEA_CBC_NoPadding";
                            }
                            else {
                                algo = "AES_CBC_NoPadding";
                            }
                        }
                    }
                }
            }
        }
        return algo;
    }

    /**
     * GCM init only records the key, mode, IV copy, tag length and optional IV length; the init
     * request waits for doPostInitAfterAad because the AAD is not known yet.
     */
    public void doInitGcm(int opmode, Key key, SecureRandom random, GCMParameterSpec gcmParameterSpec) throws InvalidKeyException {
        KeyObject.checkPrimusKey(key);
        this.key = KeyObject.ensureKeyObject(key);

        this.opmode = opmode;

        if (gcmParameterSpec != null) {

            byte[] iv = safeclone(gcmParameterSpec.getIV());
            this.iv = iv;
            // getTLen is in bits, so 128 becomes 16 when wantsTagSizeInBytes is set; a negative
            // value is kept, and init2 then leaves out the tag size part.
            int tagLength = gcmParameterSpec.getTLen();
            if (wantsTagSizeInBytes && tagLength>=0) {
                tagLength /= 8;
            }
            this.tagLength = tagLength;
            // Reset first so an IV length from an earlier init is not sent with a new IV.
            this.ivLength = -1;
            // The IV length only matters when no IV is given. With the default wantsIvSizeInBytes,
            // 96 becomes 12, and init2 sends it as IV_SIZE.
            if (iv == null && gcmParameterSpec instanceof GCMParameterSpec3) {
                int ivLength = ((GCMParameterSpec3)gcmParameterSpec).getIvLength();
                if (wantsIvSizeInBytes && ivLength>=0) {
                    ivLength /= 8;
                }
                this.ivLength = ivLength;
            }

        }
        isGcm = true;

        // Unlike doInitIv, an RSA key does not force single-shot here.
        if (generallyDoSingleEncrypt() || (wrappingBySingleEncrypt && opmode == Cipher.WRAP_MODE) || (unwrappingBySingleEncrypt && opmode == Cipher.UNWRAP_MODE)) {
            isSingleEncrypt = true;
            updates = BytesBucket.EMPTY;
        }
        else {
            if ( SpiHelper.doNewSessionOnInit) donewsession();
        }

        // note that we do not know the algorithm yet. this comes later (after AAD has been provided).
    }

    @Deprecated
    public void doPostInitGcmAfterAad() throws NoSuchAlgorithmException {
        doPostInitAfterAad();
    }

    /**
     * Sends the deferred init with the stored tag length, IV length and aad. The CTR, ECB and
     * NoPadding mappings of algorithm2 are not applied here: apart from plain GCM, the algorithm
     * name is sent as it is.
     */
    public void doPostInitAfterAad() throws NoSuchAlgorithmException {
        assert updated == 0;

        int cmd;
        switch (opmode) {
        case Cipher.ENCRYPT_MODE: case Cipher.WRAP_MODE:
            cmd = JceCommands.ENCRYPT_INIT;
            break;
        case Cipher.DECRYPT_MODE: case Cipher.UNWRAP_MODE:
            cmd = JceCommands.DECRYPT_INIT;
            break;
        default:
            throw new ProviderException("unsupported cipher operation mode for GCM: " + PrimusCipherSpi.cipherMode(opmode));
        }

        String algo;
        if (isGcm && ! isAead) {
            algo = "AES_GCM";
        }
        else {
            algo = algorithm;
        }

        init2(cmd
                , algo
                , tagLength
                , ivLength
                , aad
        );
    }

        /**
         * Builds the init payload in this order: method constant, optional tag size, key reference
         * (marked public for PublicKey), IV bytes or else IV size, then optional AAD. An unknown
         * algorithm throws NoSuchAlgorithmException before anything is sent.
         */
        private void init2(final int cmd
                , final String algo
                , final int tagLength
                , final int ivLength
                , final byte[] aad
        ) throws NoSuchAlgorithmException {

        effectivelyInitialized = false;

        final Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, findCipherAlgorithmsConstantThrow(algo)));
        if (tagLength >= 0) {
            payload.add(new PayloadPart(PayloadTypes.CTR_GCM_SIZE, tagLength));
        }
        KeyReferenceSerialization.serialize(key.getKeyReference(), payload, key instanceof PublicKey);
        if (iv != null) {
            payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
        }
        else {
            if (ivLength >= 0) {
                payload.add(new PayloadPart(PayloadTypes.IV_SIZE, ivLength));
            }
        }
        if (aad != null) {
            payload.add(new PayloadPart(PayloadTypes.AAD_DATA, aad));
        }

        final Request request = new Request(session, cmd, payload);
        request.setAnnotation(null);
        request.setAnnotation(operationsState);
        final Response response = broker.getResponseForRequest(request);

        assert response.getHsmTransactionId() == session;

        // A failed status throws here, so continuationOf and effectivelyInitialized are not
        // updated.
        SpiHelper.checkStatus(response, new Object[]{new AnnotationsFormatter("for key", key)});

        // The HSM may return an IV, for instance when only an IV size was sent; it replaces the
        // stored one so callers can read it.
        byte[] ivFromResponse = response.getPayload().findData(PayloadTypes.IV_DATA_BYTES);
        if (ivFromResponse != null) {
            iv = safeclone(ivFromResponse);
        }

        // Later update, size and final requests name this request as their annotation.
        continuationOf = request;
        effectivelyInitialized = true;
    }

    /**
     * In single-shot mode, input is buffered and an empty array is returned. Otherwise an update
     * request is sent, and the result is the response's encrypted data if present, else its plain
     * data, else an empty array, never null.
     */
    public byte[] updateChunk(final byte[] input, final int inputOffset, final int inputLen, boolean aad) throws NoSuchAlgorithmException {
        if (isSingleEncrypt) {

            // only for RSA:
            if (initialRsaSingleCryptUpdateTriggersCrypt) {
                // The finally block clears isSingleEncrypt even if the crypt throws.
                try {
                    return singleEnOrDecrypt(input, inputOffset, inputLen);
                } finally {
                    isSingleEncrypt = false;
                }
            }

            updates = updates.append(input, inputOffset, inputLen);
            return EMPTY_BYTES;
        }
        else {
            int cmd;
            int preDataType;
            switch (opmode) {
            case Cipher.ENCRYPT_MODE: case Cipher.WRAP_MODE:
                cmd = JceCommands.ENCRYPT_UPDATE;
                preDataType = PayloadTypes.PLAIN_DATA_BYTES;
                break;
            case Cipher.DECRYPT_MODE: case Cipher.UNWRAP_MODE:
                cmd = JceCommands.DECRYPT_UPDATE;
                preDataType = PayloadTypes.ENCRYPTED_DATA_BYTES;
                break;
            default:
                throw new ProviderException("unknown cipher operation mode: " + PrimusCipherSpi.cipherMode(opmode));
            }

            // With aad true, the chunk is sent as AAD in either direction instead of as plain or
            // encrypted data.
            int dataType = (aad? PayloadTypes.AAD_DATA : preDataType);
            Payload payload = new Payload(new PayloadPart(dataType, input, inputOffset, inputLen));
            Request request = new Request(session, cmd, payload);
            request.setAnnotation(continuationOf);
            Response response = broker.getResponseForRequest(request);

            assert response.getHsmTransactionId() == session;

            SpiHelper.checkStatus(response);

            Payload responsePayload = response.getPayload();
            byte[] encryptedData = responsePayload.findData(PayloadTypes.ENCRYPTED_DATA_BYTES);
            byte[] plainData = responsePayload.findData(PayloadTypes.PLAIN_DATA_BYTES);
            byte[] data = (encryptedData != null) ? encryptedData
                    : plainData != null ? plainData
                    : new byte[]{};
            return data;
        }
    }

    /**
     * Asks the HSM how many output bytes an update of inputLen bytes needs, returning
     * BYTES_TO_ALLOCATE or 0 if the response lacks it. In single-shot mode it returns 1024 without
     * sending a request.
     */
    public int getUpdateOutputSize(int inputLen) {
            if (isSingleEncrypt) return 1024;

            int cmd;
            switch (opmode) {
            case Cipher.ENCRYPT_MODE: case Cipher.WRAP_MODE:
                cmd = JceCommands.ENCRYPT_UPDATE;
                break;
            case Cipher.DECRYPT_MODE: case Cipher.UNWRAP_MODE:
                cmd = JceCommands.DECRYPT_UPDATE;
                break;
            default:
                throw new ProviderException("unknown cipher operation mode: " + PrimusCipherSpi.cipherMode(opmode));
            }

            Payload payload = new Payload(new PayloadPart(PayloadTypes.BYTES_TO_PROCESS, inputLen));
            Request request = new Request(session, cmd, payload);
            request.setAnnotation(continuationOf);
            Response response = broker.getResponseForRequest(request);

            assert response.getHsmTransactionId() == session;

            SpiHelper.checkStatus(response);

            Payload responsePayload = response.getPayload();
            PayloadPart allocatePart = responsePayload.find(PayloadTypes.BYTES_TO_ALLOCATE);
            if (allocatePart != null) {
                return allocatePart.getInt();
            }
            return 0;
    }

    /**
     * Runs under this instance's session and broker.
     */
    public int getKeySize(KeyObject key) {
        return getKeySize0(key, session, broker);
    }

    /**
     * The overloads without a session use a fresh session id and a broker on the shared transport.
     */
    public static int getKeySize0(KeyObject key) {
        return getKeySize0(key, SpiHelper.newsessionObject().intValue(), RequestBroker.getBroker(SharedTransport.getSharedTransport()));
    }

    public static int getKeySize0(KeyObject key, int session, RequestBroker broker) {
        // A null key gives 0 and sends no request.
        if (key == null) return 0;
        return getKeySize0(key.getKeyReference(), session, broker);
    }

    public static int getKeySize0(KeyReference keyReference) {
        return getKeySize0(keyReference, SpiHelper.newsessionObject().intValue(), RequestBroker.getBroker(SharedTransport.getSharedTransport()));
    }

    /**
     * Sends GET_KEY_SIZE with the public form of the key reference and reads KEYSIZE_INT32 from
     * the response.
     */
    public static int getKeySize0(KeyReference keyReference, int session, RequestBroker broker) {
        if (keyReference == null) return 0;
        Payload payload = new Payload();
        KeyReferenceSerialization.serializePublic(keyReference, payload);
        Request request = new Request(session, JceCommands.GET_KEY_SIZE, payload);
        Response response = broker.getResponseForRequest(request);
        SpiHelper.checkStatus(response);

        int keysize = response.getPayload().find(PayloadTypes.KEYSIZE_INT32).getInt();
        if (keysize == 192 || keysize == 128) {
            // DES keys report their size including parity bits; report the effective size instead

            List<KeyStoreAliasInfo> aliasInfos = new PrimusKeyStoreSpi(broker.getTransport()).getAliasInfos(keyReference);

            // Each alias of the key is checked. A TDEA alias at 192 gives 168, a DDEA alias at 128
            // gives 112, and other algorithm types leave the size unchanged.
            for (KeyStoreAliasInfo info : aliasInfos) {
                int algorithmType = info.algorithm;
                if (algorithmType == KeyAlgorithmTypes.TDEA && keysize == 192) {
                    keysize = 168;
                }
                else {
                    if (algorithmType == KeyAlgorithmTypes.DDEA && keysize == 128) {
                        keysize = 112;
                    }
                }
            }
        }
        return keysize;
    }

    /**
     * The buffer is taken and cleared before anything else, so it is empty afterwards even if the
     * mode check or the request throws.
     */
    public byte[] doFinal() throws AEADBadTagException, NoSuchAlgorithmException {

        BytesBucket updates = this.updates;
        this.updates = BytesBucket.EMPTY;

        int cmd;
        switch (opmode) {
        case Cipher.ENCRYPT_MODE: case Cipher.WRAP_MODE:
            cmd = JceCommands.ENCRYPT_FINAL;
            break;
        case Cipher.DECRYPT_MODE: case Cipher.UNWRAP_MODE:
            cmd = JceCommands.DECRYPT_FINAL;
            break;
        default:
            throw new ProviderException("unknown cipher operation mode: " + PrimusCipherSpi.cipherMode(opmode));
        }

        // Single-shot: the buffered bytes go out in one singleEnOrDecrypt call instead of a final
        // request.
        if (isSingleEncrypt) {
            try {
                if (initialRsaSingleCryptUpdateTriggersCrypt) return EMPTY_BYTES;
                byte[] bs = updates.toBytes();
                return singleEnOrDecrypt(bs, 0, bs.length);
            }
            finally { // so that next time update()/final() works again.
                isSingleEncrypt = false;
            }
        }

        Request request = new Request(session, cmd);
        request.setAnnotation(continuationOf);
        Response response = broker.getResponseForRequest(request);

        assert response.getHsmTransactionId() == session;

        // For GCM, GENERAL_ERROR is raised as AEADBadTagException before the generic status check,
        // which would throw a different exception.
        if (response.getStatus() == Pkcs11StatusIds.GENERAL_ERROR && isGcm) {
            throw new AEADBadTagException();
        }

        SpiHelper.checkStatus(response);

        Payload responsePayload = response.getPayload();
        byte[] encryptedData = responsePayload.findData(PayloadTypes.ENCRYPTED_DATA_BYTES);
        byte[] plainData = responsePayload.findData(PayloadTypes.PLAIN_DATA_BYTES);
        byte[] data = (encryptedData != null) ? encryptedData
                : plainData != null ? plainData
                : new byte[]{};
        return data;
    }

    /**
     * Builds a self-contained request carrying every parameter and the data, with no
     * continuationOf annotation. overwritingAlgorithm, if set, replaces the algorithm2 result, and
     * psource is added only when PrimusCipherSpi.supportPsource is set.
     */
    byte[] singleEnOrDecrypt(byte[] input, int inputOffset, int inputLen) throws NoSuchAlgorithmException {
        int cmd;
        int dataType;
        switch (opmode) {
        case Cipher.ENCRYPT_MODE: case Cipher.WRAP_MODE:
            cmd = JceCommands.SINGLE_ENCRYPT;
            dataType = PayloadTypes.PLAIN_DATA_BYTES;
            break;
        case Cipher.DECRYPT_MODE: case Cipher.UNWRAP_MODE:
            cmd = JceCommands.SINGLE_DECRYPT;
            dataType = PayloadTypes.ENCRYPTED_DATA_BYTES;
            break;
        default:
            throw new ProviderException("unknown cipher operation mode: " + PrimusCipherSpi.cipherMode(opmode));
        }

        String algo = algorithm2();

        algo = (overwritingAlgorithm == null)? algo : overwritingAlgorithm;

        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, findCipherAlgorithmsConstantThrow(algo)));
        if (tagLength >= 0) {
            payload.add(new PayloadPart(PayloadTypes.CTR_GCM_SIZE, tagLength));
        }
        KeyReferenceSerialization.serialize(key.getKeyReference(), payload, key instanceof PublicKey);
        if (iv != null) {
            payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
        }
        else if (ivLength >= 0) {
            payload.add(new PayloadPart(PayloadTypes.IV_SIZE, ivLength));
        }
        if (aad != null) {
            payload.add(new PayloadPart(PayloadTypes.AAD_DATA, aad));
        }
        if (PrimusCipherSpi.supportPsource && psource != null) {
            payload.add(new PayloadPart(PayloadTypes.P_SOURCE_DATA, psource));
        }
        boolean suppressPayload = false;
        // If Eka support is on and an authorization is found, the command becomes EKA_DECRYPT and
        // the input bytes go to Eka.addEkaAuthPayload instead of being added as a data part.
        if (Eka.hasEkaSupport) {
            // Copies exactly the inputLen bytes starting at inputOffset.
            byte[] updateData = Arrays.copyOfRange(input, inputOffset, inputOffset+inputLen);
            PrimusAuthorization authorization = PrimusSignatureSpi.findOrConsumeAuthorization(PrimusApprovalToken.OPERATION_SIGN, updateData, key);
            authorization = PrimusSignatureSpi.adjustAuthorizationAccordingToKeyTypePrecedenceOverAuthorizationsSettings(authorization, KeyObject.keyObjectOrNull(key), broker.getTransport());
            if (authorization != null) {
                Eka.addEkaAuthPayload(payload, authorization, updateData, PrimusApprovalToken.OPERATION_SIGN, key.getEkaName());
                cmd = JceCommands.EKA_DECRYPT;
                suppressPayload = true;
            }
        }
        if (!suppressPayload) {
            payload.add(new PayloadPart(dataType, input, inputOffset, inputLen));
        }

        Request request = new Request(session, cmd, payload);
        Response response = broker.getResponseForRequest(request);

        assert response.getHsmTransactionId() == session;

        try {
            SpiHelper.checkStatus(response, new Object[]{new AnnotationsFormatter("for key", key)});
        }
        catch (SpiException e) {
            // For GENERAL_ERROR, a hint about key size is attached as a suppressed exception; in
            // every case the same exception is rethrown.
            if (e.getStatus() == Pkcs11StatusIds.GENERAL_ERROR) {
                AddSuppressed.addSuppressed(e, new PrimusProviderException("maybe: key size too small for mode"));
            }
            throw e;
        }

        // Any IV the HSM returns replaces the stored one, as in init2.
        byte[] ivFromResponse = response.getPayload().findData(PayloadTypes.IV_DATA_BYTES);
        if (ivFromResponse != null) {
            iv = safeclone(ivFromResponse);
        }

        Payload responsePayload = response.getPayload();
        byte[] encryptedData = responsePayload.findData(PayloadTypes.ENCRYPTED_DATA_BYTES);
        byte[] plainData = responsePayload.findData(PayloadTypes.PLAIN_DATA_BYTES);

        // Order of choice: non-empty encrypted data, then non-empty plain data, then empty parts
        // if propagateEmptiesOnSingleCrypt is set, then the raw parts. Example: an empty ENCRYPTED
        // part and no PLAIN part returns that empty array when the flag is set, and otherwise
        // falls through to part 0.
        if (encryptedData != null && encryptedData.length != 0) return encryptedData;
        if (plainData != null && plainData.length != 0) return plainData;

        if (propagateEmptiesOnSingleCrypt) {
            if (encryptedData != null) return encryptedData;
            if (plainData != null) return plainData;
        }

        // fallback: take the first non-empty of the first two payload parts

        Payload responsePayload2 = response.getPayload();

        int partCount = responsePayload2.getNumberOfParts();
        // With no parts this throws "no data". With one part that is empty it throws "empty data".
        // Otherwise the data of part 1 is returned, even if it is empty.
        if (partCount < 1) throw new ResponseException("no data");

        byte[] data = responsePayload2.getPart(0).getData();
        if (data.length > 0) return data;

        if (partCount < 2) throw new ResponseException("empty data");

        return responsePayload2.getPart(1).getData();
    }

    private static final boolean wantsTagSizeInBytes = PrimusJceConfiguration.getBooleanProperty("wantsTagSizeInBytes", false);
    private static final boolean wantsIvSizeInBytes = PrimusJceConfiguration.getBooleanProperty("wantsIvSizeInBytes", true);

    public static final int DEFAULT_GCM_TAG_LENGTH = 128; // in bits


    /**
     * Turns the -1 "not found" from the lookup into NoSuchAlgorithmException naming the algorithm.
     */
    private static int findCipherAlgorithmsConstantThrow(String algorithm) throws NoSuchAlgorithmException {
        int constant = findCipherAlgorithmsConstant(algorithm);
        if (constant == -1) throw new NoSuchAlgorithmException("Cipher algorithm "+algorithm+" not supported");
        return constant;
    }

    /**
     * Searches CipherAlgorithms first and then CipherAlgorithmsX; -1 means the name is in neither.
     */
    private static int findCipherAlgorithmsConstant(String algorithm) {
        int constant = CipherAlgorithms.getConstant(algorithm);
        if (constant != -1) return constant;
        constant = CipherAlgorithmsX.getConstant(algorithm);
        if (constant != -1) return constant;
        return -1;
    }

}
