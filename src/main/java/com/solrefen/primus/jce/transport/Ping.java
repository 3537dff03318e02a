/*
 * Checks a transport by sending to it. The factories resolve a configuration from a host and port,
 * or take the current configuration, and obtain the shared transport for it. ping sends an empty
 * buffer and then closes that transport.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.conf.TransportConfiguration;

import java.nio.ByteBuffer;

/**
 * Ping Utility Class for Transport
 */
public class Ping {

	public static Ping getPing(String hsmHost, int hsmPort){
		return getPing(hsmHost, String.valueOf(hsmPort));
	}
	public static Ping getPing(String hsmHost, String hsmPort){
		return getPing(TransportConfiguration.dispatchConfigurationOf(hsmHost, hsmPort, null));
	}
	public static Ping getPing(){
		return getPing(TransportConfiguration.getCurrentTransportConfiguration());
	}
	private static Ping getPing(TransportConfiguration transportConfiguration){
		return new Ping(SharedTransport.getSharedTransport(transportConfiguration));
	}
	
	private Ping(Transport transport){		
		this.transport = transport;
	}
	
	public void ping(){
		transport.send(ByteBuffer.wrap(new byte[0]));
		transport.close();
	}	

	private final Transport transport;
}
