package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.conf.ThreadLocal;
import com.solrefen.primus.jce.logger.ExceptionInformationExtractor;
import com.solrefen.primus.jce.logger.Loggers;

/**
 * Preset of a key name or password
 * 
 */
public class PresetName {
	/**
	 * Each slot is read and emptied with getAndSet, so a preset value is consumed once.
	 */
	private static final ThreadLocal<String> presetName = new ThreadLocal<String>();
	private static final ThreadLocal<char[]> presetPassword = new ThreadLocal<char[]>();

	/**
	 * Presets the name of a key for the current thread. Logs a warning if a
	 * name was already set.
	 * 
	 * @param name
	 *            the name of the key
	 */
	public static void setName(final String name) {
		// Setting null empties the slot without a warning. Replacing a non-null name logs a
		// warning with the caller's stack trace.
		final String old = presetName.getAndSet(name);
		if (name != null && old != null)
			Loggers.WARN_LOG.log("name already set, at", new ExceptionInformationExtractor(new Exception()));
	}

	/**
	 * Presets a copy of the password of a key for the current thread. A
	 * previously set password is cleared, and a warning is logged if one was
	 * already set.
	 * 
	 * @param password
	 *            the unsecured password
	 */
	public static void setPassword(final char[] password) {
		// The slot keeps its own clone, so the caller may clear its array afterwards. The replaced
		// copy is cleared before the warning check, which only tests the reference.
		char[] old = presetPassword.getAndSet(Credentials.clone(password));
		Credentials.clear(old);
		if (password != null && old != null)
			Loggers.WARN_LOG.log("password already set, at", new ExceptionInformationExtractor(new Exception()));
	}

	/**
	 * Gets and clears the preset name.
	 * 
	 * @return the key name or null
	 * @deprecated the use of {@link #consumeName()} is preferred
	 */
	@Deprecated
	public static String getName() {
		return consumeName();
	}

	/**
	 * Gets and clears the preset name.
	 * 
	 * @return the key name or null
	 */
	public static String consumeName() {
		// A second call returns null until a name is set again.
		return presetName.getAndSet(null);
	}

	/**
	 * Gets and clears the preset password.
	 * 
	 * @return the unsecured password or null
	 * @deprecated the use of {@link #consumePassword()} is preferred
	 */
	@Deprecated
	public static char[] getPassword() {
		return consumePassword();
	}

	/**
	 * Gets and clears the preset password.
	 * 
	 * @return the unsecured password or null
	 */
	public static char[] consumePassword() {
		// The returned array is handed to the caller, who is then responsible for clearing it.
		return presetPassword.getAndSet(null);
	}
}
