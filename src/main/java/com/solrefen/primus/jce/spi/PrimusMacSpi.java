package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusCommunicationException;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusTimeoutException;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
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
import com.solrefen.primus.jce.spi2.HmacAlgorithms;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.io.Closeable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

/**
 * MAC engine whose computation runs on the Primus server. Sign or verify mode is fixed when the
 * instance is created, and the server operation starts lazily on the first update or doFinal after
 * init or reset.
 */
public class PrimusMacSpi extends MacSpi implements Closeable {

	/**
	 * For statistics
	 */
	private static final Statistics stats = Statistics.get(PrimusMacSpi.class);
	
	/**
	 * Last IV used, by initialize.  If initializing without an IV, this value
	 * is cleared.  
	 */
	private static final com.solrefen.primus.jce.conf.ThreadLocal<byte[]> lastIv = new com.solrefen.primus.jce.conf.ThreadLocal<>();
	
	/**
	 * Return last IV.
	 * @return array containing IV.
	 */
	public static byte[] getLastIv() {
		return Credentials.clone( lastIv.get() );
	}
	
    /**
     * Stores value that is next value of isVerify.
     */
    public static final com.solrefen.primus.jce.conf.ThreadLocal<Boolean> nextIsVerify = new com.solrefen.primus.jce.conf.ThreadLocal<>();

    /**
     * Consume next is verify.
     * 
     * @return true if next to be in verify mode
     */
    private static boolean consumeNextIsVerify() {
        Boolean niv = nextIsVerify.get();
        // Reset to false so the flag applies only to the next instance created on this thread;
        // later instances default to sign mode.
        nextIsVerify.set(false);
        // An unset value means sign mode.
        return niv == null ? false : niv.booleanValue();
    }

    /**
     * Stores byte string to be verified.
     */
    public static final com.solrefen.primus.jce.conf.ThreadLocal<byte[]> verifyData = new com.solrefen.primus.jce.conf.ThreadLocal<>();
    
    /**
     * Consume verify data.
     * 
     * @return the byte string to be verified, or null.
     */
    private static byte[] consumeVerifyData() {
        byte[] vd = verifyData.get();
        // Cleared so a stored byte string is used by exactly one verify final and is not carried
        // into a later operation on this thread.
        verifyData.set(null);
        return vd;
    }

    /**
     * True if/when initalized in verify mode.  
     * 
     * Set from nextIsVerify thread local, cleared after being set here.  
     * 
     */
    private final boolean isVerify = consumeNextIsVerify();
	
	/**
	 * Hold communication broker
	 */
	private final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
	
	/**
	 * Algorithm name
	 */
	private final String algorithm;

	/**
	 * Key for current cipher operation
	 */
	private KeyObject key = null;
	
	/**
	 * IV, if any, passed at engineInit or returned by the init operation.
	 */
	private byte[] iv = null;
	
	// clone and return that passed in
	private static byte[] safeclone(byte[] in) {
		// Null passes through unchanged; otherwise later changes to the caller's array cannot
		// alter the stored IV.
		return (in == null) ? in : in.clone();
	}
	
	/**
	 * True if should do init() prior to use. This is initially true, 
	 * and set back to true at engineInit() and engineReset().
	 */
	private boolean newOp = true;
	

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
	 * If set by init(), any subsequent update(), doFinal(), or another init() 
	 * throws this.  Cleared at the start of init.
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
	public PrimusMacSpi() {
		// The algorithm is not passed in here; it comes from SpiHelper under the "Mac" service
		// type.
		this(SpiHelper.getLastAlgorithm("Mac"));
	}
	
	/**
	 * Inititalizes/instantiates the object
	 * 
	 * @param algorithm subclass hard-coded algorithm
	 */
	protected PrimusMacSpi(String algorithm) { 
		stats.event("PrimusMacSpi");
		this.algorithm = algorithm;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Stores the key to be used and, from {@code params}, any fixed
	 * Initialization Vector (IV), which is also made available from
	 * {@code getLastIv}.  The operation itself is started on the first
	 * update or doFinal.
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		stats.event("engineInitMac");
		// May finish an operation still in progress before state is replaced, and may throw from
		// that cleanup.
		checkForReinit();
		// Cleared before validation, so a rejected key leaves no key from an earlier init; a later
		// update then fails with "not initialized with key".
		this.key = null;
		this.iv = null;
		lastIv.set( null );
		if (key == null) {
			throw new InvalidKeyException("null key");
		}
		if (KeyObject.isPrimusKey(key) == false) {
			throw new InvalidKeyException("not a Primus key");
		}
		if (params != null) {
			if (params instanceof IvParameterSpec == false)
				throw new InvalidAlgorithmParameterException("not a IvParameterSpec");
		}
		this.key = (KeyObject) KeyObject.peel(key);
		// Without params no IV is sent and the last IV on this thread stays null.
		byte[] iv_ = safeclone(params==null ? null : ((IvParameterSpec)params).getIV());
		this.iv = iv_;
		lastIv.set( iv_ );
		
		this.badStateException = null;
		// No request is sent here; newOp makes the next update or doFinal send the init request.
		this.operationsState.outOperation();
		this.newOp = true;
	}

	/**
	 * {@inheritDoc}
     * 
     * <p>The next operation uses the same key and parameters as previously
     * passed to init().
     */
	@Override
	protected void engineReset() {
		stats.event("engineResetMac");
		checkForReinit();
		this.badStateException = null;
		this.operationsState.outOperation();
        this.newOp = true;
	}

	/**
	 * Initialize and prepare for update calls.
	 * 
	 * <ul>
	 * <li>If key has not yet been set, a PrimusProviderException is thrown.
	 * <li>Set {@code badStateException} to {@code null}
	 * <li>Generate a new session if {@code SpiHelper.doNewSessionOnInit}.
	 * <li>Sends the sign or verify init request with the key reference and
	 * any IV to the Primus Security System.
	 * </ul>
	 * 
	 * If the request fails, the exception is remembered in
	 * {@code badStateException}, and thrown unless {@code shouldPostponeExceptions}.
	 * 
	 * @throws PrimusProviderException if not yet initialized
	 * @throws PrimusProviderException on server error
	 * @throws PrimusTimeoutException on server error.  Unlikely, as server should
	 * return error on connection timeout. 
	 */
	private void init() {
		if (this.key == null) {
			throw new PrimusProviderException("not initialized with key");
		}
		this.badStateException = null;
		// Any earlier operation is marked finished before the new init request is sent.
		this.operationsState.outOperation();
		if (SpiHelper.doNewSessionOnInit) {
			this.donewsession();
		}
		try {
			this.operationsState.inOperation();
			
			int alg = HmacAlgorithms.getConstant(algorithm);
		int cmd;
		Payload payload = new Payload();
		payload.add( new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg) );
		KeyReferenceSerialization.serialize(this.key.getKeyReference(), payload);
        if (this.iv != null) { //iv was set from init 
            payload.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, this.iv));
		}
		cmd = this.isVerify 
		        ? JceCommands.SYMMETRIC_VERIFY_INIT 
				: JceCommands.SYMMETRIC_SIGN_INIT;
			
			Request req = new Request(this.sessionObject.intValue(),cmd,payload);
			req.setAnnotation(null);
			req.setAnnotation(this.operationsState);
			Response r = this.broker.getResponseForRequest(req,null);
			SpiHelper.checkStatus(r, new AnnotationsFormatter("for key", this.key));
			// An IV returned by the server replaces any IV given at engineInit, both locally and
			// for getLastIv.
			byte[] iv2 = r.getPayload().findData(PayloadTypes.IV_DATA_BYTES);
			
			//-- if the response carries an IV, remember it locally
			if (iv2 != null) {
			    this.iv = safeclone(iv2);
			    lastIv.set(iv2);
			}
			// Set only on success. A non-null value marks an operation in progress, which
			// checkForReinit finishes before a re-init.
			this.continuationOf = req;
		}
		catch (PrimusProviderException e) {
			// With postponement on, the failure surfaces at the next update or doFinal instead of
			// here.
			this.badStateException = e;
			this.operationsState.outOperation();
			if (this.shouldPostponeExceptions == false)
				throw e;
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
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		stats.event("engineUpdateMac");
		stats.count("engineUpdateMacBytes", len);
		// newOp is cleared even when init failed. The stored failure is then reported on every
		// call until engineInit or engineReset, and init is not retried.
		if (this.newOp) {
			init();
			this.newOp = false;
		}
		// Rethrown as a new exception of the same one of three kinds, so callers catching by type
		// still see a timeout or communication error.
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
			// Inputs up to the small chunk size skip the transport lookup. Larger inputs are
			// split: with a chunk size of 1000, len 2500 sends 1000, 1000 and 500 bytes.
			int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
			
			//-- deal with small, or less, chunk
			boolean small = len <= smallSaneChunkSize;
			int saneChunkSize = smallSaneChunkSize;

			//-- only call getTransport for larger blocks
			if (small == false) {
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
			// Chunks already sent stay in the server operation; the stored failure blocks further
			// updates until init or reset.
			this.badStateException = e;
			this.operationsState.outOperation();
			if (this.shouldPostponeExceptions == false)
				throw e;
		}
	}
	
	private void updateChunk(byte[] b, int off, int len) {
		Payload payload;
		int typ = this.isVerify ? PayloadTypes.VERIFYDATA_BYTES :
			PayloadTypes.SIGNDATA_BYTES;
		payload = new Payload(new PayloadPart(typ, b, off, len));
		int cmd;
		cmd = this.isVerify ? JceCommands.VERIFY_UPDATE :
			JceCommands.SIGNATURE_UPDATE;
		Request req = new Request(this.sessionObject.intValue(),cmd,payload);
		req.setAnnotation(this.continuationOf);
		Response r = this.broker.getResponseForRequest(req,this.sessionObject);
		SpiHelper.checkStatus(r);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] engineDoFinal() {
		stats.event("engineMacFinal");
		// A doFinal with no update still starts the operation, so a MAC over empty input is
		// requested from the server.
		if (this.newOp) {
			init();
			this.newOp = false;
		}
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
		int cmd;
		Payload payload = new Payload();
		

		if (this.isVerify) {
		    // Consumed here so the data serves this final only.
		    byte[] vd = consumeVerifyData();
		    payload.add(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES,vd));
		}
		cmd = this.isVerify ? JceCommands.VERIFY_FINAL :
				JceCommands.SIGNATURE_SIGN;
			Request req = new Request(this.sessionObject.intValue(),cmd,payload);
			req.setAnnotation(this.continuationOf);
			Response r = this.broker.getResponseForRequest(req,this.sessionObject);
			SpiHelper.checkStatus(r);
			
			// The verification result is carried only by the status check above; success returns
			// an empty array, not a MAC.
			if (this.isVerify) 
				return new byte[0]; //-- verification succeeded
			
			if (r.getPayload().getNumberOfParts() < 1) 
				throw new ResponseException("no data");
			// The first response part is taken as the MAC, whatever its type.
			byte[] data = r.getPayload().getPart(0).getData();
			return data;
			}
			catch (PrimusProviderException e) {
				this.badStateException = e;
				this.operationsState.outOperation();
				throw e;
			}
		}
		finally {
			this.badStateException = null;
			this.operationsState.outOperation();
			// Cleared even on failure, so the engineReset that javax.crypto.Mac runs after
			// engineDoFinal does not finish this operation a second time. newOp is set again only
			// by that reset or by engineInit.
			this.continuationOf = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int engineGetMacLength() {
		if (this.algorithm == null)
			throw new PrimusProviderException("algorithm null");
		// Length comes from the digits in the name, e.g. "HmacSHA256" gives 256/8 = 32 bytes. 224
		// is tested first, so a name holding both 512 and 224 gives 28 bytes.
		if (this.algorithm.contains("224")) return 224/8;
		if (this.algorithm.contains("256")) return 256/8;
		if (this.algorithm.contains("384")) return 384/8;
		if (this.algorithm.contains("512")) return 512/8;
		// Tested last, as SHA-1 names carry no size digits; 160/8 = 20 bytes.
		if (Algorithm.containsEquivalent(this.algorithm, "SHA1") || Algorithm.containsEquivalent(this.algorithm, "SHA-1")) return 160/8;
		throw new PrimusProviderException("unknown algorithm: " + this.algorithm);
	}

    
    private void checkForReinit() {
        checkForReinit(false);
    }

    /**
     * Finish any operation still in progress.
     */
    private void checkForReinit(boolean overridesuppress) {
        RuntimeException tothrow = null;
        // Acts only when configured and an operation is in progress.
        if (PrimusSignatureSpi.checkCryptoPrimitiveForReinit && this.continuationOf != null) {
            try {
                stats.event("PrimusMacSpi-reinit-cleanup");
                this.engineDoFinal();
            } catch (RuntimeException e) {
                stats.event("PrimusMacSpi-reinit-cleanup-problem");
                // The cleanup failure is dropped when configured, or when called from close.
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

}
