/*
 * In sync mode, retries a request that asked for an external key object and was refused with
 * FUNCTION_DISABLED. The retry sends a copy whose key access flag asks for a token object instead.
 * The request hook stores the current request in a per-thread slot and the response hook takes it
 * back out, so request and response must pass on the same thread. ExternalKeyDataCheck sits below
 * this layer in the default chain, so its FUNCTION_DISABLED for a missing EXTERNAL_KEY part is one
 * status that triggers the retry.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.util.concurrent.atomic.AtomicReference;

class ExtEphRep extends BrokerStack {
    ExtEphRep(BrokerStack next) {
        super(next);
    }

    @Override
    public Request serviceSimple(Request request) {
        if (request != null)
            noteReq(request);
        return request;
    }        

    @Override
    public Response serviceSimple(Response response) {
        if (response != null)
            return checkResp(response);
        return response;
    }

    /**
     * One AtomicReference per thread, starting empty, so each thread's request is paired only with
     * its own response.
     */
    private final ThreadLocal<AtomicReference<Request>> req = 
        new ThreadLocal<AtomicReference<Request>>() {
            @Override
            protected AtomicReference<Request> initialValue() {
                return new AtomicReference<Request>(null);
            }
    };
        
    protected void noteReq(Request request) {
        req.get().getAndSet(request);
    }

    protected Response checkResp(Response response) {
        // The slot is cleared before the mode check, in async mode too, so a stored request is
        // never paired with a later response.
        Request request = req.get().getAndSet(null);
        // The retry uses serviceSync, which needs a transit end below; in async mode the response
        // is returned as is.
        if (!sync())
            return response;
        if (request != null) {
            // Only a request with an external flag to replace is retried; any other response,
            // that of the retried request included, passes through unchanged.
            if (response.getStatus() == StatusIds.FUNCTION_DISABLED
                    && purgeExternalFlag(request.getPayload(), new Payload())) {
                // The retry goes down the stack and comes back through this method.
                return serviceSync(toInternal(request));
            }
        }
        return response;
    }
    
    protected Request toInternal(Request request) {
        assert request != null;
        Request request2 = new Request(request);
        boolean changed = 
            purgeExternalFlag(request.getPayload(), 
                              request2.getPayload());
        // The dry run in checkResp already found a flag to change, so reaching this throw means
        // that precondition did not hold.
        if (!changed)
            throw new IllegalStateException();
        return changed ? request2 : request;
    }
    
    /**
     * Copies src into dst part by part, replacing each KEY_ACCESS_FLAG that has the external bit
     * with one where that bit is cleared and the token bit is set. Flags of -1 or 0 are copied
     * unchanged. Example: ff = ACCESS_EXTERNAL_OBJECT | A, for any other bits A, becomes
     * ACCESS_TOKEN | A and counts as one change. A null src or dst copies nothing and reports no
     * change.
     */
    protected boolean purgeExternalFlag(Payload src, Payload dst) {
        int changes = 0;
        if (src != null && dst != null)
        for(PayloadPart pp : src.getParts()) {
            assert pp != null;
            if (pp.getType() == PayloadTypes.KEY_ACCESS_FLAG) {
                int ff = pp.getInt();
                if (ff != -1 && ff != 0) {
                    boolean externalFlag = ( ff & PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT ) != 0;
                    if (externalFlag) {
                        int gg = ff & ~PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT;
                        gg |= PrimusKeyAttributes.ACCESS_TOKEN;
                        dst.add(new PayloadPart(PayloadTypes.KEY_ACCESS_FLAG,gg));
                        changes++;
                        continue;
                    }
                }
            } 
            dst.add(pp);
        }
        return changes>0;
    }
}
