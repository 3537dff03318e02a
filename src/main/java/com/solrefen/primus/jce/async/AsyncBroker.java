/*
 * Multiplexes many callers' requests over one Transport. A caller wraps its Request in a
 * PendingRequest, offers it to the bounded outQueue and then blocks on it until a response
 * arrives, a timeout fires or the request is canceled. The sender and the receiver workers (two
 * pinnable receivers when dopin is set, one plain receiver otherwise) are all handed the same
 * outQueue and pendingMap, and an optional ping worker is handed this broker. Every call first
 * checks that the broker is not disposed and that its workers are alive; a dead worker disposes
 * the whole broker. Disposal and flushes fail or requeue waiting requests through
 * removeCancelPendings.
 */
package com.solrefen.primus.jce.async;

import static com.solrefen.primus.jce.logger.Loggers.ASYNC_LOG;
import static com.solrefen.primus.jce.logger.Loggers.CNFG_LOG;
import static com.solrefen.primus.jce.logger.Loggers.FLOWC_LOG;
import static com.solrefen.primus.jce.logger.Loggers.FLUSH_LOG;
import static com.solrefen.primus.jce.logger.Loggers.WARN_LOG;
import static com.solrefen.primus.jce.provider.PrimusJceConfiguration.getBooleanProperty;
import static com.solrefen.primus.jce.provider.PrimusJceConfiguration.getIntegerProperty;
import static com.solrefen.primus.jce.provider.PrimusJceConfiguration.getStringProperty;
import static com.solrefen.primus.jce.serialization.PayloadTypes.DEVICENAME_BYTES;
import static com.solrefen.primus.jce.serialization.PayloadTypes.DEVICE_VERSION;
import static com.solrefen.primus.jce.transport.Transport.useLegacyDriver;
import static java.lang.System.currentTimeMillis;
import static java.lang.System.identityHashCode;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

import com.solrefen.primus.jce.broker.AsyncBrokerException;
import com.solrefen.primus.jce.broker.AsyncFlushException;
import com.solrefen.primus.jce.broker.AsyncTimeoutException;
import com.solrefen.primus.jce.broker.BrokerDisposedException;
import com.solrefen.primus.jce.broker.Disposable;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encr.LineEncryptionExpiryIndicator;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.Ignorer;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.tcp.TcpChannel;
import com.solrefen.primus.jce.transport.AnnotatedIOException;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asyncronous multiplexing Broker, one RequestBroker instance can multiplex requests over one Transport.
 */
public class AsyncBroker extends RequestBroker implements LineEncryptionExpiryIndicator {

    /**
     * Shared by all broker instances; the event, min and max names below are the counters this
     * class feeds.
     */
    static final Statistics stats = Statistics.get(AsyncBroker.class);

    /**
     * Default capacity of outQueue; once it is full, callers block or time out in
     * getResponseForRequest.
     */
    private static final int defaultQueueSize = 1024;
    /**
     * Default size handed to the BlockingHashMap that backs pendingMap.
     */
    private static final int defaultMapSize = 5120;
    /**
     * Default seconds between pings; a configured negative interval means no ping worker is
     * created.
     */
    private static final int defaultPingIntervalSeconds = 30;
    private static final int defaultPingCallTimeoutSeconds = 30;
    /**
     * Wait slice used when neither a call nor a connect timeout applies, so the liveness check
     * still runs once a minute while a caller waits.
     */
    private static final long WAIT_RESPONSE_ITERATION_TIME = MINUTES.toMillis(1);

    /**
     * Read per instance at construction; LinkedBlockingQueue rejects a capacity of zero or less
     * with IllegalArgumentException.
     */
    private final int queueSize = getIntegerProperty("AsyncBroker.queueSize",
            defaultQueueSize);
    private final int mapSize = getIntegerProperty("AsyncBroker.mapSize",
            defaultMapSize);
    private final int pingIntervalSeconds = getIntegerProperty("AsyncBroker.pingIntervalSeconds",
            defaultPingIntervalSeconds);
    private final int pingCallTimeoutSeconds = getIntegerProperty("AsyncBroker.pingCallTimeoutSeconds",
            defaultPingCallTimeoutSeconds);
    /**
     * When false, a CONNECTION_EXPIRING status from ping is recorded as an expiry notification
     * instead.
     */
    static final boolean pingTriggersRollover = getBooleanProperty("AsyncBroker.pingTriggersRollover",
            true);
    private static final boolean legacy = false;
    /**
     * When set, ping sends the STATUS command in place of PING.
     */
    private final boolean useAlternativeStatusPing = getBooleanProperty("AsyncBroker.useAlternativeStatusPing",
            false);
    private static final boolean floatingRollover = Transport.floatingRollover;
    /**
     * Defaults to the opposite of Transport.floatingRollover; when set, requests removed from
     * pendingMap by a flush are put back on outQueue instead of being failed.
     */
    private static final boolean resheduleInsteadOfCanceling = getBooleanProperty("AsyncBroker.resheduleInsteadOfCanceling",
            !floatingRollover);
    /**
     * Gates whether an expiring-connection status from ping sets connectionIsAboutToExpireTime.
     */
    private static final boolean connectionAboutToExpireNotifications = getBooleanProperty("AsyncBroker.connectionAboutToExpireNotifications",
            true);

    static final boolean appendStatsToApplicationException = getBooleanProperty("AsyncBroker.appendStatsToApplicationException",
            false);
    static final boolean resetStatsBeforePing = getBooleanProperty("AsyncBroker.resetStatsBeforePing",
            false);

    /**
     * Chooses between two pinnable receivers named A and B and a single plain BrokerReceiver.
     */
    private static final boolean dopin = getBooleanProperty("AsyncBroker.dopin",
            true);
    /**
     * Enables the per-request comparison done in logChangedConfig.
     */
    private static final boolean logChangedConfig = getBooleanProperty("AsyncBroker.logChangedConfig",
            true);
    /**
     * Adds the request age and timeout in milliseconds to call-timeout messages.
     */
    private static final boolean printCallTimeoutAges = getBooleanProperty("AsyncBroker.printCallTimeoutAges",
            false);

    /**
     * Log each command call stack trace.
     * Default: false
     */
	public static final boolean logCommandCallStack = getBooleanProperty("AsyncBroker.logCommandCallStack",
            false);
	/**
     * Output for the command call stack traces.
     * Default: null
     */
	public static final String logCommandCallStackOutput = getStringProperty("AsyncBroker.logCommandCallStackOutput",null);
	
    /**
     * Adds the transport's string form to call-timeout messages.
     */
    private static final boolean printCallTimeoutTransportInfo = getBooleanProperty("AsyncBroker.printCallTimeoutTransportInfo",
            true);
    /**
     * Adds the wall-clock time, formatted with dateFormatString2, to call-timeout messages.
     */
    private static final boolean printCallTimeoutTime = getBooleanProperty("AsyncBroker.printCallTimeoutTime",
            false);

    /**
     * ISO-style timestamp with millisecond precision and zone offset; a new SimpleDateFormat is
     * built per message, so no formatter instance is shared between threads.
     */
    private static final String dateFormatString2 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final Locale dateFormatLocale = Locale.US;

    /**
     * Requests waiting to be sent; bounded by queueSize and also the target when flushed requests
     * are rescheduled.
     */
    private final BlockingQueue<PendingRequest> outQueue =
            new LinkedBlockingQueue<>(queueSize);
    /**
     * Requests sent and awaiting a response, keyed by an Integer id; shared with all receivers and
     * the sender.
     */
    private final BlockingHashMap<Integer, PendingRequest> pendingMap =
            new BlockingHashMap<>(mapSize);

    private final BrokerPing ping;
    private final BrokerSender sender;
    private final BrokerReceiver receiver;
    private final BrokerReceiver receiverB;

    /**
     * Zero means no pending expiry notification; otherwise it holds the currentTimeMillis at which
     * ping saw an expiring connection.
     */
    private final AtomicLong connectionIsAboutToExpireTime = new AtomicLong(0);

    /**
     * Starts every worker before returning, receivers first, then the sender, then the ping
     * worker, so the broker can serve requests right after construction.
     */
    public AsyncBroker(Transport t) {
        super(t, 22);
        stats.event("asyncbroker");
        assert t != null;

        if (dopin) {
            receiver = new PinneableBrokerReceiver(t, pendingMap, outQueue, "A");
            receiver.start();
            receiverB = new PinneableBrokerReceiver(t, pendingMap, outQueue, "B");
            receiverB.start();
        } else {
            receiver = new BrokerReceiver(t, pendingMap, outQueue);
            receiver.start();
            receiverB = null;
        }
        sender = new BrokerSender(t, outQueue, pendingMap);
        sender.start();
        // A zero interval still creates the ping worker; only a negative one leaves ping null.
        if (pingIntervalSeconds >= 0) {
            ping = new BrokerPing(t, this, pingIntervalSeconds, pingCallTimeoutSeconds);
            ping.start();
        } else {
            ping = null;
        }
    }

    /**
     * Marks the broker disposed through super first, stops the workers, then fails everything
     * still waiting so no caller stays blocked.
     */
    @Override
    public void dispose() {
        ASYNC_LOG.log("AsyncBroker dispose");
        super.dispose();

        dispose(ping);
        dispose(sender);
        dispose(receiver);
        dispose(receiverB);

        AsyncBrokerException reason = new BrokerDisposedException("disposed");
        // With all set, every mapped request is canceled; the null outQueue means none of them is
        // rescheduled during disposal.
        removeCancelPendings(pendingMap, null, reason, /*stales*/false, /*all*/true, null);
        // Requests never sent are drained as well, each failed with an AsyncFlushException
        // wrapping the BrokerDisposedException.
        removeCancelPendings(outQueue, reason);
    }

    /**
     * Tolerates null because ping and receiverB may not exist.
     */
    private static void dispose(Disposable d) {
        if (d != null) {
            d.dispose();
        }
    }

    @Override
    public Response getResponseForRequest(Request request) {
        // Delegates with no session object.
        return getResponseForRequest(request, null);
    }

    @Override
    public Response getResponseForRequest(Request request, SessionObject sessionObject) {
        // Uses the calling thread's AsyncConfiguration; without one, -1 means no call timeout.
        AsyncConfiguration acfg = AsyncConfiguration.getCurrentAsyncConfiguration(); // ok if null
        long callTimeoutNanos = acfg == null ? -1 : acfg.getCallTimeoutNanos();

        return getResponseForRequest(request, sessionObject, callTimeoutNanos);
    }

    /**
     * Enqueues the request, then waits for its response in slices so that timeouts and worker
     * liveness are checked between slices. A negative callTimeoutNanos means no call timeout.
     * Throws AsyncTimeoutException on call timeout or a full queue, AsyncBrokerException when the
     * request is canceled, a worker has died or the thread is interrupted.
     */
    Response getResponseForRequest(Request request, SessionObject sessionObject, long callTimeoutNanos) {
        stats.event("asyncbroker-request");
        logChangedConfig();
        checkDisposed();
        checkAlive();

        assert request != null;
        PendingRequest pending = new PendingRequest(request);

        // The connect timeout comes from static configuration, not from the caller.
        long connectTimeoutNanos = AsyncConfiguration.getConnectTimeoutNanos0();

        // Adding one rounds the conversion up so short timeouts never become zero: 1,500,000 ns
        // gives 1 + 1 = 2 ms; a negative value stays -1, meaning none.
        long callTimeoutMillis = callTimeoutNanos < 0 ? -1 : NANOSECONDS.toMillis(callTimeoutNanos) + 1;
        long connectTimeoutMillis = connectTimeoutNanos < 0 ? -1 : NANOSECONDS.toMillis(connectTimeoutNanos) + 1;

        long start = currentTimeMillis();

        stats.min("asyncbroker-outqueue-min", outQueue.size());
        // A non-blocking offer first, so the full-queue statistics and log lines appear only when
        // the queue is actually full.
        boolean added = outQueue.offer(pending);
        stats.max("asyncbroker-outqueue-max", outQueue.size());

        try {
            if (!added) {
                stats.event("asyncbroker-outqueue-full");
                FLOWC_LOG.log(Levels.notice, "AsyncBroker outqueue full");

                // Without a call timeout the caller waits for queue space indefinitely, in
                // day-long offers.
                if (callTimeoutMillis < 0) {
                    while (!added) {
                        added = outQueue.offer(pending, 1, DAYS);
                    }
                } else {
                    // With a call timeout the whole budget may be spent waiting for queue space;
                    // on failure the request is canceled and the timeout thrown without ever being
                    // sent.
                    added = outQueue.offer(pending, callTimeoutMillis, MILLISECONDS);

                    if (!added) {
                        stats.event("asyncbroker-request-timeout");
                        stats.event("asyncbroker-delivered-exception");

                        String msg = "output queue full";
                        ASYNC_LOG.log(Levels.notice, "AsyncBroker request timeout:", msg);
                        AsyncTimeoutException e = new AsyncTimeoutException(msg);
                        pending.cancel(e);
                        throw e;
                    }
                }

                FLOWC_LOG.log("AsyncBroker outqueue not full anymore");
            }

            // Effective wait limit is the smaller of the non-negative timeouts, e.g. call 5000 ms
            // and connect 2000 ms give 2000 ms; -1 when neither is set.
            long timeoutMillis;
            if (callTimeoutMillis < 0 && connectTimeoutMillis < 0) {
                timeoutMillis = -1;
            } else if (callTimeoutMillis < 0) {
                timeoutMillis = connectTimeoutMillis;
            } else if (connectTimeoutMillis < 0) {
                timeoutMillis = callTimeoutMillis;
            } else {
                timeoutMillis = callTimeoutMillis < connectTimeoutMillis ? callTimeoutMillis : connectTimeoutMillis; // min
            }

            // todo: getResponseTimeoutMillis parameter:
            long waitResponseIterationTime = timeoutMillis < 0 ? WAIT_RESPONSE_ITERATION_TIME : timeoutMillis / 2
                    + 1; // min 1

            // Each slice lasts half the effective limit plus one, e.g. 2000 ms gives 1001 ms, so
            // the age checks run about twice per limit; initial is true only for the first wait.
            boolean initial = true;
            // remembered across iterations, thrown once the pending request fails
            AsyncTimeoutException connectTimeoutException = null;
            // Set only by a call timeout, which is the sole normal way out of the loop besides a
            // response or an exception.
            AsyncTimeoutException t;
            do {
                Response response;
                try {
                    // Returns null when the slice ends without a response, and throws when the
                    // request has been canceled.
                    response = pending.waitResponse(waitResponseIterationTime, initial);
                } catch (AsyncBrokerException e) { // typically canceled e.g. via flush(); todo: better be AsyncCanceledException
                    // A cancellation is rethrown as is, unless a connect timeout was seen earlier;
                    // then the connect timeout is thrown instead, carrying the cancellation as its
                    // cause, or as a suppressed exception when initCause throws
                    // IllegalStateException because a cause is already set.
                    if (connectTimeoutException == null) {
                        throw e;
                    } else {
                        try {
                            connectTimeoutException.initCause(e);
                        } catch (RuntimeException f) {
                            /*
                             * Append AsyncCanceledException to connectTimeoutException.getSuppressed() (only on JDK 1.7), would be enough.
                             */
                            AddSuppressed.addSuppressed(connectTimeoutException, f, e);
                        }
                        throw connectTimeoutException;
                    }
                }

                // Only a delivered response records the round-trip time.
                if (response != null) {
                    long took = currentTimeMillis() - start;
                    stats.min("asyncbroker-request-took-millis-min", took);
                    stats.max("asyncbroker-request-took-millis-max", took);

                    return response;
                }

                initial = false;
                // Between slices, a dead worker disposes the broker and fails this call.
                checkAlive();

                long age = currentTimeMillis() - start;

                t = null;

                // Call timeout reached: the request is canceled so a late response is not
                // delivered to it, and the loop ends with t set.
                if (callTimeoutMillis >= 0 && age >= callTimeoutMillis) {
                    stats.event("asyncbroker-request-timeout");
                    stats.event("asyncbroker-delivered-exception");

                    String msg = "call timeout";

                    Request req = pending.getRequest();
                    // -1 stands for a missing request, so neither ping marker is added.
                    int cmd = req == null ? -1 : req.getCommandId();
                    boolean isping = req != null && cmd == JceCommands.PING;
                    boolean isstatus = req != null && cmd == JceCommands.STATUS;

                    if (isping) {
                        msg += " at ping";
                    }
                    if (isstatus) {
                        msg += " at status ping";
                    }
                    // todo: log these (at not disable trace?) reset at ping
                    if (printCallTimeoutAges) {
                        msg += " (age " + age + "ms, timeout " + callTimeoutMillis + "ms)";
                    }
                    if (printCallTimeoutTransportInfo) {
                        msg += " (transport " + getTransport() + ")";
                    }
                    if (printCallTimeoutTime) {
                        msg += " (time " + new SimpleDateFormat(dateFormatString2, dateFormatLocale).format(new Date()) + ")";
                    }

                    ASYNC_LOG.log(Levels.notice, "AsyncBroker request timeout:", msg);
                    t = new AsyncTimeoutException(msg);
                    pending.cancel(t);
                }
                // Connect timeout reached: connecting TCP channels older than the limit are
                // killed. This does not end the loop; the remembered exception is thrown only when
                // waitResponse later fails.
                if (connectTimeoutMillis >= 0 && age >= connectTimeoutMillis) {
                    int killed = TcpChannel.killConnecting(connectTimeoutMillis);
                    if (killed > 0) {
                        stats.event("asyncbroker-connect-timeout");

                        ASYNC_LOG.log(Levels.notice, "AsyncBroker connect timeout");
                        connectTimeoutException = new AsyncTimeoutException("connect timeout");
                    }
                }
            } while (t == null);

            throw t;
        } catch (InterruptedException e) {
            throw new AsyncBrokerException(e);
        }
    }

    @Override
    public void checkDisposed() {
        // Runs the inherited check before this class's own disposed test.
        super.checkDisposed();

        if (disposed) {
            ASYNC_LOG.log("AsyncBroker: disposed");
            throw new BrokerDisposedException("disposed");
        }
    }

    /**
     * If any worker thread is no longer alive, the whole broker is disposed, which fails all
     * waiting requests, and an exception naming the dead workers joined by slashes is thrown, e.g.
     * receiver and sender dead give "<receiver>/<sender> died".
     */
    private void checkAlive() {
        boolean receiverDied = hasDied(receiver) || hasDied(receiverB);
        boolean senderDied = hasDied(sender);
        boolean pingDied = hasDied(ping);

        if (receiverDied || senderDied || pingDied) {
            dispose();

            String msg = "";
            int n = 0;
            if (receiverDied) {
                msg += (n++ > 0 ? "/" : "") + receiver;
            }
            if (senderDied) {
                msg += (n++ > 0 ? "/" : "") + sender;
            }
            if (pingDied) {
                msg += (n++ > 0 ? "/" : "") + ping;
            }
            msg += " died";
            assert n > 0;

            throw new AsyncBrokerException(msg);
        }
    }

    private static boolean hasDied(BrokerWorker w) {
        // A null worker counts as alive, so a missing ping worker or receiverB never triggers
        // disposal.
        return w != null && !w.isAlive();
    }

    /**
     * removes and cancels pending requests.
     *
     * @param pendingMap
     *            pending requests, existing against a transport.
     * @param transport
     *            transport, if stales is true this transport must be set
     * @param cancelReason
     *            exception to cancel pending requests with, todo: support throwable or keep 'new Exception'
     * @param stales
     *            true if the pending requests against outdated transports should be canceled
     * @param all
     *            true if all pending requests should be canceled.
     */
    static void removeCancelPendings(BlockingHashMap<Integer, PendingRequest> pendingMap,
            Transport transport, Exception cancelReason, boolean stales, boolean all,
            BlockingQueue<PendingRequest> outQueue) {

        assert pendingMap != null;
        assert !stales || transport != null;

        // The cause chain of cancelReason is walked for AnnotatedIOException channels; the first
        // non-null one is used, and any different one found later is only warned about.
        Channel channel = null;
        for (Throwable f = cancelReason; f != null; f = f.getCause()) {
            if (f instanceof AnnotatedIOException) {
                Channel c = ((AnnotatedIOException) f).getChannel();
                if (c != null) {
                    if (channel == null) {
                        channel = c;
                    } else if (c != channel) {
                        WARN_LOG.log("AsyncBroker flush: multiple channel annotations:",
                                identityHashCode(channel), identityHashCode(c));
                    }
                }
            }
        }

        // -1 marks an unknown instance in the log line and in the stale test below.
        long channelConnectionInstance = channel == null ? -1 : identityHashCode(channel);
        long transportConnectionInstance = transport == null ? -1 : transport.getConnectionInstance();
        long transportChannelInstance = transport == null ? -1 : transport.getConnectionInstance2();

        FLUSH_LOG.log("AsyncBroker flush pendings:",
                "transport connection/channel instance", transportConnectionInstance,
                transportChannelInstance,
                ", channel", channelConnectionInstance,
                ", cancel reason", String.valueOf(cancelReason),
                ", stales", stales,
                ", all", all);

        // Per entry, all cancels everything; otherwise a request is canceled when it and the
        // failure name the same channel instance, or, with stales and the legacy driver, when the
        // transport's connection instance is newer than the request's. Entries already canceled
        // are removed but not canceled again.
        Iterator<Entry<Integer, PendingRequest>> i = pendingMap.iterator();
        while (i.hasNext()) {
            Entry<Integer, PendingRequest> n = i.next();
            assert n != null;
            Integer id = n.getKey();
            assert id != null;
            PendingRequest r = n.getValue();
            assert r != null;

            long ci = r.getConnectionInstance();
            Channel c = (Channel) r.getRequest().getAnnotation(Channel.class);

            boolean canceled = r.isCanceled();

            boolean cancel;
            String statCase;
            if (all) {
                cancel = true;
                statCase = "asyncbroker-cancel-all";
            } else if (c != null && channel != null) {
                cancel = c == channel;
                statCase = "asyncbroker-cancel-by-channel";
            } else if (stales && useLegacyDriver() && transportConnectionInstance != -1 && ci != -1 && transport.connectionInstanceIsNewerThan(ci)) {
                cancel = true;
                statCase = "asyncbroker-cancel-by-instance";
            } else {
                cancel = false;
                statCase = "asyncbroker-cancel-by-nothing";
            }

            boolean remove = cancel || canceled;
            boolean removed;

            if (remove) {
                // remove(id, r) only succeeds while the id still maps to r, so an entry completed
                // or removed concurrently is not acted on twice.
                removed = pendingMap.remove(id, r);
            } else {
                removed = false;
            }

            if (cancel && removed) {
                stats.event(statCase);

                // Rescheduled requests go back on outQueue for resending; when it is full, the
                // request is failed instead, just as in the cancel branch.
                if (resheduleInsteadOfCanceling && outQueue != null) {
                    FLUSH_LOG.log("AsyncBroker flush pendings: resheduling:", r);

                    boolean added = outQueue.offer(r);
                    if (!added) {
                        stats.event("asyncbroker-outqueue-full-while-resheduling");
                        stats.event("asyncbroker-delivered-exception");

                        if (cancelReason != null) {
                            r.setException(new AsyncFlushException(cancelReason));
                        }
                        r.cancel();
                    }
                } else {
                    FLUSH_LOG.log("AsyncBroker flush pendings: canceling:", ci, r);
                    stats.event("asyncbroker-delivered-exception");

                    // The wrapped reason is set before cancel so the waiting caller gets the
                    // AsyncFlushException rather than a bare cancellation.
                    if (cancelReason != null) {
                        r.setException(new AsyncFlushException(cancelReason));
                    }
                    r.cancel();
                }
            }
        }

    }

    /**
     * cancels pending requests.
     *
     * @param outQueue
     *            outgoing queue to be cancelled.
     * @param cancelReason
     *            exception to cancel pending requests with, todo: support throwable or keep 'new Exception'
     */
    private static void removeCancelPendings(BlockingQueue<PendingRequest> outQueue, Exception cancelReason) {
        // Drains with poll until empty, failing each drained request; requests offered
        // concurrently may still be picked up by the loop.
        assert outQueue != null;

        PendingRequest r;
        while ((r = outQueue.poll()) != null) {
            assert r != null;

            FLUSH_LOG.log("AsyncBroker flush queue: canceling:", r);
            stats.event("asyncbroker-delivered-exception");

            if (cancelReason != null) {
                r.setException(new AsyncFlushException(cancelReason));
            }
            r.cancel();
        }
    }

    /**
     * Retrieves human readable transport info.
     *
     * @param t the transport object to be examined.
     * @return the transport info.
     */
    public static String transportInfo(Transport t) {
        // Returns "null" when the transport or its configuration is null, since String.valueOf
        // prints null that way.
        return String.valueOf(t == null ? null : t.getTransportConfiguration());
    }

    @Override
    public String ping(long pingTimeoutNanos) {
        // Pings without reporting the raw status.
        return ping(pingTimeoutNanos, null);
    }

    @Override
    public String ping(long pingTimeoutNanos, int[] optionalStatusHolder) {
        // Sends a fresh transaction through the normal request path, using pingTimeoutNanos as the
        // call timeout, so a ping also times out, queues and fails like any request.
        stats.event("asyncbroker-ping");
        int tid = HsmTransactionNumber.INSTANCE.next();
        int cmd = useAlternativeStatusPing ? JceCommands.STATUS : JceCommands.PING;
        Request req = new Request(tid, cmd);
        Response resp = getResponseForRequest(req, /*sessionObject*/null, pingTimeoutNanos);

        int istatus = resp.getStatus();
        // The raw status is reported through the first element of a non-empty holder; a null or
        // empty array is ignored.
        if (optionalStatusHolder != null && optionalStatusHolder.length > 0) {
            optionalStatusHolder[0] = istatus;
        }

        // Records an expiry notification only when ping is not set to trigger rollover and
        // notifications are enabled.
        if (!pingTriggersRollover && istatus == StatusIds.CONNECTION_EXPIRING && connectionAboutToExpireNotifications) {
            connectionIsAboutToExpireTime.set(currentTimeMillis());
        }

        // Payload parts other than device name and device version are counted; if any are present,
        // the full payload is appended to the status name.
        String status = StatusIds.getName(istatus);
        int info = 0; // ignore device info
        for (PayloadPart pp : resp.getPayload().getParts()) {
            int t = pp.getType();
            if (t == DEVICENAME_BYTES || t == DEVICE_VERSION) {
                continue;
            }
            ++info;
        }
        if (info > 0) {
            status += " with payload " + resp.getPayload();
        }
        return status;
    }

    @Override
    public boolean isAboutToExpire() {
        // Reads without clearing, so repeated calls keep returning true until the notification is
        // consumed.
        return connectionIsAboutToExpireTime.get() != 0;
    }

    @Override
    public boolean consumeExpiryNotification() {
        // getAndSet clears atomically, so only one caller sees a given notification as true.
        return connectionIsAboutToExpireTime.getAndSet(0) != 0;
    }

    /**
     * Pins a channel to the Broker.
     *
     * @param channel channel to be pinned.
     */
    @Override
    public void pin(ByteChannel channel) {
        // Tries receiver, then receiverB; if neither accepts the channel it is closed and the
        // failure thrown.
        if (!trypin(channel, receiver)) {
            if (!trypin(channel, receiverB)) {
                IllegalStateException e = new IllegalStateException("pinning failed");
                Ignorer.close(channel, e);
                throw e;
            }
        }
    }

    /**
     * Tries to pin the channel to the receiver.
     *
     * @param channel channel to be pinned.
     * @param receiver broker receiver to pin the channel to.
     *
     * @return true if pin was successful, otherwise false.
     */
    private static boolean trypin(ByteChannel channel, BrokerReceiver receiver) {
        // A failing pin is swallowed so the other receiver can still be tried; a null receiver
        // simply reports false.
        if (receiver != null) {
            try {
                receiver.pin(channel);
                return true;
            } catch (RuntimeException e) {
                // ignore: receiverB may be alive
            }
        }
        return false;
    }

    public BrokerReceiver getAdditionalReceiver(ByteChannel channel) {
        // The new receiver shares pendingMap and outQueue, is pinned before it starts, and is not
        // stored here, so checkAlive and dispose do not cover it; the caller owns it.
        BrokerReceiver additionalReceiver = new PinneableBrokerReceiver(getTransport(), pendingMap, outQueue, "P");
        additionalReceiver.pin(channel);
        additionalReceiver.start();
        return additionalReceiver;
    }

    /**
     * Logs a notice when the thread's current TransportConfiguration differs from the one the
     * transport was built with; nothing is logged when there is no current configuration.
     */
    private void logChangedConfig() {
        if (logChangedConfig) {
            TransportConfiguration now = TransportConfiguration.getCurrentTransportConfigurationInner();

            if (now != null) {
                Transport t = getTransport();
                TransportConfiguration then = t == null ? null : t.getTransportConfiguration();

                if (!Equality.equals(now, then)) {
                    CNFG_LOG.log(Levels.notice, "on different than current configuration", "(", now, ")", ":", this); // todo: log full config in doubt
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prefixes the inherited description to mark the asynchronous broker.
        return "asynchronous " + super.toString();
    }
}
