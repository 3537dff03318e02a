/*
 * Obtains and verifies HSM timestamps over the shared transport. Each call draws a fresh
 * transaction number and uses it for all of its requests. The data-based methods make two round
 * trips: SINGLE_DIGEST_TIMESTAMP_QUERY turns the digest algorithm and data into a timestamp
 * request, and SIGN_TIMESTAMP or VERIFY_TIMESTAMP then receives that request after the serialized
 * key reference. The prehashed methods skip the query and send the hash with the algorithm
 * directly. Every response passes SpiHelper.checkStatus before its payload is read.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.SharedTransport;

public class TimestampService {

    /**
     * Returns the raw TIMESTAMP_RESPONSE bytes. secondsSinceEpochHolder is an optional
     * out-parameter: its first element is set only when the array is non-null and non-empty and
     * the HSM sent TIME_SECONDS_SINCE_EPOCH, and otherwise it is left unchanged.
     */
    public static byte[] getTimestamp(
            KeyReference timestampKeyReference, byte[] data, String algorithm, int[] secondsSinceEpochHolder) {
        int session = HsmTransactionNumber.INSTANCE.next();
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        // An unknown algorithm name maps to -1 and is rejected before any request reaches the HSM.
        int alg = DigestAlgorithms.getConstant(algorithm);
        if (alg == -1) {
            throw new PrimusProviderException("unsupported digest: " + algorithm);
        }

        // query for timestamp request:
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, alg));
        payload.add(new PayloadPart(PayloadTypes.DIGEST_DATA, data));
        Request req = new Request(session, JceCommands.SINGLE_DIGEST_TIMESTAMP_QUERY, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
        // The HSM-built timestamp request is passed on unchanged as the input for signing.
        PayloadPart tsr = r.getPayload().find(PayloadTypes.TIMESTAMP_REQUEST);
        if (tsr == null) {
            throw new ResponseException("timestamp request data missing");
        }

        // sign timestamp request:
        Payload signPayload = new Payload();
        // The key reference parts are written first, followed by the timestamp request.
        KeyReferenceSerialization.serialize(timestampKeyReference, signPayload);
        signPayload.add(new PayloadPart(PayloadTypes.TIMESTAMP_REQUEST, tsr.getData()));
        Request signRequest = new Request(session, JceCommands.SIGN_TIMESTAMP, signPayload);
        Response signResponse = broker.getResponseForRequest(signRequest);
        SpiHelper.checkStatus(signResponse);

        // get response payload:
        Payload signResponsePayload = signResponse.getPayload();
        PayloadPart timestampResponsePart = signResponsePayload.find(PayloadTypes.TIMESTAMP_RESPONSE);
        PayloadPart secondsPart = signResponsePayload.find(PayloadTypes.TIME_SECONDS_SINCE_EPOCH);
        // The seconds part is optional, but a missing timestamp response is an error.
        if (timestampResponsePart == null) {
            throw new ResponseException("timestamp response data missing");
        }
        if (secondsSinceEpochHolder != null && secondsSinceEpochHolder.length != 0 && secondsPart != null) {
            secondsSinceEpochHolder[0] = secondsPart.getInt();
        }
        return timestampResponsePart.getData();
    }

    /**
     * Returns nothing. A rejected timestamp can only surface through the status check on the
     * VERIFY_TIMESTAMP response. The request is rebuilt from data and algorithm exactly as in
     * getTimestamp, and then sent together with the timestamp to verify.
     */
    public static void verifyTimestamp(
            KeyReference timestampKeyReference, byte[] data, String algorithm, byte[] timestamp) {
        int session = HsmTransactionNumber.INSTANCE.next();
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        int alg = DigestAlgorithms.getConstant(algorithm);
        if (alg == -1) {
            throw new PrimusProviderException("unsupported digest: " + algorithm);
        }

        // query for timestamp request:
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, alg));
        payload.add(new PayloadPart(PayloadTypes.DIGEST_DATA, data));
        Request req = new Request(session, JceCommands.SINGLE_DIGEST_TIMESTAMP_QUERY, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
        PayloadPart tsr = r.getPayload().find(PayloadTypes.TIMESTAMP_REQUEST);
        if (tsr == null) {
            throw new ResponseException("timestamp request data missing");
        }

        // verify timestamp:
        Payload verifyPayload = new Payload();
        KeyReferenceSerialization.serialize(timestampKeyReference, verifyPayload);
        verifyPayload.add(new PayloadPart(PayloadTypes.TIMESTAMP_REQUEST, tsr.getData()));
        verifyPayload.add(new PayloadPart(PayloadTypes.TIMESTAMP_RESPONSE, timestamp));
        Request verifyRequest = new Request(session, JceCommands.VERIFY_TIMESTAMP, verifyPayload);
        Response verifyResponse = broker.getResponseForRequest(verifyRequest);
        SpiHelper.checkStatus(verifyResponse);
    }

    /**
     * Here data is already a hash, so the query round trip is skipped. The algorithm goes along
     * with HASH_DATA in the single SIGN_TIMESTAMP request. The seconds holder follows the same
     * rules as in getTimestamp.
     */
    public static byte[] getTimestampPrehashed(
            KeyReference timestampKeyReference, byte[] data, String algorithm, int[] secondsSinceEpochHolder) {
        int session = HsmTransactionNumber.INSTANCE.next();
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        int alg = DigestAlgorithms.getConstant(algorithm);
        if (alg == -1) {
            throw new PrimusProviderException("unsupported digest: " + algorithm);
        }

        // sign timestamp:
        Payload payload = new Payload();
        KeyReferenceSerialization.serialize(timestampKeyReference, payload);
        payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, alg));
        payload.add(new PayloadPart(PayloadTypes.HASH_DATA, data));
        Request req = new Request(session, JceCommands.SIGN_TIMESTAMP, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);

        // get response payload:
        Payload p = r.getPayload();
        PayloadPart tsr = p.find(PayloadTypes.TIMESTAMP_RESPONSE);
        PayloadPart sse = p.find(PayloadTypes.TIME_SECONDS_SINCE_EPOCH);
        if (tsr == null) {
            throw new ResponseException("timestamp response data missing");
        }
        if (secondsSinceEpochHolder != null && secondsSinceEpochHolder.length != 0 && sse != null) {
            secondsSinceEpochHolder[0] = sse.getInt();
        }
        return tsr.getData();
    }

    /**
     * Single VERIFY_TIMESTAMP request carrying key reference, algorithm, hash and timestamp. As in
     * verifyTimestamp, failure shows only through the status check.
     */
    public static void verifyTimestampPrehashed(
            KeyReference timestampKeyReference, byte[] data, String algorithm, byte[] timestamp) {
        int session = HsmTransactionNumber.INSTANCE.next();
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

        int alg = DigestAlgorithms.getConstant(algorithm);
        if (alg == -1) {
            throw new PrimusProviderException("unsupported digest: " + algorithm);
        }

        // verify timestamp:
        Payload payload = new Payload();
        KeyReferenceSerialization.serialize(timestampKeyReference, payload);
        payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, alg));
        payload.add(new PayloadPart(PayloadTypes.HASH_DATA, data));
        payload.add(new PayloadPart(PayloadTypes.TIMESTAMP_RESPONSE, timestamp));
        Request req = new Request(session, JceCommands.VERIFY_TIMESTAMP, payload);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
    }
}
