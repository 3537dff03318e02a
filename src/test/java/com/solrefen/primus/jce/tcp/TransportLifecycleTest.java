/*
 * Exercises the provider's TCP layer mostly without a network: an in-memory Wire channel, which
 * hands back whatever was written to it, sits under the communication stack, the line encryption
 * channels and the protocol translation, and only the SOCKS5 test opens a real loopback socket.
 * PrimusJceConfiguration properties are set through static calls, so every test that changes one
 * puts it back in a finally block; otherwise stacks built by later tests in the same JVM would
 * change shape. The registry and operation-state tests check identity and bookkeeping rules rather
 * than bytes.
 */
package com.solrefen.primus.jce.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encr.LineEncryptionConfigurable;
import com.solrefen.primus.jce.encr.LineEncryptionParameters;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.ResponseHeader;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi0.BinaryOperationsState;
import com.solrefen.primus.jce.spi0.ChannelOperationsState;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TransportLifecycleTest {

    /** Loopback: what is written can be read back. */
    static final class Wire implements ByteChannel {
        /**
         * Everything ever written, kept in order; reads take from it at readOffset, so one Wire
         * shared by two endpoints carries one side's writes to the other.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * How far read has consumed written; it only grows, so each byte is handed out once.
         */
        int readOffset = 0;
        boolean open = true;

        @Override public synchronized int read(ByteBuffer dst) {
            // Each call copies the whole written buffer and then hands out at most dst.remaining()
            // bytes of the unread tail.
            byte[] b = written.toByteArray();
            // With nothing unread this gives 0, so read returns 0 rather than -1 and callers see
            // an empty read, not end of stream.
            int n = Math.min(dst.remaining(), b.length - readOffset);
            dst.put(b, readOffset, n);
            readOffset += n;
            return n;
        }
        @Override public synchronized int write(ByteBuffer src) {
            // write always takes all of src and reports that count, so short writes only occur
            // when a FragmentationByteChannel sits on top.
            int n = src.remaining();
            byte[] b = new byte[n];
            src.get(b);
            written.write(b, 0, n);
            return n;
        }
        @Override public boolean isOpen() { return open; }
        @Override public void close() { open = false; }
    }

    @Test
    void stackPutsHeadOutermostAndTestFiltersNextToTheSocket() throws Exception {
        // Setting each of these properties, here to "100", adds one filter channel; the expected
        // string below shows they sit between line encryption and the Wire.
        String[] names = {"hangTest", "disruptionTest", "fragmentationTest", "writeRateLimit"};
        try {
            // With none of the test properties set, only the three default layers sit over the
            // Wire, so this check must run before the loop sets them.
            assertEquals("Head -> SerializationProtocolTranslation -> LineEncryptionByteChannel -> Wire",
                    CommunicationStackBuilder.toString(CommunicationStackBuilder.buildCommunicationStack(new Wire())));
            for (String name : names) {
                PrimusJceConfiguration.setStringProperty(name, "100");
            }
            ByteChannel stack = CommunicationStackBuilder.buildCommunicationStack(new Wire());
            assertEquals("Head -> SerializationProtocolTranslation -> LineEncryptionByteChannel -> RateLimitingByteChannel"
                    + " -> FragmentationByteChannel -> DisruptingByteChannel -> HangingByteChannel -> Wire",
                    CommunicationStackBuilder.toString(stack));
            // ChapLogin finds the line encryption module this way
            assertTrue(((ByteChannelFilter) stack).findChannel(LineEncryptionConfigurable.class) instanceof LineEncryptionByteChannel);
            // the public overload builds a renegotiating stack without a transport
            PrimusJceConfiguration.setStringProperty("lineEncryptionRenegotiation", "true");
            // Only the stack description is checked, so the renegotiating variant is asserted by
            // its name alone.
            assertTrue(CommunicationStackBuilder.toString(CommunicationStackBuilder.buildCommunicationStack(new Wire()))
                    .contains("RenegotiatingLineEncryptionByteChannel"));
        } finally {
            // Resetting to null in finally keeps these filters out of stacks that later tests
            // build.
            for (String name : names) {
                PrimusJceConfiguration.setStringProperty(name, null);
            }
            PrimusJceConfiguration.setStringProperty("lineEncryptionRenegotiation", null);
        }
    }

    @Test
    void lineEncryptionOutlivesDestroyedParametersAndDestroysThemOnClose() throws Exception {
        // A 32-byte key and two 12-byte IVs; both ends share the key while their IV pairs are
        // swapped (ivA, ivB for the client, ivB, ivA for the hsm side), so each side reads with
        // the IV the other writes with.
        byte[] key = new byte[32], ivA = new byte[12], ivB = new byte[12];
        Arrays.fill(key, (byte) 7);
        Arrays.fill(ivA, (byte) 1);
        Arrays.fill(ivB, (byte) 2);
        // One Wire under both channels: the client's ciphertext is exactly what the hsm channel
        // reads next.
        Wire wire = new Wire();
        LineEncryptionByteChannel client = new LineEncryptionByteChannel(wire, null);
        LineEncryptionByteChannel hsm = new LineEncryptionByteChannel(wire, null);
        LineEncryptionParameters clientParameters = new LineEncryptionParameters(key, ivA, ivB);
        LineEncryptionParameters hsmParameters = new LineEncryptionParameters(key, ivB, ivA);
        client.configure(clientParameters);
        hsm.configure(hsmParameters);
        clientParameters.destroy(); // as ChapLogin does right after configure
        assertTrue(clientParameters.isDestroyed());
        assertNull(clientParameters.getKey());
        // The client still starts and encrypts below although its parameters are destroyed, so the
        // channel must not read its key from that object after configure.
        client.start();
        hsm.start();

        byte[] message = "request bytes".getBytes(StandardCharsets.US_ASCII);
        assertEquals(message.length, client.write(ByteBuffer.wrap(message)));
        byte[] onWire = wire.written.toByteArray();
        // The frame is 20 bytes longer than the plaintext: 4 + 13 + 16 = 33 bytes for "request
        // bytes".
        assertEquals(4 + message.length + 16, onWire.length);
        // The plaintext word must not appear anywhere on the wire.
        assertFalse(new String(onWire, StandardCharsets.US_ASCII).contains("request"));
        ByteBuffer received = ByteBuffer.allocate(message.length);
        // One read is enough here: the buffer is exactly the message length and the whole frame is
        // already on the Wire.
        hsm.read(received);
        assertArrayEquals(message, received.array());

        // a frame above the unsafe threshold, read in pieces, is handed out once and in order
        byte[] big = new byte[10000];
        // Byte i is i mod 251; since 3000 is not a multiple of 251, a piece handed out twice or
        // out of place would not match.
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i % 251);
        }
        // The flag is switched on for this block and its earlier value put back in finally, so
        // other tests keep whatever it was before.
        boolean unsafer = PayloadPart.unsafer.getAndSet(true);
        try {
            client.write(ByteBuffer.wrap(big));
            ByteBuffer pieces = ByteBuffer.allocate(big.length);
            // Each pass raises the limit to at most 3000 past the current position, so the hsm
            // side must hand out the 10000-byte frame over reads bounded at 3000, 6000, 9000 and
            // 10000.
            while (pieces.position() < big.length) {
                hsm.read(pieces.limit(Math.min(pieces.position() + 3000, big.length)));
            }
            assertArrayEquals(big, pieces.array());
        } finally {
            PayloadPart.unsafer.set(unsafer);
        }

        // The hsm side never destroyed its parameters, so they stay intact until the channel
        // itself is closed.
        assertFalse(hsmParameters.isDestroyed());
        hsm.close();
        assertTrue(hsmParameters.isDestroyed());
        assertNull(hsmParameters.getIvUp());
        // After close, write reports end of stream instead of sending.
        assertThrows(EOFException.class, () -> hsm.write(ByteBuffer.wrap(message)));
    }

    @Test
    void olderProtocolTranslationTakesShortReadsAndWrites() throws Exception {
        // Holds the protocol version the peer speaks; version 4 here makes the translation rewrite
        // version 5 frames in both directions.
        AtomicReference<Integer> v4 = new AtomicReference<>(SerializationBase.PROTOCOL_VERSION_4);
        Wire toHsm = new Wire();
        ByteBuffer request = ByteBuffer.allocate(40 + 3);
        // Sets the protocol byte order before putInt, so the version field is encoded the way the
        // translation reads it.
        SerializationBase.setByteOrder0(request);
        // Only the version is filled into the 40-byte version 5 header; position 40 skips the
        // rest, left zero, to the 3-byte payload.
        request.putInt(SerializationBase.PROTOCOL_VERSION_5).position(40);
        request.put("abc".getBytes(StandardCharsets.US_ASCII)).flip();
        // five bytes a call, as a stream socket may take and give them
        new SerializationProtocolTranslation(new FragmentationByteChannel(toHsm, 1, 5), v4).write(request);
        // The 40-byte header became a 24-byte version 4 header with the same payload, 24 + 3 = 27
        // bytes, taken at most five a call and so over at least six writes.
        assertEquals(24 + 3, toHsm.written.size());

        Wire fromHsm = new Wire();
        ByteBuffer response = ByteBuffer.allocate(24 + 3);
        // A version 4 response header with transaction id 7, generation 8, network transaction 9,
        // status OK and data length 3, in the order the getters are checked below.
        new ResponseHeader(SerializationBase.PROTOCOL_VERSION_4, 7, 8, 9, StatusIds.OK, 3).serialize(response);
        fromHsm.write(response.put("xyz".getBytes(StandardCharsets.US_ASCII)).flip());
        ByteBuffer got = ByteBuffer.allocate(40 + 3);
        // The translation must deliver the 40-byte version 5 header plus payload, 43 bytes, though
        // the Wire holds only 27 and gives at most five per call.
        assertEquals(40 + 3, new SerializationProtocolTranslation(new FragmentationByteChannel(fromHsm, 1, 5), v4).read(got));
        ResponseHeader header = ResponseHeader.deserializeFrom(got.flip());
        assertEquals(Arrays.asList(7, 8, 9, StatusIds.OK, 3), Arrays.asList(header.getHsmTransactionId(), header.getHsmGeneration(),
                header.getNetworkTransactionNumber(), header.getStatus(), header.getDataLength()));
        // deserializeFrom leaves got after the header, so what remains is the payload.
        assertEquals("xyz", StandardCharsets.US_ASCII.decode(got).toString());
    }

    @Test
    void registriesHandBackOneInstancePerKey() {
        // Two configurations built separately but with equal host, port and user must map to the
        // same instance, so the registry compares them by value.
        Transport t = SharedTransport.getSharedTransport(new TransportConfiguration("hsm-a.invalid", 2300, "u"));
        assertSame(t, SharedTransport.getSharedTransport(new TransportConfiguration("hsm-a.invalid", 2300, "u")));
        // Changing only the port gives a different instance.
        assertNotSame(t, SharedTransport.getSharedTransport(new TransportConfiguration("hsm-a.invalid", 2301, "u")));

        // getTestTransport runs over a Wire instead of a socket.
        Transport transport = TransportImpl.getTestTransport(new Wire());
        // The broker is registered per transport and can be reached back through
        // getAssotiatedBroker until dispose.
        RequestBroker broker = RequestBroker.getBroker(transport);
        try {
            assertSame(broker, RequestBroker.getBroker(transport));
            assertSame(broker, transport.getAssotiatedBroker());
        } finally {
            // dispose sits in finally so the broker is released even when an assertion fails; the
            // lookup below shows that after dispose a new broker is created.
            broker.dispose();
        }
        // After dispose the same transport yields a new broker.
        RequestBroker next = RequestBroker.getBroker(transport);
        try {
            assertNotSame(broker, next);
        } finally {
            next.dispose();
        }
    }

    @Test
    void operationMovedToAnotherChannelLeavesTheFirstIdle() {
        // Two parent channels; the operation is entered while attached to first and left after
        // being moved to second.
        ChannelOperationsState first = new ChannelOperationsState();
        ChannelOperationsState second = new ChannelOperationsState();
        BinaryOperationsState op = new BinaryOperationsState();
        op.setAdditionalParent(first);
        op.inOperation();
        op.setAdditionalParent(second);
        // outOperation must clear the busy mark on first, where inOperation put it, and must not
        // leave second marked either.
        op.outOperation();
        assertFalse(first.isInOperation());
        assertFalse(second.isInOperation());
    }

    @Test
    void socks5GreetsLogsInAndConnectsThroughToAddressAndPort() throws Exception {
        // setStringProperty returns the previous value, kept so the finally block can restore it.
        String oldUser = PrimusJceConfiguration.setStringProperty("socksProxyUser", "me");
        String oldPassword = PrimusJceConfiguration.setStringProperty("socksProxyPassword", "pwd");
        // An assertion failing on the server thread does not fail the test by itself, so the
        // thread stores any throwable here and the main thread checks it after join.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Port 0 asks for a free ephemeral port on loopback, with a backlog of 1 for the single
        // client.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    // A five-second read timeout makes readFully throw instead of blocking if the
                    // client sends too little.
                    s.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    byte[] greeting = new byte[4];
                    in.readFully(greeting);
                    assertArrayEquals(new byte[]{5, 2, 2, 0}, greeting); // username/password, then none
                    // Reply version 5, method 2: the proxy chooses username/password, so the
                    // client must log in next.
                    out.write(new byte[]{5, 2});
                    byte[] login = new byte[8];
                    in.readFully(login);
                    // Username/password subnegotiation: version 1, length 2 then "me", length 3
                    // then "pwd", taken from the two properties set above.
                    assertArrayEquals(new byte[]{1, 2, 'm', 'e', 3, 'p', 'w', 'd'}, login);
                    // Status 0 accepts the login.
                    out.write(new byte[]{1, 0});
                    byte[] connect = new byte[10];
                    in.readFully(connect);
                    assertArrayEquals(new byte[]{5, 1, 0, 1, 10, 1, 2, 3, 0x12, 0x34}, connect);
                    // A ten-byte success reply echoing address and port, followed by one data byte
                    // 42 that socksConnect must leave on the channel.
                    out.write(new byte[]{5, 0, 0, 1, 10, 1, 2, 3, 0x12, 0x34, 42});
                } catch (Throwable t) {
                    failure.set(t);
                }
            });
            server.start();
            ByteBuffer got = ByteBuffer.allocate(1);
            try {
                // The client side is cut off after ten seconds, so a hang fails the test instead
                // of stalling the run.
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                    try (SocketChannel channel = ProxySupport.socksConnect("127.0.0.1", proxy.getLocalPort(),
                            "remote.invalid", InetAddress.getByAddress(new byte[]{10, 1, 2, 3}), 0x1234, null)) {
                        channel.read(got);
                    }
                });
            } finally {
                // A bounded join, so a stuck server thread cannot hold the test up indefinitely.
                server.join(10000);
            }
            assertNull(failure.get());
            // 42 arrives as the first data byte only if socksConnect consumed exactly the ten
            // reply bytes.
            assertEquals(42, got.get(0));
        } finally {
            PrimusJceConfiguration.setStringProperty("socksProxyUser", oldUser);
            PrimusJceConfiguration.setStringProperty("socksProxyPassword", oldPassword);
        }
    }
}
