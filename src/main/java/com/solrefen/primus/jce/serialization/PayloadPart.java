/*
 * Models one entry of a Payload: a 16-bit type, then a length written as a 16-bit value or, when
 * it is 0xFFFF or more, as a 0xFFFF marker followed by a 32-bit int, then the data bytes and zero
 * padding. The constructor fixes the extra length bytes and the padding size, so size(), serialize
 * and dump all describe the same layout, and deserializeFrom reads that layout back into a new
 * part. The static unsafe and unsafer flags, together with unsafeThreshold, decide whether large
 * arrays are shared with callers or handed over through Util.copyOf or Arrays.copyOfRange.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.dump.DumpHelper;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Class representing single part of {@link Payload} protocol structure.
 * 
 * 
 */
public class PayloadPart extends SerializationBase implements PrimusSerializable, Dump {

	/**
	 * When true, toString appends the hex of data no longer than shortDataThreshold bytes; the
	 * value is read once from configuration at class load.
	 */
	public static boolean printShortData = PrimusJceConfiguration.getBooleanProperty("PayloadPart.printShortData", false); 
	private final static int shortDataThreshold = 4;

	private final static int SHORT_MASK = 0xFFFF;

	/**
	 * Set unsafe lets getData and getDataAsByteBuffer hand out the backing array for parts longer
	 * than unsafeThreshold; unsafer lets the constructor keep the caller's array for such parts.
	 * Both are read at each call, so changing them affects only later calls.
	 */
	public final static AtomicBoolean unsafe = new AtomicBoolean(false);
	public final static AtomicBoolean unsafer = new AtomicBoolean(false);
	public final static int unsafeThreshold = Util.copyOf(4096); // 4K

	public final static PayloadPart PROTOTYPE = new PayloadPart();
	
	private final int type;
	private final int length;
	private final int additionalLengthEncodingLength;
	
	/**
	 * The part's bytes are data[offset, offset + length); offset is nonzero only when the caller's
	 * array was kept.
	 */
	private final byte[] data;
	private final int offset;
	
	private final int paddingLength;


	public PayloadPart(int type, byte[] data) {
		this(type, data, 0, safeLengthOf(data));
	}
	
	/**
	 * The type is masked to 16 bits, so 0x12345 is stored as 0x2345. The caller's array is kept,
	 * and its range checked, only when unsafer is set and length exceeds unsafeThreshold; offsetTo
	 * < 0 catches int overflow, e.g. offset 10 with length Integer.MAX_VALUE.
	 */
	public PayloadPart(int type, byte[] data, int offset, int length) {
		this.type = type & SHORT_MASK;
		this.length = length;
		assert unsafeThreshold > 0;
		if (unsafeThreshold < length && unsafer.get()) {
			this.data = data;
			this.offset = offset;
			assert length > 0;
			if (offset < 0) {
				throw new IllegalArgumentException("offset negative: " + offset);
			}
			if (data == null) {
				throw new IllegalArgumentException("data null");
			}
			if (offset > data.length) {
				throw new IllegalArgumentException("offset too big: " + offset + " > " + data.length);
			}
			int offsetTo = offset + length;
			if (offsetTo > data.length || offsetTo < 0) {
				throw new IllegalArgumentException("length too big for offset: " + length + '+' + offset + " > " + data.length);
			}
		} else {
			this.data = Util.copyOf(data, offset, length);
			assert this.data != null;
			assert this.data.length == length;
			this.offset = 0;
		}
		assert this.data != null;
		this.additionalLengthEncodingLength = additionalLenghtEncoding(this.length);
		this.paddingLength = padding(this.length);
	}

	@Deprecated
	public PayloadPart(int data) {
		this(PayloadTypes.INT32, data);
	}

	public PayloadPart(int type, int data) {
		this(type, marshall(data));
	}

	private PayloadPart() {
		this(PayloadTypes.NOTYPE, new byte[0]);
	}
	
	public int getType() {
		return this.type;
	}

	public int getLength() {
		return this.length;
	}

	public byte[] getData() {
		assert data != null;
		// The backing array itself is returned only when it spans exactly this part; every other
		// case gets Arrays.copyOfRange of the range.
		if (unsafeThreshold < length && offset == 0 && length == safeLengthOf(data) && unsafe.get()) {
			return data;
		} else {
			return Arrays.copyOfRange(data, offset, offset + length);
		}
	}

	public ByteBuffer getDataAsByteBuffer() {
		assert data != null;
		// The else branch wraps the backing array with position offset and limit offset + length,
		// so writes through the buffer change this part's bytes.
		if (unsafeThreshold < length && unsafe.get()) {
			return ByteBuffer.wrap(getData());
		} else {
			return ByteBuffer.wrap(data, offset, length);
		}
	}

	// lengths that do not fit below 0xFFFF in the short field get an extra 4-byte int
	private static int additionalLenghtEncoding(int length) {
		// Example: 100 needs no extra bytes; 65535 equals the marker and 70000 has bits above 16,
		// so both take 4.
		if ((length & ~SHORT_MASK) == 0 && length != SHORT_MASK) {
			return 0;
		} else {
			return 4;
		}
	}

	public int size() {
		// For length 10 with no padding this gives 2 + 2 + 0 + 10 = 14; for 70000 it adds the
		// 4-byte int.
		return 2 + 2 + this.additionalLengthEncodingLength + this.length + this.paddingLength;
	}

	public void serialize(ByteBuffer buf) {
		if (buf == null) {
			return;
		}

		setByteOrder(buf);

		buf.putShort((short) this.type);

		if (this.additionalLengthEncodingLength == 0) {
			buf.putShort((short) (this.length & SHORT_MASK));
		} else {
			// The short -1 is the 0xFFFF marker that deserializeFrom tests before reading the int
			// length.
			buf.putShort((short) -1);
			buf.putInt(length);
			assert this.additionalLengthEncodingLength == 4;
		}

		assert data != null;
		buf.put(data, offset, length);
		if (paddingLength > 0) {
			assert paddingLength < 1024; // 1K
			buf.put(new byte[paddingLength]);
		}
	}

	public static PayloadPart deserializeFrom(ByteBuffer buf) {
		if (buf == null) {
			return null;
		}

		setByteOrder0(buf);

		int type = buf.getShort() & SHORT_MASK;
		// Both shorts are masked to unsigned values so the marker compares equal to SHORT_MASK.
		int length = buf.getShort() & SHORT_MASK;

		if (length == SHORT_MASK) {
			length = buf.getInt();
		}
		int remaining = buf.remaining();
		Loggers.SNTY_LOG.log("payload deserialization: checking payload part data size", length, "against remaining size", remaining);
		// A negative int length, or one past the remaining bytes, is reported as
		// BufferUnderflowException with a ResponseException cause naming type and length.
		if (length >= 0 && length <= remaining) {
			byte[] data = new byte[length];
			buf.get(data);

			int paddingSize = padding(length);
			assert paddingSize >= 0;
			if (paddingSize > 0) {
				int remainingForPadding = buf.remaining();
				Loggers.SNTY_LOG.log("payload deserialization: checking payload part padding size", paddingSize, "against remaining size", remainingForPadding);
				if (paddingSize > remainingForPadding) {
					throw (BufferUnderflowException) new BufferUnderflowException().initCause(new ResponseException("new PayloadPart type " + type + " length " + length + ": expected padding " + paddingSize + ", remaining buffer data length " + remainingForPadding));
				}
				// Padding is consumed and discarded so the buffer ends up at the start of whatever
				// follows.
				buf.get(new byte[paddingSize]);
			}
			// The public constructor applies, so the threshold and flag rules also govern freshly
			// read arrays.
			return new PayloadPart(type, data);
		} else {
			throw (BufferUnderflowException) new BufferUnderflowException().initCause(new ResponseException("new PayloadPart type " + type + " length " + length + ": remaining buffer data length " + remaining));
			
		}
	}
	
	/**
	 * Walks the cause chain to the first throwable with a non-null message; if none has one,
	 * returns the argument itself, null included.
	 */
	static Throwable getMessageContainingThrowableFromChain(Throwable throwable) {
		Throwable messageContainingThrowable = throwable;
		while (messageContainingThrowable != null && messageContainingThrowable.getMessage() == null) {
			messageContainingThrowable = messageContainingThrowable.getCause();
		}
		return messageContainingThrowable != null ? messageContainingThrowable : throwable;
	}

	@Override
	public PrimusSerializable deserialize(ByteBuffer buf) {
		return deserializeFrom(buf);
	}

	public int getInt() {
		if (getLength() != 4) {
			throw new IllegalArgumentException("expected size 4, got " + getLength());
		}

		return unmarshall(getData());
	}

	@Override
	public boolean equals(Object that) {
		if (that == this) {
			return true;
		}
		if (that == null) {
			return false;
		}
		if (that.getClass() != this.getClass()) {
			return false;
		}
		final PayloadPart thatpp = (PayloadPart) that;
		return thatpp.type == this.type
				&& thatpp.length == this.length
				&& thatpp.additionalLengthEncodingLength == this.additionalLengthEncodingLength
				&& equals(thatpp.data, thatpp.offset, thatpp.length, this.data, this.offset, this.length)
				&& thatpp.paddingLength == this.paddingLength;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result *= prime;
		result += this.type;
		result *= prime;
		result += this.length;
		result *= prime;
		result += this.additionalLengthEncodingLength;
		result *= prime;
		result += this.paddingLength;
		return result;
	}

	@Override
	public String toString() {
		String dataref = null;
		if (printShortData && length <= shortDataThreshold && data != null) {
			assert data != null;
			dataref = HexBytesEncoding.encodeCompact(Arrays.copyOfRange(data, offset, offset + length));
		}
		return "PayloadPart[type=" + payloadTypeName(type) + '(' + type + ")"
				+ ", length=" + length
				+ ", padding=" + paddingLength
				+ (dataref == null ? "" : ", data=" + dataref)
				+ ']';
	}

	@Override
	public String dump() {
		return "<payloadpart>\n"
				+ "<type name=\"" + payloadTypeName(type) + "\" value=\"" + type + "\">" + DumpHelper.dump(Arrays.copyOfRange(marshall(type), 0, 2)) + "</type>\n"
				+ "<datalength value=\"" + length + "\">"
				+ (additionalLengthEncodingLength == 0 ? DumpHelper.dump(Arrays.copyOfRange(marshall(length), 0, 2)) : DumpHelper.dump(Arrays.copyOfRange(marshall(-1), 0, 2)) + ' ' + DumpHelper.dump(marshall(length)))
				+ "</datalength>\n"
				+ "<data>" + DumpHelper.dump(data, offset, length) + "</data>\n"
				+ (paddingLength > 0 ? "<padding>" + DumpHelper.dump(new byte[paddingLength]) + "</padding>" : "<padding/>") + "\n"
				+ "</payloadpart>\n";
	}

	private static String payloadTypeName(int type) {
		return PayloadTypes.getName(type);
	}
	
	private static int safeLengthOf(byte[] b) {
		return b == null ? 0 : b.length;
	}
	
	/**
	 * Lengths decide first; two zero-length ranges match even if an array is null, and the same
	 * array at the same offset matches without scanning.
	 */
	private static boolean equals(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) {
		if (length1 != length2) {
			return false;
		}
		if (length1 == 0) {
			return true;
		}
		if (data1 == data2 && offset1 == offset2) {
			return true;
		}
		if (data1 == null || data2 == null) {
			return false;
		}
		for (int i = 0; i < length1; i++) {
			if (data1[offset1 + i] != data2[offset2 + i]) {
				return false;
			}
		}
		return true;
	}
	

}
