/*
 * Measures how long a channel stays active and records it in Statistics, on top of
 * reference-counted state. It also keeps a cancel flag that is reported once, like the other
 * cancellable states.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.stats.Statistics;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ChannelOperationsState extends ReferenceCountedOperationsState implements CancellableOperationsState {
    private static final Statistics stats = Statistics.get(ChannelOperationsState.class);
    private final AtomicLong start = new AtomicLong(0);
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    @Override
    public boolean inOperation() {
        final boolean changed = super.inOperation();
        if(changed) {
            // The clock starts only when the superclass reports a change, so calls that change
            // nothing keep the first start time.
            start.set(System.currentTimeMillis());
        }

        return changed;
    }

    @Override
    public boolean outOperation() {
        final boolean changed = super.outOperation();
        if(changed) {
            // getAndSet(0) reads the start and resets it; for example, start 1000 and now 1250
            // give took 250, which feeds the min, max and count statistics plus one channel-active
            // event.
            final long took = System.currentTimeMillis() - start.getAndSet(0);
            stats.min("channel-active-millis-min", took);
            stats.max("channel-active-millis-max", took);
            stats.count("channel-active-time", took);
            stats.event("channel-active");
        }

        return changed;
    }

    @Override
    public void cancelOperation() {
        canceled.set(true);
    }

    @Override
    public boolean isOperationCanceled() {
        final boolean wasCanceled = canceled.getAndSet(false);
        final boolean cancelFlagged = collectCancelFlags();

        return wasCanceled || cancelFlagged;
    }

}
