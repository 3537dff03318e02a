package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.conf.ClusterConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.AddSuppressed;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Arrays;

/**
 * Parallel Cluster Transport Implementation
 * <pre>
 * Connects to several members of the cluster at once and combines the
 * resulting byte channels into one {@link DispatchingByteChannels}.
 * The number of connections is taken from {@link #parallelism} if set,
 * otherwise from the number of cluster members.
 * </pre>
 */
public class ParallelClusterTransportImpl extends ClusterTransportImpl {
	/**
	 * Per-thread override of how many connections to open; unset means one per cluster member.
	 */
	public static final com.solrefen.primus.jce.conf.ThreadLocal<Integer> parallelism = new com.solrefen.primus.jce.conf.ThreadLocal<Integer>();

	public ParallelClusterTransportImpl(ClusterConfiguration clusterTransportConfiguration) {
		super(clusterTransportConfiguration);
	}

	@Override
	protected ByteChannel doconnect(TransportConfiguration transportConfiguration /* a ClusterTransportConfiguration */, TransportImpl proxy)
			throws IOException {
		// The one-argument doconnect inherited from ClusterTransportImpl passes this as proxy, so
		// it also ends up here.
		return doconnect1(transportConfiguration /* a ClusterTransportConfiguration */, proxy, this);
	}

	protected static ByteChannel doconnect1(TransportConfiguration transportConfiguration /* a ClusterTransportConfiguration */, TransportImpl proxy, ClusterTransportImpl control)
			throws IOException {
		assert transportConfiguration != null;
		assert transportConfiguration instanceof ClusterConfiguration;
		ClusterConfiguration clusterConfiguration = (ClusterConfiguration) transportConfiguration;
		TransportConfiguration[] tcs = clusterConfiguration.getAll();
		assert tcs != null;
		Double[] ws = doubleToDouble(clusterConfiguration.getWeights());
		IOException first = null;
		Integer configured = parallelism.get();
		int parallel = configured == null ? tcs.length : configured;
		// Zero or a negative value returns null without trying any member.
		if (parallel < 1)
			return null;
		ByteChannel[] bb = new ByteChannel[parallel];
		int i = 0;
		// A failed member is dropped and does not use a slot. The loop ends when parallel channels
		// are open or no members remain, so a value above the member count is capped by it.
		while (i < parallel && tcs.length != 0) try {
			final TransportConfiguration[][] rtcs = { tcs };
			final Double[][] wss = { ws };
			TransportConfiguration tc = ws != null ?
					control == null ? pickWeighted0(tcs, rtcs, ws, wss) : control.pickWeighted(tcs, rtcs, ws, wss) :
					clusterConfiguration.isInOrder() ?
						control == null ? pickOrdered0(tcs, rtcs) : control.pickOrdered(tcs, rtcs) :
						control == null ? pickRandom0(tcs, rtcs) : control.pickRandom(tcs, rtcs);
			tcs = rtcs[0];
			ws = wss[0];
			if(tc == null){
				break;
			}
			ByteChannel byteChannel = proxy.doconnect(tc.getHost(), tc.getPort(),
					tc.getUser());

			bb[i++] = byteChannel;
		} catch (IOException | TransportException e) {
			if (first == null)
				first = e instanceof IOException ? (IOException) e : new IOException(e);
			else
				AddSuppressed.addSuppressed(first, e);
		}          
		// one is enough
		if (i == 0) {
			// Failures are thrown only if nothing connected. Once at least one channel is open,
			// the collected errors are discarded.
			if (first != null)
				throw first;
			return null;
		}
		// only the channels actually connected
		return new DispatchingByteChannels(Arrays.copyOf(bb, i), proxy);
	}

}
