/*
 * Assembles the default chain of broker layers from configuration properties and static flags.
 * Building starts at the terminal and wraps one layer at a time, so each layer added later sits
 * outside the earlier ones. Its request hook runs before theirs and its response hook after
 * theirs. The no-argument form ends in the shared BrokerStackEnd, for an adapter that calls the
 * broker itself; the broker form ends in a transit that makes the call. toString renders a built
 * chain for diagnostics.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.async.AsyncBroker;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

@SuppressWarnings("deprecation")
class BrokerStackBuilder {
    public static BrokerStack buildBrokerStack() {
        return buildBrokerStack(BrokerStack.END);
    }
    
    public static BrokerStack buildBrokerStack(RequestBroker broker) {
        return buildBrokerStack(BrokerStack.END(broker));
    }
    
    protected static BrokerStack buildBrokerStack(BrokerStack end) {
        BrokerStack bs;
        
        bs = end;
        
        // When enabled, ExternalKeysIssues is the innermost layer, so EXTERNAL_KEY parts are
        // removed before any other layer sees the response.
        boolean EXTERNAL_KEYS_DATA_CUT = PrimusJceConfiguration.getBooleanProperty("externalKeysDataCut", false);
        if (EXTERNAL_KEYS_DATA_CUT) {
            ExternalKeysIssues ekibs = new ExternalKeysIssues(bs);
            if (EXTERNAL_KEYS_DATA_CUT)
                ekibs.cutKeyData();
            bs = ekibs;
        }
        
        if (AsyncBroker.logCommandCallStack) {
            bs = new CoverageLogger(bs);
        }

        boolean SANE_SIZE = 
            PrimusJceConfiguration.getBooleanProperty("SaneSize.install",true);
        if (SANE_SIZE) {
            bs = new SaneSize(bs);
        }
        
        boolean EXTERNAL_KEY_DATA_CHECK = 
            PrimusJceConfiguration.getBooleanProperty(
                    "externalKeyDataCheck",true);
        // Enabled by default and wraps every layer added so far.
        if (EXTERNAL_KEY_DATA_CHECK) {
            bs = new ExternalKeyDataCheck(bs);
        }
        
        boolean EXTERNAL_EPHEMERAL_REPLACER = 
            PrimusJceConfiguration.getBooleanProperty("externalEphemeralReplacer",false);
        // Placed outside ExternalKeyDataCheck, so the FUNCTION_DISABLED status that the check
        // produces reaches ExtEphRep's retry on the way back up.
        if (EXTERNAL_EPHEMERAL_REPLACER) {
            bs = new ExtEphRep(bs);
        }

        if (FlagsAdj.adjustTokenFlagForExternalFlag) {
            bs = new FlagsAdj(bs);
        }
        
        boolean adjustKeyTypeForUnwrapAsEka = PrimusJceConfiguration.getBooleanProperty("adjustKeyTypeForUnwrapAsEka",true);
        if (adjustKeyTypeForUnwrapAsEka) {
            bs = new UnwrapEkaAdj(bs);
        }
        
        // The handler is constructed every time but installed only when it reports itself active.
        QueueFullHandler qfh = new QueueFullHandler(bs);
        if (qfh.active)
            bs = qfh;
        
        boolean haveRequestDump = PrimusJceConfiguration.getBooleanProperty("haveRequestDump",false);
        if (haveRequestDump)
            bs = new RequestDump(bs);
        
        // Only a positive limit installs a rate layer; the default of -1, or 0, installs none.
        // transactionLimitFair then chooses between the fair and plain variants.
        int transactionLimitPerSecond = PrimusJceConfiguration.getIntegerProperty("transactionLimitPerSecond",-1);
        boolean transactionLimitFair = PrimusJceConfiguration.getBooleanProperty("transactionLimitFair", false);
        if (transactionLimitPerSecond > 0) {
            if (transactionLimitFair)
                bs = new TransactionRateFair(bs);
            else
                bs = new TransactionRate(bs);
        }
        
        return bs;
    }
    
    public static String toString(BrokerStack bs) {
        if (bs == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        // Follows next() until null, listing the outermost layer first. Example: a SaneSize layer
        // over END prints "SaneSize -> broker", and over a transit it prints "SaneSize ->
        // transit".
        do {
            sb.append(bs.name());
            bs = bs.next();
            if (bs != null)
                sb.append(" -> ");
        } while (bs != null);
        return sb.toString();
    }
}
