package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.logger.Loggers;

import java.io.Closeable;

/**
 * Finalizer guardian: kept only in a field of its owner, it becomes unreachable together with the
 * owner, and its finalization closes the owner, which releases the HSM session the owner may still
 * hold.
 */
public class SessionCleanup {

    private final Closeable owner;

    public SessionCleanup(Closeable owner) {
        this.owner = owner;
    }

    /**
     * Close failures are dropped, as nobody is left to receive them.
     */
    @Override
    protected void finalize() throws Throwable {
        Deprecater.deprecatednoop();
        try {
            Loggers.CLNUP_LOG.log("session cleanup of", owner.getClass().getSimpleName());
            Ignorer.close(owner);
        } finally {
            super.finalize();
        }
    }
}
