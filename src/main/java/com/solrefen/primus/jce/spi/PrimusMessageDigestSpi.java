package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusCommunicationException;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusTimeoutException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.SessionCleanup;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.OperationsState;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SpiOperationsState;
import com.solrefen.primus.jce.spi2.DigestAlgorithms;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.io.Closeable;
import java.security.MessageDigestSpi;

/**
 * Message digest engine whose hashing runs on the Primus server. The server operation starts at
 * the first update or digest after creation, reset or a finished digest.
 */
public class PrimusMessageDigestSpi extends MessageDigestSpi implements Closeable {

	/**
	 * For statistics
	 */
	private static final Statistics stats = Statistics.get(PrimusMessageDigestSpi.class);
	private static final boolean shakeRequiresSizeArgumentDefault = true;
    /**
     * Read once at class load and defaults to true. It makes a SHAKE digest without a requested
     * size send the size implied by its name.
     */
    private static final boolean shakeRequiresSizeArgument = PrimusJceConfiguration.getBooleanProperty("shakeRequiresSizeArgument", shakeRequiresSizeArgumentDefault); 

    
	/**
	 * Hold communication broker
	 */
	private final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
	
	/**
	 * Algorithm name
	 */
	private final String algorithm;

	/**
	 * True until the digest operation has been initialized; set again at
	 * finish and at reset.
	 */
	private boolean reset = true;
	
	private volatile SessionObject sessionObject = SpiHelper.newsessionObject();
	private void donewsession() {
		this.sessionObject = SpiHelper.newsessionObject();
	}
	
	/**
	 * True to suppress any exceptions until init called.  Stored at object
	 * creation time.
	 * 
	 * See comment on {@link SpiHelper#shouldPostponeExceptions() }.
	 */
	private final boolean shouldPostponeExceptions =  SpiHelper.shouldPostponeExceptions();

	/**
	 * If set by init, any subsequent update() or digest() throws this.
	 * Cleared at the start of init.
	 */
	private PrimusProviderException badStateException = null;
	
	private final OperationsState operationsState = new SpiOperationsState(broker);

	/**
	 * Holds the init request, used as annotation on following requests
	 * of the same operation, or null.
	 */
	private volatile Request continuationOf = null;
	
	/**
	 * Session cleanup registered for this object, or null if not enabled.
	 */
	private SessionCleanup sessionCleanup = PrimusSignatureSpi.checkCryptoPrimitiveInitializationOnFinalize ? new SessionCleanup(this) : null;
	
	
	/**
	 * Inititalizes/instantiates the object
	 */
	public PrimusMessageDigestSpi() {
		// The algorithm is not passed in here; it comes from SpiHelper under the "MessageDigest"
		// service type.
		this(SpiHelper.getLastAlgorithm("MessageDigest"));
	}
	
	/**
	 * Inititalizes/instantiates the object
	 * 
	 * @param algorithm subclass hard-coded algorithm
	 */
	protected PrimusMessageDigestSpi(String algorithm) { 
		stats.event("PrimusMessageDigestSpi");
		this.algorithm = algorithm;
	}

	/**
	 * {@inheritDoc}
     * 
     * <p>Any digest operation still in progress is finished first, if
     * configured so; the next update starts a new operation.
	 */
	@Override
	protected void engineReset() {
		stats.event("engineResetDigest");
		// May finish a digest still in progress, and may throw from that cleanup.
		checkForReinit();
		this.badStateException = null;
		this.operationsState.outOperation();
        this.reset = true;
	}

	  /**
	   * If reset true:
	   * 
	   * <ul>
     * <li>Set {@code badStateException} to {@code null}
     * <li>Generate a new session if {@code SpiHelper.doNewSessionOnInit}.
     * <li>Sends the digest init request for the algorithm to the Primus
     * Security System.
     * <li>Clear {@code reset}
     * </ul>
     * 
     * <p>If the request fails, the exception is remembered in
	 * {@code badStateException}, and thrown unless {@code shouldPostponeExceptions}.
	 * 
	 * @throws PrimusProviderException on server error
	 * @throws PrimusTimeoutException on server error
	 */
	private void initIfReset() {
		// reset is cleared only after a successful init request. After a failure, the next update
		// or digest sends the init request again; a postponed exception is thrown right after by
		// the caller's state check.
		if (this.reset) {
			this.badStateException = null;
			if (SpiHelper.doNewSessionOnInit) {
				this.donewsession();
			}
			try {
				this.operationsState.inOperation();
				int alg = DigestAlgorithms.getConstant( this.algorithm );
				Payload payload = new Payload();
				payload.add( new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, alg) );
				Request req = new Request(this.sessionObject.intValue(),JceCommands.DIGEST_INIT,payload);
				req.setAnnotation(null);
				req.setAnnotation(this.operationsState);
				Response r = this.broker.getResponseForRequest(req,null);
				SpiHelper.checkStatus(r);
				this.continuationOf = req;
				this.reset = false;
			}
			catch (PrimusProviderException e) {
				this.badStateException = e;
				this.operationsState.outOperation();
				if (this.shouldPostponeExceptions == false)
					throw e;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void engineUpdate(byte input) {
		engineUpdate(new byte[] {input},0,1);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws PrimusProviderException on server error
	 * @throws PrimusTimeoutException on server error
	 * @throws PrimusCommunicationException on communication error
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		stats.event("engineUpdateDigest");
		stats.count("engineUpdateDigestBytes", len);
		// Starts the server operation if needed; a failure stored there is thrown just below.
		initIfReset();
		PrimusProviderException bse = this.badStateException;
		if (bse != null) {
		    if (bse instanceof PrimusTimeoutException)
		        throw new PrimusTimeoutException(bse);
		    else if (bse instanceof PrimusCommunicationException)
		        throw new PrimusCommunicationException(bse);
		    else
		        throw new PrimusProviderException(bse);
		}
		try {
			int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
			
			//-- deal with small, or less, chunk
			boolean small = len <= smallSaneChunkSize;
			int saneChunkSize = smallSaneChunkSize;
			
			//-- only call getTransport for larger blocks
			if (small == false) {
				// Larger inputs go out in chunks of this size, e.g. 2500 bytes at a chunk size of
				// 1000 make three requests.
				saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(this.broker.getTransport());
				small = len <= saneChunkSize;
			}
			
			if (small) {
				// len 0 also lands here and sends one empty update request.
				updateChunk(input,offset,len);
				return;
			}
			
			//-- deal with larger
			while (len > 0) {
				int n = Math.min(len, saneChunkSize);
				updateChunk(input,offset,n);
				offset += n;
				len -= n;
			}
		}
		catch (PrimusProviderException e) {
			this.badStateException = e;
			this.operationsState.outOperation();
			if (this.shouldPostponeExceptions == false)
				throw e;
		}
	}
	
	private void updateChunk(byte[] b, int off, int len) {
		Payload payload;
		
		payload = new Payload(new PayloadPart(PayloadTypes.DIGEST_DATA, b, off, len));
				
		Request req = new Request(this.sessionObject.intValue(),JceCommands.DIGEST_UPDATE,payload);
		req.setAnnotation(this.continuationOf);
		Response r = this.broker.getResponseForRequest(req,this.sessionObject);
		SpiHelper.checkStatus(r);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>Obtain whatever has been updated since this was last called.
	 * 
	 * <p>The digest goes back to the reset state, even if an exception is thrown.
	 * 
	 * @throws PrimusProviderException on server error
	 * @throws PrimusTimeoutException on server error.  Unlikely, as server should
	 * return error on connection timeout. 
	 * @throws PrimusCommunicationException on server error.  
	 */
	@Override
	protected byte[] engineDigest() {
		stats.event("engineDigest");
		initIfReset();
		try {
			PrimusProviderException bse = this.badStateException;
			if (bse != null) {
                if (bse instanceof PrimusTimeoutException)
                    throw new PrimusTimeoutException(bse);
                else if (bse instanceof PrimusCommunicationException)
                    throw new PrimusCommunicationException(bse);
                else
                    throw new PrimusProviderException(bse);
			}
			try {
			Payload payload = new Payload();
	        // Taken and cleared, so a requested size applies to this digest only.
	        Integer siz = outputSizeBits.getAndSet(null);
	        String shakeBeginning = "SHAKE";
            // E.g. "SHAKE256" with no requested size gives 256 bits. The name must end in digits
            // after "SHAKE", or Integer.valueOf throws NumberFormatException.
            if (shakeRequiresSizeArgument && siz == null && Algorithm.startsEquivalent(this.algorithm, shakeBeginning)) {
                // default to size implied by SHAKEnnn
                siz = Integer.valueOf(this.algorithm.substring(shakeBeginning.length()));
            }
            if (siz != null) {
                // Bits are turned into bytes, so 256 gives 32; a remainder is dropped, so 100
                // gives 12.
                int byteSize = siz.intValue() / 8;
                payload.add(new PayloadPart(PayloadTypes.HASH_SIZE, byteSize));
            }

			Request req = new Request(this.sessionObject.intValue(),JceCommands.DIGEST_FINAL,payload);
			req.setAnnotation(this.continuationOf);
			Response r = this.broker.getResponseForRequest(req,this.sessionObject);
			SpiHelper.checkStatus(r);
			// The hash is found by part type, not by position.
			byte[] d = r.getPayload().findData(PayloadTypes.HASH_DATA);
			if (d == null) {
				throw new ResponseException("expected data not found");
			}
			return d;
			}
			catch (PrimusProviderException e) {
				this.badStateException = e;
				this.operationsState.outOperation();
				throw e;
			}
		}
		finally {
			// Back in the reset state even on failure, so the next update starts a new server
			// operation.
			this.reset = true;
			this.badStateException = null;
			this.operationsState.outOperation();
		}
	}

	/**
	 * @return the size of the digest, which is the number that will
	 * be returned by calling {@code engineDigest}
	 * 
	 * <p>This is expensive; it results in the engineDigest operation
	 * on a new instance.
	 */
	@Override
	protected int engineGetDigestLength() {
        // Costs a server round trip: a throwaway instance digests empty input. It uses any size
        // set in outputSizeBits on this thread and keeps it for the next digest.
        Integer siz = outputSizeBits.get();
        try (PrimusMessageDigestSpi md =  new PrimusMessageDigestSpi(this.algorithm)) {
            return md.engineDigest().length;
        } finally {
            outputSizeBits.set(siz);
        }
	}

    private void checkForReinit() {
        checkForReinit(false);
    }

    /**
     * Finish any operation still in progress.
     */
    private void checkForReinit(boolean overridesuppress) {
        RuntimeException tothrow = null;
        // reset false means a server operation is in progress.
        if (PrimusSignatureSpi.checkCryptoPrimitiveForReinit && this.reset == false) {
            try {
                stats.event("PrimusMessageDigestSpi-reinit-cleanup");
                this.engineDigest();
            } catch (RuntimeException e) {
                stats.event("PrimusMessageDigestSpi-reinit-cleanup-problem");
                tothrow = PrimusSignatureSpi.suppressExceptionsWithCheckForReinit || overridesuppress ? null : e;
            }
        }
        if (tothrow != null) {
            throw tothrow;
        }
    }

    /**
     * Put object cleanly in the finished state.
     */
    @Override
    public void close() {
        // Never throws a cleanup failure, since suppression is forced.
        this.checkForReinit(true);
    }

	/**
	 * Requested output size in bits for the next digest; consumed by engineDigest.
	 */
	public static final com.solrefen.primus.jce.conf.ThreadLocal<Integer> outputSizeBits = new com.solrefen.primus.jce.conf.ThreadLocal<>();

}
