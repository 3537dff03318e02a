/*
 * Helpers that close or destroy a resource and swallow the failure, so cleanup on error paths does
 * not replace the exception already being handled. A close failure can be attached as suppressed
 * to throwables the caller passes in. Both kinds of failure are logged only when the matching
 * property is set.
 */
package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.io.Closeable;
import java.io.IOException;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * Publicly callable for cleanup.
 */
@SuppressWarnings("Javadoc")
public class Ignorer {

    /**
     * Both default to false, so failures stay silent unless logging is enabled.
     */
    private static final boolean logCloseProblem = PrimusJceConfiguration.getBooleanProperty("logCloseProblem", false);
    private static final boolean logDestroyProblem = PrimusJceConfiguration.getBooleanProperty("logDestroyProblem", false);

    /**
     * Null-safe for channel.
     */
    public static void close(final Closeable channel) {
        // The cast makes the varargs array hold one null element, so the loop below runs once with
        // a null target.
        close(channel, (Throwable) null);
    }

    /**
     * Null-safe for channel and suppressed throwables.
     */
    public static void close(final Closeable channel, final Throwable... toAddSuppresseds) {
        if (channel != null) {
            try {
                channel.close();
            } catch (final IOException | RuntimeException e) {
                if (toAddSuppresseds != null) {
                    for (final Throwable toAddSuppressed : toAddSuppresseds) {
                        AddSuppressed.addSuppressed(toAddSuppressed, e);
                    }
                }
                if (logCloseProblem) {
                    Loggers.WARN_LOG.log("close:", e);
                }
            }
        }
    }

    /**
     * Null-safe for destroyable.
     */
    public static void destroy(final Destroyable destroyable) {
        if (destroyable != null) {
            try {
                destroyable.destroy();
            } catch (final DestroyFailedException e) {
                if (logDestroyProblem) {
                    Loggers.WARN_LOG.log("destroy:", e);
                }
            }
        }
    }
}
