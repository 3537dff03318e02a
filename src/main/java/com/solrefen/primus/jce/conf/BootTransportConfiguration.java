package com.solrefen.primus.jce.conf;

/**
 * Configuration of the boot transport, which a keystore uses until its configuration is loaded.
 * It has no host, port or user; as a class of its own it never equals a real configuration.
 */
public class BootTransportConfiguration extends TransportConfiguration {

	public BootTransportConfiguration() {
		super((String) null, (Integer) null, (String) null);
	}

}
