/*
 * Describes one command identifier: a name with optional aliases, a comment and a server-side
 * name, plus a wire hash. The hash is either a fixed value or a sequence number drawn from a
 * CommandIdRegistry. The full constructor takes the sequence number, computes the hash and only
 * then registers the instance. The other constructors delegate to it with nulls for the parts they
 * omit.
 */
package com.solrefen.primus.jce.serialization;

import java.util.Arrays;

public class CommandId {
	// Changing the layout of this constant? Remember to adjust #generateHash()!
	
	private final String name;
	private final String[] aliases;
	private final Integer value;
	private final String comment;
	private final String serverSideName;
	/**
	 * sequenceNumber is -1 when no registry is given. Both values are fixed at construction.
	 */
	private final int sequenceNumber, hash;

	public CommandId(String name, CommandIdRegistry registry) {
		this(name, (String[]) null, (Integer) null, null, registry);
	}
	
	public CommandId(String name, String comment, CommandIdRegistry registry) {
		this(name, (String[]) null, (Integer) null, comment, registry);
	}

	public CommandId(String name, String[] aliases, String comment, CommandIdRegistry registry) {
		this(name, aliases, (Integer) null, comment, registry);
	}

	public CommandId(String name, Integer value, CommandIdRegistry registry) {
		this(name, (String[]) null, value, null, registry);
	}
	
	public CommandId(String name, Integer value, String comment, CommandIdRegistry registry) {
		this(name, (String[]) null, value, comment, registry);
	}

	public CommandId(String name, Integer value, String comment, String serverSideName, CommandIdRegistry registry) {
		this(name, (String[]) null, value, comment, serverSideName, registry);
	}

	public CommandId(String name, String[] aliases, Integer value, String comment, CommandIdRegistry registry) {
		this(name, aliases, value, comment, null, registry);
	}

	public CommandId(String name, String[] aliases, Integer value, String comment, String serverSideName, CommandIdRegistry registry) {
		this.name = name;
		// Null aliases become an empty array, so neither getAliases nor the registry's alias loop
		// ever sees null.
		this.aliases = aliases == null ? new String[0] : aliases;
		this.value = value;
		this.comment = comment;
		this.serverSideName = serverSideName;
		// A sequence number is consumed even when a fixed value is given, so numbering advances
		// once per command built against a registry.
		this.sequenceNumber = registry == null ? -1 : registry.nextSequenceNumber();
		// The hash must be set before registering, because registerCommand keys the command by
		// getHash().
		this.hash = generateHash();
		if (registry != null)
			registry.registerCommand(this);
	}

	public String getName() {
		return name;
	}

	public int getHash() {
		return hash;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public Integer getValue() {
		return value;
	}
	
	public String[] getAliases() {
		// Returns a copy, so callers cannot alter the stored aliases.
		return aliases.clone();
	}
	
	public String getComment() {
		return comment;
	}
	
	public String getServerSideName() {
		return serverSideName;
	}

	public static int commandHash(String command) {
		// Null maps to 0; any other command uses String.hashCode.
		return command == null ? 0 : command.hashCode();
	}
	
	public static int sequenceHash(int sequence) {
		return sequence;
	}
	
	/**
	 * Example: value 42 gives hash 42; no value with sequence number 7 gives hash 7. It runs from
	 * the constructor, so an override executes before subclass fields are initialised.
	 */
	protected int generateHash() {
		if (value != null) // VERBATIM HASH
			return value;
		return sequenceHash(sequenceNumber);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Command[").append(name);
		if (aliases != null && aliases.length != 0) {
			sb.append(" ").append(Arrays.toString(aliases));
		}
		if (value != null)
			sb.append(" =").append(value);
		sb.append(" seq ").append(sequenceNumber);
		sb.append(" (hash ").append(hash).append(")");
		if (comment != null)
			sb.append(" '").append(comment).append("'");
		if (serverSideName != null)
			sb.append(", ").append(serverSideName);
		sb.append("]");
		return sb.toString();
	}
	
}
