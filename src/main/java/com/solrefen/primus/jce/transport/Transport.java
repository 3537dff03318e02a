/*
 * Defines the abstract contract for a connection that sends and receives serialized objects or raw
 * buffers, optionally over an authenticated channel. It also declares hooks for connection state,
 * rollover, proxy credentials and an associated request broker. Subclasses share the tuning
 * switches declared here, read from configuration properties. The static factory and channel-wait
 * helpers all delegate to TransportImpl. Optional capabilities have default bodies that return
 * null or 0, or do nothing, so subclasses override only what they support.
 */
package com.solrefen.primus.jce.transport;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.provider.Feature;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.stats.Statistics;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Transport.
 */
public abstract class Transport implements Closeable {

	/**
	 * One statistics collector keyed on this class is shared by every subclass instance.
	 */
	protected static final Statistics stats = Statistics.get(Transport.class);

	/**
	 * Unlike the neighbouring switches, this one is a constant and cannot be changed through a
	 * property.
	 */
	protected static final boolean sendExceptionCloses = true;

	/**
	 * Static switches like this are read once when the class loads, so changing the property later
	 * has no effect.
	 */
	protected static final boolean reauthSuppressed = PrimusJceConfiguration.getBooleanProperty(
			"Transport.reauthSuppressed", false);

	protected static final boolean suppressIoExceptionInDontWaitForConnectionCase = PrimusJceConfiguration
			.getBooleanProperty("Transport.suppressIoExceptionInDontWaitForConnectionCase", false);

	protected static final boolean suppressIoExceptionCloseInDontWaitForConnectionCase = PrimusJceConfiguration
			.getBooleanProperty("Transport.suppressIoExceptionCloseInDontWaitForConnectionCase", false);

	protected static final boolean restrictAnnotatedIOExceptionUse = PrimusJceConfiguration.getBooleanProperty(
			"Transport.restrictAnnotatedIOExceptionUse", true);

	protected static final boolean closeByteChannelOnly = PrimusJceConfiguration.getBooleanProperty(
			"Transport.closeByteChannelOnly", false);

	public static final boolean floatingRollover = PrimusJceConfiguration.getBooleanProperty(
			"Transport.floatingRollover", true);

	protected static final boolean floatingRolloverCloses = PrimusJceConfiguration.getBooleanProperty(
			"Transport.floatingRolloverCloses", true);

	protected static final boolean useChannelUseCount = PrimusJceConfiguration.getBooleanProperty(
			"Transport.useChannelUseCount", true);

	protected static final boolean supportPrimusProxy = PrimusJceConfiguration.getBooleanProperty(
			"Transport.supportPrimusProxy", true); // <- proxy stuff
	/**
	 * Defaults to -1 when the property is absent.
	 */
	protected static final int forceProxyLayers = PrimusJceConfiguration.getIntegerProperty("Transport.forceProxyLayers",
			-1); // <- proxy stuff

	protected static final boolean addOutNoiseFeature = Feature.NOISE.isEnabled(); // <- client noise stuff
	/**
	 * The default comes from whether the NOISE feature is enabled, and the explicit property can
	 * override it either way.
	 */
	protected static final boolean addOutNoise = PrimusJceConfiguration.getBooleanProperty("Transport.addOutNoise",
			addOutNoiseFeature); // <- client noise stuff
	protected static final boolean mimicInNoise = PrimusJceConfiguration.getBooleanProperty("Transport.mimicInNoise",
			false); // <- client noise stuff
	protected static final boolean noiseBeRandom = PrimusJceConfiguration.getBooleanProperty("Transport.noiseBeRandom",
			false); // <- client noise stuff

	protected static final boolean useReserializationException = PrimusJceConfiguration.getBooleanProperty(
			"Transport.useReserializationException", false);

	/**
	 * This is an instance field, not static, so the property is read again for each transport
	 * constructed.
	 */
	protected final boolean resetProtocolTranslation = PrimusJceConfiguration.getBooleanProperty(
			"Transport.resetProtocolTranslation", true);

	protected final boolean considerUserInterfaceDisabledSuspension = PrimusJceConfiguration
			.getBooleanProperty("Transport.considerUserInterfaceDisabledSuspension", true);

	/**
	 * 15 * 60 = 900 seconds, that is 15 minutes.
	 */
	protected static final int userFlagsExpirationFlagsSecondsDefault = 15 * 60;
	/**
	 * The property key has no "Transport." prefix, unlike the other keys here, so it must be set
	 * under the bare name.
	 */
	protected final int userFlagsExpirationFlagsSeconds = PrimusJceConfiguration.getIntegerProperty(
			"userFlagsExpirationFlagsSeconds", userFlagsExpirationFlagsSecondsDefault);

	/**
	 * The grace-time settings in this group all default to 0.
	 */
	protected static final int helloGraceTimeMilliSeconds = PrimusJceConfiguration.getIntegerProperty(
			"Transport.helloGraceTimeMilliSeconds", 0);

	protected static final int overallHelloGraceTimeMilliSeconds = PrimusJceConfiguration.getIntegerProperty(
			"Transport.overallHelloGraceTimeMilliSeconds", 0);

	protected static final int overallConnectAndHelloGraceTimeMilliSeconds = PrimusJceConfiguration
			.getIntegerProperty("Transport.overallConnectAndHelloGraceTimeMilliSeconds", 0);

	/**
	 * The non-legacy path is always taken because this returns false unconditionally.
	 */
	public static boolean useLegacyDriver() {
		return false;
	}

	public static Transport getTransport() {
		return TransportImpl.getTransport();
	}

	public static Transport getTransport(TransportConfiguration transportConfiguration) {
		return TransportImpl.getTransport(transportConfiguration);
	}

	public static Transport getTestTransport(ByteChannel chan) {
		return TransportImpl.getTestTransport(chan);
	}

	public static ByteChannel waitForChannel(AtomicReference<ByteChannel> chan, AtomicLong waitingCounter) {
		return TransportImpl.waitForChannel(chan, waitingCounter);
	}

	public static void notifyChannel(AtomicReference<ByteChannel> chan) {
		TransportImpl.notifyChannel(chan);
	}

	protected Transport() {
	}

	public abstract boolean isConnected();

	public abstract boolean isAuthenticated();

	public abstract String getConnectionState();

	/**
	 * Returns null by default; subclasses that track protocol flags override this.
	 */
	public Integer getProtocolFlags()
    {
        return null;
    }

	/**
	 * Returns null rather than an empty set by default, so callers must check for null.
	 */
	public LinkedHashSet<String> getUserFlags()
    {
        return null;
    }

	public abstract boolean isInWait();

	public abstract ByteChannel getByteChannel();

	public abstract void connect();

	/**
	 * The default does not roll over and returns null instead of a new channel.
	 */
	public ByteChannel rollover()
    {
        return null;
    }

	public abstract void close();

	/**
	 * The default drops the reason and just performs a plain close.
	 */
	public void close(Exception reason)
    {
		close();
	}

	public abstract void closeSpecific(ByteChannel c);

	public abstract void send(PrimusSerializable source);

	public abstract void clearCookie();

	public abstract void send(ByteChannel authdChannel, PrimusSerializable source);

	public abstract PrimusSerializable receive(PrimusSerializable dest);

	public abstract PrimusSerializable receive(PrimusSerializable dest, boolean cat);

	public abstract PrimusSerializable receive(ByteChannel authdChannel, PrimusSerializable dest, boolean cat);

	public abstract void send(ByteBuffer source);

	public abstract void receive(ByteBuffer dest);

	public abstract TransportConfiguration getTransportConfiguration();

	public abstract long getConnectionInstance();

	public abstract long getConnectionInstance2();

	public abstract boolean connectionInstanceIsNewerThan(long test);

	public abstract Object findModule(Class<?> module);

	public abstract Object findModule(ByteChannel channel, Class<?> module);

	public abstract void setAssotiatedBroker(RequestBroker requestBroker);

	public abstract RequestBroker getAssotiatedBroker();

	/**
	 * No-op by default, so a rollover hint is ignored unless a subclass overrides this.
	 */
	public void suggestRollover(long hint)
    {
	}

	/**
	 * Returns 0 by default, meaning no suggestion has been recorded.
	 */
	public long suggestRollover()
    {
        return 0;
    }

	/**
	 * No-op by default; the proxy credentials are discarded.
	 */
	public void pushProxyCredentials(Credentials proxyCredentials)
    {
	}
}
