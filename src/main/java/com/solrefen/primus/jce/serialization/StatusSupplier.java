package com.solrefen.primus.jce.serialization;

/**
 * Anything that carries an HSM status code, such as a response header or an SpiException.
 */
public interface StatusSupplier {

    /**
     * @return the status code, see StatusIds
     */
    int getStatus();
}
