package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A broker receiver with a pinnable channel.
 * <p>
 * When the channel is pinned, that channel will be used for receives.
 * A pinned channel found closed is unpinned and closed.
 */
class PinneableBrokerReceiver extends BrokerReceiver {

	private final String subname;
	
	private final AtomicReference<ByteChannel> chan = new AtomicReference<ByteChannel>(null);

	/**
	 * A BrokerReceiver to receive responses from Primus,
	 * using a channel from transport.
	 */
	public PinneableBrokerReceiver(Transport transport, BlockingHashMap<Integer,PendingRequest> pendingMap, BlockingQueue<PendingRequest> outQueue, String subname) {
		super(transport, pendingMap, outQueue);
		this.subname = subname;
	}
	
	@Override
	protected String threadName() {
		String basename = super.threadName();
		// With a null subname the base name is used unchanged.
		return subname == null ? basename : basename + " " + subname;
	}
	
	/**
	 * Pins a channel for subsequent use.
	 * A previously pinned channel is replaced only if it is closed.
	 */
	@Override
	public void pin(final ByteChannel channel) {
		if(channel == null) {
			throw new IllegalArgumentException("null channel");
		}
		boolean ok;
		// Tries to pin into an empty slot. If the slot is occupied, retries only after a closed
		// channel was removed. An open pinned channel ends the loop and leads to the
		// IllegalStateException.
		do {
			assert this.chan != null;
			ok = this.chan.compareAndSet(null, channel);
			if(ok) {
				Loggers.COMM_LOG.log("pin to", subname, transport);
			}
		} while(!ok && unpinClosed());
		if(!ok) {
			throw new IllegalStateException("channel not null"); 
		}
		// Pairs with Transport.waitForChannel in waitForOpenChannel, which reads the same
		// reference.
		Transport.notifyChannel(this.chan);
	}
	
	private boolean unpinClosed() {
		assert this.chan != null;
		ByteChannel bc = this.chan.get();
		if(bc != null && !bc.isOpen()) {
			Loggers.COMM_LOG.log("unpinning from", subname, transport);
			// The compare-and-set is against the channel just read, so a channel pinned in between
			// is not removed. Only the thread that wins the swap closes bc, so it is closed once.
			boolean ok = this.chan.compareAndSet(bc, null);
			if(ok) {
				transport.closeSpecific(bc);
			}
			return ok;
		}
		return false;
	}
	
	@Override
	protected Response receive() {
		final ByteChannel bc = waitForOpenChannel();
		assert bc != null;
		return RequestBroker.receive(bc, transport);
	}

	private ByteChannel waitForOpenChannel() {
		// Loops until a pinned channel is open. A closed one is unpinned, so the next wait needs a
		// new pin.
		for(;;) {
			final ByteChannel bc = Transport.<ByteChannel>waitForChannel(this.chan, null);
			assert bc != null;
			if(bc.isOpen()) {
				return bc;
			}
			Loggers.COMM_LOG.log("dead channel on", subname, transport);
			unpinClosed();
		}
	}
}
