package com.solrefen.primus.jce.logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates instance names as simple auto-counter names.
 *
 */
public class InstanceCounter {

    // purely numerical logging names:

    private final AtomicLong counter=new AtomicLong(0L);

    /**
     * Names run "#0", "#1", and so on. The AtomicLong gives concurrent callers distinct names.
     */
    public String getNextInstanceName() {
        return "#"+counter.getAndIncrement();
    }

}
