package com.solrefen.primus.jce.spi0;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the track of active operations using reference counting,
 * propagates active operation to parent's level.
 */
public class ReferenceCountedOperationsState extends PropagatingOperationsState implements OperationsState {

    private final AtomicLong operationReferenceCounter = new AtomicLong(0);

    public ReferenceCountedOperationsState() {
        this(null);
    }

    public ReferenceCountedOperationsState(OperationsState parent) {
        super(parent);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean inOperation() {
        // getAndIncrement returns the count before this entry, so of any number of concurrent
        // callers only the one that moves it from 0 to 1 sees firstEntry as true.
        final long oldOperation = operationReferenceCounter.getAndIncrement();
        final boolean firstEntry = oldOperation == 0;
        propagateInOperation(firstEntry);
        return firstEntry;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean outOperation() {
        // Only the call that brings the count back to exactly 0 reports lastOut, so every call
        // here must pair with an earlier inOperation.
        final long newOperation = operationReferenceCounter.decrementAndGet();
        final boolean lastOut = newOperation == 0;
        propagateOutOperation(lastOut);
        return lastOut;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isInOperation() {
        return translateOperation(operationReferenceCounter.get());
    }

    /**
     * Only a positive count means in operation; zero and any negative count do not.
     */
    private static boolean translateOperation(long operationState) {
        return operationState > 0;
    }

    /**
     * Returns the number of access to resource that keeps
     * OperationsState object.
     *
     * @return the number of access to resource that keeps OperationsState object
     */
    public long getUseCount() {
        return operationReferenceCounter.get();
    }
}
