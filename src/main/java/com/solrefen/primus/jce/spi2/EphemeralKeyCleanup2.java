/*
 * Decides whether an ephemeral key alias is old enough to delete, then deletes it on the calling
 * thread or through a bounded queue served by a single daemon worker. Age comes from the time mark
 * inside the alias and is compared with the configured cleanout age, which a thread can override
 * through a thread-local, as it can the choice of synchronous deletion. Besides draining the
 * queue, the worker periodically enumerates the aliases of every transport configuration
 * registered through registerForCleanup, on an interval that lengthens when enumeration is slow.
 * Deletion failures are ignored throughout.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.Ephemeral;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EphemeralKeyCleanup2 {
	private static final Statistics stats = Statistics.get(EphemeralKeyCleanup2.class);
	private static final boolean ephemeralKeyCleanupSuppressWorkerThread = PrimusJceConfiguration
			.getBooleanProperty("ephemeralKeyCleanupSuppressWorkerThread", false);
	private static final int defaultQueueSize = 2048;
	/**
	 * INSTANCE must stay below the fields above: static fields initialise in textual order, its
	 * constructor reads ephemeralKeyCleanupSuppressWorkerThread, and the worker it starts uses
	 * stats.
	 */
	private static final EphemeralKeyCleanup2 INSTANCE = new EphemeralKeyCleanup2();

	/**
	 * Per-thread overrides; null means the configured value applies.
	 */
	private final ThreadLocal<Long> overwritingCleanOutAgeMillis = new ThreadLocal<>();
	private final ThreadLocal<Boolean> overwritingSynchronous = new ThreadLocal<>();
	private final long ephemeralKeysCleanOutAgeMillis;
	private final boolean ephemeralKeyCleanupSynchronous;
	private final boolean ephemeralKeyCleanupNonTimemarked;
	private final long keyStoreCleanupIntervalMillis;
	private final long keyStoreCleanupTimeoutMillis;
	private final boolean keyStoreCleanupIntervalRelative;
	private final int minimalKeyStoreCleanupIntervalToKeyStoreEnumerationRatio;
	private final int queueSize;
	private final BlockingQueue<CleanupEntry> queue;
	private final Thread worker;
	/**
	 * Used as a concurrent set of configurations for the periodic keystore cleanup; the Boolean
	 * value carries no meaning.
	 */
	private final ConcurrentMap<TransportConfiguration, Boolean> registered = new ConcurrentHashMap<>();

	/**
	 * Query the configured cleanout age.
	 *
	 * @return cleanout age configured
	 */
	public static long getCleanOutAge() {
		// Returns the configured value, ignoring any thread-local override set by the calling
		// thread.
		return INSTANCE.ephemeralKeysCleanOutAgeMillis;
	}

	private EphemeralKeyCleanup2() {
		this.queueSize = PrimusJceConfiguration.getIntegerProperty("EphemeralKeyCleanup.queueSize", defaultQueueSize);
		// Bounded, so put blocks callers once queueSize entries (2048 by default) are waiting,
		// until the worker takes one.
		this.queue = new LinkedBlockingQueue<>(queueSize);
		this.ephemeralKeysCleanOutAgeMillis = TimeUnit.DAYS.toMillis(PrimusJceConfiguration
				.getIntegerProperty("ephemeralKeysCleanOutAgeDays", 1));
		this.ephemeralKeyCleanupSynchronous = PrimusJceConfiguration
				.getBooleanProperty("ephemeralKeyCleanupSynchronous", false);
		this.ephemeralKeyCleanupNonTimemarked = PrimusJceConfiguration
				.getBooleanProperty("ephemeralKeyCleanupNonTimemarked", false);
		this.keyStoreCleanupIntervalMillis = TimeUnit.MINUTES.toMillis(PrimusJceConfiguration
				.getIntegerProperty("keyStoreCleanupIntervalMinutes", 10));
		this.keyStoreCleanupTimeoutMillis = TimeUnit.SECONDS.toMillis(PrimusJceConfiguration
				.getIntegerProperty("keyStoreCleanupTimeoutSeconds", 120));
		this.keyStoreCleanupIntervalRelative = PrimusJceConfiguration
				.getBooleanProperty("keyStoreCleanupIntervalRelative", true);
		this.minimalKeyStoreCleanupIntervalToKeyStoreEnumerationRatio = PrimusJceConfiguration
				.getIntegerProperty("minimalKeyStoreCleanupIntervalToKeyStoreEnumerationRatio", 20);
		// Without a worker, attemptCleanup always deletes on the calling thread.
		if (ephemeralKeyCleanupSuppressWorkerThread) {
			this.worker = null;
		} else {
			String workerThreadName = "cleanup worker";
			// Started last, after every final field has been assigned; Thread.start makes those
			// writes visible to the worker thread.
			this.worker = new Thread(new Worker(), workerThreadName);
			this.worker.setDaemon(true);
			this.worker.start();
		}
	}

	/**
	 * Overwrite the cleanout age configuration for the current thread.
	 *
	 * @param cleanOutAgeMillis age in milliseconds, pass {@code null} to remove the
	 *                          thread-local change
	 * @return prior thread-local state
	 */
	public static Long setCleanOutAgeMillis(Long cleanOutAgeMillis) {
		Long old = INSTANCE.overwritingCleanOutAgeMillis.get();
		INSTANCE.overwritingCleanOutAgeMillis.set(cleanOutAgeMillis);
		// Returning the previous value lets a caller restore it afterwards by passing it back in.
		return old;
	}

	/**
	 * Overwrite the synchronous configuration for the current thread.
	 *
	 * @param doSynchronous configured behaviour if {@code null}, overwrite with value otherwise
	 * @return prior thread-local state
	 */
	public static Boolean setSynchronous(Boolean doSynchronous) {
		Boolean old = INSTANCE.overwritingSynchronous.get();
		INSTANCE.overwritingSynchronous.set(doSynchronous);
		return old;
	}

	public static void considerCleanup(String alias, KeyStoreProt keyStoreProt) {
		INSTANCE.considerCleanupInternal(alias, keyStoreProt);
	}

	public static void considerCleanup(String alias, KeyStoreProt keyStoreProt, long cleanOutAgeMillis) {
		INSTANCE.considerCleanupInternal(alias, keyStoreProt, cleanOutAgeMillis);
	}

	public static void considerCleanup(String alias, PrimusKeyStoreSpi keyStoreSpi) {
		INSTANCE.considerCleanupInternal(alias, keyStoreSpi);
	}

	public static void considerCleanup(String alias, PrimusKeyStoreSpi keyStoreSpi, long cleanOutAgeMillis) {
		INSTANCE.considerCleanupInternal(alias, keyStoreSpi, cleanOutAgeMillis);
	}

	private void considerCleanupInternal(String alias, Object keyStoreThing) {
		Long overwriting = overwritingCleanOutAgeMillis.get();
		long cleanOutAgeMillis = overwriting == null ? ephemeralKeysCleanOutAgeMillis : overwriting;
		considerCleanupInternal(alias, keyStoreThing, cleanOutAgeMillis);
	}

	private void considerCleanupInternal(String alias, Object keyStoreThing, long cleanOutAgeMillis) {
		stats.event("considerEphemeralKeyCleanup");
		// Null or non-ephemeral aliases are ignored entirely.
		if (alias != null && Ephemeral.isEphemeralKeyLabel(alias)) {
			if (Ephemeral.isEphemeralKeyLabelWithTimeMark(alias)) {
				long ephemeralKeyTimeMarkAgeMillis;
				try {
					ephemeralKeyTimeMarkAgeMillis = Ephemeral.getEphemeralKeyTimeMarkAgeMillis(alias);
				} catch (NumberFormatException e) {
					// unparsable time mark: the key is left in place
					Loggers.WARN_LOG.log("uncool ephemeral seen:", alias, e);
					// -1 makes the age comparison below fail for any cleanout age of 0 or more.
					ephemeralKeyTimeMarkAgeMillis = -1L;
				}
				// Example: with the default age of 86,400,000 ms, a mark 90,000,000 ms old is
				// cleaned up and one 3,600,000 ms old is only logged; with age 0, as passed for
				// collected keys, any mark aged 0 or more qualifies.
				if (ephemeralKeyTimeMarkAgeMillis >= cleanOutAgeMillis) {
					attemptCleanup(alias, keyStoreThing);
				} else {
					Loggers.EPH_LOG.log(alias, "is not old enough");
				}
			} else if (ephemeralKeyCleanupNonTimemarked) {
				// Aliases without a time mark have no age, so they are cleaned only when
				// ephemeralKeyCleanupNonTimemarked is set.
				attemptCleanup(alias, keyStoreThing);
			}
		}
	}

	private void attemptCleanup(String alias, Object keyStoreThing) {
		stats.event("attemptEphemeralKeyCleanup");
		Loggers.CLNUP_LOG.log("attempt ephemeral key cleanup on ", alias);
		Boolean overwriting = overwritingSynchronous.get();
		boolean enforceSynchronous = overwriting == null ? ephemeralKeyCleanupSynchronous : overwriting;
		// Deletes inline when forced, when there is no worker or it has died, or when already on
		// the worker: the worker is the queue's only consumer, so a put from it onto a full queue
		// would block forever.
		if (enforceSynchronous || worker == null || !worker.isAlive() || Thread.currentThread() == worker) {
			attemptCleanupInternal(alias, keyStoreThing);
		} else {
			try {
				queue.put(new CleanupEntry(alias, keyStoreThing));
			} catch (InterruptedException e) {
				// Interrupted while waiting for queue space; the entry is not queued and the
				// interrupt surfaces as a provider exception.
				throw new PrimusProviderException(e);
			}
		}
	}

	private class Worker implements Runnable {

		@Override
		public void run() {
			try {
				// Local copy because the interval may be raised below, while the field keeps the
				// configured value.
				long keyStoreCleanupInterval = keyStoreCleanupIntervalMillis;
				// poll the queue four times per cleanup interval
				long pollInterval = keyStoreCleanupInterval / 4L;
				// first keystore cleanup is delayed by a random amount
				long lastKeyStoreCleanup = System.currentTimeMillis();
				// Scatter lies in [0, interval). lastKeyStoreCleanup is moved into the future, so
				// the first keystore cleanup comes after interval plus scatter: with 600,000 ms
				// and a scatter of 240,000 ms, about 840,000 ms after start.
				long scatter = (long) (keyStoreCleanupInterval * new SecureRandom().nextDouble());
				lastKeyStoreCleanup += scatter;
				Loggers.CLNUP_LOG.log("cleanup worker: cleanups every " + keyStoreCleanupInterval + "ms, first delayed by " + scatter + "ms");
				// The shorter timeout is enabled only for a positive value; the default of 120 s
				// is passed as 120,000,000,000 ns.
				ChapLogin.setShorterAsyncCallTimeoutNanos(keyStoreCleanupTimeoutMillis > 0L, TimeUnit.MILLISECONDS.toNanos(keyStoreCleanupTimeoutMillis));
				while (true) {
					// Returns as soon as an entry arrives, or null after pollInterval (150,000 ms
					// with the default 10 minutes). pollInterval keeps the value derived from the
					// starting interval even after the interval grows.
					CleanupEntry en = queue.poll(pollInterval, TimeUnit.MILLISECONDS);
					if (en != null) {
						attemptCleanupInternal(en.alias, en.keyStoreThing);
					}
					long now = System.currentTimeMillis();
					// Checked after every wake-up, whether or not an entry was processed.
					if (now - lastKeyStoreCleanup >= keyStoreCleanupInterval) {
						lastKeyStoreCleanup = now;
						attemptKeyStoreCleanup();
						long cleanupEnd = System.currentTimeMillis();
						// Relative mode counts the next interval from the end of this cleanup,
						// absolute mode from its start.
						if (keyStoreCleanupIntervalRelative) {
							lastKeyStoreCleanup = cleanupEnd;
						}
						long took = cleanupEnd - now;
						// Keeps enumeration to roughly one part in ratio of the time: with ratio
						// 20, a pass taking 45,000 ms gives 900,000 ms, which replaces a 600,000
						// ms interval. The interval is only ever raised, never lowered back.
						long min = minimalKeyStoreCleanupIntervalToKeyStoreEnumerationRatio * took;
						if (min > keyStoreCleanupInterval) {
							Loggers.CLNUP_LOG.log("cleanup worker: adjusting cleanup interval from " + keyStoreCleanupInterval + "ms to " + min + "ms");
							keyStoreCleanupInterval = min;
						}
					}
				}
			} catch (InterruptedException e) {
				// worker ends silently when interrupted
			}
		}
	}

	private void attemptCleanupInternal(String alias, Object keyStoreThing) {
		// A holder of any other type is ignored without a log entry.
		if (keyStoreThing instanceof KeyStoreProt) {
			deleteIgnore(alias, (KeyStoreProt) keyStoreThing);
		} else if (keyStoreThing instanceof PrimusKeyStoreSpi) {
			deleteIgnore(alias, (PrimusKeyStoreSpi) keyStoreThing);
		}
	}

	private void deleteIgnore(String alias, KeyStoreProt keyStoreProt) {
		try {
			// Deletes without a password or transport; key-store and runtime failures are
			// discarded, so the entry simply stays in place.
			keyStoreProt.deleteEntry(alias, null, null);
		} catch (KeyStoreException | RuntimeException e) {
			// ignore
		}
	}

	private void deleteIgnore(String alias, PrimusKeyStoreSpi keyStoreSpi) {
		try {
			keyStoreSpi.deleteEntry(alias, null, null);
		} catch (KeyStoreException | RuntimeException e) {
			// ignore
		}
	}

	/**
	 * Queued work item; keyStoreThing is a KeyStoreProt or PrimusKeyStoreSpi, told apart again by
	 * type in attemptCleanupInternal.
	 */
	private static class CleanupEntry {
		final String alias;
		final Object keyStoreThing;

		CleanupEntry(String alias, Object keyStoreThing) {
			this.alias = alias;
			this.keyStoreThing = keyStoreThing;
		}
	}

	/**
	 * Registers a transport configuration for periodic keystore cleanup.
	 *
	 * @param transportConfiguration this transport configuration is a good target
	 */
	public static void registerForCleanup(TransportConfiguration transportConfiguration) {
		// Null configurations are ignored.
		if (transportConfiguration != null) {
			INSTANCE.registerForCleanupInternal(transportConfiguration);
		}
	}

	private void registerForCleanupInternal(TransportConfiguration transportConfiguration) {
		// putIfAbsent makes repeat registrations of an equal configuration no-ops, logged only the
		// first time.
		Boolean oldRegistration = registered.putIfAbsent(transportConfiguration, Boolean.TRUE);
		if (oldRegistration == null) {
			Loggers.CLNUP_LOG.log("registered", transportConfiguration);
		}
	}

	private void attemptKeyStoreCleanup() {
		// Iterates a weakly consistent view of the concurrent map, so configurations registered
		// during the pass may or may not be visited.
		for (TransportConfiguration transportConfiguration : registered.keySet()) {
			stats.event("attemptKeyStoreCleanup");
			Loggers.CLNUP_LOG.log("attempt keystore cleanup on", transportConfiguration);
			try {
				enumerateAliasesWithSideEffects(transportConfiguration);
			} catch (RuntimeException e) {
				stats.event("attemptKeyStoreCleanupFails");
			}
		}
	}

	/**
	 * Enumerates the aliases of the keystore; the enumeration may trigger cleanups as a side effect.
	 *
	 * @param transportConfiguration for this server
	 */
	public static void enumerateAliasesWithSideEffects(TransportConfiguration transportConfiguration) {
		// A null configuration selects the default shared transport.
		Transport transport = transportConfiguration == null ? SharedTransport.getSharedTransport() : SharedTransport.getSharedTransport(transportConfiguration);
		// Returns quietly for an unauthenticated transport, so no enumeration is attempted on it.
		if (!transport.isAuthenticated()) {
			return;
		}
		// The alias enumeration is discarded; only its side effects are wanted.
		new PrimusKeyStoreSpi(transport).engineAliases();
	}
}
