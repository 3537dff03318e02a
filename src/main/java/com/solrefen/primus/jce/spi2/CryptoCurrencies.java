/*
 * Registers one command id per supported currency in a private registry and exposes each id's hash
 * as a public constant. main prints the registry as a C enum declaration for use on the server
 * side.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;

public class CryptoCurrencies {

	/**
	 * Must be declared before the constants: static initializers run in textual order, so the
	 * registry would still be null when each CommandId is built.
	 */
	private static final CommandIdRegistry cryptoCurrenciesRegistry = new CommandIdRegistry();

	public static final int NOT_SPECIFIED =
			new CommandId("cryptoCurrencyNotSpecified", 0, cryptoCurrenciesRegistry).getHash();

	public static final int BITCOIN = new CommandId("cryptoCurrencyBitcoin", 1, cryptoCurrenciesRegistry).getHash();

	public static final int ETHEREUM =
			new CommandId("cryptoCurrencyEthereum", 2, cryptoCurrenciesRegistry).getHash();

	public static final int STELLAR = new CommandId("cryptoCurrencyStellar", 3, cryptoCurrenciesRegistry).getHash();

	public static final int IOTA = new CommandId("cryptoCurrencyIota", 4, cryptoCurrenciesRegistry).getHash();

	public static final int RIPPLE = new CommandId("cryptoCurrencyRipple", 5, cryptoCurrenciesRegistry).getHash();

	public static final int CARDANO = new CommandId("cryptoCurrencyCardano", 6, cryptoCurrenciesRegistry).getHash();

	public static void main(String[] args) {
		dumpCurrencies(System.out);
	}

	/**
	 * Entries appear in the order getCommands returns them. Only the entry with hash 0 gets an
	 * explicit value, and the others rely on C numbering continuing from the previous entry.
	 */
	public static void dumpCurrencies(PrintStream out) {
		out.println("// crypto_enums.h");
		out.println("enum e_currency : uint32_t {");
		for (CommandId command : cryptoCurrenciesRegistry.getCommands()) {
			String serverSideName = String.valueOf(command.getName());
			if (command.getHash() == 0) {
				out.println("   " + serverSideName + " = " + command.getHash() + ",");
			} else {
				out.println("   " + serverSideName + ",");
			}
		}
		out.println("};");
	}
}
