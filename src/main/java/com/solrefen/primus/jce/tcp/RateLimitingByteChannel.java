package com.solrefen.primus.jce.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.TimeUnit;

/**
 * Slows down the given {@link ByteChannel} by pausing until the next second
 * once the per-second byte limit has been reached.
 */
class RateLimitingByteChannel extends TimingByteChannelFilter {

    /**
     * maximum bytes written per second (negative: no limit)
     */
    protected final long maxWriteBytesPerSecond;

    /**
     * maximum bytes read per second (negative: no limit)
     */
    protected final long maxReadBytesPerSecond;

    /**
     * sequence start (in time units)
     */
    protected volatile long sequenceWriteTime = 0;

    protected volatile long sequenceReadTime = 0;

    public RateLimitingByteChannel(
            ByteChannel chan,
            long maxWriteBytesPerSecond,
            long maxReadBytesPerSecond) {
        super(chan);

        this.maxWriteBytesPerSecond = maxWriteBytesPerSecond;
        this.maxReadBytesPerSecond = maxReadBytesPerSecond;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        long sequenceTime;
        long pausedUntil = 0;

        // simple rate limiting
        if (maxWriteBytesPerSecond >= 0) {
            sequenceTime = sequenceWriteTime;
            if (sequenceTime == 0)
                sequenceWriteTime = sequenceTime = writeTime;

            // sequence finished ?
            if (sequenceTime != 0 && writeBytes.get() >= maxWriteBytesPerSecond) {
                // pause until the start of the next second
                pauseUntil(
                        pausedUntil =
                                timeUnit2().convert(
                                        timeUnit2().toSeconds(sequenceTime) + 1,
                                        TimeUnit.SECONDS));

                // reset write bytes
                writeBytes.set(0);
            }
        }

        try {
            return super.write(src);
        } finally {
            if (pausedUntil != 0)
                sequenceWriteTime = writeTime;
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        long sequenceTime;
        long pausedUntil = 0;

        // simple rate limiting
        if (maxReadBytesPerSecond >= 0) {
            sequenceTime = sequenceReadTime;
            if (sequenceTime == 0)
                sequenceReadTime = sequenceTime = readTime;

            // sequence finished ?
            if (sequenceTime != 0 && readBytes.get() >= maxReadBytesPerSecond) {
                // pause until the start of the next second
                pauseUntil(
                        pausedUntil =
                                timeUnit2().convert(
                                        timeUnit2().toSeconds(sequenceTime) + 1,
                                        TimeUnit.SECONDS));

                // reset read bytes
                readBytes.set(0);
            }
        }

        try {
            return super.read(dst);
        } finally {
            if (pausedUntil != 0)
                sequenceReadTime = readTime;
        }
    }

    protected void pauseUntil(long until) throws IOException {
        long delta;

        while ((delta = until - now()) > 0)
            try {
                Thread.sleep(timeUnit2().toMillis(delta) + 1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
    }

    @Override
    public String toString() {
        return "rate limiting byte channel " + super.toString();
    }
}
