package com.solrefen.primus.jce.spi0;

/**
 * An operations state whose running operation can be asked to stop.
 */
public interface CancellableOperationsState extends OperationsState {

    /**
     * Requests that the running operation be canceled.
     */
    void cancelOperation();

    /**
     * @return whether a cancel was requested since the last query
     */
    boolean isOperationCanceled();

}
