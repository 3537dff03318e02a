/*
 * Builds the message for a protocol-version mismatch. Both versions are rendered through
 * SerializationBase, and a hint is appended that depends on whether the two versions map to the
 * same platform name.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.encoding.Equality;

public class BadProtocolException extends ResponseException {
	private static final long serialVersionUID = 7091161921804663079L;
	
	public BadProtocolException(int actualProtocolVersion, int expectedProtocolVersion) {
		super(text(actualProtocolVersion, expectedProtocolVersion));
	}
	
	private static String text(int actualProtocolVersion, int expectedProtocolVersion) {
		String text = "incompatible communication protocol version " + SerializationBase.protocolVersionToString(actualProtocolVersion) + "; "
				+ "expected something like " + SerializationBase.protocolVersionToString(expectedProtocolVersion);
		String actualPlatformName = SerializationBase.platformName(actualProtocolVersion);
		String expectedPlatformName = SerializationBase.platformName(expectedProtocolVersion);
		String hint;
		// Matching platform names mean the peer speaks this platform's protocol at another
		// version. Otherwise the hint names both platforms' API ports.
		if (Equality.equals(actualPlatformName, expectedPlatformName))
			hint = " [did you try to talk to a different Series HSM?]";
		else
			hint = " [did you try to talk to the " + actualPlatformName + " API TCP port instead of the " + expectedPlatformName + " API TCP port?]";

		return text + hint;
	}
}
