/*
 * Keeps one on/off in-operation flag in an AtomicBoolean, and each transition call reports whether
 * the flag actually changed. That changed result goes to the inherited propagation hooks before it
 * is returned.
 */
package com.solrefen.primus.jce.spi0;

import java.util.concurrent.atomic.AtomicBoolean;

public class BinaryOperationsState extends PropagatingOperationsState implements OperationsState {
    private final AtomicBoolean inOperation = new AtomicBoolean(false);
    
    public BinaryOperationsState() {
        this(null);
    }
    
    public BinaryOperationsState(OperationsState parent) {
        super(parent);
    }


    @Override
    public boolean inOperation() {
        final boolean newState = true;
        // getAndSet reads and writes in one atomic step, so if two threads enter at once only one
        // sees false before and returns true.
        final boolean previousState = inOperation.getAndSet(newState);
        final boolean changed = newState != previousState;
        propagateInOperation(changed);

        return changed;
    }

    @Override
    public boolean outOperation() {
        final boolean newState = false;
        final boolean previousState = inOperation.getAndSet(newState);
        final boolean changed = newState != previousState;
        propagateOutOperation(changed);

        return changed;
    }

    @Override
    public boolean isInOperation() {
        return inOperation.get();
    }


}
