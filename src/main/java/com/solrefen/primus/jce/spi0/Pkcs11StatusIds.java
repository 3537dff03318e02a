/*
 * Builds a table of named status codes in which each public constant is created as a CommandId
 * from a name string, a numeric code and the shared registry. The field keeps that object's
 * getHash() result, not the code itself. The static methods read the same registry back: getName
 * and getConstant convert between a stored int and its name, and dumpCommands walks every entry
 * for printing. All constants are static fields, so they are built once, when the class is first
 * initialized and before any of the static methods can run. The entries ending in _OLD_1 use a
 * lower block of codes than the later entries with the same base name, and the suffix keeps the
 * two sets of name strings apart.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;

/**
 * Callers should compare a status against these fields rather than against the raw codes quoted in
 * the comments, because each field holds getHash() of its CommandId. Whether that hash equals the
 * quoted code depends on CommandId.
 */
public class Pkcs11StatusIds {

        /**
         * This must stay above every constant. Java runs static initializers in textual order, so
         * moving it below a constant would give that constant's CommandId a null registry. It is
         * the only shared state in the class: every constant is built with it and every lookup
         * method reads it.
         */
        private static final CommandIdRegistry registry = new CommandIdRegistry();

        //    define CKR_OK                                0x00000000UL
        public static final int OK = new CommandId("OK", 0, registry).getHash();
        //    define CKR_CANCEL                            0x00000001UL
        public static final int CANCEL = new CommandId("CANCEL", 1, registry).getHash();
        //    define CKR_HOST_MEMORY                       0x00000002UL
        public static final int HOST_MEMORY = new CommandId("HOST_MEMORY", 2, registry).getHash();
        //    define CKR_SLOT_ID_INVALID                   0x00000003UL
        public static final int SLOT_ID_INVALID = new CommandId("SLOT_ID_INVALID", 3, registry).getHash();
        //    define CKR_GENERAL_ERROR                     0x00000005UL
        public static final int GENERAL_ERROR = new CommandId("GENERAL_ERROR", 5, registry).getHash();
        //    define CKR_FUNCTION_FAILED                   0x00000006UL
        public static final int FUNCTION_FAILED = new CommandId("FUNCTION_FAILED", 6, registry).getHash();
        //    define CKR_ARGUMENTS_BAD                     0x00000007UL
        public static final int ARGUMENTS_BAD = new CommandId("ARGUMENTS_BAD", 7, registry).getHash();
        //    define CKR_NO_EVENT                          0x00000008UL
        public static final int NO_EVENT = new CommandId("NO_EVENT", 8, registry).getHash();
        //    define CKR_NEED_TO_CREATE_THREADS            0x00000009UL
        public static final int NEED_TO_CREATE_THREADS = new CommandId("NEED_TO_CREATE_THREADS", 9, registry).getHash();
        //    define CKR_CANT_LOCK                         0x0000000AUL
        public static final int CANT_LOCK = new CommandId("CANT_LOCK", 10, registry).getHash();

        //    define CKR_ATTRIBUTE_READ_ONLY               0x00000010UL
        public static final int ATTRIBUTE_READ_ONLY = new CommandId("ATTRIBUTE_READ_ONLY", 16, registry).getHash();
        //    define CKR_ATTRIBUTE_SENSITIVE               0x00000011UL
        public static final int ATTRIBUTE_SENSITIVE = new CommandId("ATTRIBUTE_SENSITIVE", 17, registry).getHash();
        //    define CKR_ATTRIBUTE_TYPE_INVALID            0x00000012UL
        public static final int ATTRIBUTE_TYPE_INVALID = new CommandId("ATTRIBUTE_TYPE_INVALID", 18, registry).getHash();
        //    define CKR_ATTRIBUTE_VALUE_INVALID           0x00000013UL
        public static final int ATTRIBUTE_VALUE_INVALID = new CommandId("ATTRIBUTE_VALUE_INVALID", 19, registry).getHash();
        //    define CKR_COPY_PROHIBITED                   0x0000001AUL
        public static final int COPY_PROHIBITED = new CommandId("COPY_PROHIBITED", 26, registry).getHash();
        //    define CKR_ACTION_PROHIBITED                 0x0000001BUL
        public static final int ACTION_PROHIBITED = new CommandId("ACTION_PROHIBITED", 27, registry).getHash();

        //    define CKR_DATA_INVALID                      0x00000020UL
        public static final int DATA_INVALID = new CommandId("DATA_INVALID", 32, registry).getHash();
        //    define CKR_DATA_LEN_RANGE                    0x00000021UL
        public static final int DATA_LEN_RANGE = new CommandId("DATA_LEN_RANGE", 33, registry).getHash();

        //    define CKR_DEVICE_ERROR                      0x00000030UL
        public static final int DEVICE_ERROR = new CommandId("DEVICE_ERROR", 48, registry).getHash();
        //    define CKR_DEVICE_MEMORY                     0x00000031UL
        public static final int DEVICE_MEMORY = new CommandId("DEVICE_MEMORY", 49, registry).getHash();
        //    define CKR_DEVICE_REMOVED                    0x00000032UL
        public static final int DEVICE_REMOVED = new CommandId("DEVICE_REMOVED", 50, registry).getHash();

        //    define CKR_ENCRYPTED_DATA_INVALID            0x00000040UL
        public static final int ENCRYPTED_DATA_INVALID = new CommandId("ENCRYPTED_DATA_INVALID", 64, registry).getHash();
        //    define CKR_ENCRYPTED_DATA_LEN_RANGE          0x00000041UL
        public static final int ENCRYPTED_DATA_LEN_RANGE = new CommandId("ENCRYPTED_DATA_LEN_RANGE", 65, registry).getHash();

        //    define CKR_FUNCTION_CANCELED                 0x00000050UL
        public static final int FUNCTION_CANCELED = new CommandId("FUNCTION_CANCELED", 80, registry).getHash();
        //    define CKR_FUNCTION_NOT_PARALLEL             0x00000051UL
        public static final int FUNCTION_NOT_PARALLEL = new CommandId("FUNCTION_NOT_PARALLEL", 81, registry).getHash();
        //    define CKR_FUNCTION_NOT_SUPPORTED            0x00000054UL
        public static final int FUNCTION_NOT_SUPPORTED = new CommandId("FUNCTION_NOT_SUPPORTED", 84, registry).getHash();

        //    define CKR_KEY_HANDLE_INVALID                0x00000060UL
        public static final int KEY_HANDLE_INVALID = new CommandId("KEY_HANDLE_INVALID", 96, registry).getHash();

        //    define CKR_KEY_SIZE_RANGE                    0x00000062UL
        public static final int KEY_SIZE_RANGE = new CommandId("KEY_SIZE_RANGE", 98, registry).getHash();
        //    define CKR_KEY_TYPE_INCONSISTENT             0x00000063UL
        public static final int KEY_TYPE_INCONSISTENT = new CommandId("KEY_TYPE_INCONSISTENT", 99, registry).getHash();

        //    define CKR_KEY_NOT_NEEDED                    0x00000064UL
        public static final int KEY_NOT_NEEDED = new CommandId("KEY_NOT_NEEDED", 100, registry).getHash();
        //    define CKR_KEY_CHANGED                       0x00000065UL
        public static final int KEY_CHANGED = new CommandId("KEY_CHANGED", 101, registry).getHash();
        //    define CKR_KEY_NEEDED                        0x00000066UL
        public static final int KEY_NEEDED = new CommandId("KEY_NEEDED", 102, registry).getHash();
        //    define CKR_KEY_INDIGESTIBLE                  0x00000067UL
        public static final int KEY_INDIGESTIBLE = new CommandId("KEY_INDIGESTIBLE", 103, registry).getHash();
        //    define CKR_KEY_FUNCTION_NOT_PERMITTED        0x00000068UL
        public static final int KEY_FUNCTION_NOT_PERMITTED = new CommandId("KEY_FUNCTION_NOT_PERMITTED", 104, registry).getHash();
        //    define CKR_KEY_NOT_WRAPPABLE                 0x00000069UL
        public static final int KEY_NOT_WRAPPABLE = new CommandId("KEY_NOT_WRAPPABLE", 105, registry).getHash();
        //    define CKR_KEY_UNEXTRACTABLE                 0x0000006AUL
        public static final int KEY_UNEXTRACTABLE = new CommandId("KEY_UNEXTRACTABLE", 106, registry).getHash();

        //    define CKR_MECHANISM_INVALID                 0x00000070UL
        public static final int MECHANISM_INVALID = new CommandId("MECHANISM_INVALID", 112, registry).getHash();
        //    define CKR_MECHANISM_PARAM_INVALID           0x00000071UL
        public static final int MECHANISM_PARAM_INVALID = new CommandId("MECHANISM_PARAM_INVALID", 113, registry).getHash();

        //    define CKR_OBJECT_HANDLE_INVALID             0x00000082UL
        public static final int OBJECT_HANDLE_INVALID = new CommandId("OBJECT_HANDLE_INVALID", 130, registry).getHash();

        //    define CKR_OPERATION_ACTIVE                  0x00000090UL
        public static final int OPERATION_ACTIVE = new CommandId("OPERATION_ACTIVE", 144, registry).getHash();
        //    define CKR_OPERATION_NOT_INITIALIZED         0x00000091UL
        public static final int OPERATION_NOT_INITIALIZED = new CommandId("OPERATION_NOT_INITIALIZED", 145, registry).getHash();

        //    define CKR_PIN_INCORRECT                     0x000000A0UL
        public static final int PIN_INCORRECT = new CommandId("PIN_INCORRECT", 160, registry).getHash();
        //    define CKR_PIN_INVALID                       0x000000A1UL
        public static final int PIN_INVALID = new CommandId("PIN_INVALID", 161, registry).getHash();
        //    define CKR_PIN_LEN_RANGE                     0x000000A2UL
        public static final int PIN_LEN_RANGE = new CommandId("PIN_LEN_RANGE", 162, registry).getHash();

        //    define CKR_PIN_EXPIRED                       0x000000A3UL
        public static final int PIN_EXPIRED = new CommandId("PIN_EXPIRED", 163, registry).getHash();
        //    define CKR_PIN_LOCKED                        0x000000A4UL
        public static final int PIN_LOCKED = new CommandId("PIN_LOCKED", 164, registry).getHash();

        //    define CKR_SESSION_CLOSED                    0x000000B0UL
        public static final int SESSION_CLOSED = new CommandId("SESSION_CLOSED", 176, registry).getHash();
        //    define CKR_SESSION_COUNT                     0x000000B1UL
        public static final int SESSION_COUNT = new CommandId("SESSION_COUNT", 177, registry).getHash();
        //    define CKR_SESSION_HANDLE_INVALID            0x000000B3UL
        public static final int SESSION_HANDLE_INVALID = new CommandId("SESSION_HANDLE_INVALID", 179, registry).getHash();
        //    define CKR_SESSION_PARALLEL_NOT_SUPPORTED    0x000000B4UL
        public static final int SESSION_PARALLEL_NOT_SUPPORTED = new CommandId("SESSION_PARALLEL_NOT_SUPPORTED", 180, registry).getHash();
        //    define CKR_SESSION_READ_ONLY                 0x000000B5UL
        public static final int SESSION_READ_ONLY = new CommandId("SESSION_READ_ONLY", 181, registry).getHash();
        //    define CKR_SESSION_EXISTS                    0x000000B6UL
        public static final int SESSION_EXISTS = new CommandId("SESSION_EXISTS", 182, registry).getHash();

        //    define CKR_SESSION_READ_ONLY_EXISTS          0x000000B7UL
        public static final int SESSION_READ_ONLY_EXISTS = new CommandId("SESSION_READ_ONLY_EXISTS", 183, registry).getHash();
        //    define CKR_SESSION_READ_WRITE_SO_EXISTS      0x000000B8UL
        public static final int SESSION_READ_WRITE_SO_EXISTS = new CommandId("SESSION_READ_WRITE_SO_EXISTS", 184, registry).getHash();

        //    define CKR_SIGNATURE_INVALID                 0x000000C0UL
        public static final int SIGNATURE_INVALID = new CommandId("SIGNATURE_INVALID", 192, registry).getHash();
        //    define CKR_SIGNATURE_LEN_RANGE               0x000000C1UL
        public static final int SIGNATURE_LEN_RANGE = new CommandId("SIGNATURE_LEN_RANGE", 193, registry).getHash();

        //    define CKR_TEMPLATE_INCOMPLETE               0x000000D0UL
        public static final int TEMPLATE_INCOMPLETE = new CommandId("TEMPLATE_INCOMPLETE", 208, registry).getHash();
        //    define CKR_TEMPLATE_INCONSISTENT             0x000000D1UL
        public static final int TEMPLATE_INCONSISTENT = new CommandId("TEMPLATE_INCONSISTENT", 209, registry).getHash();

        //    define CKR_TOKEN_NOT_PRESENT                 0x000000E0UL
        public static final int TOKEN_NOT_PRESENT = new CommandId("TOKEN_NOT_PRESENT", 224, registry).getHash();
        //    define CKR_TOKEN_NOT_RECOGNIZED              0x000000E1UL
        public static final int TOKEN_NOT_RECOGNIZED = new CommandId("TOKEN_NOT_RECOGNIZED", 225, registry).getHash();
        //    define CKR_TOKEN_WRITE_PROTECTED             0x000000E2UL
        public static final int TOKEN_WRITE_PROTECTED = new CommandId("TOKEN_WRITE_PROTECTED", 226, registry).getHash();

        //    define CKR_UNWRAPPING_KEY_HANDLE_INVALID     0x000000F0UL
        public static final int UNWRAPPING_KEY_HANDLE_INVALID = new CommandId("UNWRAPPING_KEY_HANDLE_INVALID", 240, registry).getHash();
        //    define CKR_UNWRAPPING_KEY_SIZE_RANGE         0x000000F1UL
        public static final int UNWRAPPING_KEY_SIZE_RANGE = new CommandId("UNWRAPPING_KEY_SIZE_RANGE", 241, registry).getHash();
        //    define CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT  0x000000F2UL
        public static final int UNWRAPPING_KEY_TYPE_INCONSISTENT = new CommandId("UNWRAPPING_KEY_TYPE_INCONSISTENT", 242, registry).getHash();
        //    define CKR_USER_ALREADY_LOGGED_IN            0x00000100UL
        public static final int USER_ALREADY_LOGGED_IN = new CommandId("USER_ALREADY_LOGGED_IN", 256, registry).getHash();
        //    define CKR_USER_NOT_LOGGED_IN                0x00000101UL
        public static final int USER_NOT_LOGGED_IN = new CommandId("USER_NOT_LOGGED_IN", 257, registry).getHash();
        //    define CKR_USER_PIN_NOT_INITIALIZED          0x00000102UL
        public static final int USER_PIN_NOT_INITIALIZED = new CommandId("USER_PIN_NOT_INITIALIZED", 258, registry).getHash();
        //    define CKR_USER_TYPE_INVALID                 0x00000103UL
        public static final int USER_TYPE_INVALID = new CommandId("USER_TYPE_INVALID", 259, registry).getHash();

        //    define CKR_USER_ANOTHER_ALREADY_LOGGED_IN    0x00000104UL
        public static final int USER_ANOTHER_ALREADY_LOGGED_IN = new CommandId("USER_ANOTHER_ALREADY_LOGGED_IN", 260, registry).getHash();
        //    define CKR_USER_TOO_MANY_TYPES               0x00000105UL
        public static final int USER_TOO_MANY_TYPES = new CommandId("USER_TOO_MANY_TYPES", 261, registry).getHash();

        //    define CKR_WRAPPED_KEY_INVALID               0x00000110UL
        public static final int WRAPPED_KEY_INVALID = new CommandId("WRAPPED_KEY_INVALID", 272, registry).getHash();

        //    define CKR_WRAPPED_KEY_LEN_RANGE             0x00000112UL
        public static final int WRAPPED_KEY_LEN_RANGE = new CommandId("WRAPPED_KEY_LEN_RANGE", 274, registry).getHash();

        //    define CKR_WRAPPING_KEY_HANDLE_INVALID       0x00000113UL
        public static final int WRAPPING_KEY_HANDLE_INVALID = new CommandId("WRAPPING_KEY_HANDLE_INVALID", 275, registry).getHash();
        //    define CKR_WRAPPING_KEY_SIZE_RANGE           0x00000114UL
        public static final int WRAPPING_KEY_SIZE_RANGE = new CommandId("WRAPPING_KEY_SIZE_RANGE", 276, registry).getHash();
        //    define CKR_WRAPPING_KEY_TYPE_INCONSISTENT    0x00000115UL
        public static final int WRAPPING_KEY_TYPE_INCONSISTENT = new CommandId("WRAPPING_KEY_TYPE_INCONSISTENT", 277, registry).getHash();

        //    define CKR_RANDOM_SEED_NOT_SUPPORTED         0x00000120UL
        public static final int RANDOM_SEED_NOT_SUPPORTED = new CommandId("RANDOM_SEED_NOT_SUPPORTED", 288, registry).getHash();
        //    define CKR_RANDOM_NO_RNG                     0x00000121UL
        public static final int RANDOM_NO_RNG = new CommandId("RANDOM_NO_RNG", 289, registry).getHash();

        //    define CKR_DOMAIN_PARAMS_INVALID             0x00000130UL
        public static final int DOMAIN_PARAMS_INVALID = new CommandId("DOMAIN_PARAMS_INVALID", 304, registry).getHash();

        //    define CKR_CURVE_NOT_SUPPORTED               0x00000140UL
        public static final int CURVE_NOT_SUPPORTED = new CommandId("CURVE_NOT_SUPPORTED", 320, registry).getHash();

        // 0x00000150 BUFFER_TOO_SMALL
        public static final int BUFFER_TOO_SMALL = new CommandId("BUFFER_TOO_SMALL", 336, registry).getHash();

        // 0x00000160 SAVED_STATE_INVALID
        public static final int SAVED_STATE_INVALID = new CommandId("SAVED_STATE_INVALID", 352, registry).getHash();
        // 0x00000170 INFORMATION_SENSITIVE
        public static final int INFORMATION_SENSITIVE = new CommandId("INFORMATION_SENSITIVE", 368, registry).getHash();
        // 0x00000180 STATE_UNSAVEABLE
        public static final int STATE_UNSAVEABLE = new CommandId("STATE_UNSAVEABLE", 384, registry).getHash();

        // CKR_CRYPTOKI_NOT_INITIALIZED 0x00000190UL
        public static final int CRYPTOKI_NOT_INITIALIZED = new CommandId("CRYPTOKI_NOT_INITIALIZED", 400, registry).getHash();
        // CKR_CRYPTOKI_ALREADY_INITIALIZED 0x00000191UL
        public static final int CRYPTOKI_ALREADY_INITIALIZED = new CommandId("CRYPTOKI_ALREADY_INITIALIZED", 401, registry).getHash();

        // define CKR_MUTEX_BAD 0x000001a0UL
        public static final int MUTEX_BAD = new CommandId("MUTEX_BAD", 416, registry).getHash();
        // define CKR_MUTEX_NOT_LOCKED 0x000001a1UL
        public static final int MUTEX_NOT_LOCKED = new CommandId("MUTEX_NOT_LOCKED", 417, registry).getHash();
        // define CKR_NEW_PIN_MODE 0x000001b0UL
        public static final int NEW_PIN_MODE = new CommandId("NEW_PIN_MODE", 432, registry).getHash();
        // define CKR_NEXT_OTP 0x000001b1UL
        public static final int NEXT_OTP = new CommandId("NEXT_OTP", 433, registry).getHash();
        // define Primus_EXCEEDED_MAX_ITERATIONS 0x000001b5UL
        public static final int EXCEEDED_MAX_ITERATIONS_OLD_1 = new CommandId("EXCEEDED_MAX_ITERATIONS_OLD_1", 437, registry).getHash();
        // define Primus_FIPS_SELF_TEST_FAILED 0x000001b6UL
        public static final int FIPS_SELF_TEST_FAILED_OLD_1 = new CommandId("FIPS_SELF_TEST_FAILED_OLD_1", 438, registry).getHash();
        // define Primus_LIBRARY_LOAD_FAILED 0x000001b7UL
        public static final int LIBRARY_LOAD_FAILED_OLD_1 = new CommandId("LIBRARY_LOAD_FAILED_OLD_1", 439, registry).getHash();
        // define Primus_PIN_TOO_WEAK 0x000001b8UL
        public static final int PIN_TOO_WEAK_OLD_1 = new CommandId("PIN_TOO_WEAK_OLD_1", 440, registry).getHash();
        // define Primus_PUBLIC_KEY_INVALID 0x000001b9UL
        public static final int PUBLIC_KEY_INVALID_OLD_1 = new CommandId("PUBLIC_KEY_INVALID_OLD_1", 441, registry).getHash();

        // define Primus_EXCEEDED_MAX_ITERATIONS 0x000001c0UL
        public static final int EXCEEDED_MAX_ITERATIONS = new CommandId("EXCEEDED_MAX_ITERATIONS", 448, registry).getHash();
        // define Primus_FIPS_SELF_TEST_FAILED 0x000001c1UL
        public static final int FIPS_SELF_TEST_FAILED = new CommandId("FIPS_SELF_TEST_FAILED", 449, registry).getHash();
        // define Primus_LIBRARY_LOAD_FAILED 0x000001c2UL
        public static final int LIBRARY_LOAD_FAILED = new CommandId("LIBRARY_LOAD_FAILED", 450, registry).getHash();
        // define Primus_PIN_TOO_WEAK 0x000001c3UL
        public static final int PIN_TOO_WEAK = new CommandId("PIN_TOO_WEAK", 451, registry).getHash();
        // define Primus_PUBLIC_KEY_INVALID 0x000001c4UL
        public static final int PUBLIC_KEY_INVALID = new CommandId("PUBLIC_KEY_INVALID", 452, registry).getHash();
        // define Primus_FUNCTION_REJECTED 0x00000200UL
        public static final int FUNCTION_REJECTED = new CommandId("FUNCTION_REJECTED", 512, registry).getHash();
        // define Primus_TOKEN_RESOURCE_EXCEEDED 0x00000201UL
        public static final int TOKEN_RESOURCE_EXCEEDED = new CommandId("TOKEN_RESOURCE_EXCEEDED", 513, registry).getHash();
        // define Primus_OPERATION_CANCEL_FAILED 0x00000202UL
        public static final int OPERATION_CANCEL_FAILED = new CommandId("OPERATION_CANCEL_FAILED", 514, registry).getHash();
        // define CKR_KEY_EXHAUSTED 0x00000203UL
        public static final int KEY_EXHAUSTED = new CommandId("KEY_EXHAUSTED", 515, registry).getHash();

        /**
         * Maps a value taken from one of the constants back to its name string. It returns null
         * when the registry has no command for hash, so callers must handle null for unknown or
         * foreign status values.
         */
        public static String getName(int hash) {
            // The existence check runs first so that an unknown hash yields null here, whatever
            // registry.getName would do with it. As a result, a known hash queries the registry
            // twice.
            if (registry.getCommand(hash) == null) {
                return null;
            } else {
                return registry.getName(hash);
            }
        }

        /**
         * Does the reverse of getName: the name must match a constructor string exactly, e.g.
         * "PIN_TOO_WEAK_OLD_1" for the older entry rather than "PIN_TOO_WEAK". There is no null
         * check here, so an unknown name gets whatever the registry's getConstant returns.
         */
        public static int getConstant(String name) {
            return registry.getConstant(name);
        }

        /**
         * Writes one line per registered command, in the order registry.getCommands() iterates
         * them. Passing null for out still walks the whole collection but prints nothing.
         */
        public static void dumpCommands(PrintStream out) {
            for (CommandId c : registry.getCommands()) {
                // This test only guards printing and is evaluated again for each entry.
                if (out != null) {
                    // Each line shows the value, its hex form, the name the separate StatusIds
                    // class gives for that same value, and this registry's name in parentheses.
                    // Integer.toHexString writes lowercase digits without leading zeros, so a
                    // value of 26 shows as "26 (0x1a)". A negative value prints in two's
                    // complement, so -1 shows as "0xffffffff". Calling intValue() requires
                    // getValue() to return a boxed number.
                    out.println(c.getValue() + " (0x" + Integer.toHexString(c.getValue().intValue()) + "): " + StatusIds.getName(c.getValue().intValue()) + " (" + c.getName() + ")");
                }
            }
        }

        /**
         * Prints the full table to standard output, one line per entry in the layout produced by
         * dumpCommands; command-line arguments are ignored.
         */
        public static void main(String[] args) {
            dumpCommands(System.out);

        }
    }
