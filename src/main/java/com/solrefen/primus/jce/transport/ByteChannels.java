/*
 * Groups several byte channels behind one filter. The filter is built on the first channel, and a
 * copy of the whole array is kept for subclasses. Closing shuts the filter and then every channel.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.session.Ignorer;
import com.solrefen.primus.jce.tcp.ByteChannelFilter;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * Streams {@link ByteChannel}  
 */
public class ByteChannels extends ByteChannelFilter {
	protected final ByteChannel[] byteChannels;
	public ByteChannels(ByteChannel[] byteChannels) {
		super(first(byteChannels));
		this.byteChannels = clone(byteChannels);
		if (chan == null)
			throw new IllegalArgumentException("null chan");
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// In finally, so every channel is still closed when the filter's close throws.
			for (ByteChannel c : byteChannels)
				Ignorer.close(c);
		}
	}
	
	protected static int size(ByteChannel[] byteChannels) {
		return byteChannels == null ? 0 : byteChannels.length;
	}
	protected static ByteChannel first(ByteChannel[] byteChannels) {
		return size(byteChannels) == 0 ? null : byteChannels[0];
	}
	protected static ByteChannel[] clone(ByteChannel[] byteChannels) {
		return byteChannels == null ? byteChannels : byteChannels.clone();
	}
	
	/**
	 * Example: with three channels, the filter's text is followed by " + 2 more".
	 */
	public String toString() {
		String s = super.toString();
		int n = byteChannels.length;
		if (n >1)
			s = s + " + " + (n - 1) + " more" ;
		return s;
	}	
}
