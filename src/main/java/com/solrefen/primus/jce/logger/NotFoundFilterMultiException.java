package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.spi0.SpiHelper;

public class NotFoundFilterMultiException extends MultiException {

	private static final long serialVersionUID = -4972671610047393457L;

	@Override
	public synchronized PrimusProviderException findSignificant() {
		// prefer the first exception that is not a "not found" status
		for (Throwable e : exceptions) {
			final PrimusProviderException f = shield(e);
			if (!SpiHelper.isStatusNotFound(f)) {
				return f;
			}
		}
		// If every exception is "not found", falls back to the first one.
		return super.findSignificant();
	}

}
