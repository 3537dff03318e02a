/*
 * Adds approval-token authorization to outgoing request payloads and sends key block and unblock
 * requests. addEkaAuthPayload checks that all authorization tokens share one approval token,
 * appends it once with a signature count, then appends each signer's signature and public key or
 * certificate. Afterwards it compares any sign or modify payload inside the token with the
 * caller's update data. blockKey serializes the key reference, attaches authorization when some is
 * found for the key, sends the command, and then replaces the key's reference with one derived
 * from the response.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusApprovalToken;
import com.solrefen.primus.jce.PrimusAuthorization;
import com.solrefen.primus.jce.PrimusAuthorizationException;
import com.solrefen.primus.jce.PrimusAuthorizationToken;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.nio.ByteBuffer;
import java.security.Key;
import java.util.Arrays;

/**
 * <p>
 * The Eka class bundles the JCE methods that implement enhanced key approval functionality.
 * <p>
 * The following are listed inside of this file:
 * <ul>
 * <li>blockKey
 * <li>unblockKey
 * <li>addEkaAuthPayload
 * </ul>
 */
public class Eka {

    /**
     * These flags are read once, when the class loads, so later changes to the configuration have
     * no effect on them.
     */
    public static final boolean hasEkaSupport           = PrimusJceConfiguration.getBooleanProperty("hasEkaSupport",           true);
    public static final boolean hasImportWithEkaSupport = PrimusJceConfiguration.getBooleanProperty("hasImportWithEkaSupport", true);
    public static final boolean hasUnwrapWithEkaSupport = PrimusJceConfiguration.getBooleanProperty("hasUnwrapWithEkaSupport", true);

    /**
     * Defaults to false, so the structural check of each approval token is normally skipped.
     */
    private static final boolean checkApprovalToken     = PrimusJceConfiguration.getBooleanProperty("checkApprovalToken",      false);
    private static final boolean initEkaWarnLogger      = PrimusJceConfiguration.getBooleanProperty("initEkaWarnLogger",       false);

    /**
     * Does nothing if payload or authorization is null. Any RuntimeException from parsing the
     * tokens is rethrown wrapped in PrimusAuthorizationException.
     */
    public static void addEkaAuthPayload(Payload payload,
                                         final PrimusAuthorization authorization,
                                         final byte[] updateData,
                                         final int operation, final String keyName) {
        if (payload == null || authorization == null)
            return;
        byte[] ekaPayload = null;
        try {
            PrimusAuthorizationToken[] tokens = authorization.getTokens();
// keep only first approval-token
            byte[] seenToken = null;
            // Reads three parts from each token's buffer in a fixed order: the approval token, the
            // DER signature, and then a public key or certificate. A different order fails the
            // type checks.
            for (int i = 0; i < tokens.length; ++i) {
                PrimusAuthorizationToken token = tokens[i];
                if (token == null)
                    throw new PrimusAuthorizationException("null token encountered");
                byte[] t = token.getEncoding();
                t = Access.cutlengthheader(t);
                ByteBuffer b = ByteBuffer.wrap(t);
                SerializationBase.setByteOrder0(b);
                PayloadPart approvalToken = PayloadPart.deserializeFrom(b);
                Access.checkPayloadType(approvalToken, PayloadTypes.APPROVAL_TOKEN, "expected approval token type");
                byte[] approvalTokenData = approvalToken.getData();
                if (checkApprovalToken)
                    checkApprovalToken(approvalTokenData);
                // With two tokens carrying the same approval token, the parts are added as
                // APPROVAL_TOKEN, SIGNATURE_COUNT 2, signature 1, key 1, signature 2, key 2.
                if (seenToken == null) {
                    seenToken = approvalTokenData;
                    payload.add(new PayloadPart(PayloadTypes.APPROVAL_TOKEN, seenToken));
                    payload.add(new PayloadPart(PayloadTypes.SIGNATURE_COUNT, tokens.length));
                } else if (Credentials.diffs(approvalTokenData, seenToken) != 0)
                    throw new PrimusAuthorizationException("authorization token contains different approval tokens");
                PayloadPart sig = PayloadPart.deserializeFrom(b);
                Access.checkPayloadType(sig, PayloadTypes.DER_SIGNATURE, "expected signature type");
                    PayloadPart pub = PayloadPart.deserializeFrom(b);
                Access.checkPayloadType(pub,
                        new int[] {PayloadTypes.PUBLIC_KEY_ENCODED, PayloadTypes.CERTIFICATEDATA_BYTES}, "expected encoded public key or encoded certificate type");
                    payload.add(new PayloadPart(PayloadTypes.DER_SIGNATURE, sig.getData()));
                    payload.add(new PayloadPart(pub.getType(), pub.getData()));
                }
            // With no tokens, a token is built locally instead. It carries the update data only
            // for sign or modify, has a count of 0, and leaves seenToken null, so the payload
            // lookup below is skipped.
            if (tokens.length == 0) {
                byte[] p = (operation==PrimusApprovalToken.OPERATION_SIGN || operation==PrimusApprovalToken.OPERATION_MODIFY) ? updateData : null;
                PrimusApprovalToken emptyApprovalToken = new PrimusApprovalToken(operation, p, keyName, null, null);
                payload.add(new PayloadPart(PayloadTypes.APPROVAL_TOKEN, emptyApprovalToken.getEncoding()));
                payload.add(new PayloadPart(PayloadTypes.SIGNATURE_COUNT, tokens.length));
            }
            // Parses the approval token again as a Payload and takes the sign payload, or failing
            // that the modify payload, for the match check at the end.
            if (seenToken != null) {
                try {
                    final ByteBuffer b = ByteBuffer.wrap(Access.cutlengthheader(seenToken));
                    SerializationBase.setByteOrder0(b);
                    final Payload p = Payload.deserializeFrom(b);
                    ekaPayload = p.findData(PayloadTypes.EKA_SIGN_PAYLOAD);
                    if (ekaPayload == null)
                        ekaPayload = p.findData(PayloadTypes.EKA_MODIFY_PAYLOAD);
                } catch (RuntimeException e) {
                    // this is 'soft fail'
                    Loggers.WARN_LOG.log(Levels.notice, "while checking eka sign payload in approval token:", e);
                }
            }
        } catch (RuntimeException e) {
            throw new PrimusAuthorizationException(e);
        }
        // The check runs only when a payload was found and the update data is non-empty. For
        // example, blockKey passes null, so the check never runs there.
        if (!Access.suppressEkaPayloadCheck && ekaPayload != null && updateData != null && updateData.length != 0)
            if (!Arrays.equals(ekaPayload, updateData))
                throw new PrimusAuthorizationException("eka payload doesn't match approval token's");
    }

    /**
     * Expects parts 0 to 3 to be operation, key label, timestamp and signature, plus a sign
     * payload at part 4 for a sign operation. The timestamp data is itself a payload of a sign
     * payload, seconds since epoch and a label, and the two sign payloads must be equal.
     */
    private static void checkApprovalToken(byte[] approvalToken) {
        try {
            final ByteBuffer bb = ByteBuffer.wrap(Access.cutlengthheader(approvalToken));
            SerializationBase.setByteOrder0(bb);
            final Payload pp = Payload.deserializeFrom(bb);
            PayloadPart operation = pp.getPart(0);
            Access.checkPayloadType(operation, PayloadTypes.EKA_OPERATION);
            PayloadPart keyName = pp.getPart(1);
            Access.checkPayloadType(keyName, PayloadTypes.LABEL_UTF8STRING);
            PayloadPart ts = pp.getPart(2);
            Access.checkPayloadType(ts, PayloadTypes.EKA_TIME_STAMP);
            PayloadPart tss = pp.getPart(3);
            Access.checkPayloadType(tss, PayloadTypes.DER_SIGNATURE);
            PayloadPart ep = null;
            if (operation.getInt() == PrimusApprovalToken.OPERATION_SIGN) {
                ep = pp.getPart(4);
                Access.checkPayloadType(ep, PayloadTypes.EKA_SIGN_PAYLOAD);
            }
            final ByteBuffer bb2 = ByteBuffer.wrap(Access.cutlengthheader(ts.getData()));
            SerializationBase.setByteOrder0(bb2);
            final Payload pp2 = Payload.deserializeFrom(bb2);
            PayloadPart sp = pp2.getPart(0);
            Access.checkPayloadType(sp, PayloadTypes.EKA_SIGN_PAYLOAD);
            PayloadPart te = pp2.getPart(1);
            Access.checkPayloadType(te, PayloadTypes.TIME_SECONDS_SINCE_EPOCH);
            PayloadPart ik = pp2.getPart(2);
            Access.checkPayloadType(ik, PayloadTypes.LABEL_UTF8STRING);
            if (ep != null)
                if (!Arrays.equals(ep.getData(), sp.getData()))
                    throw new PrimusAuthorizationException("sign payloads don't match");

        } catch (RuntimeException e) {
            // this is 'soft fail'
            if (initEkaWarnLogger)
                Loggers.WARN_LOG.setOutputStream(System.out);
            // Any RuntimeException is only logged, and if initEkaWarnLogger is set the warn log's
            // output is first pointed at System.out.
            Loggers.WARN_LOG.log(Levels.notice,"while checking approval token:", e);
        }
    }

    public static void blockKey(Key key) {
        blockKey(key, true);
    }

    public static void unblockKey(Key key) {
        blockKey(key, false);
    }

    /**
     * Returns at once when hasEkaSupport is false, and throws IllegalArgumentException for a key
     * that isn't a Primus key.
     */
    private static void blockKey(Key key, boolean block) {
        if (!hasEkaSupport)
            return;
        if (!KeyObject.isPrimusKey(key))
            throw new IllegalArgumentException("not a primus key");
        final KeyObject ko = (KeyObject) key;
        final KeyReference kr = ko.getKeyReference();
        final int cmd = block ? JceCommands.BLOCK_EKA_KEY: JceCommands.UNBLOCK_EKA_KEY;
        final Payload payload = new Payload();
        // The key reference goes into the payload first, and any authorization parts are appended
        // after it.
        KeyReferenceSerialization.serialize(kr, payload);
        final PrimusAuthorization authorization = PrimusSignatureSpi.findOrConsumeAuthorization(key);
        if (authorization != null) {
            // External keys are named in the approval token by their UUID, and other keys by their
            // name.
            String n = ko.getName();
            if (ko.isExternal())
                n = ko.getUuid();
            final int operation = block ? PrimusApprovalToken.OPERATION_BLOCK : PrimusApprovalToken.OPERATION_UNBLOCK;
            addEkaAuthPayload(payload, authorization, null, operation, n);
        }
        // Each request gets a new session object id from SpiHelper.
        final Request req = new Request(SpiHelper.newsessionObject().intValue(), cmd, payload);
        final Response r = RequestBroker.getBroker(SharedTransport.getSharedTransport()).getResponseForRequest(req);
        SpiHelper.checkStatus(r, new Object[] {new AnnotationsFormatter("for key", key)});
        // Runs only after checkStatus returns, and it changes the reference of the key object the
        // caller passed in.
        ko.setKeyReference(ExternalKeyReferenceFactory.from(r, kr));
    }

}
