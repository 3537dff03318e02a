/*
 * Test filter that splits writes and reads into small pieces, so code above it has to cope with
 * partial transfers. A positive level turns it on. Each call then moves at most the current
 * fragment size, which is fixed or, for sizes below -1, chosen at random per call. A statistics
 * event is counted whenever a transfer is actually cut short. A level above 1 also pauses one
 * millisecond after each write.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.security.SecureRandom;

class FragmentationByteChannel extends ByteChannelFilter {
    private final static Statistics stats = Statistics.get(FragmentationByteChannel.class);

    private static final int DEFAULT_LEVEL = 1;
    private static final int DEFAULT_FRAGMENTSIZE = 1;

    private final int level;
    private final int fragmentSize;
    private final SecureRandom random = new SecureRandom();

    public FragmentationByteChannel(ByteChannel chan) {
        this(chan, DEFAULT_LEVEL, DEFAULT_FRAGMENTSIZE);
    }

    public FragmentationByteChannel(ByteChannel chan, int level) {
        this(chan, level, DEFAULT_FRAGMENTSIZE);
    }

    public FragmentationByteChannel(ByteChannel chan, int level, int fragmentSize) {
        super(chan);
        this.level = level;
        this.fragmentSize = fragmentSize;
        // Disabling Nagle's algorithm keeps the small pieces from being coalesced into larger TCP
        // segments.
        if (level > 0 && schan != null) {
            try { schan.socket().setTcpNoDelay(true); } catch (final SocketException e) { /* stay quiet */ }
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        int fragmentSize = getMomentsFragmentSize();
        if (level > 0 && fragmentSize > 0) {
            // Example: with 10 bytes remaining and fragment size 3, only 3 bytes go out and an
            // event is counted; with 2 remaining, all 2 go out and no event is counted.
            int n = Math.min(fragmentSize, src.remaining());
            if (n == 0) { return n; }
            if (n != src.remaining()) { stats.event("test-fragmentation-sends"); }
            byte[] b = new byte[n];
            // Copying through a duplicate leaves src untouched; its position then moves only by
            // the bytes the next channel actually took.
            src.duplicate().get(b);
            ByteBuffer bb = ByteBuffer.wrap(b);
            int i = chan.write(bb);
            src.position(src.position()+i);
            if (schan != null) {
                schan.socket().getInputStream().available();
            }
            if (level > 1) { shortSleep(); }
            return i;
        } else {
            return chan.write(src);
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int fragmentSize = getMomentsFragmentSize();
        if (level > 0 && fragmentSize > 0) {
            int n = Math.min(fragmentSize, dst.remaining());
            if (n == 0) { return n; }
            if (n != dst.remaining()) { stats.event("test-fragmentation-receives"); }
            ByteBuffer b = ByteBuffer.allocate(n);
            int i = chan.read(b);
            b.flip();
            // If chan.read returns -1 at end of stream, b is empty after flip, so nothing is put
            // and -1 is passed back.
            dst.put(b);
            return i;
        } else {
            return chan.read(dst);
        }
    }

    private void shortSleep() {
        Sleeper.sleepMillis(1l);
    }

    // negative sizes below -1 pick a random fragment size per call
    private int getMomentsFragmentSize() {
        if (fragmentSize >= 0) { return fragmentSize; }
        if (fragmentSize == -1) { return -fragmentSize; }
        // Example: -5 gives nextInt(4)+1, a size from 1 to 4; -1 means a fixed size of 1; 0 turns
        // fragmentation off, because read and write need a positive size.
        return random.nextInt(-fragmentSize-1)+1;
    }
}
