/*
 * Presents a BrokerStack as a RequestBroker by wrapping another broker. Each getResponseForRequest
 * variant picks a mode from brokerStack.sync(). When the stack ends in a transit, the full round
 * trip runs inside the stack through serviceSync. Otherwise the adapter runs the stack's request
 * hooks, calls the wrapped broker itself, and then runs the stack's response hooks. Transport,
 * disposal, ping, operation state and pinning go straight to the wrapped broker.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;

public class BrokerStackAdapter extends RequestBroker {
    public final RequestBroker broker;
    public final BrokerStack brokerStack;
    
    public BrokerStackAdapter(RequestBroker broker, BrokerStack brokerStack) {
        // The adapter passes no transport of its own; getTransport is overridden to return the
        // wrapped broker's transport.
        super((Transport)null,22);
        this.broker = broker;
        this.brokerStack = brokerStack;
        
        assert broker != null;
        assert brokerStack != null;
    }
    
    /**
     * The asserts check that the stack is in the mode each helper serves: service for a stack
     * ending in BrokerStackEnd, serviceSync for one ending in a transit.
     */
    protected Request service(Request request) {
        assert !brokerStack.sync();
        return brokerStack.service(request);
    }
    
    protected Response service(Response response) {
        assert !brokerStack.sync();
        return brokerStack.service(response);
    }
    
    protected Response serviceSync(Request request) {
        assert brokerStack.sync();
        return brokerStack.serviceSync(request);
    }
    
    protected Response serviceSync(Request request, boolean justReceive) {
        assert brokerStack.sync();
        return brokerStack.serviceSync(request, justReceive);
    }
    
    protected Response serviceSync(ByteChannel bc, Request request) {
        assert brokerStack.sync();
        return brokerStack.serviceSync(bc, request);
    }
    
    protected Response serviceSync(ByteChannel bc, Request request,
            boolean justReceive) {
        assert brokerStack.sync();
        return brokerStack.serviceSync(bc, request, justReceive);
    }
    
    protected Response serviceSync(Request request, SessionObject sessionObject) {
        assert brokerStack.sync();
        return brokerStack.serviceSync(request,sessionObject);
    }

    @Override
    public Response getResponseForRequest(Request request) {
        // In sync mode the adapter does not call the wrapped broker here; the stack's transit end
        // makes the broker call.
        if (brokerStack.sync())
            return serviceSync(request);
        // Async order: request hooks from the outermost layer down to the end, then the wrapped
        // broker, then response hooks from the innermost layer up. Example with the chain
        // ExtEphRep -> broker: ExtEphRep records the request and the broker answers. ExtEphRep
        // then sees the response, and because sync() is false it returns the response without
        // retrying.
        return service(
                broker.getResponseForRequest(
                service(request)));
    }

    @Override
    public Response getResponseForRequest(Request request, boolean justReceive) {
        if (brokerStack.sync())
            return serviceSync(request,justReceive);
        return service(
                broker.getResponseForRequest(
                service(request),justReceive));
    }

    @Override
    public Response getResponseForRequest(ByteChannel bc, Request request) {    
        if (brokerStack.sync())
            return serviceSync(bc,request);
        return service(
                broker.getResponseForRequest(bc,
                service(request)));
    }

    @Override
    public Response getResponseForRequest(ByteChannel bc, Request request, boolean justReceive) {
        if (brokerStack.sync())
            return serviceSync(bc,request,justReceive);
        return service(
                broker.getResponseForRequest(bc,
                service(request),justReceive));
    }

    @Override
    public Response getResponseForRequest(Request request, SessionObject sessionObject) {
        if (brokerStack.sync())
            return serviceSync(request,sessionObject);
        return service(
                broker.getResponseForRequest(
                service(request),sessionObject));
    }

    @Override
    public Transport getTransport() {
        return broker.getTransport();
    }

    @Override
    public boolean isDisposed() {
        return broker.isDisposed();
    }

    @Override
    public void dispose() {
        // The adapter itself, not the wrapped broker, is removed from BrokerManager, keyed by the
        // wrapped broker's transport; the wrapped broker is disposed after that.
        BrokerManager.removeBroker(getTransport(), this);
        broker.dispose();
    }

    @Override
    public void checkDisposed() {
        broker.checkDisposed();
    }

    @Override
    public String ping(long pingTimeoutNanos) {
        return broker.ping(pingTimeoutNanos);
    }

    @Override
    public String ping(long pingTimeoutNanos, int[] optionalStatusHolder) {
        return broker.ping(pingTimeoutNanos, optionalStatusHolder);
    }

    @Override
    public boolean inOperation() {
        return broker.inOperation();
    }

    @Override
    public boolean outOperation() {
        return broker.outOperation();
    }

    @Override
    public boolean isInOperation() {
        return broker.isInOperation();
    }

    @Override
    public void pauseOperation(long millis) {
        broker.pauseOperation(millis);
    }

    @Override
    public void pin(ByteChannel channel) {
        broker.pin(channel);
    }    
    
    @Override
    public String toString() {
        // The adapter prints as the wrapped broker, so string output does not reveal the stack.
        return broker.toString();
    }

}
