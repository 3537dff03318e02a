package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.rand.LocalSecureRandom;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.HmacAlgorithms;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.util.Arrays;

/**
 * Allows a FIPS client verification of a DRBG
 */
public class DrbgCheckTest {

	/**
	 * Shared zero-length array that stands in for every null input, so that later length checks
	 * and payload parts never see null.
	 */
	private static final byte[] EMPTY = new byte[0];

	/** 
	 * @param hmacDrbg
	 * Any allowed SHA algorithm for HMAC Drbg
	 * 
	 * @param predictionResistance
	 * If prediction resistance should be applied. Only false is supported.
	 * 
	 * @param entropyInputLen
	 * The entropy input length in bits
	 * 
	 * @param nonceLen
	 * The nonce length in bits
	 * 
	 * @param personalizationStringLen 
	 * The personalization string length in bits
	 * 
	 * @param additionalInputLen 
	 * The additional input length in bits for both steps
	 * 
	 * @param returnedBitsLen
	 * The length of bits to be returned. The remaining not sent bits of the last byte will be masked with zero.
	 * 
	 * @param entropyInput
	 * Entropy input (may be null to use empty instead)
	 * 
	 * @param nonce
	 * Nonce (may be null to use empty instead)
	 * 
	 * @param personalizationString
	 * Personalization string (may be null to use empty instead)
	 * 
	 * @param entropyInputReseed
	 * Entropy input for reseed
	 * 
	 * @param additionalInputReseed
	 * Additional input for reseed
	 * 
	 * @param additionalInput1
	 * First additional input
	 * 
	 * @param additionalInput2
	 * Second additional input
	 * 
	 * @return Bytes generated from HMAC drbg
	 */
	public static byte[] test(String hmacDrbg,boolean predictionResistance,int entropyInputLen, int nonceLen,
			int personalizationStringLen, int additionalInputLen, int returnedBitsLen, byte[] entropyInput, byte[] nonce,
			byte[] personalizationString, byte[] entropyInputReseed, byte[] additionalInputReseed,
			byte[] additionalInput1, byte[] additionalInput2) {

		// Kept as an entry point that runs the HMAC DRBG check with the same arguments.
		return testHmac(hmacDrbg, predictionResistance,entropyInputLen, nonceLen, personalizationStringLen,
				additionalInputLen, returnedBitsLen, entropyInput, nonce, personalizationString, entropyInputReseed,
				additionalInputReseed, additionalInput1, additionalInput2);
	}

	/**
	 * Runs the HMAC DRBG check: the digest name is resolved to an HMAC method and sent along with
	 * the returned-size part.
	 */
	public static byte[] testHmac(String hmacDrbg,boolean predictionResistance,int entropyInputLen, int nonceLen,
			int personalizationStringLen, int additionalInputLen, int returnedBitsLen, byte[] entropyInput, byte[] nonce,
			byte[] personalizationString, byte[] entropyInputReseed, byte[] additionalInputReseed,
			byte[] additionalInput1, byte[] additionalInput2) {

		int command=JceCommands.CHECK_DRBG;
		int method=hmacDrbgToHmacMethod(hmacDrbg);
		
		return testIt(true,command,method,predictionResistance,entropyInputLen, nonceLen, personalizationStringLen,
				additionalInputLen, returnedBitsLen, entropyInput, nonce, personalizationString, entropyInputReseed,
				additionalInputReseed, additionalInput1, additionalInput2);
	}

	/**
	 * Maps a digest name such as "SHA256", "SHA-256" or "SHA2-256" to the HMAC algorithm name it
	 * stands for. Any other string is looked up as given, so a full name like "HMAC-SHA-2-256"
	 * also works.
	 */
	private static int hmacDrbgToHmacMethod(String hmacDrbg) {
		if(hmacDrbg==null) throw new FipsFailureException("null hmacDrbg");
		String hmacalgo;
		if (hmacDrbg.equals("SHA1") || hmacDrbg.equals("SHA-1") || hmacDrbg.equals("SHA1160") || hmacDrbg.equals("SHA1-160") || hmacDrbg.equals("SHA-1-160")) {
			hmacalgo = "HMAC-SHA-1-160";
		} else if (hmacDrbg.equals("SHA224") || hmacDrbg.equals("SHA-224") || hmacDrbg.equals("SHA2224") || hmacDrbg.equals("SHA2-224") || hmacDrbg.equals("SHA-2-224")) {
			hmacalgo = "HMAC-SHA-2-224";
		} else if (hmacDrbg.equals("SHA256") || hmacDrbg.equals("SHA-256") || hmacDrbg.equals("SHA2256") || hmacDrbg.equals("SHA2-256") || hmacDrbg.equals("SHA-2-256")) {
			hmacalgo = "HMAC-SHA-2-256";
		} else if (hmacDrbg.equals("SHA384") || hmacDrbg.equals("SHA-384") || hmacDrbg.equals("SHA2384") || hmacDrbg.equals("SHA2-384") || hmacDrbg.equals("SHA-2-384")) {
			hmacalgo = "HMAC-SHA-2-384";
		} else if (hmacDrbg.equals("SHA512") || hmacDrbg.equals("SHA-512") || hmacDrbg.equals("SHA2512") || hmacDrbg.equals("SHA2-512") || hmacDrbg.equals("SHA-2-512")) {
			hmacalgo = "HMAC-SHA-2-512";	
		} else if (hmacDrbg.equals("SHA3224") || hmacDrbg.equals("SHA3-224") || hmacDrbg.equals("SHA-3-224")) {
			hmacalgo = "HMAC-SHA-3-224";
		} else if (hmacDrbg.equals("SHA3256") || hmacDrbg.equals("SHA3-256") || hmacDrbg.equals("SHA-3-256")) {
			hmacalgo = "HMAC-SHA-3-256";
		} else if (hmacDrbg.equals("SHA3384") || hmacDrbg.equals("SHA3-384") || hmacDrbg.equals("SHA-3-384")) {
			hmacalgo = "HMAC-SHA-3-384";
		} else if (hmacDrbg.equals("SHA3512") || hmacDrbg.equals("SHA3-512") || hmacDrbg.equals("SHA-3-512")) {
			hmacalgo = "HMAC-SHA-3-512";	
		} else {
			hmacalgo=hmacDrbg;
		}
		int hmacMethod = HmacAlgorithms.getConstant(hmacalgo);
		// A result of -1 means the name is not known; the message shows both the given and the
		// mapped name.
		if(hmacMethod==-1) throw new FipsFailureException("HMAC algorithm "+hmacDrbg+" ("+hmacalgo+") not known");
		return hmacMethod;
	}

	/**
	 * Builds and sends one DRBG check request and returns the generated bytes. A value of -1 for a
	 * length or for method means "not given": no check is made and no part is sent for it.
	 */
	private static byte[] testIt(boolean encodeReturnedBitsLen,int command,int method,boolean predictionResistance,int entropyInputLen, int nonceLen,
			int personalizationStringLen, int additionalInputLen, int returnedBitsLen, byte[] entropyInput, byte[] nonce,
			byte[] personalizationString, byte[] entropyInputReseed, byte[] additionalInputReseed,
			byte[] additionalInput1, byte[] additionalInput2) {
		
		// Only the variant without prediction resistance can be checked; true fails before
		// anything is sent.
		if(predictionResistance) throw new FipsFailureException("predictionResistance not supported");
		
		// A null input becomes empty rather than omitted, so all seven seed parts are always sent.
		if(entropyInput         ==null) entropyInput         =EMPTY;
		if(nonce                ==null) nonce                =EMPTY;
		if(personalizationString==null) personalizationString=EMPTY;
		if(entropyInputReseed   ==null) entropyInputReseed   =EMPTY;
		if(additionalInputReseed==null) additionalInputReseed=EMPTY;
		if(additionalInput1     ==null) additionalInput1     =EMPTY;
		if(additionalInput2     ==null) additionalInput2     =EMPTY;
		
		// Lengths are in bits and the arrays in bytes, so 440 bits needs exactly 55 bytes. A bit
		// length that is not a multiple of 8 can never match.
		if(entropyInputLen         !=-1 && entropyInputLen         !=8*entropyInput.length)          throw new FipsFailureException("entropyInput length mismatch");
		if(nonceLen                !=-1 && nonceLen                !=8*nonce.length)                 throw new FipsFailureException("nonce length mismatch");
		if(personalizationStringLen!=-1 && personalizationStringLen!=8*personalizationString.length) throw new FipsFailureException("personalizationString length mismatch");
		// One additionalInputLen governs both generate-step inputs. The reseed additional input is
		// not checked against it.
		if(additionalInputLen      !=-1 && additionalInputLen      !=8*additionalInput1.length)      throw new FipsFailureException("additionalInput1 length mismatch");
		if(additionalInputLen      !=-1 && additionalInputLen      !=8*additionalInput2.length)      throw new FipsFailureException("additionalInput2 length mismatch");
				
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		SessionObject sessionObject = SpiHelper.newsessionObject();
		Payload payload = new Payload();
		// Bits are rounded up to whole bytes, e.g. 100 bits gives 13 bytes.
		int returnedBytesLen = returnedBitsLen==-1 ? -1 : (returnedBitsLen+7)/8; // round up
		// The CTR variant passes -1 here, so its request has no method part.
		if(method               !=-1 ) payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, method));
		// The size part is left out when encodeReturnedBitsLen is false, which is the form testCtr
		// falls back to.
		if(encodeReturnedBitsLen && returnedBytesLen!=-1 ) payload.add(new PayloadPart(PayloadTypes.RANDOM_SIZE,returnedBytesLen));
		// All seven inputs share the RANDOM_SEED type, so only their order tells them apart. Keep
		// this sequence.
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, entropyInput));
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, nonce));
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, personalizationString));
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, entropyInputReseed));
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, additionalInputReseed));		
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, additionalInput1));
		payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, additionalInput2));
		Request req = new Request(sessionObject.intValue(), command, payload);
		Response r = broker.getResponseForRequest(req, sessionObject);
		SpiHelper.checkStatus(r);
		byte[] returnedBits = r.getPayload().findData(PayloadTypes.RANDOM_DATA);
		// A response without data is reported as a provider error, not as a FIPS failure.
		if(returnedBits==null) throw new PrimusProviderException("no drbg bits returned");
		// A longer answer is cut to the requested byte count. A shorter or empty answer fails the
		// check.
		if(returnedBytesLen!=-1 && returnedBits.length!=returnedBytesLen) {
			if(returnedBits.length==0) throw new FipsFailureException("drbg bits returned zero length");
			if(returnedBits.length<returnedBytesLen) throw new FipsFailureException("drbg bits returned not enough bytes ("+returnedBits.length+" instead of "+returnedBytesLen+")");
			returnedBits=Arrays.copyOf(returnedBits, returnedBytesLen);
		}
		// Zeroes the bits past returnedBitsLen in the last byte, e.g. for 100 bits only 4 of the 8
		// bits of byte 13 remain.
		if(returnedBitsLen!=-1) LocalSecureRandom.clearExcessBits(returnedBits, returnedBitsLen);
		return returnedBits;
	}

	/** 
	 * @param predictionResistance
	 * If prediction resistance should be applied. Only false is supported.
	 * @param entropyInputLen
	 * The entropy input length in bits
	 * @param nonceLen
	 * The nonce length in bits (or -1 for not applicable cases)
	 * @param personalizationStringLen 
	 * The personalization string length in bits
	 * @param additionalInputLen 
	 * The additional input length in bits (same value for both steps)
	 * @param returnedBitsLen
	 * The length of bits to be returned. The remaining not sent bits of the last byte will be masked with zero.
	 * @param entropyInput
	 * Entropy input (may be null)
	 * @param nonce
	 * Nonce (may be null i.e. empty)
	 * @param personalizationString
	 * Personalization string (may be null i.e. empty)
	 * @param entropyInputReseed
	 * Entropy input for reseed
	 * @param additionalInputReseed
	 * Additional input for reseed
	 * @param additionalInput1
	 * First additional input
	 * @param additionalInput2
	 * Second additional input
	 * @return Bytes generated from ctr drbg
	 */
	public static byte[] testCtr(boolean predictionResistance,int entropyInputLen, int nonceLen,
			int personalizationStringLen, int additionalInputLen, int returnedBitsLen, byte[] entropyInput, byte[] nonce,
			byte[] personalizationString, byte[] entropyInputReseed, byte[] additionalInputReseed,
			byte[] additionalInput1, byte[] additionalInput2) {
		
		// the version with added return bit count has precedence over the old one
		// if that has not been accepted by the Primus the old will be reconsidered 
		SpiException f=null;
		// First attempt includes the returned size.
		try {
			return testIt(true,JceCommands.CHECK_DRBG_CTR,-1,predictionResistance,entropyInputLen,nonceLen,personalizationStringLen,
					additionalInputLen,returnedBitsLen,entropyInput,nonce,personalizationString,entropyInputReseed,additionalInputReseed,
					additionalInput1,additionalInput2);
		} catch(SpiException e) {
			// Only UNKNOWN_DATATYPE leads to the second attempt without the size part. Any other
			// status is rethrown at once.
			if(e.getStatus()!=StatusIds.UNKNOWN_DATATYPE) throw e;
			f=e;
		}
		try {
			// Even without the size part, the result is still trimmed and masked locally to
			// returnedBitsLen.
			return testIt(false,JceCommands.CHECK_DRBG_CTR,-1,predictionResistance,entropyInputLen,nonceLen,personalizationStringLen,
					additionalInputLen,returnedBitsLen,entropyInput,nonce,personalizationString,entropyInputReseed,additionalInputReseed,
					additionalInput1,additionalInput2);
		} catch(RuntimeException e) {
			// The first failure is attached to the exception from the second attempt, so both are
			// visible.
			AddSuppressed.addCausing(e,f);
			throw e;
		}
	}

	
}
