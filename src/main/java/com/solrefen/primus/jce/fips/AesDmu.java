/*
 * Sends AES ECB and CBC encrypt and decrypt requests to the HSM and returns the bytes it sends
 * back. Each method follows the same order: get a broker for the shared transport, create a
 * session object, add the key, an IV for CBC, and the data as typed payload parts, send a request
 * with a command code, check the response status, then read one typed part from the response
 * payload. The class keeps no state, and each call creates its own session object.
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

/**
 * This class is responsible for sending commands to the HSM for encrypting or decrypting plain text with various keys.
 * <p>
 */

public class AesDmu {
  /* All methods are static */

  public static byte[] AesEcbEncryptDmu(byte[] key, byte[] plainText) {
    RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

    SessionObject sessionObject = SpiHelper.newsessionObject();
    Payload payload = new Payload();
    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key));
    payload.add(new PayloadPart(PayloadTypes.PLAIN_DATA_BYTES, plainText));
    // The request carries the session object's int value, and the same object is passed to the
    // broker along with the request.
    Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_ENCRYPT_AES_ECB_DMU, payload);
    Response r = broker.getResponseForRequest(req, sessionObject);
    // The status is checked before any data is read from the response payload.
    SpiHelper.checkStatus(r);
    return r.getPayload().findData(PayloadTypes.ENCRYPTED_DATA_BYTES);
  }

  /**
   * Same steps as encryption, with the part types swapped: the cipher text is sent as
   * ENCRYPTED_DATA_BYTES and the PLAIN_DATA_BYTES part is returned.
   */
  public static byte[] AesEcbDecryptDmu(byte[] key, byte[] cipherText) {
    // counterpart of AesEcbEncryptDmu
    RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

    SessionObject sessionObject = SpiHelper.newsessionObject();
    Payload payload = new Payload();
    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key));
    payload.add(new PayloadPart(PayloadTypes.ENCRYPTED_DATA_BYTES, cipherText));
    Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_DECRYPT_AES_ECB_DMU, payload);
    Response r = broker.getResponseForRequest(req, sessionObject);
    SpiHelper.checkStatus(r);
    return r.getPayload().findData(PayloadTypes.PLAIN_DATA_BYTES);
  }

  public static byte[] AesCbcEncryptDmu(byte[] key, byte[] iv, byte[] plainText) {
    RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

    SessionObject sessionObject = SpiHelper.newsessionObject();
    Payload payload = new Payload();
    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key));
    // CBC requests carry three parts, with the IV between the key and the data, while ECB requests
    // carry two.
    payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
    payload.add(new PayloadPart(PayloadTypes.PLAIN_DATA_BYTES, plainText));
    Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_ENCRYPT_AES_CBC_DMU, payload);
    Response r = broker.getResponseForRequest(req, sessionObject);
    SpiHelper.checkStatus(r);
    return r.getPayload().findData(PayloadTypes.ENCRYPTED_DATA_BYTES);
  }

  public static byte[] AesCbcDecryptDmu(byte[] key, byte[] iv, byte[] cipherText) {
    // counterpart of AesCbcEncryptDmu
    RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

    SessionObject sessionObject = SpiHelper.newsessionObject();
    Payload payload = new Payload();
    payload.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, key));
    payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv));
    // The cipher text goes in as ENCRYPTED_DATA_BYTES, the part type that the CBC encrypt method
    // reads from its response.
    payload.add(new PayloadPart(PayloadTypes.ENCRYPTED_DATA_BYTES, cipherText));
    Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_DECRYPT_AES_CBC_DMU, payload);
    Response r = broker.getResponseForRequest(req, sessionObject);
    SpiHelper.checkStatus(r);
    // Returns the PLAIN_DATA_BYTES part of the response, the same part type the CBC encrypt method
    // sends as input.
    return r.getPayload().findData(PayloadTypes.PLAIN_DATA_BYTES);
  }


}
