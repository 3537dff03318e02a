package com.solrefen.primus.jce.serialization;

/**
 * An immutable sequence of bytes that grows by appending. Each append copies the given bytes into
 * a new bucket that links to this one, so a bucket never changes once built and EMPTY can be
 * shared. The chunks are concatenated only by toBytes.
 */
public final class BytesBucket {

	public static final BytesBucket EMPTY = new BytesBucket(null, new byte[0]);

	/**
	 * The bucket this one was appended to, null only for EMPTY.
	 */
	private final BytesBucket previous;
	private final byte[] chunk;
	private final int size;

	private BytesBucket(BytesBucket previous, byte[] chunk) {
		this.previous = previous;
		this.chunk = chunk;
		this.size = (previous == null ? 0 : previous.size) + chunk.length;
	}

	/**
	 * @param bytes may be null, which appends nothing.
	 * @return a bucket holding the bytes of this one followed by a copy of bytes.
	 */
	public BytesBucket append(byte[] bytes) {
		return append(bytes, 0, bytes == null ? 0 : bytes.length);
	}

	/**
	 * @param bytes may be null if len is 0.
	 * @return a bucket holding the bytes of this one followed by a copy of bytes[off..off+len).
	 */
	public BytesBucket append(byte[] bytes, int off, int len) {
		if (len == 0) {
			return this;
		}
		if (off < 0 || len < 0 || off > bytes.length - len) {
			throw new IndexOutOfBoundsException("offset " + off + ", length " + len + ", array length " + bytes.length);
		}
		final byte[] copy = new byte[len];
		System.arraycopy(bytes, off, copy, 0, len);
		return new BytesBucket(this, copy);
	}

	/**
	 * @return the total number of bytes.
	 */
	public int size() {
		return size;
	}

	/**
	 * @return a new array with all bytes in the order they were appended.
	 */
	public byte[] toBytes() {
		final byte[] result = new byte[size];
		// Walks back from the last chunk, filling the result from its end.
		int end = size;
		for (BytesBucket b = this; b != null; b = b.previous) {
			end -= b.chunk.length;
			System.arraycopy(b.chunk, 0, result, end, b.chunk.length);
		}
		assert end == 0;
		return result;
	}
}
