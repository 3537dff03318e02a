/*
 * Runs an RSA private-key operation check on the HSM with the CHECK_RSA_PRIVTE_KEY_OP_DMU command,
 * starting from the key's components. One variant takes modulus, public exponent and private
 * exponent, builds private and public keys from them with an RSA KeyFactory, converts the pair
 * with RSAHelper into a CRT key to get the primes, and passes them on. The other sends the two
 * primes, the public exponent and the message, then returns the VERIFYDATA_BYTES part of the
 * response. Failures from the key factory or the conversion are rethrown as FipsFailureException.
 */
package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.RSAHelper;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RsaDmu {

	/**
	 * The private key is made from n and d alone, so the primes come only from the CRT conversion,
	 * which also uses the public key built from n and e.
	 */
	public static byte[] RsaDecryptDmuNED(final byte [] msg, final BigInteger n, final BigInteger e, final BigInteger d) {
		final RSAPrivateKey pr;
		final RSAPublicKey pu;
		try {
			final KeyFactory kf = SunObjects.getKeyFactoryInstance("RSA");
			pr = (RSAPrivateKey)kf.generatePrivate(new RSAPrivateKeySpec(n, d));
			pu = (RSAPublicKey)kf.generatePublic(new RSAPublicKeySpec(n, e));
		} catch (final InvalidKeySpecException | NoSuchAlgorithmException ex) {
			throw new FipsFailureException(ex);
		}
		final RSAPrivateCrtKey cr;
		try {
			cr = RSAHelper.toRSAPrivateCrtKey(pr, pu);
		} catch (final InvalidKeyException ex) {
			throw new FipsFailureException(ex);
		}
		// Only p, q and the caller's e go on to the HSM; n and d are not sent.
		return RsaDecryptDmuPQE(msg, cr.getPrimeP(), cr.getPrimeQ(), e);
	}

	public static byte[] RsaDecryptDmuPQE(final byte [] msg, final BigInteger p, final BigInteger q, final BigInteger e) {
		final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		final SessionObject sessionObject = SpiHelper.newsessionObject();
		final Payload payload = new Payload();
		// Both primes use the same PRIME_BYTES type and are added in order, p first, then q, each
		// as the byte form from BigIntegerEncoding.
		payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(p)));
		payload.add(new PayloadPart(PayloadTypes.PRIME_BYTES, BigIntegerEncoding.encode(q)));
		payload.add(new PayloadPart(PayloadTypes.PUBLIC_EXPONENT_BYTES, BigIntegerEncoding.encode(e)));
		payload.add(new PayloadPart(PayloadTypes.PLAIN_DATA_BYTES, msg));

		final Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_RSA_PRIVTE_KEY_OP_DMU, payload);
		final Response response = broker.getResponseForRequest(req, sessionObject);
		SpiHelper.checkStatus(response);
		// Whatever findData returns, including null when the part is absent, goes to the caller
		// unchanged.
		final byte [] res = response.getPayload().findData(PayloadTypes.VERIFYDATA_BYTES);
		return res;
	}

}
