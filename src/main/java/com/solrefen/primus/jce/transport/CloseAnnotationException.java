/*
 * Records where and when something was closed. Each constructor stores the current thread and
 * time, and getMessage appends both to any given message.
 */
package com.solrefen.primus.jce.transport;

/**
 * CloseAnnotationException
 */
public class CloseAnnotationException extends Exception {
	
	private final transient Thread thread;
	private final long time;



	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 7580797977829133125L;	
	
	public CloseAnnotationException() {
		thread = Thread.currentThread();
		time = System.currentTimeMillis();
	}
	public CloseAnnotationException(String message) {
		super(message);
		thread = Thread.currentThread();
		time = System.currentTimeMillis();
	}
	public CloseAnnotationException(String message, Throwable cause) {
		super(message, cause);
		thread = Thread.currentThread();
		time = System.currentTimeMillis();
	}

	public CloseAnnotationException(Throwable cause) {
		super(cause);
		thread = Thread.currentThread();
		time = System.currentTimeMillis();
	}
	@Override
	public String getMessage() {
		// The age is computed on each call, giving for example "closed, by Thread[...], 250 ms
		// ago". A null or empty message yields only the suffix.
		String sm = super.getMessage();
		String am = "by " + thread + ", " + (System.currentTimeMillis() - time) + " ms ago";
		return sm == null || sm.length() == 0 ? am : sm + ", " + am;
	}

}
