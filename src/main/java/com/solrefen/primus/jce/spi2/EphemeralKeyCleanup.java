/*
 * Ties cleanup of ephemeral keys to session hooks: registering a key adds a hook for its transport
 * configuration, then every hook queued for that configuration is drained and put back, minus the
 * ones no longer needed. Each hook holds its key only weakly, together with copies of its label
 * and password, so the key object can be collected while the hook still knows which entry it
 * belongs to. When a hook runs and its key is still alive and ephemeral, it deletes the keystore
 * entry, optionally over a shared transport named by an annotation given earlier through take.
 * Hooks whose key was collected are instead handed to EphemeralKeyCleanup2 with a cleanout age of
 * zero.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusCommunicationException;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.SessionHooks;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.KeyStoreException;
import java.util.EmptyStackException;
import java.util.Stack;

public class EphemeralKeyCleanup {
	private static final Statistics stats = Statistics.get(EphemeralKeyCleanup.class);
	/**
	 * The flags are read once, when the class is initialised, so later changes to these properties
	 * have no effect.
	 */
	private static final boolean removeDeadKeysImmediately = PrimusJceConfiguration
			.getBooleanProperty("EphemeralKeyCleanup.removeDeadKeysImmediately", true);
	private static final boolean suppressEphemeralKeyCleanupHooks = PrimusJceConfiguration
			.getBooleanProperty("suppressEphemeralKeyCleanupHooks", false);
	private static final boolean warnOnEphemeralKeyCleanupExceptions = PrimusJceConfiguration
			.getBooleanProperty("warnOnEphemeralKeyCleanupExceptions", false);
	private static final EphemeralKeyCleanup INSTANCE = new EphemeralKeyCleanup();

	public static void registerEphemeralKeyCleanupHook(TransportConfiguration transportConfiguration, KeyObject key, PrimusKeyStoreSpi keystore) {
		INSTANCE.registerEphemeralKeyCleanupHookInternal(transportConfiguration, key, keystore);
	}

	private EphemeralKeyCleanup() {
	}

	private void registerEphemeralKeyCleanupHookInternal(TransportConfiguration transportConfiguration, KeyObject key, PrimusKeyStoreSpi keystore) {
		stats.event("registerEphemeralKeyCleanupHook");
		Loggers.EPH_LOG.log("registerEphemeralKeyCleanupHook", "for", key);
		assert transportConfiguration != null;
		SessionHooks.INSTANCE.registerHook(transportConfiguration, new EphemeralKeyCleanupHook(key, keystore));
		// Pruning runs right after each registration and so also looks at the hook just added.
		cleanCleanupHooks(transportConfiguration);
	}

	private static void cleanCleanupHooks(TransportConfiguration transportConfiguration) {
		// Kept hooks are parked on a local stack while the queue is drained, so poll cannot hand
		// back a hook that was just kept; they are registered again only after poll yields null.
		Stack<Runnable> st = new Stack<>();
		int n = 0;
		Runnable r;
		while ((r = SessionHooks.INSTANCE.poll(transportConfiguration)) != null) {
			++n;
			boolean keep;
			if (!(r instanceof EphemeralKeyCleanupHook)) {
				keep = true;
			} else {
				EphemeralKeyCleanupHook eh = (EphemeralKeyCleanupHook) r;
				if (!eh.isAlive()) {
					Loggers.EPH_LOG.log(eh, "is dead");
					if (removeDeadKeysImmediately) {
						stats.event("discard-ephemeralKeyCleanupHook-deadKey");
						keep = false;
						// Age 0 makes any time-marked ephemeral label with a mark age of 0 or more
						// eligible, so the collected key's entry is deleted, or queued to the
						// worker, without waiting for the configured cleanout age.
						EphemeralKeyCleanup2.considerCleanup(eh.label, eh.keystore, 0L);
					} else {
						keep = true;
					}
				} else if (!eh.isEphemeral()) {
					stats.event("discard-ephemeralKeyCleanupHook");
					keep = false;
				} else {
					stats.event("keep-ephemeralKeyCleanupHook");
					keep = true;
				}
			}
			if (keep) {
				st.push(r);
			}
		}
		Loggers.EPH_LOG.log(n + " hook(s) processed");
		n = 0;
		try {
			// Popping re-registers hooks in the reverse of the order they were drained. The stack
			// holds no nulls, so the loop ends when pop throws EmptyStackException on the empty
			// stack, which is caught and ignored below.
			while ((r = st.pop()) != null) {
				++n;
				SessionHooks.INSTANCE.registerHook(transportConfiguration, r);
			}
			Loggers.EPH_LOG.log(n + "hooks pushed back");
		} catch (EmptyStackException e) {
		} catch (RuntimeException e) {
			// Any other runtime failure stops the loop, and hooks still on the stack are not
			// registered again.
			Loggers.WARN_LOG.log(Levels.notice, "hooks:", e);
		}
	}

	public interface HookAnnotationTaker {
		void take(Object annotation);
	}

	private static class EphemeralKeyCleanupHook implements Runnable, HookAnnotationTaker {
		/**
		 * Weak, so the hook does not keep the key object reachable; isAlive and isEphemeral return
		 * false once the key has been collected.
		 */
		private final Reference<KeyObject> key;
		private final PrimusKeyStoreSpi keystore;
		/**
		 * Copied at construction because the label is still needed after the key is gone, when
		 * cleanCleanupHooks passes it to considerCleanup.
		 */
		private final String label;
		private final byte[] password;

		/**
		 * Set through take; only a TransportConfiguration value has an effect, choosing the shared
		 * transport used for the deletion.
		 */
		private Object annotation = null;

		EphemeralKeyCleanupHook(KeyObject key, PrimusKeyStoreSpi keystore) {
			assert key != null;
			assert keystore != null;
			this.key = reference(key);
			this.keystore = keystore;
			this.label = KeyObject.decode(key.getLabel());
			this.password = safeclone(key.getPassword());
		}

		private static Reference<KeyObject> reference(KeyObject ko) {
			return new WeakReference<>(ko);
		}

		private static byte[] safeclone(byte[] in) {
			// Null stays null; otherwise an array copy, so later changes to the key's password
			// array do not reach the hook.
			return in == null ? in : in.clone();
		}

		@Override
		public String toString() {
			return "cleanup hook for " + this.label;
		}

		@Override
		public void run() {
			if (suppressEphemeralKeyCleanupHooks) {
				return;
			}
			try {
				stats.event("run-ephemeralKeyCleanupHook");
				// Deletes only while the key is still reachable and marked ephemeral; collected
				// keys are left to cleanCleanupHooks.
				if (isEphemeral()) {
					stats.event("ephemeralKeyCleanupHook-delete");
					Transport auxillaryTransport = null;
					// With any other annotation, or none, deleteEntry receives a null transport.
					if(annotation!=null && annotation instanceof TransportConfiguration){
						auxillaryTransport = SharedTransport.getSharedTransport((TransportConfiguration)annotation);
					}
					this.keystore.deleteEntry(label, password, auxillaryTransport);
				}
			} catch (PrimusCommunicationException e) {
				// communication failures are propagated to the caller
				throw e;
			} catch (KeyStoreException | RuntimeException e) {
				// Key-store and other runtime failures do not propagate out of run; they are
				// logged only when this flag is set.
				if (warnOnEphemeralKeyCleanupExceptions) {
					Loggers.WARN_LOG.log("ephemeral key cleanup run:", e);
				}
			}
		}

		boolean isAlive() {
			return this.key.get() != null;
		}

		boolean isEphemeral() {
			KeyObject key = this.key.get();
			return key != null && key.isEphemeral();
		}

		@Override
		public void take(Object annotation) {
			this.annotation = annotation;
		}
	}
}
