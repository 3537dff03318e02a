/*
 * Holds one client connection to a server as a ByteChannel and carries serialized requests and
 * responses over it. A connect opens the TCP channel, runs hello rounds (with extra proxy rounds
 * when the server asks for them), negotiates the protocol version and reauthenticates, then
 * publishes the channel in `chan` and wakes receivers blocked in waitForChannel. A channel built
 * ahead of time by rollover waits in `rolloverchan` and is taken over on the next connect or, with
 * floating rollover, chosen per send by dispatchInner. useCount keeps an operation count on
 * channels that implement OperationsState: a send holds one count until the matching reply is
 * deserialized. closeInternal clears `chan` and bumps `connectionInstance`, so callers holding an
 * older generation number can tell that the connection changed.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.PrimusIncompatibleCommunicationProtocolVersionException;
import com.solrefen.primus.jce.auth.ChannelAuth;
import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.PasswordHash;
import com.solrefen.primus.jce.auth.SignatureCheckFailedException;
import com.solrefen.primus.jce.auth.UserInterfaceDisabledHandler;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.handshake.Goodbye;
import com.solrefen.primus.jce.handshake.Hello;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.CommandNameExtractor;
import com.solrefen.primus.jce.logger.CommandSerializationExtractor;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.InstanceCounter;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.logger.ProtocolVersionExtractor;
import com.solrefen.primus.jce.logger.StatusNameExtractor;
import com.solrefen.primus.jce.noise.Noise;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Annotationable;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.Ignorer;
import com.solrefen.primus.jce.spi0.CancellableOperationsState;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.OperationsState;
import com.solrefen.primus.jce.spi0.RelatedOperationsState;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.StatusFetch;
import com.solrefen.primus.jce.tcp.ByteChannelFilter;
import com.solrefen.primus.jce.tcp.CommunicationStackBuilder;
import com.solrefen.primus.jce.tcp.ConnectionState;
import com.solrefen.primus.jce.tcp.ConnectionStated;
import com.solrefen.primus.jce.tcp.Context;
import com.solrefen.primus.jce.tcp.ProxyChap;
import com.solrefen.primus.jce.tcp.TcpChannel;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransportImpl extends Transport {

	public static Transport getTransport() {
		return getTransport(TransportConfiguration.getCurrentTransportConfiguration());
	}

	public static Transport getTransport(final TransportConfiguration transportConfiguration) {
		return new TransportImpl(transportConfiguration);
	}

	/**
	 * Wraps an already open channel with no configuration and no hello handshake, publishing it
	 * directly as the current channel.
	 */
	public static Transport getTestTransport(final ByteChannel chan) {
		final TransportImpl transport = new TransportImpl(null);
		transport.chan.set(chan);
		return transport;
	}

	private static final InstanceCounter instanceCounter = new InstanceCounter();

	/**
	 * Unique per-instance name, shown only in toString.
	 */
	private final String instanceName = instanceCounter.getNextInstanceName();

	private final TransportConfiguration transportConfiguration;

	/**
	 * Current channel, null while unconnected; its monitor is also the one receivers wait on in
	 * waitForChannel and that notifyChannel signals.
	 */
	private final AtomicReference<ByteChannel> chan = new AtomicReference<ByteChannel>(null);

	/**
	 * Channel prepared by rollover and not yet in use; connect takes it instead of opening a new
	 * one.
	 */
	private final AtomicReference<ByteChannel> rolloverchan = new AtomicReference<ByteChannel>(null);

	/**
	 * Connection generation, incremented by every closeInternal that actually closed a channel.
	 */
	private final AtomicLong connectionInstance = new AtomicLong(0);

	/**
	 * Cookie from the last hello reply, sent back in the next hello; cleared after a goodbye or by
	 * clearCookie.
	 */
	private final AtomicReference<byte[]> cookie = new AtomicReference<byte[]>(null);

	private final TransportChannel transportChannel = new TransportChannel();

	private final AtomicReference<RequestBroker> assotiatedBroker = new AtomicReference<>(null);

	/**
	 * Number of threads currently blocked in waitForChannel for this transport; read by isInWait.
	 */
	private final AtomicLong waitingThreads = new AtomicLong(0);

	/**
	 * Serializes dispatchInner's choice between the current and the rollover channel.
	 */
	private final Lock dispatchLock = new ReentrantLock();

	/**
	 * Rollover hint stored by suggestRollover(long) and consumed once by suggestRollover().
	 */
	private final AtomicLong suggestRolloverTime = new AtomicLong(0);

	private final AtomicReference<Credentials> proxyCredentials = new AtomicReference<Credentials>(null);

	/**
	 * Legacy protocol version to translate to, set by the version retry loop in doconnect(host,
	 * port, user); null means no translation.
	 */
	public final AtomicReference<Integer> translateProtocolVersion = new AtomicReference<>(null);

	/**
	 * Version from the last successful hello reply, reset to null at the start of every hello
	 * sequence.
	 */
	public final AtomicReference<Integer> negotiatedProtocolVersion = new AtomicReference<>(null);

	protected TransportImpl(final TransportConfiguration transportConfiguration) {
		stats.event("transport-instantiation");

		this.transportConfiguration = transportConfiguration;
	}

	@Override
	public boolean isConnected() {
		return chan.get() != null;
	}

	@Override
	public boolean isAuthenticated() {
		// Authenticated means a state ordinal from AUTHENTICATED up to, but not including, CLOSED;
		// channels without ConnectionStated never count.
		assert chan != null;
		final ByteChannel bc = chan.get();
		if (bc == null)
			return false;
		if (!(bc instanceof ConnectionStated))
			return false;
		final ConnectionState cs = ((ConnectionStated) bc).getConnectionState();
		return cs.ordinal() >= ConnectionState.AUTHENTICATED.ordinal()
				&& cs.ordinal() < ConnectionState.CLOSED.ordinal();
	}

	@Override
	public String getConnectionState() {
		assert chan != null;
		final ByteChannel bc = chan.get();
		if (bc == null)
			return "UNCONNECTED";
		if (!(bc instanceof ConnectionStated))
			return "UNDETERMINABLE";
		return String.valueOf(((ConnectionStated) bc).getConnectionState());
	}

	@Override
	public Integer getProtocolFlags() {
		final Context context = (Context) findModule(Context.class);
		// The flags are placed in the channel context by doconnect4 after a successful hello, so
		// this is null before the first connect.
		return context == null ? null : (Integer) context.lookup("protocolFlags");
	}

	/**
	 * user flags, taken from the channel context if cached there, otherwise
	 * fetched via {@link StatusFetch}.
	 *
	 * @return user flags
	 */
	@Override
	@SuppressWarnings("unchecked")
	public LinkedHashSet<String> getUserFlags() {
		final Context context = (Context) findModule(Context.class);
		LinkedHashSet<String> uf = context == null ? null : (LinkedHashSet<String>) context.lookup("userFlags");
		if (uf == null) {
			uf = new StatusFetch(this).fetchUserFlags();
			if (context != null) {
				// A negative setting caches the flags with no expiry, zero skips caching so every
				// call fetches again, and a positive value is in seconds, e.g. 30 caches for 30000
				// ms.
				final int expirationSeconds = userFlagsExpirationFlagsSeconds;
				if (expirationSeconds < 0)
					context.<LinkedHashSet<String>> rebind("userFlags", uf);
				else if (expirationSeconds != 0)
					context.<LinkedHashSet<String>> rebind("userFlags", uf, expirationSeconds * 1000l);
			}
		}
		return uf;
	}

	@Override
	public ByteChannel getByteChannel() {
		return chan.get();
	}

	@Override
	public void connect() {
		// Any channel still open is closed first; true means one was really open, which is counted
		// as a forced close.
		final boolean actualClose = closeInternal();
		if (actualClose)
			stats.event("transport-forced-close");

		stats.event("transport-connect");
		Loggers.COMM_LOG.log("connect", transportConfiguration);

		ByteChannel bc = null;
		try {
			// getAndSet takes the rollover channel exactly once, so two connects never both switch
			// to it.
			final ByteChannel rbc = rolloverchan.getAndSet(null);
			// Either path leaves bc holding one use count (doconnect takes it in doconnect2_),
			// released right after publishing.
			useCount(rbc, 1);
			if (rbc != null) {
				bc = rbc;
				stats.event("transport-rollover-switch");
				Loggers.ROLLV_LOG.log(Levels.info, "switching over to rollover channel");
			} else {
				bc = doconnect();
				pin(bc, assotiatedBroker.get());
			}
			assert bc != null;

			synchronized (transportChannel) { // no close while others try to grab
												// the channel
				if (!chan.compareAndSet(null, bc)) {
					Loggers.WARN_LOG.log("dispose/close additional channel", bc);
					transportChannel.closeIgnore(bc);
					return;
				}
				// Wakes every receiver blocked in waitForChannel on the chan monitor.
				notifyChannel(chan);
				useCount(bc, -1); // first time use here
			}
		} catch (final IOException e) {
			final String msg = transportConfiguration + ": " + e;
			Loggers.COMM_LOG.log(Levels.notice, "connect exception:", msg);
			final TransportException f = new TransportException(msg, e);
			// Chooses what to close on failure: only the failing channel, or the channel named by
			// an AnnotatedIOException (only when its cause is a CloseAnnotationException if
			// restrictAnnotatedIOExceptionUse is set), or otherwise the current channel through
			// closeInternal, which also bumps the generation.
			if (closeByteChannelOnly)
				transportChannel.closeIgnore(bc, f);
			else if (e instanceof AnnotatedIOException
					&& (!restrictAnnotatedIOExceptionUse || (e.getCause() instanceof CloseAnnotationException)))
				transportChannel.closeIgnore(((AnnotatedIOException) e).getChannel(), f);
			else
				closeInternal(f);
			throw f;
		}
	}

	/**
	 * A new channel is pinned to the broker associated with this transport; nothing happens when
	 * either is null.
	 */
	private static void pin(final ByteChannel channel, final RequestBroker broker) {
		if (broker != null && channel != null)
			broker.pin(channel);
	}

	protected ByteChannel doconnect() throws IOException {
		// May refuse or delay the connect while the user interface is marked disabled, depending
		// on UserInterfaceDisabledHandler.
		if (considerUserInterfaceDisabledSuspension)
			UserInterfaceDisabledHandler.check(this);
		assert transportConfiguration != null;
		return doconnect(transportConfiguration);
	}

	protected ByteChannel doconnect(final TransportConfiguration transportConfiguration) throws IOException {
		assert transportConfiguration != null;
		return doconnect(transportConfiguration.getHost(), transportConfiguration.getPort(),
				transportConfiguration.getUser());
	}

	protected ByteChannel doconnect(final String host, final int port) throws IOException {
		return doconnect(host, port, null);
	}

	/**
	 * Retries a failed connect with protocol translation switched on or off. The first version
	 * error is kept and later ones are added as suppressed.
	 */
	protected ByteChannel doconnect(final String host, final int port, final String user) throws IOException {
		PrimusIncompatibleCommunicationProtocolVersionException f = null;
		IllegalStateException g = null;
		while (true)
			try {
				return doconnect2(host, port, user);
			} catch (final PrimusIncompatibleCommunicationProtocolVersionException e) {
				if (f == null)
					f = e;
				else
					AddSuppressed.addSuppressed(f, e);
				assert translateProtocolVersion != null;
				final boolean thereIsATranslateProtocolVersion = translateProtocolVersion.get() != null;
				final int legacySerializationProtocolVersion = SeriesSpecific.getLegacySerializationProtocolVersion();
				final int serializationProtocolVersion = SeriesSpecific.getSerializationProtocolVersion();
				// Translation is tried once, and only when a legacy version exists (-1 means none)
				// that differs from the current one; e.g. a current version of 3 and a legacy of 2
				// with no translation set leads to a retry translating to 2.
				if (legacySerializationProtocolVersion == -1
						|| legacySerializationProtocolVersion == serializationProtocolVersion
						|| thereIsATranslateProtocolVersion) // no further alternative
					throw f;
				translateProtocolVersion.set(legacySerializationProtocolVersion);
			} catch (final IllegalStateException e) {
				// A second IllegalStateException ends the loop, so translation is reset at most
				// once.
				if (g != null) { // no further alternative
					AddSuppressed.addSuppressed(e, g);
					AddSuppressed.addSuppressed(e, f);
					throw e;
				}
				assert translateProtocolVersion != null;
				final boolean thereIsATranslateProtocolVersion = translateProtocolVersion.get() != null;
				// Without resetProtocolTranslation, or with no translation active, there is
				// nothing left to undo, so the error is rethrown.
				if (!resetProtocolTranslation || !thereIsATranslateProtocolVersion) { // no further alternative
					AddSuppressed.addSuppressed(e, f);
					throw e;
				}
				// Clearing the translation and retrying lets a translated attempt that failed with
				// IllegalStateException fall back to the native version.
				translateProtocolVersion.set(null);
				AddSuppressed.addSuppressed(f, e);
				g = e;
			}
	}

	/**
	 * Bounds the whole connect, hello and reauthentication by
	 * overallConnectAndHelloGraceTimeMilliSeconds, interrupting the calling thread when it runs
	 * out; zero or less disables the timer.
	 */
	private ByteChannel doconnect2(final String host, final int port, final String user) throws IOException {
		final int graceMillis = overallConnectAndHelloGraceTimeMilliSeconds;
		// One-element arrays let the timer task see the clearing done in finally and report back
		// that it fired.
		final Thread tointerrupt[] = new Thread[] { Thread.currentThread() };
		final boolean interrupted[] = new boolean[] { false };
		if (graceMillis > 0)
			TcpChannel.schedule(new Runnable() {
				@Override
				public void run() {
					final Thread toint = tointerrupt[0];
					if (toint != null) {
						Loggers.COMM_LOG.log(Levels.info,
								"interrupting overall connect and hello handshake attempt to", host, "port", port);
						interrupted[0] = true;
						toint.interrupt();
					}
				}
			}, graceMillis);
		try {
			return doconnect2_(host, port, user);
		} finally {
			// Nulling the thread before leaving makes a timer that fires later do nothing.
			tointerrupt[0] = null;
			// Thread.interrupted() clears the flag this timer set, so the caller does not see a
			// stray interrupt after the attempt.
			if (interrupted[0])
				Thread.interrupted();
		}
	}

	private ByteChannel doconnect2_(final String host, final int port, final String user) throws IOException {
		final ByteChannel bc = TcpChannel.connect(host, port, user, this);
		assert bc != null;
		// This count stays with the returned channel and is released by connect or rollover after
		// publishing.
		useCount(bc, 1);
		Closeable toclose = bc;
		try {
			Loggers.COMM_LOG.log("communication stack is:", CommunicationStackBuilder.toString(bc));

			final ByteChannel bc2 = doconnect2(bc);
			// Once the handshake succeeds, nulling toclose keeps the finally block from closing
			// the channel being returned.
			toclose = null;
			return bc2;
		} finally {
			Ignorer.close(toclose);
		}
	}

	private ByteChannel doconnect2(final ByteChannel bc) throws IOException {
		doconnect3(bc);

		// Reauthentication runs after the hello rounds and is outside the hello-only timer in
		// doconnect3.
		if (!reauthSuppressed) {
			final boolean reauthenticated = ChannelAuth.authenticateChannel(bc, this);
			if (reauthenticated)
				Loggers.COMM_LOG.log("reauthenticated");
		}

		return bc;
	}

	/**
	 * Closes the channel if all hello rounds, proxy rounds included, take longer than
	 * overallHelloGraceTimeMilliSeconds; closing makes the blocked read or write fail.
	 */
	private ByteChannel doconnect3(final ByteChannel bc) throws IOException {
		final int graceMillis = overallHelloGraceTimeMilliSeconds;
		final Closeable toclose2[] = new Closeable[] { bc };
		if (graceMillis > 0)
			TcpChannel.schedule(new Runnable() {
				@Override
				public void run() {
					final Closeable tocl = toclose2[0];
					if (tocl != null) {
						Loggers.COMM_LOG.log(Levels.info, "killing overall hello handshakes to", tocl);
						Ignorer.close(tocl);
					}
				}
			}, graceMillis);
		try {
			return doconnect4(bc);
		} finally {
			toclose2[0] = null;
		}
	}

	/**
	 * Repeats hello rounds as long as the reply asks for a proxy login, counting the proxy layers
	 * passed.
	 */
	private ByteChannel doconnect4(final ByteChannel bc) throws IOException {
		// Reset first so a failed handshake leaves no stale version behind.
		negotiatedProtocolVersion.set(null);
		Hello helloreply;
		long proxyLayers = 0;
		byte newCookie[];
		while (true) {
			// Each round sends the cookie kept from the previous connection; the cookie is only
			// replaced after all rounds succeed.
			final Hello hello = new Hello(cookie.get());
			final Hello helloResponse = helloHandshake(bc, hello);
			newCookie = helloResponse.getCookie().clone();
			boolean proxied;
			try {
				// A RuntimeException from the proxy exchange closes the channel and surfaces as a
				// TransportException.
				proxied = primusProxyHelloCheck(bc, hello, helloResponse);
				proxyLayers += (proxied ? 1 : 0);
			} catch (final RuntimeException e) {
				final TransportException transportException = new TransportException(e);
				transportChannel.closeIgnore(bc, transportException);
				throw transportException;
			}
			helloreply = helloResponse;
			if (!proxied)
				break;
		}
		// -1 turns the check off; with forceProxyLayers set to 1 and two proxied rounds it throws
		// "have 2 proxy layers instead of the forced 1".
		if (forceProxyLayers != -1 && proxyLayers != forceProxyLayers)
			throw new TransportException("have " + proxyLayers + " proxy layers instead of the forced "
					+ forceProxyLayers);
		cookie.set(newCookie);
		// Advances the channel's state machine past the hello stage.
		if (bc instanceof ConnectionStated)
			((ConnectionStated) bc).nextConnectionState();

		// The version comes from the last, non-proxied reply, and its flags are cached in the
		// channel context for getProtocolFlags.
		final int negotiatedVersion = helloreply.getResponse().getProtocolVersion();
		negotiatedProtocolVersion.set(negotiatedVersion);
		final Context context = (Context) findModule(bc, Context.class);
		if (context != null)
			context.<Integer> rebind("protocolFlags",
					SerializationBase.protocolVersionFlags(negotiatedVersion));
		return bc;
	}

	/**
	 * Same watchdog pattern as doconnect3, but for a single hello round and bounded by
	 * helloGraceTimeMilliSeconds.
	 */
	private Hello helloHandshake(final ByteChannel bc, final Hello hello) throws IOException {
		final int graceMillis = helloGraceTimeMilliSeconds;
		final Closeable toclose2[] = new Closeable[] { bc };
		if (graceMillis > 0)
			TcpChannel.schedule(new Runnable() {
				@Override
				public void run() {
					final Closeable tocl = toclose2[0];
					if (tocl != null) {
						Loggers.COMM_LOG.log(Levels.info, "killing hello handshake to", tocl);
						Ignorer.close(tocl);
					}
				}
			}, graceMillis);
		try {
			return helloHandshake2(bc, hello);
		} finally {
			toclose2[0] = null;
		}
	}

	private Hello helloHandshake2(final ByteChannel bc, final Hello hello) throws IOException {
		final ProtocolVersionExtractor protocolVersion = new ProtocolVersionExtractor(hello.getRequest());
		Loggers.COMM_LOG.log("send hello,", "with protocol version", protocolVersion);
		// Puts the offered version into the diagnostic context for the log lines that follow.
		DiagnosticContext.put(protocolVersion);
		send(bc, hello);

		// Reads straight from bc without waiting for a published channel, because during the
		// handshake bc is not in chan yet.
		final PrimusSerializable reply = receive(bc, Hello.PROTOTYPE, true);
		if (reply instanceof Hello) {
			final Hello h = (Hello) reply;
			Loggers.COMM_LOG.log("got hello answer,", "with protocol version",
					new ProtocolVersionExtractor(h.getResponse()));
			return h;
		}
		// A reply that is not a Hello closes the channel before failing.
		transportChannel.closeIgnore(bc);
		throw new TransportException("hello-reply is not a hello: " + reply);
	}

	/**
	 * A round counts as proxied only when proxy support is on and the hello reply carries
	 * RANDOM_DATA, which is used as the server salt; a reply with no response yields false.
	 */
	protected boolean primusProxyHelloCheck(final ByteChannel bc, final Hello hello, final Hello helloResponse) {
		byte serverSalt[] = null;
		if (supportPrimusProxy) {
			final Response helloReplyResponse = helloResponse.getResponse();
			serverSalt = helloReplyResponse == null ? null
					: helloReplyResponse.getPayload().findData(PayloadTypes.RANDOM_DATA);
		}
		if (serverSalt != null) {
			primusProxyHello(bc, hello, helloResponse, serverSalt);
			return true;
		}
		return false;
	}

	/**
	 * Runs the proxy login under its own helloGraceTimeMilliSeconds watchdog, which closes the
	 * channel on timeout.
	 */
	private void primusProxyHello(final ByteChannel bc, final Hello hello, final Hello helloResponse,
			final byte[] serverSalt) {
		final int graceMillis = helloGraceTimeMilliSeconds;
		final Closeable toclose2[] = new Closeable[] { bc };
		if (graceMillis > 0)
			TcpChannel.schedule(new Runnable() {
				@Override
				public void run() {
					final Closeable tocl = toclose2[0];
					if (tocl != null) {
						Loggers.COMM_LOG.log(Levels.info, "killing proxy hello handshake to", tocl);
						Ignorer.close(tocl);
					}
				}
			}, graceMillis);
		try {
			primusProxyHello2(bc, hello, helloResponse, serverSalt);
		} finally {
			toclose2[0] = null;
		}
	}

	/**
	 * Performs a challenge-response login with the proxy: it signs the server salt with the
	 * password, sends the signature in a second hello and checks the server's signature in the
	 * reply.
	 */
	private void primusProxyHello2(final ByteChannel bc, final Hello hello, final Hello helloResponse,
			final byte[] serverSalt) {
		assert serverSalt != null;
		Loggers.COMM_LOG.log("need for additional primus proxy hello");
		String primusProxyUser = null;
		String primusProxyPassword = null;
		// Pushed credentials come first; the configuration properties are read only when both
		// pushed user and password are null.
		final Credentials proxyCredentials = this.proxyCredentials.get();
		if (proxyCredentials != null) {
			primusProxyUser = proxyCredentials.getUser();
			final char pc[] = proxyCredentials.getPassword();
			primusProxyPassword = pc == null ? null : String.valueOf(pc);
		}
		if (primusProxyUser == null && primusProxyPassword == null) {
			primusProxyUser = PrimusJceConfiguration.getStringProperty("primusProxyUser", null);
			primusProxyPassword = PrimusJceConfiguration.getStringProperty("primusProxyPassword", null);
		}
		final boolean handlePrimusProxyPasswordTransformations = PrimusJceConfiguration.getBooleanProperty(
				"handlePrimusProxyPasswordTransformations", true);
		// If the transformation returns a new array, both the old and the new char arrays are
		// wiped and only the resulting string is kept.
		if (handlePrimusProxyPasswordTransformations && primusProxyPassword != null) {
			char pwChars[] = primusProxyPassword.toCharArray();
			final char pwOriginal[] = pwChars;
			pwChars = ChapLogin.passwordTransformations(pwChars, null, primusProxyUser);
			if (pwChars != pwOriginal) {
				Credentials.clear(pwOriginal);
				primusProxyPassword = pwChars == null ? null : String.valueOf(pwChars);
				Credentials.clear(pwChars);
			}
		}
		final boolean hashPrimusProxyPassword = PrimusJceConfiguration.getBooleanProperty("hashPrimusProxyPassword",
				false);
		final boolean alternativeHashPrimusProxyPassword = PrimusJceConfiguration.getBooleanProperty(
				"alternativeHashPrimusProxyPassword", false);
		// When hashing is on, the password is replaced by the compact hex of its hash, optionally
		// with a fixed prefix first; empty and null passwords are left unhashed.
		if (hashPrimusProxyPassword && primusProxyPassword != null && !primusProxyPassword.equals("")) {
			if (alternativeHashPrimusProxyPassword)
				primusProxyPassword = "com.solrefen.primus.jce.tcp.ProxySupport.DigestMagic:" + primusProxyPassword;
			primusProxyPassword = HexBytesEncoding.encodeCompact(PasswordHash.getPasswordHash(primusProxyPassword));
		}
		// A proxy round with neither a user nor a password cannot be answered.
		if (primusProxyUser == null && primusProxyPassword == null)
			throw new TransportException("no user/password provided for additional primus proxy hello");
		Loggers.COMM_LOG.log("sending primus proxy hello");
		// From here a missing user or password is sent as an empty string.
		final String user = (primusProxyUser == null ? "" : primusProxyUser);
		final String password = (primusProxyPassword == null ? "" : primusProxyPassword);
		final ProxyChap chap = new ProxyChap(user);
		try {
			chap.setServerSalt(serverSalt);
			chap.makeSignature(password);
			// The client salt, user label and signature are added to the payload of the first
			// hello's request, then sent again under a fresh transaction number.
			final Payload pl = hello.getRequest().getPayload();
			pl.add(new PayloadPart(PayloadTypes.RANDOM_DATA, chap.getClientSalt()));
			pl.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, StringEncoding.encode(user)));
			pl.add(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, chap.getClientSignature()));

			final Request secondHello = new Request(HsmTransactionNumber.INSTANCE.next(), JceCommands.HELLO, pl);
			send(bc, secondHello);

			// The server must return its signature as LOGINDATA_BYTES in a Hello reply; a missing
			// response leaves the signature null when checkSignature is called.
			final PrimusSerializable secondResponse = receive(bc, Hello.PROTOTYPE, true);
			if (secondResponse instanceof Hello) {
				final Response helloReplyResponse = ((Hello) secondResponse).getResponse();
				final byte[] serverSignature = (helloReplyResponse == null ? null
						: helloReplyResponse.getPayload().findData(PayloadTypes.LOGINDATA_BYTES));
				chap.setServerSignature(serverSignature);
				chap.checkSignature(password);
				Loggers.COMM_LOG.log("primus proxy hello done");
			} else
				throw new TransportException("second hello-reply is not a hello: " + secondResponse);
		} catch (final SignatureCheckFailedException e) {
			throw new TransportException("bad primus proxy server signature");
		} finally {
			// The CHAP state is destroyed on every path, success or failure.
			chap.destroy();
		}
	}

	/**
	 * Builds a replacement channel in the background of the current one. Failures are logged and
	 * give null instead of throwing.
	 */
	@Override
	public ByteChannel rollover() {
		if (rolloverchan.get() != null) {
			Loggers.ROLLV_LOG.log("rollover already in progress", transportConfiguration);
			return null;
		}
		try {
			stats.event("transport-rollover-initiate");
			Loggers.ROLLV_LOG.log(Levels.info, "rollover", transportConfiguration);
			final ByteChannel bc = doconnect();
			pin(bc, assotiatedBroker.get());
			// The connect count is released at once; connect or dispatchInner takes a fresh count
			// when the channel is used.
			useCount(bc, -1);
			// If a concurrent rollover stored a channel in the meantime, that older one is closed
			// and the new one kept.
			final ByteChannel old = rolloverchan.getAndSet(bc);
			if (old != null) {
				stats.event("transport-rollover-race");
				Loggers.WARN_LOG.log(Levels.notice, "rollover race on", transportConfiguration);
				transportChannel.closeIgnore(old);
			}
			return bc;
		} catch (IOException | RuntimeException e) {
			Loggers.WARN_LOG.log(Levels.notice, "rollover attempt:", e);
			return null;
		}
	}

	@Override
	public void close() {
		close((Exception) null);
	}

	@Override
	public void close(final Exception reason) {
		final boolean actualClose = closeInternal(null, reason);
		if (!actualClose)
			Loggers.COMM_LOG.log("close skipped");
	}

	private boolean closeInternal() {
		return closeInternal(null);
	}

	private boolean closeInternal(final Throwable toAddSuppressed) {
		return closeInternal(toAddSuppressed, null);
	}

	private boolean closeInternal(final Throwable toAddSuppressed, final Exception reason) {
		// getAndSet makes exactly one of several concurrent closers do the close; the others get
		// false.
		final Closeable c = chan.getAndSet(null);
		if (c == null)
			return false;

		stats.event("transport-close");

		// Bumping the generation lets connectionInstanceIsNewerThan report the change to holders
		// of the old number.
		final long oldconnectionInstance = connectionInstance.getAndIncrement();
		Loggers.COMM_LOG.log("close", c, "connection generation", oldconnectionInstance);

		transportChannel.closeIgnore(c, toAddSuppressed, reason);
		return true;
	}

	@Override
    public void closeSpecific(ByteChannel c) {
        if (c == null)
            return;
        // Only the current channel is closed; if c has already been replaced or cleared, nothing
        // happens and the generation is not bumped.
        final boolean ok = chan.compareAndSet(c, null);
        if (!ok) {
            return;
        }
        transportChannel.closeIgnore(c);
    }

	@Override
	public void send(final PrimusSerializable serializable) {
		// A goodbye clears the cookie in finally, even when sending fails, so the next hello
		// starts without one.
		final boolean wasGoodbye = isGoodbye(serializable);
		// dispatch may hand back an idle old channel to be closed after this send, so the switch
		// to the rollover channel happens only once the request is out.
		final Closeable deferredCloseable[] = new Closeable[] { null };
		try {
			final ByteChannel bc = dispatch(serializable, deferredCloseable);
			if (serializable != null)
				send(bc, serializable);
			useCount(bc, -1);
		} catch (final RuntimeException e) {
			// On failure the deferred channel is closed with the error attached, then nulled so
			// finally does not close it again.
			Ignorer.close(deferredCloseable[0], e);
			deferredCloseable[0] = null;
			throw e;
		} finally {
			if (wasGoodbye)
				cookie.set(null);

			Ignorer.close(deferredCloseable[0]);
		}
	}

	@Override
	public void clearCookie() {
		cookie.set(null);
	}

	@Override
	public void send(final ByteChannel bc, PrimusSerializable serializable) {
		// Noise may add a payload part, so it must come before the buffer is sized and the request
		// serialized.
		serializable = outnoizer(serializable);

		Loggers.COMND_LOG.log("sending", new CommandNameExtractor(serializable),
				new CommandSerializationExtractor(serializable));
		assert serializable != null;
		ByteBuffer b = TransportBuffer.writeAllocate(serializable);
		assert b != null;
		serializable.serialize(b);
		// writeAllocate must size the buffer exactly; serialize has to fill it completely.
		assert !b.hasRemaining();
		b.flip();
		// This count stays on the channel until the reply is deserialized in receive, so the
		// channel reads as in operation during the round trip.
		useCount(bc, 1);
		send(bc, b, serializable);
	}

	private static boolean isGoodbye(final PrimusSerializable serializable) {
		if (serializable == null)
			return false;

		if (serializable instanceof Goodbye)
			return true;

		if (!(serializable instanceof Request))
			return false;

		if (((Request) serializable).getCommandId() == JceCommands.GOODBYE)
			return true;

		return false;
	}

	@Override
	public PrimusSerializable receive(final PrimusSerializable prototype) {
		// A goodbye reply is read from whatever channel is current, without blocking for a new
		// connection.
		final boolean dontWaitForConnection = prototype instanceof Goodbye;
		PrimusSerializable serializable = receive(prototype, dontWaitForConnection);
		serializable = innoizer(serializable);
		return serializable;
	}

	@Override
	public PrimusSerializable receive(final PrimusSerializable prototype, final boolean dontWaitForConnection) {
		return receive(chan.get(), prototype, dontWaitForConnection);
	}

	@Override
	public PrimusSerializable receive(final ByteChannel bc, final PrimusSerializable prototype,
			final boolean dontWaitForConnection) {
		// Reads until the buffer is full, tries to deserialize, and on BufferUnderflowException
		// grows the buffer through readReallocate and reads again. When dontWaitForConnection is
		// false, bc is ignored and the current channel is awaited.
		ByteBuffer b = TransportBuffer.readAllocate(prototype);
		assert b != null;
		while (true) {
			try {
				final ByteChannel nbc = receive(bc, b, dontWaitForConnection);
				// Unfilled space means the channel ended first: nothing read is reported as a
				// disconnect, anything else as a partial read. A null channel in the no-wait case
				// reads nothing and ends here as a disconnect.
				if (b.hasRemaining())
					throw new TransportException(
							(b.position() == 0 ? "disconnect" : "response read only partially (before disconnect)"),
							new EOFException());
				// Deserializing from a flipped duplicate leaves b's position at the end of the
				// data, so readReallocate can keep the bytes already read.
				final ByteBuffer b2 = b.duplicate();
				b2.flip();
				final PrimusSerializable serializable = prototype.deserialize(b2);
				assert serializable != null;
				// Releases the count taken by send, ending the round trip.
				useCount(nbc, -1);
				Loggers.COMND_LOG.log("received", new StatusNameExtractor(serializable),
						new CommandSerializationExtractor(serializable));
				return serializable;
			} catch (final BufferUnderflowException e) {
				b = TransportBuffer.readReallocate(b, e);
				assert b != null;
			}
		}
	}

	@Override
	public void send(final ByteBuffer b) {
		final Closeable deferredCloseable[] = new Closeable[] { null };
		try {
			final ByteChannel bc = dispatch(null, deferredCloseable);
			send(bc, b);
			// Releases the count from dispatch; raw buffer sends take no count for a reply.
			useCount(bc, -1);
		} catch (final RuntimeException e) {
			Ignorer.close(deferredCloseable[0], e);
			deferredCloseable[0] = null;
			throw e;
		} finally {
			Ignorer.close(deferredCloseable[0]);
		}
	}

	private void send(final ByteChannel bc, final ByteBuffer b, final Object annotation) {
		if (annotation instanceof Annotationable)
			((Annotationable) annotation).setAnnotation(bc);
		TransportAnnotation.setTransportAnnotation(annotation);
		try {
			send(bc, b);
		} finally {
			TransportAnnotation.resetTransportAnnotation();
		}
	}

	private void send(final ByteChannel bc, final ByteBuffer b) {
		assert b != null;
		// A null channel is reported as an EOF-caused TransportException.
		if (bc == null)
			throw new TransportException("channel null", new EOFException());

		try {
			transportChannel.sendAll(bc, b);
			return;
		} catch (final IOException e) {
			Loggers.COMM_LOG.log(Levels.notice, "send exception:", e);
			// The same three-way choice of what to close as in connect.
			final TransportException f = new TransportException(e);
			if (closeByteChannelOnly)
				transportChannel.closeIgnore(bc, f);
			else if (e instanceof AnnotatedIOException
					&& (!restrictAnnotatedIOExceptionUse || (e.getCause() instanceof CloseAnnotationException)))
				transportChannel.closeIgnore(((AnnotatedIOException) e).getChannel(), f);
			else
				closeInternal(f);
			throw f;
		}
	}

	@Override
	public void receive(final ByteBuffer b) {
		receive(b, false);
	}

	private ByteChannel receive(final ByteBuffer b, final boolean dontWaitForConnection) {
		return receive(chan.get(), b, dontWaitForConnection);
	}

	private ByteChannel receive(final ByteChannel bc, final ByteBuffer b, final boolean dontWaitForConnection) {
		// The no-wait path is used for goodbye replies, where blocking for a reconnect makes no
		// sense.
		if (dontWaitForConnection) // goodbye
			return receiveDontWaitForConnection(bc, b);
		else
			return receiveWaitForConnection(b);
	}

	private ByteChannel receiveDontWaitForConnection(final ByteChannel bc, final ByteBuffer b) {
		try {
			return receiveCore(bc, b);
		} catch (final IOException e) {
			Loggers.COMM_LOG.log("receive [nowait] exception:", e);
			// Both flags can turn the goodbye read error into a silent null result and can keep
			// the channel open.
			if (!suppressIoExceptionCloseInDontWaitForConnectionCase)
				Ignorer.close(bc, e);
			if (!suppressIoExceptionInDontWaitForConnectionCase)
				throw new TransportException(e);
			return null;
		}
	}

	private ByteChannel receiveWaitForConnection(final ByteBuffer b) {
		while (true) {
			// Loops so that a receive finding no channel waits again instead of failing.
			final ByteChannel bc = waitForChannel(chan, waitingThreads);
			try {
				final ByteChannel nbc;
				// The read holds the transportChannel monitor, which is the same one connect holds
				// while publishing a channel.
				synchronized (transportChannel) { // no close while others try
													// to grab the channel
					nbc = receiveCore(bc, b);
					if (nbc == null)
						continue;
				}
				return nbc;
			} catch (final IOException e) {
				Loggers.COMM_LOG.log("receive exception:", e);
				// On a read error, the same three-way choice of what to close as in connect.
				final TransportException f = new TransportException(e);
				if (closeByteChannelOnly)
					transportChannel.closeIgnore(bc, f);
				else if (e instanceof AnnotatedIOException
						&& (!restrictAnnotatedIOExceptionUse || (e.getCause() instanceof CloseAnnotationException)))
					transportChannel.closeIgnore(((AnnotatedIOException) e).getChannel(), f);
				else
					closeInternal(f);
				throw f;
			}
		}
	}

	/**
	 * Blocks on the monitor of the given reference until it holds a channel. waitingCounter, when
	 * given, counts the threads blocked here, and an interrupt becomes a TransportException.
	 */
	public static ByteChannel waitForChannel(final AtomicReference<ByteChannel> chan,
			final AtomicLong waitingCounter) {
		ByteChannel bc;
		assert chan != null;
		synchronized (chan) {
			final long start = System.currentTimeMillis();
			boolean waited = false;
			// The re-check in a loop copes with wakeups that happen while chan is still null.
			while ((bc = chan.get()) == null) {
				stats.event("transport-receiver-wait");
				Loggers.COMM_LOG.log("receive: wait");
				waited = true;
				if (waitingCounter != null)
					waitingCounter.incrementAndGet();
				try {
					chan.wait();
				} catch (final InterruptedException e) {
					throw new TransportException(e);
				} finally {
					if (waitingCounter != null)
						waitingCounter.decrementAndGet();
				}
			}
			// Elapsed time is measured only for calls that really waited.
			if (waited) { // statistics only
				Loggers.COMM_LOG.log("receive: awoke");
				final long took = System.currentTimeMillis() - start;
				stats.min("transport-receiver-wait-took-millis-min", took);
				stats.max("transport-receiver-wait-took-millis-max", took);
				stats.count("transport-receiver-wait-took-millis", took);
			}
		}
		assert bc != null;
		return bc;
	}

	private static final AtomicLong noNakedNotify = new AtomicLong(0);

	/**
	 * notifyAll releases every waiter, which then re-checks the reference inside waitForChannel.
	 */
	public static void notifyChannel(final AtomicReference<ByteChannel> chan) {
		assert chan != null;
		synchronized (chan) {
			noNakedNotify.incrementAndGet();
			chan.notifyAll();
		}
	}

	private ByteChannel receiveCore(final ByteChannel bc, final ByteBuffer b) throws IOException {
		// A null channel reads nothing and is returned as null, leaving the buffer untouched.
		if (bc != null) {
			assert b != null;
			transportChannel.receiveAll(bc, b);
		}
		return bc;
	}

	@Override
	public boolean isInWait() {
		return waitingThreads.get() > 0;
	}

	private ByteChannel dispatch(final Object annotation, final Closeable deferredCloseable[]) {
		final ByteChannel bc = dispatchInner(annotation, deferredCloseable);
		assert bc != null;
		// For requests with a related operations state, the chosen channel is added as an extra
		// parent, linking the request's state to the channel's.
		if (annotation != null && annotation instanceof Annotationable) {
			final OperationsState os = (OperationsState) ((Annotationable) annotation)
					.getAnnotation(OperationsState.class);
			if (os != null && os instanceof RelatedOperationsState && bc instanceof OperationsState)
				((RelatedOperationsState) os).setAdditionalParent((OperationsState) bc);
		}
		return bc;
	}

	// picks the channel to send on: connects if none, otherwise prefers a
	// pending rollover channel unless the request continues on the current one
	private ByteChannel dispatchInner(final Object annotation, final Closeable deferredCloseable[]) {
		// The returned channel always carries one use count from this method, which the caller
		// releases.
		assert deferredCloseable != null && deferredCloseable.length == 1;
		Lock unlock = null;
		try {
			dispatchLock.lock();
			unlock = dispatchLock;
			final ByteChannel bc = chan.get();
			useCount(bc, 1);
			// With no channel, the lock is released before connect so connecting does not block
			// other dispatchers; the freshly published channel is then taken with its own count.
			if (bc == null) { // sync connect
				unlock = null;
				dispatchLock.unlock();
				connect();
				final ByteChannel cbc = chan.get();
				useCount(cbc, 1);
				if (cbc == null)
					throw new TransportException("channel still/again null", new EOFException());
				return cbc;
			}
			// Without floating rollover, a pending rollover channel waits until the next connect.
			if (!floatingRollover)
				return bc;
			final ByteChannel rbc = rolloverchan.get();
			useCount(rbc, 1);
			if (rbc == null)
				return bc;
			if (annotation != null && annotation instanceof Annotationable) {
				final Request r = (Request) ((Annotationable) annotation).getAnnotation(Request.class);
				// A request annotated with the current channel continues there, e.g. the next part
				// of a multi-part exchange, so the rollover channel's count is returned.
				if (r != null && objectFrom(r) instanceof Annotationable) {
					final ByteChannel c = (ByteChannel) r.getAnnotation(ByteChannel.class);
					if (c != null && c == bc) {
						stats.event("transport-rollover-continuation");
						useCount(rbc, -1);
						return bc;
					}
				}
			}
			// Moves the count from the old channel to the rollover channel being returned.
			useCount(bc, -1);
			if (!floatingRolloverCloses)
				return rbc;
			if (bc instanceof OperationsState) {
				final OperationsState bcos = (OperationsState) bc;
				// A busy old channel is kept open and, if it supports it, its running operation is
				// cancelled; an idle one is handed to the caller in deferredCloseable and closed
				// after the send.
				if (bcos.isInOperation()) {
					stats.event("transport-rollover-deferred");
					Loggers.ROLLV_LOG.log("old channel still in operation");
					if (bcos instanceof CancellableOperationsState) {
						stats.event("transport-rollover-operationcancel");
						final CancellableOperationsState bccos = (CancellableOperationsState) bcos;
						bccos.cancelOperation();
					}
				} else {
					assert deferredCloseable != null && deferredCloseable.length == 1;
					deferredCloseable[0] = bc; // closed by the caller
					stats.event("transport-rollover-trigger");
					Loggers.ROLLV_LOG.log("will close old channel");
				}
			} else
				Loggers.WARN_LOG.log("channel has no operation state notion");
			return rbc;
		} finally {
			if (unlock != null)
				unlock.unlock();
		}
	}

	Object objectFrom(final Object object) {
		return object;
	}

	/**
	 * Adds amount to the channel's operation count one step at a time, e.g. -2 calls outOperation
	 * twice; it does nothing when counting is off, bc is null or bc is not an OperationsState.
	 */
	private void useCount(final ByteChannel bc, int amount) {
		if (!useChannelUseCount)
			return;
		if (bc == null)
			return;
		if (!(bc instanceof OperationsState))
			return;
		final OperationsState obc = (OperationsState) bc;
		while (amount > 0) {
			obc.inOperation();
			--amount;
		}
		while (amount < 0) {
			obc.outOperation();
			++amount;
		}
		assert amount == 0;
	}

	// noise helpers---------------------------------------------------------------------------
	private PrimusSerializable outnoizer(final PrimusSerializable serializable) {
		// Pads outgoing non-login requests with a noise part that fills the request up to
		// SANE_CHUNK_SIZE less a 256-byte margin; e.g. with a chunk size of 8192 and a 1000-byte
		// request the spare is 6936.
		if (!addOutNoise)
			return serializable;
		if (!(serializable instanceof Request))
			return serializable;
		final Request request = (Request) serializable;
		if (isloginrelated(request.getCommandId()))
			return serializable;

		final int spare = SpiHelper.SANE_CHUNK_SIZE(this) - request.size() - 256;
		if (spare <= 0)
			return serializable;
		assert spare < SpiHelper.SANE_CHUNK_SIZE(this);
		addnoize(request.getPayload(), spare);

		return serializable;
	}

	private PrimusSerializable innoizer(final PrimusSerializable serializable) {
		// Applies the same padding rule to responses that have already been received.
		if (!mimicInNoise)
			return serializable;
		if (!(serializable instanceof Response))
			return serializable;
		final Response response = (Response) serializable;
		if (isloginrelated(response.getCommandId()))
			return serializable;

		final int spare = SpiHelper.SANE_CHUNK_SIZE(this) - response.size() - 256;
		if (spare <= 0)
			return serializable;
		assert spare < SpiHelper.SANE_CHUNK_SIZE(this);
		addnoize(response.getPayload(), spare);

		return serializable;
	}

	/**
	 * Nothing is added for a null payload or a non-positive size; the size argument is passed to
	 * Noise unchanged.
	 */
	private void addnoize(final Payload payload, final int sizeRange) {
		if (payload == null)
			return;
		if (sizeRange <= 0)
			return;
		final byte[] noize;
		if (noiseBeRandom)
			noize = Noise.randomNoise(sizeRange);
		else
			noize = Noise.noise(sizeRange);
		payload.add(new PayloadPart(Noise.noiseType, noize));
	}

	/**
	 * Handshake, login, encryption-start and goodbye commands, which never get noise.
	 */
	private static boolean isloginrelated(final int cmd) {
		return cmd == JceCommands.LOGIN_REQUEST || cmd == JceCommands.LOGIN_CHALLENGE
				|| cmd == JceCommands.LOGIN_RESPONSE || cmd == JceCommands.START_ENCRYPTION || cmd == JceCommands.HELLO
				|| cmd == JceCommands.GOODBYE || cmd == JceCommands.MANAGER_LOGIN_REQUEST
				|| cmd == JceCommands.LOGIN_MANAGEMENT_SECRET || cmd == JceCommands.LOGIN_AUDIT
				|| cmd == JceCommands.LOGIN_AUDIT_SECRET;
	}

	@Override
	public TransportConfiguration getTransportConfiguration() {
		return transportConfiguration;
	}

	@Override
	public long getConnectionInstance() {
		return connectionInstance.get();
	}

	@Override
	public long getConnectionInstance2() {
		final Object chan = this.chan.get();
		// Identity hash of the current channel, or -1 when there is none.
		return chan == null ? -1 : System.identityHashCode(chan);
	}

	@Override
	public boolean connectionInstanceIsNewerThan(final long instance) {
		return connectionInstanceIsNewerThan(getConnectionInstance(), instance);
	}

	private static boolean connectionInstanceIsNewerThan(final long current, final long the) {
		// Any difference counts as newer; the generation only grows in closeInternal.
		return current != the;
	}

	@Override
	public Object findModule(final Class<?> clazz) {
		return findModule(null, clazz);
	}

	@Override
	public Object findModule(ByteChannel bc, final Class<?> clazz) {
		// A null channel means the current one; only ByteChannelFilter stacks are searched, so
		// anything else yields null.
		if (bc == null) {
			assert chan != null;
			bc = chan.get();
		}
		return bc == null || !(bc instanceof ByteChannelFilter) ? null : ((ByteChannelFilter) bc).findChannel(clazz);
	}

	@Override
	public void setAssotiatedBroker(final RequestBroker broker) {
		assotiatedBroker.set(broker);
	}

	@Override
	public RequestBroker getAssotiatedBroker() {
		return assotiatedBroker.get();
	}

	@Override
	public void suggestRollover(final long time) {
		suggestRolloverTime.set(time);
	}

	@Override
	public long suggestRollover() {
		// Reading consumes the suggestion: the next read returns 0 until suggestRollover(long)
		// sets a new time.
		return suggestRolloverTime.getAndSet(0);
	}

	@Override
	public void pushProxyCredentials(final Credentials proxyCredentials) {
		// Used by the next proxy hello in place of the configured proxy user and password.
		this.proxyCredentials.set(proxyCredentials);
	}

	@Override
	public String toString() {
		return "Transport[" + instanceName + ": " + transportConfiguration + "], " + chan;
	}

}
