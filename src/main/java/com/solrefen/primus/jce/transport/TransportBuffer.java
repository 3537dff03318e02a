/*
 * Sizes and grows the byte buffers used to send and receive serialized data. Initial sizes come
 * from the object's own size. A read buffer that runs short is regrown, either to the limit an
 * underflow hint asks for or by doubling. Growth is capped at the big max sane in-data size, and
 * larger sizes are rejected. A test property can force slower growth paths.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.stats.Statistics;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * All members are static, so the class is used without instances.
 */
public class TransportBuffer {

	/**
	 * Test levels: above 0, hints are ignored; above 1, growth is one byte at a time; above 2,
	 * read buffers start at one byte.
	 */
	private static final int REALLOCATION_TEST = PrimusJceConfiguration.getIntegerProperty("reallocationTest", 0);
	private static final Statistics stats = Statistics.get(TransportBuffer.class);

	public static ByteBuffer writeAllocate(PrimusSerializable userData) {
		stats.event("writeAllocate");
		return ByteBuffer.allocate(initialWriteSize(userData.size()));
	}

	public static ByteBuffer readAllocate(PrimusSerializable soon) {
		stats.event("readAllocate");
		return ByteBuffer.allocate(initialReadSize(soon.size()));
	}

	/**
	 * The duplicate is rewound, so bytes 0 up to the old limit are copied into the larger buffer,
	 * and the returned buffer's position sits right after them, ready for more reads.
	 */
	public static ByteBuffer readReallocate(ByteBuffer buf, BufferUnderflowException optionalHint) {
		stats.event("readReallocate");
		int size = getNewReadSize(buf, optionalHint);
		assert size > buf.limit();
		checkDataLengthSanity(size);
		ByteBuffer buf2 = buf.duplicate();
		buf2.rewind();
		return ByteBuffer.allocate(size).put(buf2);
	}

	/**
	 * Example: with capacity 1024 and no hint, the new size is 2048. If doubling jumps past the
	 * max while the old size was below it, the result is clamped to exactly the max. If the old
	 * size was already at or above the max, the larger size is returned and the sanity check
	 * throws.
	 */
	private static int getNewReadSize(ByteBuffer buf, BufferUnderflowException hint) {
		if (hint != null && hint instanceof TransportBufferUnderflowException) {
			try {
				return hintedReadSize((TransportBufferUnderflowException) hint);
			} catch (UnsupportedOperationException e) {
				// fall back to unhinted size increase
			}
		}
		stats.event("unhinted-size-increase");
		int size = buf.capacity();
		int newSize = increaseReadSize(size);
		int maxSaneInDataSize = SpiHelper.BIG_MAX_SANE_IN_DATA_SIZE;
		if (newSize > maxSaneInDataSize && size < maxSaneInDataSize) {
			return maxSaneInDataSize;
		}
		return newSize;
	}

	private static int initialWriteSize(int size) {
		assert size >= 0;
		return size;
	}

	private static int initialReadSize(int size) {
		if (REALLOCATION_TEST > 2) {
			return 1;
		}
		assert size >= 0;
		return size;
	}

	private static int increaseReadSize(int size) {
		// A zero capacity would stay zero when doubled, so it grows to 1 instead.
		if (size <= 0) {
			return 1;
		} else if (REALLOCATION_TEST > 1) {
			return size + 1;
		} else {
			return size * 2;
		}
	}

	private static int hintedReadSize(TransportBufferUnderflowException hint) {
		if (REALLOCATION_TEST > 0) {
			// Throwing here makes getNewReadSize fall back to unhinted growth.
			throw new UnsupportedOperationException();
		}
		assert hint != null;
		return hint.getLimitNeeded();
	}

	/**
	 * Rejects data lengths beyond the big max sane in-data size.
	 */
	public static void checkDataLengthSanity(int dataLength) {
		int maxSaneInDataSize = SpiHelper.BIG_MAX_SANE_IN_DATA_SIZE;
		Loggers.SNTY_LOG.log("checking allocation size", dataLength, "against big max sane in-data size",
				maxSaneInDataSize);
		if (dataLength > maxSaneInDataSize) {
			throw new ResponseException("advertized input data size (" + dataLength + ") is beyond a sane value ("
					+ maxSaneInDataSize + ")");
		}
	}
}
