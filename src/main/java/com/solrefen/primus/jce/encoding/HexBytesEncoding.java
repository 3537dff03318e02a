/*
 * Converts bytes to lowercase two-digit hex text and back, either with a separator between bytes
 * or compact, and main runs the conversion as a stdin-to-stdout filter. Separated text is built
 * with Integer.toHexString and split with a StringTokenizer, compact text is parsed two characters
 * at a time, and the char-array variants use lookup tables. Null input gives empty output.
 */
package com.solrefen.primus.jce.encoding;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Hex encoding, decoding, compacting and spreading by a space
 */
public class HexBytesEncoding {
    
    public static final String HEXBYTES = "0123456789ABCDEFabcdef";
    
    private static final char[] HEXBYTES_OUT = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private static final String HEXBYTES_IN_1 = "0123456789abcdef", HEXBYTES_IN_2 = "0123456789ABCDEF";

    public static String encode(byte[] in) {
        return encode(in, " ");
    }

    public static String encodeCompact(byte[] in) {
        return encode(in, "");
    }

    public static String encode(byte[] in, String separator) {
        final int len = in == null ? 0 : in.length;
        // Capacity allows two digits plus one separator per byte, one separator more than is used.
        final StringBuilder s = new StringBuilder(len * (2 + separator.length()));
        for (int i = 0; i < len; i++) {
            if (i > 0)
                s.append(separator);
            // Masking maps negative bytes into 0..255, so (byte)-1 gives "ff"; values below 16
            // give one digit, e.g. "a", hence the zero padding.
            String h = Integer.toHexString(in[i] & 0xff);
            if (h.length() == 1) {
                s.append("0");
            }
            s.append(h);
        }
        return s.toString();
    }
    
    public static char[] encodeCompactChars(byte[] in) {

        final int len = in == null ? 0 : in.length;
        final char[] s = new char[len*2];
        int j = 0;

        for (int i = 0; i < len; i++) {

            int c = in[i] & 0xff;

            // High nibble first, e.g. 0xA7 gives 'a' then '7'.
            s[j++] = HEXBYTES_OUT[c>>4];
            s[j++] = HEXBYTES_OUT[c&0xf];
        }

        return s;
    }

    public static byte[] decode(String in) {
        return decode(in, " ");
    }

    private static byte[] decode(String in, String separator) {
        assert separator != null && !separator.equals("");
        assert separator.length() == 1;
        StringTokenizer t = new StringTokenizer(in == null ? "" : in, separator);
        byte[] b = new byte[t.countTokens()];
        int i = 0;
        while (t.hasMoreTokens()) {
            // byteValue keeps only the low 8 bits, so a token such as "1ff" yields 0xff; a non-hex
            // token throws NumberFormatException.
            b[i] = Integer.valueOf(t.nextToken(), 16).byteValue();
            i++;
        }
        return b;
    }

    public static byte[] decodeCompact(String in) {
        final int inlen = (in == null ? "" : in).length();
        byte[] b = new byte[inlen / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = Integer.valueOf(in.substring(i * 2,
                    i * 2 + 2), 16).byteValue();
        }
        // Full pairs are parsed before the odd-length check, so "abc" parses "ab" and then throws.
        if (inlen % 2!=0)
            throw new NumberFormatException("trailing nibble");
        return b;
    }

    public static byte[] decodeCompactChars(char[] in) {
        final int inlen = in == null ? 0 : in.length;
        byte[] b = new byte[inlen/2];
        int j = 0;
        for (int i = 0; i < b.length; i++) {
            char c1 = in[j++];
            char c2 = in[j++];
            // E.g. 'A','7' gives (10<<4)|7 = 0xA7.
            b[i] = (byte)((val(c1) << 4) | val(c2));
        }
        if (inlen % 2!=0)
            throw new NumberFormatException("trailing nibble");
        return b;
    }

    private static int val(char c) {
        // Tries the lowercase table, then the uppercase one, so either case is accepted.
        int a = HEXBYTES_IN_1.indexOf(c);
        if (a != -1)
            return a;
        int b = HEXBYTES_IN_2.lastIndexOf(c);
        if (b != -1)
            return b;
        throw new NumberFormatException("bad hex char: " + c);
    }

    public static void main(String[] args) throws Exception {

        int encode = 0;
        int decode = 0;
        int compact = 0;

        for (String arg : args) {

            if (arg.equals("-e")) {
                encode++;
            } else if (arg.equals("-d")) {
                decode++;
            } else if (arg.equals("-c")) {
                compact++;
            } else {
                // Any unrecognised argument pushes encode to 2 so the usage check below rejects
                // the call.
                encode = 2;
            }
        }

        // Requires exactly one of -e or -d and at most one -c.
        if (encode + decode != 1 || compact > 1) {
            System.err.println("usage: " + HexBytesEncoding.class.getSimpleName() + " {-e|-d} [-c]");
        } else if (encode != 0) {
            byte[] b = new byte[64];
            // Reads up to 64 bytes per call and prints one hex line per read; copyOf trims to the
            // bytes actually read.
            for (int i; (i = System.in.read(b)) > 0;) {
                byte[] c = Arrays.copyOf(b, i);
                String s = compact == 0 ? encode(c) : encodeCompact(c);
                System.out.println(s);
            }
        } else if (decode != 0) {
            BufferedReader b = new BufferedReader(new InputStreamReader(
                    System.in, StandardCharsets.UTF_8));
            // Each input line is decoded on its own and written to stdout as raw bytes.
            for (String l; (l = b.readLine()) != null;) {
                byte[] d = compact == 0 ? decode(l) : decodeCompact(l);
                System.out.write(d);
            }
        }
    }
}
