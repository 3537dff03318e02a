/*
 * Wraps a ByteChannel and records when it was created, last read, last written and first closed,
 * plus how many bytes moved each way, for display by toString. A time of zero means the event has
 * not happened. Subclasses can change the clock by overriding now() together with timeUnit() and
 * timeUnit2().
 */
package com.solrefen.primus.jce.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

abstract class TimingByteChannelFilter extends ByteChannelFilter {

    protected final long creationTime;

    /**
     * The read and write times mark the last attempt, even one that threw or moved nothing; the
     * successful times mark the last call that moved at least one byte.
     */
    protected volatile long readTime = 0;
    protected volatile long successfulReadTime = 0;
    protected volatile long writeTime = 0;
    protected volatile long successfulWriteTime = 0;
    protected volatile long closeTime = 0;
    protected final AtomicLong readBytes = new AtomicLong(0);
    protected final AtomicLong writeBytes = new AtomicLong(0);

    protected long now() {
        return System.currentTimeMillis();
    }

    protected String timeUnit() {
        return "ms";
    }

    protected TimeUnit timeUnit2() {
        return TimeUnit.MILLISECONDS;
    }

    private long thenOrNow(long then) {
        return then == 0 ? now() : then;
    }

    protected TimingByteChannelFilter(ByteChannel chan) {
        super(chan);
        creationTime = now();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // time stays 0 if super.read throws, so thenOrNow stamps the failure time in the finally.
        // A result of 0, or -1 at end of stream, counts only as an attempt.
        long time = 0;
        try {
            int n = super.read(dst);
            time = now();
            if (n > 0) {
                successfulReadTime = time;
                readBytes.addAndGet(n);
            }
            return n;
        } finally {
            readTime = thenOrNow(time);
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        long time = 0;
        try {
            int n = super.write(src);
            time = now();
            if (n > 0) {
                successfulWriteTime = time;
                writeBytes.addAndGet(n);
            }
            return n;
        } finally {
            writeTime = thenOrNow(time);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Only the first close is stamped, so repeated closes keep the original time.
            if (closeTime == 0) {
                closeTime = now();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }

    @Override
    public String toString() {
        long time = now();
        String unit = timeUnit();
        String s = super.toString();
        // Example with the default millisecond clock: created at 1000, read at 1800, now 2000,
        // with 512 bytes read and 64 written, gives " [age 1000ms, last read 200ms ago, 512/64]".
        if (creationTime != 0) {
            s += " [age " + (time - creationTime) + unit;
            if (readTime != 0) {
                s += ", last read " + (time - readTime) + unit + " ago";
            }
            if (writeTime != 0) {
                s += ", last write " + (time - writeTime) + unit + " ago";
            }
            if (closeTime != 0) {
                s += ", closed " + (time - closeTime) + unit + " ago";
            }
            s += ", " + readBytes.get() + "/" + writeBytes.get();
            s += "]";
        }
        return s;
    }
}
