/*
 * Sends an ML-KEM/Kyber encapsulation request to the HSM, made of a mode, caller-supplied random
 * data and a public key, and returns two parts of the response. It uses the same broker, session,
 * payload and status-check order as AesDmu.
 */
package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.SharedTransport;

/**
 * ML-KEM (FIPS-203)/KYBER Key Encapsulation on HSM
 *
 */
public class CheckKyberEncapsulation {
  /**
   * This command code is a literal here, while AesDmu takes its command codes from JceCommands.
   */
  private static final int commandCheckKyberEncapsulation = 0xE5;

  // returns {encapsulatedKey, encapsulatedSecret}
  public static byte[][] check(int pqcMode, byte[] rngData, final byte[] pubKey) {

    RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
    SessionObject sessionObject = SpiHelper.newsessionObject();
    Payload payload = new Payload();
    payload.add(new PayloadPart(PayloadTypes.PQC_MODE, pqcMode));
    payload.add(new PayloadPart(PayloadTypes.RANDOM_DATA, rngData));
    payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, pubKey));
    Request req = new Request(sessionObject.intValue(), commandCheckKyberEncapsulation, payload);

    Response r = broker.getResponseForRequest(req, sessionObject);
    SpiHelper.checkStatus(r);
    Payload p = r.getPayload();
    // Index 0 holds the ENCAPSULATED_KEY part and index 1 the KEYDATA_BYTES part.
    return new byte[][] {p.findData(PayloadTypes.ENCAPSULATED_KEY), p.findData(PayloadTypes.KEYDATA_BYTES)}; //{encapsulatedKey, encapsulatedSecret}
  }
}
