package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportException;

/**
 * Synchronous broker that sends a request once more when its connection broke during the
 * exchange. The transport connects anew, and logs in again, on that second send.
 */
public class ReconnectBroker extends RequestBroker {

    public ReconnectBroker(Transport transport) {
        super(transport, DUMMY);
    }

    /**
     * Only a whole exchange is repeated. With justReceive the request was sent earlier, so there
     * is nothing to send again. If the second attempt fails too, its exception is thrown with the
     * first one suppressed.
     */
    @Override
    public Response getResponseForRequest(Request request, boolean justReceive) {
        if (justReceive)
            return super.getResponseForRequest(request, true);
        final Transport transport = getTransport();
        final long connectionInstance = transport.getConnectionInstance();
        try {
            return super.getResponseForRequest(request, false);
        } catch (TransportException e) {
            if (!isReconnectCase(e, transport, connectionInstance, disposed))
                throw e;
            Loggers.COMM_LOG.log(Levels.notice, "reconnect after:", e);
            try {
                return super.getResponseForRequest(request, false);
            } catch (RuntimeException f) {
                throw AddSuppressed.addSuppressed(f, e);
            }
        }
    }

    /**
     * A failure is worth one more attempt while the broker is not disposed, if a
     * TransportException is in its cause chain and the transport has since closed the connection
     * the attempt used (the connection instance changed), so that the next send connects anew. A
     * connect that failed from the start leaves the instance unchanged and is not repeated.
     */
    static boolean isReconnectCase(Throwable e, Transport transport, long connectionInstance, boolean disposed) {
        if (disposed)
            return false;
        if (!transport.connectionInstanceIsNewerThan(connectionInstance))
            return false;
        for (Throwable f = e; f != null; f = f.getCause()) {
            if (f instanceof TransportException)
                return true;
        }
        return false;
    }
}
