/*
 * Static helpers for byte and char arrays: bounds-checked copying, in-place reversal of byte order
 * and bit order, prefix and substring matching, and lexicographic comparison. The public matching
 * overloads treat a null array as length zero through safeLengthOf. They then validate offset and
 * length with checkOffsetLength before reading any element. contains calls startsWith at each
 * candidate position, so both share the same range rules. No state is held, but invert and
 * invertbits change the caller's array.
 */
package com.solrefen.primus.jce.serialization;

import java.util.Arrays;

public class Util {

	/**
	 * A zero length returns an empty array before any other check, so null data or a bad offset is
	 * accepted in that case. The offset + length < 0 test catches int overflow: offset 10 with
	 * length Integer.MAX_VALUE wraps negative and is rejected instead of reaching
	 * Arrays.copyOfRange.
	 */
	public static byte[] copyOf(byte[] data, int offset, int length) {
		if (length == 0) {
			return new byte[0];
		} else if (length < 0) {
			throw new IllegalArgumentException("length negative: " + length);
		} else if (offset < 0) {
			throw new IllegalArgumentException("offset negative: " + offset);
		} else if (data == null) {
			throw new IllegalArgumentException("data null");
		} else if (offset > data.length) {
			throw new IllegalArgumentException("offset too big: " + offset + " > " + data.length);
		} else if (offset + length > data.length || offset + length < 0) {
			throw new IllegalArgumentException("length too big for offset: " + length + "+" + offset + " > " + data.length);
		}

		return Arrays.copyOfRange(data, offset, offset + length);
	}

	public static byte[] copyOf(byte[] data) {
		// Null data yields length 0, which returns an empty array rather than throwing.
		return copyOf(data, 0, data == null ? 0 : data.length);
	}

	/**
	 * Returns the argument itself, since an int is passed by value and no copy is needed.
	 */
	public static int copyOf(int data) {
		return data;
	}

	/**
	 * A String cannot be changed, so the same reference is returned.
	 */
	public static String copyOf(String data) {
		return data;
	}

	/**
	 * Swaps element i with its mirror j for length/2 steps, so the middle of an odd-length array
	 * stays put. For example, length 5 swaps 0↔4 and 1↔3. Null or empty arrays are left untouched.
	 */
	public static void invert(byte[] data) {
		for (int i = 0; i < (data == null ? 0 : data.length) / 2; i++) {
			final int j = data.length - 1 - i;
			assert j > 0;
			assert j != i;
			assert j > i;
			final byte temp = data[i];
			data[i] = data[j];
			data[j] = temp;
		}
	}

	/**
	 * Reverses the bit order inside each byte in place; the order of the bytes is unchanged.
	 */
	public static void invertbits(byte[] data) {
		for (int i = 0; i < (data == null ? 0 : data.length); i++) {
			data[i] = bitreverse2(data[i]);
		}
	}

	/**
	 * Moves the lowest bit of b into m eight times, so bit 0 ends at bit 7 and 0x01 becomes 0x80
	 * (-128 as a byte). Sign extension from b >>= 1 does not matter, because only the low eight
	 * bits are ever read.
	 */
	public static byte bitreverse2(byte b) {
		byte m = 0;
		for (int i = 0; i < 8; i++) {
			m <<= 1;
			m |= b & 1;
			b >>= 1;
		}

		return m;
	}

	public static boolean startsWith(byte[] input, byte[] prefix) {
		return startsWith(input, 0, safeLengthOf(input), prefix, 0, safeLengthOf(prefix));
	}

	/**
	 * The early returns come before any range check. An empty prefix matches even with
	 * out-of-range offsets, and an empty input or a longer prefix gives false without validation.
	 */
	public static boolean startsWith(byte[] input, int inputoffset, int inputlength, byte[] prefix, int prefixoffset, int prefixlength) {
		if (prefixlength == 0) {
			return true;
		}

		if (inputlength == 0) {
			return false;
		}

		if (prefixlength > inputlength) {
			return false;
		}

		// Invalid ranges raise IllegalArgumentException here, before any array access could go out
		// of bounds.
		checkOffsetLength(input, inputoffset, inputlength);
		checkOffsetLength(prefix, prefixoffset, prefixlength);
		for (int i = 0; i < prefixlength; i++) {
			if (input[inputoffset + i] != prefix[prefixoffset + i]) {
				return false;
			}
		}

		return true;
	}

	public static boolean startsWith(char[] input, char[] prefix) {
		return startsWith(input, 0, safeLengthOf(input), prefix, 0, safeLengthOf(prefix));
	}

	/**
	 * Same rules as the byte overload, comparing chars.
	 */
	public static boolean startsWith(char[] input, int inputoffset, int inputlength, char[] prefix, int prefixoffset, int prefixlength) {
		if (prefixlength == 0) {
			return true;
		}

		if (inputlength == 0) {
			return false;
		}

		if (prefixlength > inputlength) {
			return false;
		}

		checkOffsetLength(input, inputoffset, inputlength);
		checkOffsetLength(prefix, prefixoffset, prefixlength);
		for (int i = 0; i < prefixlength; i++) {
			if (input[inputoffset + i] != prefix[prefixoffset + i]) {
				return false;
			}
		}

		return true;
	}

	public static boolean contains(byte[] input, byte[] pattern) {
		return contains(input, 0, safeLengthOf(input), pattern, 0, safeLengthOf(pattern));
	}

	/**
	 * Slides a window over the input. At position i it passes the remaining length inputlength -
	 * i, so startsWith never reads past the given input range.
	 */
	public static boolean contains(byte[] input, int inputoffset, int inputlength, byte[] pattern, int patternoffset, int patternlength) {
		if (patternlength == 0) {
			return true;
		}

		if (inputlength == 0) {
			return false;
		}

		if (patternlength > inputlength) {
			return false;
		}

		checkOffsetLength(input, inputoffset, inputlength);
		checkOffsetLength(pattern, patternoffset, patternlength);
		// The bound is inclusive: input length 5 with pattern length 2 tests start positions 0
		// through 3.
		for (int i = 0; i <= inputlength - patternlength; i++) {
			if (startsWith(input, inputoffset + i, inputlength - i, pattern, patternoffset, patternlength)) {
				return true;
			}
		}

		return false;
	}

	public static boolean contains(char[] input, char[] pattern) {
		return contains(input, 0, safeLengthOf(input), pattern, 0, safeLengthOf(pattern));
	}

	public static boolean contains(char[] input, int inputoffset, int inputlength, char[] pattern, int patternoffset, int patternlength) {
		if (patternlength == 0) {
			return true;
		}

		if (inputlength == 0) {
			return false;
		}

		if (patternlength > inputlength) {
			return false;
		}

		checkOffsetLength(input, inputoffset, inputlength);
		checkOffsetLength(pattern, patternoffset, patternlength);
		for (int i = 0; i <= inputlength - patternlength; i++) {
			if (startsWith(input, inputoffset + i, inputlength - i, pattern, patternoffset, patternlength)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Mapping null to zero lets the public overloads accept null arrays.
	 */
	public static int safeLengthOf(byte[] input) {
		return input == null ? 0 : input.length;
	}

	public static int safeLengthOf(char[] input) {
		return input == null ? 0 : input.length;
	}

	/**
	 * Rejects problems in this order: negative values, an offset past the end, overflow of offset
	 * + length, then an end past the array. An offset equal to the array length is allowed. A null
	 * array counts as length 0, so any nonzero range on it fails.
	 */
	private static void checkOffsetLength(byte[] input, int inputoffset, int inputlength) {
		if (inputoffset < 0) {
			throw new IllegalArgumentException("negative offset");
		}

		if (inputlength < 0) {
			throw new IllegalArgumentException("negative length");
		}

		final int length = safeLengthOf(input);
		if (inputoffset > length) {
			throw new IllegalArgumentException("offset out of range");
		}

		final int needed = inputoffset + inputlength;
		// A sum that wraps past Integer.MAX_VALUE turns negative, and it is caught here before the
		// comparison with length.
		if (needed < 0) {
			throw new IllegalArgumentException("offset/length: arithmetic overflow");
		}

		if (needed > length) {
			throw new IllegalArgumentException("offset/length out of range");
		}
	}

	private static void checkOffsetLength(char[] input, int inputoffset, int inputlength) {
		if (inputoffset < 0) {
			throw new IllegalArgumentException("negative offset");
		}

		if (inputlength < 0) {
			throw new IllegalArgumentException("negative length");
		}

		final int length = safeLengthOf(input);
		if (inputoffset > length) {
			throw new IllegalArgumentException("offset out of range");
		}

		final int needed = inputoffset + inputlength;
		if (needed < 0) {
			throw new IllegalArgumentException("offset/length: arithmetic overflow");
		}

		if (needed > length) {
			throw new IllegalArgumentException("offset/length out of range");
		}
	}

	/**
	 * Compares lexicographically by signed byte value, so 0x80 (-128) sorts before 0x01. The same
	 * reference, including two nulls, gives 0, and null sorts before any array. When one array is
	 * a prefix of the other, the shorter sorts first, so {1} < {1,2}.
	 */
	public static int compare(byte[] input1, byte[] input2) {
		if (input1 == input2) {
			return 0;
		} else if (input1 == null) {
			return -1;
		} else if (input2 == null) {
			return 1;
		}

		final int len1 = input1.length;
		final int len2 = input2.length;
		final int min = Math.min(len1, len2);
		for (int i = 0; i < min; i++) {
			final byte b1 = input1[i];
			final byte b2 = input2[i];
			if (b1 < b2) {
				return -1;
			} else if (b1 > b2) {
				return +1;
			}
		}

		if (len2 > min) {
			return -1;
		} else if (len1 > min) {
			return +1;
		}

		return 0;
	}
}
