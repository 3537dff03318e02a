/*
 * Registers one CommandId per method name in a single static registry and keeps each resulting
 * getHash value as a public int constant. Java runs static initializers in textual order, so the
 * registry field must come first, and the constants are registered in the order they are written.
 * The static block then asserts that the first value is 0 and that metChaCha20Poly1305 is 161.
 * getName, getConstant and getCommands are lookups into that same registry. dumpMethods walks the
 * registry to print a C-style enum, and main sends that enum to standard output.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;
import java.util.Collection;

/**
 * All members are static, and every constant is computed once, when the class is first
 * initialized.
 */
public class HsmMethods {
    /**
     * Must stay above every constant: static fields initialize top to bottom, so a registry
     * declared later would still be null when the first CommandId is constructed. Every constant,
     * lookup and the dump use this one instance.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry(0);

    /**
     * The static block expects this first registration to give 0 and the 162nd
     * (metChaCha20Poly1305) to give 161, one step per declaration. Inserting, removing or
     * reordering any line before metChaCha20Poly1305 shifts later values and fails that assertion
     * when assertions are enabled. The string passed in, not the Java field name, is what the
     * registry knows: this field is metRsaNonePss224 but its registered name is
     * "metRsaNoneSha2Pss224".
     */
    public static final int metRsaNonePss224 = new CommandId("metRsaNoneSha2Pss224", registry).getHash();
    public static final int metRsaNonePss256 = new CommandId("metRsaNoneSha2Pss256", registry).getHash();
    public static final int metRsaNonePss384 = new CommandId("metRsaNoneSha2Pss384", registry).getHash();
    public static final int metRsaNonePss512 = new CommandId("metRsaNoneSha2Pss512", registry).getHash();
    /**
     * Here too the registered strings carry "Sha2" while the field names do not, so
     * getConstant("metRsaPss256") would not name this entry; the registered form is
     * "metRsaSha2Pss256".
     */
    public static final int metRsaPss224 = new CommandId("metRsaSha2Pss224", registry).getHash();
    public static final int metRsaPss256 = new CommandId("metRsaSha2Pss256", registry).getHash();
    public static final int metRsaPss384 = new CommandId("metRsaSha2Pss384", registry).getHash();
    public static final int metRsaPss512 = new CommandId("metRsaSha2Pss512", registry).getHash();
    public static final int metDsaNone = new CommandId("metDsaNone", registry).getHash();
    public static final int metDsa224 = new CommandId("metDsaSha2224", registry).getHash();
    public static final int metDsa256 = new CommandId("metDsaSha2256", registry).getHash();
    public static final int metDsa384 = new CommandId("metDsaSha2384", registry).getHash();
    public static final int metDsa512 = new CommandId("metDsaSha2512", registry).getHash();
    public static final int metRsaPkcsNone = new CommandId("metRsaPkcsNone", registry).getHash();
    public static final int metRsaPkcs224 = new CommandId("metRsaSha2Pkcs224", registry).getHash();
    public static final int metRsaPkcs256 = new CommandId("metRsaSha2Pkcs256", registry).getHash();
    public static final int metRsaPkcs384 = new CommandId("metRsaSha2Pkcs384", registry).getHash();
    public static final int metRsaPkcs512 = new CommandId("metRsaSha2Pkcs512", registry).getHash();
    public static final int metRsaOaep224 = new CommandId("metRsaSha2Oaep224", registry).getHash();
    public static final int metRsaOaep256 = new CommandId("metRsaSha2Oaep256", registry).getHash();
    public static final int metRsaOaep384 = new CommandId("metRsaSha2Oaep384", registry).getHash();
    public static final int metRsaOaep512 = new CommandId("metRsaSha2Oaep512", registry).getHash();
    public static final int metAesCbcPadded = new CommandId("metAesCbcPadded", registry).getHash();
    /**
     * The field is named metCamelliaCbc, but the registered string is "metCamelliaCbcPadded". The
     * unpadded "metCamelliaCbc" string is registered further down, under metCamelliaCbcXXX.
     */
    public static final int metCamelliaCbc = new CommandId("metCamelliaCbcPadded", registry).getHash();
    public static final int metAesGcm = new CommandId("metAesGcm", registry).getHash();
    public static final int metAesCtr = new CommandId("metAesCtr", registry).getHash();
    public static final int metAesEcb = new CommandId("metAesEcb", registry).getHash();
    public static final int metCamelliaEcb = new CommandId("metCamelliaEcb", registry).getHash();
    public static final int metAesKeyWrapPad = new CommandId("metAesKeyWrapPad", registry).getHash();
    public static final int metTdeaEcb = new CommandId("metTdeaEcb", registry).getHash();
    public static final int metTdeaCbcPadded = new CommandId("metTdeaCbcPadded", registry).getHash();
    /**
     * The SHA-1 and SHA-3 variants follow the SHA-2 block instead of sitting beside it, so their
     * values are not contiguous with the SHA-2 ones. Keeping new entries at the end of a sequence
     * avoids renumbering these.
     */
    public static final int metRsaNoneSha1Pss160 = new CommandId("metRsaNoneSha1Pss160", registry).getHash();
    public static final int metRsaNoneSha3Pss224 = new CommandId("metRsaNoneSha3Pss224", registry).getHash();
    public static final int metRsaNoneSha3Pss256 = new CommandId("metRsaNoneSha3Pss256", registry).getHash();
    public static final int metRsaNoneSha3Pss384 = new CommandId("metRsaNoneSha3Pss384", registry).getHash();
    public static final int metRsaNoneSha3Pss512 = new CommandId("metRsaNoneSha3Pss512", registry).getHash();
    public static final int metRsaSha1Pss160 = new CommandId("metRsaSha1Pss160", registry).getHash();
    public static final int metRsaSha3Pss224 = new CommandId("metRsaSha3Pss224", registry).getHash();
    public static final int metRsaSha3Pss256 = new CommandId("metRsaSha3Pss256", registry).getHash();
    public static final int metRsaSha3Pss384 = new CommandId("metRsaSha3Pss384", registry).getHash();
    public static final int metRsaSha3Pss512 = new CommandId("metRsaSha3Pss512", registry).getHash();
    public static final int metDsaSha1160 = new CommandId("metDsaSha1160", registry).getHash();
    public static final int metDsaSha3224 = new CommandId("metDsaSha3224", registry).getHash();
    public static final int metDsaSha3256 = new CommandId("metDsaSha3256", registry).getHash();
    public static final int metDsaSha3384 = new CommandId("metDsaSha3384", registry).getHash();
    public static final int metDsaSha3512 = new CommandId("metDsaSha3512", registry).getHash();
    public static final int metRsaSha1Pkcs160 = new CommandId("metRsaSha1Pkcs160", registry).getHash();
    public static final int metRsaSha3Pkcs224 = new CommandId("metRsaSha3Pkcs224", registry).getHash();
    public static final int metRsaSha3Pkcs256 = new CommandId("metRsaSha3Pkcs256", registry).getHash();
    public static final int metRsaSha3Pkcs384 = new CommandId("metRsaSha3Pkcs384", registry).getHash();
    public static final int metRsaSha3Pkcs512 = new CommandId("metRsaSha3Pkcs512", registry).getHash();
    public static final int metRsaSha1Oaep160 = new CommandId("metRsaSha1Oaep160", registry).getHash();
    public static final int metRsaSha3Oaep224 = new CommandId("metRsaSha3Oaep224", registry).getHash();
    public static final int metRsaSha3Oaep256 = new CommandId("metRsaSha3Oaep256", registry).getHash();
    public static final int metRsaSha3Oaep384 = new CommandId("metRsaSha3Oaep384", registry).getHash();
    public static final int metRsaSha3Oaep512 = new CommandId("metRsaSha3Oaep512", registry).getHash();
    public static final int metSha1160Hmac = new CommandId("metSha1160Hmac", registry).getHash();
    public static final int metSha2224Hmac = new CommandId("metSha2224Hmac", registry).getHash();
    public static final int metSha2256Hmac = new CommandId("metSha2256Hmac", registry).getHash();
    public static final int metSha2384Hmac = new CommandId("metSha2384Hmac", registry).getHash();
    public static final int metSha2512Hmac = new CommandId("metSha2512Hmac", registry).getHash();
    public static final int metSha3224Hmac = new CommandId("metSha3224Hmac", registry).getHash();
    public static final int metSha3256Hmac = new CommandId("metSha3256Hmac", registry).getHash();
    public static final int metSha3384Hmac = new CommandId("metSha3384Hmac", registry).getHash();
    public static final int metSha3512Hmac = new CommandId("metSha3512Hmac", registry).getHash();
    /**
     * Java field and registered name can drift apart: metEcDh1None registers "metEcDhNone",
     * without the "1". Code that resolves names must use the registered form.
     */
    public static final int metDlDh = new CommandId("metDlDh", registry).getHash();
    public static final int metEcDsaNone = new CommandId("metEcDsaNone", registry).getHash();
    public static final int metEcDh1None = new CommandId("metEcDhNone", registry).getHash();
    public static final int metRsaNone = new CommandId("metRsaNone", registry).getHash();
    /**
     * These names start with "metRsaNone" as well as the digest, unlike the metRsaSha… PKCS names
     * above. Each string must be unique in the registry for getConstant to resolve it to a single
     * value.
     */
    public static final int metRsaNoneSha1Pkcs160 = new CommandId("metRsaNoneSha1Pkcs160", registry).getHash();
    public static final int metRsaNoneSha2Pkcs224 = new CommandId("metRsaNoneSha2Pkcs224", registry).getHash();
    public static final int metRsaNoneSha2Pkcs256 = new CommandId("metRsaNoneSha2Pkcs256", registry).getHash();
    public static final int metRsaNoneSha2Pkcs384 = new CommandId("metRsaNoneSha2Pkcs384", registry).getHash();
    public static final int metRsaNoneSha2Pkcs512 = new CommandId("metRsaNoneSha2Pkcs512", registry).getHash();
    public static final int metRsaNoneSha3Pkcs224 = new CommandId("metRsaNoneSha3Pkcs224", registry).getHash();
    public static final int metRsaNoneSha3Pkcs256 = new CommandId("metRsaNoneSha3Pkcs256", registry).getHash();
    public static final int metRsaNoneSha3Pkcs384 = new CommandId("metRsaNoneSha3Pkcs384", registry).getHash();
    public static final int metRsaNoneSha3Pkcs512 = new CommandId("metRsaNoneSha3Pkcs512", registry).getHash();
    public static final int metEcDsaSha1160 = new CommandId("metEcDsaSha1160", registry).getHash();
    public static final int metEcDsaSha2224 = new CommandId("metEcDsaSha2224", registry).getHash();
    public static final int metEcDsaSha2256 = new CommandId("metEcDsaSha2256", registry).getHash();
    public static final int metEcDsaSha2384 = new CommandId("metEcDsaSha2384", registry).getHash();
    public static final int metEcDsaSha2512 = new CommandId("metEcDsaSha2512", registry).getHash();
    public static final int metEcDsaSha3224 = new CommandId("metEcDsaSha3224", registry).getHash();
    public static final int metEcDsaSha3256 = new CommandId("metEcDsaSha3256", registry).getHash();
    public static final int metEcDsaSha3384 = new CommandId("metEcDsaSha3384", registry).getHash();
    public static final int metEcDsaSha3512 = new CommandId("metEcDsaSha3512", registry).getHash();
    public static final int metMd5Hmac = new CommandId("metMd5Hmac", registry).getHash();
    public static final int metRsaMd5Pkcs = new CommandId("metRsaMd5Pkcs", registry).getHash();
    public static final int metRsaNoneMd5Pkcs = new CommandId("metRsaNoneMd5Pkcs", registry).getHash();
    public static final int metCamelliaCtr = new CommandId("metCamelliaCtr", registry).getHash();
    public static final int metCamelliaGcm = new CommandId("metCamelliaGcm", registry).getHash();
    public static final int metAesMac = new CommandId("metAesMac", registry).getHash();
    public static final int metAesCmac = new CommandId("metAesCmac", registry).getHash();
    public static final int metAesGmac = new CommandId("metAesGmac", registry).getHash();
    public static final int metCamelliaMac = new CommandId("metCamelliaMac", registry).getHash();
    public static final int metCamelliaCmac = new CommandId("metCamelliaCmac", registry).getHash();
    public static final int metCamelliaGmac = new CommandId("metCamelliaGmac", registry).getHash();
    public static final int metAesKeyWrap = new CommandId("metAesKeyWrap", registry).getHash();
    public static final int metDlDhx942None = new CommandId("metDlDhx942None", registry).getHash();
    /**
     * The field names drop the digest width that the registered strings keep: metDlDhx942Sha1 is
     * "metDlDhx942Sha1160", metEcDhSha224 is "metEcDhSha2224".
     */
    public static final int metDlDhx942Sha1 = new CommandId("metDlDhx942Sha1160", registry).getHash();
    public static final int metEcDhSha1 = new CommandId("metEcDhSha1160", registry).getHash();
    public static final int metEcDhSha224 = new CommandId("metEcDhSha2224", registry).getHash();
    public static final int metEcDhSha256 = new CommandId("metEcDhSha2256", registry).getHash();
    public static final int metEcDhSha384 = new CommandId("metEcDhSha2384", registry).getHash();
    public static final int metEcDhSha512 = new CommandId("metEcDhSha2512", registry).getHash();
    /**
     * These three register the bare "metAesCbc", "metCamelliaCbc" and "metTdeaCbc". They are
     * separate entries from metAesCbcPadded, the field metCamelliaCbc (which registers the padded
     * name) and metTdeaCbcPadded.
     */
    public static final int metAesCbcXXX = new CommandId("metAesCbc", registry).getHash();
    public static final int metCamelliaCbcXXX = new CommandId("metCamelliaCbc", registry).getHash();
    public static final int metTdeaCbcXXX = new CommandId("metTdeaCbc", registry).getHash();
    /**
     * In the KDF names the fields write Sha1/Sha224 while the registered strings write
     * Sha1160/Sha2224. For example, getConstant("metKdfCtrHmacSha2256") returns
     * metKdfCtrHmacSha256.
     */
    public static final int metKdfCtrCmacAes = new CommandId("metKdfCtrCmacAes", registry).getHash();
    public static final int metKdfCtrHmacSha1 = new CommandId("metKdfCtrHmacSha1160", registry).getHash();
    public static final int metKdfCtrHmacSha224 = new CommandId("metKdfCtrHmacSha2224", registry).getHash();
    public static final int metKdfCtrHmacSha256 = new CommandId("metKdfCtrHmacSha2256", registry).getHash();
    public static final int metKdfCtrHmacSha384 = new CommandId("metKdfCtrHmacSha2384", registry).getHash();
    public static final int metKdfCtrHmacSha512 = new CommandId("metKdfCtrHmacSha2512", registry).getHash();
    public static final int metKdfFeedbackCmacAes = new CommandId("metKdfFeedbackCmacAes", registry).getHash();
    public static final int metKdfFeedbackHmacSha1 = new CommandId("metKdfFeedbackHmacSha1160", registry).getHash();
    public static final int metKdfFeedbackHmacSha224 = new CommandId("metKdfFeedbackHmacSha2224", registry).getHash();
    public static final int metKdfFeedbackHmacSha256 = new CommandId("metKdfFeedbackHmacSha2256", registry).getHash();
    public static final int metKdfFeedbackHmacSha384 = new CommandId("metKdfFeedbackHmacSha2384", registry).getHash();
    public static final int metKdfFeedbackHmacSha512 = new CommandId("metKdfFeedbackHmacSha2512", registry).getHash();
    public static final int metKdfPipelineCmacAes = new CommandId("metKdfPipelineCmacAes", registry).getHash();
    public static final int metKdfPipelineHmacSha1 = new CommandId("metKdfPipelineHmacSha1160", registry).getHash();
    public static final int metKdfPipelineHmacSha224 = new CommandId("metKdfPipelineHmacSha2224", registry).getHash();
    public static final int metKdfPipelineHmacSha256 = new CommandId("metKdfPipelineHmacSha2256", registry).getHash();
    public static final int metKdfPipelineHmacSha384 = new CommandId("metKdfPipelineHmacSha2384", registry).getHash();
    public static final int metKdfPipelineHmacSha512 = new CommandId("metKdfPipelineHmacSha2512", registry).getHash();
    /**
     * Uses a longer CommandId constructor than its neighbours. The (Integer) cast tells the
     * compiler which parameter type the null is for, so the call binds to the intended overload
     * rather than being ambiguous. The two "metEdDsa" strings reach CommandId, so
     * getServerSideName in dumpMethods may print a different name for this entry than its
     * registered name.
     */
    public static final int metEd25519 = new CommandId("metEd25519", (Integer) null, "metEdDsa", "metEdDsa", registry).getHash();
    public static final int metRipEmd160Hmac = new CommandId("metRipEmd160Hmac", registry).getHash();
    public static final int metRsaRipEmdPkcs160 = new CommandId("metRsaRipEmdPkcs160", registry).getHash();
    public static final int metEcDsaKeccak224 = new CommandId("metEcDsaKeccak224", registry).getHash();
    public static final int metEcDsaKeccak256 = new CommandId("metEcDsaKeccak256", registry).getHash();
    public static final int metEcDsaKeccak384 = new CommandId("metEcDsaKeccak384", registry).getHash();
    public static final int metEcDsaKeccak512 = new CommandId("metEcDsaKeccak512", registry).getHash();
    public static final int metTdeaCmac = new CommandId("metTdeaCmac", registry).getHash();
    public static final int metDlDhx942Sha224 = new CommandId("metDlDhx942Sha2224", registry).getHash();
    public static final int metDlDhx942Sha256 = new CommandId("metDlDhx942Sha2256", registry).getHash();
    public static final int metDlDhx942Sha384 = new CommandId("metDlDhx942Sha2384", registry).getHash();
    public static final int metDlDhx942Sha512 = new CommandId("metDlDhx942Sha2512", registry).getHash();
    /**
     * The string suffixes again include the digest family and width ("metKdfSha1160",
     * "metKdfSha2224"), while the field names give only the width.
     */
    public static final int metKdfSha1 = new CommandId("metKdfSha1160", registry).getHash();
    public static final int metKdfSha224 = new CommandId("metKdfSha2224", registry).getHash();
    public static final int metKdfSha256 = new CommandId("metKdfSha2256", registry).getHash();
    public static final int metKdfSha384 = new CommandId("metKdfSha2384", registry).getHash();
    public static final int metKdfSha512 = new CommandId("metKdfSha2512", registry).getHash();
    public static final int metKdfHmacSha1 = new CommandId("metKdfHmacSha1160", registry).getHash();
    public static final int metKdfHmacSha224 = new CommandId("metKdfHmacSha2224", registry).getHash();
    public static final int metKdfHmacSha256 = new CommandId("metKdfHmacSha2256", registry).getHash();
    public static final int metKdfHmacSha384 = new CommandId("metKdfHmacSha2384", registry).getHash();
    public static final int metKdfHmacSha512 = new CommandId("metKdfHmacSha2512", registry).getHash();
    public static final int metTlsPrf = new CommandId("metTlsPrf", registry).getHash();
    public static final int metIssKerl = new CommandId("metIssKerl", registry).getHash();
    public static final int metEcPrivateCkd = new CommandId("metEcPrivateCkd", registry).getHash();
    public static final int metEcPublicCkd = new CommandId("metEcPublicCkd", registry).getHash();
    public static final int metCkdHmac = new CommandId("metCkdHmac", registry).getHash();
    public static final int metSp80056aSha1 = new CommandId("metSp80056aSha1160", registry).getHash();
    public static final int metSp80056aSha224 = new CommandId("metSp80056aSha2224", registry).getHash();
    public static final int metSp80056aSha256 = new CommandId("metSp80056aSha2256", registry).getHash();
    public static final int metSp80056aSha384 = new CommandId("metSp80056aSha2384", registry).getHash();
    public static final int metSp80056aSha512 = new CommandId("metSp80056aSha2512", registry).getHash();
    /**
     * metChaCha20Poly1305, two lines below, is the entry the static block pins to 161. Everything
     * declared after it may be added or reordered without tripping that assertion, although the
     * values still shift.
     */
    public static final int metChaCha20 = new CommandId("metChaCha20", registry).getHash();
    public static final int metPoly1305 = new CommandId("metPoly1305", registry).getHash();
    public static final int metChaCha20Poly1305 = new CommandId("metChaCha20Poly1305", registry).getHash();
    public static final int metPbk2Sha1Pkcs12 = new CommandId("metPbk2Sha1Pkcs12", registry).getHash();
    /**
     * Unlike the other SHA-2 strings, the PBKDF2 ones are registered without the family digit:
     * "metPbkdf2Sha224", not "metPbkdf2Sha2224". The SHA-3 variants further down use "Sha3224".
     */
    public static final int metPbkdf2Sha224 = new CommandId("metPbkdf2Sha224", registry).getHash();
    public static final int metPbkdf2Sha256 = new CommandId("metPbkdf2Sha256", registry).getHash();
    public static final int metPbkdf2Sha384 = new CommandId("metPbkdf2Sha384", registry).getHash();
    public static final int metPbkdf2Sha512 = new CommandId("metPbkdf2Sha512", registry).getHash();
    public static final int metPbkdf2Sha1 = new CommandId("metPbkdf2Sha1", registry).getHash();
    public static final int metBls = new CommandId("metBls", registry).getHash();
    public static final int metCardanoEdPrivateCkd = new CommandId("metCardanoEdPrivateCkd", registry).getHash();
    public static final int metCardanoEdPublicCkd = new CommandId("metCardanoEdPublicCkd", registry).getHash();
    public static final int metKeySplit = new CommandId("metKeySplit", registry).getHash();
    public static final int metSp80056aHmacSha1 = new CommandId("metSp80056aHmacSha1160", registry).getHash();
    public static final int metSp80056aHmacSha224 = new CommandId("metSp80056aHmacSha2224", registry).getHash();
    public static final int metSp80056aHmacSha256 = new CommandId("metSp80056aHmacSha2256", registry).getHash();
    public static final int metSp80056aHmacSha384 = new CommandId("metSp80056aHmacSha2384", registry).getHash();
    public static final int metSp80056aHmacSha512 = new CommandId("metSp80056aHmacSha2512", registry).getHash();
    public static final int metSp80056cHmacSha1 = new CommandId("metSp80056cHmacSha1160", registry).getHash();
    public static final int metSp80056cHmacSha224 = new CommandId("metSp80056cHmacSha2224", registry).getHash();
    public static final int metSp80056cHmacSha256 = new CommandId("metSp80056cHmacSha2256", registry).getHash();
    public static final int metSp80056cHmacSha384 = new CommandId("metSp80056cHmacSha2384", registry).getHash();
    public static final int metSp80056cHmacSha512 = new CommandId("metSp80056cHmacSha2512", registry).getHash();
    /**
     * SHA-3 counterparts of the PBKDF2, KDF and SP 800-56 entries are grouped together here, after
     * the SHA-2 blocks, so their values start after the last SHA-2 entry above.
     */
    public static final int metPbkdf2Sha3224 = new CommandId("metPbkdf2Sha3224", registry).getHash();
    public static final int metPbkdf2Sha3256 = new CommandId("metPbkdf2Sha3256", registry).getHash();
    public static final int metPbkdf2Sha3384 = new CommandId("metPbkdf2Sha3384", registry).getHash();
    public static final int metPbkdf2Sha3512 = new CommandId("metPbkdf2Sha3512", registry).getHash();
    public static final int metKdfCtrHmacSha3224 = new CommandId("metKdfCtrHmacSha3224", registry).getHash();
    public static final int metKdfCtrHmacSha3256 = new CommandId("metKdfCtrHmacSha3256", registry).getHash();
    public static final int metKdfCtrHmacSha3384 = new CommandId("metKdfCtrHmacSha3384", registry).getHash();
    public static final int metKdfCtrHmacSha3512 = new CommandId("metKdfCtrHmacSha3512", registry).getHash();
    public static final int metKdfFeedbackHmacSha3224 = new CommandId("metKdfFeedbackHmacSha3224", registry).getHash();
    public static final int metKdfFeedbackHmacSha3256 = new CommandId("metKdfFeedbackHmacSha3256", registry).getHash();
    public static final int metKdfFeedbackHmacSha3384 = new CommandId("metKdfFeedbackHmacSha3384", registry).getHash();
    public static final int metKdfFeedbackHmacSha3512 = new CommandId("metKdfFeedbackHmacSha3512", registry).getHash();
    public static final int metKdfPipelineHmacSha3224 = new CommandId("metKdfPipelineHmacSha3224", registry).getHash();
    public static final int metKdfPipelineHmacSha3256 = new CommandId("metKdfPipelineHmacSha3256", registry).getHash();
    public static final int metKdfPipelineHmacSha3384 = new CommandId("metKdfPipelineHmacSha3384", registry).getHash();
    public static final int metKdfPipelineHmacSha3512 = new CommandId("metKdfPipelineHmacSha3512", registry).getHash();
    public static final int metSp80056aSha3224 = new CommandId("metSp80056aSha3224", registry).getHash();
    public static final int metSp80056aSha3256 = new CommandId("metSp80056aSha3256", registry).getHash();
    public static final int metSp80056aSha3384 = new CommandId("metSp80056aSha3384", registry).getHash();
    public static final int metSp80056aSha3512 = new CommandId("metSp80056aSha3512", registry).getHash();
    public static final int metSp80056aCmac = new CommandId("metSp80056aCmac", registry).getHash();
    public static final int metSp80056aHmacSha3224 = new CommandId("metSp80056aHmacSha3224", registry).getHash();
    public static final int metSp80056aHmacSha3256 = new CommandId("metSp80056aHmacSha3256", registry).getHash();
    public static final int metSp80056aHmacSha3384 = new CommandId("metSp80056aHmacSha3384", registry).getHash();
    public static final int metSp80056aHmacSha3512 = new CommandId("metSp80056aHmacSha3512", registry).getHash();
    public static final int metSp80056c = new CommandId("metSp80056c", registry).getHash();
    public static final int metKdfSha3224 = new CommandId("metKdfSha3224", registry).getHash();
    public static final int metKdfSha3256 = new CommandId("metKdfSha3256", registry).getHash();
    public static final int metKdfSha3384 = new CommandId("metKdfSha3384", registry).getHash();
    public static final int metKdfSha3512 = new CommandId("metKdfSha3512", registry).getHash();
    public static final int metKdfHmacSha3224 = new CommandId("metKdfHmacSha3224", registry).getHash();
    public static final int metKdfHmacSha3256 = new CommandId("metKdfHmacSha3256", registry).getHash();
    public static final int metKdfHmacSha3384 = new CommandId("metKdfHmacSha3384", registry).getHash();
    public static final int metKdfHmacSha3512 = new CommandId("metKdfHmacSha3512", registry).getHash();
    public static final int metEcDhSha3224 = new CommandId("metEcDhSha3224", registry).getHash();
    public static final int metEcDhSha3256 = new CommandId("metEcDhSha3256", registry).getHash();
    public static final int metEcDhSha3384 = new CommandId("metEcDhSha3384", registry).getHash();
    public static final int metEcDhSha3512 = new CommandId("metEcDhSha3512", registry).getHash();
    public static final int metDlDhx942Sha3224 = new CommandId("metDlDhx942Sha3224", registry).getHash();
    public static final int metDlDhx942Sha3256 = new CommandId("metDlDhx942Sha3256", registry).getHash();
    public static final int metDlDhx942Sha3384 = new CommandId("metDlDhx942Sha3384", registry).getHash();
    public static final int metDlDhx942Sha3512 = new CommandId("metDlDhx942Sha3512", registry).getHash();
    public static final int metKdfSp800108Counter = new CommandId("metKdfSp800108Counter", registry).getHash();
    public static final int metKdfSp800108Feedback = new CommandId("metKdfSp800108Feedback", registry).getHash();
    public static final int metKdfSp800108Pipeline = new CommandId("metKdfSp800108Pipeline", registry).getHash();
    public static final int metKdfSp80056cCounter = new CommandId("metKdfSp80056cCounter", registry).getHash();
    public static final int metKdfSp80056cFeedback = new CommandId("metKdfSp80056cFeedback", registry).getHash();
    public static final int metKdfSp80056cPipeline = new CommandId("metKdfSp80056cPipeline", registry).getHash();
    /**
     * New methods are appended near the end, before the four entries with fixed values, so that
     * every existing value stays the same.
     */
    public static final int metKyber = new CommandId("metKyber", registry).getHash();
    public static final int metDilithiumRandom = new CommandId("metDilithiumRandom", registry).getHash();
    public static final int metDilithiumDeterministic = new CommandId("metDilithiumDeterministic", registry).getHash();
    public static final int metXmss = new CommandId("metXmss", registry).getHash();
    public static final int metSphincsPlusRandom = new CommandId("metSphincsPlusRandom", registry).getHash();
    public static final int metSphincsPlusDeterministic = new CommandId("metSphincsPlusDeterministic", registry).getHash();
    public static final int metSlip10EdPrivateCkd = new CommandId("metSlip10EdPrivateCkd", registry).getHash();
    public static final int metSlip10EdPublicCkd = new CommandId("metSlip10EdPublicCkd", registry).getHash();
    public static final int metEddsaPh = new CommandId("metEddsaPh", registry).getHash();
    public static final int metEddsaPhNone = new CommandId("metEddsaPhNone", registry).getHash();
    public static final int metHkdfExtract = new CommandId("metHkdfExtract", registry).getHash();
    public static final int metHkdfExpand = new CommandId("metHkdfExpand", registry).getHash();
    public static final int metHkdfExtractExpand = new CommandId("metHkdfExtractExpand", registry).getHash();
    public static final int metLms = new CommandId("metLms", registry).getHash();
    public static final int metSchnorrBip0340 = new CommandId("metSchnorrBip0340", registry).getHash();
    public static final int metKdfAesEcb = new CommandId("metKdfAesEcb", registry).getHash();
    public static final int metKdfAesCbc = new CommandId("metKdfAesCbc", registry).getHash();
    public static final int metKdfTdeaEcb = new CommandId("metKdfTdeaEcb", registry).getHash();
    public static final int metKdfTdeaCbc = new CommandId("metKdfTdeaCbc", registry).getHash();
    /**
     * Each of these four passes an explicit number (-2 to -5) instead of taking the next position
     * in sequence. They sit last, so their fixed values do not interfere with the positive run
     * that ends just above. dumpMethods writes each of them with "= value", because none equals
     * the previous value plus one.
     */
    public static final int metNotSpecified = new CommandId("metNotSpecified", -2, registry).getHash();
    public static final int metRsaDummy = new CommandId("metRsaDummy", -3, registry).getHash();
    public static final int metDsaDummy = new CommandId("metDsaDummy", -4, registry).getHash();
    public static final int metEcDsaDummy = new CommandId("metEcDsaDummy", -5, registry).getHash();

    /**
     * Maps a value such as metRsaPss256 back to the string registered for it. What comes back for
     * a number that no constant holds is decided by CommandIdRegistry.
     */
    public static String getName(int hash) {
        return registry.getName(hash);
    }

    /**
     * Reverse of getName. It expects the registered string, for example "metRsaSha2Pss256", not
     * the Java field name "metRsaPss256".
     */
    public static int getConstant(String name) {
        return registry.getConstant(name);
    }

    /**
     * The same collection dumpMethods iterates, so its iteration order determines the order of the
     * printed enum.
     */
    public static Collection<CommandId> getCommands() {
        return registry.getCommands();
    }

    static {
        // Textually after every field, so it runs only once all registrations are done. These
        // lines check anything only when the JVM runs with assertions enabled; otherwise they are
        // skipped and a shifted numbering goes unnoticed here.
        assert metRsaNonePss224 == 0;
        // metChaCha20Poly1305 is the 162nd declaration, so 161 holds only if each registration
        // from 0 advances by exactly one.
        assert metChaCha20Poly1305 == 161;
    }

    /**
     * Writes a C-style enum of every registered command, using the server-side name where one
     * exists. Values are written explicitly only where the implicit "previous + 1" numbering of a
     * C enum would not give the same number.
     */
    public static void dumpMethods(PrintStream out) {
        // The heading line names the header the printed enum is meant for.
        out.println("// crypto_enums.h");
        out.println("enum e_method : uint32_t {");
        // The value before the first entry. The first entry always gets an explicit value: a hash
        // of 0 is excluded by the hash != 0 test, and any other hash differs from last + 1 = 0.
        int last = -1;
        for(CommandId command : registry.getCommands()) {
            // Falls back to the registered name when no separate server-side name was supplied to
            // CommandId.
            String serverSideName = command.getServerSideName();
            if(serverSideName == null) {
                serverSideName = String.valueOf(command.getName());
            }
            int hash = command.getHash();
            // Trace: 0 prints "metRsaNoneSha2Pss224 = 0,"; 1 and 2 follow their predecessors, so
            // they print bare, and the C compiler assigns the same numbers. After the last
            // positive value, -2 prints "= -2". Then -3 compares against -2 + 1 = -1, so it too
            // prints "= -3".
            if(hash!=0 && hash==last+1) {
                out.println("   "+serverSideName+",");
            }
            else {
                out.println("   "+serverSideName+" = "+hash+",");
            }
            // Updated after explicit entries as well, so a run of consecutive values after a jump
            // prints bare again.
            last = hash;
        }
        // Closes the enum after the last command; with no commands only the opening and closing
        // lines are printed.
        out.println("};");
    }

    /**
     * Command-line entry point; it ignores its arguments and prints the enum to standard output,
     * which triggers class initialization and therefore every registration first.
     */
    public static void main(String[] args) {
        dumpMethods(System.out);
    }
}
