package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.auth.Credentials;

import java.util.Arrays;
import java.util.StringTokenizer;

public class OidEnc {

    /**
     * Null passes through as null; the hex is lowercase and has no separators.
     */
    public static String encodeHex(final byte[] in) {
        return in==null?null:HexBytesEncoding.encodeCompact(in);
    }

    public static byte[] decodeHex(final String in) {
        return in==null?null:HexBytesEncoding.decodeCompact(in);
    }

    //------------------------------------
    public static String encode(final byte[] in) {
        if (in==null) {
            return null;
        }
        try {
            // The input is bare OID content bytes, wrapped here with the OID tag and length so the
            // JDK parser (org.ietf.jgss.Oid) can read them. Any failure
            // surfaces as RuntimeException.
            final byte[] in2 = DERHelper.derify(DERTypes.TYPE_OID, in);
            return new org.ietf.jgss.Oid(in2).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] decode(final String in) {
        if (in==null) {
            return null;
        }
        if (in.contains(",")) { // comma separated decimal bytes
            return decodeComma(in);
        } else if (!in.contains(".")) { // b16 plain hex
            return decodeHex(in);
        } else { // b10 oid/normal
            try {
                // The encoder's output carries tag and length; getOid strips them, so every branch
                // returns bare content bytes.
                return DERObject.valueOf(new org.ietf.jgss.Oid(in).getDER()).getOid();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void main(final String... args) throws Exception {
        if (args==null || args.length==0) {
            test();
        } else {
            for (final String arg : args) {
                if (arg!=null) {
                    // Dotted or comma input is printed as hex; anything else is read as hex and
                    // printed dotted.
                    if (arg.contains(".") || arg.contains(",")) {
                        System.out.println(encodeHex(decode(arg)));
                    } else {
                        System.out.println(encode(decodeHex(arg)));
                    }
                }
            }
        }
    }

    //------------------------------------
    /**
     * encode as comma separated decimal bytes in braces, e.g. '{43, 101, 111}'
     */
    public static String encodeComma(final byte[] in) {
        if (in==null) {
            return null;
        } else {
            // Arrays.toString prints signed values, so 0x81 appears as -127.
            return Arrays.toString(in).replace('[','{').replace(']','}');
        }
    }

    public static byte[] decodeComma(final String in) {
        if (in==null) {
            return null;
        } else {
            // Braces, brackets, commas and spaces all delimit, so both "{43, 101}" and "[43, 101]"
            // parse. Byte.parseByte accepts only -128..127 and throws for larger values.
            final StringTokenizer st = new StringTokenizer(in, "[{, }]");
            final byte[] b = new byte[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                b[i++] = Byte.parseByte(st.nextToken());
            }
            return b;
        }
    }

    //------------------------------------
    /**
     * self test of the dotted, hex and comma encodings
     */
    private static void test() {
        // The first two arcs combine as 40 * 1 + 3 = 43, which gives the leading 0x2b. These
        // checks are assertions and do nothing unless the JVM runs with -ea.
        final String normal = "1.3.101.111";
        final String hex = "2b656f";
        final String comma = "{43, 101, 111}";
        final byte[] decoded = decode(normal);
        assert Arrays.equals(decode(normal), decoded);
        assert Arrays.equals(decode(hex), decoded);
        assert Arrays.equals(decode(comma), decoded);
        assert encode(decoded.clone()).equals(normal);
        assert encodeHex(decoded.clone()).equals(hex);
        assert encodeComma(decoded.clone()).equals(comma);
    }

    /**
     * strip the der from an oid, if it is a der
     */
    public static byte[] oidOfOid(final byte[] oid) {
        if (oid==null) {
            return oid;
        } else {
            try {
                // Input that parses as DER returns its content bytes; anything else takes the
                // catch branch.
                return DERObject.valueOf(oid).getOid(); // ok
            } catch (DEREncodingException e) {
                return Credentials.clone(oid); // not a der, return a copy of the derless oid
            }
        }
    }

    /**
     * make sure oid is really a der
     */
    public static byte[] derOfOid(byte[] oid) {
        if (oid==null) {
            return oid;
        } else {
            try {
                DERObject.valueOf(oid).getOid(); // check oid is a der
                // Input that is already DER is returned as the same array.
                return oid; // ok
            } catch (DEREncodingException e) {
                return DERHelper.derify(DERTypes.TYPE_OID, oid); // wrap the derless oid into a der
            }
        }
    }
}
