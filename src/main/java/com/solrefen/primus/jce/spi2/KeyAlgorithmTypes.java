/*
 * Defines the integer algorithm constants used in serialized requests, each taken from a CommandId
 * registered in one shared CommandIdRegistry while the class initializes. getName and getConstant
 * translate between these integers and names through that same registry. dumpAlgorithms walks the
 * registered commands and prints them as a C enum declaration, and main sends that text to
 * standard output. Everything depends on the registry being filled during static initialization,
 * so the order of fields in the class matters.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;

public class KeyAlgorithmTypes {
    /**
     * Must stay declared above the constants. Static initializers run in textual order, so each
     * CommandId constructor below needs this registry to exist already. It is the single store
     * that getName, getConstant and dumpAlgorithms read.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();

    /**
     * Each constant is whatever getHash returns for its CommandId, so code that compares against
     * these values should use the field rather than a literal. TDEA passes an extra String array,
     * EDDSA and EDDSAEKA pass one more string argument, and UNSPECIFIED is given a negative number
     * outside the running sequence used by the others.
     */
    public final static int
    RSA = new CommandId("RSA", 0, "algRsa", registry).getHash(),
    DSA = new CommandId("DSA", 1, "algDsa", registry).getHash(),

    DH = new CommandId("DH", 2, "algDh", registry).getHash(),
    AES = new CommandId("AES", 3, "algAes", registry).getHash(),
    CAMELLIA = new CommandId("CAMELLIA", 4, "algCamellia", registry).getHash(),
    SHA224 = new CommandId("SHA224", 5, "algSha224", registry).getHash(),
    SHA256 = new CommandId("SHA256", 6, "algSha256", registry).getHash(),
    SHA384 = new CommandId("SHA384", 7, "algSha384", registry).getHash(),
    SHA512 = new CommandId("SHA512", 8, "algSha512", registry).getHash(),
    SHA1 = new CommandId("SHA1", 9, "algSha1", registry).getHash(),
    TDEA = new CommandId("TDEA", new String[]{"DESede"}, 10, "algTdea", registry).getHash(),
    SHA3224 = new CommandId("SHA3224", 11, "algSha3224", registry).getHash(),
    SHA3256 = new CommandId("SHA3256", 12, "algSha3256", registry).getHash(),
    SHA3384 = new CommandId("SHA3384", 13, "algSha3384", registry).getHash(),
    SHA3512 = new CommandId("SHA3512", 14, "algSha3512", registry).getHash(),
    EC = new CommandId("EC", 15, "algEc", registry).getHash(),
    MD5 = new CommandId("MD5", 16, "algMd5", registry).getHash(),
    DHX942 = new CommandId("DHX942", 17, "algDhx942", registry).getHash(),
    HMACMD5 = new CommandId("HMACMD5", 18, "algHmacMd5", registry).getHash(),
    HMACSHA1 = new CommandId("HMACSHA1", 19, "algHmacSha1", registry).getHash(),
    HMACSHA224 = new CommandId("HMACSHA224", 20, "algHmacSha224", registry).getHash(),
    HMACSHA256 = new CommandId("HMACSHA256", 21, "algHmacSha256", registry).getHash(),
    HMACSHA384 = new CommandId("HMACSHA384", 22, "algHmacSha384", registry).getHash(),
    HMACSHA512 = new CommandId("HMACSHA512", 23, "algHmacSha512", registry).getHash(),
    HMACSHA3224 = new CommandId("HMACSHA3224", 24, "algHmacSha3224", registry).getHash(),
    HMACSHA3256 = new CommandId("HMACSHA3256", 25, "algHmacSha3256", registry).getHash(),
    HMACSHA3384 = new CommandId("HMACSHA3384", 26, "algHmacSha3384", registry).getHash(),
    HMACSHA3512 = new CommandId("HMACSHA3512", 27, "algHmacSha3512", registry).getHash(),
    EDDSA = new CommandId("EDDSA", 28, "algEdDsa, algEd25519", "algEdDsa", registry).getHash(),
    RIPEMD160 = new CommandId("RIPEMD160", 29, "algRipEmd160", registry).getHash(),
    HMACRIPEMD160 = new CommandId("HMACRIPEMD160", 30, "algHmacRipEmd160", registry).getHash(),
    RSAEKA = new CommandId("RSAEKA", 31, "algRsaEka", registry).getHash(),
    DSAEKA = new CommandId("DSAEKA", 32, "algDsaEka", registry).getHash(),
    ECEKA = new CommandId("ECEKA", 33, "algEcEka", registry).getHash(),
    EDDSAEKA = new CommandId("EDDSAEKA", 34, "algEdDsaEka, algEd25519Eka", "algEdDsaEka", registry).getHash(),
    KECCAK224 = new CommandId("KECCAK224", 35, "algKeccak224", registry).getHash(),
    KECCAK256 = new CommandId("KECCAK256", 36, "algKeccak256", registry).getHash(),
    KECCAK384 = new CommandId("KECCAK384", 37, "algKeccak384", registry).getHash(),
    KECCAK512 = new CommandId("KECCAK512", 38, "algKeccak512", registry).getHash(),
    KERL = new CommandId("KERL", 39, "algKerl", registry).getHash(),
    ISS = new CommandId("ISS", 40, "algIss", registry).getHash(),
    ISSEKA = new CommandId("ISSEKA", 41, "algIssEka", registry).getHash(),
    ECCKD = new CommandId("ECCKD", 42, "algEcCkd", registry).getHash(),
    ECCKDEKA = new CommandId("ECCKDEKA", 43, "algEcCkdEka", registry).getHash(),
    RSARKS = new CommandId("RSARKS", 44, "algRsaRks", registry).getHash(),

    CHACHA20 = new CommandId("CHACHA20", 45, "algChaCha20", registry).getHash(),

    POLY1305 = new CommandId("POLY1305", 46, "algPoly1305", registry).getHash(),

    DHPARAMS = new CommandId("DHPARAMS", 47, "algDhParams", registry).getHash(),
    DHX942PARAMS = new CommandId("DHX942PARAMS", 48, "algDhx942Params", registry).getHash(),
    DSAPARAMS = new CommandId("DSAPARAMS", 49, "algDsaParams", registry).getHash(),

    ECRKS = new CommandId("ECRKS", 50, "algEcRks", registry).getHash(),
    BLS = new CommandId("BLS", 51, "algBls", registry).getHash(),
    BLSEKA = new CommandId("BLSEKA", 52, "algBlsEka", registry).getHash(),
    DDEA = new CommandId("DDEA", 53, "algDdea", registry).getHash(),

    EDDSACKDCARDANO = new CommandId("EDDSACKDCARDANO", 54, "algEdDsaCkd", registry).getHash(),
    EDDSACKDCARDANOEKA = new CommandId("EDDSACKDCARDANOEKA", 55, "algEdDsaCkdEka", registry).getHash(),
    SHAKE128 = new CommandId("SHAKE128", 56, "algShake128", registry).getHash(),
    SHAKE256 = new CommandId("SHAKE256", 57, "algShake256", registry).getHash(),
    KYBER = new CommandId("KYBER", 58, "algKyber", registry).getHash(),
    DILITHIUM = new CommandId("DILITHIUM", 59, "algDilithium", registry).getHash(),
    DILITHIUMEKA = new CommandId("DILITHIUMEKA", 60, "algDilithiumEka", registry).getHash(),

    XMSS = new CommandId("XMSS", 61, "algXmss", registry).getHash(),
    XMSSEKA = new CommandId("XMSSEKA", 62, "algXmssEka", registry).getHash(),
    SPHINCSPLUS = new CommandId("SPHINCSPLUS", 63, "algSphincsPlus", registry).getHash(),
    SPHINCSPLUSEKA = new CommandId("SPHINCSPLUSEKA", 64, "algSphincsPlusEka", registry).getHash(),
    EDDSACKDSLIP10 = new CommandId("EDDSACKDSLIP10", 65, "algEdDsaSlip10", registry).getHash(),
    EDDSACKDSLIP10EKA = new CommandId("EDDSACKDSLIP10EKA", 66, "algEdDsaSlip10Eka", registry).getHash(),
    HKDF = new CommandId("HKDF", 67, "algHkdf", registry).getHash(),
    LMS = new CommandId("LMS", 68, "algLms", registry).getHash(),
    LMSEKA = new CommandId("LMSEKA", 69, "algLmsEka", registry).getHash(),

    UNSPECIFIED = new CommandId("UNSPECIFIED", -2, "algNotSpecified", registry).getHash();

    /**
     * Reverse lookup from a constant back to its registered name. What happens for an unregistered
     * value is decided by the registry.
     */
    public static String getName(int hash) {
        return registry.getName(hash);
    }

    /**
     * Inverse of getName: resolves a name to its constant through the same registry.
     */
    public static int getConstant(String name) {
        return registry.getConstant(name);
    }

    /**
     * Emits entries in the order registry.getCommands yields them and writes an explicit value
     * only where the numbering breaks. This way the printed enum reproduces each hash under C's
     * implicit numbering.
     */
    public static void dumpAlgorithms(PrintStream out) {
        out.println("// crypto_enums.h");
        out.println("enum e_algorithms : uint32_t {");
        // Starts at -1, so a first hash of 0 would already count as consecutive. The hash == 0
        // test below still forces an explicit "= 0" line.
        int last = -1;
        for (CommandId command : registry.getCommands()) {
            String serverSideName = command.getServerSideName();
            // Falls back to the comment text when a command has no server-side name, so every
            // entry still prints a label.
            if (serverSideName == null) {
                serverSideName = String.valueOf(command.getComment());
            }
            int hash = command.getHash();
            // Example: after a hash of 4, a hash of 5 prints just the name, because C would assign
            // 5 anyway. A hash of 7 prints "name = 7,", and so does a value such as -2 following
            // 69.
            if (hash == 0 || hash != last + 1) {
                out.println("   " + serverSideName + " = " + hash + ",");
            } else {
                out.println("   " + serverSideName + ",");
            }
            // Tracked per command, so each comparison is against the immediately preceding entry
            // rather than the largest value seen.
            last = hash;
        }
        out.println("};");
    }

    /**
     * Prints the enum text to standard output so the native declaration can be generated from this
     * table.
     */
    public static void main(String[] args) {
        dumpAlgorithms(System.out);
    }
}
