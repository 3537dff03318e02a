/*
 * Registers four approval operations in a private CommandIdRegistry at class load and exposes each
 * one's hash as a constant. getName looks a hash back up in that same registry, which is created
 * before any CommandId registers into it.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

public class ApprovalOperations {
	
	private final static CommandIdRegistry registry;
	
	public final static int OPERATION_OPERATION;	
	public final static int OPERATION_BLOCK;
	public final static int OPERATION_UNBLOCK;
	public final static int OPERATION_MODIFY;
	
	public static String getName(int hash) { return registry.getName(hash); }
	
	static {
		registry = new CommandIdRegistry();
		OPERATION_OPERATION = new CommandId("OPERATION",1,registry).getHash();
		OPERATION_BLOCK = new CommandId("BLOCK",2,registry).getHash();
		OPERATION_UNBLOCK = new CommandId("UNBLOCK",3,registry).getHash();
		OPERATION_MODIFY = new CommandId("MODIFY",4,registry).getHash();
	}
	
}
