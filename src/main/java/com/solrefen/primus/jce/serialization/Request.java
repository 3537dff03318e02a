/*
 * Pairs a RequestHeader with a Payload and serializes them back to back, header first.
 * getDataLength is overridden to return the payload size, and because the header's serialize,
 * equals and hashCode read it through the getter, the header's stored length plays no part in
 * them. deserializeFrom checks the protocol version and the available bytes before reading the
 * payload.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.transport.TransportBufferUnderflowException;

import java.nio.ByteBuffer;

/**
 * 
 * Represents request message to primus.
 * 
 */
public class Request extends RequestHeader implements Annotationable, Dump {

	public final static Request PROTOTYPE = new Request();
	
	private final Payload payload;
	/**
	 * Annotations take no part in equals, hashCode or serialization.
	 */
	private final TypedAnnotations annotations = new TypedAnnotations();

	public Request(int hsmTransactionId, int commandId, Payload payload) {
		// The -1 stored as header data length is never reported, since getDataLength returns
		// payload.size().
		super(hsmTransactionId, commandId, -1);
		this.payload = payload;
	}

	public Request(int hsmTransactionId, int commandId) {
		this(hsmTransactionId, commandId, new Payload());
	}
	
	Request() {
		this.payload = new Payload();
	}
	
	public Request(RequestHeader header) {
		this(header, new Payload());
	}
	
	public Request(RequestHeader header, Payload payload) {
		super(header);
		this.payload = payload;
	}
	
	@Override
	public int size() {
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
	public void serialize(java.nio.ByteBuffer buf) {
		super.serialize(buf);
		payload.serialize(buf);
	}

	public static Request deserializeFrom(java.nio.ByteBuffer buf) {
		RequestHeader header = RequestHeader.deserializeFrom(buf);
		final int protocolVersion = header.getProtocolVersion();
		final int expectedProtocolVersion = ResponseHeader.PROTOCOL_VERSION;
		// The version is checked before any payload byte is read, so a mismatch leaves the buffer
		// just past the header.
		if (!isCompatibleVersion(protocolVersion, expectedProtocolVersion)) {
			throw new BadProtocolException(protocolVersion, expectedProtocolVersion);
		}
		int dataLength = header.getDataLength();
		if (dataLength == 0) {
			return new Request(header);
		} else if (buf.remaining() < dataLength) {
			throw new TransportBufferUnderflowException(buf.position() + dataLength);
		} else {
			Payload payload = Payload.deserializeFrom(buf);
			return new Request(header, payload);
		}
	}

	@Override
	public PrimusSerializable deserialize(java.nio.ByteBuffer buf) {
		return deserializeFrom(buf);
	}

	
	@Override
	public void setAnnotation(Object annotation) {
		annotations.setAnnotation(annotation);
	}

	@Override
	public Object getAnnotation() {
		return annotations.getAnnotation();
	}

	@Override
	public Object getAnnotation(Class<?> clazz) {
		return annotations.getAnnotation(clazz);
	}

	@Override
	public boolean equals(Object that) {
		if (that == this) {
			return true;
		}
		if (that == null) {
			return false;
		}
		if (that.getClass() != this.getClass()) {
			return false;
		}
		return equals(this, (Request)that);
	}

	protected static boolean equals(Request first, Request second) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		// The header comparison goes through the getters, so two requests compare by payload size,
		// not by stored header length.
		return equals(first, (RequestHeader) second) && equals(first.payload, second.payload);
	}

	protected static boolean equals(Payload first, Payload second) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		return first.equals(second);
	}

	@Override
	public int hashCode() {
		return hashCode(this);
	}
	
	/**
	 * The header hash also reads getDataLength, so it too reflects payload size.
	 */
	protected static int hashCode(Request request) {
		if (request == null) {
			return 0;
		}
		final int prime = 31;
		int result = 1;
		result *= prime;
		result += hashCode((RequestHeader)request);
		result *= prime;
		result += hashCode(request.payload);
		return result;
	}

	protected static int hashCode(Payload payload) {
		if (payload == null) {
			return 0;
		} else {
			return payload.hashCode();
		}
	}

	@Override
	public String toString() {
		return "Request[" + super.toString() + ", " + payload + ']';
	}

	@Override
	public String dump() {
		return "<request>\n"
				+ super.dump()
				+ (payload == null ? "" : payload.dump())
				+ "</request>\n";
	}
}
