/*
 * Defines the numeric field identifiers as hashes of CommandId entries, all registered in one
 * shared registry. The same registry maps a hash back to its name through getName, and lists every
 * entry for dumpFields, which prints them as a C-style enum declaration. Running main writes that
 * enum to standard output.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;
import java.util.Locale;

public class KeyFields {

    /**
     * Declared before the constants: static fields start up in textual order, so the registry
     * already exists when each CommandId below registers itself in it.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();

    /**
     * Each constant holds the hash getHash returns, not the small number (0, 1, 2, ...) given as
     * the second constructor argument, so the two must not be used in place of each other.
     */
    public static final int INVALID               = (new CommandId("Invalid"              , 0, "fieldInvalid"               , registry)).getHash();
    public static final int ID                    = (new CommandId("Id"                   , 1, "fieldId"                    , registry)).getHash();
    public static final int SUBJECT               = (new CommandId("Subject"              , 2, "fieldSubject"               , registry)).getHash();
    public static final int ISSUER                = (new CommandId("Issuer"               , 3, "fieldIssuer"                , registry)).getHash();
    public static final int START_DATE            = (new CommandId("StartDate"            , 4, "fieldStartDate"             , registry)).getHash();
    public static final int END_DATE              = (new CommandId("EndDate"              , 5, "fieldEndDate"               , registry)).getHash();
    public static final int APPLICATION           = (new CommandId("Application"          , 6, "fieldApplication"           , registry)).getHash();
    public static final int OBJECT_ID             = (new CommandId("ObjectId"             , 7, "fieldObjectId"              , registry)).getHash();
    public static final int MODULUS               = (new CommandId("Modulus"              , 8, "fieldModulus"               , registry)).getHash();
    public static final int PUBLIC_EXPONENT       = (new CommandId("PublicExponent"       , 9, "fieldPublicExponent"        , registry)).getHash();
    public static final int KEY_CREDENTIALS       = (new CommandId("KeyCredentials"       , 10, "fieldKeyCredentials"       , registry)).getHash();
    public static final int CKD_CHAIN_CODE        = (new CommandId("CkdChainCode"         , 11, "fieldCkdChainCode"         , registry)).getHash();
    public static final int EC_PARAMS             = (new CommandId("EcParams"             , 12, "fieldEcParams"             , registry)).getHash();
    public static final int PRIME                 = (new CommandId("Prime"                , 13, "fieldPrime"                , registry)).getHash();
    public static final int SUBPRIME              = (new CommandId("SubPrime"             , 14, "fieldSubPrime"             , registry)).getHash();
    public static final int BASE                  = (new CommandId("Base"                 , 15, "fieldBase"                 , registry)).getHash();
    public static final int CERTIFICATECHAIN      = (new CommandId("CertificateChain"     , 16, "fieldCertificateChain"     , registry)).getHash();
    public static final int CRYPTO_CURRENCY       = (new CommandId("CryptoCurrency"       , 17, "fieldCryptoCurrency"       , registry)).getHash();
    public static final int LABEL                 = (new CommandId("Label"                , 18, "fieldLabel"                , registry)).getHash();
    public static final int KEY_USAGE             = (new CommandId("KeyUsage"             , 19, "fieldKeyUsage"             , registry)).getHash();
    /**
     * The third argument here is a single string naming two entries, so this one CommandId stands
     * for both of them in the registry.
     */
    public static final int PQC_MODE              = (new CommandId("PqcMode"              , 20, "fieldPqcMode, fieldCrystalsMode"             , registry)).getHash();
    /**
     * An alias that shares the PQC_MODE hash; it makes no new CommandId, so the registry and the
     * dump hold a single entry for both names.
     */
    public static final int CRYSTALS_MODE         = PQC_MODE;
    public static final int USE_POLICY            = (new CommandId("UsePolicy"            , 21, "fieldUsePolicy"            , registry)).getHash();
    public static final int BLOCK_POLICY          = (new CommandId("BlockPolicy"          , 22, "fieldBlockPolicy"          , registry)).getHash();
    public static final int UNBLOCK_POLICY        = (new CommandId("UnblockPolicy"        , 23, "fieldUnblockPolicy"        , registry)).getHash();
    public static final int MODIFY_POLICY         = (new CommandId("ModifyPolicy"         , 24, "fieldModifyPolicy"         , registry)).getHash();
    public static final int STATEFUL_BRANCH_SIZE  = (new CommandId("StatefulBranchSize"   , 25, "fieldStatefulBranchSize"   , registry)).getHash();
    public static final int ASSIGNED_BRANCHES     = (new CommandId("AssignedBranches"     , 26, "fieldStatefulAssignedBranches"   , registry)).getHash();
    public static final int STATEFUL_TREE_SIZE    = (new CommandId("StatefulTreeSize"     , 27, "fieldStatefulTreeSize"   , registry)).getHash();

    public static final int HSS_LEVELS            = (new CommandId("HssLevels"            , 28, "fieldHssLevels"            , registry)).getHash();
    public static final int HSS_LMS_TYPE          = (new CommandId("HssLmsType"           , 29, "fieldHssLmsType"           , registry)).getHash();
    public static final int HSS_LMS_TYPES         = (new CommandId("HssLmsTypes"          , 30, "fieldHssLmsTypes"          , registry)).getHash();
    public static final int HSS_LMOTS_TYPE        = (new CommandId("HssLmotsType"         , 31, "fieldHssLmotsType"           , registry)).getHash();
    public static final int HSS_LMOTS_TYPES       = (new CommandId("HssLmotsTypes"        , 32, "fieldHssLmotsTypes"          , registry)).getHash();

    /**
     * Reverse lookup from a constant's hash to its registered name; what comes back for an
     * unregistered hash depends on CommandIdRegistry.
     */
    public static String getName(int hash) {
        return registry.getName(hash);
    }

    /**
     * Writes one "name = 0xHASH," line per registered command, between an opening header comment
     * with the enum line and a closing "};".
     */
    public static void dumpFields(PrintStream stream) {
        stream.println("// crypto_enums.h");
        stream.println("enum e_fieldId : uint32_t {");
        for (CommandId command : registry.getCommands()) {
            String name = command.getServerSideName();
            // When there is no server-side name, the comment is used instead; String.valueOf turns
            // a null comment into the text "null", not an exception.
            if (name == null) {
                name = String.valueOf(command.getComment());
            }
            int hash = command.getHash();
            // Prints the hash as upper-case hex, e.g. a hash of 255 gives "0xFF"; Locale.US keeps
            // the letters the same whatever the default locale is.
            stream.println("   " + name + " = 0x" + Integer.toHexString(hash).toUpperCase(Locale.US) + ",");
        }
        stream.println("};");
    }

    /**
     * Entry point used only to print the enum to standard output.
     */
    public static void main(String[] args) {
        dumpFields(System.out);
    }
}
