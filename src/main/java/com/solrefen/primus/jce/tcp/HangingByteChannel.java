package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.monitoring.Sleeper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

/**
 * Test filter that simulates a peer that stops answering: once the given number of seconds has
 * passed since creation, every read blocks until the channel is closed or the reading thread is
 * interrupted. Writes are unaffected.
 */
class HangingByteChannel extends TimingByteChannelFilter {
    private static final long POLL_MILLISECONDS = 100L;

    private final long hangSeconds;
    private volatile boolean hanging = false;

    public HangingByteChannel(ByteChannel chan, int hangSeconds) {
        super(chan);
        this.hangSeconds = hangSeconds;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Like the disruption, the hang is permanent once its deadline has passed.
        if (hanging || shouldHang()) {
            hanging = true;
            while (isOpen()) {
                if (Sleeper.sleepMillis(POLL_MILLISECONDS)) {
                    throw new InterruptedIOException("interrupted while hanging");
                }
            }
            throw new ClosedChannelException();
        }
        return super.read(dst);
    }

    protected boolean shouldHang() {
        // A negative value never hangs.
        return hangSeconds >= 0 && now() >= creationTime + TimeUnit.SECONDS.toMillis(hangSeconds);
    }

}
