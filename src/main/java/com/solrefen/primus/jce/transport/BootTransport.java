/*
 * Acts as a transport that never connects. State queries report not connected, not authenticated
 * and a fixed "DUMMY" state, and lifecycle calls do nothing. Every send and receive overload
 * pauses and then fails through delayAndSignalEOF. Module and broker lookups return null, and each
 * instance has its own BootTransportConfiguration.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.BootTransportConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.serialization.PrimusSerializable;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * 
 * Internal Class for Transport
 */
public class BootTransport extends Transport {
	
	private final static int delayMillis = 100;
	
	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public String getConnectionState() {
		return connectionDummyState;
	}

	@Override
	public boolean isInWait() {
		return false;
	}

	@Override
	public ByteChannel getByteChannel() {
		return null;
	}

	@Override
	public void connect() {
	}

	@Override
	public void close() {
	}

	@Override
	public void closeSpecific(ByteChannel specific) {
	}

	@Override
	public void send(PrimusSerializable data) {
		delayAndSignalEOF();
	}

	@Override
	public void clearCookie() {		
	}

	@Override
	public void send(ByteChannel specific, PrimusSerializable command) {
		delayAndSignalEOF();
	}

	@Override
	public PrimusSerializable receive(PrimusSerializable dummy) {
		delayAndSignalEOF();
		// Never reached, because delayAndSignalEOF always throws.
		return null;
	}

	@Override
	public PrimusSerializable receive(PrimusSerializable dummy,
			boolean transportStream) {
		delayAndSignalEOF();
		return null;
	}

	@Override
	public PrimusSerializable receive(ByteChannel specific,
			PrimusSerializable dummy, boolean transportStream) {
		delayAndSignalEOF();
		return null;
	}

	@Override
	public void send(ByteBuffer data) {
		delayAndSignalEOF();
	}

	@Override
	public void receive(ByteBuffer data) {
		delayAndSignalEOF();
	}

	@Override
	public TransportConfiguration getTransportConfiguration() {
		return bootTransportConfiguration;
	}

	@Override
	public long getConnectionInstance() {
		return connectionDummyNumber;
	}

	@Override
	public long getConnectionInstance2() {
		return connectionDummyNumber;
	}

	/**
	 * Never newer than any other instance, in line with the fixed connection instance number.
	 */
	@Override
	public boolean connectionInstanceIsNewerThan(long otherInstance) {
		return false;
	}

	@Override
	public Object findModule(Class<?> moduleKey) {
		return null;
	}

	@Override
	public Object findModule(ByteChannel specific, Class<?> moduleKey) {
		return null;
	}
	
	@Override
	public void setAssotiatedBroker(RequestBroker broker) {		
	}
	
	@Override
	public RequestBroker getAssotiatedBroker() {
		return null;
	}	
	
	/**
	 * Sleeps delayMillis (100 ms) and then throws a TransportException wrapping an EOFException.
	 * If the sleep is interrupted, the InterruptedException is wrapped instead. Callers therefore
	 * see an end-of-stream failure after the pause.
	 */
	private static void delayAndSignalEOF() throws TransportException
	{
		Exception ex;
		
		try {
			Thread.sleep(delayMillis);
			ex = new EOFException();
			
		} catch (InterruptedException e) {
			ex = e;
		}
		throw new TransportException(ex);
	}
	
	/**
	 * All BootTransport instances are equal, so hashCode returns the shared constant 2 to stay
	 * consistent with equals.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof BootTransport;
	}
	
	@Override
	public int hashCode() {
		return connectionDummyNumber;
	}
	
	/**
	 * Used both as the connection instance number and as the hash code.
	 */
	private static final int connectionDummyNumber = 2;
	private static final String connectionDummyState = "DUMMY";

	private final TransportConfiguration bootTransportConfiguration =  new BootTransportConfiguration();
	
}
