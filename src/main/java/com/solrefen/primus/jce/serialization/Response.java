/*
 * Pairs a response header with a payload and turns it to and from wire bytes. The header fields
 * are copied into this object, but the data length always comes from the payload, so serializing
 * writes a length that matches the payload bytes that follow. Deserialization reads the header,
 * rejects an incompatible platform or major version, optionally bounds the declared length, checks
 * that the buffer holds that many bytes, and then parses the payload. checkSessionIds compares a
 * response with the request it answers, and equality and hashing combine the header fields with
 * the payload.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.TransportBufferUnderflowException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A response header plus a payload.
 */
public class Response extends ResponseHeader implements Dump {

    /**
     * Read once when the class loads, default true; when false the negative and upper-bound checks
     * in deserializeFrom are skipped, but the buffer-remaining check still runs.
     */
    private static final boolean checkIncomingResponseLength = PrimusJceConfiguration.getBooleanProperty("checkIncomingResponseLength", true);

    /**
     * An instance that will never be used as is.
     */
    public static final Response PROTOTYPE = new Response();


    private final Payload payload;

    /**
     * Header fields come from ResponseHeader(): protocol PROTOCOL_VERSION, commandId 0,
     * hsmTransactionId -1, hsmGeneration -1, networkTransactionNumber 0, status OK, with an empty
     * payload.
     */
    public Response() {
        this.payload = new Payload();
    }

    public Response(ProtocolCommon request, int status, Payload payload) {
        super(request, status, -1); // the data length is taken from the payload, see getDataLength()
        this.payload = payload;
    }

    public Response(ProtocolCommon request, int status) {
        this(request, status, new Payload());
    }

    public Response(ResponseHeader header) {
        this(header, new Payload());
    }

    /**
     * The header's stored dataLength is copied but has no effect, because getDataLength is
     * overridden to return the payload size.
     */
    protected Response(ResponseHeader header, Payload payload) {
        super(header);
        this.payload = payload;
    }

    @Override
    public int size() {
        // Total wire size: the header's fixed size plus the payload's serialized size.
        return super.size() + payload.size();
    }

    @Override
    public int getDataLength() {
        return payload.size();
    }

    public Payload getPayload() {
        return payload;
    }

    @Override
    public void serialize(ByteBuffer buf) {
        // Header first, and its length field is written through getDataLength, so it equals
        // payload.size() and the receiver knows how many payload bytes follow.
        super.serialize(buf);
        payload.serialize(buf);
    }

    public static Response deserializeFrom(ByteBuffer buf) {
        ResponseHeader header = ResponseHeader.deserializeFrom(buf);
        int protocolVersion = header.getProtocolVersion();
        int expectedProtocolVersion = ResponseHeader.PROTOCOL_VERSION;
        // Only the platform byte and the major byte must match; the low 16 flag bits may differ,
        // e.g. 0x00050003 passes against 0x00050000. The header parse has already thrown for any
        // major other than 4 or 5.
        if (!isCompatibleVersion(protocolVersion, expectedProtocolVersion)) {
            throw new BadProtocolException(protocolVersion, expectedProtocolVersion);
        }

        int dataLength = header.getDataLength();
        // A zero length means no payload bytes were sent, so none are read and the response gets
        // an empty payload.
        if (dataLength == 0) {
            return new Response(header);
        }
        if (checkIncomingResponseLength) {
            int bigMaxSaneInDataSize = SpiHelper.BIG_MAX_SANE_IN_DATA_SIZE;
            Loggers.SNTY_LOG.log("response deserialization: pre-checking response data size", dataLength, "against big max sane in-data size",
                    bigMaxSaneInDataSize);
            if (dataLength < 0) {
                throw new ResponseException("bad response data length " + dataLength);
            }
            if (dataLength > bigMaxSaneInDataSize) {
                throw new ResponseException("response data length " + dataLength + " exceeds " + bigMaxSaneInDataSize);
            }
        }

        // all remaining response data has to be contained in buf
        if (buf.remaining() < dataLength) {
            // The exception carries the buffer position that would be needed, e.g. position 40
            // with dataLength 100 reports 140.
            throw new TransportBufferUnderflowException(buf.position() + dataLength);
        }

        final Payload parsedPayload;
        try {
            // A payload whose inner structure runs past the buffer raises
            // BufferUnderflowException, which is rethrown as ResponseException with the cause's
            // message chain.
            parsedPayload = Payload.deserializeFrom(buf);
        } catch (BufferUnderflowException e) {
            throw new ResponseException("bad data in payload deserialization: " + PayloadPart.getMessageContainingThrowableFromChain(e), e);
        }
        return new Response(header, parsedPayload);
    }

    @Override
    public PrimusSerializable deserialize(ByteBuffer buf) {
        // Ignores this instance and builds a new response, so calling it on PROTOTYPE yields a
        // freshly parsed object.
        return deserializeFrom(buf);
    }

    public void checkSessionIds(ProtocolCommon request) {
        checkSessionIds(this, request);
    }

    /**
     * Check for matching HSM transaction id and matching network transaction number.
     *
     * @param actual   this response
     * @param expected the request in response to which this response was sent
     * @throws ResponseException with detailed message if some check fails
     */
    public static void checkSessionIds(ProtocolCommon actual, ProtocolCommon expected) {
        // Created only on the first mismatch; both checks run before throwing, so one exception
        // reports every problem joined with " // ", e.g. "bad network transaction number 7;
        // expected 8 // bad session id 3; expected 4".
        List<String> problems = null;
        if (actual.getNetworkTransactionNumber() != expected.getNetworkTransactionNumber()) {
            problems = problems == null ? new LinkedList<>() : problems;
            problems.add(
                    "bad network transaction number " + actual.getNetworkTransactionNumber() + "; expected " + expected.getNetworkTransactionNumber());
        }
        if (actual.getHsmTransactionId() != expected.getHsmTransactionId()) {
            problems = problems == null ? new LinkedList<>() : problems;
            problems.add("bad session id " + actual.getHsmTransactionId() + "; expected " + expected.getHsmTransactionId());
        }
        if (problems != null && problems.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < problems.size(); i++) {
                if (i > 0) {
                    sb.append(" // ");
                }
                sb.append(problems.get(i));
            }
            String problem = sb.toString();
            throw new ResponseException(problem);
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        } else if (that == null) {
            return false;
        } else if (that.getClass() != getClass()) {
            return false;
        }
        return equals(this, (Response) that);
    }

    protected static boolean equals(Response first, Response second) {
        if (first == second) {
            return true;
        } else if (first == null || second == null) {
            return false;
        }
        // The header comparison reads lengths through getDataLength, which for a Response is the
        // payload size, so two responses whose payloads are equal also agree on length.
        return equals((ResponseHeader) first, (ResponseHeader) second) && equals(first.payload, second.payload);
    }

    protected static boolean equals(Payload first, Payload second) {
        if (first == second) {
            return true;
        } else if (first == null || second == null) {
            return false;
        }
        return first.equals(second);
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    protected static int hashCode(Response response) {
        if (response == null) {
            return 0;
        }
        final int prime = 31;
        int result = 1;
        // Same 31-based combination as the header hash, extended by the payload hash.
        result = prime * result + hashCode((ResponseHeader) response);
        result = prime * result + hashCode(response.payload);
        return result;
    }

    protected static int hashCode(Payload payload) {
        if (payload == null) {
            return 0;
        }
        return payload.hashCode();
    }

    @Override
    public String toString() {
        return "Response[" + super.toString() + ", " + payload + "]";
    }

    @Override
    public String dump() {
        // The header dump already ends with a newline, so the payload dump starts on its own line.
        return "<response>" + "\n" + super.dump() + (payload == null ? "" : payload.dump()) + "</response>" + "\n";
    }

}
