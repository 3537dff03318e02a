package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

public class DERHelper {

    /**
     * When true, which is the default, a first length byte of 0x80 (indefinite form) is accepted
     * and taken to mean that the content runs to the end of the available bytes. When false, that
     * byte is rejected as an unsupported format.
     */
    private static final boolean supportUnspecifiedDerLengthEncoding = PrimusJceConfiguration.getBooleanProperty("supportUnspecifiedDerLengthEncoding", true);



    @Deprecated
    public static final int TYPE_INTEGER = 0x02;

    @Deprecated
    public static final int TYPE_BITSTRING = 0x03;

    @Deprecated
    public static final int TYPE_OCTET = 0x04;

    @Deprecated
    public static final int TYPE_NULL = 0x05;

    @Deprecated
    public static final int TYPE_OID = 0x06;

    @Deprecated
    public static final int TYPE_SEQUENCE = 0x30;

    static {
        // These run only with assertions enabled. They keep the deprecated constants equal to
        // their counterparts in DERTypes.
        assert TYPE_INTEGER == DERTypes.TYPE_INTEGER;
        assert TYPE_BITSTRING == DERTypes.TYPE_BITSTRING;
        assert TYPE_OCTET == DERTypes.TYPE_OCTET;
        assert TYPE_NULL == DERTypes.TYPE_NULL;
        assert TYPE_OID == DERTypes.TYPE_OID;
        assert TYPE_SEQUENCE == DERTypes.TYPE_SEQUENCE;
    }



    /**
     * Returns the length of the DER encoding of a given non-negative length.
     * @param length given length; must be non-negative
     * @return length of the DER encoding
     * @throws IllegalArgumentException on negative length
     */
    public static int lengthEncodingLength(final int length) {
        // Values 0..127 use the one-byte short form. Larger values take 0x81..0x84 followed by 1
        // to 4 big-endian bytes. For example, 200 needs 2 bytes (81 C8) and 300 needs 3 bytes (82
        // 01 2C).
        if (length < 0)
            throw new IllegalArgumentException("cannot encode negative length");
        if (length > 0x00FFFFFF)
            return 5;
        if (length > 0x0000FFFF)
            return 4;
        if (length > 0x000000FF)
            return 3;
        if (length > 0x0000007F)
            return 2;
        return 1;
    }



    /**
     * Encodes a given non-negative length as DER into a given destination array at a given position,
     * if the destination array is not null. Returns the length of the DER encoding. Can be called
     * without destination array to calculate the length of the encoding.
     * @param length given length; must be non-negative
     * @param assumedLengthEncodingLength assume that not more bytes than these are necessary for encoding
     *                this may be used to prevent another method calls; set to -1 to calculate it
     * @param dest destination array to store into, or null to get back just the length required
     * @param destPos position in {@code dest} where the encoding shall be written to
     * @return length of the DER encoding
     * @throws IllegalArgumentException on invalid parameters
     */
    public static int lengthEncoding(final int length, final int assumedLengthEncodingLength,
                                     byte[] dest, int destPos) {
        // The size is computed before any destination check, so a null dest returns it without
        // validating destPos.
        final int encodedLength = lengthEncodingLength(length);
        if (dest == null)
            return encodedLength;
        if (destPos < 0)
            throw new IllegalArgumentException("negative position");
        // A negative assumption means "no assumption". Otherwise it must cover the real size, or
        // the caller's buffer planning is off.
        if (assumedLengthEncodingLength < 0 || assumedLengthEncodingLength >= encodedLength) {
            // okay
        } else {
            throw new IllegalArgumentException("you assume too little");
        }
        // The whole encoding must fit before any byte is written, so a failure leaves dest
        // untouched.
        if (destPos + encodedLength > dest.length)
            throw new IllegalArgumentException("buffer too small");
        if (length > 0x00FFFFFF) {
            assert encodedLength == 5;
            // 0x84 announces 4 length bytes, written most significant first. Each cast keeps only
            // the low 8 bits of the shifted value.
            dest[destPos++] = (byte) 0x84;
            dest[destPos++] = (byte) (length >> 24);
            dest[destPos++] = (byte) (length >> 16);
            dest[destPos++] = (byte) (length >> 8);
            dest[destPos++] = (byte) length;
        } else if (length > 0x0000FFFF) {
            assert encodedLength == 4;
            dest[destPos++] = (byte) 0x83;
            dest[destPos++] = (byte) (length >> 16);
            dest[destPos++] = (byte) (length >> 8);
            dest[destPos++] = (byte) length;
        } else if (length > 0x000000FF) {
            assert encodedLength == 3;
            dest[destPos++] = (byte) 0x82;
            dest[destPos++] = (byte) (length >> 8);
            dest[destPos++] = (byte) length;
        } else if (length > 0x0000007F) {
            assert encodedLength == 2;
            dest[destPos++] = (byte) 0x81;
            dest[destPos++] = (byte) length;
        } else {
            assert encodedLength == 1;
            dest[destPos++] = (byte) length;
        }
        assert destPos > 0;
        return encodedLength;
    }



    /**
     * Decodes a given DER length encoding from a given source array at a given position and
     * returns the length of the length encoding. If the source array contains fewer bytes
     * than the length decoding requires, an {@code IllegalArgumentException} is thrown.
     * No exception is thrown if there are more bytes available than required, the excess
     * bytes are simply ignored.
     * @param src source array to decode from, must not be null
     * @param srcPos position in source array {@code src} where the encoding begins
     * @param length reference variable where the decoded length shall be stored, may be {@code null}
     * @return length of the length encoding
     * @throws IllegalArgumentException on invalid parameters
     */
    public static int lengthDecoding(final byte[] src, final int srcPos, final int[] length) {
        // A null src counts as zero available bytes and yields "no input". A srcPos past the end
        // gives a negative count and is rejected.
        return lengthDecoding(src, srcPos, safeLengthOf(src) - srcPos, length);
    }



    /**
     * Decodes a given DER length encoding from a given source array at a given position from a
     * given available length of bytes and returns the length of the length encoding.
     * If fewer bytes are available than the length decoding requires, an
     * {@code IllegalArgumentException} caused by a {@code BufferUnderflowException} is thrown.
     * No exception is thrown if there are more bytes available than required, the
     * excess bytes are simply ignored.
     * @param src source array to decode from, must not be null
     * @param off position in source array {@code src} where the encoding begins
     * @param len length of available bytes
     * @param length reference variable where the decoded message length shall be stored,
     *              may be {@code null}
     * @return length of the length encoding
     * @throws IllegalArgumentException on invalid parameters
     */
    public static int lengthDecoding(final byte[] src, int off, int len, final int[] length) {
        // Empty input is checked first and carries a BufferUnderflowException cause. derLength
        // uses that cause to tell "need more bytes" (-2) from "malformed" (-1).
        if (len == 0)
            throw new IllegalArgumentException("no input", new BufferUnderflowException());
        if (len < 0)
            throw new IllegalArgumentException("negative length");
        if (off < 0)
            throw new IllegalArgumentException("negative offset");
        // This catches int overflow of off + len.
        if (off + len < 0)
            throw new IllegalArgumentException("too much");
        if (src == null)
            throw new IllegalArgumentException("null input");
        if (off + len > src.length)
            throw new IllegalArgumentException("out of bounds");
        int lengthValue = src[off++] & 0xFF;
        len--;
        final int encodingLength;
        // Only first bytes 0..132 are handled. 133..255 fall through to "unsupported DER length
        // format".
        if (lengthValue < 128) {
            encodingLength = 1;
        } else if (supportUnspecifiedDerLengthEncoding && lengthValue == 128) {
            encodingLength = 1;
            // The indefinite form reports every remaining byte as content and itself occupies a
            // single byte.
            lengthValue = len;
        } else if (lengthValue == 129) {
            // A truncated long form also reports underflow, so a caller can wait for more input.
            if (len < 1)
                throw new IllegalArgumentException("too short for DER length", new BufferUnderflowException());
            lengthValue = src[off++] & 0xFF;
            len--;
            encodingLength = 2;
        } else if (lengthValue == 130) {
            if (len < 2)
                throw new IllegalArgumentException("too short for DER length", new BufferUnderflowException());
            final int lh = src[off++] & 0xFF;
            final int ll = src[off++] & 0xFF;
            len -= 2;
            // For example, 82 01 2C decodes to 300, with an encoding length of 3.
            lengthValue = lh << 8 | ll;
            encodingLength = 3;
        } else if (lengthValue == 131) {
            if (len < 3)
                throw new IllegalArgumentException("too short for DER length", new BufferUnderflowException());
            final int lh = src[off++] & 0xFF;
            final int lm = src[off++] & 0xFF;
            final int ll = src[off++] & 0xFF;
            len -= 3;
            lengthValue = lh << 16 | lm << 8 | ll;
            encodingLength = 4;
        } else if (lengthValue == 132) {
            if (len < 4)
                throw new IllegalArgumentException("too short for DER length", new BufferUnderflowException());
            final int lhh = src[off++] & 0xFF;
            final int lh = src[off++] & 0xFF;
            final int lm = src[off++] & 0xFF;
            final int ll = src[off++] & 0xFF;
            len -= 4;
            lengthValue = lhh << 24 | lh << 16 | lm << 8 | ll;
            encodingLength = 5;
            // A leading length byte of 0x80 or above overflows int. For example, 84 80 00 00 00
            // would become negative.
            if (lengthValue < 0)
                throw new IllegalArgumentException("DER length negative");
        } else
            throw new IllegalArgumentException("unsupported DER length format: " + lengthValue + " (0x" + HexBytesEncoding.encodeCompact(new byte[] { (byte) lengthValue }) + ")");
        // A null or empty length array discards the decoded value, and only the encoding size is
        // returned.
        if (length != null && length.length >= 1)
            length[0] = lengthValue;
        return encodingLength;
    }



    /**
     * Accepts only minimal length encodings. For example, 81 05 decodes 5 but would need only one
     * byte, so it is rejected.
     */
    public static int checkingLengthDecoding(final byte[] src, final int off, final int len, int[] length) {
        // Uses a scratch slot so the decoded value can be checked even when the caller does not
        // want it.
        if (length == null || length.length < 1)
            length = new int[1];
        final int i = lengthDecoding(src, off, len, length);
        if (i != lengthEncodingLength(length[0]))
            throw new IllegalArgumentException("non-canonical length encoding");
        return i;
    }



    /**
     * Returns the total length of the DER object (type byte, length encoding and data) from the DER header.
     * @param src data to parse DER header from
     * @return total length of the DER object, or a negative value if no DER object was found
     */
    public static int derLength(final byte[] src) {
        return derLength(src, safeLengthOf(src));
    }



    /**
     * Returns the total length of the DER object (type byte, length encoding and data) from the DER header.
     * @param src data to parse DER header from
     * @return total length of the DER object, or a negative value if no DER object was found
     */
    private static int derLength(final byte[] src, final int len) {
        // Returns -2 for incomplete input and -1 for malformed input. The total may exceed the
        // bytes actually present, so the caller must compare.
        if (len == 0)
            return -2;
        final int[] length = new int[] { -1 };
        final int lengthLength;
        final int length0;
        try {
            // The length header starts at index 1, right after the type byte. The type byte itself
            // is not examined.
            lengthLength = lengthDecoding(src, 1, length);
            assert lengthLength >= 0;
            length0 = length[0];
            assert length0 >= 0;
        } catch (IllegalArgumentException e) {
            if (e.getCause() instanceof BufferUnderflowException)
                return -2;
            return -1;
        }
        // For example, header 30 82 01 2C gives 1 + 3 + 300 = 304.
        return 1 + lengthLength + length0;
    }



    /**
     * Copy operation on byte arrays, must not have overlaps.
     * @param src source array
     * @param srcPos source position
     * @param dest destination array
     * @param destPos destination position
     * @param length length
     * @return length copied
     */
    public static int copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        // A null dest writes nothing. A null src zero-fills the range. Either way the requested
        // length is returned.
        if (length == 0 || dest == null) {
            // nothing to do
        } else if (src == null) {
            Arrays.fill(dest, destPos, destPos + length, (byte) 0);
        } else {
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
        return length;
    }



    /**
     * Never throws; a parse failure is returned as the exception's text.
     */
    public static String dump(final byte[] src) {
        try {
            return dumpThrow(src);
        } catch (RuntimeException e) {
            return String.valueOf(e);
        }
    }



    public static String dump(final byte[] src, final int off, final int len) {
        try {
            // copyOfRange pads with zero bytes when off + len runs past the array. Those zeros are
            // then parsed as well.
            return dumpThrow(Arrays.copyOfRange(src, off, off + len));
        } catch (RuntimeException e) {
            return String.valueOf(e);
        }
    }



    public static String dumpThrow(final byte[] src) {
        return String.valueOf(DERObject.valueOf(src));
    }



    public static String deepDump(final byte[] src) {
        try {
            return deepDumpThrow(src);
        } catch (RuntimeException e) {
            return String.valueOf(e);
        }
    }



    /**
     * Appends the dump of each nested element's content, and of its bitstring payload, wherever
     * that parses as DER. Failed attempts are skipped silently.
     */
    public static String deepDumpThrow(final byte[] src) {
        final DERObject der = DERObject.valueOf(src);
        final StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(der));
        final String delimiter = "\n\n";
        // The loop ends when getNested throws, either past the last element or when the object is
        // not a sequence.
        for (int i = 0;; i++) {
            final DERObject n;
            try {
                n = der.getNested(i);
            } catch (RuntimeException e) {
                break;
            }
            try {
                final byte[] d = n.getData();
                final String s = deepDumpThrow(d);
                sb.append(delimiter).append(s);
            } catch (RuntimeException e) {
            }
            try {
                final byte[] d = n.getBitstring();
                final String s = deepDumpThrow(d);
                sb.append(delimiter).append(s);
            } catch (RuntimeException e) {
            }
        }
        return sb.toString();
    }



    /**
     * Unnamed types are labeled by class, with application checked before context and private.
     * Anything else is shown in hex.
     */
    public static String typeName(final int type) {
        final String name = DERTypes.getName(type);
        if (name == null) {
            final int tag = DERTypes.tag(type);
            if (type == DERTypes.application(type))
                return "ATAG#" + tag;
            if (type == DERTypes.context(type))
                return "CTAG#" + tag;
            if (type == DERTypes.private_(type))
                return "PTAG#" + tag;
            return "TYPE#0x" + Integer.toHexString(type);
        }
        return name;
    }



    public static String dumpPlainData(final byte[] data) {
        return (data == null || data.length == 0)
                ? "-"
                : HexBytesEncoding.encodeCompact(data);
    }



    /**
     * The type is truncated to one byte, and null data encodes as zero-length content. For
     * example, type 0x04 with 3 data bytes gives 04 03 followed by the data.
     */
    public static byte[] derify(final int type, final byte[] data) {
        final int datalength = safeLengthOf(data);
        final int derlengthencodinglength = lengthEncodingLength(datalength);
        final byte[] derlengthencoding = new byte[1 + derlengthencodinglength];
        int pos = 0;
        derlengthencoding[pos++] = (byte) type;
        // The exact size is passed as the assumption, so the fit check cannot fail here.
        pos += lengthEncoding(datalength, derlengthencodinglength, derlengthencoding, pos);
        assert pos > 0;
        return Concat.cat(derlengthencoding, data);
    }



    /**
     * The parts are concatenated first and placed under a single header.
     */
    public static byte[] derify(final int type, final byte[]... data) {
        return derify(type, Concat.cat(data));
    }



    private static int safeLengthOf(final byte[] b) {
        return b == null ? 0 : b.length;
    }

}
