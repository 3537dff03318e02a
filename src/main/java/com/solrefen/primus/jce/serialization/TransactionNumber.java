package com.solrefen.primus.jce.serialization;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe source of the network transaction numbers of requests. Subclasses with their own
 * INSTANCE count separately.
 */
public class TransactionNumber {

    public static final TransactionNumber INSTANCE = new TransactionNumber();

    private final AtomicInteger counter = new AtomicInteger();

    protected TransactionNumber() {
    }

    /**
     * Counts up from 1 and wraps around, skipping Header.NO_HSM_TRANSACTION_ID (-1), so a drawn
     * number is never the "none" marker.
     */
    public int next() {
        int n;
        do {
            n = counter.incrementAndGet();
        } while (n == Header.NO_HSM_TRANSACTION_ID);
        return n;
    }
}
