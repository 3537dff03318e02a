/*
 * Finds a broker stack's transport: it follows next links to the last layer and asks it, if it is
 * TransportFindable, otherwise returns null.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.transport.Transport;

public class TransportFinder {

    public static Transport findTransport(final BrokerStack brokerStack) {
        BrokerStack bs = brokerStack, next;
        while ((next = bs.next) != null)
            bs = next;
        if (bs instanceof TransportFindable)
            return ((TransportFindable) bs).findTransport();
        else
            return null;
    }

}
