package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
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
 * This class is responsible for sending entropy conditioning component commands to a primus HSM.
 * The requested output size is given in bits.
 * Java array lengths are in bytes.
 *
 * If applications code themselves want to call this API, be aware of its variant wire format.
 * The default for "CECCwantsBytes" is "true".
 */
public class CheckEntropyConditioningComponent {
  // When true, lengths on the 'wire' are in bytes
  public static final boolean CECCwantsBytes = PrimusJceConfiguration.getBooleanProperty("CECCwantsBytes", true);

  /**
   * CECCwantsBytes is read once, when the class is initialized, so changing the property
   * afterwards has no effect.
   */
  public static byte[] check(int outputSizeBits, byte[] inputData) {
    // Integer division: 256 bits becomes 32 bytes, and 260 bits also becomes 32, because the
    // remainder is dropped. When the flag is false, the bit count is sent unchanged.
    if (CECCwantsBytes) outputSizeBits /= 8;
    RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
    SessionObject sessionObject = SpiHelper.newsessionObject();
    Payload payload = new Payload();
    // RANDOM_SIZE carries the value after the conversion above, not necessarily the caller's bit
    // count.
    payload.add(new PayloadPart(PayloadTypes.RANDOM_SIZE, outputSizeBits));
    payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, inputData));
    Request req = new Request(sessionObject.intValue(), JceCommands.CHECK_ENTROPY_CONDITIONING_COMPONENT, payload);
    Response r = broker.getResponseForRequest(req, sessionObject);
    SpiHelper.checkStatus(r);
    return r.getPayload().findData(PayloadTypes.RANDOM_DATA);
  }
}
