/*
 * Adds a metadata header to the streaming EC IES cipher inherited from ECiesEph. When encrypting,
 * the first update or doFinal puts the subclass-built header from metaData() ahead of the
 * ciphertext. When decrypting, incoming bytes are buffered until headerLengthNeeded reports a
 * complete header. That header is then parsed and, once a key pair is set, used to pick the
 * agreement peer and checked by MAC before the remaining bytes reach the parent cipher. The bytes
 * buffer and the metaDataDone flag carry this state between calls, and reset clears them.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.BytesBucket;
import com.solrefen.primus.jce.serialization.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Essentially an internal class for separating from ECiesEnc.  Do not use directly.
 */
public abstract class ECiesEncBase extends ECiesEph {

    /**
     * Read once at class load; while false, parameter specs other than IV and GCM are rejected by
     * encode and decode instead of going through Java object serialization.
     */
    private static final boolean supportAlgorithmParameterSpecObjectSerialization =
	PrimusJceConfiguration.getBooleanProperty("ECies.supportAlgorithmParameterSpecObjectSerialization",false);

    public ECiesEncBase() {
    }

    /**
     * Keys recovered from a header; doSecret accepts one or two entries. The empty default makes
     * doSecret fail with "no public key encoded" until something fills it.
     */
    protected PublicKey[] publicKeys = new PublicKey[0];

    /**
     * Local key pair: its private half drives the agreement in doSecret and its public half tells
     * which of two header keys is our own; null makes header parsing stop before secret
     * derivation.
     */
    protected KeyPair keys = null;

    @Override
    public void reset() {
	// Dropping the partial header and the flag makes the next update start a new message,
	// expecting or emitting a fresh header.
	bytes = BytesBucket.EMPTY;
	metaDataDone = false;
	super.reset();
    }

    /**
     * The parent agreement runs first, so if it throws, the stored pair stays unchanged.
     */
    public void initKeys(KeyPair keys, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException {
	if (keys == null) {
	    throw new IllegalArgumentException("null key pair");
	}
	super.initKeys(keys.getPrivate(), publicKey);
	this.keys = keys;
    }

    /**
     * Only stores the pair; the agreement waits until doSecret picks the peer from a parsed
     * header.
     */
    public void initKeys(KeyPair keys) {
	if (keys == null) {
	    throw new IllegalArgumentException("null key pair");
	}
	this.keys = keys;
    }

    public abstract byte[] metaData();

    protected abstract void checkMetaDataMac();

    public abstract int headerLengthNeeded(byte[] data);

    protected abstract void initFromMetaDataFromInside(byte[] data);

    protected abstract boolean encodeOnePublicKeyOnly();

    protected abstract boolean doCheckMetaDataEncoding();

    
    /**
     * Delegates every ECPublicKey method to the wrapped key; the wrapper type alone marks a header
     * key as the sender's, which doSecret relies on when the local pair has no public half.
     */
    protected static class SenderECPublicKey implements ECPublicKey {

	private static final long serialVersionUID = 2523195788109846715L;

	final ECPublicKey k;

	SenderECPublicKey(ECPublicKey k) {
	    assert k != null;
	    this.k = k;
	}

	@Override
	public String getAlgorithm() {
	    return k.getAlgorithm();
	}

	@Override
	public byte[] getEncoded() {
	    return k.getEncoded();
	}

	@Override
	public String getFormat() {
	    return k.getFormat();
	}

	@Override
	public ECParameterSpec getParams() {
	    return k.getParams();
	}

	@Override
	public ECPoint getW() {
	    return k.getW();
	}
    }

    /**
     * Runs init() first and turns the checked key exceptions into IllegalArgumentException, unlike
     * initMetaData, which skips init and lets them propagate.
     */
    public void initFromMetaData(byte[] data) {
	init();
	try {
	    initFromMetaDataFromInside0(data);
	} catch (InvalidKeyException | NoSuchAlgorithmException e) {
	    throw new IllegalArgumentException(e);
	}
    }

    public void initMetaData(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException {
	initFromMetaDataFromInside0(data);
    }

    /**
     * Parsing always runs, while the secret and MAC steps need keys; doSecret must come before
     * checkMetaDataMac because mac2of fails without a secret.
     */
    private void initFromMetaDataFromInside0(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException {
	initFromMetaDataFromInside(data);
	if (keys == null) {
	    return;
	}
	doSecret();
	checkMetaDataMac();
    }

    private BytesBucket bytes = BytesBucket.EMPTY;

    private boolean metaDataDone = false;

    @Override
    public byte[] update(byte[] input) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
	// Empty input returns null and leaves header buffering untouched.
	if (input == null || input.length == 0) {
	    return null;
	}
	byte[] output = null;
	int imode;
	if (!metaDataDone) {
	    if (this.mode == null) {
		throw new IllegalStateException("mode not set");
	    }
	    imode = this.mode;
	    if (isDecryptMode(imode)) {
		bytes = bytes.append(input);
		assert bytes != null;
		input = null;
		byte[] b = bytes.toBytes();
		int lengthNeededForHeader = headerLengthNeeded(b);
		// A negative length means too few bytes to tell; either way the data stays buffered.
		// Example: the header needs 100 bytes and 60 are buffered, so null; a following 50-byte
		// update gives 110, a 100-byte header and 10 bytes for the cipher.
		if (lengthNeededForHeader < 0 || lengthNeededForHeader > b.length) {
		    return null;
		} else {
		    // The buffer is emptied before parsing, so a parse failure does not leave the stale
		    // bytes to be appended to again.
		    bytes = BytesBucket.EMPTY;
		    byte[] header = Arrays.copyOf(b, lengthNeededForHeader);
		    input = Arrays.copyOfRange(b, lengthNeededForHeader, b.length);
		    initFromMetaDataFromInside0(header);
		}
	    } else {
		// The header is emitted exactly once, ahead of the first ciphertext chunk, because
		// metaDataDone is set below.
		output = Concat.cat(output,metaData());
	    }
	}
	// After a header has just completed, input may be an empty remainder; later calls pass input
	// straight through.
	output = Concat.cat(output,super.update(input));
	metaDataDone = true;
	return output;
    }

    @Override
    public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
	byte[] output = null;
	if (!metaDataDone) {
	    if (this.mode == null) {
		throw new IllegalStateException("mode not set");
	    }
	    if (isDecryptMode(this.mode)) {
		// Buffered bytes that never formed a full header also end up here, since metaDataDone is
		// still false.
		throw new IllegalStateException("no header seen yet (expected updates with data first)");
	    }
	    output = Concat.cat(output,metaData());
	}
	output = Concat.cat(output,super.doFinal());
	metaDataDone = true;
	return output;
    }

    /**
     * Idempotent: an existing secret returns at once. With two header keys the peer is the one
     * marked as sender when the local public half is null; otherwise it is whichever key does not
     * match our own encoding.
     */
    protected void doSecret() throws InvalidKeyException, NoSuchAlgorithmException {
	if (secret != null) {
	    return;
	}
	if (keys == null) {
	    throw new IllegalStateException("no keys initialized");
	}
	assert publicKeys != null;
	if (publicKeys.length == 0) {
	    throw new IllegalArgumentException("no public key encoded");
	} else if (publicKeys.length == 1) {
	    super.initKeys(keys.getPrivate(),publicKeys[0]);
	} else if (publicKeys.length == 2) {
	    int i;
	    PublicKey p = keys.getPublic();
	    if (p == null) {
		for (i = 0;
		     i < publicKeys.length && !(publicKeys[i] instanceof ECiesEncBase.SenderECPublicKey);
		     i++) {
		}
		if (i >= publicKeys.length) {
		    throw new IllegalStateException("null public key to match against, and no sender public key marked");
		}
	    } else {
		byte[] pe = p.getEncoded();
		if (pe == null) {
		    throw new IllegalStateException("null public key encoding");
		}
		for (i = 0;
		     i < publicKeys.length && !Arrays.equals(publicKeys[i].getEncoded(),pe);
		     i++) {
		}
		// The loop stops at 2 when nothing matches, so i above 1 means our key is absent; i = 1 -
		// i then turns our index into the peer's, e.g. ours at 0 gives peer 1.
		if (i > 1) {
		    throw new IllegalStateException("can't match public key");
		}
		i = 1 - i;
	    }
	    super.initKeys(keys.getPrivate(),publicKeys[i]);
	} else {
	    throw new IllegalArgumentException("too many public keys encoded");
	}
    }

    // ********************************

    protected static byte[] encode(byte[] b) {
	// Null becomes an empty array, and decode maps empty back to null, so empty acts as the null
	// marker in header fields.
	return b == null ? new byte[0] : b;
    }

    protected static byte[] encode(String s) {
	return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null encodes as zero's one-byte form, so it decodes as 0 rather than null.
     */
    protected static byte[] encode(BigInteger i) {
	return (i == null ? BigInteger.ZERO : i).toByteArray();
    }

    /**
     * Minimal two's-complement bytes; decodeInt reverses this and range-checks.
     */
    protected static byte[] encode(int i) {
	return encode(BigInteger.valueOf(i));
    }

    protected static byte[] encode(PublicKey p) {
	return encode(p == null ? null : p.getEncoded());
    }

    protected static byte[] encode(AlgorithmParameterSpec p) {
	if (p == null) {
	    return encode((byte[])null);
	}
	if (p instanceof IvParameterSpec) {
	    IvParameterSpec i = (IvParameterSpec)p;
	    // IV spec layout: 'I' then the raw IV bytes.
	    return Concat.cat(new byte[] {'I'},i.getIV());
	}
	if (p instanceof GCMParameterSpec) {
	    GCMParameterSpec g = (GCMParameterSpec)p;
	    int l = g.getTLen();
	    byte b = (byte)l;
	    // The tag length must fit an unsigned byte: 128 gives 0x80 and passes, 256 wraps to 0 and
	    // is rejected.
	    if ((b & 0xff) != l) {
		throw new IllegalArgumentException("GCM parameter tag length out of range: " + l);
	    }
	    // GCM layout: 'G', one tag-length byte, then the IV.
	    return Concat.cat(new byte[] {'G'},new byte[] {b},g.getIV());
	}
	if (supportAlgorithmParameterSpecObjectSerialization) {
	    /* serialization of class instances (including enums) can have its problems as nothing
	       of a given class is guaranteed to be there, not even the class name boundled to the class,
	       let alone the constructor or fields or etc.  so old instances could be still found around,
	       though they aren't known to exist yet.
	    */
	    try {
		// Stored as the UTF-8 bytes of the Base64 text from fromObject, which decodeParameters
		// recognises by its leading 'r'.
		return encode(fromObject(p));
	    } catch (IOException | RuntimeException e) {
		throw new IllegalArgumentException("AlgorithmParameterSpec " + p.getClass().getName() + " object serialization problem: " + e,e);
	    }
	}
	throw new IllegalArgumentException("unsupported AlgorithmParameterSpec " + p.getClass().getName());
    }

    protected static byte[] decode(byte[] b) {
	// Inverse of encode(byte[]): empty input means null.
	return b == null || b.length == 0 ? null : b;
    }

    protected static String decodeString(byte[] b) {
	// Null, empty bytes or an empty string all decode to null.
	String s = b == null || b.length == 0 ? null : new String(b,StandardCharsets.UTF_8);
	return s == null || s.length() == 0 ? null : s;
    }

    protected static BigInteger decodeBigInteger(byte[] b) {
	return b == null || b.length == 0 ? null : new BigInteger(b);
    }

    /**
     * Empty input yields 0. Values outside int range throw: bytes 00 80 00 00 00 are 2^31, whose
     * intValue is -2^31, so the equality check fails.
     */
    protected static int decodeInt(byte[] b) {
	BigInteger i = decodeBigInteger(b);
	int j = i == null ? 0 : i.intValue();
	if (i != null &&
	    !i.equals(BigInteger.valueOf(j))) {
	    throw new IllegalStateException("integer doesn't fit");
	}
	return j;
    }

    protected static AlgorithmParameterSpec decodeParameters(byte[] b) {
	if (b == null || b.length == 0) {
	    return null;
	}
	// The first byte selects the layout written by encode(AlgorithmParameterSpec).
	byte start = b[0];
	// 'r' is the first character of the Base64 form of a Java serialization stream
	if (start == 'r' && supportAlgorithmParameterSpecObjectSerialization) {
	    /* serialization of class instances (including enums) can have its problems as nothing
	       of a given class is guaranteed to be there, not even the class name boundled to the class,
	       let alone the constructor or fields or etc.  so old instances could be still found around,
	       though they aren't known to exist yet.
	    */
	    try {
		// The bytes are taken as UTF-8 Base64 text and deserialized.
		return (AlgorithmParameterSpec)toObject(decodeString(b));
	    } catch (ClassNotFoundException | IOException | RuntimeException e) {
		throw new IllegalArgumentException("AlgorithmParameterSpec object deserialization problem: " + e,e);
	    }
	}
	if (start == 'I') {
	    return new IvParameterSpec(Arrays.copyOfRange(b,1,b.length));
	}
	if (start == 'G') {
	    // A GCM field needs at least the tag byte; the IV may be empty.
	    if (b.length < 2) {
		throw new IllegalArgumentException("input too short");
	    }
	    // Masking undoes Java's signed byte, so stored 0x80 reads back as 128.
	    return new GCMParameterSpec(b[1] & 0xff,Arrays.copyOfRange(b,2,b.length));
	}
	// The prefix is printed as a signed number, not a character.
	throw new IllegalArgumentException("decodeParameters: unsupported prefix: " + start);
    }

    // ********************************

    protected static String fromObject(Object object) throws IOException {
	// Null gives null, which encode(String) then turns into an empty field.
	if (object == null) {
	    return null;
	}
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	// Closing the stream flushes the buffered bytes into baos before it is read below; reading
	// inside the try could miss data.
	try (ObjectOutputStream oos = new ObjectOutputStream( new BufferedOutputStream(baos) )){
	    oos.writeObject(object);
	}
	return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    protected static Object toObject(String string ) throws IOException, ClassNotFoundException {
	if (string == null) {
	    return null;
	}
	try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(string))))) {
	    return ois.readObject();
	}
    }

    protected static int compare(byte[] a, byte[] b) {
	// Keeps Util.compare's result when both arrays are present and negates it when either is null.
	return Util.compare(a,b)*(a == null || b == null ? -1 :1);
    }

    // ********************************

    protected byte[] mac2of(byte[] data) {
	assert data != null;
	ECieska.Secret secret0 = this.secret;
	// At least one of the three secret sources must be present.
	if (secret0 == null || (secret0.getKaKeys() == null &&
				secret0.getSecretKey() == null &&
				secret0.getSecretBytes() == null)) {
	    throw new IllegalStateException("secret uninitialized");
	}
	byte[] secret;
	{
	    // Agreement keys take priority: the secret is recomputed from keys[0] as private and
	    // keys[1] as public; otherwise the stored secret bytes are used.
	    Key[] keys = secret0 == null ? null : secret0.getKaKeys();
	    if (keys == null) {
		secret = secret0 == null ? null : secret0.getSecretBytes();
	    } else {
		ECPrivateKey k = (ECPrivateKey)keys[0];
		ECPublicKey p = (ECPublicKey)keys[1];
		try {
		    secret = keyAgreement(k,p).generateSecret();
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
		    throw new IllegalStateException(e);
		}
	    }
	}
	try {
	    Mac mac = Mac.getInstance("HMACSHA256");
	    byte[] mac2keymaterial =
		KDf.getKdf2Instance(secret,encode("metadata")).getBytes(32);
	    SecretKey mac2key = new SecretKeySpec(mac2keymaterial,"MAC");
	    mac.init(mac2key);
	    return mac.doFinal(data);
	} catch (InvalidKeyException | NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }

}
