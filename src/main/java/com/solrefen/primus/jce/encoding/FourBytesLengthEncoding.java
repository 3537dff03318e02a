/*
 * Packs an array of byte arrays into one buffer and unpacks it again. The buffer holds a 4-byte
 * element count, then a 4-byte length and the bytes of each element, with the integers written by
 * SerializationBase. Null input to encode counts as zero elements, and a null element is written
 * with length 0, so decode returns it as an empty array rather than null.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.serialization.SerializationBase;

public class FourBytesLengthEncoding {


	public static byte[] encode(byte[][] in) {

		int size = 0;

		// Example: {{1,2},{}} needs 4 + (4+2) + (4+0) = 14 bytes.
		int length = safeLengthOf(in);

		size += 4;

		for(int i=0;i<length;i++) {
			size += 4 + safeLengthOf(in[i]);
		}

		byte[] bytes = new byte[size];

		int offset=0;

		byte[] lengthBytes = SerializationBase.marshall(length);

		assert lengthBytes != null;
		assert lengthBytes.length == 4;

		DERHelper.copy(lengthBytes,0,bytes,offset,lengthBytes.length);
		offset += lengthBytes.length;

		for(int i=0;i<length;i++) {
			byte[] b = in[i];
			int blength = safeLengthOf(b);
			byte[] l = SerializationBase.marshall(blength);

			assert l != null;
			assert l.length == 4;

			DERHelper.copy(l,0,bytes,offset,l.length);
			offset += l.length;

			DERHelper.copy(b,0,bytes,offset,blength);
			offset += blength;

		}

		assert offset == size;

		return bytes;

	}

	public static byte[][] decode(byte[] in) {

		if(in == null) {
			throw new IllegalArgumentException("null");
		}

		int length,l;
		int offset=0;

		assert in != null;

		if(in.length - offset < 4) {
			throw new IllegalArgumentException("too short for length prefix");
		}

		length = SerializationBase.unmarshall(in,offset,4);

		offset += 4;

		if(length < 0) {
			throw new IllegalArgumentException("negative length: "+length);
		}

		// Each element needs at least its 4-byte prefix, so a count above remaining/4 cannot be
		// satisfied. It is rejected before allocating the outer array.
		if(length > (in.length - offset)/4) {
			throw new IllegalArgumentException("excess length for input: "+length);
		}

		byte[][] bytes = new byte[length][];

		for(int i=0;i<length;i++) {
			if(in.length - offset < 4) {
				throw new IllegalArgumentException("at segment #"+i+": too short for length prefix");
			}

			l = SerializationBase.unmarshall(in,offset,4);
			offset += 4;

			if(l < 0) {
				throw new IllegalArgumentException("at segment #"+i+": negative length: "+l);
			}
			// Each element length is checked against the bytes left; bytes after the last element
			// are not checked and are ignored.
			if(l > (in.length - offset)) {
				throw new IllegalArgumentException("at segment #"+i+": excess length for input: "+l);
			}

			bytes[i] = new byte[l];
			DERHelper.copy(in,offset,bytes[i],0,l);
			offset += l;

		}

		return bytes;

	}

	private static int safeLengthOf(byte[] b) {
		return (b == null)? 0 : b.length;
	}

	private static int safeLengthOf(byte[][] b) {
		return (b == null)? 0 : b.length;
	}

}
