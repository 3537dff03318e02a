package com.solrefen.primus.jce.encoding;

import java.util.LinkedList;
import java.util.List;

/**
 * Reverses the byte order inside each fixed-size group, while the groups keep their positions.
 * Example with group length 2: 01 02 03 04 becomes 02 01 04 03.
 */
public class EndianessInverter {

	/**
	 * Inverts a sequence of (consecutive, non-overlapping) groups of
	 * fixed length.
	 *
	 * null input -> null output
	 *
	 * @param input - the input sequence. Its length must be a multiple
	 *                of the group length. To be sure: this does not do
	 *                any cryptographic manipulations like padding.
	 * @param grouplength - the length of a group
	 * @return the output sequence, treating every group separately (i.e.
	 *         reverting its endianess (byte order)).
	 */
	public static byte[] invert(byte[] input,int grouplength) {

		if(input == null) {
			return input;
		}

		// Null and empty input come back as the same reference. This happens before the group
		// length is checked, so an invalid group length is not reported for them.
		if(input.length == 0) {
			return input;
		}

		if(grouplength <= 0) {
			throw new IllegalArgumentException("non-positive group length "+grouplength);
		}

		if(input.length % grouplength != 0) {
			throw new IllegalArgumentException("non-appropriate input length "+input.length+" for group length "+grouplength);
		}

		byte[] output = new byte[input.length];

		for(int offset=0;offset < input.length;offset += grouplength) {
			invert(input,offset,grouplength,output,offset);
		}

		return output;
	}

	private static void invert(byte[] input,int inputoffset,int length,byte[] output,int outputoffset) {
		for(int i=0;i < length;i++) {
			output[ outputoffset + i ] = input[ inputoffset + length - 1 - i ];
		}
	}

	/**
	 * Arguments starting with '-' give group lengths and may appear anywhere. Every other argument
	 * is a hex string, printed once per group length in the order given.
	 */
	public static void main(String[] args){
		List<Integer> grouplengths = new LinkedList<>();
		for(String arg : args) {
			if(arg.startsWith("-")) {
				// option specification
				try {
					grouplengths.add(Integer.valueOf(arg.substring(1)));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("bad group length specification "+arg,e);
				}
			}
		}
		if(grouplengths.isEmpty()) {
			throw new IllegalArgumentException("no group length specification(s)");
		}
		for(String arg : args) {
			if(!arg.startsWith("-")) {
				for(Integer grouplength : grouplengths) {
					System.out.println(HexBytesEncoding.encodeCompact(invert(HexBytesEncoding.decodeCompact(arg),grouplength)));
				}
			}
		}
	}
}
