/*
 * Checks the wire format of Request and Response. Messages are serialized into a buffer sized by
 * size(), read back with deserializeFrom, and compared by equals and by payload lookups. It also
 * checks that a response's session id is matched against the request, that a truncated buffer
 * reports the length it needs, and how algorithm names map to OIDs.
 */
package com.solrefen.primus.jce.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.naming.Oid;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.DeterministicSignature;
import com.solrefen.primus.jce.transport.TransportBufferUnderflowException;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SerializationTest {

    /**
     * The buffer is exactly size() bytes long. Writing more throws BufferOverflowException and
     * writing less leaves bytes remaining, so both mismatches fail. flip then sets the limit to
     * the written length for reading.
     */
    private static ByteBuffer serialized(PrimusSerializable message) {
        ByteBuffer buf = ByteBuffer.allocate(message.size());
        message.serialize(buf);
        assertFalse(buf.hasRemaining(), "size() must match what serialize writes");
        buf.flip();
        return buf;
    }

    @Test
    void requestAndResponseSurviveTheWire() {
        // The payload holds one byte-array part and one int part, so both kinds of part cross the
        // wire.
        Payload payload = new Payload(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, new byte[] {1, 2, 3, 4, 5}));
        payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, 42));
        Request request = new Request(11, JceCommands.LOGIN_REQUEST, payload);
        Request readRequest = Request.deserializeFrom(serialized(request));
        assertEquals(request, readRequest);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, readRequest.getPayload().findData(PayloadTypes.LOGINDATA_BYTES));
        assertEquals(42, readRequest.getPayload().find(PayloadTypes.PUBLIC_DATA).getInt());

        // Built from the request, the response carries its session id 11, as the message below
        // shows.
        Response response = new Response(request, StatusIds.OBJECT_NOT_FOUND, new Payload(new PayloadPart(PayloadTypes.PUBLIC_DATA, 7)));
        Response readResponse = Response.deserializeFrom(serialized(response));
        assertEquals(response, readResponse);
        assertEquals(StatusIds.OBJECT_NOT_FOUND, readResponse.getStatus());
        readResponse.checkSessionIds(request); // same ids: nothing thrown
        Request other = new Request(12, JceCommands.LOGIN_REQUEST);
        // Request 12 has a different id, so the check throws with both ids in the message.
        ResponseException e = assertThrows(ResponseException.class, () -> readResponse.checkSessionIds(other));
        assertTrue(e.getMessage().contains("bad session id 11; expected 12"), e.getMessage());
    }

    @Test
    void truncatedMessageTellsTheLimitItNeeds() {
        Response response = new Response(new Request(3, JceCommands.LOGIN_REQUEST), StatusIds.OK,
                new Payload(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, new byte[16])));
        ByteBuffer whole = serialized(response);
        // The wrapped view shares the array but ends four bytes early, cutting off the tail of the
        // last part.
        ByteBuffer part = ByteBuffer.wrap(whole.array(), 0, whole.limit() - 4);
        TransportBufferUnderflowException e = assertThrows(TransportBufferUnderflowException.class,
                () -> Response.deserializeFrom(part));
        // getLimitNeeded gives the length of the whole message, not only the four missing bytes.
        assertEquals(whole.limit(), e.getLimitNeeded());
    }

    @Test
    void algorithmNamesMatchIgnoringCaseOnly() {
        byte[] sha256 = Oid.ecdsaOid("SHA256withECDSA");
        // Case is ignored, and the ECDETDSA name maps to the same OID as plain ECDSA.
        assertArrayEquals(sha256, Oid.ecdsaOid("sha256WITHecdsa"));
        assertArrayEquals(sha256, Oid.ecdsaOid("SHA256withECDETDSA"));
        // A hyphen in the hash name makes a different name, which is refused.
        assertThrows(IllegalArgumentException.class, () -> Oid.ecdsaOid("SHA-256withECDSA"));
        // Lower-case ecddsa counts as deterministic and EdDSA does not. NONEwithECDSA has no
        // deterministic counterpart.
        assertTrue(DeterministicSignature.isDeterministicAlgorithm("sha256withecddsa"));
        assertFalse(DeterministicSignature.isDeterministicAlgorithm("SHA512withEdDSA"));
        assertFalse(DeterministicSignature.hasDeterministicAlgorithmVersion("NONEwithECDSA"));
    }
}
