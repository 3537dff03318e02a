/*
 * Signs data with a key that arrives wrapped, using one SIGNATURE_COMBO request sent through the
 * shared-transport broker. That single payload carries the reference of the KeyObject that unwraps
 * the key, the wrapped bytes, the wrap mode, the key's algorithm type and the signature mechanism.
 * Public methods fix the wrap mode (AES key wrap, with or without padding) and the key type (RSA
 * or EC), then funnel into the private unwrapSign. For DSA, EC and EdDSA family types, unwrapSign
 * passes the result through DSAHelper.derifyRS before returning it.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

public class WrapSign {

	/**
	 * Non-deterministic form: forwards the call with deterministic set to false.
	 */
	private static byte[] unwrapSign(byte[] updateData, Key unwrapKey, byte[] wrapped, int mode0,
			int mode/*keyWrapModes or signatureAlgorithms*/, int type) {
		return unwrapSign(updateData, unwrapKey, wrapped, mode0, mode, false, type);
	}

	/**
	 * Builds the payload in a fixed order. Two parts share the type CRYPTOMETHOD_INT32: the
	 * signature mechanism comes first and keyWrapMode comes after the wrapped key. With
	 * deterministic set, two parts also share KEYALGORITHMTYPE_INT32. Only their position tells
	 * these parts apart, so reordering the adds changes their meaning.
	 */
	private static byte[] unwrapSign(byte[] updateData, Key unwrapKey, byte[] wrapped, int keyWrapMode,
			int mode/*keyWrapModes or signatureAlgorithms*/, boolean deterministic, int type) {
		// The key goes through KeyObject's check before it is cast to KeyObject to read its key
		// reference.
		KeyObject.checkPrimusKeyUnchecked(unwrapKey);
		KeyObject unwrapKeyObject = (KeyObject) unwrapKey;
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		// A fresh session object is made for each call. Its intValue becomes the request's session
		// id, and the same object is passed to the broker along with the request.
		SessionObject sessionObject = SpiHelper.newsessionObject();
		Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, mode)); 
		if (deterministic) {
			// Deterministic signing also sends the hash algorithm that is derived from the
			// signature mechanism.
			payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, DeterministicSignature.signatureAlgorithmToHashAlgorithm(mode)));
		}
		KeyReferenceSerialization.serialize(unwrapKeyObject.getKeyReference(), payload);
		payload.add(new PayloadPart(PayloadTypes.SIGNDATA_BYTES, updateData));

		//additional attributes to determine wrapping type
		payload.add(new PayloadPart(PayloadTypes.WRAPPEDKEY_BYTES, wrapped));
		payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, keyWrapMode));
		payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, type));

		Request req = new Request(sessionObject.intValue(), JceCommands.SIGNATURE_COMBO, payload);
		Response r = broker.getResponseForRequest(req, sessionObject);
		
		//debug output of the request when it fails and the "runin" property is set
		int status = r.getStatus();
		// The status name and every request part in hex are logged only when the status is not OK
		// and the system property runin is set to any value.
		if (status != StatusIds.OK && System.getProperty("runin", null) != null) {
			Loggers.WARN_LOG.log(Levels.notice, "@ unwrapSign: status", StatusIds.getName(status), "with request", req);
			for (PayloadPart pp: req.getPayload().getParts()) {
				Loggers.WARN_LOG.log(Levels.notice, PayloadTypes.getName(pp.getType()), HexBytesEncoding.encodeCompact(pp.getData()));
			}
		}
		try {
			// On failure, checkDeterministicSignaturesUnavailable first receives the exception and
			// the deterministic flag. If it does not throw, the original SpiException is rethrown.
			SpiHelper.checkStatus(r);
		} catch (SpiException e) {
			DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministic);
			throw e;
		}
		byte[] d = r.getPayload().findData(PayloadTypes.SIGNATUREDATA_BYTES);
		// A successful response that lacks SIGNATUREDATA_BYTES is rejected as malformed.
		if (d == null) throw new ResponseException("expected data not found");
		// RSA types skip this conversion and return the signature bytes unchanged.
		if (type == KeyAlgorithmTypes.DSA	|| 
			type == KeyAlgorithmTypes.EC 	|| 
			type == KeyAlgorithmTypes.EDDSA 	|| 
			type == KeyAlgorithmTypes.DSAEKA || 
			type == KeyAlgorithmTypes.ECEKA	||
			type == KeyAlgorithmTypes.EDDSAEKA	||
			type == KeyAlgorithmTypes.ECCKD	||
			type == KeyAlgorithmTypes.ECCKDEKA	||
			type == KeyAlgorithmTypes.EDDSACKDCARDANO	||
			type == KeyAlgorithmTypes.EDDSACKDCARDANOEKA	||
			type == KeyAlgorithmTypes.EDDSACKDSLIP10 ||
			type == KeyAlgorithmTypes.EDDSACKDSLIP10EKA) {
			d = DSAHelper.derifyRS(d);
		}

		return d;
	}

	/**
	 * RSA signing with the fixed mechanism metRsaPkcsNone; mode picks the AES wrap variant.
	 */
	private static byte[] aesUnwrapRsaSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped, int mode) {
		return unwrapSign(updateData, unwrapKey, wrapped, mode, KeyWrapModes.metRsaPkcsNone, KeyAlgorithmTypes.RSA);
	}

	private static byte[] aesUnwrapRsaSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped, int mode, String algorithm) throws NoSuchAlgorithmException {
		// The one-element array serves as an out parameter: the lookup sets deterministic[0] while
		// it returns the algorithm constant. The declared NoSuchAlgorithmException can only come
		// from this lookup.
		boolean[] deterministic = new boolean[1];
		int alg = DeterministicSignature.findSignatureAlgorithmsConstantThrowNsae(algorithm, deterministic);
		return unwrapSign(updateData, unwrapKey, wrapped, mode, alg, deterministic[0], KeyAlgorithmTypes.RSA);
	}

	public static byte[] aesUnwrapRsaSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped) {
		return aesUnwrapRsaSign(updateData, unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
	}

	/**
	 * Same as aesUnwrapRsaSign, except the wrapped key uses AES key wrap with padding.
	 */
	public static byte[] aesUnwrapPadRsaSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped) {
		return aesUnwrapRsaSign(updateData, unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
	}

	public static byte[] aesUnwrapPadRsaSign(String algorithm, byte[] updateData, SecretKey unwrapKey, byte[] wrapped) throws NoSuchAlgorithmException {
		return aesUnwrapRsaSign(updateData, unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad, algorithm);
	}

	/**
	 * EC counterpart of the RSA helper, using metEcDsaNone. Because the type is EC, the result
	 * goes through derifyRS.
	 */
	private static byte[] aesUnwrapEcSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped, int mode) {
		return unwrapSign(updateData, unwrapKey, wrapped, mode, KeyWrapModes.metEcDsaNone, KeyAlgorithmTypes.EC);
	}

	private static byte[] aesUnwrapEcSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped, int mode, String algorithm) throws NoSuchAlgorithmException {
		// Uses the same out-parameter lookup as the RSA variant, with the key type set to EC.
		boolean[] deterministic = new boolean[1];
		int alg = DeterministicSignature.findSignatureAlgorithmsConstantThrowNsae(algorithm, deterministic);
		return unwrapSign(updateData, unwrapKey, wrapped, mode, alg, deterministic[0], KeyAlgorithmTypes.EC);
	}

	public static byte[] aesUnwrapEcSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped) {
		return aesUnwrapEcSign(updateData, unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
	}

	public static byte[] aesUnwrapPadEcSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped) {
		return aesUnwrapEcSign(updateData, unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
	}

	public static byte[] aesUnwrapPadEcSign(String algorithm, byte[] updateData, SecretKey unwrapKey, byte[] wrapped) throws NoSuchAlgorithmException {
		return aesUnwrapEcSign(updateData, unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad, algorithm);
	}

}
