/*
 * Asks the HSM for a SHA-256 digest of the message with a CHECK_SHA256_DMU request on a new
 * session object, checks the response status, and returns the HASH_DATA part of the response.
 */
package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.SharedTransport;

public class ShaDmu {
	public static byte[] Sha256Dmu(byte [] msg) {
	    final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
	    final SessionObject sessionObject = SpiHelper.newsessionObject();
		final Payload payload = new Payload();
		payload.add(new PayloadPart(PayloadTypes.DIGEST_DATA, msg));	    
	    final Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_SHA256_DMU, payload);
		final Response response = broker.getResponseForRequest(req, sessionObject);
		SpiHelper.checkStatus(response);
		// The result is not checked for null, so a response without HASH_DATA yields whatever
		// findData returns for a missing part.
		return response.getPayload().findData(PayloadTypes.HASH_DATA);
	}
}
