package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.auth.Digest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base58 with a version byte in front and a four-byte checksum at the end, which is checked on
 * decode.
 */
public class Base58Check {
   /**
    * @param in bytes to encode
    *
    * @return Base58 encoding with a zero version byte
    */
   public static String encode(byte[] in) { return encode(in, 0); }

   /**
    * <p>Encodes a byte string as Base 58 with a version byte prepended
    * to the byte string.  The checksum is appended to the encoded
    * string.  Note that there is no way to distinguish between
    * encodings with a zero version and encodings with no version
    * prepended.  No such distinction is made here.</p>
    *
    * @param in bytes to encode
    * @param version a byte value to prepend to the input
    *
    * @return Base58 encoding with the version byte prepended
    *
    * @throws IllegalArgumentException if either version is out of
    * range or the input value is null
    */
   public static String encode(byte[] in, int version) {
      if (in == null) {
         throw new IllegalArgumentException("can't handle null input");
      }
      // Only 0 to 255 fit in the single version byte. Values such as 256 or -1 are rejected here
      // rather than truncated.
      if ((version & ~0xff) != 0) {
         throw new IllegalArgumentException("can't handle "+
            "version "+version);
      }

      // The layout is version, input, then the first four bytes of hash256 applied twice to
      // version plus input. A zero version becomes a leading zero byte and so a leading
      // first-alphabet character.
      byte[] content = Concat.cat(new byte[] { (byte) version }, in);
      byte[] fingerprint =
         Arrays.copyOfRange(Digest.hash256(new byte[][] {
            Digest.hash256(new byte[][] { content }) }), 0, 4);
      byte[] decoded = Concat.cat(content, fingerprint);
      return Base58.encode(decoded);
   }

   /**
    * wrapper around decode(String, int) with the version byte assumed
    * to be zero.  See decode(String, int) for documentation.
    *
    * @param in the bytes
    *
    * @return the bytes with the version byte and checksum removed
    */
   public static byte[] decode(String in) { return decode(in, 0); }

   /**
    * decode base58 to bytes, using only the indicated
    * version byte.
    *
    * @param in bytes to decode
    * @param version byte to choose for decoding
    *
    * @return decoded bytes without version and checksum
    */
   public static byte[] decode(String in, int version) {
      return decode(in, null, version, true);
   }

   /**
    * wrapper around decode(String, String, int) with the version
    * byte assumed to be zero.
    *
    * @param in the bytes
    * @param prefix alternative prefix, see decode(String, String, int)
    *
    * @return the bytes with the version byte and checksum removed
    */
   public static byte[] decode(String in, String prefix) {
      return decode(in, prefix, 0);
   }

   /**
    * decode base58 with a checksum into content and checksum bytes,
    * removing the checksum.  An unlikely, but possible version byte
    * can also be prepended to the byte string.
    *
    * @param in base58 encoding
    * @param prefix if non-null, prepended to the input and decoded
    * as an alternative in case the checksum of the input alone does
    * not match
    * @param version byte we decode
    *
    * @return decoded data
    *
    * @throws IllegalArgumentException if there is no match with the
    * version byte and the hash
    */
   public static byte[] decode(String in, String prefix, int version) {
      return decode(in, prefix, version, true);
   }

   /**
    * decode base58 to bytes, checking for a matching version byte.
    * If check is false, allow decoding alternative forms of any
    * version byte, but return a version with a matching version byte
    * if there is one.
    */
   private static byte[] decode(String in, String prefix, int version,
         boolean check) {

      if (in == null) {
         throw new IllegalArgumentException("can't handle "+
            "null input");
      }
      if ((version & ~0xff) != 0) {
         throw new IllegalArgumentException("can't handle "+
            "version "+version);
      }

      if (prefix == null) {
         prefix = "";
      }

      // Both forms are always decoded. With no prefix they are identical, and the second checksum
      // test repeats the first.
      byte[] decoded = Base58.decode(in);
      byte[] decoded2 = Base58.decode(prefix+in);

      assert decoded != null && decoded2 != null;

      // Four bytes are needed for the checksum. The further byte for the version is checked only
      // after a form is chosen.
      if (decoded.length < 4 || decoded2.length < 4) {
         throw new IllegalArgumentException("input too short");
      }

      byte[] hash =
         Arrays.copyOfRange(decoded, decoded.length-4, decoded.length);
      byte[] hash2 =
         Arrays.copyOfRange(decoded2, decoded2.length-4, decoded2.length);

      byte[] content =
         Arrays.copyOfRange(decoded, 0, decoded.length-4);
      byte[] content2 =
         Arrays.copyOfRange(decoded2, 0, decoded2.length-4);

      byte[] fingerprint =
         Arrays.copyOfRange(Digest.hash256(new byte[][] {
            Digest.hash256(new byte[][] { content }) }), 0, 4);
      byte[] fingerprint2 =
         Arrays.copyOfRange(Digest.hash256(new byte[][] {
            Digest.hash256(new byte[][] { content2 }) }), 0, 4);

      byte[] xcontent;

      // The input alone takes precedence. The prefixed form is used only when the plain form's
      // checksum does not match.
      if (Arrays.equals(hash, fingerprint)) {
         xcontent = content;
      } else if (Arrays.equals(hash2, fingerprint2)) {
         xcontent = content2;
      } else if (check) {
         throw new IllegalArgumentException("bad fingerprint");
      } else {
         // Without check, a failed checksum still yields the prefixed form's content instead of an
         // error.
         xcontent = content2;
      }

      if (xcontent.length < 1) {
         throw new IllegalArgumentException("input too short");
      }

      // Compared as signed bytes, with the int version narrowed the same way, so version 200
      // matches the byte 0xC8.
      byte versionByte = Arrays.copyOfRange(xcontent, 0, 1)[0];

      // Without check, a mismatched version byte is accepted and stripped just like a matching
      // one.
      if (versionByte == (byte) version) {
      } else if (check) {
         throw new IllegalArgumentException("bad version");
      }

      byte[] out = Arrays.copyOfRange(xcontent, 1, xcontent.length);
      return out;
   }

   public static void main(String... args) throws Exception {
      int encode = 0, decode = 0, hex = 0, version = 0;

      for (String arg : args) {
         if (arg.equals("-e")) {
            encode++;
         } else if (arg.equals("-d")) {
            decode++;
         } else if (arg.equals("-h") || arg.equals("-x")) {
            hex++;
         } else if (arg.startsWith("-v")) {
            // For example, "-v5" sets version 5. An out-of-range number is rejected later by
            // encode or decode, and a non-number throws NumberFormatException here.
            version = Integer.parseInt(arg.substring(2));
         } else {
            encode = 2;
         }
      }

      if ((encode+decode) != 1) {
         System.err.println("usage: "+
            Base58Check.class.getSimpleName()+
            " {-e|-d} [-h] [-v<version>]");
      } else if (encode != 0) {
         if (hex == 0) {
            byte[] b = new byte[64];

            // Each read of up to 64 bytes gets its own version byte and checksum and its own
            // output line.
            for (int i; (i = System.in.read(b)) > 0; ) {
               byte[] c = Arrays.copyOf(b, i);
               String s = encode(c, version);
               System.out.println(s);
            }
         } else {
            BufferedReader b =
               new BufferedReader(new InputStreamReader(System.in,
                     StandardCharsets.UTF_8));
            for (String l; (l = b.readLine()) != null;) {
               byte[] c = HexBytesEncoding.decodeCompact(l);
               String s = encode(c, version);
               System.out.println(s);
            }
         }
      } else if (decode != 0) {
         BufferedReader b =
            new BufferedReader(new InputStreamReader(System.in,
                  StandardCharsets.UTF_8));
         for (String l; (l = b.readLine()) != null;) {
            byte[] d = decode(l, version);

            if (hex == 0) {
               System.out.write(d);
            } else {
               System.out.println(HexBytesEncoding.encodeCompact(d));
            }
         }
      }
   }
}
