package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Suspends a user's credentials on a transport configuration for a while after the HSM answered
 * a login with USER_INTERFACE_DISABLED. While suspended, logins and reconnects with them fail at
 * once with the same status instead of asking the HSM again.
 */
public class UserInterfaceDisabledHandler {

	/**
	 * How long a suspension lasts, in seconds.
	 */
	private static final int suspensionSeconds =
			PrimusJceConfiguration.getIntegerProperty("UserInterfaceDisabledHandler.suspensionSeconds", 60);

	/**
	 * Keyed by transport configuration and user.
	 */
	private static final ConcurrentMap<List<Object>, Suspension> suspensions = new ConcurrentHashMap<>();

	private static final class Suspension {
		final SpiException cause;
		final long untilNanos;

		Suspension(final SpiException cause, final long untilNanos) {
			this.cause = cause;
			this.untilNanos = untilNanos;
		}

		long remainingNanos() {
			return untilNanos - System.nanoTime();
		}
	}

	private UserInterfaceDisabledHandler() {
	}

	private static List<Object> key(final Transport transport, final String user) {
		return Arrays.asList(transport.getTransportConfiguration(), user);
	}

	/**
	 * Records the suspension of these credentials on this transport's configuration.
	 */
	public static void handle(final SpiException e, final Transport transport, final Credentials credentials) {
		if (transport == null || credentials == null) {
			return;
		}
		Loggers.WARN_LOG.log("user interface disabled: suspending user", credentials.getUser(), "for", suspensionSeconds, "seconds");
		suspensions.put(key(transport, credentials.getUser()),
				new Suspension(e, System.nanoTime() + TimeUnit.SECONDS.toNanos(suspensionSeconds)));
	}

	/**
	 * Throws an SpiException with status USER_INTERFACE_DISABLED while these credentials are
	 * suspended on this transport.
	 */
	public static void check(final Transport transport, final Credentials credentials) {
		if (transport == null || credentials == null) {
			return;
		}
		final List<Object> key = key(transport, credentials.getUser());
		final Suspension suspension = suspensions.get(key);
		if (suspension == null) {
			return;
		}
		final long remaining = suspension.remainingNanos();
		if (remaining <= 0) {
			suspensions.remove(key, suspension);
			return;
		}
		throw new SpiException("user interface disabled: credentials suspended for another "
				+ (TimeUnit.NANOSECONDS.toSeconds(remaining) + 1) + " s", suspension.cause, StatusIds.USER_INTERFACE_DISABLED);
	}

	/**
	 * Checks the credentials cached for this transport, which a reconnect logs in with.
	 */
	public static void check(final Transport transport) {
		check(transport, ChannelAuth.getCredentialsFor(transport));
	}

	/**
	 * True while any user is suspended on this transport's configuration.
	 */
	public static boolean hasSuspension(final Transport transport) {
		if (transport == null) {
			return false;
		}
		final Object configuration = transport.getTransportConfiguration();
		for (final Map.Entry<List<Object>, Suspension> entry : suspensions.entrySet()) {
			if (entry.getValue().remainingNanos() <= 0) {
				suspensions.remove(entry.getKey(), entry.getValue());
			}
			else if (java.util.Objects.equals(entry.getKey().get(0), configuration)) {
				return true;
			}
		}
		return false;
	}
}
