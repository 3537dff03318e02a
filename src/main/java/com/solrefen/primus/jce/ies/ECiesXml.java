/*
 * Configures ECIES on secp256k1 with HMACSHA256, AES/CTR and 256-bit keys, and writes and reads
 * its header as NUL-terminated XML. metaData builds the XML from the current cipher, MAC, key
 * sizes, public keys and derivation. It then feeds the header back through metaDataHook, so the
 * stored encoding equals the emitted header without its trailing NULs. On reading,
 * initFromMetaDataFromInside strips those NULs, requires the bytes to round-trip through the
 * string codec, and parses the XML. It then re-initializes modes and sizes and rebuilds publicKeys
 * from points decoded on the curve of the held private key. Overridable hooks switch on an
 * embedded inner header and its cross-check.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusEncoding;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.Xml;
import com.solrefen.primus.jce.rand.LocalSecureRandom;
import com.solrefen.primus.jce.spi0.ECiesHeaderException;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.ECHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ECiesXml extends ECiesEnc {

	/**
	 * Checked failures from init2 become IllegalStateException, so an unavailable algorithm makes
	 * construction fail.
	 */
	public ECiesXml() {
		try {
			init2();
		} catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void init2() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		final String curve = "secp256k1";

		final String macMode = "HMACSHA256";

		final String cipherMode = "AES/CTR/NoPadding";

		final int macKeySize;
		final int cipherKeySize;

		{
			// macModeImpliesKdfMode is false here, so SHA-256 stays; if a subclass returns true,
			// HMACSHA256 maps to SHA-256 and the assertion still holds.
			String kdfMode = "SHA-256";
			if (macModeImpliesKdfMode())
				kdfMode = kdfShaFromMac(macMode);
			assert kdfMode.equals("SHA-256");

			macKeySize = 256;
			cipherKeySize = 256;
			final int derSize = 16;

			final byte[] nonce = null;
			// The derivation is 16 fresh random bytes, while nonce and encoding start as null;
			// metaDataHook sets the encoding once a header is produced.
			final byte[] der = LocalSecureRandom.randomBytes(derSize);
			final byte[] encoding = null;

			setCurve(curve);
			setMacMode(macMode);
			setKdfMode(kdfMode);
			setKdfInternalOrder("CZi");
			initCipher(cipherMode);
			init(der, encoding, macKeySize, cipherKeySize, nonce);
		}
	}

	/**
	 * With delimiterIsPartOfEncoding false, a header ending in "\n\n" plus a 0 byte yields an
	 * encoding ending in "\n\n". Re-initialization happens only when that differs, and it keeps
	 * derivation, sizes and nonce.
	 */
	protected void metaDataHook(byte[] metadata) {
		byte[] encoding = getEncoding();
		byte[] newencoding = delimiterIsPartOfEncoding() ? metadata : cutTrailingNuls(metadata);
		if (!Arrays.equals(newencoding, encoding)) {
			encoding = newencoding;
			initX(getDerivation(), encoding, getMacSize(), getCipherSize(), getNonce());
		}
	}

	/**
	 * When the hook says the MAC implies the KDF, each MAC change also moves the KDF, e.g.
	 * HMACSHA384 to SHA-384.
	 */
	@Override
	public void setMacMode(String macMode) throws NoSuchAlgorithmException {
		super.setMacMode(macMode);

		if (macModeImpliesKdfMode())
			setKdfMode(kdfShaFromMac(macMode));
	}

	/**
	 * Replaces only the derivation; encoding, sizes and nonce are carried over from the current
	 * state.
	 */
	public void setDerivation(byte[] derivation) {
		initX(derivation, getEncoding(), getMacSize(), getCipherSize(), getNonce());
	}

	@Override
	public int headerLengthNeeded(byte[] bytes) {
		try {
			return lengthNeededForXml(bytes);
		} catch (RuntimeException e) {
			throw new ECiesHeaderException(e);
		}
	}

	/**
	 * The result is the header length including its NUL, or -1 for null input or when no NUL has
	 * arrived yet. For example, "<a/>" followed by 0 and more bytes gives 4 + 1 = 5.
	 */
	private static int lengthNeededForXml(byte[] bytes) {
		if (bytes == null)
			return -1;

		final byte[] split = split(bytes, 0, (byte) 0);

		// split hands back the same array instance when no delimiter exists, so identity, not
		// content, signals "not found".
		if (split == bytes) // not found
			return -1;

		assert split != null;

		return split.length + 1;
	}

	/**
	 * False makes ReceiverPublicKey carry this side's own encoded public key.
	 */
	@Override
	protected boolean encodeOnePublicKeyOnly() {
		return false;
	}

	@Override
	protected boolean doCheckMetaDataEncoding() {
		return false;
	}

	protected boolean delimiterIsPartOfEncoding() {
		return false;
	}

	protected boolean macModeImpliesKdfMode() {
		return false;
	}

	protected boolean embedSuperHeader() {
		return false;
	}

	protected boolean checkSuperHeader() {
		return false;
	}

	@Override
	public byte[] metaData() {
		final byte[] metaData0 = metaData0();
		metaDataHook(Credentials.clone(metaData0));
		return metaData0;
	}

	private byte[] metaData0() {
		try {
			return metaDataVX1();
		} catch (RuntimeException e) {
			throw new ECiesHeaderException(e);
		}
	}

	// XML header terminated by a NUL byte
	private byte[] metaDataVX1() {
		// The single 0 byte is the terminator that headerLengthNeeded searches for.
		return Concat.cat(encode(metaDataVX1Xml()), new byte[] { 0 });
	}

	private String metaDataVX1Xml() {
		// The ephemeral public key is preferred, and the key pair's public key is the fallback; it
		// is written as SenderPublicKey.
		PublicKey to = getEphPublicKey();
		if (to == null && keys != null)
			to = keys.getPublic();
		final byte[] ephPub = encode(to);

		PublicKey from = getPublicKey();
		final byte[] pub = encode(from);

		final byte[] prv = encodeOnePublicKeyOnly() ? null : pub;

		final StringBuilder sb = new StringBuilder();
		final String topTag = "PrimusFileEncryption";
		final String topTagAttributes = " version=\"0.0\"";

		sb.append("<").append(topTag).append(topTagAttributes).append(">").append("\n");

		appendXml(sb, "SignatureAlgo", null);

		appendXml(sb, "CipherAlgo", translate(getCipher()));
		appendXml(sb, "MacAlgo", translate(getMacMode()));
		// Sizes are kept in bits but written in bytes: 256 becomes "32".
		appendXml(sb, "CipherKeyLen", String.valueOf(getCipherSize() / 8));
		appendXml(sb, "MacKeyLen", String.valueOf(getMacSize() / 8));
		appendXml(sb, "MacTagLen", String.valueOf(macLength));
		appendXml(sb, "ReceiverPublicKey", prv == null ? null : hex(prv));
		appendXml(sb, "SenderPublicKey", ephPub == null ? null : hex(ephPub));
		appendXml(sb, "SignaturePublicKey", null);
		appendXml(sb, "TailLength", String.valueOf(0));
		// The Nonce element holds the derivation, not getNonce; on reading it is passed back as
		// init's derivation argument.
		appendXml(sb, "Nonce", hex(getDerivation()));
		if (embedSuperHeader()) {
			// The inner header is the base64 of ECiesEnc's own metaData, which a reader with
			// checkSuperHeader can verify.
			appendXml(sb, "SuperHeader", PrimusEncoding.base64Encode(super.metaData()));
		}

		sb.append("</").append(topTag).append(">").append("\n");

		// The trailing blank line survives into the encoding, because only NULs are stripped on
		// either side.
		sb.append("\n");

		return sb.toString();
	}

	/**
	 * No MAC is checked over the XML header itself.
	 */
	@Override
	protected void checkMetaDataMac() {
	}

	@Override
	protected void initFromMetaDataFromInside(byte[] me1) {
		try {
			initFromMetaDataFromInsideVX1Xml(me1);
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | RuntimeException e) {
			throw new ECiesHeaderException(e);
		}
	}

	private void initFromMetaDataFromInsideVX1Xml(byte[] me1) throws InvalidKeySpecException, NoSuchAlgorithmException {
		if (true && me1 == null)
			throw new IllegalArgumentException("null");
		if (me1.length == 0)
			throw new IllegalArgumentException("empty");

		// Stripping can leave nothing, e.g. a header of only zero bytes, which the next check
		// rejects.
		byte[] ns = cutTrailingNuls(me1);

		if (ns.length == 0)
			throw new IllegalArgumentException("again empty");

		final String ms = decodeString(ns);

		// Bytes that do not survive decode and re-encode unchanged are rejected, so the parsed
		// string matches what was authenticated.
		if (true && !Arrays.equals(encode(ms), ns))
			throw new IllegalArgumentException("bad header string encoding");

		final Xml xml = Xml.valueOf(ms);
		assert xml != null;

		final String signatureAlgo = translate(xml.finddeepStringX("SignatureAlgo"));
		final String cipherAlgo = translate(xml.finddeepStringXcheck("CipherAlgo"));
		final String macAlgo = translate(xml.finddeepStringXcheck("MacAlgo"));
		// Header byte counts become bits: "32" gives 256.
		final int cipherKeyLen = Integer.parseInt(xml.finddeepStringXcheck("CipherKeyLen")) * 8; // bits!
		final int macKeyLen = Integer.parseInt(xml.finddeepStringXcheck("MacKeyLen")) * 8; // bits!
		final String macTagLen = (xml.finddeepStringX("MacTagLen"));
		final byte[] prv = PrimusEncoding.hexDecode(xml.finddeepStringX("ReceiverPublicKey"));
		final byte[] pub = PrimusEncoding.hexDecode(xml.finddeepStringX("SenderPublicKey"));
		final byte[] sig = PrimusEncoding.hexDecode(xml.finddeepStringX("SignaturePublicKey"));
		final String tailLengthAsString = (xml.finddeepStringX("TailLength"));
		final byte[] nonce = PrimusEncoding.hexDecode(xml.finddeepStringX("Nonce"));
		final byte[] superHeader = PrimusEncoding.base64Decode(xml.finddeepStringX("SuperHeader"));

		// This matches what metaDataHook stores on the writing side, so both ends feed the same
		// encoding into init.
		final byte[] enc = delimiterIsPartOfEncoding() ? me1 : ns;

		// A present signature key, or any TailLength other than 0, is rejected.
		if (sig != null && sig.length != 0)
			throw new IllegalArgumentException("SignaturePublicKey not yet supported");

		if (tailLengthAsString != null) {
			int tailLength = Integer.parseInt(tailLengthAsString);
			if (tailLength != 0)
				throw new IllegalArgumentException("non-zero TailLength not yet supported");
		}

		if (macAlgo != null)
			setMacMode(macAlgo);

		// The tag length is checked after the header's MAC mode has been applied.
		if (macTagLen != null) {
			int m = Integer.parseInt(macTagLen);
			if (macLength != m)
				throw new IllegalArgumentException("mac length " + m + " doesn't match " + getMacMode());
		}

		if (macModeImpliesKdfMode()) {
			String kdfMode = kdfShaFromMac(macAlgo);
			if (kdfMode != null)
				setKdfMode(kdfMode);
		}

		// This mirrors init2: the header's derivation, the received encoding, sizes in bits and a
		// null nonce, followed by the cipher.
		init(nonce, enc, macKeyLen, cipherKeyLen, null);
		initCipher(cipherAlgo);

		// The sender key is listed first, wrapped as SenderECPublicKey, then the receiver key;
		// empty elements are skipped.
		final List<PublicKey> pu = new LinkedList<>();

		if (pub != null && pub.length != 0)
			pu.add(new ECiesEncBase.SenderECPublicKey(decodePoint(pub)));

		if (prv != null && prv.length != 0)
			pu.add(decodePoint(prv));

		publicKeys = pu.toArray(new PublicKey[]{});

		// A plain ECiesEnc parses the inner header with this side's key pair, or else its public
		// key, checks its MAC, and re-inits with the same encoding. Every parameter must then
		// equal this object's. Without either key the check is skipped.
		if (superHeader != null && checkSuperHeader()) {
			ECiesEnc h = new ECiesEnc();

			boolean ok = false;

			if (keys != null) {
				h.initKeys(keys);
				ok = true;
			} else if (publicKey != null) {
				h.initKeyX(publicKey);
				ok = true;
			}

			if (ok) {
				h.initFromMetaData(superHeader);
				h.checkMetaDataMac();
				h.init(h.getDerivation(), enc, h.getMacKeySize(), h.getCipherKeySize(), h.getNonce());

				cmpHeaders(this, h);
			}

		}

	}

	/**
	 * Twelve parameters are compared in turn, and the first mismatch throws.
	 */
	private static void cmpHeaders(ECies e, ECies h) {
		if (true && e == h)
			return;
		if (e == null || h == null)
			throw new IllegalArgumentException("null");

		cmp(e.getCipher(), h.getCipher(), "cipher");
		cmp(e.getCipherSize(), h.getCipherSize(), "cipher size");
		cmp(e.getDerivation(), h.getDerivation(), "derivation");
		cmp(e.getEncoding(), h.getEncoding(), "encoding");
		cmp(e.getMacSize(), h.getMacSize(), "mac size");
		cmp(e.getNonce(), h.getNonce(), "nonce");
		cmp(e.getKdfMode(), h.getKdfMode(), "kdf mode");
		cmp(e.getMacMode(), h.getMacMode(), "mac mode");
		cmp(e.getKdfInternalOrder(), h.getKdfInternalOrder(), "kdf internal order");
		cmp(e.getKdfOrder(), h.getKdfOrder(), "kdf order");
		cmp(e.getMacOrder(), h.getMacOrder(), "mac order");
		cmp(e.getOutputOrder(), h.getOutputOrder(), "output order");
	}

	/**
	 * Identical references pass, and exactly one null throws. Classes must match exactly, or
	 * IllegalStateException is thrown. Byte arrays compare by content and other values by equals,
	 * so boxed sizes compare by value.
	 */
	private static void cmp(Object e, Object h, String what) {
		if (true && e == h)
			return;
		if (true && e == null || h == null)
			throw new IllegalArgumentException(what + " is partially null");

		if (e != null && h != null) {
			if (e.getClass() != h.getClass())
				throw new IllegalStateException("cmp: " + what + ": " + e.getClass().getName() + " vs. "
						+ h.getClass().getName());

			if (e instanceof byte[]) {
				if (!Arrays.equals((byte[]) e, (byte[]) h))
					throw new IllegalArgumentException(what + " is different by header");
			} else {
				if (!e.equals(h))
					throw new IllegalArgumentException(what + " is different by header");
			}

		}
	}

	/**
	 * Each element is tab-indented on its own line, and a null value becomes a self-closing tag
	 * such as "<Nonce/>".
	 */
	private StringBuilder appendXml(final StringBuilder sb, String k, String v) {
		assert sb != null;
		assert k != null;

		sb.append("\t");

		if (v == null)
			sb.append("<").append(k).append("/>");
		else
			sb.append("<").append(k).append(">").append(v).append("</").append(k).append(">");

		sb.append("\n");

		return sb;
	}

	/**
	 * The point W is serialized by ECHelper and then passed through encode(byte[]); keys that are
	 * not EC are rejected.
	 */
	protected static byte[] encode(PublicKey key) {
		if (key == null)
			return encode((byte[]) null);
		if (!(key instanceof ECPublicKey))
			throw new IllegalArgumentException(key.getClass().getName() + " unsupported");
		return encode(ECHelper.encode(((ECPublicKey) key).getW()));
	}

	/**
	 * Locale.US keeps the upper-casing independent of the default locale.
	 */
	protected static String hex(byte[] b) {
		return PrimusEncoding.hexEncode(encode(b)).toUpperCase(Locale.US);
	}

	/**
	 * The point is placed on the curve of the local EC private key. Decoding therefore needs keys
	 * holding an ECPrivateKey, and otherwise throws IllegalArgumentException.
	 */
	protected ECPublicKey decodePoint(byte[] point) throws InvalidKeySpecException, NoSuchAlgorithmException {
		if (point == null)
			throw new IllegalArgumentException("no point");
		if (keys == null)
			throw new IllegalArgumentException("no keys defined");
		PrivateKey pri = this.keys.getPrivate();
		if (pri == null)
			throw new IllegalArgumentException("no private key defined");
		if (!(pri instanceof ECPrivateKey))
			throw new IllegalArgumentException("expected a " + ECPrivateKey.class.getName() + " instead of "
					+ pri.getClass().getName());

		ECParameterSpec par = ((ECPrivateKey) pri).getParams();

		return (ECPublicKey) SunObjects.getKeyFactoryInstance("EC")
				.generatePublic(new ECPublicKeySpec(ECHelper.decode(point), par));
	}

	protected ECPublicKey decodePoint(byte[] point, boolean sender) throws InvalidKeySpecException,
			NoSuchAlgorithmException {
		ECPublicKey k = decodePoint(point);
		return sender ? new ECiesEncBase.SenderECPublicKey(k) : k;
	}

	/**
	 * The result is the prefix before the first delimiter at or after offset, e.g. {1,0,2} with
	 * delimiter 0 gives {1}. Null input or offset above the length gives null, and no match
	 * returns in itself.
	 */
	public static byte[] split(byte[] in, int offset, byte delimiter) {
		if (in == null)
			return null;
		if (offset < -1 || offset > in.length)
			return null;
		for (int i = offset; i < in.length; ++i)
			if (in[i] == delimiter)
				return Arrays.copyOfRange(in, 0, i);
		return in;
	}

	/**
	 * Each pass drops one trailing zero: {5,0,0} becomes {5}, all zeros become an empty array, and
	 * null stays null.
	 */
	public static byte[] cutTrailingNuls(byte[] in) {
		while (in != null && in.length > 0 && in[in.length - 1] == 0)
			in = Arrays.copyOf(in, in.length - 1);
		return in;
	}

	/**
	 * Names map both ways between header and JCA forms. Key-size variants collapse, so
	 * "CTR-BE(AES-128)" reads as "AES/CTR/NoPadding" and is written back as "CTR-BE(AES)". Unknown
	 * names pass through unchanged.
	 */
	protected String translate(String in) {
		if (in == null)
			return in;
		if (in.equals("CTR-BE(AES)") || in.equals("CTR-BE(AES-256)") || in.equals("CTR-BE(AES-128)")
				|| in.equals("CTR-BE(AES-192)"))
			return "AES/CTR/NoPadding";
		if (in.equals("AES/CTR/NoPadding"))
			return "CTR-BE(AES)";

		if (in.equals("AES/CBC/PKCS7") || in.equals("AES-256/CBC/PKCS7") || in.equals("AES-128/CBC/PKCS7")
				|| in.equals("AES-192/CBC/PKCS7"))
			return "AES/CBC/PKCS7Padding";
		if (in.equals("AES/CBC/PKCS7Padding"))
			return "AES/CBC/PKCS7";
		if (in.equals("AES/GCM") || in.equals("AES-256/GCM") || in.equals("AES-128/GCM")
				|| in.equals("AES-192/GCM"))
			return "AES/GCM/NoPadding";
		if (in.equals("AES/GCM/NoPadding"))
			return "AES/GCM";

		if (in.equals("HMAC(SHA-256)"))
			return "HMACSHA256";
		if (in.equals("HMACSHA256"))
			return "HMAC(SHA-256)";

		if (in.equals("HMAC(SHA-224)"))
			return "HMACSHA224";
		if (in.equals("HMACSHA224"))
			return "HMAC(SHA-224)";

		if (in.equals("HMAC(SHA-384)"))
			return "HMACSHA384";
		if (in.equals("HMACSHA384"))
			return "HMAC(SHA-384)";

		if (in.equals("HMAC(SHA-512)"))
			return "HMACSHA512";
		if (in.equals("HMACSHA512"))
			return "HMAC(SHA-512)";

		if (in.equals("HMAC(SHA-1)"))
			return "HMACSHA1";
		if (in.equals("HMACSHA1"))
			return "HMAC(SHA-1)";


		if (in.equals("ECDSA(SHA-256)"))
			return "SHA256withECDSA";
		if (in.equals("SHA256withECDSA"))
			return "ECDSA(SHA-256)";

		if (in.equals("ECDSA(SHA-224)"))
			return "SHA224withECDSA";
		if (in.equals("SHA224withECDSA"))
			return "ECDSA(SHA-224)";

		if (in.equals("ECDSA(SHA-384)"))
			return "SHA384withECDSA";
		if (in.equals("SHA384withECDSA"))
			return "ECDSA(SHA-384)";

		if (in.equals("ECDSA(SHA-512)"))
			return "SHA512withECDSA";
		if (in.equals("SHA512withECDSA"))
			return "ECDSA(SHA-512)";

		if (in.equals("ECDSA(SHA-1)"))
			return "SHA1withECDSA";
		if (in.equals("SHA1withECDSA"))
			return "ECDSA(SHA-1)";


		return in;
	}

	/**
	 * An HMAC JCA name maps to its digest, e.g. HMACSHA512 to SHA-512; other input is returned as
	 * given.
	 */
	protected String kdfShaFromMac(String in) {
		if (in == null)
			return in;
		if (in.equals("HMACSHA256"))
			return "SHA-256";
		if (in.equals("HMACSHA224"))
			return "SHA-224";
		if (in.equals("HMACSHA384"))
			return "SHA-384";
		if (in.equals("HMACSHA512"))
			return "SHA-512";
		if (in.equals("HMACSHA1"))
			return "SHA-1";
		return in;
	}

}
