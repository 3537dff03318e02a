package com.solrefen.primus.jce.monitoring;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread factory producing daemon threads.
 * <p>
 * The first thread created by any instance bears the exact name. Every other thread extends this name by a
 * dash (-) followed by an instance number which is shared among all factories and increases monotonically,
 * the first suffixed thread being numbered with 2.
 */
public class DaemonizingThreadFactory implements ThreadFactory {
    private static final long initialthreadnumber = 1L;
    private final static AtomicLong instance = new AtomicLong(initialthreadnumber);
    private final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private final String name;

    /**
     * Creates a thread factory based on the default thread factory which marks every new thread as daemon
     * and decorates it with an automatic generated name.
     *
     * @param name the base name of every newly created thread.
     */
    public DaemonizingThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread thread = threadFactory.newThread(r);
        final long i = instance.getAndIncrement();
        // The counter is static, so only the very first thread across all factories gets the
        // bare name; later threads get "-2", "-3", and so on, whatever factory creates them.
        final String name = (i == initialthreadnumber) ? this.name : this.name + "-" + i;
        thread.setName(name);
        // Daemon workers do not keep the JVM alive if a pool is not shut down.
        thread.setDaemon(true);
        return thread;
    }
}
