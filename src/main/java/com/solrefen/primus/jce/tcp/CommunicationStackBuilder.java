/*
 * Wraps a raw byte channel in a chain of filter channels chosen by configuration properties.
 * Wrapping goes from the inside out: optional test filters for hanging, disruption and
 * fragmentation, then rate limiting, line encryption with or without renegotiation, serialization
 * protocol translation, and finally Head, which becomes the outermost channel the caller uses.
 * toString walks the finished chain through next() to show its layering.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportImpl;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CommunicationStackBuilder {

    public static ByteChannel buildCommunicationStack(ByteChannel bc) throws IOException {
        // With no transport, renegotiation gets a null broker and protocol translation gets a null
        // version reference.
        return buildCommunicationStack(bc, null);
    }

    static ByteChannel buildCommunicationStack(ByteChannel bc, Transport transport) throws IOException {
        // The properties are queried on each build rather than held in static fields.
        final boolean HAVE_HEAD = PrimusJceConfiguration.getBooleanProperty("haveHead", true);
        final boolean HAVE_CONTEXT = PrimusJceConfiguration.getBooleanProperty("haveContext", true);

        final boolean SERIALIZATION_PROTOCOL_TRANSLATION = PrimusJceConfiguration.getBooleanProperty("serializationProtocolTranslation", true);

        final boolean LINE_ENCRYPTION = PrimusJceConfiguration.getBooleanProperty("lineEncryption", true);

        final boolean LINE_ENCRYPTION_RENEGOTIATION = PrimusJceConfiguration.getBooleanProperty("lineEncryptionRenegotiation", false);
        final int LINE_ENCRYPTION_RENEGOTIATION_SECONDS_DEFAULT = 30 * 60;
        final int LINE_ENCRYPTION_RENEGOTIATION_MEGABYTES_DEFAULT = 1024;
        final int LINE_ENCRYPTION_RENEGOTIATION_GRACE_FACTOR_DEFAULT = -1;
        final int LINE_ENCRYPTION_RENEGOTIATION_SECONDS = PrimusJceConfiguration.getIntegerProperty("lineEncryptionRenegotiationSeconds", LINE_ENCRYPTION_RENEGOTIATION_SECONDS_DEFAULT);
        final int LINE_ENCRYPTION_RENEGOTIATION_MEGABYTES = PrimusJceConfiguration.getIntegerProperty("lineEncryptionRenegotiationMegabytes", LINE_ENCRYPTION_RENEGOTIATION_MEGABYTES_DEFAULT);
        final int LINE_ENCRYPTION_RENEGOTIATION_GRACE_FACTOR = PrimusJceConfiguration.getIntegerProperty("lineEncryptionRenegotiationGraceFactor", LINE_ENCRYPTION_RENEGOTIATION_GRACE_FACTOR_DEFAULT);

        final int WRITE_RATE_LIMIT = PrimusJceConfiguration.getIntegerProperty("writeRateLimit", -1);
        final int READ_RATE_LIMIT = PrimusJceConfiguration.getIntegerProperty("readRateLimit", -1);

        final int FRAGMENTATION_TEST = PrimusJceConfiguration.getIntegerProperty("fragmentationTest", 0);
        final int FRAGMENTATION_TEST_FRAGMENT_SIZE = PrimusJceConfiguration.getIntegerProperty("fragmentationTestFragmentSize", 0);
        final int DISRUPTION_TEST = PrimusJceConfiguration.getIntegerProperty("disruptionTest", -1);
        final int HANG_TEST = PrimusJceConfiguration.getIntegerProperty("hangTest", -1);

        // Each later wrap encloses the earlier result, so the first filter applied sits next to
        // the raw channel and Head, applied last, is reached first by callers.
        if (HANG_TEST >= 0) { bc = new HangingByteChannel(bc, HANG_TEST); }
        if (DISRUPTION_TEST >= 0) { bc = new DisruptingByteChannel(bc, DISRUPTION_TEST); }
        if (FRAGMENTATION_TEST > 0) {
            // A fragment size of 0 falls back to the constructor that uses the filter's default
            // fragment size.
            if (FRAGMENTATION_TEST_FRAGMENT_SIZE == 0) {
                bc = new FragmentationByteChannel(bc, FRAGMENTATION_TEST);
            } else {
                bc = new FragmentationByteChannel(bc, FRAGMENTATION_TEST, FRAGMENTATION_TEST_FRAGMENT_SIZE);
            }
        }
        // One nonnegative limit is enough to add the filter; the other may stay -1 and is passed
        // on as is.
        if (WRITE_RATE_LIMIT >= 0 || READ_RATE_LIMIT >= 0) {
            bc = new RateLimitingByteChannel(bc, WRITE_RATE_LIMIT, READ_RATE_LIMIT);
        }
        if (LINE_ENCRYPTION) {
            if (LINE_ENCRYPTION_RENEGOTIATION) {
                long renegotiationMilliseconds = TimeUnit.SECONDS.toMillis(LINE_ENCRYPTION_RENEGOTIATION_SECONDS);
                // The 1024L operands make the product long, so large megabyte values do not
                // overflow int.
                long renegotiationBytes = LINE_ENCRYPTION_RENEGOTIATION_MEGABYTES * 1024L * 1024L;
                int gracefactor = LINE_ENCRYPTION_RENEGOTIATION_GRACE_FACTOR;
                // Each limit is reduced by itself divided by gracefactor. With the default -1,
                // x/-1 is -x, so the limit doubles: 1,800,000 ms becomes 3,600,000 ms and 1024 MB
                // becomes 2048 MB. With 10, 1,800,000 becomes 1,620,000. A factor of 0 throws
                // ArithmeticException from the integer division.
                renegotiationMilliseconds -= renegotiationMilliseconds/gracefactor;
                renegotiationBytes -= renegotiationBytes/gracefactor;
                bc = new RenegotiatingLineEncryptionByteChannel(bc, transport, renegotiationMilliseconds, renegotiationBytes, transport == null ? null : transport.getAssotiatedBroker());
            } else {
                bc = new LineEncryptionByteChannel(bc, transport);
            }
        }
        if (SERIALIZATION_PROTOCOL_TRANSLATION) {
            // Only a TransportImpl supplies a version reference; any other transport, or null,
            // gives null.
            AtomicReference<Integer> tpv = transport instanceof TransportImpl
                ? ((TransportImpl) transport).translateProtocolVersion: null;
            bc = new SerializationProtocolTranslation(bc, tpv);
        }
        if (HAVE_HEAD) {
            // Head's constructor throws IOException if the channel at this point is null or not
            // open.
            bc = new Head(bc);
            // Without a context, Head answers lookups from a new empty context on every call, so
            // bindings are not kept.
            if (HAVE_CONTEXT) {
                ((Head) bc).setChannelContext(new ChannelContext());
            }
        }
        return bc;
    }

    public static String toString(ByteChannel bc) {
        if (bc == null) { return "null"; }
        StringBuilder sb = new StringBuilder();
        sb.append(bc.getClass().getSimpleName());
        // The loop stops at the first channel that is not a filter, and that channel's name ends
        // the string.
        while (bc instanceof ByteChannelFilter) {
            bc = ((ByteChannelFilter) bc).next();
            sb.append(" -> ").append(bc.getClass().getSimpleName());
        }
        return sb.toString();
    }

}
