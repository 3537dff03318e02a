/*
 * Connects through a prioritized list of clusters, tried strictly in list order. Each cluster goes
 * through ClusterTransportImpl.doconnect0, which tries that cluster's own members. The first
 * channel obtained is returned. If every cluster fails, the first failure is thrown with the later
 * ones suppressed.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.conf.ClusterConfiguration;
import com.solrefen.primus.jce.conf.PrioClusterConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.AddSuppressed;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * Prio Cluster Transport Implementation class
 */
public class PrioClusterTransportImpl extends TransportImpl {

	public PrioClusterTransportImpl(PrioClusterConfiguration prioClusterConfiguration) {
		super(prioClusterConfiguration);
	}

	@Override
	protected ByteChannel doconnect(TransportConfiguration transportConfiguration /* a PrioClusterTransportConfiguration */)
			throws IOException {
		assert transportConfiguration != null;
		assert transportConfiguration instanceof PrioClusterConfiguration;
		PrioClusterConfiguration prioClusterConfiguration = (PrioClusterConfiguration) transportConfiguration;
		TransportConfiguration[] tcss /* super cluster's clusterTransportConfigurations */ = prioClusterConfiguration.getAll();
		assert tcss != null;
		IOException first = null;
		while (tcss.length != 0) {
			try {
				final TransportConfiguration[][] rtcss = { tcss };
				TransportConfiguration tcs /* clusterConfiguration */ = pick(tcss/* super cluster configurations */, rtcss);
				tcss = rtcss[0];
				if (tcs /* a ClusterConfiguration */ == null)
					break;
				assert tcs /* a ClusterConfiguration */ instanceof ClusterConfiguration;
				// Passes this as the proxy for member connects and null as the control, so the
				// static pick strategies are used instead of any overridable hooks.
				ByteChannel byteChannel = ClusterTransportImpl.doconnect0(tcs /* a ClusterConfiguration */, this, null);
				return byteChannel;
			} catch (IOException | TransportException e) {
				if (first == null)
					first = e instanceof IOException ? (IOException) e : new IOException(e);
				else
					AddSuppressed.addSuppressed(first, e);
			}
		}
		if (first != null)
			throw first;
		return null;
	}

	/**
	 * Always takes index 0, so the remaining list drops its head and the next cluster in priority
	 * order comes up.
	 */
	protected TransportConfiguration pick(TransportConfiguration[] clusterConfigurations, TransportConfiguration[][] rest) {
		return ClusterTransportImpl.pick(0, clusterConfigurations, rest);
	}
}
