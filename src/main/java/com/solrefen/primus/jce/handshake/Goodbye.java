/*
 * Serializes the payload-free GOODBYE request. Each instance takes a transaction number from
 * HsmTransactionNumber when it is built, and size, alignment, serialize and toString each build a
 * new Request from that number. Deserializing parses a Request through its prototype and discards
 * it, returning a new Goodbye with a new number.
 */
package com.solrefen.primus.jce.handshake;

import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;

import java.nio.ByteBuffer;

/**
 * Ends a session between SPI and Primus
 * 
 */
public class Goodbye implements PrimusSerializable {

	/**
	 * Creating this prototype uses up one transaction number when the class loads.
	 */
	public static final Goodbye PROTOTYPE = new Goodbye();

	private final int session;

	public Goodbye() {
		this.session = HsmTransactionNumber.INSTANCE.next();
	}

	public Request getRequest() {
		return new Request(session, JceCommands.GOODBYE);
	}

	@Override
	public int size() {
		return getRequest().size();
	}

	@Override
	public int alignment() {
		return getRequest().alignment();
	}

	@Override
	public void serialize(final ByteBuffer buf) {
		getRequest().serialize(buf);
	}

	public static Goodbye deserializeFrom(final ByteBuffer buf) {
		// The parsed request is dropped; only its consumption of the buffer matters here.
		Request.PROTOTYPE.deserialize(buf);
		return new Goodbye();
	}

	@Override
	public PrimusSerializable deserialize(final ByteBuffer buf) {
		return deserializeFrom(buf);
	}

	@Override
	public String toString() {
		return "Goodbye " + getRequest();
	}
}
