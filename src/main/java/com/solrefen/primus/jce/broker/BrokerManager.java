package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.transport.Transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the shared request broker of each transport.
 */
public class BrokerManager {

    /**
     * Keyed by transport equality, so e.g. all BootTransport instances share one broker.
     */
    private static final Map<Transport, RequestBroker> brokers = new ConcurrentHashMap<Transport, RequestBroker>();

    private BrokerManager() {
    }

    /**
     * @return the broker registered for transport, or null if there is none.
     */
    public static RequestBroker getBroker(Transport transport) {
        return brokers.get(transport);
    }

    /**
     * Registers broker for transport unless one is registered already; then the existing one stays.
     * Callers read back with getBroker to learn which one won.
     */
    public static void putBroker(Transport transport, RequestBroker broker) {
        brokers.putIfAbsent(transport, broker);
    }

    /**
     * Unregisters broker, but only if it is the one registered for transport, so disposing a
     * broker that lost the registration race leaves the winner in place.
     */
    public static void removeBroker(Transport transport, RequestBroker broker) {
        brokers.remove(transport, broker);
    }
}
