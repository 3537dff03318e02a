/*
 * Writes or reads whole buffers over NIO channels, looping until the buffer is full or drained. It
 * records timestamps and statistics on the way. While receiving, it checks the protocol version as
 * soon as four bytes have arrived. A close made through closeIgnore leaves a
 * CloseAnnotationException behind. The next send or receive attaches it, together with any peeked
 * response status, to the AnnotatedIOException it throws, and then clears it.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.PrimusIncompatibleCommunicationProtocolVersionException;
import com.solrefen.primus.jce.serialization.BadProtocolException2;
import com.solrefen.primus.jce.serialization.ResponseHeader;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.session.Ignorer;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * One instance keeps per-connection state: the last traffic times and the pending close
 * annotation.
 */
public class TransportChannel {

	private static final Statistics stats = Statistics.get(TransportChannel.class);

	/**
	 * These are updated after each successful write or read, not once per call.
	 */
	long lastSendTime = 0;
	long lastReceiveTime = 0;

	/**
	 * This is volatile because a close may happen on another thread than the send or receive that
	 * reports it; every sendAll and receiveAll clears it in finally.
	 */
	private volatile CloseAnnotationException closeAnnotationException = null;

	public void sendAll(final WritableByteChannel c, final ByteBuffer b) throws IOException {
		final int n = b.remaining();
		try {
			// A write returning 0 is treated as EOF just like -1, so a non-blocking channel that
			// accepts nothing ends the send with an exception.
			for (int w, i = 0; b.hasRemaining();) {
				w = c.write(b);
				checkSendEOF(w);
				lastSendTime = System.currentTimeMillis();
				++i;
				// Example: three writes fire "channel-send-fragmentation" once and
				// "channel-send-fragmentations" twice.
				if (i > 1) {
					if (i == 2) {
						stats.event("channel-send-fragmentation");
					}
					stats.event("channel-send-fragmentations");
				}
			}
		} catch (IOException e) {
			stats.event("channel-send-ioexception");
			throw new AnnotatedIOException(c, e, closeAnnotationException);
		} finally {
			closeAnnotationException = null;
		}
		stats.event("channel-send");
		stats.count("channel-send-bytes", n);
	}

	public void receiveAll(final ReadableByteChannel c, final ByteBuffer b) throws IOException {
		final int n = b.remaining();
		try {
			for (int r, i = 0; b.hasRemaining();) {
				r = c.read(b);
				checkReceiveEOF(r);
				lastReceiveTime = System.currentTimeMillis();
				++i;
				if (i > 1) {
					if (i == 2) {
						stats.event("channel-receive-fragmentation");
					}
					stats.event("channel-receive-fragmentations");
				}
				// The check is repeated after every read, but it only runs once at least four
				// bytes are in the buffer.
				peekVersionNumber(b, c);
			}
		} catch (IOException e) {
			stats.event("channel-receive-ioexception");
			// The partial buffer may already hold a response header, so a non-OK status from it is
			// attached to the exception.
			throw new AnnotatedIOException(c, e, closeAnnotationException, peekStatus(b));
		} finally {
			closeAnnotationException = null;
		}
		stats.event("channel-receive");
		stats.count("channel-receive-bytes", n);
	}

	private static void checkSendEOF(final int n) throws IOException {
		if (n <= 0) {
			stats.event("channel-send-eof");
			throw new EOFException("EOF (" + n + ")");
		}
	}

	private static void checkReceiveEOF(final int n) throws IOException {
		if (n <= 0) {
			stats.event("channel-receive-eof");
			throw new EOFException("EOF (" + n + ")");
		}
	}

	public void closeIgnore(final Closeable c) {
		closeIgnore(c, null);
	}

	public void closeIgnore(final Closeable c, final Throwable toAddSuppressed) {
		closeIgnore(c, toAddSuppressed, null);
	}

	public void closeIgnore(final Closeable c, final Throwable toAddSuppressed, final Exception reason) {
		if (c == null) {
			return;
		}
		stats.event("channel-close");
		// A new annotation is made when none is pending or the channel is still open. Closing an
		// already closed channel keeps the earlier annotation, so the first close reason survives.
		if (closeAnnotationException == null || isOpen(c)) {
			if (reason == null) {
				closeAnnotationException = new CloseAnnotationException();
			} else {
				closeAnnotationException = new CloseAnnotationException(reason);
			}
		}
		Ignorer.close(c, toAddSuppressed, closeAnnotationException);
	}

	private boolean isOpen(final Closeable c) {
		return c instanceof Channel && ((Channel) c).isOpen();
	}

	/**
	 * Flipping a duplicate exposes the bytes read so far without moving the caller's buffer. The
	 * first four bytes are taken as the protocol version, and a mismatch throws with everything
	 * read so far.
	 */
	private void peekVersionNumber(final ByteBuffer b, final ReadableByteChannel optionalReadableByteChannel) {
		assert b != null;
		ByteBuffer p = b.duplicate();
		p.flip();
		if (p.remaining() >= 4) {
			byte[] c = new byte[4];
			p.get(c);
			final int pvers = SerializationBase.unmarshall(c);
			if (!SerializationBase.isCompatibleVersion(pvers)) {
				p.rewind();
				final byte[] readSoFar = new byte[p.remaining()];
				p.get(readSoFar);
				throw new PrimusIncompatibleCommunicationProtocolVersionException(new BadProtocolException2(pvers,
						SerializationBase.PROTOCOL_VERSION, readSoFar, optionalReadableByteChannel));
			}
		}
	}

	/**
	 * Any RuntimeException while parsing, such as a header that is still incomplete, yields null,
	 * so peeking never replaces the original IOException.
	 */
	private SpiException peekStatus(ByteBuffer b) {
		// try to read a non-OK status from the response header received so far
		if (b != null) {
			ByteBuffer p = b.duplicate();
			p.flip();
			try {
				int status = ((ResponseHeader) ResponseHeader.PROTOTYPE.deserialize(p)).getStatus();
				if (status == StatusIds.OK) {
					return null;
				} else {
					return new SpiException(status);
				}
			} catch (RuntimeException e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
