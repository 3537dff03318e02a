/*
 * Flattens an access structure into a Payload of typed parts and reads it back from a ByteBuffer.
 * The structure nests as access, named blobs, tokens, groups, then public keys or certificates.
 * Each serialize overload writes its own parts and then calls the overload for its children. Each
 * deserialize method reads the same order back, checks every part type, and throws
 * PrimusAuthorizationException on a wrong type or a count that runs short. Helpers add and strip
 * 4-byte length headers, and build or parse a DER wrapper that puts an algorithm OID in front of a
 * signature. Flags are read once at class load and decide whether labels are written, whether each
 * named blob becomes one length-prefixed part, and how times are encoded.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusAccess;
import com.solrefen.primus.jce.PrimusAccessBlob;
import com.solrefen.primus.jce.PrimusAccessGroup;
import com.solrefen.primus.jce.PrimusAccessNamedBlob;
import com.solrefen.primus.jce.PrimusAccessToken;
import com.solrefen.primus.jce.PrimusAuthorizationException;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.naming.Oid;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spec.NamedCertificate;
import com.solrefen.primus.jce.spec.NamedPublicKey;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Just a namespace of static methods 
 * 
 */
public class Access {
	
    final public static String SIGNING_ACCESS_BLOB = "Signing";
    final public static String BLOCK_ACCESS_BLOB = "Block";
    final public static String UNBLOCK_ACCESS_BLOB = "Unblock";
    final public static String CHANGEATTRIBUTES_ACCESS_BLOB = "ChangeAttributes";
    
    public static final boolean suppressQuorumCheck = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.suppressQuorumCheck", false);
    public static final boolean suppressEkaPayloadCheck = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.suppressEkaPayloadCheck", false);
    public static final boolean namingSupport = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.namingSupport", true);
    public static final boolean namingSupportWithCerts = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.namingSupportWithCerts",namingSupport);
    public static final boolean certSupport = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.certSupport", true);
    public static final boolean allowExplicitNameWithCertificates = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.allowExplicitNameWithCertificates", false);
    public static final boolean nameMattersInEqualsMethod = PrimusJceConfiguration.getBooleanProperty("PrimusAccess.nameMattersInEqualsMethod", false);
    /**
     * When true, each named blob's token parts are serialized into a separate payload and added as
     * a single blob-typed part. When false, they go straight into the caller's payload and no
     * blob-typed part is written.
     */
    public static final boolean serializeBlobAsOne = PrimusJceConfiguration.getBooleanProperty("serializeBlobAsOne", true);
    
	public final static boolean roundUpDefault = true;
    /**
     * Minute encoding normally truncates. roundUp rounds a leftover fraction of a minute up
     * instead, and throwOnRound rejects such a value.
     */
    public final static boolean roundUp = PrimusJceConfiguration.getBooleanProperty("PrimusAccessToken.roundUp", roundUpDefault);
	public final static boolean throwOnRound = PrimusJceConfiguration.getBooleanProperty("PrimusAccessToken.throwOnRound", false);
    
	public final static boolean supportsSecondsDefault = true;
	/**
	 * Allows times that are not whole minutes to be written in seconds instead of being rounded to
	 * minutes.
	 */
	public final static boolean supportsSeconds = PrimusJceConfiguration.getBooleanProperty("PrimusAccessToken.supportsSeconds", supportsSecondsDefault);

	/**
	 * strip the outer layer: serialize the access blobs
	 */
	public static byte[] serialize(PrimusAccess access) {
		Payload payload = new Payload();
		serialize(access,payload);
		return serialize(payload);
	}
	
	public static void serialize(PrimusAccess access,Payload payload) {
		if (access==null || payload==null)
			return;
		for (PrimusAccessNamedBlob blob : access.getBlobs())
			serialize(blob,payload);
	}
	
	/**
	 * strip the outer layer: serialize the blob, override the name
	 */
	public static void serialize(PrimusAccessNamedBlob blob,Payload payload) {
		if (blob==null || payload==null)
			return;
		/* hypothesis: valid blob name ==> we'll have to output a concatenation. if not ==> exception */
		int type = blobTypeChecked(blob.getName());  
		// The name was mapped to a payload type before anything is written, so a null or unknown
		// name throws IllegalArgumentException and leaves the payload unchanged.
		Payload payload2;
		if (serializeBlobAsOne)
			payload2 = new Payload();
		else
			/* just recurse over the same payload; we'll have both the blob header and the content in the same place */
			payload2 = payload;
		serialize((PrimusAccessBlob) blob,payload2);	
		// The nested parts are turned into bytes and prefixed with their length, so the blob can
		// be cut out later as one unit with cutlengthheader.
		if (serializeBlobAsOne)
			payload.add(new PayloadPart(type,lengthheader(serialize(payload2))));
	}
	
	public static byte[] serialize(Payload payload) {
		// A null payload yields a zero-length array. Otherwise the array is sized to
		// payload.size() and filled in place through a wrapping ByteBuffer.
		int payloadsize = payload==null?0:payload.size();
		byte[] b = new byte[payloadsize];
		if (payloadsize!=0)
			payload.serialize(ByteBuffer.wrap(b));
		return b;
	}
	
	public static byte[] lengthheader(byte[] data) {
		// A null array counts as length 0. cutlengthheader reads the header back as the first 4
		// bytes.
		return Concat.cat(SerializationBase.marshall(safeLengthOf(data)),data);
	}
	
	/**
	 * Inverse of lengthheader for exactly one record. With header 5, five following bytes are
	 * returned, but six following bytes throw, because the header must equal the remaining length
	 * exactly.
	 */
	public static byte[] cutlengthheader(byte[] data) {
		if (data==null)
			throw new IllegalArgumentException("null data");
		if (data.length<4)
			throw new IllegalArgumentException("short data");
		byte[] header = Arrays.copyOf(data, 4);
		byte[] rest = Arrays.copyOfRange(data, 4, data.length);
		int headerlength = SerializationBase.unmarshall(header);
		if (headerlength!=rest.length)
			throw new IllegalArgumentException("data length doesn't match header");
		return rest;
	} 

	/**
	 * Returns the input itself, null included, when it is not one well-formed header record, so
	 * callers can accept both the prefixed and the bare form.
	 */
	public static byte[] optionallycutlengthheader(byte[] data) {
		try {
			return cutlengthheader(data);
		}catch (IllegalArgumentException e) {
			return data;
		}
	}
	
	/**
	 * Splits concatenated length-prefixed records. Each round reads a 4-byte length, copies that
	 * many bytes and continues with the rest. Example: header 2, two bytes, then header 0 yields
	 * arrays of length 2 and 0. Null or empty input yields an empty array, and 1 to 3 trailing
	 * bytes throw "short data".
	 */
	public static byte[][] cutlengthheaders(byte[] data) {
		LinkedList<byte[]> list = new LinkedList<>();
		while (true) {
			if (data==null || data.length==0)
				break;
			if (data.length<4)
				throw new IllegalArgumentException("short data");
			byte[] header = Arrays.copyOf(data, 4);
			byte[] rest = Arrays.copyOfRange(data, 4, data.length);
			int headerlength = SerializationBase.unmarshall(header);
			if (headerlength<0)
				throw new IllegalArgumentException("negative length");
			if (headerlength>rest.length)
				throw new IllegalArgumentException("not enough data");
			list.add(Arrays.copyOf(rest,headerlength));
			data = Arrays.copyOfRange(rest,headerlength,rest.length);
		}
		return list.toArray(new byte[][]{});
	}
	
    public static void checkPayloadType(PayloadPart payloadPart,int type,String msg) {
    	// A null part counts as a mismatch, so callers can pass the result of deserializeFrom
    	// directly.
    	if (payloadPart==null || payloadPart.getType()!=type)
    		throw new PrimusAuthorizationException(msg);
    }

    public static void checkPayloadType(PayloadPart payloadPart,int type) {
    	checkPayloadType(payloadPart,type,PayloadTypes.getName(type));
    }
    
    /**
     * throw PrimusAuthorizationException if not found
     */
    public static void checkPayloadType(PayloadPart pp,int[] types,String msg) {
    	// Passes if the part's type equals any listed type. A null part or a null list always
    	// throws.
    	if (pp!=null && types!=null) {
    		for (int type : types)
    			if (pp.getType()==type)
    				return; 
    	}
		throw new PrimusAuthorizationException(msg);
    }

    public static void checkPayloadType(PayloadPart payloadPart,int[] types) {
    	// types must be non-null and non-empty, because the message is built from types[0].
    	checkPayloadType(payloadPart,types,PayloadTypes.getName(types[0])+"/etc");
    }
    
	/**
	 * serialize the payload parts for the accesstoken within the accessblob
	 */
	public static void serialize(PrimusAccessBlob blob,Payload payload) {
		if (blob==null || payload==null)
			return;
		PrimusAccessToken[] tokens = blob.getTokens();
		// The count goes first so the reader knows how many tokens follow.
		payload.add(new PayloadPart(PayloadTypes.TOKEN_COUNT, tokens.length));
		for (PrimusAccessToken token : tokens) {
			serialize(token,payload);
		}
	}
	
	/**
	 * Reads the unwrapped form: it starts at the token count and expects no blob-typed part or
	 * length header in front.
	 */
	public static PrimusAccessBlob deserializeBlob(ByteBuffer b) {
		if (b==null)
			return null;
		PayloadPart pp;
		
		pp = PayloadPart.deserializeFrom(b);
		checkPayloadType(pp, PayloadTypes.TOKEN_COUNT);
		int tokencount = pp.getInt();
		
		List<PrimusAccessToken> tokens = new LinkedList<>();
		// Stops when the buffer is exhausted, so a truncated buffer ends in the count-mismatch
		// exception below.
		while (b.hasRemaining() && tokens.size()!=tokencount) {
			tokens.add(deserializeToken(b));
		}
		if (tokens.size()!=tokencount)
			throw new PrimusAuthorizationException("token counts don't match");
		
		return new PrimusAccessBlob(tokens.toArray(new PrimusAccessToken[]{}));
	}	

	public static void serialize(PrimusAccessToken token,Payload payload) {
		
		if (token==null || payload==null)
			return;
		
		/* label */
		if (namingSupport) {
			String name = token.getName();
			if (name!=null)
				payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, KeyNameEncoding.encode(name)));
		}
		
		/* delay, timelimit */
		boolean doMinutes = true;
		/* millisec */
		long delayMs = token.getDelay();
		long limitMs = token.getTimelimit();
		// Both times share one unit. Example: delay 90000 ms gives 90 s, and since 90 % 60 is 30
		// both are written as seconds, with any sub-second remainder truncated. Delay 60500 ms
		// gives 60 s, a whole minute, so minutes are used, and rounding up makes it 2. Seconds
		// also fall back to minutes when either value reaches Integer.MAX_VALUE.
		if (supportsSeconds) {
			/* seconds */
			long delayS = delayMs/1000;
			long limitS = limitMs/1000;
			if (delayS%60!=0 || limitS%60!=0) {
				 if (delayS<Integer.MAX_VALUE && limitS<Integer.MAX_VALUE) {
					doMinutes = false;
					payload.add(new PayloadPart(PayloadTypes.TIME_SECOND, (int) delayS));
					payload.add(new PayloadPart(PayloadTypes.TIME_SECOND, (int) limitS));					 
				 }
			}
		}
		if (doMinutes) {
			payload.add(new PayloadPart(PayloadTypes.TIME_MINUTE, millisecondsToMinutesChecked(delayMs)));
			payload.add(new PayloadPart(PayloadTypes.TIME_MINUTE, millisecondsToMinutesChecked(limitMs)));			
		}
		
		/* groups */
		PrimusAccessGroup[] groups = token.getGroups();
		
		// The group count precedes the groups so deserializeToken knows how many to read.
		payload.add(new PayloadPart(PayloadTypes.GROUP_COUNT, groups.length));
		for (PrimusAccessGroup group : groups)
			serialize(group,payload);
	}
	
	public static PrimusAccessToken deserializeToken(ByteBuffer b) {
		if (b==null)
			return null;
		
		String name = null;
		
		PayloadPart part;
		
		/* label */
		part = PayloadPart.deserializeFrom(b);
		// The label is optional on read. When it is absent, the part already read is reused as the
		// delay part.
		if (part!=null && part.getType()==PayloadTypes.LABEL_UTF8STRING) {
			name = KeyNameEncoding.decode(part.getData()); 
			part = PayloadPart.deserializeFrom(b);
		}
		
		/* delay */
		long delayMillis;
		// The unit is decided separately for each part by its type: TIME_SECOND is read as
		// seconds, and anything else must be TIME_MINUTE.
		if (part!=null && part.getType()==PayloadTypes.TIME_SECOND) {
			int delay = part.getInt();
			delayMillis = TimeUnit.SECONDS.toMillis(delay); 
		}
		else {
			checkPayloadType(part, PayloadTypes.TIME_MINUTE);
			int delay = part.getInt();
			delayMillis = TimeUnit.MINUTES.toMillis(delay); 			
		}
		
		/* timelimit */
		part = PayloadPart.deserializeFrom(b);
		long limitMillis;
		if (part!=null && part.getType()==PayloadTypes.TIME_SECOND) {
			int timelimit = part.getInt();
			limitMillis = TimeUnit.SECONDS.toMillis(timelimit); 
		}
		else {
			checkPayloadType(part, PayloadTypes.TIME_MINUTE);
			int timelimit = part.getInt();
			limitMillis = TimeUnit.MINUTES.toMillis(timelimit); 			
		}
		
		part = PayloadPart.deserializeFrom(b);
		
		checkPayloadType(part, PayloadTypes.GROUP_COUNT);
		int groupslength = part.getInt();
		
		List<PrimusAccessGroup> groups = new LinkedList<>();
		// As with tokens, an exhausted buffer ends the loop and the count check below reports the
		// shortfall.
		while (b.hasRemaining() && groups.size()!=groupslength) {
			groups.add(deserializeGroup(b));
		}
		if (groups.size()!=groupslength)
			throw new PrimusAuthorizationException("groups lengths don't match");
		
		PrimusAccessGroup[] g = groups.toArray(new PrimusAccessGroup[]{});
		return new PrimusAccessToken(name, delayMillis, limitMillis, g);
	}

	public static void serialize(PrimusAccessGroup group,Payload payload) {
		if (group==null || payload==null)
			return;
		if (namingSupport) {
			String name = group.getName();
			if (name!=null)
				payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, KeyNameEncoding.encode(name)));
		}
		// The quorum precedes the key count. deserializeGroup expects the same order after the
		// optional label.
		payload.add(new PayloadPart(PayloadTypes.SIGNATURES_REQUIRED, group.getQuorum()));
		PublicKey[] publicKeys = group.getPublicKeys();
		payload.add(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, publicKeys.length));
		for (PublicKey publicKey : publicKeys)
			serialize(publicKey, payload);
	}
	
	public static PrimusAccessGroup deserializeGroup(ByteBuffer b) {
		if (b==null)
			return null;
		
		PayloadPart part;
		/* label */
		String name = null;
		part = PayloadPart.deserializeFrom(b);
		if (part!=null && part.getType()==PayloadTypes.LABEL_UTF8STRING) {
			name = KeyNameEncoding.decode(part.getData()); 
			part = PayloadPart.deserializeFrom(b);
		}
		
		checkPayloadType(part, PayloadTypes.SIGNATURES_REQUIRED);
		int quorum = part.getInt();
		
		part = PayloadPart.deserializeFrom(b);
		
		checkPayloadType(part, PayloadTypes.KEYCOUNT_INT32);
		int publicKeyslength = part.getInt();
		
		List<Object> keys = new LinkedList<>();
		while (b.hasRemaining() && keys.size()!=publicKeyslength) {
			keys.add(deserializeCertificateOrPublicKey(b));
		}
		if (keys.size()!=publicKeyslength)
			throw new PrimusAuthorizationException("public keys / certificates lengths don't match");
		
		Object keyObjects[] = keys.toArray(new Object[]{}); 
		/* separate certs and keys */
		int certCount = 0;
		int publicKeyCount = 0;
		// A null entry, which deserializeCertificateOrPublicKey returns when the bytes yield no
		// certificate or key, falls into the else branch and throws.
		for (Object entry : keyObjects) {
			if (entry instanceof Certificate) {
				certCount++;	
			}else if (entry instanceof PublicKey) {
				publicKeyCount++;
			}else
				throw new PrimusProviderException("unexpected Certificate/PublicKey returned: "+(entry==null?"null":entry.getClass().getName()));
		}
		// An empty key list lands here as a public-key group. A group with both kinds of entry is
		// stored as certificates, with each bare key converted through PrimusName.certificateFor
		// in its original position.
		if (certCount==0) {
			PublicKey[] publicKeyArray = keys.toArray(new PublicKey[]{});
			return new PrimusAccessGroup(name, publicKeyArray, quorum);
		}else if (publicKeyCount==0) {
			Certificate[] certificateArray = keys.toArray(new Certificate[]{});	
			return new PrimusAccessGroup(name, certificateArray, quorum);			
		}else {
			/* hybrid!!! */
			Certificate[] certificates = new Certificate[keyObjects.length];
			for (int i=0; i<keyObjects.length; i++) {
				Object entry = keyObjects[i];
				if (entry instanceof Certificate)
					certificates[i] = (Certificate) entry;
				else
					certificates[i] = PrimusName.certificateFor((PublicKey) entry);
			}
			return new PrimusAccessGroup(name, certificates, quorum);		
		}
	}	
	
	/**
	 * A null key still writes a part, holding an empty byte array. NamedCertificate data is
	 * written as CERTIFICATEDATA_BYTES only while certEncodingUse is positive. Its name is then
	 * dropped unless allowExplicitNameWithCertificates is set.
	 */
	public static void serialize(PublicKey publicKey,Payload payload) {
		if (payload==null)
			return;
		String name = null;
		if (namingSupport) {
			if (publicKey instanceof NamedPublicKey)
				name = ((NamedPublicKey)publicKey).getName();
			else if (publicKey instanceof NamedCertificate)
				name = ((NamedCertificate)publicKey).getName();
		}
		/* not null even for a null publickey */
		byte[] encoded = saferCopyOf(publicKey==null?null:publicKey.getEncoded());
		/* default (wo cert support) */
		int type = PayloadTypes.PUBLIC_KEY_ENCODED;
		if (publicKey instanceof NamedCertificate) {
			if (NamedCertificate.certEncodingUse.get().intValue()>0) {
				/* with cert support */
				if (!allowExplicitNameWithCertificates)
					name = null;
				type = PayloadTypes.CERTIFICATEDATA_BYTES;
			}
		}
		/* identifier */
		if (name!=null)
			payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, KeyNameEncoding.encode(name)));
		payload.add(new PayloadPart(type,encoded));	
	}
	
	/**
	 * Reads exactly one part and takes no label, so an entry written with a label fails the type
	 * check.
	 */
	public static PublicKey deserializePublicKey(ByteBuffer b) {
		Certificate certificate = deserializeCertificate(b);
		return certificate==null?null:certificate.getPublicKey();
	}
	
	public static Certificate deserializeCertificate(ByteBuffer b) {
		if (b==null)
			return null;
		PayloadPart part;
		part = PayloadPart.deserializeFrom(b);
		checkPayloadType(part, new int[] {PayloadTypes.PUBLIC_KEY_ENCODED,PayloadTypes.CERTIFICATEDATA_BYTES});
		// Both key and certificate data are decoded through bytesToCertUndeclared. For key data
		// the callers take getPublicKey from the result.
		return KeyStoreCert.bytesToCertUndeclared(part.getData());
	}
	
	/* nota bene: depending on how this is used, one may choose to strip the NamedPublicKey wrapping */ 
	public static Object deserializeCertificateOrPublicKey(ByteBuffer b) {
		if (b==null)
			return null;
		String name = null;
		PayloadPart part;
		part = PayloadPart.deserializeFrom(b);
		if (part!=null && part.getType()==PayloadTypes.LABEL_UTF8STRING) {
			name = KeyNameEncoding.decode(part.getData()); 
			part = PayloadPart.deserializeFrom(b);
		}

		checkPayloadType(part, new int[] {PayloadTypes.PUBLIC_KEY_ENCODED,PayloadTypes.CERTIFICATEDATA_BYTES});
		Certificate certificate = KeyStoreCert.bytesToCertUndeclared(part.getData());
		// The part type, not the decoded object, decides whether a certificate or a bare public
		// key is returned. A name read earlier is attached only when the decoded object is
		// non-null.
		if (part.getType()==PayloadTypes.CERTIFICATEDATA_BYTES) {
			/* return a named certificate */
			if (name!=null && certificate!=null)
				return new NamedCertificate(name, certificate);
			else
				return certificate;
		}else { /* not certificate data, public key data */
			PublicKey publicKey = certificate==null?null:certificate.getPublicKey();
			if (name!=null && publicKey!=null)
				return new NamedPublicKey(name, publicKey);
			return publicKey;
		}
	}
	
	/**
	 * Exact, case-sensitive match against the four blob-name constants. isAccessBlob checks the
	 * same four payload types.
	 */
	private static int blobTypeChecked(String blobName) {
		if (blobName==null)
			throw new IllegalArgumentException("null blob name");
    	if (blobName.equals(SIGNING_ACCESS_BLOB))
    		return PayloadTypes.SIGN_BLOB;
    	if (blobName.equals(BLOCK_ACCESS_BLOB))
    		return PayloadTypes.BLOCK_BLOB;
    	if (blobName.equals(UNBLOCK_ACCESS_BLOB))
    		return PayloadTypes.UNBLOCK_BLOB;
    	if (blobName.equals(CHANGEATTRIBUTES_ACCESS_BLOB))
    		return PayloadTypes.MODIFY_BLOB;
		throw new IllegalArgumentException("unknow blob name "+blobName); 	
	}
	
	public static boolean isAccessBlob(int payloadType) {
		return payloadType==PayloadTypes.SIGN_BLOB ||
				payloadType==PayloadTypes.BLOCK_BLOB ||
				payloadType==PayloadTypes.UNBLOCK_BLOB ||
				payloadType==PayloadTypes.MODIFY_BLOB;
	}
	
	/**
	 * Truncates to whole minutes, then checks whether that lost time. Example: 90000 ms gives 1
	 * minute, and 60000 < 90000, so it becomes 2 with roundUp. It throws with throwOnRound, and
	 * stays 1 when both flags are false. A result beyond the int range throws
	 * IllegalArgumentException.
	 */
	private static int millisecondsToMinutesChecked(long milliseconds) {
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
		if (roundUp || throwOnRound) {
			long k = TimeUnit.MINUTES.toMillis(minutes);
			if (k<milliseconds) {
				if (throwOnRound)
					throw new PrimusAuthorizationException("time: rounding required");
				minutes++;
			}
		}
		int smallMinutes = (int) minutes;
		if (smallMinutes!=minutes)
			throw new IllegalArgumentException("too many minutes");
		return smallMinutes; 
	}

	/**
	 * Shallow copy of the array. A null array is returned as null.
	 */
	public static <T> T[] safeCopyOf(T[] ts) {
		return ts==null?ts:Arrays.copyOf(ts, ts.length);
	}
	
	public static <T> int safeLengthOf(T[] ts) {
		return ts==null?0:ts.length;
	}
	
	public static <T> T[] saferCopyOf(T[] ts,T[] nullalternative) {
		return ts==null?nullalternative:safeCopyOf(ts);
	}
	
	public static byte[] safeCopyOf(byte[] b) {
		return b==null?b:b.clone();
	}
	
	public static int safeLengthOf(byte[] b) {
		return b==null?0:b.length;
	}

	public static byte[] saferCopyOf(byte[] b) {
		// Substitutes a new empty array for null, so callers always get a non-null copy.
		return saferCopyOf(b,new byte[0]);
	}
	
	public static byte[] saferCopyOf(byte[] b,byte[] nullalternative) {
		return b==null?nullalternative:safeCopyOf(b);
	}
	
	/**
	 * Builds SEQUENCE { SEQUENCE { OID, NULL }, BIT STRING }. The OID comes from Oid.ecdsaEtcOid
	 * for the algorithm name, and the bit string holds a leading 0 octet followed by the
	 * signature.
	 */
	public static byte[] derifyOidAndSig(String signAlgorithm,byte[] sig) {
		return DERHelper.derify(
				DERTypes.TYPE_SEQUENCE,
					DERHelper.derify(DERTypes.TYPE_SEQUENCE,
						DERHelper.derify(DERTypes.TYPE_OID,Oid.ecdsaEtcOid(signAlgorithm)),
						DERHelper.derify(DERTypes.TYPE_NULL)
						),
					DERHelper.derify(DERTypes.TYPE_BITSTRING,new byte[] {0},sig)
				);
	}

	/**
	 * Checks only two tags: the first byte, and the byte right after the outer length field, must
	 * both be SEQUENCE. Any runtime exception, such as null or too-short input, yields false.
	 */
	public static boolean isOidSig(byte[] sig) {
		try {
			if (sig[0]!=DERTypes.TYPE_SEQUENCE) return false; //sequence 
			if (sig[1+DERHelper.lengthDecoding(sig, 1, null)]!=DERTypes.TYPE_SEQUENCE) return false; //sequence
		}catch (RuntimeException e) {
			return false;
		}
		return true;
	}
	
	/* very approximate, rather for reporting, not to invert derifyOidAndSig */
	public static byte[] simplifiedUnderifyOidAndSig(byte[] in) {
		/* traverse the array from the end looking for 0 48 */
		for (int i = (in==null?0:in.length)-1; i>=1; i--) {
			// Scans backward for a 0 then 48 pair. It returns the tail starting at the 48 only
			// when a 5, 0, 3 run ends at least three bytes before it. Otherwise the input is
			// returned unchanged, null included.
			if (in[i]==48 && in[i-1]==0) {
				/* let's look for 5 0 3 backward */
				for (int j = i-3; j>=2; j--) {
					if (in[j]==3 && in[j-1]==0 && in[j-2]==5)
						return Arrays.copyOfRange(in, i, in.length);
				}
			}
		}
		/* not found */
		return in;
	}
	
	/* inverse of derifyOidAndSig */
	public static byte[] underifyOidAndSig(byte[] in) {
		if (in==null)
			throw new IllegalArgumentException("input null");
		
		int i=0;
		int type;
		int length;
		int expectedtype, expectedlength, expectedmaxlength;
		
		int[] extractedlength = new int[1];
		
		/* sequence */
		if (i>=in.length)
			throw new IllegalArgumentException("not a DER sequence: length too short: "+in.length);
		type = in[i++];
		expectedtype = DERTypes.TYPE_SEQUENCE;
		if (type!=expectedtype)
			throw new IllegalArgumentException("not a DER sequence: "+type+" instead of "+expectedtype);
		// lengthDecoding is used here as returning the number of length bytes consumed, with the
		// decoded length stored in extractedlength[0].
		i += DERHelper.lengthDecoding(in,i,extractedlength);
		length = extractedlength[0];
		if (length<0)
			throw new IllegalArgumentException("negative length: "+length);
		expectedlength = in.length-i;
		// The outer length must cover exactly the rest of the input, so trailing bytes are
		// rejected.
		if (length!=expectedlength)
			throw new IllegalArgumentException("unexpected length: "+length+" instead of "+expectedlength);
		
		/* inner sequence, type not checked */
		if (i>=in.length)
			throw new IllegalArgumentException("not a DER sequence: length too short: "+in.length);
		i++;
		// The inner sequence's tag byte is skipped unchecked. Its length only has to fit in the
		// remaining input, and its content is then skipped.
		i += DERHelper.lengthDecoding(in,i,extractedlength);
		length = extractedlength[0];
		if (length<0)
			throw new IllegalArgumentException("negative length: "+length);
		expectedmaxlength = in.length-i;
		if (length>expectedmaxlength)
			throw new IllegalArgumentException("unexpected length: "+length+" instead of maximal "+expectedmaxlength);
		
		/* skip payload */
		i += length;
		/* bit string */
		if (i>=in.length)
			throw new IllegalArgumentException("not a DER sequence: length too short: "+in.length);
		type = in[i++];
		expectedtype = DERTypes.TYPE_BITSTRING;
		if (type!=expectedtype)
			throw new IllegalArgumentException("not a DER sequence: "+type+" instead of "+expectedtype);
		i += DERHelper.lengthDecoding(in,i,extractedlength);
		length = extractedlength[0];
		if (length<0)
			throw new IllegalArgumentException("negative length: "+length);
		expectedmaxlength = in.length-i;
		if (length>expectedmaxlength)
			throw new IllegalArgumentException("unexpected length: "+length+" instead of maximal "+expectedmaxlength);
		
		/* leading octet */
		i++;
		
		/* sig */
		if (i>=in.length)
			throw new IllegalArgumentException("not a DER sequence: length too short: "+in.length);
		// The leading octet is skipped without checking its value. Its byte is subtracted from the
		// bit string length, so a bit string of length 5 yields a 4-byte signature.
		if (--length<0)
			throw new IllegalArgumentException("unexpected remaining length: "+length);

		byte[] out = new byte[length];
		System.arraycopy(in, i, out, 0, length);
		return out;
	}

}
