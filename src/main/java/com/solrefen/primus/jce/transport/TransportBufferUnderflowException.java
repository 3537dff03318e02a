package com.solrefen.primus.jce.transport;

import java.nio.BufferUnderflowException;

/**
 * A message does not fit into the bytes read so far. It tells the buffer limit the whole message
 * needs, so the reader can grow its buffer to that size at once.
 */
public class TransportBufferUnderflowException extends BufferUnderflowException {
    private static final long serialVersionUID = 5412287775630117611L;

    private final int limitNeeded;

    /**
     * @param limitNeeded the buffer position at which the whole message would end
     */
    public TransportBufferUnderflowException(final int limitNeeded) {
        this.limitNeeded = limitNeeded;
    }

    public int getLimitNeeded() {
        return limitNeeded;
    }
}
