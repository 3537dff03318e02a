/*
 * Converts DSA-style signatures between two layouts: the plain concatenation of r and s, and a DER
 * SEQUENCE of two INTEGERs. It also converts EC points to and from a DER OCTET STRING that holds
 * an uncompressed point. derifyRS and underifyRS are the two signature directions, and the
 * optionally* wrappers try a parse first and fall back. The output width for r, s and point
 * coordinates comes from padToFromParameters, which reads subprime, order or field sizes from the
 * keys passed in. lowSsignature rewrites a DER signature whose s exceeds half the group order.
 * Four configuration flags, read once when the class loads, switch the individual padding steps on
 * or off; there is no other state.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spec.EdPublicKeyImpl;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

public class DSAHelper {
	/**
	 * padDsaSignature adds the sign byte in derifyRS, padDsaSignature2 widens r and s in
	 * underifyRS, unpadDsaSignature strips leading zeros in derifyRS, and padEcPoint2 widens
	 * coordinates in derifyECPoint; all default to true.
	 */
	private static final boolean padDsaSignature = PrimusJceConfiguration.getBooleanProperty("padDsaSignature", true);
	private static final boolean padDsaSignature2 = PrimusJceConfiguration.getBooleanProperty("padDsaSignature2", true);
	private static final boolean unpadDsaSignature = PrimusJceConfiguration.getBooleanProperty("unpadDsaSignature", true);
	private static final boolean padEcPoint2 = PrimusJceConfiguration.getBooleanProperty("padEcPoint2", true);

	/**
	 * Leading byte that marks an uncompressed point, X followed by Y, as in the SEC 1 point
	 * encoding.
	 */
	private static final int POINT_TYPE_UNCOMPRESSED = 4;

	private static int countLeadingZeros(byte[] in,int offset) {
		return countLeadingZeros(in,offset,(in==null)? 0 : in.length);
	}

	/**
	 * inlen is an exclusive end index, not a length, and the scan stops one byte short of it. A
	 * run of zeros therefore always leaves one byte, so an all-zero half still becomes the single
	 * byte 00.
	 */
	private static int countLeadingZeros(byte[] in,int offset,int inlen) {
		int lz=0;
		while(
			in != null
			&&
			offset+lz < inlen-1
			&&
			in[offset+lz] == (byte)0
		) {
			lz += 1;
		}
		return lz;
	}

	/**
	 * DER for DSA signature
	 */
	public static byte[] derifyRS(byte[] in) {

		if(in == null) {
			throw new IllegalArgumentException("DSA signature null");
		}

		if(in.length % 2 != 0) {
			throw new IllegalArgumentException("DSA signature: length not even (as e.g. 40): "+in.length);
		}

		// The input must split into two equal halves, r then s; for a 40-byte signature each half
		// is 20 bytes.
		int inlengths = in.length / 2;
		assert 2*inlengths == in.length;

		int inoffset0,inlength0,inoffset1,inlength1;
		inlength0 = inlengths;
		inlength1 = inlengths;

		inoffset0 = 0;
		inoffset1 = inlengths;

		assert inlength0 <= in.length;

		// The first half is bounded by its own end index; the second is bounded by the array end.
		// Leading zeros are dropped so that each INTEGER carries its minimal magnitude.
		int unpad0 = (
			unpadDsaSignature
			? countLeadingZeros(in,inoffset0,inlength0)
			: 0
		);

		int unpad1 = (
			unpadDsaSignature
			? countLeadingZeros(in,inoffset1)
			: 0
		);

		inlength0 -= unpad0;
		inlength1 -= unpad1;

		inoffset0 += unpad0;
		inoffset1 += unpad1;

		// A first remaining byte with its high bit set would read as negative in a DER INTEGER, so
		// one zero byte is prepended. Example: in = 00 85 12 34 drops the 00 of r, then needs pad0
		// = 1 for 85, giving 00 85 for r and 12 34 for s.
		int pad0 = (
			(padDsaSignature && (inoffset0 < in.length? in[inoffset0] : (byte)0) < 0)
			? 1
			: 0
		);

		int pad1 = (
			(padDsaSignature && (inoffset1 < in.length? in[inoffset1] : (byte)0) < 0)
			? 1
			: 0
		);

		int outlength0 = inlength0 + pad0;
		int outlength1 = inlength1 + pad1;

		int length0encodinglength = DERHelper.lengthEncodingLength(outlength0);
		int length1encodinglength = DERHelper.lengthEncodingLength(outlength1);

		// The content size counts a tag, a length field and a body for each INTEGER. For the 00 85
		// / 12 34 example with one-byte lengths this is 1+1+2+1+1+2 = 8, and the total output is
		// 10 bytes.
		int preoutlength = 1 + length0encodinglength + outlength0 + 1 + length1encodinglength + outlength1;

		int preoutlengthencodinglength = DERHelper.lengthEncodingLength(preoutlength);

		int outlength = 1 + preoutlengthencodinglength + preoutlength;

		byte[] out = new byte[outlength];

		int i=0;

		// Every length is computed before writing, so the buffer is filled in one forward pass,
		// and the final assertion checks that the sizes matched.
		out[i++] = (byte)DERTypes.TYPE_SEQUENCE;
		i += DERHelper.lengthEncoding(preoutlength,preoutlengthencodinglength,out,i);

		out[i++] = (byte)DERTypes.TYPE_INTEGER;
		i += DERHelper.lengthEncoding(outlength0,length0encodinglength,out,i);
		i += DERHelper.copy(null,0,out,i,pad0);
		i += DERHelper.copy(in,inoffset0,out,i,inlength0);

		out[i++] = (byte)DERTypes.TYPE_INTEGER;
		i += DERHelper.lengthEncoding(outlength1,length1encodinglength,out,i);
		i += DERHelper.copy(null,0,out,i,pad1);
		i += DERHelper.copy(in,inoffset1,out,i,inlength1);

		assert i == out.length;

		return out;

	}

	public static byte[] optionallyUnderifyRS(byte[] in) {
		return optionallyUnderifyRS(in,(Key[])null);
	}

	/**
	 * Any IllegalArgumentException returns the input unchanged. This covers input that is not DER,
	 * and also keys whose sizes disagree, since padToFromParameters reports that the same way.
	 */
	public static byte[] optionallyUnderifyRS(byte[] in,Key[] parameterMaterial) {

		try {
			return underifyRS(in,parameterMaterial);
		} catch (IllegalArgumentException e) {
			return in;
		}
	}

	/**
	 * Input that already parses as a DER signature is returned as is; anything else is treated as
	 * raw r||s and encoded.
	 */
	public static byte[] optionallyDerifyRS(byte[] in) {

		try {
			underifyRS(in);
			return in;
		} catch (IllegalArgumentException e) {
			return derifyRS(in);
		}
	}

	/**
	 * undo DER for DSA signature
	 */
	public static byte[] underifyRS(byte[] in) {
		return underifyRS(in,null);
	}

	/**
	 * Parses SEQUENCE{INTEGER r, INTEGER s} and returns r||s with leading zeros removed and then
	 * padded to a common width. Any structural mismatch throws IllegalArgumentException.
	 */
	public static byte[] underifyRS(byte[] in,Key[] parameterMaterial) {

		if(in == null) {
			throw new IllegalArgumentException("input null");
		}

		int type;
		int length;
		int expectedlength;

		int offset, length0,offset0,offset1,length1;

		int[] extractedlength = new int[1];

		int i=0;

		if(i >= in.length) {
			throw new IllegalArgumentException("not a DER sequence: length too short: "+in.length);
		}

		type=(int)in[i++];

		int expectedtype = DERTypes.TYPE_SEQUENCE;

		if(type != expectedtype) {
			throw new IllegalArgumentException("not a DER sequence: "+type+" instead of "+expectedtype);
		}

		i += DERHelper.lengthDecoding(in,i,extractedlength);

		length = extractedlength[0];
		if(length < 0) {
			throw new IllegalArgumentException("negative length: "+length);
		}
		// The sequence length must cover exactly the rest of the input, so trailing bytes after
		// the signature are rejected.
		expectedlength = in.length - i;
		if(length != expectedlength) {
			throw new IllegalArgumentException("unexpected length: "+length+" instead of "+expectedlength);
		}

		if(i >= in.length) {
			throw new IllegalArgumentException("not a DER sequence: length too short: "+in.length);
		}

		type=in[i++];

		expectedtype = DERTypes.TYPE_INTEGER;

		if(type != expectedtype) {
			throw new IllegalArgumentException("unexpected integer type: "+type+" instead of "+expectedtype);
		}

		i += DERHelper.lengthDecoding(in,i,extractedlength);

		length = extractedlength[0];
		if(length < 0) {
			throw new IllegalArgumentException("negative length: "+length);
		}
		// The two subtracted bytes leave room for at least the tag and length of the second
		// INTEGER.
		int expectedmaxlength = in.length - i - 2;
		if(length > expectedmaxlength) {
			throw new IllegalArgumentException("unexpected length: "+length+" instead of maximal "+expectedmaxlength);
		}

		offset = i;
		length0 = length;

		i += length0;

		// Zero bytes, including the DER sign byte, are skipped; i already points past the whole
		// integer.
		while(length0 > 0 && offset < in.length && in[offset] == 0) {
			length0--;
			offset++;
		}

		offset0 = offset;

		assert i == offset0 + length0;

		if(i >= in.length) {
			throw new IllegalArgumentException("length too short");
		}

		type=in[i++];

		expectedtype = DERTypes.TYPE_INTEGER;

		if(type != expectedtype) {
			throw new IllegalArgumentException("unexpected integer type: "+type+" instead of "+expectedtype);
		}

		i += DERHelper.lengthDecoding(in,i,extractedlength);

		length = extractedlength[0];
		if(length < 0) {
			throw new IllegalArgumentException("negative length: "+length);
		}
		// The second INTEGER must end exactly at the end of the input.
		expectedlength = in.length - i;
		if(length != expectedlength) {
			throw new IllegalArgumentException("unexpected length: "+length+" instead of "+expectedlength);
		}

		offset = i;
		length1 = length;

		i += length1;

		while(length1 > 0 && offset < in.length && in[offset] == 0) {
			length1--;
			offset++;
		}

		offset1 = offset;

		assert i == offset1 + length1;

		assert i == in.length;

		// The width is the larger of the two lengths when they differ, or the key-derived size if
		// that is larger. Example: r = 85 (one byte) and s = 12 34 with no keys gives padTo = 2,
		// so the output is 00 85 12 34.
		int padToSameSize = (
			padDsaSignature2 && (length1 != length0)
			? (
				length0 >= length1
				? length0
				: length1
			)
			: -1
		);
		int padToParameters = (
			padDsaSignature2
			? padToFromParameters(parameterMaterial)
			: -1
		);
		int padTo = (
			padToSameSize >= padToParameters
			? padToSameSize
			: padToParameters
		);
		// With no width known, padTo is -1 and no padding is added. Math.max keeps a value longer
		// than padTo unpadded instead of giving a negative pad.
		int pad0 = Math.max((padTo == -1)? 0 : padTo - length0,0);
		int pad1 = Math.max((padTo == -1)? 0 : padTo - length1,0);

		int outlength = pad0 + length0 + pad1 + length1;

		byte[] out = new byte[outlength];

		int o=0;

		o += DERHelper.copy(null,0,out,o,pad0);
		o += DERHelper.copy(in,offset0,out,o,length0);
		o += DERHelper.copy(null,0,out,o,pad1);
		o += DERHelper.copy(in,offset1,out,o,length1);

		assert o == out.length;

		return out;
	}

	private static int padToFromParameters(Key[] parameterMaterial) throws IllegalArgumentException {
		return padToFromParameters(parameterMaterial,true,false);
	}

	/**
	 * Null keys and unrecognised key types contribute nothing; if no key yields a size the result
	 * is -1. Every size that is found must be equal, otherwise an IllegalArgumentException is
	 * thrown.
	 */
	private static int padToFromParameters(Key[] parameterMaterial,boolean ordersize,boolean fieldsize) throws IllegalArgumentException {

		int padTo = -1;

		int size;
		for(int i=0;i<((parameterMaterial==null)? 0 : parameterMaterial.length);i++) {
			Key k = parameterMaterial[i];
			size=-1;
			if(k == null) {
			}
			else if(k instanceof DSAKey) {
				try {
					// Byte length of the subprime q, rounded up; a 256-bit q gives 32.
					size = (((DSAKey)k).getParams().getQ().bitLength()+7)/8;
				}
				catch(RuntimeException e) {
					throw new IllegalArgumentException(e);
				}
			}
			else if(k instanceof ECKey) {
				if(ordersize || fieldsize) {
					size = padToFromParameters(((ECKey)k).getParams(),ordersize,fieldsize);
				}
			}
			else if(k instanceof PrimusSpecs.EdKey) {
				byte[] oid = ((PrimusSpecs.EdKey)k).getOid();
				// Ed keys use 32 bytes unless their OID is the Ed448 or X448 one, which uses 57.
				size = 32;
				if(
					Arrays.equals(oid,EdPublicKeyImpl.ed448oid())
					||
					Arrays.equals(oid,EdPublicKeyImpl.x448oid())
				) {
					size = 57;
				}
			}
			if(size == -1) {
			} else if(padTo == -1) {
				padTo = size;
			} else if(padTo != size) {
				throw new IllegalArgumentException("inconsistent subprime/field sizes in key material");
			}
		}
		return padTo;

	}

	public static int padToFromParameters(ECParameterSpec params,boolean ordersize,boolean fieldsize) throws IllegalArgumentException {

		int padTo = -1;

		int size=-1;

		// Order size, field size or the larger of the two is chosen by the flags; with both false
		// or params null the result is -1. Exceptions from the parameter getters become
		// IllegalArgumentException.
		if(ordersize || fieldsize) {
			try {
				if(params == null) {
				}
				else {
					int fsize = params.getCurve().getField().getFieldSize();
					int osize = params.getOrder().bitLength();

					int bitsize = 0;

					if(ordersize && fieldsize) {
						bitsize = Math.max(osize,fsize);
					}
					else if(ordersize) {
						bitsize = osize;
					}
					else if(fieldsize) {
						bitsize = fsize;
					}

					// Bits are rounded up to whole bytes, for example a 521-bit order gives
					// (521+7)/8 = 66.
					size = (bitsize + 7)/ 8;
				}
			}
			catch(RuntimeException e) {
				throw new IllegalArgumentException(e);
			}
		}

		if(size == -1) {
		} else if(padTo == -1) {
			padTo = size;
		} else if(padTo != size) {
			throw new IllegalArgumentException("inconsistent subprime/field sizes in key material");
		}

		return padTo;

	}

	/**
	 * EC point (uncompressed representation) retrieved from DER
	 */
	public static ECPoint underifyECPoint(byte[] in) {
		if(in == null) {
			throw new IllegalArgumentException("EC point null");
		}

		byte[] x,y;
		int l,m;

		{

			int o = 0;
			int[] extractedlength = new int[1];

			if(in.length <= o) {
				throw new IllegalArgumentException("EC point format: overall length");
			}
			if(in[o++] != DERTypes.TYPE_OCTET) {
				throw new IllegalArgumentException("EC point format: missing OCTET type");
			}
			o += DERHelper.lengthDecoding(in,o,extractedlength);
			l = extractedlength[0];
			if(l != in.length - o) {
				throw new IllegalArgumentException("EC point format: unexpected length");
			}
			if(in.length <= o) {
				throw new IllegalArgumentException("EC point format: too short");
			}
			// Only the uncompressed form is accepted; compressed points are rejected.
			if(in[o++] != POINT_TYPE_UNCOMPRESSED) {
				throw new IllegalArgumentException("EC point format: missing 'uncompressed point' type");
			}
			// After the type byte is removed, the data must split into equal X and Y halves; the
			// final assertion checks that Y ends exactly at the input end.
			l--;
			// we expect l to be even
			if(l % 2 != 0) {
				throw new IllegalArgumentException("EC point format: odd data length");
			}
			m=l/2;
			l-=m;

			assert m == l;

			x = Arrays.copyOfRange(in , o , o+l );
			y = Arrays.copyOfRange(in , o+l , o+l+m );

			assert o+l+m == in.length;
			assert x.length == y.length;

		}

		BigInteger xbi,ybi;

		xbi = BigIntegerEncoding.decode(x);
		ybi = BigIntegerEncoding.decode(y);

		ECPoint point = new ECPoint(xbi,ybi);

		return point;

	}

	public static byte[] derifyECPoint(ECPoint point) {
		return derifyECPoint(point,null);
	}

	/**
	 * DER for ECPoint
	 */
	public static byte[] derifyECPoint(ECPoint point, Key[] parameterMaterial) {
		if(point == null) {
			throw new IllegalArgumentException("EC point null");
		}

		// The coordinates are encoded separately and then brought to a common width, so both
		// occupy the same span after the type byte.
		byte[] x = BigIntegerEncoding.encode(point.getAffineX());
		byte[] y = BigIntegerEncoding.encode(point.getAffineY());

		int lengthx = x.length;
		int lengthy = y.length;

		int o=0;

		int padToSameSize = (
			padEcPoint2 && (lengthy != lengthx)
			? (
				lengthx >= lengthy
				? lengthx
				: lengthy
			)
			: -1
		);
		// Here the field size is used rather than the order. On a 256-bit field a 31-byte X gets
		// one leading zero, giving 32 bytes.
		int padToParameters = (
			padEcPoint2
			? padToFromParameters(parameterMaterial,false,true)
			: -1
		);
		int padTo = (
			padToSameSize >= padToParameters
			? padToSameSize
			: padToParameters
		);
		int padx = (padTo == -1)? 0 : padTo - lengthx;
		int pady = (padTo == -1)? 0 : padTo - lengthy;

		int pointlength = padx + lengthx + pady + lengthy;

		byte[] dpoint = new byte[pointlength];

		o += DERHelper.copy(null,0,dpoint,o,padx);
		o += DERHelper.copy(x,0,dpoint,o,lengthx);
		o += DERHelper.copy(null,0,dpoint,o,pady);
		o += DERHelper.copy(y,0,dpoint,o,lengthy);

		assert o == dpoint.length;

		// The 04 type byte is prepended, and the result is then wrapped in an OCTET STRING tag and
		// length, which underifyECPoint reverses.
		byte[] p1 = Concat.cat(new byte[] {POINT_TYPE_UNCOMPRESSED} , dpoint);

		int derlengthencodinglength = DERHelper.lengthEncodingLength(p1.length);

		byte[] derlengthencoding = new byte[derlengthencodinglength+1];

		o = 0;

		derlengthencoding[o++] = (byte) DERTypes.TYPE_OCTET;
		o += DERHelper.lengthEncoding(p1.length , derlengthencodinglength , derlengthencoding , o);

		assert o > 0;

		byte[] p2 = Concat.cat(derlengthencoding , p1);

		return p2;

	}


	/**
	 * easy to use method for dynamic switch from high-S -> low-S signature
	 *
	 * @param derSignatureBytes - DER encoded signature
	 *
	 * @param publicKey - extracts parms from public-key
	 */
	public static byte[] lowSsignature(byte[] derSignatureBytes, ECPublicKey publicKey) {
		return lowSsignature(derSignatureBytes, (publicKey == null)? null : publicKey.getParams());
	}

	/**
	 * easy to use method for dynamic switch from high-S -> low-S signature
	 *
	 * @param derSignatureBytes - DER encoded signature
	 *
	 * @param privateKey - extracts parms from private-key
	 */
	public static byte[] lowSsignature(byte[] derSignatureBytes, ECPrivateKey privateKey) {
		return lowSsignature(derSignatureBytes, (privateKey == null)? null : privateKey.getParams());
	}

	/**
	 * easy to use method for dynamic switch from high-S -> low-S signature
	 *
	 * @param derSignatureBytes - DER encoded signature
	 *
	 * @param parms - curve parameters providing the order
	 */
	public static byte[] lowSsignature(byte[] derSignatureBytes, ECParameterSpec parms) {
		// Missing input or parameters short-circuit to the final return with the bytes unchanged.
		if((derSignatureBytes != null) && (parms != null)) {
			DERObject sig = DERObject.valueOf(derSignatureBytes);
			BigInteger s = sig.getNested(1).getInteger();
			BigInteger order = parms.getOrder();
			// Integer division rounds half the order down. With a toy order of 7 the limit is 3: s
			// = 3 is kept, while s = 5 is replaced by 7 - 5 = 2.
			if (s.compareTo(order.divide(BigInteger.valueOf(2))) <= 0) {
				return derSignatureBytes; // already low-S
			} else {
				BigInteger s2 = order.subtract(s);
				BigInteger r = sig.getNested(0).getInteger();
				// toByteArray yields the minimal two's-complement form, so it includes a sign byte
				// where one is needed.
				return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
						DERHelper.derify(DERTypes.TYPE_INTEGER, r.toByteArray()),
						DERHelper.derify(DERTypes.TYPE_INTEGER, s2.toByteArray())
				);
			}
		}
		return derSignatureBytes; // missing signature or parameters: pass unchanged
	}

}
