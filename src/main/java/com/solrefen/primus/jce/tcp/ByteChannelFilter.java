package com.solrefen.primus.jce.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * A link of a channel stack: wraps the next channel and, unless a subclass says otherwise, passes
 * every call on to it.
 */
public class ByteChannelFilter implements ByteChannel {

    /**
     * The next channel, further in towards the socket.
     */
    protected final ByteChannel chan;

    /**
     * The next channel if it is a SocketChannel, else null.
     */
    protected final SocketChannel schan;

    public ByteChannelFilter(ByteChannel chan) {
        this.chan = chan;
        this.schan = chan instanceof SocketChannel ? (SocketChannel) chan : null;
    }

    public ByteChannel next() {
        return chan;
    }

    /**
     * Walks the stack from this filter inwards and gives the first channel that is an instance of
     * clazz, or null.
     */
    public Object findChannel(Class<?> clazz) {
        ByteChannel bc = this;
        while (bc != null) {
            if (clazz.isInstance(bc)) {
                return bc;
            }
            bc = bc instanceof ByteChannelFilter ? ((ByteChannelFilter) bc).next() : null;
        }
        return null;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return chan.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return chan.write(src);
    }

    @Override
    public boolean isOpen() {
        return chan.isOpen();
    }

    @Override
    public void close() throws IOException {
        chan.close();
    }

    /**
     * Gives, for example, "Head(SerializationProtocolTranslation(...))", so each filter's own
     * additions follow its closing parenthesis.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + chan + ")";
    }
}
