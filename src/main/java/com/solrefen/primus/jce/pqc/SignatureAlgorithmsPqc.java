/*
 * Defines the signature method constants for the post-quantum algorithms. Each constant registers
 * a CommandId with a primary name, its alias strings (dotted OIDs with and without an "OID."
 * prefix, and some short names), the HsmMethods code and the field's own name. It then keeps the
 * hash that getHash returns. getName, getConstant and getCommands answer lookups from that shared
 * registry.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;
import com.solrefen.primus.jce.spi2.HsmMethods;

import java.util.Collection;

public class SignatureAlgorithmsPqc {
	/**
	 * Must stay declared above the constants: static initializers run in textual order, so a
	 * registry declared later would still be null when they register.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry();

	/**
	 * Random and Deterministic variants are separate commands, each with its own name and aliases.
	 */
	public static final int metDilithiumRandom = new CommandId("Dilithium", new String[]{"DilithiumRandom", "2.16.840.1.101.3.4.3.17", "OID.2.16.840.1.101.3.4.3.17"}, Integer.valueOf(HsmMethods.metDilithiumRandom), "metDilithiumRandom", registry).getHash();
	public static final int metDilithiumDeterministic = new CommandId("DilithiumDeterministic", new String[]{"2.16.840.1.101.3.4.3.17.17", "OID.2.16.840.1.101.3.4.3.17.17", "ML-DSA"}, Integer.valueOf(HsmMethods.metDilithiumDeterministic), "metDilithiumDeterministic", registry).getHash();

	public static final int metSphincsPlusRandom = new CommandId("SphincsPlus", new String[]{"SphincsPlusRandom", "1.3.6.1.4.1.44668.7.2.2.1", "OID.1.3.6.1.4.1.44668.7.2.2.1"}, Integer.valueOf(HsmMethods.metSphincsPlusRandom), "metSphincsPlusRandom", registry).getHash();
	public static final int metSphincsPlusDeterministic = new CommandId("SphincsPlusDeterministic", new String[]{"1.3.6.1.4.1.44668.7.2.2.1.1", "OID.1.3.6.1.4.1.44668.7.2.2.1.1", "SLH-DSA"}, Integer.valueOf(HsmMethods.metSphincsPlusDeterministic), "metSphincsPlusDeterministic", registry).getHash();

	public static final int metLms = new CommandId("Lms", new String[]{"1.3.6.1.4.1.279.2", "OID.1.3.6.1.4.1.279.2"}, Integer.valueOf(HsmMethods.metLms), "metLms", registry).getHash();

	public static final int metXmss = new CommandId("Xmss", new String[]{"1.3.6.1.4.1.279.2.3", "OID.1.3.6.1.4.1.279.2.3"}, Integer.valueOf(HsmMethods.metXmss), "metXmss", registry).getHash();

	public static String getName(int hash) {
		return registry.getName(hash);
	}
	public static int getConstant(String s) {
		return registry.getConstant(s);
	}
	public static Collection<CommandId> getCommands() {
		return registry.getCommands();
	}
}
