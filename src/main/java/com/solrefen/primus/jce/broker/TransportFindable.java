package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.transport.Transport;

/**
 * A {@link BrokerStack} that knows its {@link Transport} might implement this interface to make it possible to
 * {@link TransportFinder#findTransport find} the transport instance.
 */
public interface TransportFindable {

    /**
     * TransportFinder asks only the last element of a stack.
     */
    Transport findTransport();

}
