package com.solrefen.primus.jce.spi0;

/**
 * Counts the operations running concurrently on one request broker.
 */
public class BrokerOperationsState extends ReferenceCountedOperationsState {

    public BrokerOperationsState() {
        super();
    }

}
