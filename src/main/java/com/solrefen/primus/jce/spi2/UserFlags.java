/*
 * Builds a fixed set of named single-bit flags, each made into a CommandId against one shared
 * CommandIdRegistry, and keeps each one's hash as a public constant. The registry maps a flag back
 * to its name. dumpUserFlags walks the registry's commands to print C #define lines for a header,
 * and main sends that output to standard output.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

/*
 * This class is used to generate the crypto_flags.h definitions.
 */
public class UserFlags {
	/**
	 * Must stay above the flag constants: static initializers run top to bottom, so declaring it
	 * later would pass null to each CommandId constructor.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry();

	/**
	 * Returns 2^bit and accepts only bits 0 to 30, because the int shift is compared with the
	 * exact BigInteger power. Bit 31 gives -2147483648 against 2147483648, and bit 32 wraps to 1
	 * against 4294967296, so both throw.
	 */
	private static int flagOf(int bit) {
		int result = 1 << bit;
		BigInteger test = BigInteger.ONE.shiftLeft(bit);
		if (!BigInteger.valueOf(result).equals(test)) {
			throw new IllegalArgumentException("bit " + bit + " doesn't fit into an int");
		}
		return result;
	}

	/**
	 * Each constant holds the hash of a CommandId built from its name, the flag for its bit and
	 * the shared registry. The bits run from 0 to 24 with no gaps and no repeats.
	 */
	public static final int IMPORT = new CommandId("IMPORT", flagOf(0), registry).getHash();
	public static final int EXPORT = new CommandId("EXPORT", flagOf(1), registry).getHash();
	public static final int EXTRACT = new CommandId("EXTRACT", flagOf(2), registry).getHash();
	public static final int READ_ONLY = new CommandId("READ_ONLY", flagOf(3), registry).getHash();
	public static final int KEY_AUTH = new CommandId("KEY_AUTH", flagOf(4), registry).getHash();
	public static final int REST_API = new CommandId("REST_API", flagOf(5), registry).getHash();
	public static final int TSB_ENGINE = new CommandId("TSB_ENGINE", flagOf(6), registry).getHash();
	public static final int EXTERNAL_STORAGE = new CommandId("EXTERNAL_STORAGE", flagOf(7), registry).getHash();
	public static final int DESTROY_OBJECTS = new CommandId("DESTROY_OBJECTS", flagOf(8), registry).getHash();
	public static final int EXPORT_LOGS = new CommandId("EXPORT_LOGS", flagOf(9), registry).getHash();
	public static final int EXTENDED_KEY_ATTRIBUTES = new CommandId("EXTENDED_KEY_ATTRIBUTES", flagOf(10), registry).getHash();
	public static final int BTC = new CommandId("BTC", flagOf(11), registry).getHash();
	public static final int ETH = new CommandId("ETH", flagOf(12), registry).getHash();
	public static final int RIPPLE = new CommandId("RIPPLE", flagOf(13), registry).getHash();
	public static final int IOTA = new CommandId("IOTA", flagOf(14), registry).getHash();
	public static final int ROOT_KEY_STORE = new CommandId("ROOT_KEY_STORE", flagOf(15), registry).getHash();
	public static final int TIMESTAMP_SERVICE = new CommandId("TIMESTAMP_SERVICE", flagOf(16), registry).getHash();
	public static final int USEABLE_OBJECTS = new CommandId("USEABLE_OBJECTS", flagOf(17), registry).getHash();
	public static final int CARDANO = new CommandId("CARDANO", flagOf(18), registry).getHash();
	public static final int PERSISTENT_EXTERNAL_OBJ = new CommandId("PERSISTENT_EXTERNAL_OBJ", flagOf(19), registry).getHash();
	public static final int KYBER = new CommandId("KYBER", flagOf(20), registry).getHash();
	public static final int DILITHIUM = new CommandId("DILITHIUM", flagOf(21), registry).getHash();
	public static final int SPHINCSPLUS = new CommandId("SPHINCSPLUS", flagOf(22), registry).getHash();
	public static final int LMS = new CommandId("LMS", flagOf(23), registry).getHash();
	public static final int XMSS = new CommandId("XMSS", flagOf(24), registry).getHash();

	public static String getName(int flag) {
		return registry.getName(flag);
	}
	
	/**
	 * A null flag yields the string "null". A value is looked up only if it survives the round
	 * trip through intValue, so 4294967296 truncates to 0, fails the check and returns
	 * "unknown#4294967296".
	 */
	public static String getName(BigInteger flag) {
		if (flag == null) return String.valueOf((String)null);
		int iflag = flag.intValue();
		if (BigInteger.valueOf(iflag).equals(flag)) return getName(iflag);
		return "unknown#" + flag;
	}

	public static void dumpUserFlags(PrintStream out) {
		out.println("// crypto_flags.h");
		for (CommandId command : registry.getCommands()) {
			String name = "USER_INFO_FLAG_" + command.getName();
			int hash = command.getHash();
			// Pads the name with blanks to 38 characters so the values line up; a name of 38
			// characters or more gets no padding.
			char[] blanks = new char[Math.max(0, 38-name.length())];
			Arrays.fill(blanks, ' ');
			String blanksStr = new String(blanks);

			String hexStr = Integer.toHexString(hash);
			// Left-pads the hex with zeros to five digits, so a hash of 0x10 prints as 0x00010. A
			// negative hash already has eight hex digits and gets no zeros.
			char[] zeros = new char[Math.max(0, 5-hexStr.length())];
			Arrays.fill(zeros, '0');
			String zerosStr = new String(zeros);
			out.println("#define " + name + blanksStr + " (0x" + zerosStr + Integer.toHexString(hash) + ")");
		}
	}

	public static void main(String[] args) {
		dumpUserFlags(System.out);
	}
}
