package com.solrefen.primus.jce.encoding;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Conversions between BigInteger values and hex strings or
 * big-endian byte encodings.
 */
public class BigIntegerEncoding {

    /**
     * use to throw a problem if there is an unpadded or non-standard
     * hex string
     */
    static volatile boolean THROW_ON_UNPADDED_HEX_STRING = true;

    /**
     * Prepended so that the first data byte's high bit is never read as a sign.
     */
    private static final byte[] ONEZEROBYTE = new byte[1];

    public static BigInteger bigIntegerFromHexString(String s) {
        // Null and empty strings both parse to zero.
        int length = s == null ? 0 : s.length();
        // Room for the sign byte, one byte per two characters, and one more for a trailing single
        // digit.
        byte[] buf = new byte[length / 2 + 2];

        int i = 0;
        // This leading zero byte keeps the result non-negative: "ff" gives 255, not -1.
        buf[i++] = 0;

        int b = 0, o = 0, flush = 0;

        for (int j = 0; j < length; j++) {
            char c = s.charAt(j);

            // A space ends the current byte. A lone digit before it is an unpadded byte and is
            // rejected unless the flag is off. Repeated spaces add nothing.
            if (Character.isSpaceChar(c)) {
                if (o > 0 && THROW_ON_UNPADDED_HEX_STRING) {
                    throw new IllegalArgumentException("unpadded " +
                            "hex string");
                }
                flush += o >= 1 ? 1 : 0;
            } else {
                int d = Character.digit(c, 16);
                if (d < 0) {
                    throw new IllegalArgumentException("hex " +
                            "input problem at index " + j + " of \"" +
                            s + "\"");
                }
                b <<= 4;
                b |= d;
                o++;
                flush += o >= 2 ? 1 : 0;
            }

            if (flush > 0) {
                buf[i++] = (byte) b;
                flush = 0;
                o = 0;
                b = 0;
            }
        }

        flush += o > 0 ? 1 : 0;

        // A trailing odd digit, as in "abc", is rejected, or kept as its own low byte 0x0c when
        // the flag is off.
        if (flush > 0) {
            if (THROW_ON_UNPADDED_HEX_STRING) {
                throw new IllegalArgumentException("unpadded " +
                        "hex string");
            }
            buf[i++] = (byte) b;
            flush = 0;
            o = 0;
            b = 0;
        }

        assert b == 0 && o == 0 && flush == 0;

        byte[] in = Arrays.copyOfRange(buf, 0, i);

        return new BigInteger(in);
    }

    public static BigInteger bigIntegerFromBytes(byte[] in) {
        return new BigInteger(Concat.cat(ONEZEROBYTE, in));
    }


    /**
     * take a BigInteger value and return a big-endian encoding of the
     * value without a leading zero sign byte.
     */
    public static byte[] encode(BigInteger b) {
        byte[] in = b.toByteArray();

        // Drops only the sign byte toByteArray adds when the top bit is set, so 255 encodes as
        // {0xff}. Zero stays {0}.
        if (in.length > 1 && in[0] == 0) {
            byte[] out = new byte[in.length - 1];
            System.arraycopy(in, 1, out, 0, out.length);
            return out;
        } else {
            return in;
        }
    }

    /**
     * convert a big-endian encoding into a positive BigInteger value.
     * this is the inverse of encode
     */
    public static BigInteger decode(byte[] in) {
       return bigIntegerFromBytes(in);
    }
}
