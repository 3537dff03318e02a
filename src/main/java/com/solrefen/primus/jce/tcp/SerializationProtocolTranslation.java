package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.serialization.SerializationBase;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Translates one protocol into another.
 * 
 */
class SerializationProtocolTranslation extends ByteChannelFilter {
    /**
     * Null, or holding null, means no translation; the value is read on every call, so it can be
     * switched while the channel is open.
     */
    private final AtomicReference<Integer> translateProtocolVersion;

    public SerializationProtocolTranslation(ByteChannel chan) {
        this(chan, null);

    }

    public SerializationProtocolTranslation(ByteChannel chan, AtomicReference<Integer> translateProtocolVersion) {
        super(chan);
        this.translateProtocolVersion = translateProtocolVersion;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        if (translateProtocolVersion != null) {
            Integer targetVersionObj = translateProtocolVersion.get();
            if (targetVersionObj != null) {
                int targetVersion = targetVersionObj;
                // Only a buffer at position 0 is taken as the start of a whole message; anything
                // else passes through untranslated.
                if (!SerializationBase.isProtocolVersionMajor5(targetVersion) && src != null && src.position() == 0) {
                    // assume for now that we write whole message
                    // translate protocol - from 5 to targetVersion (only V4 supported)

                    int sourceVersion = src.getInt(0);
                    if (!SerializationBase.isProtocolVersionMajor5(sourceVersion)) {
                        throw new IllegalStateException(
                                "can't translate from protocol version " +
                                        SerializationBase.protocolVersionToString(sourceVersion));
                    }
                    if (!SerializationBase.isProtocolVersionMajor4(targetVersion)) {
                        throw new IllegalStateException(
                                "can't translate to protocol version " +
                                        SerializationBase.protocolVersionToString(targetVersion));
                    }

                    // we write the message from scratch to new buffer (start from 16 shorter)
                    ByteBuffer translated = ByteBuffer.allocate(src.limit() - 16);
                    // same byte order as the source
                    translated.order(src.order());
                    translated.putInt(targetVersion);
                    translated.putInt(src.getInt(12));
                    // write command in translated format (V4 and V5 response flag bits are different)
                    int cmd = src.getInt(8);
                    // For example, command 0x1005 is written as 0x10005; commands without 0x1000
                    // pass unchanged.
                    if ((cmd & 0x1000) != 0) {
                        // clear V5 response flag and set V4 response flag
                        cmd &= ~0x1000;
                        cmd |= 0x10000;
                    }
                    translated.putInt(cmd);
                    translated.putInt(src.getInt(20));
                    translated.putInt(src.getInt(16));
                    translated.putInt(src.getInt(4));
                    // skip header in src
                    src.position(40);
                    // copy data
                    src.get(translated.array(), translated.position(), translated.limit() - translated.position());
                    // make low level write from translated
                    translated.position(0); // ready for write
                    // The returned count refers to the translated buffer, which is 16 bytes
                    // shorter than the caller's.
                    src = translated;
                    int count = 0;
                    while (src.hasRemaining()) {
                        int w = super.write(src);
                        if (w <= 0) {
                            return w;
                        }
                        count += w;
                    }
                    return count;
                }
            }
        }

        return super.write(src);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        ByteBuffer original = null;
        if (translateProtocolVersion != null) {
            Integer targetVersionObj = translateProtocolVersion.get();
            if (targetVersionObj != null) {
                int targetVersion = targetVersionObj;
                if (!SerializationBase.isProtocolVersionMajor5(targetVersion)
                        && dst != null
                        && dst.position() == 0) {
                    // read into a temporary buffer and translate it into the original one
                    if (!SerializationBase.isProtocolVersionMajor4(targetVersion)) {
                        throw new IllegalStateException(
                                "can't translate from protocol version " +
                                        SerializationBase.protocolVersionToString(targetVersion));
                    }
                    original = dst;
                    // The temporary buffer is 16 bytes shorter so that, after the header grows
                    // back to 40 bytes, the payload exactly fills the caller's buffer.
                    dst = ByteBuffer.allocate(dst.limit() - 16);
                }
            }
        }

        int count = super.read(dst);
        // keep reading until the temporary buffer holds the whole message
        while (original != null && count > 0 && dst.hasRemaining()) {
            int n = super.read(dst);
            if (n <= 0) {
                throw new EOFException("end of stream inside a message");
            }
            count += n;
        }

        if (original != null && count > 0) {
            // The byte order must be settled before the absolute header reads; original then takes
            // the same order.
            SerializationBase.setByteOrder0(dst);
            int sourceVersion = dst.getInt(0);
            if (!SerializationBase.isProtocolVersionMajor4(sourceVersion)) {
                throw new IllegalStateException(
                        "can't translate from protocol version " +
                                SerializationBase.protocolVersionToString(sourceVersion));
            }

            original.order(dst.order());
            original.putInt(327680);
            original.putInt(dst.getInt(20));
            // write other as zero
            original.putInt(0);
            original.putInt(dst.getInt(4));
            original.putInt(dst.getInt(12));
            original.putInt(dst.getInt(8));
            original.putInt(dst.getInt(16));
            // skip header
            original.position(40);
            // copy data
            dst.position(24);
            // Copies original.limit() - 40 bytes, which is exactly what the temporary buffer holds
            // from offset 24 to its limit.
            dst.get(original.array(), original.position(), original.limit() - original.position());
            // Marks original as completely filled, as a finished read would.
            original.position(original.limit());
            // the caller's buffer took the 16 header bytes that the older protocol lacks
            count += 16;
        }

        return count;
    }
}
