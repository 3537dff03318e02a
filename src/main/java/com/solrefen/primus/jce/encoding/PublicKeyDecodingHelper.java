/*
 * Turns a DER public key structure into a JCA PublicKey. Element 0 of the outer sequence holds the
 * algorithm OID, plus parameters for DSA, DH and EC, and element 1 holds the key bits in a bit
 * string. toPublicKey matches the OID, builds the matching KeySpec and passes it to a key factory
 * from SunObjects; the ED and X OIDs go to EdPublicKeyImpl instead. For EC keys that name their
 * curve by OID, the parameters come from a shared concurrent cache, filled first by an EC key pair
 * generator and otherwise by ECHelper.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.ECHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.spec.DHPublicKeySpec;

public class PublicKeyDecodingHelper {
	/**
	 * Matched byte-for-byte with Arrays.equals against getOid() results, so each array must hold
	 * exactly the bytes getOid returns.
	 */
	static byte[] OID_RSA		= HexBytesEncoding.decodeCompact("2a864886f70d010101");
	static byte[] OID_DSA 		= HexBytesEncoding.decodeCompact("2a8648ce380401");
	static byte[] OID_DH 		= HexBytesEncoding.decodeCompact("2a864886f70d010301");	// PKCS#3
	static byte[] OID_EC		= HexBytesEncoding.decodeCompact("2a8648ce3d0201");
	static byte[] OID_ED		= HexBytesEncoding.decodeCompact("2b6570");
	static byte[] OID_ED3		= HexBytesEncoding.decodeCompact("2b0601040182dc7c050201");
	static byte[] OID_ED448 	= HexBytesEncoding.decodeCompact("2b6571");
	static byte[] OID_X			= HexBytesEncoding.decodeCompact("2b656e");
	static byte[] OID_X448 		= HexBytesEncoding.decodeCompact("2b656f");
	/**
	 * Named-curve OIDs, read only by oidToECGenParameterSpec to pick a curve name.
	 */
	static byte[] OID_EC_SECP224K1	= HexBytesEncoding.decodeCompact("2b81040020");
	static byte[] OID_EC_SECP224R1	= HexBytesEncoding.decodeCompact("2b81040021");
	static byte[] OID_EC_SECP256K1	= HexBytesEncoding.decodeCompact("2b8104000a");
	static byte[] OID_EC_SECP256R1	= HexBytesEncoding.decodeCompact("2a8648ce3d030107");
	static byte[] OID_EC_SECP384R1	= HexBytesEncoding.decodeCompact("2b81040022");
	static byte[] OID_EC_SECP521R1	= HexBytesEncoding.decodeCompact("2b81040023");

	public static PublicKey toPublicKey(final byte[] bytes) {
		return toPublicKey(DERObject.valueOf(bytes));
	}

	/**
	 * A null seq raises DEREncodingException, and an OID matched by no branch raises
	 * UnknownOidException.
	 */
	public static PublicKey toPublicKey(DERObject seq) {
		PublicKey pk;
		if (seq==null) {
			throw new DEREncodingException("null DERObject");
		}
		DERObject oidbucket = seq.getNested(0);
		final byte[] oid = oidbucket.getNested(0).getOid();
		if (Arrays.equals(oid, OID_RSA)) {
			// RSA: the bit string wraps another DER sequence holding the modulus, then the public
			// exponent.
			final DERObject    innerseq = DERObject.valueOf(seq.getNested(1).getBitstring());
			final KeySpec      keySpec  = new RSAPublicKeySpec(
				innerseq.getNested(0).getInteger(), innerseq.getNested(1).getInteger());
			pk = generatePublic("RSA", keySpec);
		} else if (Arrays.equals(oid, OID_DSA)) {
			// DSA: the identifier's parameters give p, q, g in order, and the bit string decodes
			// to the single integer y, which DSAPublicKeySpec takes first.
			final DERObject    parms   = oidbucket.getNested(1);
			final KeySpec      keySpec = new DSAPublicKeySpec(
				DERObject.valueOf(seq.getNested(1).getBitstring()).getInteger(),
				parms.getNested(0).getInteger(),
				parms.getNested(1).getInteger(),
				parms.getNested(2).getInteger()
			);
			pk = generatePublic("DSA", keySpec);
		} else if (Arrays.equals(oid, OID_DH)) {
			// DH: the bit string decodes to y, and the parameters give p then g.
			final DERObject    parms         = oidbucket.getNested(1);
			final KeySpec      keySpec       = new DHPublicKeySpec(
				DERObject.valueOf(seq.getNested(1).getBitstring()).getInteger(),
				parms.getNested(0).getInteger(),
				parms.getNested(1).getInteger()
			);
			pk = generatePublic("DH", keySpec);
		} else if (Arrays.equals(oid, OID_EC)) {
			byte[] innerbytes = seq.getNested(1).getBitstring(); // the point
			// The raw point bytes get an OCTET STRING tag and length, the wrapped form that
			// underifyECPoint is given.
			innerbytes = DERHelper.derify(DERTypes.TYPE_OCTET, innerbytes);
			// the parms
			final DERObject       oidParms  = oidbucket.getNested(1);
			final ECParameterSpec spec;
			// Explicit curve parameters arrive as a sequence; anything else is read as a
			// named-curve OID and goes through the cache.
			if (DERObject.isSequenceType(oidParms.getType())) {
				spec = ECHelper.derToEcParameterSpec(oidParms);
			} else {
				spec = oidToECParameterSpec(oidParms.getOid());
			}
			final KeySpec         keySpec     = new ECPublicKeySpec(
				DSAHelper.underifyECPoint(innerbytes), spec);
			pk = generatePublic("EC", keySpec);
		} else if (Arrays.equals(oid, OID_ED) || Arrays.equals(oid, OID_ED3) || Arrays.equals(oid, OID_ED448)
				|| Arrays.equals(oid, OID_X) || Arrays.equals(oid, OID_X448)) {
			// EdPublicKeyImpl gets toDataShallow() of the whole outer sequence, not just the bit
			// string.
			pk = EdPublicKeyImpl.fromBytes(seq.toDataShallow());
		} else {
			throw new UnknownOidException(oid);
		}
		return pk;
	}

	/**
	 * Wraps the checked InvalidKeySpecException in PrimusProviderException, so toPublicKey
	 * declares no checked exceptions.
	 */
	private static PublicKey generatePublic(final String algorithm, final KeySpec keySpec) {
		try {
			return SunObjects.getKeyFactoryInstanceHard(algorithm).generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new PrimusProviderException(e);
		}
	}

	/**
	 * Map key wrapper. Raw arrays compare by identity, so separately decoded copies of one OID
	 * would miss the cache. The array is kept uncopied and must not change once it is a key.
	 */
	private static class ByteArrayHolder {
		private final byte[] bytes;

		public ByteArrayHolder(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public boolean equals(final Object that) {
			return that instanceof ByteArrayHolder && Arrays.equals(bytes, ((ByteArrayHolder) that).bytes);
		}
	}

	/**
	 * Curve parameters per OID, shared across threads; nothing here removes entries.
	 */
	private static final ConcurrentMap<ByteArrayHolder, ECParameterSpec>      oidECParameterSpecMap      = new ConcurrentHashMap<ByteArrayHolder, ECParameterSpec>();

	static ECParameterSpec oidToECParameterSpec(final byte oid[]) {
		// use some memory cache because these computations take some time
		ECParameterSpec p;
		// On a miss, the value is computed, offered with putIfAbsent, then read again. If two
		// threads race, both compute, only the first value is kept, and both return it. A failed
		// computation throws out of the loop, so unknown curves are never cached and are retried
		// on every call.
		while ((p = oidECParameterSpecMap.get(new ByteArrayHolder(oid))) == null) {
			oidECParameterSpecMap.putIfAbsent(new ByteArrayHolder(oid), oidToECParameterSpec0(oid));
		}
		return p;
	}

	/**
	 * Tries the key pair generator first. Only on UnknownOidException does it ask ECHelper with
	 * the curve name. If that also throws or returns null, the first exception is rethrown, with
	 * any second one added as suppressed.
	 */
	private static ECParameterSpec oidToECParameterSpec0(final byte oid[]) {
		try {
			return oidToECParameterSpec00(oid);
		}
		catch (UnknownOidException e) {
			try {
				// key pair generator does not know the curve... fall back to ECHelper's curve parameters
				final ECGenParameterSpec c = oidToECGenParameterSpec(oid);
				final ECParameterSpec    p = ECHelper.toEcParameterSpecUncached2(c);
				if (p != null) {
					return p;
				}
			} catch (UnknownOidException f) {
				AddSuppressed.addSuppressed(e, f);
			}
			throw e;
		}
	}

	/**
	 * Gets the curve parameters indirectly: it sets up a generator with the named curve, makes a
	 * throwaway key pair and reads the params from its public key. A rejected curve becomes
	 * UnknownOidException with that cause, which starts the fallback.
	 */
	private static ECParameterSpec oidToECParameterSpec00(final byte oid[]) {
		try {
			final KeyPairGenerator kpg = SunObjects.getKeyPairGeneratorInstanceHard("EC");
			kpg.initialize(oidToECGenParameterSpec(oid));
			return ((ECPublicKey) kpg.generateKeyPair().getPublic()).getParams();
		}
		catch (InvalidAlgorithmParameterException e) {
			throw (UnknownOidException) new UnknownOidException(oid).initCause(e);
		}
	}

	/**
	 * Only the six OID_EC_SECP constants map to a name. Any other OID throws here, on both the
	 * generator path and the fallback.
	 */
	private static ECGenParameterSpec oidToECGenParameterSpec(final byte[] oid) {
		final String curve;
		if (Arrays.equals(oid, OID_EC_SECP224K1)) {
			curve = "secp224k1";
		} else if (Arrays.equals(oid, OID_EC_SECP224R1)) {
			curve = "secp224r1";
		} else if (Arrays.equals(oid, OID_EC_SECP256K1)) {
			curve = "secp256k1";
		} else if (Arrays.equals(oid, OID_EC_SECP256R1)) {
			curve = "secp256r1";
		} else if (Arrays.equals(oid, OID_EC_SECP384R1)) {
			curve = "secp384r1";
		} else if (Arrays.equals(oid, OID_EC_SECP521R1)) {
			curve = "secp521r1";
		} else {
			throw new UnknownOidException(oid);
		}
		return new ECGenParameterSpec(curve);
	}
}
