/*
 * Terminal of a synchronous chain bound to one broker. It reports sync, and each serviceSync
 * variant hands the request, with its channel, receive flag or session, to the matching
 * getResponseForRequest on that broker. The broker's response is returned to the layers above. It
 * keeps no next layer, and findTransport lets callers reach the broker's transport through the
 * chain.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;

class BrokerStackTransit extends BrokerStack implements TransportFindable {
    final RequestBroker broker;

    BrokerStackTransit(RequestBroker broker) {
        super((BrokerStack)null);
        this.broker = broker;
    }

    @Override
    public boolean sync() {
        return true;
    }

    @Override
    public Response serviceSync(Request request) {
        // A null broker fails through check with IllegalStateException.
        return check(broker).getResponseForRequest(request);
    }

    @Override
    public Response serviceSync(Request request, boolean justReceive) {
        return check(broker).getResponseForRequest(request, justReceive);
    }

    @Override
    public Response serviceSync(ByteChannel bc, Request request) {
        return check(broker).getResponseForRequest(bc, request);
    }

    @Override
    public Response serviceSync(ByteChannel bc, Request request,
            boolean justReceive) {
        return check(broker).getResponseForRequest(bc, request, justReceive);
    }

    @Override
    public Response serviceSync(Request request, SessionObject sessionObject) {
        return check(broker).getResponseForRequest(request, sessionObject);
    }

    @Override
    public String name() {
        return "transit";
    }

    @Override
    public Transport findTransport() {
        // Read into a local once. A null broker yields null here, unlike serviceSync, which
        // throws.
        RequestBroker b = broker;
        if (b != null)
            return b.getTransport();
        return null;
    }
}
