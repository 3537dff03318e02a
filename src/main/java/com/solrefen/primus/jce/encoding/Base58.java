/*
 * Converts between byte arrays and base-58 text in both directions, and offers a small
 * command-line filter over standard input. Encoding counts the leading zero bytes and writes one
 * first-alphabet character for each. It reads the rest as an unsigned big-endian number and passes
 * it to the BigInteger encoder, which builds digits by repeated division. Decoding reverses this:
 * leading first characters become zero bytes, the whole string is read as one number, and that
 * number's minimal big-endian bytes follow.
 */
package com.solrefen.primus.jce.encoding;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * <p>Base-58 encoding, using an alphabet that leaves out characters
 * that are easily confused when read by humans.  Leading zero bytes
 * are encoded as leading copies of the first alphabet character.</p>
 */
public class Base58 {

   /** the alphabet we are using
    */
   public static final String ALPHABET =  "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
   public static final int BASE = ALPHABET.length();

   static {
      assert BASE == 58;
   }

   private static final BigInteger base = BigInteger.valueOf(BASE);

   /**
    * <p>Encodes a byte string as Base58.</p>
    *
    * @param in bytes to encode
    *
    * @return Base58 encoding
    */
   public static String encode(byte[] in) {
      if (in == null) {
         return null;
      }

      int zeros;

      // When the loop ends, zeros holds the count of leading zero bytes; for an all-zero or empty
      // input it equals the length.
      for (zeros = 0; zeros < in.length; zeros++) {
         if (in[zeros] != 0) {
            break;
         }
      }

      char[] padding = new char[zeros];
      Arrays.fill(padding, ALPHABET.charAt(0));

      in =
         zeros == in.length ? new byte[] { 0 } :
            zeros == 0 ? in :
               Arrays.copyOfRange(in, zeros, in.length);

      // An all-zero remainder becomes a single zero byte whose value 0 encodes to the empty
      // string, so only the padding is left; for example {0,0} gives "11". Signum 1 keeps a high
      // first byte such as 0xFF from being read as negative.
      return new String(padding)+encode(new BigInteger(1, in));
   }

   /**
    * <p>return a base58 encoding of an input value, ignoring all other padding issues.</p>
    *
    * @param in a non-negative value to be converted to base58
    *
    * @return the value's base58 encoding
    */
   public static String encode(BigInteger in) {
      if (in == null) {
         return null;
      }
      if (in.compareTo(BigInteger.ZERO) < 0) {
         throw new IllegalArgumentException("can't handle negative input");
      }

      StringBuilder sb = new StringBuilder();

      // Each pass takes the remainder mod 58 as the lowest remaining digit, so digits come out
      // least significant first; for example 58 yields remainders 0 then 1, appended as "12". Zero
      // skips the loop and gives an empty string.
      while (in.compareTo(BigInteger.ZERO) > 0) {
         BigInteger[] r = in.divideAndRemainder(base);

         assert r != null;
         assert r.length >= 2;

         BigInteger b = r[1];
         assert b != null;

         int bi = b.intValue();
         assert BigInteger.valueOf(bi).equals(b);
         assert bi >= 0;
         assert bi < BASE;

         sb.append(ALPHABET.charAt(bi));

         BigInteger n = r[0];
         assert n != null;
         assert n.compareTo(BigInteger.ZERO) >= 0;
         assert n.compareTo(in) < 0;
         in = n;
      }

      // Reversing puts the most significant digit first, so 58 becomes "21".
      return sb.reverse().toString();
   }

   /**
    * <p>given a Base58 string, decode it into bytes; each leading
    * first-alphabet character becomes a leading zero byte.</p>
    *
    * @param in Base58 encoding
    *
    * @return decoded output
    */
   public static byte[] decode(String in) {
      if (in == null) {
         return null;
      }

      int zeros;

      for (zeros = 0; zeros < in.length(); zeros++) {
         if (in.charAt(zeros) != ALPHABET.charAt(0)) {
            break;
         }
      }

      byte[] padding = new byte[zeros];
      Arrays.fill(padding, (byte) 0);

      BigInteger value = BigInteger.ZERO;

      // Leading first characters add digit 0 while the value is still zero, so they count only
      // through the padding. Any character outside the alphabet throws.
      for (int i = 0; i < in.length(); i++) {
         int digit = ALPHABET.indexOf(in.charAt(i));
         if (digit < 0) {
            throw new IllegalArgumentException("bad character in input");
         }
         assert digit < BASE;
         value =
            value.multiply(base).add(BigInteger.valueOf(digit));
      }

      // toByteArray may add a zero sign byte when the top bit is set, and it gives {0} for the
      // value zero. The loop strips every leading zero so these bytes don't add to the padding;
      // for example "1" decodes to exactly {0}.
      byte[] trimmed = value.toByteArray();

      int i;

      for (i = 0; i < trimmed.length; i++) {
         if (trimmed[i] != 0) {
            break;
         }
      }

      trimmed =
         i == 0 ? trimmed :
            Arrays.copyOfRange(trimmed, i, trimmed.length);

      byte[] result = new byte[padding.length+trimmed.length];

      System.arraycopy(padding, 0, result, 0, padding.length);
      System.arraycopy(trimmed, 0, result, padding.length, trimmed.length);

      return result;
   }

   /**
    * Any unrecognized argument sets encode to 2 so that the usage check fails. The check also
    * fails when both -e and -d are given, neither is given, or one is repeated.
    */
   public static void main(String... args) throws Exception {
      int encode = 0, decode = 0, hex = 0;

      for (String arg : args) {
         if (arg.equals("-e")) {
            encode++;
         } else if (arg.equals("-d")) {
            decode++;
         } else if (arg.equals("-h") || arg.equals("-x")) {
            hex++;
         } else {
            encode = 2;
         }
      }

      if ((encode+decode) != 1) {
         System.err.println("usage: "+
            Base58.class.getSimpleName()+" {-e|-d} [-h]");
      } else if (encode != 0) {
         if (hex == 0) {
            byte[] b = new byte[64];

            // Standard input is read in chunks of up to 64 bytes, and each chunk is encoded on its
            // own line, so line breaks in the output follow how the reads split the input.
            for (int i; (i = System.in.read(b)) > 0; ) {
               byte[] c = Arrays.copyOf(b, i);
               String s = encode(c);
               System.out.println(s);
            }
         } else {
            BufferedReader b =
               new BufferedReader(new InputStreamReader(System.in,
                     StandardCharsets.UTF_8));
            for (String l; (l = b.readLine()) != null;) {
               byte[] c = HexBytesEncoding.decodeCompact(l);
               String s = encode(c);
               System.out.println(s);
            }
         }
      } else if (decode != 0) {
         BufferedReader b =
            new BufferedReader(new InputStreamReader(System.in,
                  StandardCharsets.UTF_8));
         for (String l; (l = b.readLine()) != null;) {
            byte[] d = decode(l);

            if (hex == 0) {
               // Raw decoded bytes are written with no separator between input lines.
               System.out.write(d);
            } else {
               System.out.println(HexBytesEncoding.encodeCompact(d));
            }
         }
      }
   }
}
