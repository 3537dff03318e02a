/*
 * Registers miscellaneous cipher constants in this class's own CommandIdRegistry, kept apart from
 * the one in CipherAlgorithms. The lookups here therefore see only entries built in this class's
 * static block. Each constant is the getHash() value of a CommandId created with a name, an
 * HsmMethods value and a label.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.util.Collection;

// class for miscellaneous and custom ciphers
public class CipherAlgorithmsX {
	/**
	 * This must stay above the static block so that it is initialized before the CommandId
	 * constructors receive it.
	 */
	private final static CommandIdRegistry registry = new CommandIdRegistry(0);

	/**
	 * @return  the string description of constant, as held by the registry
	 */
	public static String getName(int constant) { return registry.getName(constant); }

	/**
	 * @return  the constant corresponding to this name, as held by the registry
	 */
	public static int getConstant(String name) { return registry.getConstant( name); }

	public static Collection<CommandId> getCommands() {return registry.getCommands();}

	public final static int metRsaOaep1;

	public final static int metChaCha20;
	public final static int metChaCha20AEAD;

	public final static int metRsaOaep3224;
	public final static int metRsaOaep3256;
	public final static int metRsaOaep3384;
	public final static int metRsaOaep3512;

	static {

		// The label here follows the HsmMethods name, metRsaSha1Oaep160, rather than this field's
		// name.
		metRsaOaep1 = new CommandId(
				"RSApaddingOAEPwithSHA1",
				HsmMethods.metRsaSha1Oaep160, "metRsaSha1Oaep160", registry).getHash();

		metChaCha20 = new CommandId("ChaCha20",
				   HsmMethods.metChaCha20, "metChaCha20", registry).getHash();
		// As with metRsaOaep1, the label follows the HsmMethods name, metChaCha20Poly1305, not the
		// field name.
		metChaCha20AEAD = new CommandId("ChaCha20AEAD",
				   HsmMethods.metChaCha20Poly1305, "metChaCha20Poly1305", registry).getHash();

		// The SHA3 OAEP entries follow the same three-argument pattern as the SHA2 OAEP entries in
		// CipherAlgorithms. They differ only in name, HsmMethods value and label.
		metRsaOaep3224 = new CommandId(
				"RSApaddingOAEPwithSHA3224",
				HsmMethods.metRsaSha3Oaep224, "metRsaSha3Oaep224", registry).getHash();
		metRsaOaep3256 = new CommandId(
				"RSApaddingOAEPwithSHA3256",
				HsmMethods.metRsaSha3Oaep256, "metRsaSha3Oaep256", registry).getHash();
		metRsaOaep3384 = new CommandId(
				"RSApaddingOAEPwithSHA3384",
				HsmMethods.metRsaSha3Oaep384, "metRsaSha3Oaep384", registry).getHash();
		metRsaOaep3512 = new CommandId(
				"RSApaddingOAEPwithSHA3512",
				HsmMethods.metRsaSha3Oaep512, "metRsaSha3Oaep512", registry).getHash();
	}

}
