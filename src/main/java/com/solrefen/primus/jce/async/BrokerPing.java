/*
 * Pings through the AsyncBroker on one transport at a fixed interval, rolls the transport over to
 * a new channel when a trigger fires, and reacts to failures. Each next() call runs one cycle:
 * first it checks for a closed channel, missing credentials or a suspension, and if one applies it
 * only sleeps. Otherwise it sends a timed ping whose int status feeds checkRollover, and a
 * successful rollover is followed by a burst of short pings. Any failure other than interruption
 * or disposal closes the transport, optionally kills pending connects to the same host and port,
 * and sleeps a backoff. That backoff grows once no ping has succeeded for a while.
 */
package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusTimeoutException;
import com.solrefen.primus.jce.auth.ChannelAuth;
import com.solrefen.primus.jce.auth.UserInterfaceDisabledHandler;
import com.solrefen.primus.jce.broker.BrokerDisposedException;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.stats.StatisticsPrinter;
import com.solrefen.primus.jce.tcp.TcpChannel;
import com.solrefen.primus.jce.transport.Transport;

import java.nio.channels.ByteChannel;
import java.util.concurrent.TimeUnit;

/**
 * A {@link BrokerPing} retains its {@link Transport}.
 *
 *
 */
class BrokerPing extends BrokerWorker {
	
	
	/**
	 * After a failed ping the worker sleeps 5 s by default. This becomes 60 s once 5 minutes have
	 * passed since the last successful ping; see backoff().
	 */
	private static final int pingBackOffTimeSeconds=PrimusJceConfiguration.getIntegerProperty("pingBackOffTimeSeconds",5);
    private static final int pingLongBackOffTimeSeconds=PrimusJceConfiguration.getIntegerProperty("pingLongBackOffTimeSeconds",60);
    private static final int pingLongBackOffStartSeconds=PrimusJceConfiguration.getIntegerProperty("pingLongBackOffStartSeconds",5*60);
    private static final boolean killConnecting=PrimusJceConfiguration.getBooleanProperty("killConnecting",true);
    private static final int afterRolloverPingSeconds=PrimusJceConfiguration.getIntegerProperty("afterRolloverPingSeconds",2);
    private static final int afterRolloverPingNumber=PrimusJceConfiguration.getIntegerProperty("afterRolloverPingNumber",10);
    private static final boolean sendPingOnClosedChannelToo=PrimusJceConfiguration.getBooleanProperty("sendPingOnClosedChannelToo",true);
    private static final boolean sendPingInLoggedOutStateToo=PrimusJceConfiguration.getBooleanProperty("sendPingInLoggedOutStateToo",false);
    private static final boolean sendPingInSuspendedStateToo=PrimusJceConfiguration.getBooleanProperty("sendPingInSuspendedStateToo",false);
    /**
     * A positive value forces a rollover once that many seconds have passed since the last one;
     * the default -1 disables this.
     */
    private static final int rolloverSimulationSeconds=PrimusJceConfiguration.getIntegerProperty("rolloverSimulationSeconds",-1);
    private static final boolean supportSuggestRollover=PrimusJceConfiguration.getBooleanProperty("supportSuggestRollover",true);
    /**
     * A transport suggestion that comes within this many seconds of the previously accepted one is
     * ignored.
     */
    private static final int suggestRolloverGraceSeconds=PrimusJceConfiguration.getIntegerProperty("suggestRolloverGraceSeconds",120);
    private final AsyncBroker asyncBroker;
	private final long pingIntervalNanos;
	private final long callTimeoutNanos;
	private volatile long lastRollover=System.currentTimeMillis();
	/**
	 * 0 means no rollover suggestion has been accepted yet, so the first one is always taken.
	 */
	private long lastSuggestRolloverTime=0;
	/**
	 * Starts at construction time, so the long backoff cannot begin before
	 * pingLongBackOffStartSeconds have passed.
	 */
	private long lastSuccessfulPing=System.currentTimeMillis();

    public BrokerPing(Transport transport, AsyncBroker asyncBroker, long pingIntervalSeconds) {
        this(transport, asyncBroker, pingIntervalSeconds, pingIntervalSeconds);
	}
    /**
     * The pinger passes no pending map to its superclass. The three-argument constructor uses the
     * ping interval as the call timeout too.
     */
    public BrokerPing(Transport transport, AsyncBroker asyncBroker, long pingIntervalSeconds, long callTimeoutSeconds) {
	    super(transport, null);
	    assert transport!=null;	    
	    assert asyncBroker!=null;
	    assert pingIntervalSeconds>=0;
	    this.asyncBroker=asyncBroker;
	    pingIntervalNanos=TimeUnit.SECONDS.toNanos(pingIntervalSeconds);
	    callTimeoutNanos=TimeUnit.SECONDS.toNanos(callTimeoutSeconds);
	}

    @Override
    protected String threadName() {
         return "broker ping for transport "+AsyncBroker.transportInfo(transport)+" ; interval "+TimeUnit.NANOSECONDS.toSeconds(pingIntervalNanos)+" seconds";
    }

    @Override
    protected void next() throws InterruptedException {
        nextPing();
    }
    private void nextPing() throws InterruptedException {
    	assert asyncBroker!=null;
    	assert pingIntervalNanos>=0;
    	assert transport!=null;
    	boolean rolledover=false;    	
		try {
		    // The interval in milliseconds plus one, so an interval of 0 still sleeps 1 ms; 30 s
		    // gives 30001 ms.
		    long nap=TimeUnit.NANOSECONDS.toMillis(pingIntervalNanos)+1;
		    if (!sendPingOnClosedChannelToo&&!transport.isConnected()) {
		        Thread.sleep(nap);
		        return;
		    }
		    if (!sendPingInLoggedOutStateToo&&!ChannelAuth.hasCredentials(transport)) {
                Thread.sleep(nap);
                return;
		    }
		    if (!sendPingInSuspendedStateToo&&UserInterfaceDisabledHandler.hasSuspension(transport)) {
		        Thread.sleep(nap);
		        return;
		    }		    
            if (AsyncBroker.resetStatsBeforePing) {
                StatisticsPrinter.print(null);
            }
		    // A one-element array that serves as an out-parameter for the numeric status of the
		    // ping.
		    int[] istatus=new int[1];
		    Loggers.PING_LOG.log("ping...");
            long s=System.currentTimeMillis();
            String pingStatus=asyncBroker.ping(callTimeoutNanos, istatus);
            long e=System.currentTimeMillis();
            // String.valueOf turns a null status into "null" for logging.
            pingStatus=String.valueOf(pingStatus); //TODO should be a translation of the int status, not the string
            String time="("+(e-s)+"ms)";
            Loggers.PING_LOG.log("ping:",pingStatus, time);
			rolledover=checkRollover(istatus[0]);
			if (rolledover) {
				// The burst interval is the smaller of the normal nap and
				// afterRolloverPingSeconds, plus one. With a 30 s interval and the default of 2 s,
				// that is min(30001, 2000) + 1 = 2001 ms.
				rolloverPings(Math.min(nap, TimeUnit.SECONDS.toMillis(afterRolloverPingSeconds))+1);
			}
			// Updated only when the ping and any rollover burst finished without throwing;
			// backoff() measures from this value.
			lastSuccessfulPing=System.currentTimeMillis();
			Thread.sleep(nap);
		} catch (BrokerDisposedException e) {
		    Loggers.PING_LOG.log(Levels.notice,"ping exception:", e);
		    throw (InterruptedException)(new InterruptedException().initCause(e));
        } catch (InterruptedException e) {
            throw e;
		} catch (Throwable e) {
            AsyncBroker.stats.event("asyncbroker-ping-exception");
		    Loggers.PING_LOG.log(Levels.notice,"ping exception:", e);
		    Loggers.ASYNC_LOG.log(Levels.notice,"AsyncBroker ping exception:", e);
			closeTransportKillConnecting(new PrimusProviderException(e));
			// rolledover is true only when the failure came after a rollover was carried out, that
			// is, from the burst of pings.
			if (rolledover) {
                pushRollover();
			}
			backoff();
		}

    }
    /**
     * Closes the transport first. Then, if killConnecting is on and a configuration exists, it
     * kills connect attempts to that host and port.
     */
    private void closeTransportKillConnecting(Exception reason) throws InterruptedException {
    	assert transport!=null;
    	transport.close(reason);
    	if (killConnecting) {
    		TransportConfiguration transportConfiguration=transport.getTransportConfiguration();
            if (transportConfiguration!=null) {
                TcpChannel.killConnecting(transportConfiguration.getHost(), transportConfiguration.getPort());
            }
    	}
    }
    private void backoff() throws InterruptedException {
    	long backoffTime=TimeUnit.SECONDS.toMillis(pingBackOffTimeSeconds);
    	long longBackOffTime=TimeUnit.SECONDS.toMillis(pingLongBackOffTimeSeconds);
    	long longBackOffStart=TimeUnit.SECONDS.toMillis(pingLongBackOffStartSeconds);
    	// With the defaults, a last success 6 minutes ago gives 360000 >= 300000, so the worker
    	// sleeps 60000 ms; otherwise it sleeps 5000 ms. A negative start disables the long
    	// backoff, and a non-positive time skips the sleep.
    	if (longBackOffStart>=0&&System.currentTimeMillis()>=lastSuccessfulPing+longBackOffStart) {
    		backoffTime=longBackOffTime;
    	}
    	if (backoffTime>0) {
    		Thread.sleep(backoffTime);
    	}
    }
    /**
     * Any of three triggers can ask for a rollover: a CONNECTION_EXPIRING status, the simulation
     * timer, or a suggestion from the transport. Each trigger is counted and logged even when
     * pingTriggersRollover is off. The method returns true only if rollover is enabled and
     * transport.rollover() yields a channel.
     */
    private boolean checkRollover(int status) throws InterruptedException {
    	long now=System.currentTimeMillis();
    	boolean triggerRollover=AsyncBroker.pingTriggersRollover;
        boolean channelExpires=status==StatusIds.CONNECTION_EXPIRING;
        boolean simulateRollover=rolloverSimulationSeconds>0&&now>=lastRollover+TimeUnit.SECONDS.toMillis(rolloverSimulationSeconds);
        boolean suggestRollover=false;
        if (supportSuggestRollover) {
			assert transport!=null;
	        long suggestRolloverTime=transport.suggestRollover();
	        
	        // A value of 0 means no suggestion. With the 120 s grace, a first suggestion at T is
	        // accepted, one at T+60 s is ignored, and one at T+120 s is accepted.
	        if (suggestRolloverTime!=0
	        		&&(lastSuggestRolloverTime==0||suggestRolloverTime>=lastSuggestRolloverTime+TimeUnit.SECONDS.toMillis(suggestRolloverGraceSeconds))) {
	        	lastSuggestRolloverTime=suggestRolloverTime;
	        	suggestRollover=true;
	        }
        }
        if (channelExpires) {
            AsyncBroker.stats.event("asyncbroker-channel-expires");
            Loggers.ROLLV_LOG.log("channel-expires");
        }
        if (simulateRollover) {
            AsyncBroker.stats.event("asyncbroker-simulate-rollover");
            Loggers.ROLLV_LOG.log("simulate-rollover");
        }
        if (suggestRollover) {
            AsyncBroker.stats.event("asyncbroker-suggest-rollover");
            Loggers.ROLLV_LOG.log("suggest-rollover");
        }
        boolean doRollover=triggerRollover&&(suggestRollover||simulateRollover||channelExpires);
        if (!doRollover) {
            return false;
        }
    	// Set before the rollover attempt, so the simulation timer restarts even when rollover()
    	// returns null.
    	lastRollover=now;
        assert transport!=null;
        ByteChannel rbc=transport.rollover();
        if (rbc==null) return false;
        return true;
    }
	/**
	 * The do-while with a post-decrement runs afterRolloverPingNumber + 1 pings, which is 11 with
	 * the default of 10. Each ping uses nap as its timeout. A timeout pushes a rollover and the
	 * loop continues. Any other runtime exception is rethrown with the first and last timeouts
	 * attached as suppressed exceptions.
	 */
	private void rolloverPings(long nap) throws InterruptedException {
		assert transport!=null;		
		int i=afterRolloverPingNumber;
		PrimusTimeoutException first=null, last=null;
		do {
			Thread.sleep(nap);
            try {
                asyncBroker.ping(TimeUnit.MILLISECONDS.toNanos(nap));
            } catch (PrimusTimeoutException f) {
                first=first==null?f:first;
                last=f;
                pushRollover();
            } catch (RuntimeException e) {
                AddSuppressed.addSuppressed(e,first,last);
                throw e;
            }
		} while(i-->0);		
	}
	/**
	 * Sends a null payload on the transport; a provider exception is only logged and never
	 * propagates.
	 */
	private void pushRollover() {
	    try {
	        assert transport!=null;
	        transport.send((PrimusSerializable)null);
        } catch (PrimusProviderException e) {
            Loggers.WARN_LOG.log(Levels.notice,"pushRollover:", e);
        }	    
	}
}
