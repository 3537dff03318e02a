package com.solrefen.primus.jce.spi0;

/**
 * Tracks whether an object is in an operation, e.g. a request on its way to the Primus and back.
 */
public interface OperationsState {

    /**
     * Marks the start of an operation.
     *
     * @return whether this call changed the state to in operation
     */
    boolean inOperation();

    /**
     * Marks the end of an operation.
     *
     * @return whether this call changed the state to out of operation
     */
    boolean outOperation();

    boolean isInOperation();

}
