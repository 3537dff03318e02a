/*
 * Holds the eventual outcome of one request. A producer thread calls setResponse, setException or
 * cancel; each stores the result and calls notifyAll. Consumers block in waitResponse on the same
 * monitor until the request is no longer pending. All mutable state is guarded by the object's
 * monitor, and getResponse either returns the response or rethrows a stored exception wrapped in
 * AsyncBrokerException.
 */
package com.solrefen.primus.jce.async;

import com.solrefen.primus.jce.broker.AsyncBrokerException;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.stats.Statistics;

/**
 * A request sent to Primus whose response (or exception) is delivered later,
 * typically by a receiver thread. Callers wait for the result with waitResponse.
 */
public class PendingRequest {
	
	private static final Statistics stats = Statistics.get(PendingRequest.class);
	
	private final Request request;
	
	private long connectionInstance = -1;
	
	private Response response = null;
	private Exception exception = null;
	
	private boolean canceled = false;

	public PendingRequest(Request request) {
		if(request == null) {
			throw new IllegalArgumentException("null request");
		}
		this.request = request;
	}
	
	public Request getRequest() {
		return request;
	}
	
	public synchronized boolean isPending() {
		return response == null && exception == null;
	}
	
	public Response waitResponse()
		throws InterruptedException {
		return waitResponse(-1);
	}
	
	/**
	 * @param millis < 0 for infinite timeout
	 */
	public Response waitResponse(final long millis)
		throws InterruptedException {
		return waitResponse(millis, true);
	}
	
	/**
	 * @param millis < 0 for infinite timeout
	 */
	public synchronized Response waitResponse(final long millis, boolean waitless)
		throws InterruptedException {
		// Negative millis loops on wait() until a result arrives, which also covers spurious
		// wakeups. Positive millis waits once and then falls through to the pending check, and
		// zero never waits but just polls.
		if(millis < 0) {
			while(isPending()) {
				stats.event("pendingrequest-wait");
				wait();
				waitless = false;
			}
		}
		else if(millis > 0) {
			if(isPending()) {
				stats.event("pendingrequest-timed-wait");
				wait(millis);
				waitless = false;
			}
		}
		if(isPending()) {
			return null;
		}
		else {
			// waitless stays true only when no wait was made, so this event counts calls whose
			// result was already present; callers passing false suppress it.
			if(waitless) {
				stats.event("pendingrequest-waitless");
			}
			return getResponse();
		}
	}
	
	/**
	 * @precondition response != null || exception != null
	 */
	public synchronized Response getResponse() {
		if(isPending()) {
			throw new IllegalStateException("request still pending");
		}
		// The exception is checked before the response, so a cancel after a response still makes
		// this throw.
		if(exception != null) {
			stats.event("pendingrequest-exception");
			throw new AsyncBrokerException(exception);
		}
		return response;
	}
	
	public synchronized void setResponse(final Response response) {
		if(this.response != null) {
			throw new IllegalStateException("response already set");
		}
		if(response == null) {
			throw new IllegalArgumentException("null response");
		}
		this.response = response;
		notifyAll();
	}
	
	public synchronized void setException(final Exception exception) {
		if(exception == null) {
			throw new IllegalArgumentException("null exception");
		}
		this.exception = exception;
		notifyAll();
	}
	
	public void cancel() {
		cancel(null);
	}
	
	/**
	 * canceled is set even when a result already exists. A new exception is stored only when none
	 * is present, with reason, if given, as its cause.
	 */
	public synchronized void cancel(Throwable reason) {
		this.canceled = true;
		if (exception == null) {
			AsyncBrokerException e = new AsyncBrokerException("canceled");
			if (reason != null) {
				e.initCause(reason);
			}
			setException(e);
		}
	}
	
	public synchronized boolean isCanceled() {
		return this.canceled;
	}
	
	public synchronized void setConnectionInstance(final long connectionInstance) {
		this.connectionInstance = connectionInstance;
	}
	
	public synchronized long getConnectionInstance() {
		return this.connectionInstance;
	}
	
	@Override
	public String toString() {
		return "PendingRequest[" + request + ", " + response + ", " + exception + (canceled ? ", canceled" : "") + "]";
	}
}
