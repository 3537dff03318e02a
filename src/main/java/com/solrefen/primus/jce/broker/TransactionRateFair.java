/*
 * Serves throttled callers in the order they arrive. Each caller of delayTransaction queues a
 * one-element boolean array and waits on it. A daemon releaser thread uses the inherited second
 * and count. It grants slots by polling the queue for at most the rest of the current second, then
 * sets the flag and notifies the waiter. When the second's limit is used up, the releaser sleeps
 * until the next second. Closing, or the releaser ending for any reason, sets done and wakes every
 * queued waiter. Without a positive limit no thread starts and delayTransaction returns 0 at once.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.session.SessionCleanup;

import java.io.Closeable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class TransactionRateFair extends TransactionRate implements Closeable {

    @Override
    public void close() { done.set(true); releaseAll(); }

    /**
     * Waiters woken here may have their flag unset; they leave only because done is already true.
     */
    private void releaseAll() {
        Object waiter;
        while ((waiter = waiters.poll()) != null)
            synchronized (waiter) {
                waiter.notifyAll();
            }
    }

    final AtomicBoolean done = new AtomicBoolean(false);

    final LinkedBlockingQueue<Object> waiters = new LinkedBlockingQueue<>();

    final Runnable releaser = new Runnable() {
        @Override
        public void run() {
            try {
                while (!done.get()) {
                    final long now = second();
                    final long then = second.getAndSet(now);
                    if (now == then) {
                        final long second1 = now + 1;
                        final long milli1 = second1 * 1000;
                        // Example: at 100400 ms the second is 100, milli1 is 101000 and delta1 is
                        // 601.
                        final long delta1 = milli1 - milli() + 1; // +1 because of the possible truncation
                        // When the clock has already passed the boundary, the loop goes around and
                        // sees the new second.
                        if (delta1 > 0) {
                            final long n = transactions.incrementAndGet();
                            if (n <= transactionLimitPerSecond) {
                                // OK
                                final Object waiter = waiters.poll(delta1, TimeUnit.MILLISECONDS);
                                if (waiter != null)
                                    synchronized (waiter) {
                                        // Only boolean[] entries carry a flag; any other object is
                                        // just notified.
                                        if (waiter instanceof boolean[]) {
                                            final boolean[] done = (boolean[]) waiter;
                                            if (done != null && done.length != 0) {
                                                done[0] = true; // release the waiting thread
                                            }
                                        }
                                        waiter.notifyAll();
                                    }
                            }
                            else
                                pauseUntil(second1);
                        }
                    }
                    else {
                        // else accuracy down to the millisecond is not important for second-precise inaccuracies
                        transactions.set(0L);
                    }

                }
            }
            catch (InterruptedException e) {
            }
            finally {
                // Waiters are released and later callers skip throttling, because delayTransaction
                // checks done and whether the thread is alive.
                done.set(true);
                releaseAll();
            }
        }
    };

    final Thread releaserThread;

    SessionCleanup sessionCleanup;

    TransactionRateFair(BrokerStack next) {
        super(next);
        if (transactionLimitPerSecond > 0) {
            // Daemon, so the releaser does not keep the JVM running.
            releaserThread = new Thread(releaser, "transactions-releaser");
            releaserThread.setDaemon(true);
            releaserThread.start();
        }
        else
            releaserThread = null;

        sessionCleanup = new SessionCleanup(this);
    }

    long delayTransaction() {
        long delay = 0; // milliseconds delayed
        // If the limit is off, the instance is done or the releaser is not running, the request
        // passes with no delay.
        if (transactionLimitPerSecond > 0 && !done.get() && releaserThread != null && releaserThread.isAlive()) {
            final boolean[] waiter = new boolean[1];
            // The lock is held from enqueueing until wait() releases it. The releaser also locks
            // the waiter before setting the flag, so its notify cannot come before this thread
            // waits.
            synchronized (waiter) {
                waiters.add(waiter);
                final long milli = milli();
                try {
                    // The loop covers spurious wakeups; only the flag or done ends it.
                    while (!waiter[0] && !done.get()) // set by the releaser
                        waiter.wait();
                }
                catch (InterruptedException e) {
                    // Removed from the queue so the releaser does not spend a slot on a caller
                    // that has left.
                    waiters.remove(waiter);
                    Thread.currentThread().interrupt();
                }
                // Measures the real time spent waiting, including when the wait ended by
                // interrupt.
                delay = milli() - milli;
            }
        }
        return delay;
    }

}
