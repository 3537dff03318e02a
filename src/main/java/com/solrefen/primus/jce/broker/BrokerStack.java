/*
 * Base of a chain of broker layers in which each layer holds the next one, and the chain ends in
 * either BrokerStackEnd or BrokerStackTransit. Requests pass through each layer's serviceSimple on
 * the way down and responses on the way back up, so the outermost layer sees a request first and
 * its response last. Ordinary layers change behaviour only by overriding the two serviceSimple
 * hooks, while the ends override sync, service and serviceSync. Because sync is answered by the
 * end, the whole chain reports its terminal's mode.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;

import java.nio.channels.ByteChannel;

/**
 * Chain responsibility pattern.
 *
 */
class BrokerStack {
    /**
     * END is one shared terminal; END(broker) instead builds a new transit terminal bound to that
     * broker.
     */
    final static BrokerStack END = BrokerStackEnd.INSTANCE;

    static BrokerStack END(RequestBroker broker) {
        return new BrokerStackTransit(broker);
    }

    protected final BrokerStack next;

    protected BrokerStack(BrokerStack next) {
        this.next = next;
    }

    public BrokerStack next() {
        return next;
    }

    /**
     * A layer with no next, or a transit with no broker, fails here with IllegalStateException
     * rather than a NullPointerException deeper down.
     */
    protected static <T> T check(T t) {
        if (t == null)
            throw new IllegalStateException();
        return t;
    }

    public boolean sync() {
        return check(next()).sync();
    }

    public Request service(Request request) {
        return check(next()).service(serviceSimple(request));
    }

    /**
     * The next layer runs first and this layer's hook second, so responses are processed innermost
     * layer first.
     */
    public Response service(Response response) {
        return serviceSimple(check(next()).service(response));
    }

    /**
     * Sync path: this layer's request hook, the whole round trip below, then this layer's response
     * hook, all within one call.
     */
    public Response serviceSync(Request request) {    
        return serviceSimple(check(next()).serviceSync(serviceSimple(request)));
    }

    public Response serviceSync(Request request, boolean justReceive) {
        return serviceSimple(check(next()).serviceSync(serviceSimple(request), justReceive));
    }

    public Response serviceSync(ByteChannel bc, Request request) {
        return serviceSimple(check(next()).serviceSync(bc, serviceSimple(request)));
    }

    public Response serviceSync(ByteChannel bc, Request request, boolean justReceive) {
        return serviceSimple(check(next()).serviceSync(bc, serviceSimple(request), justReceive));
    }

    public Response serviceSync(Request request, SessionObject sessionObject) {
        return serviceSimple(check(next()).serviceSync(serviceSimple(request), sessionObject));
    }

    public Request serviceSimple(Request request) {
        return request;
    }

    public Response serviceSimple(Response response) {
        return response;
    }

    public String name() {
        return getClass().getSimpleName();
    }
}
