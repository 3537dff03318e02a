/*
 * Rewrites message headers in both directions once a delay, counted from the filter's creation
 * time, has passed; before that, reads and writes pass straight through to the wrapped channel.
 * Outgoing messages lose 16 header bytes: the 40-byte header becomes 24 bytes, with the fields
 * rearranged and a fixed leading constant. Incoming 24-byte headers are expanded back to the
 * 40-byte layout before the caller sees them. The delay is held in a static field, so every
 * instance shares the value given by the first constructor call.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.serialization.SerializationBase;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Simulates a protocol version upgrade by rewriting message headers
 * once a configured delay has passed.
 */
class ProtocolUpgradeTest extends TimingByteChannelFilter {

    /**
     * Shared by all instances; null or a negative value means headers are never rewritten.
     */
    private final static AtomicReference<Long> upgradeAfterSeconds = new AtomicReference<>(null);


    public ProtocolUpgradeTest(ByteChannel chan, long upgradeAfterSeconds) {
        super(chan);
        // Only the first instance sets the delay; later values are ignored because the field is no
        // longer null.
        ProtocolUpgradeTest.upgradeAfterSeconds.compareAndSet(null, upgradeAfterSeconds);
    }

    protected boolean shouldUpgrade() {
        Long seconds = upgradeAfterSeconds.get();
        // Example: with a delay of 5, rewriting starts once now() reaches creationTime + 5000 ms.
        final long upgradeAfterSeconds = seconds == null ? -1 : seconds.longValue();
        return upgradeAfterSeconds >= 0 &&
                now() >= creationTime + TimeUnit.SECONDS.toMillis(upgradeAfterSeconds);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        if (shouldUpgrade()) {
            // rewrite the outgoing header into the upgraded layout (16 bytes shorter)
            ByteBuffer upgraded = ByteBuffer.allocate(src.limit() - 16);
            upgraded.order(src.order());
            upgraded.putInt(262144);
            upgraded.putInt(src.getInt(12));
            int cmd = src.getInt(8);
            // Moves one flag bit in the command word to a higher bit position; all other bits are
            // kept.
            if ((cmd & 0x1000) != 0) {
                cmd &= ~0x1000;
                cmd |= 0x10000;
            }
            upgraded.putInt(cmd);
            upgraded.putInt(src.getInt(20));
            upgraded.putInt(src.getInt(16));
            upgraded.putInt(src.getInt(4));

            src.position(40);

            // Copies the body into the space after the 24 header bytes up to the limit.
            src.get(upgraded.array(), upgraded.position(), upgraded.limit() - upgraded.position());

            upgraded.position(0);
            src = upgraded;
            int count = 0;
            // Loops until the whole rewritten message is out, so the caller never has to resend a
            // partial header. A zero or negative write is returned as is.
            while (src.hasRemaining()) {
                int w = super.write(src);
                if (w <= 0) {
                    return w;
                }
                count += w;
            }
            return count;
        }
        return super.write(src);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        ByteBuffer original = null;
        // Expansion applies only when the read starts at the beginning of the caller's buffer. The
        // temporary buffer is 16 bytes smaller, so the expanded result still fits.
        if (shouldUpgrade() && dst != null && dst.position() == 0) {
            original = dst;
            // read into a smaller buffer and expand the header back afterwards
            dst = ByteBuffer.allocate(dst.limit() - 16);
        }
        int count = super.read(dst);
        // the short header is read whole before it is expanded
        while (original != null && count > 0 && count < 24) {
            int n = super.read(dst);
            if (n <= 0) {
                throw new EOFException("end of stream inside a header");
            }
            count += n;
        }
        if (original != null && count > 0) {
            // SerializationBase sets the byte order on the received bytes. The caller's buffer
            // takes the same order, so the copied header ints keep their meaning.
            SerializationBase.setByteOrder0(dst);

            original.order(dst.order());

            original.putInt(327680);
            original.putInt(dst.getInt(20));
            original.putInt(0);
            original.putInt(dst.getInt(4));
            original.putInt(dst.getInt(12));
            original.putInt(dst.getInt(8));
            original.putInt(dst.getInt(16));

            // Bytes 28 to 39 of the caller's buffer are skipped, and the body lands at offset 40.
            original.position(40);
            dst.position(24);

            dst.get(original.array(), original.position(), count - 24);
            original.position(40 + count - 24);
            // Example: 60 bytes read give a 36-byte body at 40..75, and 76 is returned.
            count += 16;
        }
        return count;
    }
}
