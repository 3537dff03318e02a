package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.async.AsyncBroker;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.transport.Transport;

/**
 * Asynchronous broker that sends a request once more when it failed because its connection broke,
 * i.e. when the sender could not send it or the pending request was flushed after the channel was
 * disrupted. The transport connects anew, and logs in again, on that second send. Timeouts and
 * a disposed broker are not repeated; pings are never repeated.
 */
public class ReconnectAsyncBroker extends AsyncBroker {

    public ReconnectAsyncBroker(Transport transport) {
        super(transport);
    }

    /**
     * The decision is ReconnectBroker's. If the second attempt fails too, its exception is thrown
     * with the first one suppressed.
     */
    @Override
    public Response getResponseForRequest(Request request, SessionObject sessionObject) {
        final Transport transport = getTransport();
        final long connectionInstance = transport.getConnectionInstance();
        try {
            return super.getResponseForRequest(request, sessionObject);
        } catch (AsyncBrokerException e) {
            if (!ReconnectBroker.isReconnectCase(e, transport, connectionInstance, disposed))
                throw e;
            Loggers.ASYNC_LOG.log(Levels.notice, "reconnect after:", e);
            try {
                return super.getResponseForRequest(request, sessionObject);
            } catch (RuntimeException f) {
                throw AddSuppressed.addSuppressed(f, e);
            }
        }
    }
}
