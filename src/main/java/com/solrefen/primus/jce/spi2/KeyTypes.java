package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;

/**
 * Object type constants. Each value is the CommandId hash registered in a shared registry, used
 * for lookup by name and for the C enum dump.
 */
public class KeyTypes {
	/**
	 * Must stay above the constants: static initializers run in textual order, and the constants
	 * register into it.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry();
	
	public static final int NOT_SPECIFIED = new CommandId("NotSpecified", 0x0, "typeNotSpecified", registry).getHash();
	public static final int PRIVATE_KEY = new CommandId("PrivateKey", 0x1, "typePrivateKey", registry).getHash();
	public static final int PUBLIC_KEY = new CommandId("PublicKey", 0x2, "typePublicKey", registry).getHash();
	public static final int SECRET_KEY = new CommandId("SecretKey", 0x3, "typeSecretKey", registry).getHash();
	public static final int USER_CREDENTIALS = new CommandId("UserCredentials", 0x4, "typeUserCredentials", registry).getHash();
	public static final int CERTIFICATE = new CommandId("Certificate", 0x5, "typeCertificate", registry).getHash();
	public static final int KEY_PAIR = new CommandId("KeyPair", 0x6, "typeKeyPair", registry).getHash();
	public static final int DATA_OBJECT = new CommandId("DataObject", 0x7, "typeDataObject", registry).getHash();
	public static final int EKA_PRIVATE_KEY = new CommandId("EkaPrivateKey", 0x8, "typeEkaPrivateKey", registry).getHash();
	public static final int EKA_KEY_PAIR = new CommandId("EkaKeyPair", 0x9, "typeEkaKeyPair", registry).getHash();
    public static final int RKS_PRIVATE_KEY = new CommandId("RksPrivateKey", 0xA, "typeRksPrivateKey", registry).getHash();
    public static final int RKS_KEY_PAIR = new CommandId("RksKeyPair", 0xB, "typeRksKeyPair", registry).getHash();
	public static final int KEY_STORE_INFO = new CommandId("KeyStoreInfo", 0xC, "typeKeyStoreInfo", registry).getHash();
	
	/**
	 * Reverse lookup from a constant value to its registered name.
	 */
	public static String getName(int hash) {
		return registry.getName(hash);
	}

	public static int getConstant(String name) {
		return registry.getConstant(name);
	}

	/**
	 * Prints the registry as a C enum, using each comment as the enumerator name. An explicit
	 * value is written only when it does not follow the previous one; for example, 0, 1, 2 print
	 * "= 0" then two bare names.
	 */
	public static void dumpKeyTypes(PrintStream out) {
		out.println("// crypto_enums.h");
		out.println("enum e_objType : uint32_t {");
		int last = -1;
		for(CommandId command: registry.getCommands()) {
			final String serverSideName = String.valueOf(command.getComment());
			final int hash = command.getHash();
			if (hash == 0)
				out.println("   " + serverSideName + " = " + hash + ",");
			else {
				// Hex is lowercase with a "0x0" prefix, so 12 prints as "0x0c".
				if (hash != last + 1)
					out.println("   " + serverSideName + " = 0x0" + Integer.toHexString(hash) + ",");
				else
					out.println("   " + serverSideName + ",");
			}
			last = hash;
		}

		out.println("};");
	}

	/**
	 * Writes the enum dump to standard output.
	 */
	public static void main(String [] args) {
	    dumpKeyTypes(System.out);
	}
}
