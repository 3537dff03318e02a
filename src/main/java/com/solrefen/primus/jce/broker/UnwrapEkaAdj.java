/*
 * Rewrites requests with the UNWRAP_KEY or EKA_UNWRAP command so that their key algorithm type
 * parts use the matching EKA type. The rewrite applies only when the same payload also has an
 * access blob part. Parts are appended one by one to the payload of a second Request built from
 * the original: changed key types get a new part and all other parts are shared. The second
 * request is returned only if at least one key type changed and at least one access blob was seen.
 * Otherwise, as for every other command, the original goes on unchanged.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi2.Access;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;

class UnwrapEkaAdj extends BrokerStack {

    UnwrapEkaAdj(BrokerStack next) { super(next); }

    @Override
    public Request serviceSimple(Request request) { return request == null ? request : adj(request); }

    protected Request adj(Request request) {
        assert request != null;

        // is this an unwrap request?
        final int cmd = request.getCommandId();
        if (cmd != JceCommands.UNWRAP_KEY && cmd != JceCommands.EKA_UNWRAP)
            return request;
        return adjKeyType(request);
    }

    protected Request adjKeyType(final Request request) {
        assert request != null;
        // Built before knowing whether anything changes; it is simply dropped when nothing does.
        final Request request2 = new Request(request);
        final boolean changed = adjKeyType(request.getPayload(), request2.getPayload());
        return changed ? request2 : request;
    }

    protected boolean adjKeyType(final Payload src, final Payload dst) {
        int keytypechanges = 0, blobdetections = 0;
        if (src != null && dst != null)
            for (PayloadPart pp : src.getParts()) {
                assert pp != null;
                final int type = pp.getType();
                // The access blob test applies only to parts that are not key-type parts.
                if (type == PayloadTypes.KEYALGORITHMTYPE_INT32) {
                    // Example: an RSA part becomes an RSAEKA part; any type not in the mapping
                    // comes back equal and keeps its original part.
                    final int keytype = pp.getInt(), newkeytype = adjKeyType(keytype);
                    if (newkeytype != keytype) {
                        // make a modified payload part
                        dst.add(new PayloadPart(type, newkeytype));
                        ++keytypechanges;
                        continue;
                    }
                }
                else if (Access.isAccessBlob(type)) {
                    ++blobdetections;
                }
                // otherwise just use the old payload part (sharing)
                dst.add(pp);
            }
        // Both are required: an RSA key-type part with no access blob part gives false, and the
        // original request is used.
        return blobdetections > 0 && keytypechanges > 0;
    }

    /**
     * Each listed type maps to its EKA counterpart; every other value is returned as is, so it
     * counts as no change.
     */
    protected int adjKeyType(final int keytype) {
        if (keytype == KeyAlgorithmTypes.RSA)
            return KeyAlgorithmTypes.RSAEKA;
        if (keytype == KeyAlgorithmTypes.DSA)
            return KeyAlgorithmTypes.DSAEKA;
        if (keytype == KeyAlgorithmTypes.EC)
            return KeyAlgorithmTypes.ECEKA;
        if (keytype == KeyAlgorithmTypes.EDDSA)
            return KeyAlgorithmTypes.EDDSAEKA;
        if (keytype == KeyAlgorithmTypes.ISS)
            return KeyAlgorithmTypes.ISSEKA;
        if (keytype == KeyAlgorithmTypes.ECCKD)
            return KeyAlgorithmTypes.ECCKDEKA;
        if (keytype == KeyAlgorithmTypes.BLS)
            return KeyAlgorithmTypes.BLSEKA;
        if (keytype == KeyAlgorithmTypes.EDDSACKDCARDANO)
            return KeyAlgorithmTypes.EDDSACKDCARDANOEKA;
        if (keytype == KeyAlgorithmTypes.EDDSACKDSLIP10)
            return KeyAlgorithmTypes.EDDSACKDSLIP10EKA;
        return keytype;
    }

    protected boolean isAccessBlob(final int keytype) {
        return Access.isAccessBlob(keytype);
    }

}
