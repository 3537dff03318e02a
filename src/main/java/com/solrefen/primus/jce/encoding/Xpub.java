/*
 * Holds the parts of an extended public key serialization and converts between them, the raw byte
 * form and a prefixed Base58Check string. The parts are the version bytes (magic), depth, parent
 * fingerprint, child number, chain code and key data. getEncoded joins the parts in a fixed order,
 * and fromEncoded splits a 78-byte array at the same offsets. getBase58Encoded and
 * fromBase58Encoded wrap these, adding or stripping an "xpub" or "tpub" prefix that must agree
 * with the magic. Arrays are copied on the way in and the fields are final, so an instance does
 * not change after construction. constructId and parseId build and split
 * "name:derivationpath=path" identifiers.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.auth.Digest;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.StringTokenizer;

public class Xpub implements Serializable {

	private static final long serialVersionUID = 7647425200145332027L;

	/*
	 * magic (version bytes) of an xpub serialization
	 */
	private static final byte[] xpubmagic = { 0x04, (byte)0x88, (byte)0xb2, 0x1e };

	/*
	 * magic (version bytes) of a tpub serialization
	 */
	private static final byte[] tpubmagic = { 0x04, (byte)0x35, (byte)0x87, (byte)0xcf };

	private static final String xpubprefix = "xpub";
	private static final String tpubprefix = "tpub";
	
	public static byte[] getXpubMagic() {
		return clone(xpubmagic);
	}
	public static byte[] getTpubMagic() {
		return clone(tpubmagic);
	}

	/**
	 * marshall and unmarshall use this order for childnumber, most significant byte first.
	 */
	private static final ByteOrder endianess = ByteOrder.BIG_ENDIAN;

	private final byte[] magic;
	private final int depth;
	private final byte[] parentfingerprint;
	// must be handled in big endian!!!
	private final int childnumber;
	private final byte[] chaincode;
	private final byte[] keydata;
	
	/**
	 * Each array is cloned and null stays null; lengths are not checked, so getEncoded yields
	 * whatever length the parts add up to.
	 */
	public Xpub(byte[] magic, int depth, byte[] parentfingerprint, int childnumber, byte[] chaincode, byte[] keydata) {
		super();
		this.magic = clone(magic);
		this.depth = depth;
		this.parentfingerprint = clone(parentfingerprint);
		this.childnumber = childnumber;
		this.chaincode = clone(chaincode);
		this.keydata = clone(keydata);
	}

	public Xpub(int depth, byte[] parentfingerprint, int childnumber, byte[] chaincode, byte[] keydata) {
		this(xpubmagic, depth, parentfingerprint, childnumber, chaincode, keydata);
	}

	/*
	 * xpub at depth 0 with a zero parent fingerprint and child number 0.
	 * note that the passed data is not validated.
	 */
	public Xpub(byte[] chaincode, byte[] keydata) {
		this(0, new byte[4], 0, chaincode, keydata);
	}
	
	/**
	 * Depth and child number both come from the derivation path through PrimusSignatureSpi; the
	 * magic is always the xpub one.
	 */
	public Xpub(String path, byte[] parentfingerprint, byte[] chaincode, byte[] keydata) {
		this(xpubmagic, PrimusSignatureSpi.derivationChainDepth(path),
				parentfingerprint, PrimusSignatureSpi.derivationChainChild(path), chaincode, keydata);
	}
	

	public byte[] getEncoded() {
		// The cast below keeps only the low byte, so values outside 0 to 255 are rejected instead
		// of truncated.
		if (depth < 0 || depth > 0xff) {
			throw new PrimusProviderException("cannot encode depth " + depth);
		}

		// With correctly sized parts this is 4 magic + 1 depth + 4 fingerprint + 4 child number +
		// 32 chain code + 33 key data = 78 bytes.
		return Concat.cat(
				magic, 
				new byte[] { (byte)depth }, 
				parentfingerprint, 
				marshall(childnumber), 
				chaincode, 
				keydata); 
	}
	
	public static Xpub fromEncoded(byte[] encoded) {
		if (encoded == null) {
			throw new IllegalArgumentException("can't handle null input");
		}
		
		if (encoded.length != 78) {
			throw new IllegalArgumentException("can't handle xpub of lengths other than 78 bytes");
		}
		
		// Offsets mirror getEncoded; masking with 0xff makes a depth byte of 0xff read as 255, not
		// -1.
		return new Xpub(
				Arrays.copyOfRange(encoded, 0, 4),
				Arrays.copyOfRange(encoded, 4, 5)[0] & 0xff,
				Arrays.copyOfRange(encoded, 5, 9),
				unmarshall(Arrays.copyOfRange(encoded, 9, 13)),
				Arrays.copyOfRange(encoded, 13, 45),
				Arrays.copyOfRange(encoded, 45, 78));
	}
	
	public String getBase58Encoded() {
		// An unknown magic gives an empty prefix, so the result is then the bare Base58Check text.
		return prefixFromMagic(magic) + Base58Check.encode(getEncoded());
	}
	
	private static String prefixFromMagic(byte[] magic) {
		if (Arrays.equals(magic, xpubmagic)) {
			return xpubprefix;
		}
		else if (Arrays.equals(magic, tpubmagic)) {
			return tpubprefix;
		}
		else {
			return ""; // return empty string rather than null
		}
	}
	
	/**
	 * A null string returns null instead of throwing; without a known prefix, prefix stays null,
	 * version is 0 and the prefix/magic check below is skipped.
	 */
	public static Xpub fromBase58Encoded(String encoded) {
		String prefix = null;
		int version = 0;
		
		if (encoded == null) {
			return null;
		} else if (encoded.startsWith(xpubprefix)) {
			prefix = xpubprefix;
			version = 4;
		} else if (encoded.startsWith(tpubprefix)) {
			prefix =tpubprefix;
			version = 4;
		}
		
		encoded = encoded.substring( prefix == null ? 0 : prefix.length());

		// strip surplus leading 0x00/0x01 bytes down to 78 bytes
		byte[] decoded = Concat.cat(new byte[] { (byte)version }, Base58Check.decode(encoded, prefix, version));
		
		// The version byte was prepended to the decoded bytes, and leading 0x00 or 0x01 bytes are
		// dropped only while the array exceeds 78; for example 80 bytes starting 0x00 0x01 shrink
		// to 78, and fromEncoded rejects any other final length.
		while (decoded.length > 78 && (decoded[0] == 0x0 || decoded[0] == 0x1)) {
			decoded = Arrays.copyOfRange(decoded, 1, decoded.length);
		}
		
		Xpub xpub = fromEncoded(decoded);
		// An "xpub" string carrying tpub magic, or the reverse, is rejected.
		if (prefix != null && !prefix.equals(prefixFromMagic(xpub.magic))) {
			throw new IllegalArgumentException("prefix and magic don't match");
		} else {
			return xpub;
		}
	}

	private static byte[] clone(byte[] b) {
		return b == null ? b : b.clone();
	}
	
	private static byte[] marshall(int i) {
		return ByteBuffer.allocate(4).order(endianess).putInt(i).array();
	}

	/**
	 * Fewer than four bytes makes getInt throw BufferUnderflowException.
	 */
	public static int unmarshall(byte[] data) {
		return ByteBuffer.wrap(data).order(endianess).getInt();
	}
	
	/**
	 * First four bytes of Digest.hash160 of the given public key.
	 */
	static byte[] parentfingerprint(byte[] publickey) {
		return Arrays.copyOfRange(Digest.hash160(publickey), 0, 4);
	}

	String dump() {
		return "magic: " + HexBytesEncoding.encodeCompact(magic)
				+ "\ndepth: " + depth
				+ "\nparentfingerprint: " + HexBytesEncoding.encodeCompact(parentfingerprint)
				+ "\nchildnumber: " + childnumber
				+ "\nchaincode: " + HexBytesEncoding.encodeCompact(chaincode)
				+ "\nkeydata: " + HexBytesEncoding.encodeCompact(keydata)
				+ "\n";
	}
	
	public String toString() {
		String prefix = prefixFromMagic(magic);
		// Unknown magic yields an empty prefix, shown as "?"; unlike dump, no key material is
		// printed.
		return "magic " + (prefix == null || prefix.length() == 0 ? "?" : prefix) + " depth " + depth;
	}

	/**
	 * Rejecting ':' keeps the result splittable by parseId into exactly two tokens; for example
	 * ("k", "m/0") gives "k:derivationpath=m/0", and null arguments become the text "null".
	 */
	public static String constructId(String keyname, String keyderivationpath) {
		// turn null into the literal "null"
		keyname = String.valueOf(keyname);
		keyderivationpath = String.valueOf(keyderivationpath);
		
		if (keyname.contains(":")) {
			throw new IllegalArgumentException("can't have ':' in this kind of key name");
		}
		
		if (keyderivationpath.contains(":")) {
			throw new IllegalArgumentException("can't have ':' in this kind of key derivation path");
		}
		
		return keyname + ":derivationpath=" + keyderivationpath;
	}
	
	public static void parseId(String id, String[] keyname, String[] keyderivationpath) {
		// A null or empty array is swapped for a local one, so the caller gets no value back for
		// it; both slots are reset to null first, so a null id leaves them null.
		keyname = keyname == null || keyname.length == 0 ? new String[1] : keyname;
		keyderivationpath = keyderivationpath == null || keyderivationpath.length == 0 ? new String[1] : keyderivationpath;
		keyname[0] = keyderivationpath[0] = null;

		if (id == null) {
			return;
		}

		// StringTokenizer skips empty tokens, so ":x" counts as one token and is rejected, while
		// "a::b" counts as two and passes.
		final StringTokenizer t = new StringTokenizer(id, ":");
		
		if (t.countTokens() != 2) {
			throw new IllegalArgumentException("bad token count for key derivation path");
		}
		
		keyname[0] = t.nextToken();

		String path = t.nextToken();
		// The "derivationpath=" label is optional; a bare path after the colon is kept unchanged.
		if (path.startsWith("derivationpath=")) {
			path = path.substring("derivationpath=".length());			
		}

		keyderivationpath[0] = path;
	}
	
	public static void main(String ... args) throws Exception {
		boolean dump = false;
		// Each "-dump" toggles between the full dump and the short toString for the arguments
		// after it; a failing argument prints its exception and the loop continues.
		for (String s : args) {
			if ("-dump".equals(s)) {
				dump = !dump;
			} else {
				try {
					Xpub xpub = fromBase58Encoded(s);
					String out = dump ? xpub.dump() : xpub.toString();
					System.out.println(out);
				}
				catch (RuntimeException e) {
					System.err.println(e);
				}
			}
		}
	}
}
