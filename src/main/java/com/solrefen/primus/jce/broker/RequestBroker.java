/*
 * Sends a request over one Transport and receives its response synchronously, then checks that the
 * response matches the request's ids. Static factories choose a broker variant from the "async"
 * and "recon" flags and may wrap it in a BrokerStackAdapter around a stack from
 * BrokerStackBuilder. getBroker registers the broker per transport in BrokerManager, so callers of
 * the same transport share it. It also implements pausable operation state: pauseOperation sets a
 * wall-clock deadline that inOperation waits out before delegating to BrokerOperationsState.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.async.AsyncBroker;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseHeader;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.BrokerOperationsState;
import com.solrefen.primus.jce.spi0.OperationsState;
import com.solrefen.primus.jce.spi0.PausableOperationsState;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends and receives messages from the HSM.
 */
public class RequestBroker implements Disposable, PausableOperationsState {

   	/**
   	 * Together with recon, selects the broker class in createBroker0; both default to true.
   	 */
   	public static final boolean async
			= PrimusJceConfiguration.getBooleanProperty("async", true);

    public static final boolean recon
			= PrimusJceConfiguration.getBooleanProperty("recon", true);
    
    /**
     * Passed only to pick the protected constructor over the deprecated public one; the
     * constructor never reads the value.
     */
    protected static final int DUMMY = 22;

    /**
     * When false, pauseOperation does nothing and inOperation never waits.
     */
    private static final boolean allowPausingOperations = PrimusJceConfiguration.getBooleanProperty("RequestBroker.allowPausingOperations", true);

    /**
     * When false, createBroker returns the bare broker with no stack around it.
     */
    private static final boolean supportBrokerStack = PrimusJceConfiguration.getBooleanProperty("RequestBroker.supportBrokerStack", true);

    /**
     * Decides whether BrokerStackBuilder is given the broker or builds a stack without it.
     */
    private static final boolean syncBrokerStack = PrimusJceConfiguration.getBooleanProperty("RequestBroker.syncBrokerStack", true);

    /**
     * The loop re-reads BrokerManager after putBroker, so the broker it returns is whichever one
     * is registered. If that is the one created here, it is associated with the transport;
     * otherwise the broker created here is disposed. The assert expects the loop body to run at
     * most once.
     */
    public static RequestBroker getBroker(Transport transport) {
        assert transport != null;

        RequestBroker newbroker = null, broker;

        while ((broker = BrokerManager.getBroker(transport)) == null) {
            assert newbroker == null;
            newbroker = createBroker(transport);
            BrokerManager.putBroker(transport, newbroker);
        }

        if (newbroker != null) {
            if (broker == newbroker)
                transport.setAssotiatedBroker(newbroker);
            else
                newbroker.dispose();
        }

        return broker;
    }

    private static RequestBroker createBroker(Transport transport) {
        final RequestBroker broker = createBroker0(transport);
        if (supportBrokerStack) {
            // Logs the built stack so the chosen layer order shows in the communication log.
            final BrokerStack brokerStack = syncBrokerStack ? BrokerStackBuilder.buildBrokerStack(broker) : BrokerStackBuilder.buildBrokerStack();
            Loggers.COMM_LOG.log("broker stack is:", BrokerStackBuilder.toString(brokerStack));
            return new BrokerStackAdapter(broker, brokerStack);
        }
        return broker;
    }

    private static RequestBroker createBroker0(Transport transport) {
        assert transport != null;
        // Order matters: with both flags true (the defaults) ReconnectAsyncBroker wins; only when
        // both are false is a plain RequestBroker built.
        if (async && recon) {
            Loggers.COMM_LOG.log("new ReconnectAsyncBroker", transport);
            return new ReconnectAsyncBroker(transport);
        }
        if (async) {
            Loggers.COMM_LOG.log("new AsyncBroker", transport);
            return new AsyncBroker(transport);
        }
        if (recon) {
            Loggers.COMM_LOG.log("new ReconnectBroker", transport);
            return new ReconnectBroker(transport);
        }
        Loggers.COMM_LOG.log("new RequestBroker", transport);
        return new RequestBroker(transport, DUMMY);
    }

    /**
     * Returns a new plain broker on each call; it is neither registered in BrokerManager nor
     * wrapped in a stack.
     */
    public static RequestBroker getSyncBroker(Transport transport) {
        assert transport != null;
        return new RequestBroker(transport, DUMMY);
    }

    /**
     * Volatile so that a dispose in one thread is seen by isDisposed in others.
     */
    protected volatile boolean disposed = false;
    private final Transport transport;

    @Deprecated
    public RequestBroker(Transport transport) {
        this(transport, DUMMY);
    }

    protected RequestBroker(Transport transport, int dummy) {
        this.transport = transport;
    }

    private final OperationsState operationsState = new BrokerOperationsState();

    /**
     * Epoch milliseconds until which inOperation waits; the initial 0 is always in the past, so
     * there is no pause.
     */
    private final AtomicLong pauseEndMillis = new AtomicLong(0);

    public Response getResponseForRequest(Request request) {
        return getResponseForRequest(request, false);
    }

    /**
     * Send and receive run under the transport's monitor, so callers that lock the same transport
     * cannot interleave their messages. justReceive skips the send to collect the response to an
     * earlier request; checkIds runs after the lock is released.
     */
    public Response getResponseForRequest(Request request, boolean justReceive) {
        checkDisposed();
        Response response;
        synchronized (transport) {
            if (!justReceive)
                send(transport, request);
            response = receive(transport);
        }
        checkIds(response, request);
        return response;
    }

    public Response getResponseForRequest(ByteChannel bc, Request request) {
        return getResponseForRequest(bc, request, false);
    }

    /**
     * Takes no lock: the given channel carries the exchange, so the caller controls who else uses
     * it.
     */
    public Response getResponseForRequest(ByteChannel bc, Request request, boolean justReceive) {
        if (!justReceive)
            send(bc, transport, request);
        Response response = receive(bc, transport);
        checkIds(response, request);
        return response;
    }

    /**
     * The session object is ignored here and the plain request path is used.
     */
    public Response getResponseForRequest(Request request, SessionObject sessionObject) { // overriden
        return getResponseForRequest(request);
    }

    /**
     * Only checkSessionIds runs in every case; the version and transaction-id comparisons are
     * asserts and run only when assertions are enabled.
     */
    public static void checkIds(Response response, Request request) {
        int expectedProtocolVersion = ResponseHeader.PROTOCOL_VERSION;
        assert SerializationBase.isCompatibleVersion(response.getProtocolVersion(), expectedProtocolVersion);
        response.checkSessionIds(request);
        assert response.getHsmTransactionId() == request.getHsmTransactionId();
        assert response.getNetworkTransactionNumber() == request.getNetworkTransactionNumber();
    }

    public static void send(Transport transport, Request request) {
        assert request != null;
        assert transport != null;
        transport.send(request);
    }

    static void send(ByteChannel bc, Transport transport,Request request) {
        assert request != null;
        assert transport != null;
        transport.send(bc, request);
    }

    public static Response receive(Transport transport) {
        assert transport != null;
        // The prototype tells the transport which message type to read; the result is cast back to
        // Response.
        return (Response)transport.receive(Response.PROTOTYPE);
    }

    public static Response receive(ByteChannel bc, Transport transport) {
        assert transport != null;
        return (Response)transport.receive(bc,Response.PROTOTYPE,true);
    }

    public Transport getTransport() { return transport; }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
        BrokerManager.removeBroker(transport, this);
        transport.close();
    }

    public void checkDisposed() {
    }

    public String ping(long pingTimeoutNanos) { return null; }

    public String ping(long pingTimeoutNanos, int[] optionalStatusHolder) { return null; }

    @Override
    public boolean inOperation() {
        boolean interrupted = false;
        long delta;
        // Recomputes the remaining time on each pass, so a pauseOperation that moves the deadline
        // during the wait is honoured. A true result from Sleeper.sleepMillis ends the wait early.
        // Example: pauseOperation(5000) at time 1000 sets the deadline to 6000, and inOperation
        // called at 2000 sleeps about 4000 ms.
        while ((delta = pauseEndMillis.get() - System.currentTimeMillis()) > 0 && !interrupted)
            interrupted = Sleeper.sleepMillis(delta);
        return operationsState.inOperation();
    }

    @Override
    public boolean outOperation() {
        return operationsState.outOperation();
    }

    @Override
    public boolean isInOperation() {
        return operationsState.isInOperation();
    }

    @Override
    public void pauseOperation(long millis) {
        // Replaces any earlier deadline instead of extending it, so a shorter pause can end an
        // ongoing one sooner.
        if (allowPausingOperations)
            pauseEndMillis.set(System.currentTimeMillis() + millis);
    }

    public void pin(ByteChannel channel) { }

    @Override
    public String toString() {
        return "request broker for transport "+transport+(disposed?", disposed":"");
    }

}
