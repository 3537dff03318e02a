/*
 * Base for the async broker's background workers. start runs the object on a daemon thread. That
 * thread installs diagnostic context and then calls the subclass's next repeatedly until dispose
 * sets the disposed flag and interrupts it. Subclasses share the transport and an Integer-keyed
 * map of PendingRequest objects. The helpers turn interrupt-caused failures into
 * InterruptedException, and fail outstanding requests when an IOException appears in a cause
 * chain.
 */
package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.broker.AsyncBrokerException;
import com.solrefen.primus.jce.broker.Disposable;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.monitoring.PrintStreamFactory;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.ClientId;
import com.solrefen.primus.jce.stats.StatisticsPrinter;
import com.solrefen.primus.jce.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.BlockingQueue;

/**
 * A runnable worker task implemented as a daemon thread.
 *
 * As with com.solrefen.primus.jce.broker.Broker and RequestBroker,
 * no synchronization provided here -- to be provided by subclasses.
 *
 * @see com.solrefen.primus.jce.broker.Broker
 * @see com.solrefen.primus.jce.broker.RequestBroker
 */
abstract class BrokerWorker implements Runnable, Disposable {
	
	protected final boolean avoidFlush = PrimusJceConfiguration.getBooleanProperty("AsyncBroker.receiver.avoidFlush", false);
	
	protected final Transport transport;
	protected final BlockingHashMap<Integer,PendingRequest> pendingMap;
	private Thread runner = null;
	/**
	 * Volatile so the worker thread's loop sees a dispose made from another thread.
	 */
	private volatile boolean disposed = false;
	
	public BrokerWorker(Transport transport, BlockingHashMap<Integer,PendingRequest> pendingMap) {
		this.transport = transport;
		this.pendingMap = pendingMap;
	}
	
	/**
	 * Meant to be called at most once; the assert catches a second call when assertions are
	 * enabled. The daemon flag keeps the worker from holding the JVM open.
	 */
	public void start() {
		assert runner == null;
		runner = new Thread(this, threadName());
		runner.setDaemon(true);
		runner.start();
	}
	
	public boolean isAlive() {
		return runner != null && runner.isAlive();
	}
	
	@Override
	public void dispose() {
		// The flag is set before the interrupt so that when next() throws InterruptedException,
		// the loop in run finds disposed true and exits. If dispose comes before start, a later
		// run returns without calling next.
		disposed = true;
		Thread runner = this.runner;
		if(runner != null) {
			runner.interrupt();
		}
	}
	
	@Override
	public boolean isDisposed() {
		return disposed;
	}
	
	protected abstract String threadName();
	
	@Override
	public void run() {
		DiagnosticContext.put(ClientId.class, ClientId.getClientId());
		DiagnosticContext.put(transport == null ? null : transport.getTransportConfiguration());
		// An interrupt without dispose only ends the current next() call, and the loop then
		// continues.
		while(!disposed) {
			try {
				next();
			} catch(InterruptedException e) {
				// loop re-checks disposed
			}
		}
	}
	
	protected abstract void next()
		throws InterruptedException;
	
	@Override
	public String toString() {
		Thread runner = this.runner;
		return runner == null ? "unstarted " + threadName() : runner.getName();
	}
	
	/**
	 * Walks the cause chain from e. If any link is a ClosedByInterruptException or
	 * InterruptedException, it throws a new InterruptedException whose cause is e; otherwise it
	 * returns normally. For example, an IOException caused by ClosedByInterruptException becomes
	 * an InterruptedException that run absorbs.
	 */
	protected static void checkForClosedByInterruptException(Throwable e)
		throws InterruptedException {
		Throwable f;
		for(f = e; f != null; f = f.getCause()) {
			if(f instanceof ClosedByInterruptException) {
				break;
			}
			if(f instanceof InterruptedException) {
				break;
			}
		}
		if(f != null) {
			throw (InterruptedException) new InterruptedException().initCause(e);
		}
	}
	
	protected void flushOnEofException(Throwable e, BlockingHashMap<Integer,PendingRequest> pendingMap, Transport transport, BlockingQueue<PendingRequest> outQueue) {
		Throwable f;
		// Any IOException in the chain, including e itself, triggers the flush; other failures
		// leave the pending requests untouched.
		for(f = e; f != null; f = f.getCause()) {
			if(f instanceof IOException) {
				break;
			}
		}
		if(f != null) {
			String s = null;
			if(AsyncBroker.appendStatsToApplicationException) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				StatisticsPrinter.print(PrintStreamFactory.printStreamFor(out), 0, false);
				s = StringEncoding.decode(out.toByteArray());
				// Trailing newlines are stripped, so text ending in two newlines loses both.
				// Output that is empty or only newlines yields null, and then no statistics suffix
				// is appended.
				while(s.length() > 0 && s.charAt(s.length() - 1) == '\n') {
					s = s.substring(0, s.length() - 1);
				}
				if(s.length() == 0) {
					s = null;
				}
				else {
					s = "Primus HSM statistics: " + s;
				}
			}
			String t = "channel disrupted: " + e;
			if(s != null) {
				t = t + ": " + s;
			}
			Exception g = new AsyncBrokerException(t, e);
			AsyncBroker.removeCancelPendings(pendingMap, transport, g, true, false, outQueue);
		}
	}
}
