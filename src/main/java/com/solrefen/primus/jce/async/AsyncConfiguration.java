/*
 * Holds a call timeout in nanoseconds and tracks which instance is current, either per thread or
 * process-wide. setCurrentAsyncConfiguration writes both the global slot and the caller's
 * thread-local slot. getCurrentAsyncConfiguration reads one of the two, chosen by the
 * preferThreadLocalConfig flag. When that slot is empty it falls back to an instance built from
 * the callTimeoutSeconds property, and returns null if that property is negative. The connect
 * timeout is a single static value that all instances report.
 */
package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Configuration of the {@link AsyncBroker} AsyncBroker.
 */
public class AsyncConfiguration {
	private static final int callTimeoutSeconds=PrimusJceConfiguration.getIntegerProperty("AsyncConfiguration.callTimeoutSeconds",-1);
    @SuppressWarnings("boxing")
	private static final AsyncConfiguration fallbackAsyncConfiguration=callTimeoutSeconds>=0?new AsyncConfiguration(TimeUnit.SECONDS.toNanos(callTimeoutSeconds)):null;
    private static final int connectTimeoutSeconds=PrimusJceConfiguration.getIntegerProperty("AsyncConfiguration.connectTimeoutSeconds",-1);
    /**
     * A negative property leaves -1; 10 seconds becomes 10_000_000_000 ns.
     */
    private static final long connectTimeoutNanos=connectTimeoutSeconds>=0?TimeUnit.SECONDS.toNanos(connectTimeoutSeconds):-1;
	private static final boolean fallBackFromThreadLocalToGlobal=false;
	private static final AtomicReference<AsyncConfiguration> lastGlobal=new AtomicReference<AsyncConfiguration>();
	private static final ThreadLocal<AsyncConfiguration> lastOfThread=new ThreadLocal<AsyncConfiguration>();
	private static final boolean preferThreadLocalConfigDefault=TransportConfiguration.preferThreadLocalConfigDefaultDefault();
    /**
     * Starts from the TransportConfiguration default and can be flipped at runtime by
     * setPreferThreadLocalConfiguration, which changes which slot later reads use.
     */
    private static final AtomicBoolean preferThreadLocalConfig=new AtomicBoolean(preferThreadLocalConfigDefault);
    /**
     * @see #getPreferThreadLocalConfiguration()
     */
    public static void setPreferThreadLocalConfiguration(boolean preferThreadLocalConfiguration) {
        AsyncConfiguration.preferThreadLocalConfig.set(preferThreadLocalConfiguration);
    }

    /**
     * @see #setPreferThreadLocalConfiguration(boolean)
     */
    public static boolean getPreferThreadLocalConfiguration() {
        return preferThreadLocalConfig.get();
    }

    private final long callTimeoutNanos;

    public AsyncConfiguration(long callTimeoutNanos) {
        super();
        this.callTimeoutNanos = callTimeoutNanos;
    }

    public long getCallTimeoutNanos() {
        return callTimeoutNanos;
    }
    
    
    /**
     * Returns the static value, so every instance reports the same connect timeout;
     * getConnectTimeoutNanos0 gives the same value without needing an instance.
     */
    public long getConnectTimeoutNanos() {
        return connectTimeoutNanos;
    }

    public static long getConnectTimeoutNanos0() {
        return connectTimeoutNanos;
    }

    /**
     * In thread-local mode, a thread that never set a configuration gets the fallback even if
     * another thread has set a global one. The result may be null when no fallback exists.
     */
    public static AsyncConfiguration getCurrentAsyncConfiguration() {
        if (preferThreadLocalConfig.get()) {
            return firstOf(lastOfThread.get(), fallbackAsyncConfiguration);
        }
        return firstOf(lastGlobal.get(), fallbackAsyncConfiguration);
	}

	/**
	 * Returns the first non-null argument, or null if every argument is null.
	 */
	private static AsyncConfiguration firstOf(AsyncConfiguration... asyncConfigurations) {
	    for (AsyncConfiguration asyncConfiguration: asyncConfigurations) {
	        if (asyncConfiguration!=null) {
	            return asyncConfiguration;
	        }
	    }
	    return null;
    }

    /**
     * Writes both slots, so the value is found whichever mode the flag selects later. Passing null
     * clears both slots, and reads then return the fallback.
     */
    public static AsyncConfiguration setCurrentAsyncConfiguration(AsyncConfiguration newAsyncConfiguration) {
        lastGlobal.set(newAsyncConfiguration);
        lastOfThread.set(newAsyncConfiguration);
        return newAsyncConfiguration;
    }

	public static AsyncConfiguration setCallTimeoutNanos(long callTimeoutNanos) {
	    AsyncConfiguration newAsyncConfiguration = new AsyncConfiguration(callTimeoutNanos);
        setCurrentAsyncConfiguration(newAsyncConfiguration);
        return newAsyncConfiguration;
	}

    /**
     * Equality depends only on callTimeoutNanos, matching hashCode, so two instances with the same
     * timeout are interchangeable as keys.
     */
    @Override
    public boolean equals(Object that) {
        if (that==this) return true;
        if (that==null) return false;
        if (that.getClass()!=getClass()) return false;
        AsyncConfiguration t=(AsyncConfiguration)that;
        if (t.callTimeoutNanos!=callTimeoutNanos) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result+((Long)callTimeoutNanos).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(callTimeoutNanos);
    }
	
}
