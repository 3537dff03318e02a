/*
 * Formats external key identifiers as uppercase hex split into groups of eight characters joined
 * by "-", and parses them back to bytes. The public encode and decode methods accept an optional
 * expected byte length, where -1 means no check, and delegate to protected overloads that take the
 * group size and separator. looksLike checks only the grouping shape. The default identifier
 * length comes from configuration, but nothing in these methods enforces it.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.util.Locale;

public class ExternalKeysIdEncoding {

	private static final int EXTERNAL_KEYS_ID_LENGTH_DEFAULT = 16;
	/**
	 * Read once from configuration when the class loads, with 16 as the fallback.
	 */
	public static final int EXTERNAL_KEYS_ID_LENGTH = PrimusJceConfiguration.getIntegerProperty("EXTERNAL_KEYS_ID_LENGTH", EXTERNAL_KEYS_ID_LENGTH_DEFAULT);
	private static final int EXTERNAL_KEYS_ID_GROUP_SIZE = 8; // hardcoded
	private static final String SEPARATOR = "-"; // hardcoded

	public static String encode(byte[] in) {
		return encode(in,-1);
	}
	public static String encode(byte[] in,int expectedInLength) {
		return encode(in,expectedInLength,EXTERNAL_KEYS_ID_GROUP_SIZE,SEPARATOR);
	}
	protected static String encode(byte[] in,int expectedInLength,int groupSize,String separator) {
		// Null with no positive expected length yields null; null with a positive expected length
		// fails the length check below. So null never reaches the hex step.
		if(in == null && expectedInLength <= 0) {
			return null;
		}
		if(expectedInLength >= 0) {
			int inlength = (in == null)? 0 : in.length;
			if(inlength != expectedInLength) {
				throw new IllegalArgumentException("unexpected external keys id length "+inlength+" (expected "+expectedInLength+")");
			}
		}
		return encode(HexBytesEncoding.encodeCompact(in).toUpperCase(Locale.US),groupSize,separator)
		;
	}
	private static String encode(String in,int groupSize,String separator) {
		if(in == null || separator == null) {
			return in;
		}
		int separatorlength = separator.length();
		if(separatorlength == 0) {
			return in;
		}
		if(groupSize <= 0) {
			return in;
		}
		int i,j;
		int inlength = in.length();

		// Example: 16 bytes give 32 hex characters, so (32-1)/8 = 3 separators and 35 characters
		// in all; a final group shorter than groupSize is allowed.
		int separators =
			(inlength <= groupSize)
			? 0
			: (
				(inlength - 1) / (groupSize)
			)
		;

		int outlength = inlength + separators * separatorlength;

		StringBuilder sb = new StringBuilder(outlength);

		i=0;
		while(i < inlength) {
			if(i > 0) {
				sb.append(separator);
			}
			j = i + groupSize;
			if(j > inlength) {

				j = inlength;
			}
			assert j > i;
			sb.append(in,i,j)
			;
			i = j;
		}

		String out = sb.toString();

		assert out.length() == outlength;

		return out;

	}

	public static byte[] decode(String in) {
		return decode(in,-1);
	}
	public static byte[] decode(String in,int expectedOutLength) {
		return decode(in,expectedOutLength,EXTERNAL_KEYS_ID_GROUP_SIZE,SEPARATOR);
	}
	/**
	 * The expected length is checked against decoded bytes, so input whose separators sit in
	 * different places is still accepted.
	 */
	protected static byte[] decode(String in,int expectedOutLength,int groupSize,String separator) {
		if(in == null && expectedOutLength <= 0) {
			return null;
		}

		byte[] out = HexBytesEncoding.decodeCompact(decode(in,groupSize,separator));
		assert out != null;

		int outlength = out.length;

		if(expectedOutLength >= 0) {
			if(outlength != expectedOutLength) {
				throw new IllegalArgumentException("unexpected external keys id length "+outlength+" (expected "+expectedOutLength+")");
			}
		}
		return out;
	}

	private static String decode(String in,int groupSize,String separator) {

		if(separator == null) {
			return in;
		}
		int separatorlength = separator.length();
		if(separatorlength == 0) {
			return in;
		}
		if(in == null) {
			return in;
		}

		int i,j;
		int inlength = in.length();

		// The separator count is only an estimate to size the builder; the real removal is done by
		// the indexOf loop. For 35 characters it gives 35/9 = 3 and 32 remaining.
		int separators =
			(groupSize <= 0)
			? -1
			: (inlength / (groupSize+separatorlength))
		;
		int outlength =
			(separators == -1)
			? inlength
			: (inlength - separators * separatorlength)
		;
		assert outlength >= 0;

		StringBuilder sb = new StringBuilder(outlength);

		i=0;
		// The text is split at every separator occurrence regardless of position, and the pieces
		// are joined.
		while(i < inlength) {
			assert in != null;
			j = in.indexOf(separator,i);
			if(j == -1) {
				j = inlength;
			}
			assert j >= i;
			sb.append(in,i,j)
			;
			i = j + separatorlength;
		}

		String out = sb.toString();

		return out;

	}

	public static boolean looksLike(String in) {
		return looksLike(in,-1,EXTERNAL_KEYS_ID_GROUP_SIZE,SEPARATOR);
	}

	/**
	 * A null or empty separator, or a non-positive group size, returns true even for null input.
	 * Characters are not checked to be hex digits.
	 */
	protected static boolean looksLike(String in,int expectedOutLength,int groupSize,String separator) {

		if(separator == null) {
			return true;
		}
		int separatorlength = separator.length();
		if(separatorlength == 0) {
			return true;
		}
		if(groupSize <= 0) {
			return true;
		}

		int i,j;

		if(in == null) {
			return false;
		}

		int inlength = in.length();

		int separators = inlength / (groupSize+separatorlength);
		// outlength counts characters with separators removed, so expectedOutLength is compared in
		// characters here, not bytes.
		int outlength = inlength - separators * separatorlength;

		if(expectedOutLength >= 0) {
			if(outlength != expectedOutLength) {
				return false;
			}
		}

		i=0;
		while(i < inlength) {
			assert in != null;
			j = in.indexOf(separator,i);
			if(j == -1) {
				j = inlength;
			}
			assert j >= i;
			// Every segment, including the last, must be at least groupSize characters long;
			// longer segments pass. A separator at the very end also fails.
			if(j < i + groupSize) {
				return false;
			}
			if(j < inlength) {
				if(j + separatorlength == inlength)
				{
					return false;
				}
			}
			i=j + separatorlength;
		}

		return true;

	}
}
