/*
 * Defines the LMS algorithm identifiers as hashed int constants in one private CommandIdRegistry,
 * in the same way LmOtsAlgorithms does for LM-OTS. Each field stores the getHash() result of a
 * CommandId made from a name, a code and the registry. getName and getConstant translate between
 * those hashes and the names through the same registry.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

/**
 * LMS algorithms
 */
public class LmsAlgorithms {
    /**
     * Has to precede the constant fields so that it is already initialized when their CommandIds
     * are created during static initialization.
     */
    static private final CommandIdRegistry registry = new CommandIdRegistry(0);

    /**
     * The class registers 21 names in all; the codes go 0, then 5 through 0x18, so no constant
     * here uses codes 1 to 4.
     */
    public static final int RESERVED = new CommandId("RESERVED", 0x00000000, registry).getHash();
    /**
     * As with the other fields, the stored value is the hash, not 0x05, so comparisons must use
     * the field itself.
     */
    public static final int SHA256_M32_H5 = new CommandId("SHA256_M32_H5", 0x00000005, registry).getHash();
    public static final int SHA256_M32_H10 = new CommandId("SHA256_M32_H10", 0x00000006, registry).getHash();
    public static final int SHA256_M32_H15 = new CommandId("SHA256_M32_H15", 0x00000007, registry).getHash();
    public static final int SHA256_M32_H20 = new CommandId("SHA256_M32_H20", 0x00000008, registry).getHash();
    public static final int SHA256_M32_H25 = new CommandId("SHA256_M32_H25", 0x00000009, registry).getHash();
    public static final int SHA256_M24_H5 = new CommandId("SHA256_M24_H5", 0x0000000A, registry).getHash();
    public static final int SHA256_M24_H10 = new CommandId("SHA256_M24_H10", 0x0000000B, registry).getHash();
    public static final int SHA256_M24_H15 = new CommandId("SHA256_M24_H15", 0x0000000C, registry).getHash();
    public static final int SHA256_M24_H20 = new CommandId("SHA256_M24_H20", 0x0000000D, registry).getHash();
    public static final int SHA256_M24_H25 = new CommandId("SHA256_M24_H25", 0x0000000E, registry).getHash();
    public static final int SHAKE_M32_H5 = new CommandId("SHAKE_M32_H5", 0x0000000F, registry).getHash();
    public static final int SHAKE_M32_H10 = new CommandId("SHAKE_M32_H10", 0x00000010, registry).getHash();
    public static final int SHAKE_M32_H15 = new CommandId("SHAKE_M32_H15", 0x00000011, registry).getHash();
    public static final int SHAKE_M32_H20 = new CommandId("SHAKE_M32_H20", 0x00000012, registry).getHash();
    public static final int SHAKE_M32_H25 = new CommandId("SHAKE_M32_H25", 0x00000013, registry).getHash();
    public static final int SHAKE_M24_H5 = new CommandId("SHAKE_M24_H5", 0x00000014, registry).getHash();
    public static final int SHAKE_M24_H10 = new CommandId("SHAKE_M24_H10", 0x00000015, registry).getHash();
    public static final int SHAKE_M24_H15 = new CommandId("SHAKE_M24_H15", 0x00000016, registry).getHash();
    public static final int SHAKE_M24_H20 = new CommandId("SHAKE_M24_H20", 0x00000017, registry).getHash();
    public static final int SHAKE_M24_H25 = new CommandId("SHAKE_M24_H25", 0x00000018, registry).getHash();

    /**
     * Hash-to-name lookup handled by this class's own registry, separate from the one in
     * LmOtsAlgorithms.
     */
    public static String getName(final int hash) {
        return registry.getName(hash);
    }

    /**
     * Name-to-hash lookup, the inverse of getName.
     */
    public static int getConstant(final String name) {
        return registry.getConstant(name);
    }
}
