/*
 * Hands out one transport per transport configuration through the transport manager, building the
 * concrete kind on first demand. The configuration's type decides the implementation. For a plain
 * cluster configuration, the static parallel flag chooses between the parallel and the sequential
 * cluster implementation. The no-argument and unchecked lookups first resolve the current
 * configuration and then use the same look-up-or-create loop.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.conf.ClusterConfiguration;
import com.solrefen.primus.jce.conf.PrioClusterConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared transport.
 */
public abstract class SharedTransport extends Transport {
	/**
	 * The private constructor stops instances from being created outside this class, so the class
	 * is used only through its static methods.
	 */
	private SharedTransport() {
	}

	/**
	 * Null counts as false, and the flag is read on each creation, so changing it affects only
	 * transports created afterwards.
	 */
	public static final AtomicReference<Boolean> haveParallelClusterTransports = new AtomicReference<Boolean>();

	/**
	 * Consult the transport manager for a transport on the given configuration, creating one if it's not there.
	 */
	public static Transport getSharedTransport(TransportConfiguration transportConfiguration) {
		// The manager is re-read after each put, so the caller gets whatever the manager holds at
		// that point, not necessarily the instance just built; the loop ends only once the lookup
		// yields non-null.
		for (;;) {
			Transport t = TransportManager.getTransport(transportConfiguration);
			if (t != null) {
				return t;
			}
			TransportManager.putTransport(transportConfiguration, createTransport(transportConfiguration));
		}
	}

	private static Transport createTransport(TransportConfiguration transportConfiguration) {
		final Boolean b = haveParallelClusterTransports.get();
		final boolean parallel = b == null ? false : b.booleanValue();
		// A priority cluster configuration is tested first, so one that is also a cluster
		// configuration gets the priority implementation; any other configuration falls through to
		// the plain implementation.
		if (transportConfiguration instanceof PrioClusterConfiguration) {
			return new PrioClusterTransportImpl((PrioClusterConfiguration) transportConfiguration);
		} else if (transportConfiguration instanceof ClusterConfiguration) {
			ClusterConfiguration clusterConfiguration = (ClusterConfiguration) transportConfiguration;
			return parallel ? new ParallelClusterTransportImpl(clusterConfiguration)
					: new ClusterTransportImpl(clusterConfiguration);
		} else {
			return new TransportImpl(transportConfiguration);
		}
	}

	/**
	 * Get the shared transport for the current transport configuration.
	 */
	public static Transport getSharedTransport() {
		return getSharedTransport(TransportConfiguration.getCurrentTransportConfiguration());
	}

	public static Transport getSharedTransportUnchecked() {
		TransportConfiguration transportConfiguration = TransportConfiguration
				.getCurrentTransportConfigurationUnchecked();
		// With no current configuration this returns null instead of creating anything.
		if (transportConfiguration == null) {
			return null;
		} else {
			return getSharedTransport(transportConfiguration);
		}
	}
}
