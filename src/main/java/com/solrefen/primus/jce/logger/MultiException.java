/*
 * Gathers throwables into one exception and reports the first one added as the one that matters,
 * wrapped as a PrimusProviderException if it is not already one. Methods that touch the list are
 * synchronized, so concurrent adds and reads do not race. getMessage describes the list through
 * findSignificant, so a subclass that overrides it also changes the message.
 */
package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.PrimusProviderException;

import java.util.LinkedList;

public class MultiException extends PrimusProviderException {
	private static final long serialVersionUID = 7726011653172178783L;

	protected final LinkedList<Throwable> exceptions = new LinkedList<Throwable>();

	public MultiException() {
		super();
	}

	public MultiException(Throwable throwable) {
		this();
		add(throwable);
	}

	public MultiException(Throwable[] throwables) {
		this();
		add(throwables);
	}

	/**
	 * Null throwables are skipped, so size counts only real entries.
	 */
	public synchronized MultiException add(Throwable throwable) {
		if (throwable != null) {
			exceptions.add(throwable);
		}
		return this;
	}

	public synchronized MultiException add(Throwable[] throwables) {
		if (throwables != null) {
			for (Throwable throwable : throwables) {
				add(throwable);
			}
		}
		return this;
	}

	public synchronized Throwable[] getExceptions() {
		return exceptions.toArray(new Throwable[0]);
	}

	/**
	 * Returns null when empty; otherwise returns the earliest entry, shielded.
	 */
	public synchronized PrimusProviderException findSignificant() {
		if (exceptions.isEmpty()) {
			return null;
		}
		return shield(exceptions.get(0));
	}

	/**
	 * Never returns null. An empty list yields a wrapped new IllegalArgumentException instead.
	 */
	public PrimusProviderException safeFindSignificant() {
		final PrimusProviderException significant = findSignificant();
		return (significant == null) ? shield(new IllegalArgumentException()) : significant;
	}

	protected PrimusProviderException shield(Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		if (throwable instanceof PrimusProviderException) {
			return (PrimusProviderException) throwable;
		} else {
			return new PrimusProviderException(throwable);
		}
	}

	public synchronized int size() {
		return exceptions.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * With two entries the message reads "multi-exception-list of 2 ; preferred being " followed
	 * by the preferred exception's string form.
	 */
	@Override
	public synchronized String getMessage() {
		final int size = size();
		if (size == 0) {
			return "empty multi-exception-list";
		}

		final Throwable preferred = findSignificant();
		if (size == 1) {
			return "multi-exception of " + preferred;
		}
		return "multi-exception-list of " + size + " ; preferred being " + preferred;
	}
}
