/*
 * Collects CommandId instances keyed by their hash and maps each name and alias to that hash.
 * Sequence numbers are handed out consecutively, starting at 1 unless another start is given. A
 * duplicate hash or name raises InternalError.
 */
package com.solrefen.primus.jce.serialization;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandIdRegistry {
	private static final int defaultInitialNumber = 1;
	
	private final Map<Integer, CommandId> commands = new LinkedHashMap<>(); // code -> CommandId
	private final Map<String, Integer> constants = new LinkedHashMap<>(); // name -> code(hash)
	private final AtomicInteger sequence;

	public CommandIdRegistry() {
		this(defaultInitialNumber);
	}

	public CommandIdRegistry(int initialNumber) {
		this.sequence = new AtomicInteger(initialNumber);
	}

	public int nextSequenceNumber() {
		// Returns the current number and then increments it, so the first call on a default
		// registry returns 1.
		return sequence.getAndIncrement();
	}

	public void registerCommand(CommandId commandId) {
		Integer value = commandId.getHash();

		// The new command has already replaced the old one in the map when the error is thrown.
		CommandId old = commands.put(value, commandId);
		if (old != null)
			throw new InternalError("duplicate " + commandId.getClass().getName() + " entry: " + value + " maps to " + old.getName() + " and " + commandId.getName());

		String name = commandId.getName();
		String[] aliases = commandId.getAliases();
		// i = -1 stands for the primary name; 0 to length-1 then cover the aliases. Names already
		// put stay mapped if a later alias clashes.
		for (int i = -1; i < (aliases == null ? 0 : aliases.length); i++) {
			String n = i < 0 ? name : aliases[i];
			Integer oldValue = constants.put(n, value);
			if (oldValue != null)
				throw new InternalError("duplicate " + commandId.getClass().getName() + " entry: " + n + " maps to " + oldValue + " (" + commands.get(oldValue).getName() + ") and " + value + " (" + commands.get(value).getName() + ")");
		}
	}

	public CommandId getCommand(int hash) {
		return commands.get(hash);
	}

	public Collection<CommandId> getCommands() {
		return commands.values();
	}

	public String getName(int hash) {
		CommandId c = getCommand(hash);
		if (c != null)
			return c.getName();
		// Unregistered hashes are classified by their top bits. Example: 0x80000005 gives
		// vendor-unknown#5, and 0xC0000003 (bits 31 and 30 set, bit 29 clear) gives system#3.
		if ((hash & 0x8000_0000) != 0 && (hash & 0x4000_0000) == 0)
			return "vendor-unknown#" + (hash & 0x7fff_ffff);
		if ((hash & 0x8000_0000) != 0 && (hash & 0x4000_0000) != 0 && (hash & 0x2000_0000) == 0)
			return "system#" + (hash & 0x3fff_ffff);
		return "unknown#" + hash;
	}

	public int getConstant(String name) {
		Integer i = constants.get(name);
		// -1 signals a name that is not registered.
		return i == null ? -1 : i;
	}

}
