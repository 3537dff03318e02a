package com.solrefen.primus.jce.file;

import com.solrefen.primus.jce.logger.AddSuppressed;

public class ExceptionProviderHelper {

	/*
	 * If any of the apis provides an exception during the call, raise the first.
	 */
	public static void checkExceptions(Object... objects) {
		if (objects != null) {
			for (Object object : objects) {
				// Nulls and non-providers are skipped. The first throw ends the loop, and later
				// objects go unchecked.
				if (object != null && object instanceof ExceptionProvider) {
					((ExceptionProvider) object).checkExceptions();
				}
			}
		}
	}

	/*
	 * Check all of the apis; raise the first exception and add the others
	 * to it as suppressed.
	 */
	public static void checkExceptionsAll(Object... objects) {
		// Every provider is checked. The first exception in argument order is thrown, with later
		// ones attached as suppressed.
		RuntimeException re = null;
		
		if (objects != null) {
			for (Object object : objects) {
				if (object != null && object instanceof ExceptionProvider) {
					try {
						((ExceptionProvider) object).checkExceptions();
					}
					catch (RuntimeException e) {
						if (re == null) {
							re = e;
						} else {
							AddSuppressed.addSuppressed(re, e);
						}
					}
				}
			}
		}

		if (re != null) {
			throw re;
		}
	}
}
