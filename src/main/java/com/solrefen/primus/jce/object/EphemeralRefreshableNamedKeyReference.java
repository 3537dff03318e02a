/*
 * A key reference for an ephemeral key whose label is renamed once it grows old. It wraps an
 * EphemeralAgingNamedKeyReference, and each reference call compares the wrapped label's age
 * against a threshold. When the threshold is reached, refresh creates a new aging reference and
 * renames the key-store alias to it over a shared transport. Only after that rename does it swap
 * the wrapped reference. The transport configuration comes from the constructor, or from the
 * current one at refresh time when that is null.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi2.KeyStoreProt;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.security.KeyStoreException;
import java.util.concurrent.TimeUnit;

public class EphemeralRefreshableNamedKeyReference extends NamedKeyReferenceReference
                                                   implements EphemeralKeyReference,
                                                              RefreshableKeyReference,
                                                              NamedKeyReference {

	private static final long serialVersionUID = -600915637855621494L;


	//
	// This wraps an EphemeralAgingNamedKeyReference with refresh mechanics:
	//   an aged key is renamed to a fresh ephemeral label when referenced
	//

	private static final boolean refreshEphemerals =
			PrimusJceConfiguration.getBooleanProperty("refreshEphemerals", true);

	//
	// A negative value for refreshEphemeralsAfter requests half of the
	// clean out age as threshold.
	// We use the clean out age at key age check time.
	//
	private static final long refreshEphemeralsAfter =
		TimeUnit.SECONDS.toMillis(PrimusJceConfiguration.
			getIntegerProperty("refreshEphemeralsAfterSeconds", -1));

	/**
	 * Transient, so after deserialization it is null and refresh falls back to the current
	 * transport configuration.
	 */
	private final transient TransportConfiguration transportConfiguration;


	public EphemeralRefreshableNamedKeyReference() {
		// The cast selects the TransportConfiguration constructor instead of the Object... one.
		this((TransportConfiguration) null); // use the current transport configuration
	}


	public EphemeralRefreshableNamedKeyReference(final TransportConfiguration transportConfiguration) {
		super(new EphemeralAgingNamedKeyReference());
		this.transportConfiguration = transportConfiguration;
	}

	public EphemeralRefreshableNamedKeyReference(final Object... transport) {
		this(findTransportConfiguration(transport)); // search the given transport, find the TransportConfiguration
	}


	/**
	 * Follows each argument in turn, from RequestBroker to its transport and from Transport to its
	 * configuration, and returns the first TransportConfiguration reached. Anything else,
	 * including a null link, ends that argument's chain; null is returned if no argument yields
	 * one.
	 */
	private static TransportConfiguration findTransportConfiguration(final Object... objects) {
		for (Object o : objects) {
			while (true) {
				if (o instanceof TransportConfiguration) {
					return (TransportConfiguration) o;
				} else if (o instanceof Transport) {
					o = ((Transport) o).getTransportConfiguration();
				} else if (o instanceof RequestBroker) {
					o = ((RequestBroker) o).getTransport();
				} else {
					break;
				}
			}
		}
		return null;
	}


	@Override
	public void reference() {

		if (refreshEphemerals) {

			final EphemeralAgingNamedKeyReference ref = (EphemeralAgingNamedKeyReference) get();

			final long age = ref.age();

			// With the default of -1 seconds the configured value is -1000 ms, so the threshold
			// becomes half the clean-out age as read now. For example, a clean-out age of
			// 3,600,000 ms gives 1,800,000 ms.
			final long after = (refreshEphemeralsAfter >= 0)
				? refreshEphemeralsAfter
				: ref.lifetime() / 2;

			if (age >= after) {
				try {
					// Failures are swallowed so referencing never fails; the old label stays
					// wrapped because set is not reached.
					refresh();
				} catch (final RuntimeException e) {
					// ignored here
				}
			}

		}

	}


	@Override
	public synchronized void refresh() {
		try {
			refreshInternal();
		} catch (final KeyStoreException e) {
			throw new PrimusProviderException(e);
		}
	}


	private void refreshInternal() throws KeyStoreException {
		final EphemeralAgingNamedKeyReference ref = (EphemeralAgingNamedKeyReference) get();

		final EphemeralAgingNamedKeyReference ref2 = new EphemeralAgingNamedKeyReference();

		TransportConfiguration transportConfiguration = this.transportConfiguration;
		if (transportConfiguration == null) {
			transportConfiguration = TransportConfiguration.getCurrentTransportConfiguration();
		}

		final KeyStoreProt ksp = new KeyStoreProt(SharedTransport.getSharedTransport(transportConfiguration));

		// The rename runs before set, so a failing rename leaves this object pointing at the old
		// name.
		ksp.renameAlias(ref, ref2);

		set(ref2);
	}

}
