/*
 * Outermost filter of a communication stack. It tracks the connection's lifecycle state, hands
 * in/out operation bookkeeping and cancellation to a ChannelOperationsState, serves name lookups
 * from an optional ChannelContext, and carries a disposed flag. Construction requires an open
 * channel and moves the state from VIRGIN to TCPCONNECTED. Each nextConnectionState call then
 * advances one step, and close forces CLOSED from any state.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.broker.Disposable;
import com.solrefen.primus.jce.spi0.CancellableOperationsState;
import com.solrefen.primus.jce.spi0.ChannelOperationsState;
import com.solrefen.primus.jce.spi0.ReferenceCountedOperationsState;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.concurrent.atomic.AtomicReference;

class Head extends ByteChannelFilter implements CancellableOperationsState, ConnectionStated, Context, Disposable {
    final CancellableOperationsState operationsState = new ChannelOperationsState();
    final AtomicReference<ConnectionState> connectionState = new AtomicReference<ConnectionState>(ConnectionState.VIRGIN);
    private ChannelContext channelContext = null;
    private volatile boolean disposed = false;

    public Head(ByteChannel chan) throws IOException {
        super(chan);
        // This check runs before the state advances, so a Head built over a closed channel never
        // exists.
        if (chan == null || !chan.isOpen()) { throw new IOException("unconnected still"); }
        nextConnectionState();
        assert connectionState.get() == ConnectionState.TCPCONNECTED;
    }

    @Override
    public boolean inOperation() { return operationsState.inOperation(); }
    @Override
    public boolean outOperation() { return operationsState.outOperation(); }
    @Override
    public boolean isInOperation() { return operationsState.isInOperation(); }
    @Override
    public void cancelOperation() { operationsState.cancelOperation(); }
    @Override
    public boolean isOperationCanceled() { return operationsState.isOperationCanceled(); }

    @Override
    public void nextConnectionState() {
        try {
            ConnectionState cs = connectionState.get();
            assert cs != null;
            ConnectionState csn = cs.next();
            // compareAndSet does nothing if another thread changed the state since get, so two
            // concurrent calls from the same state advance only one step.
            connectionState.compareAndSet(cs, csn);
        } catch (IllegalStateException e) {
            // already in the last state, nothing to advance to
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState.get();
    }

    public void setChannelContext(ChannelContext channelContext) {
        this.channelContext = channelContext;
    }

    /**
     * Without a set context, each call gets a fresh empty one that is then discarded, so rebind
     * stores nothing and lookup returns null.
     */
    private static ChannelContext shield(ChannelContext channelContext) {
        return channelContext == null ? new ChannelContext() : channelContext;
    }

    @Override
    public Object lookup(String name) {
        return shield(channelContext).lookup(name);
    }
    @Override
    public void rebind(String name, Object object) {
        shield(channelContext).rebind(name, object);
    }
    @Override
    public void rebind(String name, Object object, long expirationMillis) {
        shield(channelContext).rebind(name, object, expirationMillis);
    }
    @Override
    public void unbind(String name) {
        shield(channelContext).unbind(name);
    }

    @Override
    public void close() throws IOException {
        // The state is set before the channel is closed, so it reads CLOSED even if super.close
        // throws.
        connectionState.set(ConnectionState.CLOSED);
        super.close();
    }

    @Override
    public void dispose() {
        // Only sets the flag; the channel stays open.
        this.disposed = true;
    }
    @Override
    public boolean isDisposed() {
        return disposed;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" [");
        // The use count is shown only when the operations state object implements
        // ReferenceCountedOperationsState.
        if (operationsState instanceof ReferenceCountedOperationsState) {
            sb.append("use count ").append(((ReferenceCountedOperationsState) operationsState).getUseCount()).append(", ");
        }
        sb.append(connectionState);
        sb.append("]");
        return sb.toString();
    }
}
