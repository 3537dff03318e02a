package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.handshake.Goodbye;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportException;

import java.nio.channels.ByteChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caches login credentials per transport configuration.
 */
public class ChannelAuth {

	private static final Statistics stats = Statistics.get(ChannelAuth.class);
	
	/**
	 * Whether to suppress the sending of goodbyes.
	 */
	public static final boolean suppressGoodbye =
		PrimusJceConfiguration.getBooleanProperty("suppressGoodbye", false);
	
	/**
	 * A per-thread flag. Null or FALSE allows re-authentication; only TRUE blocks it.
	 */
	private static final ThreadLocal<Boolean> dontReauthenticateChannel = new ThreadLocal<Boolean>();
	
	/**
	 * Returns the previous value so the caller can restore it afterwards, for example in a finally
	 * block.
	 */
	public static Boolean dontReauthenticate(Boolean dontReauthenticate) {
		Boolean old = ChannelAuth.dontReauthenticateChannel.get();
		ChannelAuth.dontReauthenticateChannel.set(dontReauthenticate);
		return old;
	}
	
	private static final ChannelAuth INSTANCE = new ChannelAuth();
	
	private final ConcurrentMap<TransportConfiguration,Credentials> credentials =
			new ConcurrentHashMap<TransportConfiguration,Credentials>();

	private ChannelAuth() {}

	public static void put(final TransportConfiguration transportConfigurationTranslated, final Credentials credentials) {
		if(transportConfigurationTranslated != null) {
			stats.event("channelauth-put");
			// Stores a copy with its own password array, so clearing the caller's object does not
			// clear the cache. Null credentials fail here, because ConcurrentHashMap rejects null
			// values.
			ChannelAuth.INSTANCE.credentials.put(transportConfigurationTranslated, Credentials.clone(credentials));
		}
	}

	public static void remove(final TransportConfiguration transportConfigurationTranslated) {
		if(transportConfigurationTranslated != null) {
			stats.event("channelauth-remove");
			ChannelAuth.INSTANCE.credentials.remove(transportConfigurationTranslated);
		}
	}
	
	/**
	 * Authenticates cached credentials against supplied credentials.
	 * See {@link #hasCredentials(Transport)}.
	 */
	public static boolean checkCredentials(final TransportConfiguration transportConfigurationTranslated, final Credentials credentials) {
		if(transportConfigurationTranslated != null && credentials != null) {
			stats.event("channelauth-checkCredentials");
			// Equality compares the user and both passwords. This may invoke login callbacks. A
			// missing cache entry gives false.
			return credentials.equals(ChannelAuth.INSTANCE.credentials.get(transportConfigurationTranslated));
		}
		return false;
	}
	
	public static boolean authenticateChannel(final Transport transport) {
		return authenticateChannel(null, transport);
	}
	
	/**
	 * Attempts to authenticate a channel using cached credentials.
	 * @param bc the ByteChannel to log in on, or null
	 * @return true if the channel is now authenticated
	 */
	public static boolean authenticateChannel(final ByteChannel bc, final Transport transport) {
		// Only phase 0 counts as success. Phases 1 to 3 return false without any login attempt.
		return authenticateChannelPhases(bc, transport) == 0;
	}
	
	/**
	 * Attempts to authenticate a channel using cached credentials if possible.
	 * @param bc the ByteChannel to log in on, or null
	 * @return 0 if the channel is now authenticated, 1 if a null transport is supplied, 2 if there are no cached credentials, 3 if thread requests authentication not be attempted
	 */
	private static int authenticateChannelPhases(final ByteChannel bc, final Transport transport) {
		// All of these checks run before any login. Missing credentials (2) are reported ahead of
		// the thread flag (3).
		if(transport == null) {
			return 1;
		}
		final TransportConfiguration transportConfigurationTranslated = transport.getTransportConfiguration();
		final Credentials c = ChannelAuth.INSTANCE.credentials.get(transportConfigurationTranslated);
		if(c == null) {
			return 2;
		}
		final Boolean dr = ChannelAuth.dontReauthenticateChannel.get();
		if(dr != null && dr.booleanValue()) {
			return 3;
		}
		if(ChapLogin.suspendCredentialsOnUserInterfaceDisabled) {
			UserInterfaceDisabledHandler.check(transport, c);
		}
		stats.event("channelauth-authenticateChannel");
		ChapLogin.login(bc, transport, c);
		// PrimusLogin.lazylogin runs only after a successful ChapLogin.login, and only when use()
		// returns 0. Host, port and user come from the transport configuration.
		if(c instanceof LazyCredentials) {
			if(((LazyCredentials) c).use() == 0L) {
				PrimusLogin.lazylogin(transportConfigurationTranslated.getHost(), transportConfigurationTranslated.getPort(), transportConfigurationTranslated.getUser());
			}
		}
		return 0;
	}
	
	/**
	 * Returns the cached credentials stored for this transport.
	 * @return credentials or null
	 */
	public static Credentials getCredentialsFor(Transport transport) {
		return transport == null ? null : INSTANCE.credentials.get(transport.getTransportConfiguration());
	}
	
	/**
	 * Returns true if there are cached credentials stored for this transport.
	 * @see #checkCredentials
	 */
	public static boolean hasCredentials(Transport transport) {
		return getCredentialsFor(transport) != null;
	}
	
	public static void authenticateChannel(final TransportConfiguration transportConfigurationTranslated) {
		if(transportConfigurationTranslated != null) {
			ChannelAuth.authenticateChannel(SharedTransport.getSharedTransport(transportConfigurationTranslated));
		}
	}
	
	public static void authenticateChannel() {
		// When there is no current configuration, nothing is done.
		ChannelAuth.authenticateChannel(TransportConfiguration.getCurrentTransportConfigurationUnchecked());
	}
	
	public static void deauthenticateChannel(final Transport transport) {
		if(transport != null) {
			stats.event("channelauth-deauthenticateChannel");
			// Goodbye failures are only logged. The transport is closed whether or not the
			// exchange succeeded.
			if(!ChannelAuth.suppressGoodbye) {
				try {
					Goodbye goodbye = new Goodbye();
					transport.send(goodbye);
					transport.<Goodbye>receive(Goodbye.PROTOTYPE, true);
				}
				catch(final TransportException e) {
					Loggers.WARN_LOG.log("deauthenticateChannel:", e);
				}
			}
			transport.close();
		}
	}
	
	public static void deauthenticateChannel(final TransportConfiguration transportConfigurationTranslated) {
		if(transportConfigurationTranslated != null) {
			ChannelAuth.deauthenticateChannel(SharedTransport.getSharedTransport(transportConfigurationTranslated));
		}
	}
	
	public static void deauthenticateChannel() {
		ChannelAuth.deauthenticateChannel(TransportConfiguration.getCurrentTransportConfigurationUnchecked());
	}
}
