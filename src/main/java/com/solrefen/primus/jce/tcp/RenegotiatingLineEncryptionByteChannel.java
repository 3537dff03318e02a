package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encr.LineEncryptionExpiryIndicator;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.OperationsState;
import com.solrefen.primus.jce.spi0.PausableOperationsState;
import com.solrefen.primus.jce.transport.Transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps a line-encryption channel and, once time, volume or an expiry notice calls for
 * renegotiation, either triggers a transport rollover or makes reads return 0 so another line can
 * be established.
 */
class RenegotiatingLineEncryptionByteChannel extends LineEncryptionByteChannel {
    // if true, then rollover the transport only, and continue operation
    private final static boolean transportRolloverOnly = PrimusJceConfiguration.getBooleanProperty(
            "transportRolloverOnly", true);

    /**
     * Only values above 0 enable the criterion; 0 or a negative value turns it off.
     */
    private final long renegotiationMilliseconds;
    private final long renegotiationBytes;

    /**
     * {@code OperationsState} instance to check for in-operation and to optionally
     * pause and resume.
     */
    private final OperationsState operationsState;

    /**
     * True if no more reads are to be performed, so that another line can
     * be established.
     */
    private volatile boolean disrupting = false;

    /**
     * Timestamp of when the rollover notification was sent in
     * miliseconds, or 0 if it has not been sent yet.
     * 
     * Set once only.
     */
    private final AtomicLong rolloverNotificationTime = new AtomicLong(0);

    /**
     * Set to true to indicate expiration of the serialization connection.
     */
    private volatile boolean expiring = false;

    /**
     * Provides a line encryption ByteChannel that renegotiates after the given
     * number of milliseconds (for time based renegotiation) or after the given
     * number of bytes have been transferred.
     * 
     * @param chan                    channel to client
     * @param renegotiationMilliseconds number of millisecond since the previous
     *                                renegotiation in order to renegotiate, or 0
     *                                if to disable time based renegotiation
     * @param renegotiationBytes      number of bytes read and written since the
     *                                previous renegotiation in order to
     *                                renegotiate, or 0 if to disable volume based
     *                                renegotiation
     * @deprecated use
     *             {@link #RenegotiatingLineEncryptionByteChannel(ByteChannel, Transport, long, long, OperationsState)}
     *             with {@code null} for {@link Transport}
     */
    @Deprecated
    public RenegotiatingLineEncryptionByteChannel(ByteChannel chan, long renegotiationMilliseconds,
                                                  long renegotiationBytes) {
        this(chan, (Transport) null, renegotiationMilliseconds, renegotiationBytes, (OperationsState) null);
    }

    /**
     * @deprecated use
     *             {@link #RenegotiatingLineEncryptionByteChannel(ByteChannel, Transport, long, long, OperationsState)}
     *             with {@code null} for {@link Transport}
     */
    @Deprecated
    public RenegotiatingLineEncryptionByteChannel(ByteChannel chan, long renegotiationMilliseconds,
                                                  long renegotiationBytes, OperationsState operationsState) {
        this(chan, (Transport) null, renegotiationMilliseconds, renegotiationBytes, operationsState);
    }

    public RenegotiatingLineEncryptionByteChannel(ByteChannel chan, Transport transport,
            long renegotiationMilliseconds, long renegotiationBytes, OperationsState operationsState) {
        super(chan, transport);

        this.renegotiationMilliseconds = renegotiationMilliseconds;
        this.renegotiationBytes = renegotiationBytes;
        this.operationsState = operationsState;

        Loggers.ENCR_LOG.log("renegotiating line encryption", renegotiationMilliseconds, renegotiationBytes);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Once set, disrupting is never cleared here, so every later read returns 0 without
        // touching the underlying channel.
        if (disrupting) {
            Loggers.ENCR_LOG.log("renegotiating line encryption: already disrupting");
            // full disruption - stop processing reads
            return 0;
        }

        if (shouldDisrupt(dst)) {
            Loggers.ENCR_LOG.log("renegotiating line encryption: disrupting now");
            disrupting = true;
            return 0;
        }

        return super.read(dst);
    }

    /**
     * Decides whether to proceed with the disruption.
     * 
     * @param dst the buffer being read; 
     * @return false if no disruption is needed, true if disruption is allowed 
     * to proceed
     */
    protected boolean shouldDisrupt(ByteBuffer dst) {
        // consumeExpiryNotification consumes the notice, and expiring is never reset, so one
        // notice keeps this and every later call on the renegotiation path.
        if (operationsState != null 
                && operationsState instanceof LineEncryptionExpiryIndicator
                && ((LineEncryptionExpiryIndicator) operationsState)
                        .consumeExpiryNotification()) {
            expiring = true;
        }

        // Measured from creationTime, e.g. created at 1000 with 5000 configured, time is up from
        // 6000 on.
        boolean timeUp = renegotiationMilliseconds > 0
                && now() >= creationTime + renegotiationMilliseconds;

        boolean bytesUp = renegotiationBytes > 0
                && writeBytes.get() + readBytes.get() >= renegotiationBytes;

        if (!(timeUp || bytesUp || expiring)) {
            return false;
        }
        
        // Expiry takes precedence in the event name; "!bytesUp" here implies timeUp.
        String what;
        if (expiring) {
            stats.event("renegotiating-expiring");
            what = "line has expired";
        } else if (!bytesUp) {
            stats.event("renegotiating-time-up");
            what = "time is up";
        } else if (!timeUp) {
            stats.event("renegotiating-bytes-up");
            what = "bytes are up";
        } else {
            stats.event("renegotiating-up");
            what = "time and bytes are up";
        }

        boolean initial = false;

        // work on this attribute in atomic compareAndSet - to ensure that we send the
        // notification only once
        if (rolloverNotificationTime.compareAndSet(0, System.currentTimeMillis())) {
            Loggers.ENCR_LOG.log("renegotiating line encryption:", what, "on", this);
            initial = true;
            stats.event("renegotiating-notifying");
        }

        // In transport-only mode this path never disrupts: the rollover is triggered once, and
        // every call returns false.
        if (transportRolloverOnly && operationsState instanceof RequestBroker) {
            if (initial) {
                Loggers.ENCR_LOG.log("renegotiating line encryption: triggering transport rollover");
                stats.event("renegotiating-triggering");
                ((RequestBroker) operationsState).getTransport().rollover();
            }
            return false;
        }

        // if we were in read in progress - do not disrupt reads now, let the data
        // drain!
        if (dst.position() > 0) {
            // returning some data - do not disrupt
            Loggers.ENCR_LOG
                    .log("renegotiating line encryption: awaiting read completion before disrupting");
            stats.event("renegotiating-awaiting");
            return false;
        }

        // if operations are in progress, give renegotiation a chance
        if (operationsState != null && operationsState.isInOperation()) {
            long age = System.currentTimeMillis() 
                    - rolloverNotificationTime.get();
            Loggers.ENCR_LOG
                    .log("renegotiating line encryption: broker is in operation", "since", age, "ms");
            // stay silent for the first 2 seconds
            if (age < 2000) {
                stats.event("renegotiating-silent-phase");
                return false;
            }
            // do not disrupt for 1 minute, try to give renegotiation a chance
            if (age < 60000) {
                if (operationsState instanceof PausableOperationsState) {
                    // try to pause (best effort)
                    stats.event("renegotiating-pausing");
                    ((PausableOperationsState) operationsState).pauseOperation(2000);
                    return false;
                } else {
                    return false;
                }
            }
            Loggers.ENCR_LOG.log("renegotiating line encryption: end of patience");
            stats.event("renegotiating-end-patience");
        }
        // only RequestBroker can trigger the explicit rollover
        if (operationsState instanceof RequestBroker) {
            Loggers.ENCR_LOG.log("renegotiating line encryption: triggering rollover");
            stats.event("renegotiating-triggering-two");

            // trigger next rollover
            boolean rolloverstatus = ((RequestBroker) operationsState).getTransport().rollover() != null;
            // A non-null result from rollover() keeps the line running; only null leads to
            // disruption.
            if (rolloverstatus) {
                return false;
            }
            Loggers.ENCR_LOG.log("renegotiating line encryption: rollover initiated");
        }

        return true;
    }
}
