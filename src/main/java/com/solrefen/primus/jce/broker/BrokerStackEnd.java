/*
 * Terminal of an asynchronous chain. It reports non-sync and ends both the request and response
 * passes without calling a next layer, so the adapter itself calls the broker between the two
 * passes.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;

class BrokerStackEnd extends BrokerStack {
    final static BrokerStackEnd INSTANCE = new BrokerStackEnd();

    private BrokerStackEnd() {
        super(null);
    }

    @Override
    public boolean sync() {
        return false;
    }

    @Override
    public Request service(Request request) {
        return serviceSimple(request);
    }

    @Override
    public Response service(Response response) {
        return serviceSimple(response);
    }

    @Override
    public String name() {
        return "broker";
    }
}
