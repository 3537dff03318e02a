/*
 * Once cutKeyData is switched on, removes EXTERNAL_KEY parts from responses; requests pass through
 * unchanged. Each response is copied and filtered, and the copy is returned only when a part was
 * actually dropped. With the switch off, every response comes back as the same object.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Response;

class ExternalKeysIssues extends BrokerStack {
    /**
     * Starts off; the builder switches it on right after construction, before placing the layer in
     * the chain.
     */
    private boolean cutKeyData = false;
    
    ExternalKeysIssues(BrokerStack next) {
        super(next);
    }
    
    void cutKeyData() {
        cutKeyData(true);
    }
    
    void cutKeyData(boolean cutKeyData) {
        this.cutKeyData = cutKeyData;
    }

    @Override
    public Response serviceSimple(Response response) {
        if (response != null)
            return filter(response);
        return response;
    }
    

    protected Response filter(Response response) {
        assert response != null;
        Response response2 = new Response(response);
        boolean changed = 
            filter(response.getPayload(), 
                              response2.getPayload());
        return changed ? response2 : response;
    }
    
    protected boolean filter(Payload src, Payload dst) {
        // Read once, so a whole response is filtered under one setting.
        boolean cutKeyData = this.cutKeyData;
        int changes = 0;
        if (src != null && dst != null)
        for(PayloadPart pp : src.getParts()) {
            assert pp != null;
            if (cutKeyData) {
                if (pp.getType() == PayloadTypes.EXTERNAL_KEY) {
                    changes++;
                    continue;
                }
            } 
            dst.add(pp);
        }
        return changes>0;
    }
}
