/*
 * Collects written bytes and passes them to the wrapped stream only in whole blocks of blockSize
 * bytes, holding any remainder until a later write or flush. Buffering and forwarding both happen
 * while holding the object's lock.
 */
package com.solrefen.primus.jce.file;

import com.solrefen.primus.jce.serialization.BytesBucket;

import java.io.IOException;
import java.io.OutputStream;

public class BlockingStream extends OutputStream {

	private static final int defaultBlockSize = 0x8000;
	private final OutputStream out;
	private final int blockSize;
	private BytesBucket bytes = BytesBucket.EMPTY;
	
	public BlockingStream(OutputStream out) {
		this(out, defaultBlockSize);
	}

	public BlockingStream(OutputStream out, int blockSize) {
		super();
		this.out = out;
		this.blockSize = blockSize;
		if (blockSize <= 0) {
			throw new IllegalArgumentException("block size too small: " + blockSize);
		}
	}
	
	/**
	 * Only called while at least blockSize bytes remain, where it returns blockSize; a subclass
	 * can override it to change chunk sizes.
	 */
	protected int bytesToWrite(int length, int blockSize) {
		return length < blockSize ? length : blockSize;
	}
	
	public void write(byte[] bytes, int offset, int length) throws IOException {
		// With no target stream, written data is silently discarded.
		if (length == 0 || out == null) {
			return;
		}
		
		synchronized(this) {
			this.bytes = this.bytes.append(bytes, offset, length);
			
			if (this.bytes.size() >= blockSize) {
				byte[] b = this.bytes.toBytes();
				this.bytes = BytesBucket.EMPTY;
				
				int o = 0;
				int n;
				int l = b.length;
				// Example: with blockSize 4 and 10 buffered bytes, this writes 4 and 4, and 2
				// bytes go back into the buffer.
				while (l >= blockSize) {
					n = bytesToWrite(l, blockSize);
					out.write(b, o, n);
					o += n;
					l -= n;
				}
				
				if (l > 0) {
					this.bytes = this.bytes.append(b, o, l);
				}
			}
		}
	}
	
	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes == null ? 0 : bytes.length);
	}
	
	public void write(int b) throws IOException {
		write(new byte[] {(byte)b});
	}
	
	/**
	 * Sends the remainder even when it is smaller than a block, then flushes the target.
	 */
	public void flush() throws IOException {
		if (out == null) {
			return;
		}
		
		synchronized(this) {
			byte[] b = bytes.toBytes();
			bytes = BytesBucket.EMPTY;
			
			int l = b.length;
			if (l > 0) {
				out.write(b, 0, l);
			}
			
			out.flush();
		}
	}
	
	public void close() throws IOException {
		// The target is closed even if flushing throws.
		try {
			flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public int blockSize() {
		return blockSize;
	}
}
