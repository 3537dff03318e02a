package com.solrefen.primus.jce.object;

/**
 * Marker to a class that represents aware of session objects
 */
public interface SessionAware {
	/**
	 * distinguish between persisted key object and session key object
	 * 
	 * @param isSessionObject
	 *            {@code true} if this is a session key
	 */
	void setIsSessionObject(boolean isSessionObject);

	/**
	 * {@code true} if this is a session key
	 * 
	 * @return {@code true} if this is a session key
	 */
	boolean getIsSessionObject();
}
