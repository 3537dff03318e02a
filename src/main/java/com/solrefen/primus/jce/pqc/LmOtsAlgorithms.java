/*
 * Defines the LM-OTS algorithm identifiers as int constants registered in one private
 * CommandIdRegistry. Callers translate between those constants and their names through that
 * registry. Each constant is the getHash() result of a CommandId built from a name, a numeric code
 * and the registry, not the numeric code itself.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

/**
 * LM-OTS algorithms
 */
public class LmOtsAlgorithms {
    /**
     * Must be declared above the constants, because static fields initialize in textual order;
     * placed lower, it would still be null when each CommandId is constructed.
     */
    static private final CommandIdRegistry registry = new CommandIdRegistry(0);

    /**
     * These fields hold hashes, not the literal codes 0x00 to 0x10, so callers should compare
     * against the fields. As runtime values they are not compile-time constants and cannot serve
     * as switch case labels.
     */
    public static final int RESERVED = new CommandId("RESERVED", 0x00000000, registry).getHash();
    public static final int SHA256_N32_W1 = new CommandId("SHA256_N32_W1", 0x00000001, registry).getHash();
    public static final int SHA256_N32_W2 = new CommandId("SHA256_N32_W2", 0x00000002, registry).getHash();
    public static final int SHA256_N32_W4 = new CommandId("SHA256_N32_W4", 0x00000003, registry).getHash();
    public static final int SHA256_N32_W8 = new CommandId("SHA256_N32_W8", 0x00000004, registry).getHash();
    public static final int SHA256_N24_W1 = new CommandId("SHA256_N24_W1", 0x00000005, registry).getHash();
    public static final int SHA256_N24_W2 = new CommandId("SHA256_N24_W2", 0x00000006, registry).getHash();
    public static final int SHA256_N24_W4 = new CommandId("SHA256_N24_W4", 0x00000007, registry).getHash();
    public static final int SHA256_N24_W8 = new CommandId("SHA256_N24_W8", 0x00000008, registry).getHash();
    public static final int SHAKE_N32_W1 = new CommandId("SHAKE_N32_W1", 0x00000009, registry).getHash();
    public static final int SHAKE_N32_W2 = new CommandId("SHAKE_N32_W2", 0x0000000A, registry).getHash();
    public static final int SHAKE_N32_W4 = new CommandId("SHAKE_N32_W4", 0x0000000B, registry).getHash();
    public static final int SHAKE_N32_W8 = new CommandId("SHAKE_N32_W8", 0x0000000C, registry).getHash();
    public static final int SHAKE_N24_W1 = new CommandId("SHAKE_N24_W1", 0x0000000D, registry).getHash();
    public static final int SHAKE_N24_W2 = new CommandId("SHAKE_N24_W2", 0x0000000E, registry).getHash();
    public static final int SHAKE_N24_W4 = new CommandId("SHAKE_N24_W4", 0x0000000F, registry).getHash();
    public static final int SHAKE_N24_W8 = new CommandId("SHAKE_N24_W8", 0x00000010, registry).getHash();

    /**
     * Reverse lookup from a constant's hash to the name it was registered under, delegated to the
     * registry.
     */
    public static String getName(final int hash) {
        return registry.getName(hash);
    }

    /**
     * Inverse of getName: maps a registered name to its hash.
     */
    public static int getConstant(final String name) {
        return registry.getConstant(name);
    }
}
