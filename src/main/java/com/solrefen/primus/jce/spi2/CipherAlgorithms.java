/*
 * Sets each cipher constant when the class loads. It does this by building a CommandId in the
 * class-private registry from a name, an HsmMethods value and a label, then keeping the int that
 * getHash() returns. The static lookups getName, getConstant and getCommands all read that one
 * registry. They therefore see only the entries this static block has created. Two assertions fix
 * the expected values of two entries.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.util.Collection;

public class CipherAlgorithms {
	/**
	 * This is declared above the static block because Java runs static initializers in textual
	 * order. Moved below it, the registry would still be null when the CommandId constructors
	 * receive it.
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

	/**
	 * This answers with whatever the registry holds for the CommandIds built in the static block
	 * below.
	 */
	public static Collection<CommandId> getCommands() {return registry.getCommands();}
	

	public final static int metRsaPkcsNone;

	public final static int metRsaOaep224;
	public final static int metRsaOaep256;
	public final static int metRsaOaep384;
	public final static int metRsaOaep512;

	public final static int metRsaNone;

	public final static int metAes;      // CBC_PAD mode unless otherwise designated
    public final static int metCamellia; // CBC_PAD mode unless otherwise designated

	public final static int metAesGcm;
	public final static int metAesCtr;

	public final static int metAesEcb;
	public final static int metCamelliaEcb;
	public final static int metTdeaEcb;

	public final static int metTdeaCbc;

	public final static int metAesCbcNoPadding;
    public final static int metCamelliaCbcNoPadding;
	public final static int metTdeaCbcNoPadding;

	static {

		// Unlike the other entries, this one passes an array of alternative names, including OID
		// forms, before the HsmMethods value.
		metRsaPkcsNone = new CommandId("RSA",
		    	   new String [] {"rawRSApaddingPKCS", "1.2.840.113549.1.1.1", "OID.1.2.840.113549.1.1.1"},
				   HsmMethods.metRsaPkcsNone, "metRsaPkcsNone", registry).getHash();

		metRsaOaep224 = new CommandId(
				"RSApaddingOAEPwithSHA224",
				HsmMethods.metRsaOaep224, "metRsaOaep224", registry).getHash();
		metRsaOaep256 = new CommandId(
				"RSApaddingOAEPwithSHA256",
				HsmMethods.metRsaOaep256, "metRsaOaep256", registry).getHash();
		metRsaOaep384 = new CommandId(
				"RSApaddingOAEPwithSHA384",
				HsmMethods.metRsaOaep384, "metRsaOaep384", registry).getHash();
		metRsaOaep512 = new CommandId(
				"RSApaddingOAEPwithSHA512",
				HsmMethods.metRsaOaep512, "metRsaOaep512", registry).getHash();

		metRsaNone = new CommandId("RSAnopadding",
				   HsmMethods.metRsaNone, "metRsaNone", registry).getHash();

		// This label is a comma-separated list of three names, where most entries give a single
		// name.
		metAes = new CommandId("AES",
				   HsmMethods.metAesCbcPadded, "metAes, metAesCbc, metAesCbcPadded", registry).getHash();
        metCamellia = new CommandId("Camellia",
                   HsmMethods.metCamelliaCbc, "metCamellia, metCamelliaCbc, metCamelliaCbcPadded", registry).getHash();

		metAesGcm = new CommandId("AES_GCM",
				   HsmMethods.metAesGcm, "metAesGcm", registry).getHash();
		metAesCtr = new CommandId("AES_CTR",
				   HsmMethods.metAesCtr, "metAesCtr", registry).getHash();

		metAesEcb = new CommandId("AES_ECB",
				   HsmMethods.metAesEcb, "metAesEcb", registry).getHash();
        metCamelliaEcb = new CommandId("CAMELLIA_ECB",
                   HsmMethods.metCamelliaEcb, "metCamelliaEcb", registry).getHash();
		metTdeaEcb = new CommandId("TDEA_ECB",
				   HsmMethods.metTdeaEcb, "metTdeaEcb", registry).getHash();

		metTdeaCbc = new CommandId("TDEA_CBC",
				   HsmMethods.metTdeaCbcPadded, "metTdeaCbc", registry).getHash();

		// These three entries pass the literals 106, 107 and 108 in the position where the other
		// entries pass an HsmMethods constant.
		metAesCbcNoPadding = new CommandId("AES_CBC_NoPadding", 106, "metAesCbc", registry).getHash();
        metCamelliaCbcNoPadding = new CommandId("CAMELLIA_CBC_NoPadding", 107, "metCamelliaCbc", registry).getHash();
		metTdeaCbcNoPadding = new CommandId("TDEA_CBC_NoPadding", 108, "metTdeaCbc", registry).getHash();

		// These checks run only when assertions are enabled. They then fail class initialization
		// with an AssertionError if getHash() yields other values for these two entries.
		assert metRsaPkcsNone == 13;
		assert metCamelliaEcb == 27;
	}

}
