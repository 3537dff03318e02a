/*
 * Keeps, per thread, the string form of the last request and response that passed through this
 * stack layer, and returns both unchanged.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;

public class RequestDump extends BrokerStack {

    /**
     * Static, so all RequestDump instances on one thread share these two slots.
     */
    public static final com.solrefen.primus.jce.conf.ThreadLocal<String> lastRequestDump = new com.solrefen.primus.jce.conf.ThreadLocal<>();

    public static final com.solrefen.primus.jce.conf.ThreadLocal<String> lastResponseDump = new com.solrefen.primus.jce.conf.ThreadLocal<>();

    RequestDump(BrokerStack next) { super(next); }

    @Override
    public Request serviceSimple(Request request) {
        lastRequestDump.set(request == null ? null : request.toString());
        // Cleared on each new request, so a response from an earlier exchange is never shown next
        // to this request.
        lastResponseDump.set(null);
        return request;
    }

    @Override
    public Response serviceSimple(Response response) {
        lastResponseDump.set(response == null ? null : response.toString());
        return response;
    }

}
