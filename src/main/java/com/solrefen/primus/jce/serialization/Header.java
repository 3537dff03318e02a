/*
 * Common base for protocol headers. It fixes the header size by protocol major version and turns
 * command hashes into readable names for diagnostics. Names come from JceCommands. When the
 * tryMgmtJceCommandNames property is true, a getName method looked up reflectively on a management
 * class is also tried for names that contain '#'.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi0.JceCommands;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Header extends SerializationBase implements ProtocolCommon {

	public static final int NO_HSM_TRANSACTION_ID = -1;
	public static final int NO_COMMAND_ID = -1;
	public static final int NO_HSM_GENERATION = -1;

	protected static final String NL = "\n";
	protected static final int HEADER_SIZE_4 = 24;
	protected static final int HEADER_SIZE_5 = 40;
	/**
	 * 24 bytes for major version 4 and 40 otherwise, decided once from PROTOCOL_VERSION when the
	 * class loads.
	 */
	protected static final int HEADER_SIZE = isProtocolVersionMajor4(PROTOCOL_VERSION) ? HEADER_SIZE_4 : HEADER_SIZE_5;

	@Override
	public int size() {
		return HEADER_SIZE;
	}

	private static final boolean tryMgmtJceCommandNames = PrimusJceConfiguration.getBooleanProperty("tryMgmtJceCommandNames", false);
	private static final Method mgmtJceCommandsGetName;
	static {
		// Any lookup failure leaves the method null, which disables the second lookup.
		Method m = null;
		if (tryMgmtJceCommandNames)
			try {
				Method mm = Class.forName("com.solrefen.primus.mgmtapi.MgmtJceCommands").getDeclaredMethod("getName", int.class);
				mm.setAccessible(true);
				m = mm;
			} catch (ClassNotFoundException | NoSuchMethodException | RuntimeException e) {
				// ignore
			}
		mgmtJceCommandsGetName = m;
	}

	public static String commandHashToStringSimple(int hash) {
		// NO_COMMAND_ID (-1) prints as noop; a null name from JceCommands becomes the text "null".
		String name = String.valueOf(hash == NO_COMMAND_ID ? "noop" : JceCommands.getName(hash));
		// Only names containing '#' are retried, and the reflective result replaces them only if
		// it has no '#'. Errors from the call keep the first name.
		if (mgmtJceCommandsGetName != null && name.contains("#"))
			try {
				String name2 = (String) mgmtJceCommandsGetName.invoke(null, hash);
				if (name2 != null && !name2.contains("#"))
					name = name2;
			} catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
				// ignore
			}
		return name;
	}

	public static String commandHashToString(int hash) {
		// Example: hash -1 yields "noop(-1)".
		return commandHashToStringSimple(hash) + "(" + hash + ")";
	}
}
