package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Hooks to run at the end of a session (logout), kept in a queue per transport configuration.
 */
public class SessionHooks {

    public static final SessionHooks INSTANCE = new SessionHooks();

    private final ConcurrentMap<TransportConfiguration, Queue<Runnable>> hooks = new ConcurrentHashMap<>();

    private SessionHooks() {
    }

    private Queue<Runnable> queue(TransportConfiguration transportConfiguration) {
        return hooks.computeIfAbsent(transportConfiguration, k -> new ConcurrentLinkedQueue<>());
    }

    /**
     * Hooks of one configuration are polled and run in registration order.
     */
    public void registerHook(TransportConfiguration transportConfiguration, Runnable hook) {
        queue(transportConfiguration).add(hook);
    }

    /**
     * Removes the oldest hook of the configuration without running it, or gives null when there is
     * none.
     */
    public Runnable poll(TransportConfiguration transportConfiguration) {
        final Queue<Runnable> q = hooks.get(transportConfiguration);
        return q == null ? null : q.poll();
    }

    /**
     * Removes and runs the oldest hook, handing it the configuration first if it takes one. A hook
     * that throws is gone all the same.
     *
     * @return the number of hooks still queued, 0 when none was left to run
     */
    public int runOneHook(TransportConfiguration transportConfiguration) {
        final Runnable hook = poll(transportConfiguration);
        if (hook == null) {
            return 0;
        }
        if (hook instanceof EphemeralKeyCleanup.HookAnnotationTaker) {
            ((EphemeralKeyCleanup.HookAnnotationTaker) hook).take(transportConfiguration);
        }
        hook.run();
        final Queue<Runnable> q = hooks.get(transportConfiguration);
        return q == null ? 0 : q.size();
    }
}
