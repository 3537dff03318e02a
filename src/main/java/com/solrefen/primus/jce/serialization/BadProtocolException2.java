/*
 * Extends BadProtocolException with an optional array of extra objects. Callers get the array back
 * through call(), which yields null when nothing was attached.
 */
package com.solrefen.primus.jce.serialization;

import java.util.concurrent.Callable;

public class BadProtocolException2 extends BadProtocolException implements Callable<Object> {

	private static final long serialVersionUID = -581012875102549039L;

	/**
	 * Transient, so the attached objects are not written when the exception is serialized and read
	 * back as null.
	 */
	private transient final Object[] infoToDrain;

	public BadProtocolException2(int actualProtocolVersion, int expectedProtocolVersion) {
		super(actualProtocolVersion, expectedProtocolVersion);
		this.infoToDrain = null;
	}

	public BadProtocolException2(int actualProtocolVersion, int expectedProtocolVersion, Object... infoToDrain) {
		super(actualProtocolVersion, expectedProtocolVersion);
		this.infoToDrain = infoToDrain;
	}

	@Override
	public Object call() throws Exception {
		// An empty varargs array is reported as null, just like the constructor without extras.
		return (infoToDrain == null || infoToDrain.length == 0) ? null : infoToDrain;
	}

}
