/*
 * Opens one connection to a cluster by trying its members until a connect succeeds. In doconnect0,
 * each round picks a member by weight, in configured order or at random. The round removes that
 * member and its weight from the remaining set, then connects through the proxy transport. When a
 * control object is passed, its overridable pick hooks are used; with a null control the static
 * variants run. Failures are gathered into the first IOException, which is thrown only if no
 * member connects.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.conf.ClusterConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.rand.LocalSecureRandom;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Arrays;

/**
 * Cluster Transport Implementation class
 */
public class ClusterTransportImpl extends TransportImpl {
	
	public ClusterTransportImpl(ClusterConfiguration clusterTransportConfiguration) {
		super(clusterTransportConfiguration);
	}

	@Override
	protected ByteChannel doconnect(TransportConfiguration transportConfiguration /* a ClusterTransportConfiguration */)
			throws IOException {
		return doconnect(transportConfiguration /* a ClusterTransportConfiguration */, this);
	}

	protected ByteChannel doconnect(TransportConfiguration transportConfiguration /* a ClusterTransportConfiguration */, TransportImpl proxy)
			throws IOException {
		return doconnect0(transportConfiguration, proxy, this);
	}

	/**
	 * Returns null without throwing when the cluster has no members or a picked entry is null. A
	 * TransportException is wrapped in an IOException, and later failures are added as suppressed
	 * to the first.
	 */
	protected static ByteChannel doconnect0(TransportConfiguration transportConfiguration /* a ClusterTransportConfiguration */, TransportImpl proxy, ClusterTransportImpl control)
			throws IOException {
		assert transportConfiguration != null;
		assert transportConfiguration instanceof ClusterConfiguration;
		ClusterConfiguration clusterConfiguration = (ClusterConfiguration) transportConfiguration;
		TransportConfiguration[] tcs = clusterConfiguration.getAll();
		assert tcs != null;
		Double[] ws = doubleToDouble(clusterConfiguration.getWeights());
		IOException first = null;
		while (tcs.length != 0) {
			try {
				// Single-element arrays act as out-parameters. The pick methods store the
				// remaining members and weights there, and these shrink the next round so no entry
				// is tried twice.
				final TransportConfiguration[][] rtcs = { tcs };
				final Double[][] wss = { ws };
				TransportConfiguration tc = ws != null ? control == null ? pickWeighted0(tcs, rtcs, ws, wss)
						: control.pickWeighted(tcs, rtcs, ws, wss)
						: clusterConfiguration.isInOrder() ? control == null ? pickOrdered0(tcs, rtcs)
								: control.pickOrdered(tcs, rtcs) : control == null ? pickRandom0(tcs, rtcs)
								: control.pickRandom(tcs, rtcs);
				tcs = rtcs[0];
				ws = wss[0];
				if (tc == null)
					break;
				ByteChannel byteChannel = proxy.doconnect(tc.getHost(), tc.getPort(), tc.getUser());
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
	
	protected TransportConfiguration pickOrdered(TransportConfiguration[] transportConfigurations, TransportConfiguration[][] rest) {
		return pickOrdered0(transportConfigurations, rest);
	}
	protected static TransportConfiguration pickOrdered0(TransportConfiguration[] transportConfigurations, TransportConfiguration[][] rest) {
		return pick(0, transportConfigurations, rest);
	}
	
	protected TransportConfiguration pickRandom(TransportConfiguration[] transportConfigurations, TransportConfiguration[][] rest) {
		return pickRandom0(transportConfigurations, rest);
	}
	protected static TransportConfiguration pickRandom0(TransportConfiguration[] transportConfigurations, TransportConfiguration[][] rest) {
		return pick(LocalSecureRandom.nextInt(transportConfigurations.length), transportConfigurations, rest);
	}

	protected TransportConfiguration pickWeighted(TransportConfiguration[] transportConfigurations, TransportConfiguration[][] rest, Double[] weights, Double[][] restweights) {
		return pickWeighted0(transportConfigurations, rest, weights, restweights);
	}
	/**
	 * A missing weight counts as 1 or 0, depending on ClusterConfiguration.noWeightIsOne. A random
	 * w from nextDouble(total) walks the weights, subtracting each one it is not below. Example:
	 * with weights {1, 3} and w = 2.5, entry 0 is passed (w becomes 1.5) and entry 1 is chosen. A
	 * total of zero or less, or a walk past the end, selects entry 0.
	 */
	protected static TransportConfiguration pickWeighted0(TransportConfiguration[] transportConfigurations, TransportConfiguration[][] rest, Double[] weights, Double[][] restweights) {
		if (transportConfigurations == null || weights == null)
			throw new IllegalArgumentException("null");
		if (transportConfigurations.length != weights.length)
			throw new IllegalArgumentException("unequal lengths");
		if (transportConfigurations.length == 0)
			throw new IllegalArgumentException("empty");
		double[] ws = new double[weights.length];
		double def = ClusterConfiguration.noWeightIsOne ? 1 : 0;
		for (int i = 0; i < ws.length; i++) {
			Double w = weights [i];
			ws[i] = w == null ? def : w;
		}
		double ws0 = 0;
		for (double w : ws)
			ws0 += w;
		int j;
		if (ws0 <= 0)
			j = 0;
		else {
			double w = LocalSecureRandom.nextDouble(ws0);
			double wsi;
			int i = 0;
			for (; i < ws.length && w >= (wsi = ws[i]); w -= wsi, i++)
				;
			if (i >= ws.length)
				j = 0;
			else
				j = i;
		}
		// Drops the same index from the weights so the remaining arrays stay aligned.
		pick(j, weights, restweights);
		return pick(j, transportConfigurations, rest);
	}
	
	/**
	 * Returns from[i]. When rest has a slot, it stores a copy of from without index i in rest[0]
	 * and leaves from itself unchanged. Example: {A, B, C} with i = 1 yields B and rest {A, C}. An
	 * out-of-range index throws IllegalArgumentException.
	 */
	protected static <T> T pick(int i, T[] from, T[][] rest) {
		if (from == null)
			throw new IllegalArgumentException("null");
		if (i < 0 || i >= from.length)
			throw new IllegalArgumentException("out of bounds");
		T t = from[i];
		if (rest != null && rest.length != 0) {
			@SuppressWarnings("unchecked")
			T[] r = (T[]) Arrays.copyOf(from, from.length - 1);
			System.arraycopy(from, i + 1, r, i, r.length - i);
			rest[0] = r;
		}
		return t;
	}

	/**
	 * Boxes the weights so the generic pick can drop entries from them. Null stays null, which
	 * selects the unweighted strategies.
	 */
	protected static Double[] doubleToDouble(double[] d) {
		if (d == null)
			return null;
		Double[] dd = new Double[d.length];
		for (int i = 0; i < dd.length; i++)
			dd[i] = d[i];
		return dd;
	}
}
