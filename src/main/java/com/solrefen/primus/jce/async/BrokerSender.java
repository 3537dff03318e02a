/*
 * Takes PendingRequests from the shared outbound queue, registers each one in the pending map
 * under its transaction number, and writes it to the transport. BrokerReceiver later removes the
 * entry when the matching response arrives. Each next() call handles one request and blocks on the
 * queue while it is empty. When the map is full, it cancels pendings through
 * AsyncBroker.removeCancelPendings and then waits in one-day slices until a slot frees. An id
 * clash or a send failure is reported to the waiting caller through setException.
 */
package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.broker.AsyncBrokerException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.transport.Transport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sender worker thread.
 *
 * Sends {@link PendingRequest}s.
 *
 * A {@link BrokerSender} retains its {@link Transport}.
 *
 *
 */
class BrokerSender extends BrokerWorker {
	private final BlockingQueue<PendingRequest> outQueue;

	public BrokerSender(Transport transport, BlockingQueue<PendingRequest> outQueue, BlockingHashMap<Integer, PendingRequest> pendingMap) {
        super(transport, pendingMap);
        this.outQueue=outQueue;
    }

    @Override
    protected String threadName() {
        return "broker sender worker for transport "+AsyncBroker.transportInfo(transport);
    }

    @Override
    protected void next() throws InterruptedException {
        sendNextRequest();
    }
        
	private void sendNextRequest() throws InterruptedException {
		assert outQueue!=null;
		assert pendingMap!=null;
		assert transport!=null;
		// Blocks until a request is queued. Canceled requests are dropped before they are
		// registered, so they never take a slot in the map.
		PendingRequest pending=outQueue.take();
		assert pending!=null;
		if (pending.isCanceled()) return;

        // Records which connection instance of the transport carries this request.
        pending.setConnectionInstance(transport.getConnectionInstance());
        Request request=pending.getRequest();
		assert request!=null;
		Integer tid=request.getNetworkTransactionNumber();
        Object[] addedPair;
        AsyncBroker.stats.min("asyncbroker-pendingmap-min",pendingMap.size());
        // The request is registered before it is sent, so a response that arrives right after the
        // send finds its entry. The non-blocking offer returns false without waiting when the map
        // is full.
        addedPair=pendingMap.offerIfAbsent(tid, pending);
        AsyncBroker.stats.max("asyncbroker-pendingmap-max",pendingMap.size());
        assert addedPair!=null&&addedPair.length>=1&&addedPair[0]instanceof Boolean;
        boolean added=(Boolean)addedPair[0];
        if (!added) {
            AsyncBroker.stats.event("asyncbroker-pendingmap-full");
            Loggers.FLOWC_LOG.log(Levels.notice,"AsyncBroker pendingmap full");
            // Makes room before waiting. The timed offer returns false if a full day passes
            // without space, so the loop keeps retrying until the request is added.
            AsyncBroker.removeCancelPendings(pendingMap, transport,new AsyncBrokerException("pendingmap full"), true, false, null);
            while (!added) {
                addedPair=pendingMap.offerIfAbsent(tid, pending,1,TimeUnit.DAYS);
                assert addedPair!=null&&addedPair.length>=1&&addedPair[0]instanceof Boolean;
                added=(Boolean)addedPair[0];
            }
            Loggers.FLOWC_LOG.log("AsyncBroker pendingmap not full anymore");
        }
        assert addedPair!=null&&addedPair.length>=2&&(addedPair[1]==null||addedPair[1] instanceof PendingRequest);
        PendingRequest old=(PendingRequest)addedPair[1];
        // offerIfAbsent keeps the existing entry, so the new request fails with a clash and is
        // never sent.
        if (old!=null) {
            AsyncBroker.stats.event("asyncbroker-id-clash");
            AsyncBroker.stats.event("asyncbroker-delivered-exception");
            pending.setException(new AsyncBrokerException("pending request transaction id clash: "+tid));
            return;
        }
							try {
								RequestBroker.send(transport, request);
							} catch (Throwable e) {
							    Loggers.ASYNC_LOG.log(Levels.notice,"AsyncBroker sender exception:",e);
                                AsyncBroker.stats.event("asyncbroker-delivered-exception");
                                // The two-argument remove drops the entry only while it still maps
                                // to this request. A Throwable that is not an Exception is wrapped
                                // before the caller receives it.
                                pendingMap.remove(tid, pending);
                                Exception f=e instanceof Exception?(Exception)e:new Exception(e);
                                pending.setException(f);
                                if (!avoidFlush) {
                                    flushOnEofException(e, pendingMap, transport, outQueue);
                                }
	                            checkForClosedByInterruptException(e);
							}
	}
}
