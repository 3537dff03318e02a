package com.solrefen.primus.jce.spi0;

/**
 * An operations state that can hold off new operations for a while.
 */
public interface PausableOperationsState extends OperationsState {

    /**
     * Makes inOperation wait until millis milliseconds from now have passed.
     */
    void pauseOperation(long millis);

}
