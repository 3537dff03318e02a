/*
 * Reads responses from one transport and hands each to the PendingRequest waiting under its
 * transaction number. Each next() call may first pause inside a configured time window. It then
 * loops on receive until it gets a response and removes the matching entry from the shared pending
 * map, which wakes a BrokerSender blocked on a full map. Finally it completes that entry. Receive
 * failures are counted, may flush pending and queued requests through flushOnEofException, and are
 * checked for ClosedByInterruptException.
 */
package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receiver worker thread.
 *
 * Receives and dispatches {@link Response}s.
 *
 * A {@link BrokerReceiver} retains its {@link Transport}.
 *
 *
 */
public class BrokerReceiver extends BrokerWorker {

    /**
     * These settings define the window [idleTimestamp, endTimestamp) during which the receiver
     * sleeps. With startTime 10 and idleTime 20, a receive started between 10 s and 30 s after
     * construction waits until 30 s. A negative value contributes 0, and a zero-length window
     * never pauses.
     */
    private final int startTime=PrimusJceConfiguration.getIntegerProperty("AsyncBroker.receiver.startTime",-1);
    private final int idleTime=PrimusJceConfiguration.getIntegerProperty("AsyncBroker.receiver.idleTime",-1);
    private final long startTimestamp=System.currentTimeMillis();
    private final long idleTimestamp=startTimestamp+(startTime>=0?TimeUnit.SECONDS.toMillis(startTime):0);
    private final long endTimestamp=idleTimestamp+(idleTime>=0?TimeUnit.SECONDS.toMillis(idleTime):0);
    private final BlockingQueue<PendingRequest> outQueue;

	
	
    public BrokerReceiver(Transport transport, BlockingHashMap<Integer, PendingRequest> pendingMap, BlockingQueue<PendingRequest> outQueue) {
        super(transport, pendingMap);
        this.outQueue=outQueue;
    }


    @Override
    protected String threadName() {
        return "broker receiver worker for transport "+AsyncBroker.transportInfo(transport);
    }


    @Override
    protected void next() throws InterruptedException {
        receiveNextResponse();
    }
	protected Response receive() {
	    return RequestBroker.receive(transport);
	}
    public void pin(ByteChannel channel) {
    }
    private void receiveNextResponse() throws InterruptedException {
    	assert transport!=null;
    	assert pendingMap!=null;
        long now=System.currentTimeMillis();
        assert now>=startTimestamp;
        assert idleTimestamp>=startTimestamp;
        assert endTimestamp>=idleTimestamp;
        // The worker sleeps once to the end of the window; afterwards now is past endTimestamp, so
        // later calls never sleep.
        if (now>=idleTimestamp&&now<endTimestamp) {
            long delta=endTimestamp-now;
            assert delta>0;
            Thread.sleep(delta);
        }
    	Response response=null;
    	// A thrown exception or a null result leaves response null, so the receiver retries until
    	// a real response arrives.
    	do {
    	    try {
                response=receive();
            } catch (Throwable e) {
                AsyncBroker.stats.event("asyncbroker-transport-exception");
                Loggers.ASYNC_LOG.log("AsyncBroker receiver exception:",e);
                if (!avoidFlush) {
                	flushOnEofException(e, pendingMap, transport, outQueue);
                }
                checkForClosedByInterruptException(e);
            }
    	} while(response==null);
    	dispatchResponse(response);
    }
    /**
     * Responses whose transaction number has no pending entry are counted and dropped. On an id
     * mismatch the exception is recorded first, and the response is still set afterwards.
     */
    private void dispatchResponse(Response response) {
        assert response!=null;
        int tid=response.getNetworkTransactionNumber();
        Integer tidi=tid;
        PendingRequest pending=pendingMap.remove(tidi);
        
        if (pending==null) {
            AsyncBroker.stats.event("asyncbroker-id-notfound");
            Loggers.WARN_LOG.log(Levels.notice,"pending request not found for transaction id:",tidi);
            return;
        }
    	Request request=pending.getRequest();
    	assert request!=null;
        try {
            RequestBroker.checkIds(response,request);
        } catch (RuntimeException e) {
            AsyncBroker.stats.event("asyncbroker-delivered-exception");
            pending.setException(e);
        }
        pending.setResponse(response);
	}
    /**
     * Reads a single response from the given channel instead of the transport's own, and
     * dispatches it the same way.
     */
    void pump(ByteChannel bc) {
        dispatchResponse(RequestBroker.receive(bc, transport));
    }
}
