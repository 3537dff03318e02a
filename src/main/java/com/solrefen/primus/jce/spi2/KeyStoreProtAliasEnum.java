package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SpiOperationsState;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives alias listing and alias lookups against the HSM. Listing calls assert that the caller
 * holds getSessionLock(), and each failure is remembered so the next call can chain it and the
 * next init can send an abort.
 */
class KeyStoreProtAliasEnum {

    /**
     * When set, SESSION_NOT_FOUND from aliasesNext3x ends the listing with null instead of
     * throwing.
     */
    private final boolean handleSessionNotFoundWithNewAliasesNext = PrimusJceConfiguration.getBooleanProperty(
            "handleSessionNotFoundWithNewAliasesNext", false);
    /**
     * When set, ALIASES_NO_MORE_ENTRIES from aliasesNext3x ends the listing with null instead of
     * throwing.
     */
    private final boolean handleAliasesNoMoreEntriesWithNewAliasesNext = PrimusJceConfiguration.getBooleanProperty(
            "handleAliasesNoMoreEntriesWithNewAliasesNext", false);
    /**
     * When set, aliasesInit first sends an abort if the previous listing call threw.
     */
    private final boolean onExceptionSendAbortBeforeNextAliasesInit = PrimusJceConfiguration.getBooleanProperty(
            "onExceptionSendAbortBeforeNextAliasesInit", false);
    /**
     * Static, so it is read once for all instances; defaults to true.
     */
    private static final boolean renewSessionOnAliasesInit = PrimusJceConfiguration.getBooleanProperty(
            "renewSessionOnAliasesInit", true);
    private final RequestBroker broker;

    // session used for the alias listing; renewed on aliasesInit if renewSessionOnAliasesInit
    private int session = HsmTransactionNumber.INSTANCE.next();
    
    /**
     * sessionLock was built from the first number, and renewing here does not change what it was
     * given.
     */
    private void newsession() {
        // session: switch to a fresh transaction number
        session = HsmTransactionNumber.INSTANCE.next();
    }
    /**
     * Field initializers run in textual order, so session must stay declared above this line or
     * the lock would be built with 0.
     */
    private final Object sessionLock = new SessionObject(session);
    
    private final SpiOperationsState operationsState;
    
    // the init request that the following listing requests continue
    private volatile Request continuationOf = null;

    /**
     * Set by every failing listing call and cleared by the next aliasesInit.
     */
    private final AtomicBoolean potentiallyNeedsAbort = new AtomicBoolean(false);
    /**
     * Each call takes the previous failure and adds it as suppressed to its own, so repeated
     * failures keep their history.
     */
    private final AtomicReference<Exception> lastException = new AtomicReference<>(null);
    
    // for the session needed for getting alias informations
    private final int session2 = HsmTransactionNumber.INSTANCE.next();
    
    private final KeyNameEncoding keyNameEncoding = new KeyNameEncoding(); 
    
    public KeyStoreProtAliasEnum(RequestBroker broker) {
        this.broker = broker;
        this.operationsState = new SpiOperationsState(broker);
    }

    public Object getSessionLock() {
        return this.sessionLock;
    }

    /**
     * Request to be sent to the HSM:
     * Initialization request for an alias listing.
     *
     * Response from the HSM:
     * Status message, which is checked; on failure an exception is thrown.
     */
    public void aliasesInit() {
        assert(Thread.holdsLock(this.sessionLock));
        
        // The flag is cleared even when no abort is sent.
        boolean pna = potentiallyNeedsAbort.getAndSet(false);
        
        // The abort goes out before the session is renewed, so it targets the listing that failed;
        // its own failure is ignored so the init still runs.
        if (pna && onExceptionSendAbortBeforeNextAliasesInit) {            
            try {
                aliasesAbort();
            } catch(RuntimeException e) {
                // do nothing
            }
        }
        
        if (KeyStoreProtAliasEnum.renewSessionOnAliasesInit) 
            // session: use the new session if possible
            newsession();
        
        // Taken before the request so that a new failure carries the previous one.
        Exception l = lastException.getAndSet(null);
        
        // On success the operation stays open for the listing; outOperation runs on failure, on
        // end of list, or after the last batch.
        operationsState.inOperation();
        try {
            Request req = new Request(session, JceCommands.KEY_STORE_ALIASES_INIT);
            req.setAnnotation(this.operationsState);
            
            Response r = broker.getResponseForRequest(req);
            assert(r.getHsmTransactionId() == session);

            SpiHelper.checkStatus(r);
            
            // Later listing requests are annotated with this init request.
            this.continuationOf = req;
            return;
        } catch (RuntimeException e) {
            operationsState.outOperation();
            
            potentiallyNeedsAbort.set(true);
            AddSuppressed.addSuppressed(e, l);
            lastException.set(e);
            
            throw e;
        }
    }

    /**
     * Request to be sent to the HSM:
     * listing request, which is sent multiple times until the HSM indicates that no
     * list elements are left. Each reply holds one alias.
     *
     * Response from the HSM:
     * Status code; ALIASES_NO_MORE_ENTRIES marks the end of the list and yields null,
     * any other error status throws.
     */
    public KeyStoreAliasInfo aliasesNext() {
        assert(Thread.holdsLock(this.sessionLock));
    
        Exception l = lastException.getAndSet(null);

        try {
            // Thrown inside the try, so a cancellation also marks the listing as needing an abort.
            if (operationsState.isOperationCanceled())
                throw new CancellationException();

            Request req = new Request(session, JceCommands.KEY_STORE_ALIASES_NEXT);
            req.setAnnotation(this.continuationOf);
            req.setAnnotation(operationsState);
            Response r = broker.getResponseForRequest(req);
            assert(r.getHsmTransactionId() == session);
            
            int status = r.getStatus();
            // End of list closes the operation and is not recorded as a failure.
            if (status == StatusIds.ALIASES_NO_MORE_ENTRIES) {
                // no more entries, because HSM was not able to get the next entry as there were no more entries left to be returned
                // a status code with a special meaning. Usually it is not an error.
                operationsState.outOperation();
                return null;
            }
            
            SpiHelper.checkStatus(status);
            
            // Yields null also when the reply has no label part, because no fallback alias is
            // passed.
            return getAliasInfo(r.getPayload());
        } catch (RuntimeException e) {
            operationsState.outOperation();
            
            potentiallyNeedsAbort.set(true);
            AddSuppressed.addSuppressed(e, l);
            lastException.set(e);
            
            throw e;
        }
    }
    
    /**
     * Same as aliasesNext, but wraps the alias in a one-element list; null at end of list.
     */
    public List<KeyStoreAliasInfo> aliasesNext2() {
        KeyStoreAliasInfo i = aliasesNext();
        if (i == null)
            return null;
        List<KeyStoreAliasInfo> list = new ArrayList<>();
        list.add(i);
        return list;
    }
   
    public List<KeyStoreAliasInfo> aliasesNext3() {
        return aliasesNext3x(null);
    }
    
    /**
     * Batch listing. thisWillBeTheLastOne is an optional out-parameter; null or a zero-length
     * array is ignored.
     */
    public List<KeyStoreAliasInfo> aliasesNext3x(boolean[] thisWillBeTheLastOne) {
        assert(Thread.holdsLock(this.sessionLock));
    
        Exception l = lastException.getAndSet(null);

        try {
            if (operationsState.isOperationCanceled())
                throw new CancellationException();

            Request req = new Request(session, JceCommands.CONTINUE_KEY_LISTING_NEW);
            req.setAnnotation(this.continuationOf);
            req.setAnnotation(this.operationsState);
            Response r = broker.getResponseForRequest(req);
            assert(r.getHsmTransactionId() == session);
            
            int status = r.getStatus();
            // Without the matching flag, these statuses fall through and checkStatus throws.
            if ((handleAliasesNoMoreEntriesWithNewAliasesNext && status == StatusIds.ALIASES_NO_MORE_ENTRIES) || (handleSessionNotFoundWithNewAliasesNext && status == StatusIds.SESSION_NOT_FOUND)) {
                operationsState.outOperation();
                return null;
            }
            
            SpiHelper.checkStatus(status);
            
            Payload payload = r.getPayload();
            List<KeyStoreAliasInfo> info = getAliasInfo(payload, null);
    
            // the last payload part indicates if there is a next call or if this was the
            // last one.
            boolean lastOne = false;
            // A trailing BOOL part that is nonzero marks the last batch. If it is missing or of
            // another type, lastOne stays false and the operation stays open.
            int n = payload.getNumberOfParts();
            if (n >= 1) {
                PayloadPart pp = payload.getPart(n-1);
                if (pp.getType() == PayloadTypes.BOOL)
                    lastOne = pp.getInt() != 0;
            }
            
            if (thisWillBeTheLastOne != null && thisWillBeTheLastOne.length >= 1)
                thisWillBeTheLastOne[0] = lastOne;
    
            if (lastOne)
                operationsState.outOperation();
            
            return info;
        } catch (RuntimeException e) {
            operationsState.outOperation();
            
            potentiallyNeedsAbort.set(true);
            AddSuppressed.addSuppressed(e, l);
            lastException.set(e);
            
            throw e;
        }
    }

    /**
     * Sends on the current session and asserts no lock; a failure status throws.
     */
    public void aliasesAbort() {
        Request req = new Request(session, JceCommands.ABORT_OPERATION);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
    }

    /**
     * Returns the alias names (or key names, or label, or object identifier) of the key(s)
     * specified by <code>alias</code>.
     *
     * @param alias
     *            The alias string. Shall be a non-empty string as supported by the HSM.
     * @return The matching alias string(s). The list is 'null' if the <code>alias</code>
     *         is non-existing. If the list is non-null then it will be have a size that
     *         is >= 1.
     */
    public List<KeyStoreAliasInfo> getAliasInfo(String alias) {
        // An alias matched by PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent yields null without asking the HSM.
        if (PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent(alias))
            return null;

        return getAliasInfo(new PlainNamedKeyReference(alias));
    }
    
    /**
     * Returns the alias names (or key names, or label, or object identifier) of the key(s)
     * specified by <code>keyReference</code>.
     *
     * @param keyReference
     *            The alias description.
     * @return The matching alias string(s). The list is 'null' if nothing matches.
     *         If the list is non-null then it will be have a size that is >= 1.
     */
    public List<KeyStoreAliasInfo> getAliasInfo(KeyReference keyReference) {
        // An empty result becomes null, so a non-null list always holds at least one entry.
        return zero2null(getAliasInfoUnfiltered(keyReference));
    }
    
    private List<KeyStoreAliasInfo> getAliasInfoUnfiltered(KeyReference keyReference) {
        if (keyReference instanceof ExternalKeyReference)
            return getAliasInfoExternal((ExternalKeyReference)keyReference);
        else
            return getAliasInfo(null, keyReference, true);
    }
    
    public List<KeyStoreAliasInfo> getAliasInfoExternal(ExternalKeyReference keyReference) {
        assert(keyReference != null);
        // With one external data, a single non-public lookup is made. Otherwise a public lookup
        // appends to the result of the non-public one.
        if (keyReference.getNumberOfExternalDatas() == 1)
            return getAliasInfo(null, keyReference, false);
        else {
            return getAliasInfo(getAliasInfo(null, keyReference, false), keyReference, true);
        }
    }

    /**
     * list may be null, in which case a new list is created; otherwise results are appended to it.
     */
    private List<KeyStoreAliasInfo> getAliasInfo(List<KeyStoreAliasInfo> list, KeyReference keyReference, boolean forPublic) {
        Payload payload = new Payload();
        KeyReferenceSerialization.serialize(keyReference, payload, true, forPublic, false);

        Request req = new Request(session2, JceCommands.KEY_INFORMATION, payload);
        Response r = broker.getResponseForRequest(req);

        assert(r.getHsmTransactionId() == session2);
        // An error status throws with the reference added to the message.
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));

        // a NamedReference's name serves as fallback alias when the payload carries no label
        final String alias = keyReference instanceof NamedReference ? ((NamedReference)keyReference).getName() : null;

        return getAliasInfo(list, r.getPayload(), alias);
    }
    
    /**
     * Returns all alias infos found in the payload
     *
     * @return a list of alias infos, or null if there is none.
     */
    private List<KeyStoreAliasInfo> getAliasInfo(Payload payload, String alias) {
        return zero2null(getAliasInfo(new ArrayList<KeyStoreAliasInfo>(), payload, alias)); 
    }

    /**
     * null and empty are both returned as null.
     */
    private static List<KeyStoreAliasInfo> zero2null(List<KeyStoreAliasInfo> list) {
        return list == null || list.size() == 0 ? null : list;
    }
    
    /**
     * Parses consecutive entries until one yields no info. Example: parts [LABEL a, TYPE, LABEL b,
     * TYPE] give entry a with nextOffset 2, then entry b with nextOffset 4 == n.
     */
    private List<KeyStoreAliasInfo> getAliasInfo(List<KeyStoreAliasInfo> list, Payload payload, String alias) {
        assert(payload != null);
        int n = payload.getNumberOfParts();

        if (list == null)
            list = new ArrayList<>();
        
        int offset = 0;
        while(offset < n) {
            int [] nextOffset = new int[]{-1};
            KeyStoreAliasInfo info = getAliasInfo(payload, offset, alias, nextOffset);
            
            if (info != null) {
                assert(list != null);
                list.add(info);
                assert(nextOffset[0] != -1);
                assert(nextOffset[0] >= offset);
                // Strict progress is what keeps the loop finite. It holds because a fresh entry
                // never breaks on its first part.
                assert(nextOffset[0] > offset);
                offset = nextOffset[0];
            } else {
                // A zero key count ending exactly at the last part is expected; stopping anywhere
                // earlier leaves unread parts.
                if (nextOffset[0] != payload.getNumberOfParts())
                    Loggers.WARN_LOG.log("excess data for getAliasInfo calls", payload, "@" + nextOffset[0]);
                break; // no info --> stop it
            }
        }
        
        assert(list != null);
        return list;
    }

    /**
     * Parses a single entry from part 0 and warns if parts remain after it.
     */
    private KeyStoreAliasInfo getAliasInfo(Payload payload) {
        int [] nextOffset = new int[]{-1};
        KeyStoreAliasInfo info = getAliasInfo(payload, 0, null, nextOffset);
        
        assert(payload != null);
        if (nextOffset[0] != payload.getNumberOfParts())
            Loggers.WARN_LOG.log("excess data for getAliasInfo call", payload, "@" + nextOffset[0]);

        return info;
    }

    /**
     * Returns the alias as found in the payload
     *
     * @return an alias info or null. The offset fromOffset must be >= 0. The offset
     *         nextOffset of the next element starts behind the last element that has
     *         been used; it is set whenever the array is given.
     */
    private KeyStoreAliasInfo getAliasInfo(Payload payload, int fromOffset, String expectedLabel, int [] nextOffset) {
        assert(payload != null);
        assert(fromOffset >= 0);
        
        // find the alias in the payload and return it: simple.
        int type = -1;
        int algorithm = -1;
        String alias = null;
        int time = -1;
        int mtime = -1;

        boolean over = false;
        int n = payload.getNumberOfParts();
        int i;
        for(i = fromOffset; i < n; ++i) {
            PayloadPart part = payload.getPart(i);
            assert(part != null);
            int partType = part.getType();
            
            if (partType == PayloadTypes.KEYCOUNT_INT32) {
                if (part.getInt() == 0) {
                    // Consumes the zero-count part so nextOffset points past it.
                    ++i;
                    over = true;
                    break; // this is the end --> stop it
                }
            } else if (partType == PayloadTypes.OBJECTTYPE_INT32) {
                if (type != -1)
                    break; // only one value per entry
                type = part.getInt(); 
            } else if (partType == PayloadTypes.OBJECTALGORITHMTYPE_INT32) {
                if (algorithm != -1)
                    break; // only one value per entry
                algorithm = part.getInt(); 
            } else if (partType == PayloadTypes.LABEL_UTF8STRING) {
                if (alias != null)
                    break; // only one alias per entry
                alias = keyNameEncoding.dec(part.getData());
            } else if (partType == PayloadTypes.CREATION_TIME) {
                if (time != -1)
                    break; // only one value per entry
                time = part.getInt();
            } else if (partType == PayloadTypes.MODIFICATION_TIME) {
                if (mtime != -1)
                    break; // only one value per entry
                mtime = part.getInt();
            }
        }
        
        if (nextOffset != null && nextOffset.length >= 1)
            nextOffset[0] = i;
        
        if (over)
            return null;

        // The label from the payload wins over the caller's fallback.
        alias = (alias == null ? expectedLabel : alias);

        // With no label and no fallback the entry is null, which stops the multi-entry loop.
        return alias == null ? null : new KeyStoreAliasInfo(alias, type, algorithm, time, mtime);
    }
}
