/*
 * Spreads writes over several byte channels. Requests whose header carries one of a fixed set of
 * single-step commands go to a randomly chosen channel, and all others go to the main channel.
 * write stores the chosen channel per thread so that a sync-mode read takes the reply from that
 * same channel. Before its first use, each additional channel is authenticated for the transport's
 * session. With an asynchronous broker it also gets a persistent receiver, which close disposes
 * before the channels are closed.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.async.AsyncBroker;
import com.solrefen.primus.jce.async.BrokerReceiver;
import com.solrefen.primus.jce.auth.ChannelAuth;
import com.solrefen.primus.jce.broker.BrokerStackAdapter;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.rand.LocalSecureRandom;
import com.solrefen.primus.jce.serialization.RequestHeader;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * Parallel {@link ByteChannel} dispatch.
 * <pre>
 * Implementation of AsyncBroker-over-multiple byte channels.
 * Idea:
 * Safe single step commands can be sent over any of the byte channels, other commands use the main channel.
 * In sync mode reading is done over the memorized channel of the last send command.
 * Byte channels that are not yet authenticated
 *    first execute ChannelAuth.authenticateChannel
 * </pre>
 */
public class DispatchingByteChannels extends ByteChannels {
	private static final Statistics stats = Statistics.get(DispatchingByteChannels.class);
	protected final Transport transport; // for authenticate session login
	// remember which byteChannel is authenticated.
	protected final boolean[] authenticated;
	protected final BrokerReceiver[] additionalReceivers;

	/**
	 * Fixed at construction from RequestBroker.async; it selects the read path.
	 */
	protected final boolean sync;
	protected static final com.solrefen.primus.jce.conf.ThreadLocal<ByteChannel> lastChan = new com.solrefen.primus.jce.conf.ThreadLocal<ByteChannel>();

	public DispatchingByteChannels(ByteChannel[] byteChannels, Transport transport) {
		super(byteChannels);
		this.transport = transport;
		this.sync = !RequestBroker.async;
		int n = size(byteChannels);
		authenticated = new boolean[n];
		additionalReceivers = new BrokerReceiver[n];
	}

	@Override
	public void close() throws IOException {
		for (BrokerReceiver receiver : additionalReceivers)
			if (receiver != null)
				receiver.dispose();
		super.close();
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		final boolean dispatchable = isDispatchable();
		final int[] index = new int[1];
		final ByteChannel chan = dispatchable ? anyPlus(this.byteChannels, index) : this.chan;
		// Must be set before the write, so a sync-mode read on this thread reads the channel that
		// received the request.
		lastChan.set(chan);
		if (chan == this.chan)
			stats.event("DispatchingByteChannels-main-channel-dispatch");
		else
			stats.event("DispatchingByteChannels-additional-channel-dispatch");
		if (chan != this.chan) {
			int i = index[0];
			// The lock serializes authentication and receiver setup, so concurrent writers never
			// set up the same channel twice.
			synchronized (additionalReceivers) {
			if (!authenticated[i]) {
				try {
					authenticated[i] = ChannelAuth.authenticateChannel(chan, transport);
				} catch (SpiException e) {
					// USER_ALREADY_LOGGED_IN means the session is already valid on this channel,
					// so the channel counts as authenticated. Any other status propagates.
					if (e.getStatus() != StatusIds.USER_ALREADY_LOGGED_IN)
						throw e;
					else
						authenticated[i] = true;
				}
			}
			if (additionalReceivers[i] == null && transport != null) {
				// persistent asynchronous receiver
				RequestBroker broker = transport.getAssotiatedBroker();
				// Unwraps one level of BrokerStackAdapter. A broker that is not an AsyncBroker
				// gets no additional receiver.
				if (broker instanceof BrokerStackAdapter)
					broker = ((BrokerStackAdapter) broker).broker;
				if (broker instanceof AsyncBroker) {
					AsyncBroker asyncBroker = (AsyncBroker) broker;
					additionalReceivers[i] = asyncBroker.getAdditionalReceiver(chan);
				}
			}
			}
		}
		return chan.write(src);
	}

	protected static ByteChannel any(ByteChannel[] byteChannels) {
		return anyPlus(byteChannels, null);
	}

	protected static ByteChannel anyPlus(ByteChannel[] byteChannels, int[] index) {
		if (size(byteChannels) == 0)
			throw new IllegalStateException("no channels");
		int i = LocalSecureRandom.nextInt(byteChannels.length);
		if (index != null && index.length != 0)
			index[0] = i;
		return byteChannels[i];
	}

	/**
	 * Only a RequestHeader annotation on the current call can make a request dispatchable. A
	 * missing or different annotation keeps it on the main channel.
	 */
	protected boolean isDispatchable() {
		boolean result = false;
		Object object = TransportAnnotation.getTransportAnnotation();
		if (object instanceof RequestHeader) {
			int cmd = ((RequestHeader) object).getCommandId();
			result = isSafeSingleStep(cmd);
		}
		return result;
	}

	protected boolean isSafeSingleStep(int command) {
		boolean result = command == JceCommands.SIGNATURE_COMBO
				|| command == JceCommands.SINGLE_VERIFY
				|| command == JceCommands.SINGLE_ENCRYPT
				|| command == JceCommands.SINGLE_DECRYPT
				|| command == JceCommands.SINGLE_DIGEST
				|| command == JceCommands.SYMMETRIC_SINGLE_SIGN
				|| command == JceCommands.SYMMETRIC_SINGLE_VERIFY;
		return result;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		if (!sync)
			return super.read(dst);
		else {
			// Fails if this thread has not yet written through a dispatching channel.
			ByteChannel chan = lastChan.get();
			if (chan == null)
				throw new IllegalStateException("no channel to read from (in sync mode)");
			return chan.read(dst);
		}
	}
}
