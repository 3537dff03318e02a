/*
 * Adds a cancel flag to the unhooking binary state; cancelOperation sets it and
 * isOperationCanceled reads it.
 */
package com.solrefen.primus.jce.spi0;

import java.util.concurrent.atomic.AtomicBoolean;

public class CancellableBinaryUnhookingOperationsState extends BinaryUnhookingOperationsState implements CancellableOperationsState {
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    public CancellableBinaryUnhookingOperationsState(OperationsState parent) {
        super(parent);
    }

    @Override
    public void cancelOperation() {
        canceled.set(true);
    }

    @Override
    public boolean isOperationCanceled() {
        // getAndSet clears the flag as it reads it, so a cancel is reported once;
        // collectCancelFlags still runs on every call because it is evaluated before the ||.
        final boolean wasCanceled = canceled.getAndSet(false);
        final boolean cancelFlagged = collectCancelFlags();

        return wasCanceled || cancelFlagged;
    }

}
