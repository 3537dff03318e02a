/*
 * Turns a successful response into a FUNCTION_DISABLED response when its request asked for an
 * external key object but the response carries no EXTERNAL_KEY part. The request hook saves the
 * raw KEY_ACCESS_FLAG bytes in a per-thread slot, and the response hook consumes that slot. Both
 * hooks must therefore run on the same thread, in that order.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.util.concurrent.atomic.AtomicReference;

class ExternalKeyDataCheck extends BrokerStack {
    ExternalKeyDataCheck(BrokerStack next) {
        super(next);
    }
    
    @Override
    public Request serviceSimple(Request request) {
        if (request != null)
            noteFlags(request);
        return request;
    }
    
    @Override
    public Response serviceSimple(Response response) {
        if (response != null)
            try {
                checkData(response);
            } catch (SpiException e) {
                // The failure is returned up the chain as a new response carrying the exception's
                // status, not thrown.
                return new Response(response,e.getStatus());
            }
        return response;
    }

    private final ThreadLocal<AtomicReference<byte[]>> flagData = 
        new ThreadLocal<AtomicReference<byte[]>>() {
            @Override
            protected AtomicReference<byte[]> initialValue() {
                return new AtomicReference<byte[]>(null);
            }
    };
        
    protected void noteFlags(Request request) {
        // Cleared first, so a request without a flag, or a flag command, never inherits the
        // previous request's flag.
        flagData.get().getAndSet(null);
        assert request != null;
        byte[] fd = request.getPayload().findData(PayloadTypes.KEY_ACCESS_FLAG);
        if (fd == null)
            return;
        int cmd = request.getCommandId();
        // GET_KEY_FLAG and SET_KEY_FLAG requests are never checked, even when the external bit is
        // set.
        if (cmd == JceCommands.GET_KEY_FLAG || cmd == JceCommands.SET_KEY_FLAG)
            return;
        flagData.get().getAndSet(fd);
    }
    
    protected void checkData(Response response) {
        // Consumed even when the response goes unchecked, so each saved flag applies to exactly
        // one response.
        byte[] fd = flagData.get().getAndSet(null);
        if (response.getStatus() != StatusIds.OK)
            return;
        // Only a 4-byte flag is decoded into an int; a flag of any other length, or a decoded
        // value of -1 or 0, is not checked.
        if (fd == null || fd.length != 4)
            return;
        int ff = PayloadPart.unmarshall(fd);
        if (ff == -1 || ff == 0)
            return;
        boolean externalFlag = (ff & PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT) != 0;
        if (!externalFlag)
            return;
        PayloadPart ed = 
            response.getPayload().find(PayloadTypes.EXTERNAL_KEY);
        // Example: a flag with ACCESS_EXTERNAL_OBJECT set and an OK response lacking EXTERNAL_KEY
        // reach this throw, and serviceSimple turns it into a FUNCTION_DISABLED response.
        if (ed == null)
            throw new SpiException("no external data returned: unsupported external keys",StatusIds.FUNCTION_DISABLED);
    }
}
