package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusLoginCallback;
import com.solrefen.primus.jce.PrimusLoginException;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Credentials of a lazy login: stored first, used by the first channel that needs a login.
 * Copies share the use count.
 */
public class LazyCredentials extends Credentials {

	private final AtomicLong uses;

	public LazyCredentials(final String user, final char[] password)
	throws PrimusLoginException {
		super(user, password);
		this.uses = new AtomicLong();
	}

	public LazyCredentials(final String user, final PrimusLoginCallback loginCallback, final Object loginCallbackContext)
	throws PrimusLoginException {
		super(user, loginCallback, loginCallbackContext);
		this.uses = new AtomicLong();
	}

	protected LazyCredentials(final LazyCredentials that) {
		super(that);
		this.uses = that.uses;
	}

	/**
	 * Counts one use and returns the count before it, so 0 marks the first use.
	 */
	public long use() {
		return uses.getAndIncrement();
	}

	/**
	 * Stays a LazyCredentials, so that caches holding copies still recognise it.
	 */
	@Override
	public Object clone2() {
		return new LazyCredentials(this);
	}
}
