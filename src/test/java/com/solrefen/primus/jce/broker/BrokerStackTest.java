/*
 * Builds a stub device that records the key access flag of each request and answers OK only for
 * the token flag, then wraps it in ExtEphRep. A request with the external-object flag reaches the
 * device twice, first as sent and then with the token flag, and ends OK. A request without a flag
 * is refused once, and that refusal is returned unchanged.
 */
package com.solrefen.primus.jce.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BrokerStackTest {

    @Test
    void externalObjectsRefusedAreRetriedAsTokenObjectsAndOtherRefusalsPassThrough() {
        List<Integer> sent = new ArrayList<>();
        // a device that disables every request carrying a key access flag other than the token flag
        BrokerStack device = new BrokerStack(null) {
            @Override public boolean sync() { return true; }
            @Override public Response serviceSync(Request request) {
                PayloadPart flag = request.getPayload().find(PayloadTypes.KEY_ACCESS_FLAG);
                // null is recorded for a request without a flag part, so the list shows, in order,
                // what the device received.
                sent.add(flag == null ? null : flag.getInt());
                return new Response(request, flag != null && flag.getInt() == PrimusKeyAttributes.ACCESS_TOKEN
                        ? StatusIds.OK : StatusIds.FUNCTION_DISABLED);
            }
        };
        BrokerStack stack = new ExtEphRep(device);
        Payload external = new Payload(new PayloadPart(PayloadTypes.KEY_ACCESS_FLAG, PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT));
        assertEquals(StatusIds.OK, stack.serviceSync(new Request(1, JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR, external)).getStatus());
        assertEquals(List.of(PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT, PrimusKeyAttributes.ACCESS_TOKEN), sent);

        sent.clear();
        Response r = stack.serviceSync(new Request(2, JceCommands.KEY_PAIR_GENERATOR_GENERATE_RSA_KEY_PAIR, new Payload()));
        assertEquals(StatusIds.FUNCTION_DISABLED, r.getStatus());
        // A single call shows that a refusal is not retried when no external-object flag was sent.
        assertEquals(1, sent.size());
    }
}
