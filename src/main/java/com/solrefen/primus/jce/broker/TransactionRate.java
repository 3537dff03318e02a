/*
 * Limits requests to at most transactionLimitPerSecond per wall-clock second, and records on each
 * thread how many milliseconds the last request was held back. serviceSimple calls
 * delayTransaction before passing the request on. The current second and the count are atomics
 * shared by all threads that use this instance. A change of second resets the count, and an
 * over-limit caller sleeps until the next second boundary and tries again. A limit of zero or
 * less, including the default -1, disables throttling.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Request;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Throttle transactions per SECOND (not minute).
 */
public class TransactionRate extends BrokerStack {

    public static final ThreadLocal<Long> delayedMillis = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() { return 0L; }
    };

    public static final int transactionLimit = PrimusJceConfiguration.getIntegerProperty("transactionLimitPerSecond", -1);

    public final int transactionLimitPerSecond = PrimusJceConfiguration.getIntegerProperty("transactionLimitPerSecond", -1);

    final AtomicLong second = new AtomicLong(second());

    final AtomicLong transactions = new AtomicLong(0);

    static long milli() { return System.currentTimeMillis(); }

    static long second() { return milli() / 1000; }

    TransactionRate(BrokerStack next) { super(next); }

    @Override
    public Request serviceSimple(Request request) {
        // Reset first so that, if delayTransaction throws, the slot reads 0 rather than a value
        // from an earlier request.
        delayedMillis.set(0L);
        final long sleep = delayTransaction();
        delayedMillis.set(sleep);
        return super.serviceSimple(request);
    }

    long delayTransaction() {
        long sleepsum = 0;
        if (transactionLimitPerSecond > 0) {
            do {
                final long now = second();
                // Each caller stores the current second and compares it with the previous one; a
                // mismatch means a new second has begun.
                final long then = second.getAndSet(now);
                // Example with a limit of 2: in second 100, calls one and two count 1 and 2 and
                // pass. Call three counts 3, sleeps to 101000 ms and loops; it sees a new second,
                // resets the count, loops again, counts 1 and passes.
                if (now == then) {
                    final long n = transactions.incrementAndGet();
                    if (n <= transactionLimitPerSecond)
                        break;
                    sleepsum += pauseUntil(now + 1);
                    // An interrupt ends throttling and lets the request through at once.
                    if (Thread.currentThread().isInterrupted())
                        break;
                }
                else {
                    // else accuracy down to the millisecond is not important for second-precise inaccuracies
                    transactions.set(0L);
                }
            } while (true);
        }
        return sleepsum;
    }

    long pauseUntil(long second) {
        final long milli = second * 1000;
        long delta;
        long sleepsum = 0;
        // Example: target 101000 and now 100400 give a sleep of 601 ms; the loop repeats if the
        // clock still shows less than the target.
        while ((delta = milli - milli()) > 0) {
            try {
                final long sleep = delta + 1; // +1 because of the possible truncation
                sleepsum += sleep;
                Thread.sleep(sleep);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so the isInterrupted check in delayTransaction sees
                // it and stops looping.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return sleepsum;
    }

}
