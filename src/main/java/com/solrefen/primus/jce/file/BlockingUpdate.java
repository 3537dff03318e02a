/*
 * Buffers input the same way BlockingStream does, but feeds each full block to a wrapped UpdateApi
 * and returns the bytes it produces, joined together. updateApi returns null when the input only
 * filled the buffer. doFinalApi pushes the remainder through and appends the target's final
 * output, so it must come last.
 */
package com.solrefen.primus.jce.file;

import com.solrefen.primus.jce.serialization.BytesBucket;

import java.util.Arrays;

public class BlockingUpdate implements UpdateApi {

	private static final int defaultBlockSize = 0x8000;
	private final UpdateApiAdapter out;
	private final int blockSize;
	private BytesBucket bytes = BytesBucket.EMPTY;
	
	public BlockingUpdate(UpdateApi out) {
		this(out, defaultBlockSize);
	}

	/**
	 * Unlike BlockingStream, blockSize is not validated here; a null target makes every call
	 * return null.
	 */
	public BlockingUpdate(UpdateApi out, int blockSize) {
		super();
		this.out = UpdateApiAdapter.newUpdateApiAdapter(out);
		this.blockSize = blockSize;
	}
	
	public byte[] updateApi(byte[] bytes, int offset, int length) {
		if (length == 0 || out == null) {
			return null;
		}
		
		synchronized(this) {
			this.bytes = this.bytes.append(bytes, offset, length);
			
			if (this.bytes.size() >= blockSize) {
				byte[] b = this.bytes.toBytes();
				this.bytes = BytesBucket.EMPTY;
				
				int o = 0;
				int l = b.length;
				
				BytesBucket returnedbytes = BytesBucket.EMPTY;
				
				// Example: with blockSize 4 and 9 buffered bytes, bytes 0-3 and 4-7 go out in two
				// calls whose outputs are joined, and byte 8 stays buffered.
				while (l >= blockSize) {
					returnedbytes = returnedbytes.append(out.updateApi(b, o, blockSize));
					o += blockSize;
					l -= blockSize;
				}
				
				if (l > 0) {
					this.bytes = this.bytes.append(b, o, l);
				}
				
				return returnedbytes.toBytes();
			}
		}
		
		// Null rather than an empty array means nothing was forwarded by this call.
		return null;
	}
	
	public byte[] updateApi(byte[] bytes) {
		return updateApi(bytes, 0, bytes == null ? 0 : bytes.length);
	}
	
	public byte[] updateApi(int b) {
		return updateApi(new byte[] {(byte)b});
	}
	
	public byte[] doFinalApi() {
		if (out == null) {
			return null;
		}
		
		synchronized(this) {
			byte[] b = bytes.toBytes();
			bytes = BytesBucket.EMPTY;

			int l = b.length;
			BytesBucket returnedbytes = BytesBucket.EMPTY;
			
			if (l > 0) {
				returnedbytes = returnedbytes.append(out.updateApi(b, 0, l));
			}

			returnedbytes = returnedbytes.append(out.doFinalApi());
			
			return returnedbytes.toBytes();
		}
	}

	public int blockSize() {
		return blockSize;
	}

	/**
	 * A nested BlockingUpdate gets the offset and length directly, while any other UpdateApi
	 * receives a copied subrange through its single-array method.
	 */
	private static class UpdateApiAdapter implements UpdateApi {

		private final UpdateApi out;
		
		public static UpdateApiAdapter newUpdateApiAdapter(UpdateApi out) {
			return out == null ? null : new UpdateApiAdapter(out);
		}
		
		public UpdateApiAdapter(UpdateApi out) {
			super();
			this.out = out;
		}

		public byte[] updateApi(byte[] bytes, int offset, int length) {
			if (out == null) {
				return null;
			}

			if (out instanceof BlockingUpdate) {
				return ((BlockingUpdate)out).updateApi(bytes, offset, length);
			} else {
				return out.updateApi(Arrays.copyOfRange(bytes, offset, offset + length));
			}
		}
		
		public byte[] updateApi(byte[] bytes) {
			if (out == null) {
				return null;
			}
			return out.updateApi(bytes);
		}
		
		public byte[] doFinalApi() {
			if (out == null) {
				return null;
			}
			return out.doFinalApi();
		}
	}
}
