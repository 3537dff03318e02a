/*
 * Retries a request through the next broker stack layer while the HSM answers with a queue-full
 * status. Every public serviceSync overload funnels into one four-argument form, which uses null
 * for any argument the caller did not supply. serviceSyncInner then calls back into the matching
 * superclass overload. On a queue-full status with retry enabled, it counts the event, sleeps for
 * backoffMillis and sends the same request again, with no cap on the number of attempts. Any other
 * status, or retry disabled, returns the response to the caller.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.stats.Statistics;

import java.nio.channels.ByteChannel;

class QueueFullHandler extends BrokerStack {

    private static final Statistics stats = Statistics.get(QueueFullHandler.class);

    static final boolean defaultRetry = true;

    /**
     * Read per instance from "QueueFull.retry"; when false, the first queue-full response is
     * counted and returned as is.
     */
    final boolean retry = PrimusJceConfiguration.getBooleanProperty("QueueFull.retry", defaultRetry);

    static final int defaultBackoffMillis = 10_000;

    /**
     * A value of zero or less makes retries follow each other with no sleep.
     */
    final int backoffMillis = PrimusJceConfiguration.getIntegerProperty("QueueFull.backoffMillis", defaultBackoffMillis);

    final boolean active = retry;

    QueueFullHandler(BrokerStack next) { super(next); }

    @Override
    public Response serviceSync(ByteChannel bc, Request request) {
        // A null Boolean and a null session mean "not given", so serviceSyncInner picks the
        // superclass overload that lacks them.
        return serviceSync(bc, request, (Boolean) null, (SessionObject) null);
    }

    @Override
    public Response serviceSync(ByteChannel bc, Request request, boolean justReceive) {
        return serviceSync(bc, request, Boolean.valueOf(justReceive), (SessionObject) null);
    }

    @Override
    public Response serviceSync(Request request) {
        return serviceSync((ByteChannel) null, request, (Boolean) null, (SessionObject) null);
    }

    @Override
    public Response serviceSync(Request request, boolean justReceive) {
        return serviceSync((ByteChannel) null, request, Boolean.valueOf(justReceive), (SessionObject) null);
    }

    @Override
    public Response serviceSync(Request request, SessionObject sessionObject) {
        return serviceSync((ByteChannel) null, request, (Boolean) null, sessionObject);
    }

    /**
     * The backoff is fixed, not growing: with the default 10000 ms, three queue-full answers in a
     * row add 30000 ms of sleep before the fourth attempt.
     */
    Response serviceSync(ByteChannel bc, Request request, Boolean justReceive, SessionObject sessionObject) {
        for ( ; ; ) {
            final Response r = serviceSyncInner(bc, request, justReceive, sessionObject);
            if (!SpiHelper.isStatusQueueFull(r.getStatus()))
                return r;
            stats.event("hsmLoadQueueFull");
            if (!retry)
                return r;
            stats.event("hsmLoadQueueFullRetry");
            if (backoffMillis > 0) { // simple backoff
                Sleeper.sleepMillis(backoffMillis);
                stats.count("hsmLoadQueueFullBackoffMillis", backoffMillis);
            }
        }
    }

    Response serviceSyncInner(ByteChannel bc, Request request, Boolean justReceive, SessionObject sessionObject) {
        // A channel takes precedence and any session object is not passed on with it; without a
        // channel, a justReceive value takes precedence over a session object.
        return bc == null ? (justReceive == null ? (sessionObject == null ? super.serviceSync(request) : super.serviceSync(request, sessionObject)) : super.serviceSync(request, justReceive.booleanValue())) : (justReceive == null ? super.serviceSync(bc, request) : super.serviceSync(bc, request, justReceive.booleanValue()));
    }

}
