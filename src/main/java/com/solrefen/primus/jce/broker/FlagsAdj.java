/*
 * When the adjustTokenFlagForExternalFlag setting from KeyReferenceSerialization is on, clears the
 * token bit from any key access flag in a request that also has the external bit set. Only a
 * changed request is replaced by a copy; responses pass through. In the default chain this layer
 * sits outside ExtEphRep, so ExtEphRep records, and may retry, the already adjusted request.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.spi0.JceCommands;

class FlagsAdj extends BrokerStack {
    static final boolean adjustTokenFlagForExternalFlag = KeyReferenceSerialization.adjustTokenFlagForExternalFlag;

    FlagsAdj(BrokerStack next) {
        super(next);
    }

    @Override
    public Request serviceSimple(Request request) {
        if (request != null)
            return adj(request);
        return request;
    }        

    protected Request adj(Request request) {
        if (adjustTokenFlagForExternalFlag) {            
            assert request != null;
            // GET_KEY_FLAG and SET_KEY_FLAG requests skip adjustment, the same exclusion that
            // ExternalKeyDataCheck applies.
            int cmd = request.getCommandId();
            if (cmd == JceCommands.GET_KEY_FLAG || cmd == JceCommands.SET_KEY_FLAG)
                return request;                        
            return adjTokenFlag(request);
        }
        return request;
    }
    
    protected Request adjTokenFlag(Request request) {
        assert request != null;
        Request request2 = new Request(request);
        boolean changed = 
            adjTokenFlag(request.getPayload(), 
                              request2.getPayload());
        return changed ? request2 : request;
    }
    
    /**
     * Example: ff = ACCESS_EXTERNAL_OBJECT | ACCESS_TOKEN | A becomes ACCESS_EXTERNAL_OBJECT | A.
     * A flag with only one of the two bits, or a flag of -1 or 0, is copied as is, and a null src
     * or dst reports no change.
     */
    protected boolean adjTokenFlag(Payload src, Payload dst) {
        int changes = 0;
        if (src != null && dst != null)
        for(PayloadPart pp : src.getParts()) {
            assert pp != null;
            if (pp.getType() == PayloadTypes.KEY_ACCESS_FLAG) {
                int ff = pp.getInt();
                if (ff != -1 && ff != 0) {
                    boolean externalFlag = ( ff & PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT ) != 0;
                    boolean tokenFlag = ( ff & PrimusKeyAttributes.ACCESS_TOKEN ) != 0;
                    if (externalFlag && tokenFlag && adjustTokenFlagForExternalFlag) {
                        int gg = ff & ~PrimusKeyAttributes.ACCESS_TOKEN;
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
