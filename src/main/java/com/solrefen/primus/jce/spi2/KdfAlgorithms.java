/*
 * Defines one public int identifier for each key-derivation mechanism listed in HsmMethods:
 * counter, feedback and pipeline KDFs over CMAC-AES or HMAC, DHX942 and SP80056A variants, PBKDF2,
 * and plain hash and HMAC KDFs. Each identifier is built during class initialization. A CommandId
 * is constructed from a display name, the matching HsmMethods code and the text of that code's
 * field name, all tied to one shared CommandIdRegistry, and the identifier is that CommandId's
 * hash. The two static lookups at the end query that same registry object, so identifiers and
 * lookups work over the same set of entries.
 */
package com.solrefen.primus.jce.spi2;

import static com.solrefen.primus.jce.spi2.HsmMethods.*;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

/**
 * The fields below are static finals initialized by method calls, not constant expressions. Their
 * values are therefore fixed only when this class initializes, are not inlined into other classes,
 * and cannot be used as switch case labels; code that branches on them needs if chains or map
 * lookups. Each field holds the hash returned by getHash, not the HsmMethods code it wraps, so
 * KDF_CTR_HMAC_SHA256 and metKdfCtrHmacSha256 are different values and must not be mixed.
 * Declaration order, in which the SHA-3 entries follow all SHA-2 ones, is also the order in which
 * the CommandIds are constructed.
 */
public class KdfAlgorithms {
	/**
	 * Must stay declared above every constant. Static initializers run in textual order, so a
	 * CommandId built above this line would receive null instead of the registry. This one object
	 * is shared by every CommandId construction in this class and by getName and getConstant.
	 * Because the field is private, code outside this class cannot reach it directly. A new
	 * mechanism is added by declaring another field below this one in the same pattern: display
	 * name, HsmMethods code boxed with Integer.valueOf, that code's field name as a string, and
	 * this registry, followed by getHash.
	 */
	static private final CommandIdRegistry registry = new CommandIdRegistry(0);
	// Counter, CMAC, AES
	public static final int KDF_CTR_CMAC_AES =  (new CommandId("KdfCtrCmacAes",Integer.valueOf(metKdfCtrCmacAes),"metKdfCtrCmacAes",registry)).getHash();
	// Counter, HMAC, SHA-1
	public static final int KDF_CTR_HMAC_SHA1 = (new CommandId("KdfCtrHmacSha1",Integer.valueOf(metKdfCtrHmacSha1), "metKdfCtrHmacSha1",registry)).getHash();
	// Counter, HMAC, SHA-224
	public static final int KDF_CTR_HMAC_SHA224 = (new CommandId("KdfCtrHmacSha224",Integer.valueOf(metKdfCtrHmacSha224), "metKdfCtrHmacSha224",registry)).getHash();
	// Counter, HMAC, SHA-256
	public static final int KDF_CTR_HMAC_SHA256 = (new CommandId("KdfCtrHmacSha256",Integer.valueOf(metKdfCtrHmacSha256), "metKdfCtrHmacSha256",registry)).getHash();
	// Counter, HMAC, SHA-384
	public static final int KDF_CTR_HMAC_SHA384 = (new CommandId("KdfCtrHmacSha384",Integer.valueOf(metKdfCtrHmacSha384), "metKdfCtrHmacSha384",registry)).getHash();
	// Counter, HMAC, SHA-512
	public static final int KDF_CTR_HMAC_SHA512 = (new CommandId("KdfCtrHmacSha512",Integer.valueOf(metKdfCtrHmacSha512), "metKdfCtrHmacSha512",registry)).getHash();
	// Feedback, CMAC, AES
	public static final int KDF_FEEDBACK_CMAC_AES =  (new CommandId("KdfFeedbackCmacAes",Integer.valueOf(metKdfFeedbackCmacAes),"metKdfFeedbackCmacAes",registry)).getHash();
	// Feedback, HMAC, SHA-1
	public static final int KDF_FEEDBACK_HMAC_SHA1 = (new CommandId("KdfFeedbackHmacSha1",Integer.valueOf(metKdfFeedbackHmacSha1), "metKdfFeedbackHmacSha1",registry)).getHash();
	// Feedback, HMAC, SHA-224
	public static final int KDF_FEEDBACK_HMAC_SHA224 = (new CommandId("KdfFeedbackHmacSha224",Integer.valueOf(metKdfFeedbackHmacSha224), "metKdfFeedbackHmacSha224",registry)).getHash();
	// Feedback, HMAC, SHA-256
	public static final int KDF_FEEDBACK_HMAC_SHA256 = (new CommandId("KdfFeedbackHmacSha256",Integer.valueOf(metKdfFeedbackHmacSha256), "metKdfFeedbackHmacSha256",registry)).getHash();
	// Feedback, HMAC, SHA-384
	public static final int KDF_FEEDBACK_HMAC_SHA384 = (new CommandId("KdfFeedbackHmacSha384",Integer.valueOf(metKdfFeedbackHmacSha384), "metKdfFeedbackHmacSha384",registry)).getHash();
	// Feedback, HMAC, SHA-512
	public static final int KDF_FEEDBACK_HMAC_SHA512 = (new CommandId("KdfFeedbackHmacSha512",Integer.valueOf(metKdfFeedbackHmacSha512), "metKdfFeedbackHmacSha512",registry)).getHash();
	// Pipeline, CMAC, AES
	public static final int KDF_PIPELINE_CMAC_AES =  (new CommandId("KdfPipelineCmacAes",Integer.valueOf(metKdfPipelineCmacAes),"metKdfPipelineCmacAes",registry)).getHash();
	// Pipeline, HMAC, SHA-1
	public static final int KDF_PIPELINE_HMAC_SHA1 = (new CommandId("KdfPipelineHmacSha1",Integer.valueOf(metKdfPipelineHmacSha1), "metKdfPipelineHmacSha1",registry)).getHash();
	// Pipeline, HMAC, SHA-224
	public static final int KDF_PIPELINE_HMAC_SHA224 = (new CommandId("KdfPipelineHmacSha224",Integer.valueOf(metKdfPipelineHmacSha224), "metKdfPipelineHmacSha224",registry)).getHash();
	// Pipeline, HMAC, SHA-256
	public static final int KDF_PIPELINE_HMAC_SHA256 = (new CommandId("KdfPipelineHmacSha256",Integer.valueOf(metKdfPipelineHmacSha256), "metKdfPipelineHmacSha256",registry)).getHash();
	// Pipeline, HMAC, SHA-384
	public static final int KDF_PIPELINE_HMAC_SHA384 = (new CommandId("KdfPipelineHmacSha384",Integer.valueOf(metKdfPipelineHmacSha384), "metKdfPipelineHmacSha384",registry)).getHash();
	// Pipeline, HMAC, SHA-512
	public static final int KDF_PIPELINE_HMAC_SHA512 = (new CommandId("KdfPipelineHmacSha512",Integer.valueOf(metKdfPipelineHmacSha512), "metKdfPipelineHmacSha512",registry)).getHash();
	// KDF DHX942 (none)
	public static final int KDF_DHX942_NONE = (new CommandId("KdfDhx942None",Integer.valueOf(metDlDhx942None), "metDlDhx942None",registry)).getHash();
	// KDF DHX942 (SHA1)
	public static final int KDF_DHX942_SHA1 = (new CommandId("KdfDhx942Sha1",Integer.valueOf(metDlDhx942Sha1), "metDlDhx942Sha1",registry)).getHash();
	// KDF DHX942 (SHA224)
	public static final int KDF_DHX942_SHA224 = (new CommandId("KdfDhx942Sha224",Integer.valueOf(metDlDhx942Sha224), "metDlDhx942Sha224",registry)).getHash();
	// KDF DHX942 (SHA256)
	public static final int KDF_DHX942_SHA256 = (new CommandId("KdfDhx942Sha256",Integer.valueOf(metDlDhx942Sha256), "metDlDhx942Sha256",registry)).getHash();
	// KDF DHX942 (SHA384)
	public static final int KDF_DHX942_SHA384 = (new CommandId("KdfDhx942Sha384",Integer.valueOf(metDlDhx942Sha384), "metDlDhx942Sha384",registry)).getHash();
	// KDF DHX942 (SHA512)
	public static final int KDF_DHX942_SHA512 = (new CommandId("KdfDhx942Sha512",Integer.valueOf(metDlDhx942Sha512), "metDlDhx942Sha512",registry)).getHash();
	// KDF SP80056A (SHA224)
	public static final int KDF_SP80056A_SHA224 = (new CommandId("KdfSp80056aSha224",Integer.valueOf(metSp80056aSha224), "metSp80056aSha224",registry)).getHash();
	// KDF SP80056A (SHA256)
	public static final int KDF_SP80056A_SHA256 = (new CommandId("KdfSp80056aSha256",Integer.valueOf(metSp80056aSha256), "metSp80056aSha256",registry)).getHash();
	// KDF SP80056A (SHA384)
	public static final int KDF_SP80056A_SHA384 = (new CommandId("KdfSp80056aSha384",Integer.valueOf(metSp80056aSha384), "metSp80056aSha384",registry)).getHash();
	// KDF SP80056A (SHA512)
	public static final int KDF_SP80056A_SHA512 = (new CommandId("KdfSp80056aSha512",Integer.valueOf(metSp80056aSha512), "metSp80056aSha512",registry)).getHash();
	// PBKDF2, HMAC, SHA-1
	public static final int PBKDF2_SHA1 = (new CommandId("Pbkdf2Sha1",Integer.valueOf(metPbkdf2Sha1), "metPbkdf2Sha1",registry)).getHash();
	// PBKDF2, HMAC, SHA-224
	public static final int PBKDF2_SHA224 = (new CommandId("Pbkdf2Sha224",Integer.valueOf(metPbkdf2Sha224), "metPbkdf2Sha224",registry)).getHash();
	// PBKDF2, HMAC, SHA-256
	public static final int PBKDF2_SHA256 = (new CommandId("Pbkdf2Sha256",Integer.valueOf(metPbkdf2Sha256), "metPbkdf2Sha256",registry)).getHash();
	// PBKDF2, HMAC, SHA-384
	public static final int PBKDF2_SHA384 = (new CommandId("Pbkdf2Sha384",Integer.valueOf(metPbkdf2Sha384), "metPbkdf2Sha384",registry)).getHash();
	// PBKDF2, HMAC, SHA-512
	public static final int PBKDF2_SHA512 = (new CommandId("Pbkdf2Sha512",Integer.valueOf(metPbkdf2Sha512), "metPbkdf2Sha512",registry)).getHash();
	// PBKDF2, HMAC, SHA-3-224
	public static final int PBKDF2_SHA3224 = (new CommandId("Pbkdf2Sha3224",Integer.valueOf(metPbkdf2Sha3224), "metPbkdf2Sha3224",registry)).getHash();
	// PBKDF2, HMAC, SHA-3-256
	public static final int PBKDF2_SHA3256 = (new CommandId("Pbkdf2Sha3256",Integer.valueOf(metPbkdf2Sha3256), "metPbkdf2Sha3256",registry)).getHash();
	// PBKDF2, HMAC, SHA-3-384
	public static final int PBKDF2_SHA3384 = (new CommandId("Pbkdf2Sha3384",Integer.valueOf(metPbkdf2Sha3384), "metPbkdf2Sha3384",registry)).getHash();
	// PBKDF2, HMAC, SHA-3-512
	public static final int PBKDF2_SHA3512 = (new CommandId("Pbkdf2Sha3512",Integer.valueOf(metPbkdf2Sha3512), "metPbkdf2Sha3512",registry)).getHash();
	// Counter, HMAC, SHA-3-224
	public static final int KDF_CTR_HMAC_SHA3224 = (new CommandId("KdfCtrHmacSha3224",Integer.valueOf(metKdfCtrHmacSha3224), "metKdfCtrHmacSha3224",registry)).getHash();
	// Counter, HMAC, SHA-3-256
	public static final int KDF_CTR_HMAC_SHA3256 = (new CommandId("KdfCtrHmacSha3256",Integer.valueOf(metKdfCtrHmacSha3256), "metKdfCtrHmacSha3256",registry)).getHash();
	// Counter, HMAC, SHA-3-384
	public static final int KDF_CTR_HMAC_SHA3384 = (new CommandId("KdfCtrHmacSha3384",Integer.valueOf(metKdfCtrHmacSha3384), "metKdfCtrHmacSha3384",registry)).getHash();
	// Counter, HMAC, SHA-3-512
	public static final int KDF_CTR_HMAC_SHA3512 = (new CommandId("KdfCtrHmacSha3512",Integer.valueOf(metKdfCtrHmacSha3512), "metKdfCtrHmacSha3512",registry)).getHash();
	// Feedback, HMAC, SHA-3-224
	public static final int KDF_FEEDBACK_HMAC_SHA3224 = (new CommandId("KdfFeedbackHmacSha3224",Integer.valueOf(metKdfFeedbackHmacSha3224), "metKdfFeedbackHmacSha3224",registry)).getHash();
	// Feedback, HMAC, SHA-3-256
	public static final int KDF_FEEDBACK_HMAC_SHA3256 = (new CommandId("KdfFeedbackHmacSha3256",Integer.valueOf(metKdfFeedbackHmacSha3256), "metKdfFeedbackHmacSha3256",registry)).getHash();
	// Feedback, HMAC, SHA-3-384
	public static final int KDF_FEEDBACK_HMAC_SHA3384 = (new CommandId("KdfFeedbackHmacSha3384",Integer.valueOf(metKdfFeedbackHmacSha3384), "metKdfFeedbackHmacSha3384",registry)).getHash();
	// Feedback, HMAC, SHA-3-512
	public static final int KDF_FEEDBACK_HMAC_SHA3512 = (new CommandId("KdfFeedbackHmacSha3512",Integer.valueOf(metKdfFeedbackHmacSha3512), "metKdfFeedbackHmacSha3512",registry)).getHash();
	// Pipeline, HMAC, SHA-3-224
	public static final int KDF_PIPELINE_HMAC_SHA3224 = (new CommandId("KdfPipelineHmacSha3224",Integer.valueOf(metKdfPipelineHmacSha3224), "metKdfPipelineHmacSha3224",registry)).getHash();
	// Pipeline, HMAC, SHA-3-256
	public static final int KDF_PIPELINE_HMAC_SHA3256 = (new CommandId("KdfPipelineHmacSha3256",Integer.valueOf(metKdfPipelineHmacSha3256), "metKdfPipelineHmacSha3256",registry)).getHash();
	// Pipeline, HMAC, SHA-3-384
	public static final int KDF_PIPELINE_HMAC_SHA3384 = (new CommandId("KdfPipelineHmacSha3384",Integer.valueOf(metKdfPipelineHmacSha3384), "metKdfPipelineHmacSha3384",registry)).getHash();
	// Pipeline, HMAC, SHA-3-512
	public static final int KDF_PIPELINE_HMAC_SHA3512 = (new CommandId("KdfPipelineHmacSha3512",Integer.valueOf(metKdfPipelineHmacSha3512), "metKdfPipelineHmacSha3512",registry)).getHash();
	// KDF SP80056A (SHA3-224)
	public static final int KDF_SP80056A_SHA3224 = (new CommandId("KdfSp80056aSha3224",Integer.valueOf(metSp80056aSha3224), "metSp80056aSha3224",registry)).getHash();
	// KDF SP80056A (SHA3-256)
	public static final int KDF_SP80056A_SHA3256 = (new CommandId("KdfSp80056aSha3256",Integer.valueOf(metSp80056aSha3256), "metSp80056aSha3256",registry)).getHash();
	// KDF SP80056A (SHA3-384)
	public static final int KDF_SP80056A_SHA3384 = (new CommandId("KdfSp80056aSha3384",Integer.valueOf(metSp80056aSha3384), "metSp80056aSha3384",registry)).getHash();
	// KDF SP80056A (SHA3-512)
	public static final int KDF_SP80056A_SHA3512 = (new CommandId("KdfSp80056aSha3512",Integer.valueOf(metSp80056aSha3512), "metSp80056aSha3512",registry)).getHash();
	// KDF SP80056A (SHA1)
	public static final int KDF_SP80056A_SHA1 = (new CommandId("KdfSp80056aSha1",Integer.valueOf(metSp80056aSha1), "metSp80056aSha1",registry)).getHash();
	// KDF SHA224
	public static final int KDF_SHA224 = (new CommandId("KdfSha224",Integer.valueOf(metKdfSha224), "metKdfSha224",registry)).getHash();
	// KDF SHA256
	public static final int KDF_SHA256 = (new CommandId("KdfSha256",Integer.valueOf(metKdfSha256), "metKdfSha256",registry)).getHash();
	// KDF SHA384
	public static final int KDF_SHA384 = (new CommandId("KdfSha384",Integer.valueOf(metKdfSha384), "metKdfSha384",registry)).getHash();
	// KDF SHA512
	public static final int KDF_SHA512 = (new CommandId("KdfSha512",Integer.valueOf(metKdfSha512), "metKdfSha512",registry)).getHash();
	// KDF SHA1
	public static final int KDF_SHA1 = (new CommandId("KdfSha1",Integer.valueOf(metKdfSha1), "metKdfSha1",registry)).getHash();
	// KDF SHA-3-224
	public static final int KDF_SHA3224 = (new CommandId("KdfSha3224",Integer.valueOf(metKdfSha3224), "metKdfSha3224",registry)).getHash();
	// KDF SHA-3-256
	public static final int KDF_SHA3256 = (new CommandId("KdfSha3256",Integer.valueOf(metKdfSha3256), "metKdfSha3256",registry)).getHash();
	// KDF SHA-3-384
	public static final int KDF_SHA3384 = (new CommandId("KdfSha3384",Integer.valueOf(metKdfSha3384), "metKdfSha3384",registry)).getHash();
	// KDF SHA-3-512
	public static final int KDF_SHA3512 = (new CommandId("KdfSha3512",Integer.valueOf(metKdfSha3512), "metKdfSha3512",registry)).getHash();
	// KDF HMAC SHA224
	public static final int KDF_HMAC_SHA224 = (new CommandId("KdfHmacSha224",Integer.valueOf(metKdfHmacSha224), "metKdfHmacSha224",registry)).getHash();
	// KDF HMAC SHA256
	public static final int KDF_HMAC_SHA256 = (new CommandId("KdfHmacSha256",Integer.valueOf(metKdfHmacSha256), "metKdfHmacSha256",registry)).getHash();
	// KDF HMAC SHA384
	public static final int KDF_HMAC_SHA384 = (new CommandId("KdfHmacSha384",Integer.valueOf(metKdfHmacSha384), "metKdfHmacSha384",registry)).getHash();
	// KDF HMAC SHA512
	public static final int KDF_HMAC_SHA512 = (new CommandId("KdfHmacSha512",Integer.valueOf(metKdfHmacSha512), "metKdfHmacSha512",registry)).getHash();
	// KDF HMAC SHA1
	public static final int KDF_HMAC_SHA1 = (new CommandId("KdfHmacSha1",Integer.valueOf(metKdfHmacSha1), "metKdfHmacSha1",registry)).getHash();
	// KDF HMAC SHA3224
	public static final int KDF_HMAC_SHA3224 = (new CommandId("KdfHmacSha3224",Integer.valueOf(metKdfHmacSha3224), "metKdfHmacSha3224",registry)).getHash();
	// KDF HMAC SHA3-256
	public static final int KDF_HMAC_SHA3256 = (new CommandId("KdfHmacSha3256",Integer.valueOf(metKdfHmacSha3256), "metKdfHmacSha3256",registry)).getHash();
	// KDF HMAC SHA3-384
	public static final int KDF_HMAC_SHA3384 = (new CommandId("KdfHmacSha3384",Integer.valueOf(metKdfHmacSha3384), "metKdfHmacSha3384",registry)).getHash();
	// KDF HMAC SHA3-512
	public static final int KDF_HMAC_SHA3512 = (new CommandId("KdfHmacSha3512",Integer.valueOf(metKdfHmacSha3512), "metKdfHmacSha3512",registry)).getHash();
	
	/**
	 * Maps an identifier produced above back to a name by asking the shared registry. Calling this
	 * static method first triggers class initialization if it has not already happened. Every
	 * field initializer, and with it every CommandId construction, therefore runs before the
	 * lookup, so a hash looked up here sees the full set of entries whichever constant the caller
	 * touched first. What comes back for a hash that matches no entry is decided by
	 * CommandIdRegistry, not here.
	 */
	public static String getName(int hash){
		// Delegates directly with no caching or checking at this level, so whatever the registry
		// returns or throws reaches the caller unchanged.
		return registry.getName(hash);
	}
	
	/**
	 * Works the other way from getName: looks up an int by name in the same registry. It has the
	 * same class-initialization guarantee, so every entry is present before the first lookup. Each
	 * entry was constructed with two strings, a display name such as KdfCtrHmacSha256 and an
	 * HsmMethods field name such as metKdfCtrHmacSha256. Which of them is matched, and whether the
	 * result is the hash or the raw HsmMethods code, is settled by CommandIdRegistry rather than
	 * here.
	 */
	public static int getConstant(String name){
		// Passes the name through unchanged, so no trimming or case folding happens at this level.
		// Callers must supply the exact spelling the registry expects, and the outcome for a null
		// or unmatched name is whatever the registry returns or throws.
		return registry.getConstant(name);
	}
}
