/*
 * Builds a named key reference from the name and password that PresetName holds for the current
 * thread. Both values are consumed, and the plain password is cleared once it has been hashed.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.logger.Loggers;

/**
 * Reference to a key by a label used implicitly when using pre-set name or
 * password.
 */
public class PresetNamedKeyReference extends NamedKeyReferenceBase {
	private static final long serialVersionUID = 5386516742778088670L;

	private PresetNamedKeyReference(final String presetName, final char[] presetPassword) {
		super(presetName, hash(presetPassword));
	}

	public static PresetNamedKeyReference fromPresetName() {
		final String presetName = PresetName.consumeName();
		// Both values are consumed even when no name is set, so a stray password cannot carry over
		// to a later call on this thread.
		final char[] presetPassword = PresetName.consumePassword();
		if (presetPassword != null && presetName == null)
			Loggers.WARN_LOG.log("ignoring sole preset password");
		try {
			return presetName == null ? null : new PresetNamedKeyReference(presetName, presetPassword);
		} finally {
			// Runs after the constructor has hashed the password, so the plain chars are wiped on
			// both the success and the exception path.
			Credentials.clear(presetPassword);
		}
	}
}
