/*
 * Defines the integer identifiers of the serialization protocol's commands, and turns the same
 * table into text for other tools. Each public int field is set at class initialization by
 * building a CommandId from a display name, a number, a free-text description, a server-side name
 * and the shared registry, then keeping its getHash value. A first block uses plain numbers from
 * 0x1 up to 0xe5, and a second block goes through jcecode, which adds JCE_COMMAND_OFFSET; that
 * offset depends on the protocol's major version. The static methods only read the registry:
 * getName looks a value up, dumpCommands writes the table as #define lines or as a C/C++ enum,
 * enumCommands and enumCc list it, and translate swaps a display name for a server-side name. main
 * picks one of these by its first argument.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;
import com.solrefen.primus.jce.serialization.SerializationBase;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds only static members, and nothing here creates an instance. The static fields initialise
 * from top to bottom, and the constant definitions below depend on that order.
 */
public class JceCommands {
    /**
     * These are the two candidate bases for the second command block: 0x0001_0000 is 65536 and
     * 0x0000_1000 is 4096. Both lie above the largest plain number used below (0xe5, which is
     * 229), so an offset code never equals a first-block number.
     */
    public static final int JCE_COMMAND_OFFSET_4 = 0x0001_0000;
    public static final int JCE_COMMAND_OFFSET_5 = 0x0000_1000;
    /**
     * Chosen once, when the class initialises, from the protocol version that SerializationBase
     * holds. Because it comes from a method call it is not a compile-time constant, so other
     * classes read it at run time instead of inlining it. It must stay declared above every field
     * that calls jcecode; otherwise those calls would see its default value of 0.
     */
    public static final int JCE_COMMAND_OFFSET = (SerializationBase.isProtocolVersionMajor4(SerializationBase.PROTOCOL_VERSION) ? JCE_COMMAND_OFFSET_4 : JCE_COMMAND_OFFSET_5);
    /**
     * Maps a position in the second block to its number by adding the offset. For example,
     * jcecode(0x03) is 4099 when the offset is 4096 and 65539 when it is 65536. No range check is
     * made on counter.
     */
    private static int jcecode(int counter) {
        return JCE_COMMAND_OFFSET + counter;
    }

    /**
     * Every CommandId below shares this registry, and all the static methods read it. Static
     * fields initialise in textual order, so this field must stay above the first constant; if it
     * were moved lower, each CommandId would be built while the field is still null.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();

    /**
     * Each constant follows one pattern: display name, number, description, server-side name and
     * registry, with the field keeping only the getHash result. Because the value comes from a
     * method call, these fields are not compile-time constants and cannot serve as case labels in
     * a switch statement. Here translate maps SignatureInitSign to CommandAsymmetricSignInit;
     * other names that appear only in the description, such as CommandSignInit, are not compared
     * by translate.
     */
    public static final int SIGNATURE_INIT_SIGN = new CommandId("SignatureInitSign", 0x1, "JCE SPI engineInitSign, corresponds to PKCS#11 C_SignInit, CommandSignInit, CommandAsymmetricSignInit", "CommandAsymmetricSignInit", registry).getHash();
    /**
     * The version 1 dump writes this entry as SIGNATURE_UPDATE, because
     * mechanismNameToConstantName puts an underscore before each capital of SignatureUpdate and
     * then upper-cases the result.
     */
    public static final int SIGNATURE_UPDATE = new CommandId("SignatureUpdate", 0x2, "JCE SPI engineUpdate, corresponds to PKCS#11 C_SignUpdate, CommandSignUpdate", "CommandSignUpdate", registry).getHash();
    /**
     * The display name and the server-side name differ here, so translate turns SignatureSign into
     * CommandSignFinal and turns CommandSignFinal back into SignatureSign.
     */
    public static final int SIGNATURE_SIGN = new CommandId("SignatureSign", 0x3, "JCE SPI engineSign, corresponds to PKCS#11 C_SignFinal, CommandSignFinal", "CommandSignFinal", registry).getHash();
    /**
     * The server-side name is CommandAsymmetricSingleSign. The description lists several names,
     * but only this one takes part in translate and appears in the enum written by dumpCommands
     * versions 2 and 3.
     */
    public static final int SIGNATURE_COMBO = new CommandId("SignatureCombo", 0x4, "combo, JCE SPI engineInitSign/engineUpdate/engineSign, corresponds to PKCS#11 C_Sign, CommandSingleSign, CommandAsymmetricSingleSign", "CommandAsymmetricSingleSign", registry).getHash();

    /**
     * From here on, the display name and the server-side name often differ only by the Command
     * prefix, so translate of EncryptInit yields CommandEncryptInit. The encrypt set runs init,
     * update, final and single at 0x5 to 0x8.
     */
    public static final int ENCRYPT_INIT = new CommandId("EncryptInit", 0x5, "CommandEncryptInit", "CommandEncryptInit", registry).getHash();
    public static final int ENCRYPT_UPDATE = new CommandId("EncryptUpdate", 0x6, "CommandEncryptUpdate", "CommandEncryptUpdate", registry).getHash();
    public static final int ENCRYPT_FINAL = new CommandId("EncryptFinal", 0x7, "CommandEncryptFinal", "CommandEncryptFinal", registry).getHash();
    public static final int SINGLE_ENCRYPT = new CommandId("SingleEncrypt", 0x8, "CommandSingleEncrypt", "CommandSingleEncrypt", registry).getHash();

    /**
     * Numbers in this block rise in declaration order. dumpCommands versions 2 and 3 count upward
     * from the previous number, so they rely on the registry handing entries back with rising
     * numbers, and a new entry fits at the end of its block with the next free number.
     */
    public static final int KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR = new CommandId("KeyPairGeneratorGenerateRsaKeyPair", 0x9, "CommandCreateRsaKey", "CommandCreateRsaKey", registry).getHash();
    /**
     * Still registered under 0xa, so that number stays taken. The server-side name carries the
     * suffix _NoLongerUsed; the enum dumps print that name at position 10, and translate returns
     * it for KeyPairGeneratorGenerateDsaKeyPair.
     */
    @Deprecated
    public static final int KEY_PAIR_GENERATOR_GENERATE_DSA_KEY_PAIR = new CommandId("KeyPairGeneratorGenerateDsaKeyPair", 0xa, "CommandCreateDsaKey", "CommandCreateDsaKey_NoLongerUsed", registry).getHash();
    /**
     * Same arrangement as the DSA entry above, for number 0xb, with the server-side name
     * CommandCreateDhKey_NoLongerUsed.
     */
    @Deprecated
    public static final int KEY_PAIR_GENERATOR_GENERATE_DH_KEY_PAIR = new CommandId("KeyPairGeneratorGenerateDhKeyPair", 0xb, "CommandCreateDhKey", "CommandCreateDhKey_NoLongerUsed", registry).getHash();

    /**
     * AES and Camellia key creation use 0xc and 0xd. In a version 1 dump they appear as
     * KEY_GENERATOR_GENERATE_AES_KEY and KEY_GENERATOR_GENERATE_CAMELLIA_KEY, which match the
     * field names because each capital in the display name starts a word.
     */
    public static final int KEY_GENERATOR_GENERATE_AES_KEY = new CommandId("KeyGeneratorGenerateAesKey", 0xc, "CommandCreateAesKey", "CommandCreateAesKey", registry).getHash();
    public static final int KEY_GENERATOR_GENERATE_CAMELLIA_KEY = new CommandId("KeyGeneratorGenerateCamelliaKey", 0xd, "CommandCreateCamelliaKey", "CommandCreateCamelliaKey", registry).getHash();

    /**
     * translate maps KeyStoreGetPublicKeyMaterial to CommandExportRsaPublicKey. No constant here
     * uses KeyStoreGetKey, the name mentioned in the description, as a display or server-side
     * name, so translate returns that string unchanged.
     */
    public static final int KEY_STORE_GET_PUBLIC_KEY_MATERIAL = new CommandId("KeyStoreGetPublicKeyMaterial", 0xe, "JCE SPI engineGetKey, CommandExportRsaKey, CommandExportRsaPublicKey, CommandExportKey; was KeyStoreGetKey", "CommandExportRsaPublicKey", registry).getHash();

    /**
     * Key listing is split in two: an init call at 0xf and a next call at 0x10, with the
     * server-side names CommandStartKeyListing and CommandContinueKeyListing. A separate entry for
     * the next step sits later at 0x91.
     */
    public static final int KEY_STORE_ALIASES_INIT = new CommandId("KeyStoreAliasesInit", 0xf, "JCE SPI engineAliases: init part, CommandStartKeyListing", "CommandStartKeyListing", registry).getHash();
    public static final int KEY_STORE_ALIASES_NEXT = new CommandId("KeyStoreAliasesNext", 0x10, "JCE SPI engineAliases: next part, CommandContinueKeyListing", "CommandContinueKeyListing", registry).getHash();

    /**
     * The server-side names here are plural (CommandRenameKeys, CommandDeleteKeys) while the
     * display names are not. translate compares exact strings, so only these spellings match.
     */
    public static final int KEY_STORE_RENAME = new CommandId("KeyStoreRename", 0x11, "rename key or key pair, CommandRenameKeys", "CommandRenameKeys", registry).getHash();
    public static final int KEY_STORE_DELETE_KEYS = new CommandId("KeyStoreDeleteKeys", 0x12, "delete key or key pair, CommandDeleteKeys", "CommandDeleteKeys", registry).getHash();

    /**
     * The crypto log pair takes 0x13 and 0x14; clearing it is a separate command at 0x41.
     */
    public static final int START_CRYPTO_LOG = new CommandId("StartCryptoLog", 0x13, "CommandStartCryptoLog", "CommandStartCryptoLog", registry).getHash();
    /**
     * ContinueCryptoLog maps to the shorter server-side name CommandContinueLog, not to
     * CommandContinueCryptoLog, which appears only in the description.
     */
    public static final int CONTINUE_CRYPTO_LOG = new CommandId("ContinueCryptoLog", 0x14, "CommandContinueCryptoLog, CommandContinueLog", "CommandContinueLog", registry).getHash();

    /**
     * Certificate add, export and delete take 0x15 to 0x17. A version 1 dump writes them as
     * KEY_STORE_ADD_CERTIFICATE, KEY_STORE_EXPORT_CERTIFICATE and KEY_STORE_DELETE_CERTIFICATE.
     */
    public static final int KEY_STORE_ADD_CERTIFICATE = new CommandId("KeyStoreAddCertificate", 0x15, "CommandAddCertificate", "CommandAddCertificate", registry).getHash();
    public static final int KEY_STORE_EXPORT_CERTIFICATE = new CommandId("KeyStoreExportCertificate", 0x16, "CommandExportCertificate", "CommandExportCertificate", registry).getHash();
    public static final int KEY_STORE_DELETE_CERTIFICATE = new CommandId("KeyStoreDeleteCertificate", 0x17, "CommandDeleteCertificate", "CommandDeleteCertificate", registry).getHash();

    /**
     * Block-cipher key import at 0x18 pairs with ExportBlockCipherKey, which comes later at 0x34.
     */
    public static final int KEY_STORE_IMPORT_BLOCK_CIPHER_KEY = new CommandId("KeyStoreImportBlockCipherKey", 0x18, "CommandImportBlockCipherKey", "CommandImportBlockCipherKey", registry).getHash();

    public static final int KEY_STORE_IMPORT_RSA_PUBLIC_KEY = new CommandId("KeyStoreImportRsaPublicKey", 0x19, "CommandImportRsaPublicKey", "CommandImportRsaPublicKey", registry).getHash();

    /**
     * Wrap and unwrap take the consecutive numbers 0x1a and 0x1b, which the enum dumps print in
     * their trailing comments as 26 and 27.
     */
    public static final int WRAP_KEY = new CommandId("WrapKey", 0x1a, "CommandWrapKey", "CommandWrapKey", registry).getHash();
    public static final int UNWRAP_KEY = new CommandId("UnwrapKey", 0x1b, "CommandUnwrapKey", "CommandUnwrapKey", registry).getHash();

    /**
     * The decrypt set repeats the encrypt layout (init, update, final, single) at 0x1c to 0x1f.
     */
    public static final int DECRYPT_INIT = new CommandId("DecryptInit", 0x1c, "CommandDecryptInit", "CommandDecryptInit", registry).getHash();
    public static final int DECRYPT_UPDATE = new CommandId("DecryptUpdate", 0x1d, "CommandDecryptUpdate", "CommandDecryptUpdate", registry).getHash();
    public static final int DECRYPT_FINAL = new CommandId("DecryptFinal", 0x1e, "CommandDecryptFinal", "CommandDecryptFinal", registry).getHash();
    public static final int SINGLE_DECRYPT = new CommandId("SingleDecrypt", 0x1f, "CommandSingleDecrypt", "CommandSingleDecrypt", registry).getHash();

    /**
     * VerifyInit and SingleVerify map to the asymmetric server-side names, while VerifyUpdate and
     * VerifyFinal keep the plain ones.
     */
    public static final int VERIFY_INIT = new CommandId("VerifyInit", 0x20, "CommandVerifyInit, CommandAsymmetricVerifyInit", "CommandAsymmetricVerifyInit", registry).getHash();
    public static final int VERIFY_UPDATE = new CommandId("VerifyUpdate", 0x21, "CommandVerifyUpdate", "CommandVerifyUpdate", registry).getHash();
    public static final int VERIFY_FINAL = new CommandId("VerifyFinal", 0x22, "CommandVerifyFinal", "CommandVerifyFinal", registry).getHash();
    public static final int SINGLE_VERIFY = new CommandId("SingleVerify", 0x23, "CommandSingleVerify, CommandAsymmetricSingleVerify", "CommandAsymmetricSingleVerify", registry).getHash();

    public static final int TEST_KEY_ACCESS = new CommandId("TestKeyAccess", 0x24, "CommandTestKeyAccess", "CommandTestKeyAccess", registry).getHash();

    public static final int KEY_STORE_IMPORT_RSA_PRIVATE_KEY = new CommandId("KeyStoreImportRsaPrivateKey", 0x25, "CommandImportRsaPrivateKey", "CommandImportRsaPrivateKey", registry).getHash();

    /**
     * DSA and DH each get a run of seven numbers, 0x26 to 0x2c and 0x2d to 0x33, in the same
     * order: params, pair, params plus pair, export params, export public key, import public key,
     * import private key.
     */
    public static final int CREATE_DSA_KEY_PARAMS = new CommandId("CreateDsaKeyParams", 0x26, "CommandCreateDsaKeyParams", "CommandCreateDsaKeyParams", registry).getHash();
    public static final int CREATE_DSA_KEY_PAIR = new CommandId("CreateDsaKeyPair", 0x27, "CommandCreateDsaKeyPair", "CommandCreateDsaKeyPair", registry).getHash();
    public static final int CREATE_DSA_KEY_PARAMS_PAIR = new CommandId("CreateDsaKeyParamsPair", 0x28, "CommandCreateDsaKeyParamsPair", "CommandCreateDsaKeyParamsPair", registry).getHash();
    public static final int EXPORT_DSA_PARAMS = new CommandId("ExportDsaParams", 0x29, "CommandExportDsaParams", "CommandExportDsaParams", registry).getHash();
    public static final int EXPORT_DSA_PUBLIC_KEY = new CommandId("ExportDsaPublicKey", 0x2a, "CommandExportDsaPublicKey", "CommandExportDsaPublicKey", registry).getHash();
    public static final int IMPORT_DSA_PUBLIC_KEY = new CommandId("ImportDsaPublicKey", 0x2b, "CommandImportDsaPublicKey", "CommandImportDsaPublicKey", registry).getHash();
    public static final int IMPORT_DSA_PRIVATE_KEY = new CommandId("ImportDsaPrivateKey", 0x2c, "CommandImportDsaPrivateKey", "CommandImportDsaPrivateKey", registry).getHash();

    public static final int CREATE_DH_KEY_PARAMS = new CommandId("CreateDhKeyParams", 0x2d, "CommandCreateDhKeyParams", "CommandCreateDhKeyParams", registry).getHash();
    public static final int CREATE_DH_KEY_PAIR = new CommandId("CreateDhKeyPair", 0x2e, "CommandCreateDhKeyPair", "CommandCreateDhKeyPair", registry).getHash();
    public static final int CREATE_DH_KEY_PARAMS_PAIR = new CommandId("CreateDhKeyParamsPair", 0x2f, "CommandCreateDhKeyParamsPair", "CommandCreateDhKeyParamsPair", registry).getHash();
    public static final int EXPORT_DH_PARAMS = new CommandId("ExportDhParams", 0x30, "CommandExportDhParams", "CommandExportDhParams", registry).getHash();
    public static final int EXPORT_DH_PUBLIC_KEY = new CommandId("ExportDhPublicKey", 0x31, "CommandExportDhPublicKey", "CommandExportDhPublicKey", registry).getHash();
    public static final int IMPORT_DH_PUBLIC_KEY = new CommandId("ImportDhPublicKey", 0x32, "CommandImportDhPublicKey", "CommandImportDhPublicKey", registry).getHash();
    public static final int IMPORT_DH_PRIVATE_KEY = new CommandId("ImportDhPrivateKey", 0x33, "CommandImportDhPrivateKey", "CommandImportDhPrivateKey", registry).getHash();

    public static final int EXPORT_BLOCK_CIPHER_KEY = new CommandId("ExportBlockCipherKey", 0x34, "CommandExportBlockCipherKey", "CommandExportBlockCipherKey", registry).getHash();

    /**
     * DeriveKeyUpdate translates to CommandAsymmetricDeriveKeyExport, whose wording differs from
     * the display name, so code that looks a command up by server-side name must use that exact
     * string.
     */
    public static final int DERIVE_KEY_UPDATE = new CommandId("DeriveKeyUpdate", 0x35, "CommandDeriveKeyUpdate, CommandAsymmetricDeriveKeyExport", "CommandAsymmetricDeriveKeyExport", registry).getHash();
    public static final int DERIVE_KEY = new CommandId("DeriveKey", 0x36, "CommandDeriveKey, CommandAsymmetricDeriveKey", "CommandAsymmetricDeriveKey", registry).getHash();

    /**
     * Random generation and seeding are 0x37 and 0x38. The entries at 0x67, 0x7b and 0x7c are
     * separate commands with their own numbers.
     */
    public static final int GENERATE_RANDOM = new CommandId("GenerateRandom", 0x37, "CommandGenerateRandom", "CommandGenerateRandom", registry).getHash();
    public static final int SEED_RANDOM = new CommandId("SeedRandom", 0x38, "CommandSeedRandom", "CommandSeedRandom", registry).getHash();

    public static final int TEST_PERFORMANCE_1 = new CommandId("TestPerformance1", 0x39, "CommandTestPerformance1", "CommandTestPerformance1", registry).getHash();
    public static final int TEST_PERFORMANCE_2 = new CommandId("TestPerformance2", 0x3a, "CommandTestPerformance2", "CommandTestPerformance2", registry).getHash();

    /**
     * The digest set uses the same init, update, final and single layout as encrypt and decrypt,
     * at 0x3b to 0x3e.
     */
    public static final int DIGEST_INIT = new CommandId("DigestInit", 0x3b, "CommandDigestInit", "CommandDigestInit", registry).getHash();
    public static final int DIGEST_UPDATE = new CommandId("DigestUpdate", 0x3c, "CommandDigestUpdate", "CommandDigestUpdate", registry).getHash();
    public static final int DIGEST_FINAL = new CommandId("DigestFinal", 0x3d, "CommandDigestFinal", "CommandDigestFinal", registry).getHash();
    public static final int SINGLE_DIGEST = new CommandId("SingleDigest", 0x3e, "CommandSingleDigest", "CommandSingleDigest", registry).getHash();

    public static final int KEY_INFORMATION = new CommandId("KeyInformation", 0x3f, "CommandKeyInformation", "CommandKeyInformation", registry).getHash();

    public static final int GET_USER_CHALLENGE = new CommandId("GetUserChallenge", 0x40, "CommandGetUserChallenge", "CommandGetUserChallenge", registry).getHash();
    public static final int CLEAR_CRYPTO_LOG = new CommandId("ClearCryptoLog", 0x41, "CommandClearCryptoLog", "CommandClearCryptoLog", registry).getHash();
    public static final int GET_KEY_FLAG = new CommandId("GetKeyFlag", 0x42, "CommandGetKeyFlag", "CommandGetKeyFlag", registry).getHash();
    public static final int SET_KEY_FLAG = new CommandId("SetKeyFlag", 0x43, "CommandSetKeyFlag", "CommandSetKeyFlag", registry).getHash();

    public static final int START_SYSLOG_LOG = new CommandId("StartSyslogLog", 0x44, "CommandStartSyslogLog", "CommandStartSyslogLog", registry).getHash();
    public static final int CLEAR_SYSLOG_LOG = new CommandId("ClearSyslogLog", 0x45, "CommandClearSyslogLog", "CommandClearSyslogLog", registry).getHash();

    /**
     * Private key export for RSA, DSA and DH takes 0x46 to 0x48, apart from the public key exports
     * that were numbered earlier.
     */
    public static final int EXPORT_RSA_PRIVATE_KEY = new CommandId("ExportRsaPrivateKey", 0x46, "CommandExportRsaPrivateKey", "CommandExportRsaPrivateKey", registry).getHash();
    public static final int EXPORT_DSA_PRIVATE_KEY = new CommandId("ExportDsaPrivateKey", 0x47, "CommandExportDsaPrivateKey", "CommandExportDsaPrivateKey", registry).getHash();
    public static final int EXPORT_DH_PRIVATE_KEY = new CommandId("ExportDhPrivateKey", 0x48, "CommandExportDhPrivateKey", "CommandExportDhPrivateKey", registry).getHash();

    public static final int LOAD_PRELOAD_KEYS = new CommandId("LoadPreloadKeys", 0x49, "CommandLoadPreloadKeys", "CommandLoadPreloadKeys", registry).getHash();

    public static final int CREATE_TDEA_KEY = new CommandId("CreateTdeaKey", 0x4a, "CommandCreateTdeaKey", "CommandCreateTdeaKey", registry).getHash();

    public static final int SYMMETRIC_SIGN_INIT = new CommandId("SymmetricSignInit", 0x4b, "CommandSymmetricSignInit", "CommandSymmetricSignInit", registry).getHash();
    public static final int SYMMETRIC_SINGLE_SIGN = new CommandId("SymmetricSingleSign", 0x4c, "CommandSymmetricSingleSign", "CommandSymmetricSingleSign", registry).getHash();
    public static final int SYMMETRIC_VERIFY_INIT = new CommandId("SymmetricVerifyInit", 0x4d, "CommandSymmetricVerifyInit", "CommandSymmetricVerifyInit", registry).getHash();
    public static final int SYMMETRIC_SINGLE_VERIFY = new CommandId("SymmetricSingleVerify", 0x4e, "CommandSymmetricSingleVerify", "CommandSymmetricSingleVerify", registry).getHash();

    public static final int CREATE_EC_KEY_PAIR = new CommandId("CreateEcKeyPair", 0x4f, "CommandCreateEcKeyPair", "CommandCreateEcKeyPair", registry).getHash();
    public static final int EXPORT_EC_PUBLIC_KEY = new CommandId("ExportEcPublicKey", 0x50, "CommandExportEcPublicKey", "CommandExportEcPublicKey", registry).getHash();
    public static final int EXPORT_EC_PRIVATE_KEY = new CommandId("ExportEcPrivateKey", 0x51, "CommandExportEcPrivateKey", "CommandExportEcPrivateKey", registry).getHash();
    public static final int IMPORT_EC_PUBLIC_KEY = new CommandId("ImportEcPublicKey", 0x52, "CommandImportEcPublicKey", "CommandImportEcPublicKey", registry).getHash();
    public static final int IMPORT_EC_PRIVATE_KEY = new CommandId("ImportEcPrivateKey", 0x53, "CommandImportEcPrivateKey", "CommandImportEcPrivateKey", registry).getHash();
    public static final int CREATE_EC_PARAMS = new CommandId("CreateEcParams", 0x54, "CommandCreateEcParams", "CommandCreateEcParams", registry).getHash();

    /**
     * These output commands use the bare verbs as server-side names, so translate turns SignOutput
     * into CommandSign, VerifyOutput into CommandVerify, and likewise for encrypt, decrypt and
     * digest.
     */
    public static final int SIGN_OUTPUT = new CommandId("SignOutput", 0x55, "CommandSign", "CommandSign", registry).getHash();
    public static final int VERIFY_OUTPUT = new CommandId("VerifyOutput", 0x56, "CommandVerify", "CommandVerify", registry).getHash();
    public static final int ENCRYPT_OUTPUT = new CommandId("EncryptOutput", 0x57, "CommandEncrypt", "CommandEncrypt", registry).getHash();
    public static final int DECRYPT_OUTPUT = new CommandId("DecryptOutput", 0x58, "CommandDecrypt", "CommandDecrypt", registry).getHash();
    public static final int DIGEST_OUTPUT = new CommandId("DigestOutput", 0x59, "CommandDigest", "CommandDigest", registry).getHash();

    public static final int GET_USER_INFO = new CommandId("GetUserInfo", 0x5a, "CommandGetUserInfo", "CommandGetUserInfo", registry).getHash();

    /**
     * The X9.42 DH set spans 0x5b to 0x62. Its display names spell Dhx942 while the fields spell
     * DH_X942, so a version 1 dump writes CREATE_DHX942_KEY_PARAMS rather than the field name. The
     * regular expression breaks only before capitals, and x, 9, 4 and 2 are not capitals.
     */
    public static final int CREATE_DH_X942_KEY_PARAMS = new CommandId("CreateDhx942KeyParams", 0x5b, "CommandCreateDhx942KeyParams", "CommandCreateDhx942KeyParams", registry).getHash();
    public static final int CREATE_DH_X942_KEY_PAIR = new CommandId("CreateDhx942KeyPair", 0x5c, "CommandCreateDhx942KeyPair", "CommandCreateDhx942KeyPair", registry).getHash();
    public static final int CREATE_DH_X942_KEY_PARAMS_PAIR = new CommandId("CreateDhx942KeyParamsPair", 0x5d, "CommandCreateDhx942KeyParamsPair", "CommandCreateDhx942KeyParamsPair", registry).getHash();
    public static final int EXPORT_DH_X942_PARAMS = new CommandId("ExportDhx942Params", 0x5e, "CommandExportDhx942Params", "CommandExportDhx942Params", registry).getHash();
    public static final int EXPORT_DH_X942_PUBLIC_KEY = new CommandId("ExportDhx942PublicKey", 0x5f, "CommandExportDhx942PublicKey", "CommandExportDhx942PublicKey", registry).getHash();
    public static final int EXPORT_DH_X942_PRIVATE_KEY = new CommandId("ExportDhx942PrivateKey", 0x60, "CommandExportDhx942PrivateKey", "CommandExportDhx942PrivateKey", registry).getHash();
    public static final int IMPORT_DH_X942_PUBLIC_KEY = new CommandId("ImportDhx942PublicKey", 0x61, "CommandImportDhx942PublicKey", "CommandImportDhx942PublicKey", registry).getHash();
    public static final int IMPORT_DH_X942_PRIVATE_KEY = new CommandId("ImportDhx942PrivateKey", 0x62, "CommandImportDhx942PrivateKey", "CommandImportDhx942PrivateKey", registry).getHash();

    /**
     * Key size, value get and value set take 0x63 to 0x65, and the value get/set pair sits beside
     * the flag get/set pair at 0x42 and 0x43.
     */
    public static final int GET_KEY_SIZE = new CommandId("GetKeySize", 0x63, "CommandGetKeySize", "CommandGetKeySize", registry).getHash();
    public static final int GET_KEY_VALUE = new CommandId("GetKeyValue", 0x64, "CommandGetKeyValue", "CommandGetKeyValue", registry).getHash();
    public static final int SET_KEY_VALUE = new CommandId("SetKeyValue", 0x65, "CommandSetKeyValue", "CommandSetKeyValue", registry).getHash();

    /**
     * The server-side name for CheckDrbg carries an Hmac suffix; the counter-mode check is a
     * separate command at 0x6a.
     */
    public static final int CHECK_DRBG = new CommandId("CheckDrbg", 0x66, "CommandCheckDrbg, CommandCheckDrbgHmac", "CommandCheckDrbgHmac", registry).getHash();

    public static final int GENERATE_ENTROPY = new CommandId("GenerateEntropy", 0x67, "CommandGenerateEntropy", "CommandGenerateEntropy", registry).getHash();

    public static final int SYMMETRIC_DERIVE_KEY_EXPORT = new CommandId("SymmetricDeriveKeyExport", 0x68, "CommandSymmetricDeriveKeyExport", "CommandSymmetricDeriveKeyExport", registry).getHash();
    public static final int SYMMETRIC_DERIVE_KEY = new CommandId("SymmetricDeriveKey", 0x69, "CommandSymmetricDeriveKey", "CommandSymmetricDeriveKey", registry).getHash();

    public static final int CHECK_DRBG_CTR = new CommandId("CheckDrbgCtr", 0x6a, "CommandCheckDrbgCtr", "CommandCheckDrbgCtr", registry).getHash();

    public static final int CREATE_ED25519_KEY_PAIR = new CommandId("CreateEd25519KeyPair", 0x6b, "CommandCreateEd25519KeyPair", "CommandCreateEd25519KeyPair", registry).getHash();
    /**
     * On the server side, export uses the shorter CommandExportEdPublicKey and
     * CommandExportEdPrivateKey, while import keeps the Ed25519 spelling.
     */
    public static final int EXPORT_ED25519_PUBLIC_KEY = new CommandId("ExportEd25519PublicKey", 0x6c, "CommandExportEdPublicKey, CommandExportEd25519PublicKey", "CommandExportEdPublicKey", registry).getHash();
    public static final int EXPORT_ED25519_PRIVATE_KEY = new CommandId("ExportEd25519PrivateKey", 0x6d, "CommandExportEdPrivateKey, CommandExportEd25519PrivateKey", "CommandExportEdPrivateKey", registry).getHash();
    public static final int IMPORT_ED25519_PUBLIC_KEY = new CommandId("ImportEd25519PublicKey", 0x6e, "CommandImportEd25519PublicKey", "CommandImportEd25519PublicKey", registry).getHash();
    public static final int IMPORT_ED25519_PRIVATE_KEY = new CommandId("ImportEd25519PrivateKey", 0x6f, "CommandImportEd25519PrivateKey", "CommandImportEd25519PrivateKey", registry).getHash();

    /**
     * ImportDataObject translates to CommandAddDataObject, whereas export and delete keep their
     * own names.
     */
    public static final int IMPORT_DATA_OBJECT = new CommandId("ImportDataObject", 0x70, "CommandAddDataObject, CommandImportDataObject", "CommandAddDataObject", registry).getHash();
    public static final int EXPORT_DATA_OBJECT = new CommandId("ExportDataObject", 0x71, "CommandExportDataObject", "CommandExportDataObject", registry).getHash();
    public static final int DELETE_DATA_OBJECT = new CommandId("DeleteDataObject", 0x72, "CommandDeleteDataObject", "CommandDeleteDataObject", registry).getHash();
    /**
     * The version 1 dump turns ExportSignedEkaKeyData into EXPORT_SIGNED_EKA_KEY_DATA and EkaSign
     * into EKA_SIGN, because each capital, including the E of Eka, starts a new word.
     */
    public static final int EXPORT_SIGNED_EKA_KEY_DATA = new CommandId("ExportSignedEkaKeyData", 0x73, "CommandExportSignedEkaKeyData", "CommandExportSignedEkaKeyData", registry).getHash();
    public static final int EKA_SIGN = new CommandId("EkaSign", 0x74, "CommandEkaSign", "CommandEkaSign", registry).getHash();
    public static final int CREATE_EKA_TIME_STAMP = new CommandId("CreateEkaTimeStamp", 0x75, "CommandCreateEkaTimeStamp", "CommandCreateEkaTimeStamp", registry).getHash();
    public static final int BLOCK_EKA_KEY = new CommandId("BlockEkaKey", 0x76, "CommandBlockEkaKey", "CommandBlockEkaKey", registry).getHash();
    public static final int UNBLOCK_EKA_KEY = new CommandId("UnblockEkaKey", 0x77, "CommandUnblockEkaKey", "CommandUnblockEkaKey", registry).getHash();
    public static final int MODIFY_EKA_KEY_ATTRIBUTES = new CommandId("ModifyEkaKeyAttributes", 0x78, "CommandModifyEkaKeyAttributes", "CommandModifyEkaKeyAttributes", registry).getHash();

    public static final int CHECK_DSA_PQ_GEN = new CommandId("CheckDsaPqGen", 0x79, "CommandCheckDsaPqGen", "CommandCheckDsaPqGen", registry).getHash();
    public static final int CHECK_DSA_G_GEN = new CommandId("CheckDsaGGen", 0x7a, "CommandCheckDsaGGen", "CommandCheckDsaGGen", registry).getHash();

    public static final int GENERATE_RANDOM_DMU = new CommandId("GenerateRandomDmu", 0x7b, "CommandGenerateRandomDmu", "CommandGenerateRandomDmu", registry).getHash();
    public static final int GENERATE_NOISE = new CommandId("GenerateNoise", 0x7c, "CommandGenerateNoise", "CommandGenerateNoise", registry).getHash();
    public static final int RESTART_AND_GENERATE_NOISE = new CommandId("RestartAndGenerateNoise", 0x7d, "CommandRestartAndGenerateNoise", "CommandRestartAndGenerateNoise", registry).getHash();

    /**
     * Key-pair imports for six key families fill 0x7e to 0x83, one number each.
     */
    public static final int IMPORT_RSA_KEY_PAIR = new CommandId("ImportRsaKeyPair", 0x7e, "CommandImportRsaKeyPair", "CommandImportRsaKeyPair", registry).getHash();
    public static final int IMPORT_DSA_KEY_PAIR = new CommandId("ImportDsaKeyPair", 0x7f, "CommandImportDsaKeyPair", "CommandImportDsaKeyPair", registry).getHash();
    public static final int IMPORT_DH_KEY_PAIR = new CommandId("ImportDhKeyPair", 0x80, "CommandImportDhKeyPair", "CommandImportDhKeyPair", registry).getHash();
    public static final int IMPORT_EC_KEY_PAIR = new CommandId("ImportEcKeyPair", 0x81, "CommandImportEcKeyPair", "CommandImportEcKeyPair", registry).getHash();
    public static final int IMPORT_DHX942_KEY_PAIR = new CommandId("ImportDhx942KeyPair", 0x82, "CommandImportDhx942KeyPair", "CommandImportDhx942KeyPair", registry).getHash();
    public static final int IMPORT_ED25519_KEY_PAIR = new CommandId("ImportEd25519KeyPair", 0x83, "CommandImportEd25519KeyPair", "CommandImportEd25519KeyPair", registry).getHash();
    public static final int CREATE_CRYPTO_CURRENCY_ADDRESS = new CommandId("CreateCryptoCurrencyAddress", 0x85, "CommandCreateCryptoCurrencyAddress", "CommandCreateCryptoCurrencyAddress", registry).getHash();

    /**
     * The ISS family, 0x86 to 0x8b, uses the six-step order of create pair, export public, export
     * private, import public, import private and import pair. The later BLS, Kyber, Dilithium,
     * XMSS, SPHINCS+ and LMS families repeat this order.
     */
    public static final int CREATE_ISS_KEY_PAIR = new CommandId("CreateIssKeyPair", 0x86, "CommandCreateIssKeyPair", "CommandCreateIssKeyPair", registry).getHash();
    public static final int EXPORT_ISS_PUBLIC_KEY = new CommandId("ExportIssPublicKey", 0x87, "CommandExportIssPublicKey", "CommandExportIssPublicKey", registry).getHash();
    public static final int EXPORT_ISS_PRIVATE_KEY = new CommandId("ExportIssPrivateKey", 0x88, "CommandExportIssPrivateKey", "CommandExportIssPrivateKey", registry).getHash();
    public static final int IMPORT_ISS_PUBLIC_KEY = new CommandId("ImportIssPublicKey", 0x89, "CommandImportIssPublicKey", "CommandImportIssPublicKey", registry).getHash();
    public static final int IMPORT_ISS_PRIVATE_KEY = new CommandId("ImportIssPrivateKey", 0x8A, "CommandImportIssPrivateKey", "CommandImportIssPrivateKey", registry).getHash();
    public static final int IMPORT_ISS_KEY_PAIR = new CommandId("ImportIssKeyPair", 0x8B, "CommandImportIssKeyPair", "CommandImportIssKeyPair", registry).getHash();

    /**
     * Private, public and pair derivation take 0x8c to 0x8e; the export form of public derivation
     * comes later at 0x92.
     */
    public static final int DERIVE_PRIVATE_KEY = new CommandId("DerivePrivateKey", 0x8C, "CommandDerivePrivateKey", "CommandDerivePrivateKey", registry).getHash();
    public static final int DERIVE_PUBLIC_KEY = new CommandId("DerivePublicKey", 0x8D, "CommandDerivePublicKey", "CommandDerivePublicKey", registry).getHash();
    public static final int DERIVE_KEY_PAIR = new CommandId("DeriveKeyPair", 0x8E, "CommandDeriveKeyPair", "CommandDeriveKeyPair", registry).getHash();

    public static final int EXPORT_EC_PARAMS = new CommandId("ExportEcParams", 0x8F, "CommandExportEcParams", "CommandExportEcParams", registry).getHash();
    public static final int EKA_DECRYPT = new CommandId("EkaDecrypt", 0x90, "CommandEkaDecrypt", "CommandEkaDecrypt", registry).getHash();

    /**
     * ContinueKeyListingNew at 0x91 is a separate entry from KeyStoreAliasesNext at 0x10, and both
     * stay registered.
     */
    public static final int CONTINUE_KEY_LISTING_NEW = new CommandId("ContinueKeyListingNew", 0x91, "CommandContinueKeyListingNew", "CommandContinueKeyListingNew", registry).getHash();

    public static final int DERIVE_PUBLIC_KEY_EXPORT = new CommandId("DerivePublicKeyExport", 0x92, "CommandDerivePublicKeyExport", "CommandDerivePublicKeyExport", registry).getHash();

    public static final int CREATE_CURVE25519_KEY_PAIR = new CommandId("CreateCurve25519KeyPair", 0x93, "CommandCreateCurve25519KeyPair", "CommandCreateCurve25519KeyPair", registry).getHash();
    public static final int IMPORT_CURVE25519_PUBLIC_KEY = new CommandId("ImportCurve25519PublicKey", 0x94, "CommandImportCurve25519PublicKey", "CommandImportCurve25519PublicKey", registry).getHash();
    public static final int IMPORT_CURVE25519_PRIVATE_KEY = new CommandId("ImportCurve25519PrivateKey", 0x95, "CommandImportCurve25519PrivateKey", "CommandImportCurve25519PrivateKey", registry).getHash();
    public static final int IMPORT_CURVE25519_KEY_PAIR = new CommandId("ImportCurve25519KeyPair", 0x96, "CommandImportCurve25519KeyPair", "CommandImportCurve25519KeyPair", registry).getHash();

    public static final int EKA_UNWRAP = new CommandId("EkaUnwrap", 0x97, "CommandEkaUnwrap", "CommandEkaUnwrap", registry).getHash();

    public static final int USER_KEYS_STATISTICS = new CommandId("UserKeysStatistics", 0x98, "CommandUserKeysStatistics", "CommandUserKeysStatistics", registry).getHash();

    public static final int ABORT_OPERATION = new CommandId("AbortOperation", 0x99, "CommandAbortOperation", "CommandAbortOperation", registry).getHash();

    public static final int IMPORT_PRIVATE_KEY_PKCS_8 = new CommandId("ImportPrivateKeyPkcs8", 0x9a, "CommandImportPrivateKeyPkcs8", "CommandImportPrivateKeyPkcs8", registry).getHash();
    public static final int IMPORT_KEY_PAIR_PKCS_8 = new CommandId("ImportKeyPairPkcs8", 0x9b, "CommandImportKeyPairPkcs8", "CommandImportKeyPairPkcs8", registry).getHash();

    public static final int CREATE_RSA_ATTESTATION_KEY = new CommandId("CreateRsaAttestationKey", 0x9c, "CommandCreateRsaAttestationKey", "CommandCreateRsaAttestationKey", registry).getHash();
    public static final int CREATE_RSA_TIMESTAMP_KEY = new CommandId("CreateRsaTimestampKey", 0x9d, "CommandCreateRsaTimestampKey", "CommandCreateRsaTimestampKey", registry).getHash();
    public static final int EXPORT_SIGNED_KEY_DATA = new CommandId("ExportSignedKeyData", 0x9e, "CommandExportSignedKeyData", "CommandExportSignedKeyData", registry).getHash();
    public static final int CREATE_KEY_ID = new CommandId("CreateKeyId", 0x9f, "CommandCreateKeyId", "CommandCreateKeyId", registry).getHash();

    /**
     * translate returns CommandDigestFinalTimestampQuery for this entry. The other name in the
     * description, CommandTimestampDigestInit, is not matched.
     */
    public static final int DIGEST_FINAL_TIMESTAMP_QUERY = new CommandId("DigestFinalTimestampQuery", 0xa0, "CommandDigestFinalTimestampQuery, CommandTimestampDigestInit", "CommandDigestFinalTimestampQuery", registry).getHash();
    public static final int SINGLE_DIGEST_TIMESTAMP_QUERY = new CommandId("SingleDigestTimestampQuery", 0xa1, "CommandSingleDigestTimestampQuery, CommandSingleTimestampDigest", "CommandSingleDigestTimestampQuery", registry).getHash();

    public static final int SIGN_TIMESTAMP = new CommandId("SignTimestamp", 0xa2, "CommandSignTimestamp, CommandSignTimestampRequest", "CommandSignTimestamp", registry).getHash();
    public static final int VERIFY_TIMESTAMP = new CommandId("VerifyTimestamp", 0xa3, "CommandVerifyTimestamp, CommandVerifyTimestampResponse", "CommandVerifyTimestamp", registry).getHash();

    public static final int CREATE_SYMMETRIC_KEY = new CommandId("CreateSymmetricKey", 0xa4, "CommandCreateSymmetricKey", "CommandCreateSymmetricKey", registry).getHash();

    public static final int CREATE_PASSWORD_BASED_KEY = new CommandId("CreatePasswordBasedKey", 0xa5, "CommandCreatePasswordBasedKey", "CommandCreatePasswordBasedKey", registry).getHash();

    public static final int EXPORT_PRIVATE_KEY_PKCS8_ENCRYPTED = new CommandId("ExportPrivateKeyPkcs8Encrypted", 0xa6, "CommandExportPrivateKeyPkcs8Encrypted", "CommandExportPrivateKeyPkcs8Encrypted", registry).getHash();
    public static final int EXPORT_PRIVATE_KEY_PKCS8_PLAIN = new CommandId("ExportPrivateKeyPkcs8Plain", 0xa7, "CommandExportPrivateKeyPkcs8Plain", "CommandExportPrivateKeyPkcs8Plain", registry).getHash();

    public static final int VERIFY_SIGNATURE = new CommandId("VerifySignature", 0xa8, "CommandVerifySignature", "CommandVerifySignature", registry).getHash();

    /**
     * Two entries copy between internal and external storage, one per direction, at 0xa9 and 0xaa.
     */
    public static final int COPY_EXTERNAL_OBJECT_TO_INTERNAL_STORAGE = new CommandId("CopyExternalObjectToInternalStorage", 0xa9, "CommandCopyExternalObjectToInternalStorage", "CommandCopyExternalObjectToInternalStorage", registry).getHash();
    public static final int COPY_INTERNAL_OBJECT_TO_EXTERNAL_STORAGE = new CommandId("CopyInternalObjectToExternalStorage", 0xaa, "CommandCopyInternalObjectToExternalStorage", "CommandCopyInternalObjectToExternalStorage", registry).getHash();

    public static final int CREATE_EXTERNAL_RSA_ATTESTATION_KEY = new CommandId("CreateExternalRsaAttestationKey", 0xab, "CommandCreateExternalRsaAttestationKey", "CommandCreateExternalRsaAttestationKey", registry).getHash();
    public static final int CREATE_EXTERNAL_RSA_TIMESTAMP_KEY = new CommandId("CreateExternalRsaTimestampKey", 0xac, "CommandCreateExternalRsaTimestampKey", "CommandCreateExternalRsaTimestampKey", registry).getHash();

    /**
     * The user counter commands cover the serial read at 0xad, the value read at 0xae and the
     * increment at 0xaf.
     */
    public static final int GET_USER_COUNTER_SERIAL = new CommandId("GetUserCounterSerial", 0xad, "CommandGetUserCounterSerial", "CommandGetUserCounterSerial", registry).getHash();
    public static final int GET_USER_COUNTER_VALUE = new CommandId("GetUserCounterValue", 0xae, "CommandGetUserCounterValue", "CommandGetUserCounterValue", registry).getHash();
    public static final int INCREMENT_USER_COUNTER = new CommandId("IncrementUserCounter", 0xaf, "CommandIncrementUserCounter", "CommandIncrementUserCounter", registry).getHash();

    public static final int CREATE_EC_ATTESTATION_KEY = new CommandId("CreateEcAttestationKey", 0xb0, "CommandCreateEcAttestationKey", "CommandCreateEcAttestationKey", registry).getHash();
    public static final int CREATE_EC_TIMESTAMP_KEY = new CommandId("CreateEcTimestampKey", 0xb1, "CommandCreateEcTimestampKey", "CommandCreateEcTimestampKey", registry).getHash();

    public static final int CREATE_EXTERNAL_EC_ATTESTATION_KEY = new CommandId("CreateExternalEcAttestationKey", 0xb2, "CommandCreateExternalEcAttestationKey", "CommandCreateExternalEcAttestationKey", registry).getHash();
    public static final int CREATE_EXTERNAL_EC_TIMESTAMP_KEY = new CommandId("CreateExternalEcTimestampKey", 0xb3, "CommandCreateExternalEcTimestampKey", "CommandCreateExternalEcTimestampKey", registry).getHash();

    public static final int ENCODE_SIGNATURE = new CommandId("EncodeSignature", 0xb4, "CommandEncodeSignature", "CommandEncodeSignature", registry).getHash();

    public static final int CREATE_BLS_KEY_PAIR = new CommandId("CreateBlsKeyPair", 0xb5, "CommandCreateBlsKeyPair", "CommandCreateBlsKeyPair", registry).getHash();
    public static final int EXPORT_BLS_PUBLIC_KEY = new CommandId("ExportBlsPublicKey", 0xb6, "CommandExportBlsPublicKey", "CommandExportBlsPublicKey", registry).getHash();
    public static final int EXPORT_BLS_PRIVATE_KEY = new CommandId("ExportBlsPrivateKey", 0xb7, "CommandExportBlsPrivateKey", "CommandExportBlsPrivateKey", registry).getHash();
    public static final int IMPORT_BLS_PUBLIC_KEY = new CommandId("ImportBlsPublicKey", 0xb8, "CommandImportBlsPublicKey", "CommandImportBlsPublicKey", registry).getHash();
    public static final int IMPORT_BLS_PRIVATE_KEY = new CommandId("ImportBlsPrivateKey", 0xb9, "CommandImportBlsPrivateKey", "CommandImportBlsPrivateKey", registry).getHash();
    public static final int IMPORT_BLS_KEY_PAIR = new CommandId("ImportBlsKeyPair", 0xba, "CommandImportBlsKeyPair", "CommandImportBlsKeyPair", registry).getHash();

    public static final int CREATE_DDEA_KEY = new CommandId("CreateDdeaKey", 0xbb, "CommandCreateDdeaKey", "CommandCreateDdeaKey", registry).getHash();

    public static final int CHECK_SHA256_DMU = new CommandId("CheckSha256Dmu", 0xbc, "CommandCheckSha256Dmu", "CommandCheckSha256Dmu", registry).getHash();
    public static final int CHECK_ENCRYPT_AES_ECB_DMU = new CommandId("CheckEncryptAesEcbDmu", 0xbd, "CommandCheckEncryptAesEcbDmu", "CommandCheckEncryptAesEcbDmu", registry).getHash();
    public static final int CHECK_DECRYPT_AES_ECB_DMU = new CommandId("CheckDecryptAesEcbDmu", 0xbe, "CommandCheckDecryptAesEcbDmu", "CommandCheckDecryptAesEcbDmu", registry).getHash();
    public static final int CHECK_ENCRYPT_AES_CBC_DMU = new CommandId("CheckEncryptAesCbcDmu", 0xbf, "CommandCheckEncryptAesCbcDmu", "CommandCheckEncryptAesCbcDmu", registry).getHash();
    public static final int CHECK_DECRYPT_AES_CBC_DMU = new CommandId("CheckDecryptAesCbcDmu", 0xc0, "CommandCheckDecryptAesCbcDmu", "CommandCheckDecryptAesCbcDmu", registry).getHash();
    public static final int CHECK_RSA_PRIVTE_KEY_OP_DMU = new CommandId("CheckRsaPrivteKeyOpDmu", 0xc1, "CommandCheckRsaPrivteKeyOpDmu", "CommandCheckRsaPrivteKeyOpDmu", registry).getHash();

    public static final int START_SIGNED_CRYPTO_LOG = new CommandId("StartSignedCryptoLog", 0xc2, "CommandStartSignedCryptoLog", "CommandStartSignedCryptoLog", registry).getHash();

    /**
     * Kyber takes 0xc3 to 0xc8 in the six-step order described for the ISS family, and each later
     * family follows on with the next six numbers.
     */
    public static final int CREATE_KYBER_KEY_PAIR = new CommandId("CreateKyberKeyPair", 0xc3, "CommandCreateKyberKeyPair", "CommandCreateKyberKeyPair", registry).getHash();
    public static final int EXPORT_KYBER_PUBLIC_KEY = new CommandId("ExportKyberPublicKey", 0xc4, "CommandExportKyberPublicKey", "CommandExportKyberPublicKey", registry).getHash();
    public static final int EXPORT_KYBER_PRIVATE_KEY = new CommandId("ExportKyberPrivateKey", 0xc5, "CommandExportKyberPrivateKey", "CommandExportKyberPrivateKey", registry).getHash();
    public static final int IMPORT_KYBER_PUBLIC_KEY = new CommandId("ImportKyberPublicKey", 0xc6, "CommandImportKyberPublicKey", "CommandImportKyberPublicKey", registry).getHash();
    public static final int IMPORT_KYBER_PRIVATE_KEY = new CommandId("ImportKyberPrivateKey", 0xc7, "CommandImportKyberPrivateKey", "CommandImportKyberPrivateKey", registry).getHash();
    public static final int IMPORT_KYBER_KEY_PAIR = new CommandId("ImportKyberKeyPair", 0xc8, "CommandImportKyberKeyPair", "CommandImportKyberKeyPair", registry).getHash();

    public static final int CREATE_DILITHIUM_KEY_PAIR = new CommandId("CreateDilithiumKeyPair", 0xc9, "CommandCreateDilithiumKeyPair", "CommandCreateDilithiumKeyPair", registry).getHash();
    public static final int EXPORT_DILITHIUM_PUBLIC_KEY = new CommandId("ExportDilithiumPublicKey", 0xca, "CommandExportDilithiumPublicKey", "CommandExportDilithiumPublicKey", registry).getHash();
    public static final int EXPORT_DILITHIUM_PRIVATE_KEY = new CommandId("ExportDilithiumPrivateKey", 0xcb, "CommandExportDilithiumPrivateKey", "CommandExportDilithiumPrivateKey", registry).getHash();
    public static final int IMPORT_DILITHIUM_PUBLIC_KEY = new CommandId("ImportDilithiumPublicKey", 0xcc, "CommandImportDilithiumPublicKey", "CommandImportDilithiumPublicKey", registry).getHash();
    public static final int IMPORT_DILITHIUM_PRIVATE_KEY = new CommandId("ImportDilithiumPrivateKey", 0xcd, "CommandImportDilithiumPrivateKey", "CommandImportDilithiumPrivateKey", registry).getHash();
    public static final int IMPORT_DILITHIUM_KEY_PAIR = new CommandId("ImportDilithiumKeyPair", 0xce, "CommandImportDilithiumKeyPair", "CommandImportDilithiumKeyPair", registry).getHash();

    public static final int CHECK_ENTROPY_CONDITIONING_COMPONENT = new CommandId("CheckEntropyConditioningComponent", 0xcf, "CommandCheckEntropyConditioningComponent", "CommandCheckEntropyConditioningComponent", registry).getHash();

    public static final int CREATE_ENCAPSULATED_KEY = new CommandId("CreateEncapsulatedKey", 0xd0, "CommandCreateEncapsulatedKey", "CommandCreateEncapsulatedKey", registry).getHash();
    public static final int CREATE_ENCAPSULATED_KEY_EXPORT = new CommandId("CreateEncapsulatedKeyExport", 0xd1, "CommandCreateEncapsulatedKeyExport", "CommandCreateEncapsulatedKeyExport", registry).getHash();

    public static final int CREATE_XMSS_KEY_PAIR = new CommandId("CreateXmssKeyPair", 0xd2, "CommandCreateXmssKeyPair", "CommandCreateXmssKeyPair", registry).getHash();
    public static final int EXPORT_XMSS_PUBLIC_KEY = new CommandId("ExportXmssPublicKey", 0xd3, "CommandExportXmssPublicKey", "CommandExportXmssPublicKey", registry).getHash();
    public static final int EXPORT_XMSS_PRIVATE_KEY = new CommandId("ExportXmssPrivateKey", 0xd4, "CommandExportXmssPrivateKey", "CommandExportXmssPrivateKey", registry).getHash();
    public static final int IMPORT_XMSS_PUBLIC_KEY = new CommandId("ImportXmssPublicKey", 0xd5, "CommandImportXmssPublicKey", "CommandImportXmssPublicKey", registry).getHash();
    public static final int IMPORT_XMSS_PRIVATE_KEY = new CommandId("ImportXmssPrivateKey", 0xd6, "CommandImportXmssPrivateKey", "CommandImportXmssPrivateKey", registry).getHash();
    public static final int IMPORT_XMSS_KEY_PAIR = new CommandId("ImportXmssKeyPair", 0xd7, "CommandImportXmssKeyPair", "CommandImportXmssKeyPair", registry).getHash();

    public static final int CREATE_SPHINCS_PLUS_KEY_PAIR = new CommandId("CreateSphincsPlusKeyPair", 0xd8, "CommandCreateSphincsPlusKeyPair", "CommandCreateSphincsPlusKeyPair", registry).getHash();
    public static final int EXPORT_SPHINCS_PLUS_PUBLIC_KEY = new CommandId("ExportSphincsPlusPublicKey", 0xd9, "CommandExportSphincsPlusPublicKey", "CommandExportSphincsPlusPublicKey", registry).getHash();
    public static final int EXPORT_SPHINCS_PLUS_PRIVATE_KEY = new CommandId("ExportSphincsPlusPrivateKey", 0xda, "CommandExportSphincsPlusPrivateKey", "CommandExportSphincsPlusPrivateKey", registry).getHash();
    public static final int IMPORT_SPHINCS_PLUS_PUBLIC_KEY = new CommandId("ImportSphincsPlusPublicKey", 0xdb, "CommandImportSphincsPlusPublicKey", "CommandImportSphincsPlusPublicKey", registry).getHash();
    public static final int IMPORT_SPHINCS_PLUS_PRIVATE_KEY = new CommandId("ImportSphincsPlusPrivateKey", 0xdc, "CommandImportSphincsPlusPrivateKey", "CommandImportSphincsPlusPrivateKey", registry).getHash();
    public static final int IMPORT_SPHINCS_PLUS_KEY_PAIR = new CommandId("ImportSphincsPlusKeyPair", 0xdd, "CommandImportSphincsPlusKeyPair", "CommandImportSphincsPlusKeyPair", registry).getHash();

    public static final int CREATE_LMS_KEY_PAIR = new CommandId("CreateLmsKeyPair", 0xde, "CommandCreateLmsKeyPair", "CommandCreateLmsKeyPair", registry).getHash();
    public static final int EXPORT_LMS_PUBLIC_KEY = new CommandId("ExportLmsPublicKey", 0xdf, "CommandExportLmsPublicKey", "CommandExportLmsPublicKey", registry).getHash();
    public static final int EXPORT_LMS_PRIVATE_KEY = new CommandId("ExportLmsPrivateKey", 0xe0, "CommandExportLmsPrivateKey", "CommandExportLmsPrivateKey", registry).getHash();
    public static final int IMPORT_LMS_PUBLIC_KEY = new CommandId("ImportLmsPublicKey", 0xe1, "CommandImportLmsPublicKey", "CommandImportLmsPublicKey", registry).getHash();
    public static final int IMPORT_LMS_PRIVATE_KEY = new CommandId("ImportLmsPrivateKey", 0xe2, "CommandImportLmsPrivateKey", "CommandImportLmsPrivateKey", registry).getHash();
    public static final int IMPORT_LMS_KEY_PAIR = new CommandId("ImportLmsKeyPair", 0xe3, "CommandImportLmsKeyPair", "CommandImportLmsKeyPair", registry).getHash();

    public static final int REMAINING_SIGNATURES = new CommandId("RemainingSignatures", 0xe4, "CommandRemainingSignatures", "CommandRemainingSignatures", registry).getHash();

    public static final int CHECK_KYBER_ENCAPSULATION = new CommandId("CheckKyberEncapsulation", 0xe5, "CommandCheckKyberEncapsulation", "CommandCheckKyberEncapsulation", registry).getHash();

    /**
     * From here on, numbers come from jcecode, so their values depend on JCE_COMMAND_OFFSET. With
     * an offset of 4096, LoginRequest is 4097 and LoginResponse 4098. Counter 0x04 is not used, so
     * the enum dumps insert a CommandCurrentlyUnused_4 line between CommandGetDeviceInfo and
     * CommandHello.
     */
    public static final int LOGIN_REQUEST = new CommandId("LoginRequest", jcecode(0x01), "LoginRequest, CommandLoginRequest", "CommandLoginRequest", registry).getHash();
    public static final int LOGIN_RESPONSE = new CommandId("LoginResponse", jcecode(0x02), "LoginResponse, CommandLoginResponse", "CommandLoginResponse", registry).getHash();
    /**
     * The server-side name CommandGetDeviceInfo is not built from the display name, so
     * translate("Status") returns CommandGetDeviceInfo, and the enum dumps print that name at
     * position 3.
     */
    public static final int STATUS = new CommandId("Status", jcecode(0x03), "CommandStatus", "CommandGetDeviceInfo", registry).getHash();
    public static final int HELLO = new CommandId("Hello", jcecode(0x05), "CommandHello", "CommandHello", registry).getHash();
    public static final int GOODBYE = new CommandId("Goodbye", jcecode(0x06), "CommandGoodbye", "CommandGoodbye", registry).getHash();
    public static final int START_ENCRYPTION = new CommandId("StartEncryption", jcecode(0x07), "CommandStartEncryption", "CommandStartEncryption", registry).getHash();
    /**
     * Ping is counter 8 in the second block. With an offset of 65536 its number is 65544, and
     * after rebasing the enum dumps show it as 8.
     */
    public static final int PING = new CommandId("Ping", jcecode(0x08), "CommandPing", "CommandPing", registry).getHash();
    public static final int LOGIN_CHALLENGE = new CommandId("LoginChallenge", jcecode(0x09), "CommandLoginChallenge", "CommandLoginChallenge", registry).getHash();
    public static final int CRYPTO_LOGIN = new CommandId("CryptoLogin", jcecode(0x0A), "CommandCryptoLogin", "CommandCryptoLogin", registry).getHash();
    public static final int CRYPTO_LOGOUT = new CommandId("CryptoLogout", jcecode(0x0B), "CommandCryptoLogout", "CommandCryptoLogout", registry).getHash();
    public static final int LIST_IMPLEMENTED_FUNCTIONS = new CommandId("ListImplementedFunctions", jcecode(0x0C), "CommandListImplementedFunctions", "CommandListImplementedFunctions", registry).getHash();
    /**
     * ManagerLoginRequest translates to CommandLoginManagement.
     */
    public static final int MANAGER_LOGIN_REQUEST = new CommandId("ManagerLoginRequest", jcecode(0x0D), "CommandManagerLoginRequest, CommandLoginManagement", "CommandLoginManagement", registry).getHash();
    public static final int LOGIN_MANAGEMENT_SECRET = new CommandId("LoginManagementSecret", jcecode(0x0E), "CommandLoginManagementSecret", "CommandLoginManagementSecret", registry).getHash();
    public static final int GET_CURRENT_DEVICE_TIME = new CommandId("GetCurrentDeviceTime", jcecode(0x0F), "CommandGetCurrentDeviceTime", "CommandGetCurrentDeviceTime", registry).getHash();
    public static final int LOGIN_AUDIT = new CommandId("LoginAudit", jcecode(0x10), "CommandLoginAudit", "CommandLoginAudit", registry).getHash();
    public static final int LOGIN_AUDIT_SECRET = new CommandId("LoginAuditSecret", jcecode(0x11), "CommandLoginAuditSecret", "CommandLoginAuditSecret", registry).getHash();
    /**
     * The server-side name says PackageSize while the display name says PacketSize, so translate
     * maps LimitProtocolPacketSize to CommandLimitProtocolPackageSize.
     */
    public static final int LIMIT_PROTOCOL_PACKET_SIZE = new CommandId("LimitProtocolPacketSize", jcecode(0x12), "CommandLimitProtocolPackageSize", "CommandLimitProtocolPackageSize", registry).getHash();
    public static final int GET_DEVICE_INFO_EXTENDED = new CommandId("GetDeviceInfoExtended", jcecode(0x13), "CommandGetDeviceInfoExtended", "CommandGetDeviceInfoExtended", registry).getHash();

    /**
     * Delegates straight to the registry. The argument is meant to be a value held by one of the
     * fields above; what comes back for any other value is decided by CommandIdRegistry.
     */
    public static String getName(int hash) {
        return registry.getName(hash);
    }

    /**
     * Uses format 1, the #define listing.
     */
    public static void dumpCommands(PrintStream out) {
        dumpCommands(out, 1);
    }

    /**
     * Writes every registered command to out in one of three formats chosen by version: 1 gives
     * #define lines, 2 a C++ enum, and 3 an enum that compiles as either C or C++. Any other
     * version prints nothing, since no header, body or footer branch matches. Lines follow the
     * order getCommands returns, and the method does not sort them.
     */
    public static void dumpCommands(PrintStream out, int version) {
        if (version == 1) {
            out.println("// Solrefen Primus JCE serialization protocol command constants definition");
            // The header includes the current date and time, so two dumps taken at different times
            // differ even when the table is the same.
            out.println("// machine generated (by " + JceCommands.class.getName() + "), " + new Date());
        } else if (version == 2) {
            out.println("// unixCommands.hpp");
            // The enum is given a 16-bit underlying type, so every number written after it must
            // fit in 0 to 65535.
            out.println("enum e_commands : uint16_t {");
            // Anchors the enum at 0, so the implicit value of the next name is 1.
            out.println("   CryptoProtocolCommand = 0x0000,");
        } else if (version == 3) {
            out.println("// part of unixCommands.hpp");
            out.println("// [as generated by " + JceCommands.class.getName() + "]");
            out.println();
            // The preprocessor guard lets one file serve both languages: C++ gets the typed enum
            // and the includes, and C gets a typedef'd enum that the footer names e_Commands.
            out.println("#ifdef __cplusplus");
            out.println("#include <unistd.h>");
            out.println("#include <stdint.h>");
            out.println("#include <string>");
            out.println("enum e_commands : uint16_t {");
            out.println("#else");
            out.println("typedef enum   {");
            out.println("#endif");
            // Two names share the value 0, and the enum counts on from the second, so the
            // following entry still gets 1.
            out.println("   CryptoCommand = 0x0000,");
            out.println("   CryptoProtocolCommand = 0x0000,");
        }
        // protocol commands are numbered relative to the JCE command offset
        int lasthash = 0;
        // lasthash starts at 0 to match the 0x0000 anchor printed above, so the first entry is
        // expected at 1. It is only read in versions 2 and 3.
        for (CommandId cmd : registry.getCommands()) {
            if (version == 1) {
                String comment = cmd.getComment();
                // Each line reads #define NAME (value), followed by // and getComment's text; when
                // getComment returns null the // part is left off. For example, SignatureInitSign
                // becomes #define SIGNATURE_INIT_SIGN followed by its getHash value in
                // parentheses.
                out.println("#define " + mechanismNameToConstantName(cmd.getName()) + " (" + cmd.getHash() + ")" + (comment == null ? "" : " // " + comment));
            } else if (version == 2 || version == 3) {
                // String.valueOf turns a null server-side name into the text null, so the line is
                // still printed and the call does not fail.
                String name = String.valueOf(cmd.getServerSideName());
                // Pads the name so the trailing // starts at the same column each time: three
                // indent spaces, the name, a comma, and 47 minus the name length in spaces add up
                // to 51 characters. For CommandEncryptInit, which has 18 characters, that means 29
                // spaces. Names of 46 characters or more still get one space, which pushes their
                // comment further right.
                char[] blank = new char[Math.max(1, 47 - name.length())];
                Arrays.fill(blank, ' ');
                int hash = cmd.getHash();
                // Only values above the offset are rebased, so protocol commands print their
                // position inside the second block. With an offset of 4096, a hash of 4097 becomes
                // 1 and 4101 becomes 5. A value exactly equal to the offset is not rebased.
                if (hash > JCE_COMMAND_OFFSET) {
                    hash -= JCE_COMMAND_OFFSET;
                    // Reaching 1 in the second block starts a new run in the enum: the
                    // ProtocolCommand line sets the C value to 0x1000, and resetting lasthash to 0
                    // means the next increment gives 1, which matches hash without any filler
                    // lines. The literal 0x1000 equals JCE_COMMAND_OFFSET_5. If no rebased value
                    // is 1, this line is never printed.
                    if (hash == 1) {
                        out.println("   ProtocolCommand = 0x1000,");
                        lasthash=0;
                    }
                }
                if (version == 2 || version == 3) {
                    // Advances to the value the enum would give this line implicitly, one more
                    // than the previous line's value.
                    lasthash++;
                    // Versions 2 and 3 write a CommandCurrentlyUnused_N line for every skipped number.
                    // This keeps the C enum's implicit +1 numbering in step with the number in
                    // each trailing comment. For example, after 131 and then 133, the loop first
                    // emits CommandCurrentlyUnused_132.
                    while (lasthash != hash) {
                        // Each filler name carries the skipped number, such as
                        // CommandCurrentlyUnused_4 for counter 4 of the second block, so every
                        // filler stays a distinct enum member.
                        String unused = "CommandCurrentlyUnused_" + lasthash;
                        // Same padding rule as the command lines, so filler comments line up in
                        // the same column.
                        char[] blank2 = new char[Math.max(1, 47 - unused.length())];
                        Arrays.fill(blank2, ' ');
                        out.println("   "+unused + "," +String.valueOf(blank2) + "//" + lasthash);
                        lasthash++;
                    }
                }

                // Written after any filler, so this line lands at the enum value that equals hash,
                // and the trailing // shows that same number.
                out.println("   " + name + ","+String.valueOf(blank) + "//" + hash);
            }
        }
        // Versions 2 and 3 close the enum, while version 1 needs no footer.
        if (version == 2) {
            out.println("};");
        } else if (version == 3) {
            out.println("#ifdef __cplusplus");
            out.println("};");
            out.println("#else");
            out.println("} e_Commands;");
            out.println("#endif");
        }
    }

    /**
     * Prints each display name on its own line, in registry order and with nothing else; main's
     * enumerate mode calls this.
     */
    public static void enumCommands(PrintStream out) {
        for (CommandId cmd : registry.getCommands()) {
            out.println(cmd.getName());
        }
    }

    /**
     * Prints one comma-separated line per command: server-side name, getHash value, then display
     * name, for example CommandAsymmetricSignInit, the value, then SignatureInitSign. A null
     * server-side name appears as the text null, and no field is quoted.
     */
    public static void enumCc(PrintStream out) {
        for (CommandId cmd : registry.getCommands()) {
            out.println(cmd.getServerSideName() + "," + cmd.getHash() + "," + cmd.getName());
        }
    }

    /**
     * Selects a mode by the first argument: translate, enumerate or enumeratecc. Anything else,
     * including no arguments, writes the version 3 enum to standard output.
     */
    public static void main(String[] args) {
        final String translate = "translate";
        final String enumerate = "enumerate";
        final String enumeratecc = "enumeratecc";
        // The null and length checks come before args[0], so an empty array falls through to the
        // default dump instead of throwing ArrayIndexOutOfBoundsException.
        if (args != null && args.length != 0 && args[0].equals(translate)) {
            // Every argument equal to translate is skipped, not just the first, and each other
            // argument prints its translation on its own line. For example, translate
            // SignatureSign CommandHello prints CommandSignFinal and then Hello.
            for (String arg : args) {
                if (!translate.equals(arg)) {
                    System.out.println(translate(arg));
                }
            }
        } else if (args != null && args.length != 0 && args[0].equals(enumerate)) {
            enumCommands(System.out);
        } else if (args != null && args.length != 0 && args[0].equals(enumeratecc)) {
            enumCc(System.out);
        } else {
            dumpCommands(System.out, 3);
        }
    }


    /**
     * Builds the version 1 constant name: the regex puts an underscore before each capital, and
     * toUpperCase with Locale.US keeps the result free of locale rules such as the Turkish dotted
     * I. SignatureInitSign becomes _SIGNATURE_INIT_SIGN and then SIGNATURE_INIT_SIGN. Digits and
     * lower-case letters never start a word, so CreateEd25519KeyPair becomes
     * CREATE_ED25519_KEY_PAIR.
     */
    private static String mechanismNameToConstantName(String commandName) {
        String constantName = Pattern.compile("[A-Z]").matcher(commandName).replaceAll("_$0").toUpperCase(Locale.US);
        // remove leading underscore
        if (constantName.startsWith("_")) {
            constantName = constantName.substring(1);
        }
        return constantName;
    }


    /**
     * Swaps a display name for its server-side name, or the reverse, by scanning the registry in
     * order and returning on the first match. A null argument, or one that matches no command,
     * comes back unchanged. Because each entry checks the display name before the server-side name
     * and the loop stops at the first hit, the earlier entry wins if two commands share a string.
     */
    private static String translate(String commandNameOrBLOBcommand) {
        if (commandNameOrBLOBcommand != null) {
            for (CommandId cmd : registry.getCommands()) {
                final String name = cmd.getName();
                final String sname = cmd.getServerSideName();
                if (commandNameOrBLOBcommand.equals(name)) {
                    // A command with no server-side name translates to itself rather than to null.
                    if (sname == null) {
                        return commandNameOrBLOBcommand; // no change
                    }
                    return sname;
                }
                // This is the reverse direction, so CommandGetDeviceInfo yields Status. equals is
                // called on the argument, which is known to be non-null here, so a null sname
                // simply fails to match and cannot throw.
                if (commandNameOrBLOBcommand.equals(sname)) {
                    return name;
                }
            }
        }
        return commandNameOrBLOBcommand; // not found
    }

}
