package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.broker.RequestBroker;

/**
 * The operations state of an SPI object: in operation from its init request to its final one,
 * propagated to the broker, and cancelable through the channel it is dispatched to.
 */
public class SpiOperationsState extends CancellableBinaryUnhookingOperationsState {

    public SpiOperationsState(RequestBroker broker) {
        super(broker);
    }

}
