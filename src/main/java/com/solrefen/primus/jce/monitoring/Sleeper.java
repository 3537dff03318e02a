package com.solrefen.primus.jce.monitoring;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * Sleeping and spinning without checked exceptions.
 */
public class Sleeper {

    /**
     * If set, an interrupt does not cut a sleep short: the sleep goes on for the rest of its time.
     * Either way the thread's interrupt status is set again afterwards.
     */
    private static final boolean ignoreInterruptedExceptionWhileSleep = PrimusJceConfiguration
            .getBooleanProperty("ignoreInterruptedExceptionWhileSleep", false);

    private Sleeper() {
    }

    public static boolean ignoreInterruptedExceptionWhileSleep() {
        return ignoreInterruptedExceptionWhileSleep;
    }

    /**
     * Zero or negative times return at once.
     *
     * @return true if the thread was interrupted during the sleep
     */
    public static boolean sleepMillis(long millis) {
        boolean interrupted = false;
        final long end = System.currentTimeMillis() + millis;
        long left = millis;
        while (left > 0) {
            try {
                Thread.sleep(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                if (!ignoreInterruptedExceptionWhileSleep) {
                    break;
                }
                left = end - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return interrupted;
    }

    public static void sleepSeconds(long seconds) {
        sleepMillis(TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * Busy-waits instead of sleeping, so the thread keeps its processor for the whole time.
     */
    public static void spinMillis(long millis) {
        final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (end - System.nanoTime() > 0) {
            Thread.onSpinWait();
        }
    }
}
