/*
 * Each ByteBuffer call becomes one call on the socket's input or output stream, copying through a
 * temporary array only when the buffer has no accessible backing array. Binding, options, shutdown
 * and addresses go straight to the socket. Closing the channel through the selectable-channel
 * close path closes the socket. Connecting blocks inside the socket, so connect reports true on
 * return and finishConnect only reports the socket's state.
 */
package com.solrefen.primus.jce.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/**
 * A blocking SocketChannel over a java.net.Socket that has no channel of its own, such as one
 * connected through a proxy. Reads and writes go through the socket's streams; non-blocking mode
 * and selectors are not available.
 */
class SocketChannelAdapter extends SocketChannel {

    /**
     * The wrapped socket; every operation and the close path act on it.
     */
    private final Socket socket;

    SocketChannelAdapter(Socket socket) {
        // The default provider only satisfies the SelectableChannel constructor: registering with
        // a selector needs non-blocking mode, which implConfigureBlocking refuses.
        super(SelectorProvider.provider());
        this.socket = socket;
    }

    /**
     * Blocks until at least one byte is read, and gives -1 at end of stream.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        final int n = dst.remaining();
        // A full buffer gives 0 without touching the stream, because a stream read of zero bytes
        // neither blocks nor yields data.
        if (n == 0) {
            return 0;
        }
        final InputStream in = socket.getInputStream();
        if (dst.hasArray()) {
            // Reads into the backing array at the buffer's position, offset by arrayOffset for
            // sliced buffers; the stream blocks until at least one byte arrives, then gives the
            // count or -1.
            final int i = in.read(dst.array(), dst.arrayOffset() + dst.position(), n);
            // The position moves only on a positive count, so end of stream (-1) leaves the buffer
            // as it was.
            if (i > 0) {
                dst.position(dst.position() + i);
            }
            return i;
        }
        // A buffer without an accessible array, such as a direct one, is filled through a
        // temporary array of its remaining size.
        final byte[] b = new byte[n];
        final int i = in.read(b, 0, n);
        if (i > 0) {
            dst.put(b, 0, i);
        }
        return i;
    }

    /**
     * Reads into the first of the buffers that has room; like read(ByteBuffer), it does not wait
     * for more than one successful stream read.
     */
    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        // Example: offset 1 and length 2 check dsts[1] and then dsts[2]; if both are full, 0 is
        // returned and the stream is not read.
        for (int i = offset; i < offset + length; i++) {
            if (dsts[i].hasRemaining()) {
                return read(dsts[i]);
            }
        }
        return 0;
    }

    /**
     * Writes all remaining bytes and flushes them.
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        final int n = src.remaining();
        // An empty buffer writes nothing and skips the flush.
        if (n == 0) {
            return 0;
        }
        final OutputStream out = socket.getOutputStream();
        if (src.hasArray()) {
            // The stream write takes all n bytes before returning, so the position is advanced by
            // the full n afterwards.
            out.write(src.array(), src.arrayOffset() + src.position(), n);
            src.position(src.position() + n);
        } else {
            final byte[] b = new byte[n];
            src.get(b);
            out.write(b);
        }
        // Flushing on each call pushes any bytes buffered in the stream to the socket before the
        // call returns.
        out.flush();
        return n;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        // Each buffer in the range is written whole in turn, so the total is the sum of their
        // remaining bytes.
        long n = 0;
        for (int i = offset; i < offset + length; i++) {
            n += write(srcs[i]);
        }
        return n;
    }

    @Override
    public SocketChannel bind(SocketAddress local) throws IOException {
        socket.bind(local);
        return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        socket.setOption(name, value);
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        return socket.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return socket.supportedOptions();
    }

    @Override
    public SocketChannel shutdownInput() throws IOException {
        socket.shutdownInput();
        return this;
    }

    @Override
    public SocketChannel shutdownOutput() throws IOException {
        socket.shutdownOutput();
        return this;
    }

    @Override
    public Socket socket() {
        return socket;
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * Connecting blocks, so no connection is ever pending.
     */
    @Override
    public boolean isConnectionPending() {
        return false;
    }

    @Override
    public boolean connect(SocketAddress remote) throws IOException {
        // Socket.connect either blocks until connected or throws, so a normal return always means
        // the connection is made.
        socket.connect(remote);
        return true;
    }

    @Override
    public boolean finishConnect() throws IOException {
        // Nothing can be pending, so this only reports the socket's state.
        return socket.isConnected();
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalAddress() throws IOException {
        return socket.getLocalSocketAddress();
    }

    @Override
    protected void implCloseSelectableChannel() throws IOException {
        // Reached once, through the channel's close; closing the socket also ends any read or
        // write blocked on its streams.
        socket.close();
    }

    @Override
    protected void implConfigureBlocking(boolean block) throws IOException {
        // Blocking mode needs no change, because the socket streams only block.
        if (!block) {
            throw new IOException("non-blocking mode is not available over a plain socket");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + socket + "]";
    }
}
