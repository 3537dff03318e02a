/*
 * Wraps and unwraps keys on the HSM by sending WRAP_KEY and UNWRAP_KEY requests through the broker
 * of the shared transport, each on a new session object. The public methods only choose the wrap
 * mode, plain AES key wrap or its padded variant, and hand off to one private wrap or unwrap
 * method. Those methods pass each key through KeyObject.checkPrimusKeyUnchecked, cast it to
 * KeyObject, serialize its key reference into the payload and check the response status.
 * Unwrapping also prepares a new key reference before the request and turns the response into the
 * returned AES key.
 */
package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.spi2.KeyTypes;
import com.solrefen.primus.jce.spi2.KeyWrapModes;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.Key;

import javax.crypto.SecretKey;

public class KeyWrap {
	public static byte [] aesWrap(final Key wrapKey, final Key key) {
		return aesWrap(wrapKey, key, KeyWrapModes.metAesKeyWrap);
	}

	public static byte [] aesWrapPad(final Key wrapKey, final Key key) {
		return aesWrap(wrapKey, key, KeyWrapModes.metAesKeyWrapPad);
	}

	/**
	 * The payload goes in a fixed order: wrap method, object type SECRET_KEY, then the wrapping
	 * key's reference, then the reference of the key being wrapped. The status is checked first,
	 * so an error status is reported before the missing-data case, which raises
	 * PrimusProviderException.
	 */
	private static byte [] aesWrap(final Key wrapKey, final Key key, final int how) {
		KeyObject.checkPrimusKeyUnchecked(wrapKey);
		final KeyObject wrapKeyObject = (KeyObject) wrapKey;
		final KeyReference wrapKeyRef = wrapKeyObject.getKeyReference();

		KeyObject.checkPrimusKeyUnchecked(key);
		final KeyObject keyObject = (KeyObject) key;
		final KeyReference keyRef = keyObject.getKeyReference();

		final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		final SessionObject sessionObject = SpiHelper.newsessionObject();
		final Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, how));
		payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, KeyTypes.SECRET_KEY));
		KeyReferenceSerialization.serialize(wrapKeyRef, payload);
		KeyReferenceSerialization.serialize(keyRef, payload);

		final Request req = new Request(sessionObject.intValue(), JceCommands.WRAP_KEY, payload);
		final Response response = broker.getResponseForRequest(req, sessionObject);
		SpiHelper.checkStatus(response);
		final byte [] wrapped = response.getPayload().findData(PayloadTypes.WRAPPEDKEY_BYTES);
		if (wrapped == null) {
			throw new PrimusProviderException("no wrapped data returned");
		}
		return wrapped;
	}

	public static Key aesUnwrap(final Key unwrapKey, final byte [] wrapped) {
		return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrap);
	}

	public static Key aesUnwrapPad(final Key unwrapKey, final byte [] wrapped) {
		return aesUnwrap(unwrapKey, wrapped, KeyWrapModes.metAesKeyWrapPad);
	}

	/**
	 * Unlike wrapping, this method needs a reference for the key it creates, so
	 * KeyReferenceFactory obtains one from the broker before the request is built.
	 */
	private static Key aesUnwrap(final Key unwrapKey, final byte [] wrapped, final int how) {
		KeyObject.checkPrimusKeyUnchecked(unwrapKey);
		final KeyObject unwrapKeyObject = (KeyObject) unwrapKey;
		final KeyReference unwrapKeyRef = unwrapKeyObject.getKeyReference();

		final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		final SessionObject sessionObject = SpiHelper.newsessionObject();
		KeyReference keyref;
		{
			keyref = KeyReferenceFactory.newKeyReference(broker);
		}
		assert keyref != null;

		final Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, how));
		payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES));

		// The attributes of the new key are derived from the prepared reference and the broker's
		// transport, and they sit in the payload before the wrapped bytes.
		KeyAttributes2.addAttributesUnwrapCase(payload, keyref, broker.getTransport());

		payload.add(new PayloadPart(PayloadTypes.WRAPPEDKEY_BYTES, wrapped));
		KeyReferenceSerialization.serialize(unwrapKeyRef, payload);
		// The unwrapping key's reference is serialized first and the prepared target reference
		// second, the same key-then-target order as in wrapping.
		KeyReferenceSerialization.serialize(keyref, payload);

		final Request req = new Request(sessionObject.intValue(), JceCommands.UNWRAP_KEY, payload);
		final Response response = broker.getResponseForRequest(req, sessionObject);
		SpiHelper.checkStatus(response);

		// The reference used from here on is the one ExternalKeyReferenceFactory builds from the
		// response and the prepared reference, not the prepared one itself.
		keyref = ExternalKeyReferenceFactory.from(response, keyref);
		ExternalKeyReference.setPersistingIsLicensed(keyref, broker);

		final KeyObject key = new AESSecretKeyObject(keyref);

		// Only an EphemeralKeyReference gets a cleanup hook; it is registered with the key, a
		// keystore SPI over the broker's transport, and that transport's configuration.
		final boolean ephemeral = keyref instanceof EphemeralKeyReference;
		if (ephemeral) {
			final PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(broker.getTransport());
			EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(broker.getTransport().getTransportConfiguration(), key, keystore);
		}

		// The object returned is the AESSecretKeyObject built above; the cast only narrows its
		// static type to SecretKey.
		return (SecretKey)key;
	}

}
