/*
 * Test filter that stalls reads. Once the configured number of seconds has passed since
 * creationTime, every read returns 0 bytes without touching the underlying channel. Only read is
 * overridden here.
 */
package com.solrefen.primus.jce.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.TimeUnit;

class DisruptingByteChannel extends TimingByteChannelFilter {
    private static final int DEFAULT_DISRUPTIONSECONDS = -1; // in seconds

    private final long disruptionSeconds;
    private volatile boolean disrupting = false;

    public DisruptingByteChannel(ByteChannel chan) {
        this(chan, DEFAULT_DISRUPTIONSECONDS);
    }

    public DisruptingByteChannel(ByteChannel chan, long disruptionSeconds) {
        super(chan);
        this.disruptionSeconds = disruptionSeconds;
    }
    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (disrupting || shouldDisrupt()) {
            // The flag latches, so once disruption starts it stays on without checking the clock
            // again.
            disrupting = true;
            return 0;
        }
        return super.read(dst);
    }

    protected boolean shouldDisrupt() {
        // A negative value disables disruption; with 5, reads stop at creationTime plus 5000 ms.
        return disruptionSeconds >=0 && now() >= creationTime + TimeUnit.SECONDS.toMillis(disruptionSeconds);
    }

}
