package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.conf.TransportConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the shared transport of each transport configuration.
 */
public class TransportManager {

    /**
     * Keyed by configuration equality, so equal configurations share one transport.
     */
    private static final Map<TransportConfiguration, Transport> transports = new ConcurrentHashMap<TransportConfiguration, Transport>();

    private TransportManager() {
    }

    /**
     * @return the transport registered for transportConfiguration, or null if there is none.
     */
    public static Transport getTransport(TransportConfiguration transportConfiguration) {
        return transports.get(transportConfiguration);
    }

    /**
     * Registers transport for transportConfiguration unless one is registered already; then the
     * existing one stays. Callers read back with getTransport to learn which one won.
     */
    public static void putTransport(TransportConfiguration transportConfiguration, Transport transport) {
        transports.putIfAbsent(transportConfiguration, transport);
    }
}
