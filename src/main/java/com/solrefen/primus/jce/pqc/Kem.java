package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.PublicReference;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;

/**
 * Key Encapsulation Mechanism (KEM)
 */
public class Kem {
	// support key encapsulation of key created with PQC Algorithms Kyber
	// ------------- Create key encapsulation -------------
	/**
	 * createEncapsulatedKey
	 * @param kyberKey Kyber key on the HSM
	 * @param keySize key size to be created in bits
	 * @return key on the HSM of type AES 
	 */
	public static Key createEncapsulatedKey(Key kyberKey, int keySize) {
		// A null output array means the encapsulated key is not handed back to the caller.
		return Kem.createEncapsulatedKey(kyberKey, keySize, (byte[][]) null);
	}
	/**
	 * createEncapsulatedKey
	 * @param kyberKey Kyber key on the HSM
	 * @param keySize key size to be created in bits
	 * @param encapsulatedKey  Output : the encapsulated key - to be transported to other party
	 * @return key on the HSM of type AES 
	 */
	public static Key createEncapsulatedKey(Key kyberKey, int keySize,byte[][] encapsulatedKey) {
		// ensureKeyObject turns the Key into a KeyObject so that its KeyReference can be sent.
		KeyReference kyberKeyReference= KeyObject.ensureKeyObject(kyberKey).getKeyReference();		
		return Kem.createEncapsulatedKey(kyberKeyReference, keySize,encapsulatedKey);

	}
	
	/**
	 * createEncapsulatedKey
	 * @param kyberKeyReference Kyber key on the HSM
	 * @param keySize Key size to be created in bits
	 * @return key on the HSM of type AES 
	 */
	public static Key createEncapsulatedKey(KeyReference kyberKeyReference, int keySize) {
		return Kem.createEncapsulatedKey(kyberKeyReference, keySize,(byte[][]) null);

	}
	/**
	 * createEncapsulatedKey
	 * @param kyberKeyReference Kyber key on the HSM
	 * @param keySize Key size to be created in bits
	 * @param encapsulatedKey Output : the encapsulated key - to be transported to other party
	 * @return key on the HSM of type AES 
	 */
	public static Key createEncapsulatedKey(KeyReference kyberKeyReference, int keySize,byte[][] encapsulatedKey)  {
		// Creates a new AES key on the HSM by encapsulation under the Kyber key. The encapsulated
		// key comes back in the same response.
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		int session = HsmTransactionNumber.INSTANCE.next();
		KeyReference keyReference;
		keyReference = KeyReferenceFactory.newKeyReference(broker);
		assert keyReference!=null;
		KeyReference initialkeyref=keyReference;
		keyReference=initialkeyref;
		Payload payload = new Payload();
			// keySize is given in bits but sent in bytes, so 256 becomes 32. Sizes that are not a
			// multiple of 8 are truncated, so 260 also becomes 32.
			payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keySize/8));
			payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES));
			payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, HsmMethods.metKyber));
		KeyAttributes2.addAttributes(payload,keyReference,broker.getTransport());			
		// The Kyber key is sent as a PublicReference, since encapsulation needs only the public
		// side.
		KeyReferenceSerialization.serialize(new PublicReference(kyberKeyReference), payload);
		KeyReferenceSerialization.serialize(keyReference, payload);
		Request req = new Request(session, JceCommands.CREATE_ENCAPSULATED_KEY, payload);
		Response r = broker.getResponseForRequest(req);
		// Throws on a failed status before the response's reference or payload is read.
		SpiHelper.checkStatus(r,new AnnotationsFormatter("for", keyReference),new AnnotationsFormatter("with", kyberKeyReference));
		// The response can replace the freshly created reference, so the AES key object must be
		// built from the returned one.
		keyReference=ExternalKeyReferenceFactory.from(r,keyReference);
		ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
		AESSecretKeyObject k = new AESSecretKeyObject(keyReference);
		// Only slot 0 is filled. A null or empty array silently drops the encapsulated key, which
		// the other party needs in order to derive the same AES key.
		if (encapsulatedKey!=null && encapsulatedKey.length!=0)
			encapsulatedKey[0]=r.getPayload().findData(PayloadTypes.ENCAPSULATED_KEY);
		return k;
	}
	// ------------- Derive encapsulated key -------------
	/**
	 * deriveKey
	 * @param kyberKey Kyber key on the HSM
	 * @param encapsulatedKey Input : the encapsulated key - transported
	 * @return key on the HSM of type AES
	 */
	public static Key deriveKey(Key kyberKey, byte[] encapsulatedKey) {
		// -1 leaves the key size out of the request.
		return Kem.deriveKey(kyberKey,encapsulatedKey,-1);
	}
	/**
	 * deriveKey
	 * @param kyberKey Kyber key on the HSM
	 * @param encapsulatedKey Input : the encapsulated key - transported
	 * @param keySize key size to be created in bits
	 * @return key on the HSM of type AES
	 */
	public static Key deriveKey(Key kyberKey, byte[] encapsulatedKey,int keySize) {
		KeyReference kyberKeyReference= KeyObject.ensureKeyObject(kyberKey).getKeyReference();		
		return Kem.deriveKey(kyberKeyReference,encapsulatedKey,keySize);
	}

	/**
	 * deriveKey
	 * @param kyberKeyReference Kyber key on the HSM
	 * @param encapsulatedKey Input : the encapsulated key - transported
	 * @return key on the HSM of type AES
	 */
	public static Key deriveKey(KeyReference kyberKeyReference, byte[] encapsulatedKey)  {
		return Kem.deriveKey(kyberKeyReference, encapsulatedKey, -1);
	}
	/**
	 * deriveKey
	 * @param kyberKeyReference Kyber key on the HSM
	 * @param encapsulatedKey Input : the encapsulated key - transported
	 * @param keySize key size to be created in bits; not sent if not positive
	 * @return key on the HSM of type AES 
	 */
	public static Key deriveKey(KeyReference kyberKeyReference, byte[] encapsulatedKey,int keySize)  {
		// Recovers the AES key on the HSM from a received encapsulated key and the Kyber key.
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		int session = HsmTransactionNumber.INSTANCE.next();
		KeyReference keyReference;
		keyReference = KeyReferenceFactory.newKeyReference(broker);
		assert keyReference!=null;
		KeyReference initialkeyref=keyReference;
		keyReference=initialkeyref;
		Payload payload = new Payload();
			// Zero or negative sizes omit KEYSIZE. Positive sizes are sent in bytes, so 128 bits
			// becomes 16.
			if (keySize>0)
				payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keySize/8));
			payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES));
			payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, HsmMethods.metKyber));
		KeyAttributes2.addAttributes(payload,keyReference,broker.getTransport());			
		payload.add(new PayloadPart(PayloadTypes.ENCAPSULATED_KEY, encapsulatedKey));
		// The full Kyber reference is sent, not a PublicReference, because decapsulation uses the
		// private side.
		KeyReferenceSerialization.serialize(kyberKeyReference, payload);
		KeyReferenceSerialization.serialize(keyReference, payload);
		Request req = new Request(session, JceCommands.DERIVE_KEY, payload);
		Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r,new AnnotationsFormatter("for", keyReference),new AnnotationsFormatter("with", kyberKeyReference));
		keyReference=ExternalKeyReferenceFactory.from(r,keyReference);
		ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);
		AESSecretKeyObject k = new AESSecretKeyObject(keyReference);
		return k;
	}
}
