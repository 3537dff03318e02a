package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Base58;
import com.solrefen.primus.jce.encoding.Base58Check;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.Pem;
import com.solrefen.primus.jce.encoding.Pem2;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Base64;

/**
 * A {@linkplain PrimusEncoding} class providing encoding and decoding functionality for different
 * encodings such as {@linkplain #hexEncode(byte[]) hex}, {@linkplain #base58Encode(byte[]) base58},
 * and {@linkplain #base64Encode(byte[]) base64}.
 *
 */
public class PrimusEncoding {

  /**
   * Encodes a byte array in hex (Primus-style, &quot;compact&quot;.)
   * 
   * @param in input bytes
   * @return a hexadecimal representation of the input bytes, a {@linkplain String string}.
   * @see HexBytesEncoding#encodeCompact(byte[])
   */
  public static String hexEncode(byte[] in) {
    // Null input yields null rather than an exception. Every method below repeats this shortcut
    // except derLength, whose int result cannot carry null.
    return in == null ? null : HexBytesEncoding.encodeCompact(in);
  }

  /**
   * Decodes a hex string into a byte array (Primus-style, &quot;compact&quot;.)
   * 
   * @param in hex string
   * @return the bytes
   * @see HexBytesEncoding#decodeCompact(String)
   */
  public static byte[] hexDecode(String in) {
    return in == null ? null : HexBytesEncoding.decodeCompact(in);
  }

  /**
   * Encodes in base64. The character set is &quot;ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/&quot;
   * 
   * @param in input bytes
   * @return a base64 representation of the input bytes, a {@linkplain String string}.
   * @see Base64.Encoder#encodeToString(byte[])
   */
  public static String base64Encode(byte[] in) {
    // The basic encoder uses '=' padding and no line breaks. Output length is 4 * ceil(n / 3), so
    // 5 bytes give 8 characters.
    return in == null ? null : Base64.getEncoder().encodeToString(in);
  }

  /**
   * Decodes a base64 string into a byte array
   * 
   * @param in base64 string
   * @return the bytes
   * @see Base64.Decoder#decode(String)
   */
  public static byte[] base64Decode(String in) {
    // The basic decoder throws IllegalArgumentException for characters outside the alphabet,
    // including whitespace, line breaks and the URL-safe '-' and '_'.
    return in == null ? null : Base64.getDecoder().decode(in);
  }

  /**
   * Encodes in base58.
   * 
   * @param in input bytes
   * @return a base58 representation of the input bytes, a {@linkplain String string}.
   * @see Base58#encode(byte[])
   */
  public static String base58Encode(byte[] in) {
    return in == null ? null : Base58.encode(in);
  }

  /**
   * Decodes a base58 string into a byte array
   * 
   * @param in base58 string
   * @return the bytes
   * @see Base58#decode(String)
   */
  public static byte[] base58Decode(String in) {
    return in == null ? null : Base58.decode(in);
  }

  /**
   * Encodes in base58 while adding a checksum.
   * 
   * @param in input bytes
   * @return a base58check representation of the input bytes, a {@linkplain String string}.
   * @see Base58Check#encode(byte[])
   */
  public static String base58CheckEncode(byte[] in) {
    return in == null ? null : Base58Check.encode(in);
  }

  /**
   * Decodes a base58 string into a byte array verifying the checksum.
   * 
   * @param in base58 string
   * @return the bytes
   * @see Base58Check#decode(String)
   */
  public static byte[] base58CheckDecode(String in) {
    return in == null ? null : Base58Check.decode(in);
  }

  /**
   * Encodes in base58 while adding a checksum with the given version.
   * 
   * @param in input bytes
   * @param version checksum version
   * @return a base58check representation of the input bytes, a {@linkplain String string}.
   * @see Base58Check#encode(byte[], int)
   */
  public static String base58CheckEncode(byte[] in, int version) {
    return in == null ? null : Base58Check.encode(in, version);
  }

  /**
   * Decodes a base58 string into a byte array verifying the checksum with the given version.
   * 
   * @param in base58 string
   * @param version checksum version
   * @return the bytes
   * @see Base58Check#decode(String, int)
   */
  public static byte[] base58CheckDecode(String in, int version) {
    return in == null ? null : Base58Check.decode(in, version);
  }

  /**
   * Encodes a string in UTF-8
   * 
   * @param in an input string, a {@linkplain String string}.
   * @return a UTF-8 representation of the input string
   */
  public static byte[] stringEncode(String in) {
    // Always UTF-8, independent of the platform default charset, so the bytes are the same on
    // every JVM.
    return in == null ? null : in.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Decodes UTF-8 encoded bytes into a string
   * 
   * @param in UTF-8 encoded bytes
   * @return the string, or null if the input is null
   */
  public static String stringDecode(byte[] in) {
    // With a Charset argument, malformed UTF-8 sequences are replaced with U+FFFD instead of
    // throwing. Arbitrary bytes therefore always decode but may not round-trip.
    return in == null ? null : new String(in, StandardCharsets.UTF_8);
  }

  /**
   * PEM value of the X509 certificate. This is a &quot;BEGIN ...&quot; PEM encoding.
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static String pemEncodeCertificate(Certificate in) throws CertificateEncodingException {
    if (in == null) {
      return null;
    }
    // Wraps the single certificate so the array encoder handles both the single and the multiple
    // case.
    return pemEncodeCertificates(new Certificate[] {in});
  }

  /**
   * Decodes a string in PEM (&quot;BEGIN ...&quot;) into an X509 certificate. Returns null
   * if the input contains no certificate.
   * 
   * @param in a string in PEM, a {@linkplain String string}.
   * @return an X509 certificate
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static Certificate pemDecodeCertificate(String in) {
    if (in == null) {
      return null;
    }
    
    // Delegates to the array decoder. Null and empty results both map to null below.
    final Certificate cc[] = pemDecodeCertificates(in);
    
    if (cc == null) {
      return null;
    }
    
    if (cc.length == 0) {
      return null;
    }
    
    // Only the first certificate is returned, and any further ones in the input are silently
    // ignored.
    return cc[0];
  }

  /**
   * PEM values of the X509 certificates. This is a &quot;BEGIN ...&quot; PEM encoding.
   * 
   * @param in an array of certificates
   * @return a PEM representation of the certificates in the array, a {@linkplain String string}.
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static String pemEncodeCertificates(Certificate[] in) throws CertificateEncodingException {
    // Pem.encode is picked by the array's static type: Certificate[], PublicKey[] and PrivateKey[]
    // each select their own overload.
    return in == null ? null : Pem.encode(in);
  }

  /**
   * Decodes a string in PEM (&quot;BEGIN ...&quot;) into an array of X509 certificates.
   * 
   * @param in a string in PEM
   * @return an array of X509 certificates, maybe empty
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static Certificate[] pemDecodeCertificates(String in) {
    // Certificates are decoded through Pem, while public and private keys are decoded through
    // Pem2.
    return in == null ? null : Pem.decode(in);
  }

  /**
   * PEM value of a public key. This is a &quot;BEGIN ...&quot; PEM encoding.
   * 
   * @param in a public key, a {@linkplain PublicKey public key}.
   * @return PEM
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static String pemEncodePublicKey(PublicKey in) {
    if (in == null) {
      return null;
    }
    // Same single-element wrapping as for certificates, selecting the PublicKey[] encoder.
    return pemEncodePublicKeys(new PublicKey[] {in});
  }

  /**
   * Decodes a string in PEM (&quot;BEGIN ...&quot;) into a public key.
   * 
   * @param in a string in PEM
   * @return a public key
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static PublicKey pemDecodePublicKey(String in) {
    if (in == null) {
      return null;
    }
    // Same first-or-null rule as for certificates: a null or empty array gives null, and extra
    // keys are ignored.
    final PublicKey pp[] = pemDecodePublicKeys(in);
    if (pp == null) {
      return null;
    }
    if (pp.length == 0) {
      return null;
    }
    return pp[0];
  }

  /**
   * PEM values of public keys. This is a &quot;BEGIN ...&quot; PEM encoding.
   * 
   * @param in public keys, a {@linkplain PublicKey public key} array.
   * @return PEM
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static String pemEncodePublicKeys(PublicKey[] in) {
    return in == null ? null : Pem.encode(in);
  }

  /**
   * Decodes a string in PEM 
   * (&quot;BEGIN ...&quot;) into a possibly empty array of public keys.
   * 
   * @param in a string in PEM
   * @return an array of public keys, maybe empty
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static PublicKey[] pemDecodePublicKeys(String in) {
    return in == null ? null : Pem2.decodePublicKeys(in);
  }

  /**
   * PEM value of a private key. This is a &quot;BEGIN ...&quot; PEM encoding.
   * 
   * @param in a private key, a {@linkplain PrivateKey private key}.
   * @return PEM
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static String pemEncodePrivateKey(PrivateKey in) {
    if (in == null) {
      return null;
    }
    // Same single-element wrapping, selecting the PrivateKey[] encoder.
    return pemEncodePrivateKeys(new PrivateKey[] {in});
  }

  /**
   * Decodes a string in PEM (&quot;BEGIN ...&quot;) into a private key.
   * 
   * @param in a string in PEM
   * @return a private key
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static PrivateKey pemDecodePrivateKey(String in) {
    if (in == null) {
      return null;
    }
    // Same rule for private keys: a null or empty result gives null, and only the first key is
    // returned.
    final PrivateKey pp[] = pemDecodePrivateKeys(in);
    if (pp == null) {
      return null;
    }
    if (pp.length == 0) {
      return null;
    }
    return pp[0];
  }

  /**
   * PEM values of private keys. This is a &quot;BEGIN ...&quot; PEM encoding.
   * 
   * @param in private keys, a {@linkplain PrivateKey private key} array.
   * @return PEM
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static String
      pemEncodePrivateKeys(PrivateKey[] in) {
    return in == null ? null : Pem.encode(in);
  }

  /**
   * Decodes a string in PEM (&quot;BEGIN ...&quot;) into a possibly empty
   * array of private keys.
   * 
   * @param in a string in PEM
   * @return an array of private keys, maybe empty
   * 
   * @see #pemEncodeCertificate(Certificate)
   * @see #pemEncodeCertificates(Certificate[])
   * @see #pemEncodePrivateKey(PrivateKey)
   * @see #pemEncodePrivateKeys(PrivateKey[])
   * @see #pemEncodePublicKey(PublicKey)
   * @see #pemEncodePublicKeys(PublicKey[])
   * 
   * @see #pemDecodeCertificate(String)
   * @see #pemDecodeCertificates(String)
   * @see #pemDecodePrivateKey(String)
   * @see #pemDecodePrivateKeys(String)
   * @see #pemDecodePublicKey(String)
   * @see #pemDecodePublicKeys(String)
   */
  public static PrivateKey[] pemDecodePrivateKeys(String in) {
    // Decoding goes through Pem2, the same class used for public keys.
    return in == null ? null : Pem2.decodePrivateKeys(in);
  }

  /**
   * Encodes a signature as DER
   * 
   * @param in input signature bytes
   * @return a DER-encoded signature bytes
   * @see DSAHelper#derifyRS(byte[])
   */
  public static byte[] derifyRS(byte[] in) {
    return in == null ? null : DSAHelper.derifyRS(in);
  }

  /**
   * Decodes a DER-encoded signature as an Primus-style uncompressed signature
   * 
   * @param in input DER-encoded signature bytes
   * @return an input signature bytes
   * @see DSAHelper#underifyRS(byte[])
   */
  public static byte[] underifyRS(byte[] in) {
    // With one argument, this overload is chosen over the varargs one because Java prefers a
    // non-varargs match.
    return in == null ? null : DSAHelper.underifyRS(in);
  }

  /**
   * Decodes a DER-encoded signature as an Primus-style uncompressed signature, using the given
   * keys as parameter material.
   * 
   * @param in input DER-encoded signature bytes
   * @param parameterMaterial parameter keys
   * @return an input signature bytes
   * @see DSAHelper#underifyRS(byte[],Key...)
   */
  public static byte[] underifyRS(byte[] in, Key... parameterMaterial) {
    // A call with no keys resolves to underifyRS(byte[]) above, not here. This one is reached only
    // with at least one key or an explicit array, which may be empty.
    return in == null ? null : DSAHelper.underifyRS(in, parameterMaterial);
  }

  /**
   * Optionally encodes a signature as DER
   * 
   * @param in input signature bytes
   * @return the signature bytes
   * @see DSAHelper#optionallyDerifyRS(byte[])
   */
  public static byte[] optionallyDerifyRS(byte[] in) {
    return in == null ? null : DSAHelper.optionallyDerifyRS(in);
  }

  /**
   * Optionally decodes a DER-encoded signature as an Primus-style uncompressed signature
   * 
   * @param in input signature bytes
   * @return the signature bytes
   * @see DSAHelper#optionallyUnderifyRS(byte[])
   */
  public static byte[] optionallyUnderifyRS(byte[] in) {
    return in == null ? null : DSAHelper.optionallyUnderifyRS(in);
  }

  /**
   * Produces the signature's low s value.
   * 
   * @param in input signature bytes
   * @param publicKey the EC public key
   * @return the signature with low s value
   * @see DSAHelper#lowSsignature(byte[], ECPublicKey)
   */
  public static byte[] lowSsignature(byte[] in, ECPublicKey publicKey) {
    // The three lowSsignature overloads differ only by the type of the second argument. A bare
    // null there is ambiguous at compile time and needs a cast.
    return in == null ? null : DSAHelper.lowSsignature(in, publicKey);
  }

  /**
   * Produces the signature's low s value.
   * 
   * @param in input signature bytes
   * @param privateKey the EC private key
   * @return the signature with low s value
   * @see DSAHelper#lowSsignature(byte[], ECPrivateKey)
   */
  public static byte[] lowSsignature(byte[] in, ECPrivateKey privateKey) {
    return in == null ? null : DSAHelper.lowSsignature(in, privateKey);
  }

  /**
   * Produces the signature's low s value.
   * 
   * @param in input signature bytes
   * @param parms the EC parameters
   * @return the signature with low s value
   * @see DSAHelper#lowSsignature(byte[], ECParameterSpec)
   */
  public static byte[] lowSsignature(byte[] in, ECParameterSpec parms) {
    return in == null ? null : DSAHelper.lowSsignature(in, parms);
  }

  /**
   * Makes DER-encoded data readable.
   * 
   * @param in input DER-encoded binary data
   * @return A DER tree (human readable)
   * @see DERObject#valueOf(byte[])
   */
  public static String dumpDER(byte[] in) {
    // All three formatting flags on. dumpDERCompact passes all three off for the same parsed tree.
    return in == null ? null : DERObject.valueOf(in).toString(true, true, true);
  }

  /**
   * Makes DER-encoded data readable, in compact form.
   * 
   * @param in input DER-encoded binary data
   * @return A DER tree (human readable)
   * @see DERObject#valueOf(byte[])
   */
  public static String dumpDERCompact(byte[] in) {
    return in == null ? null : DERObject.valueOf(in).toString(false, false, false);
  }

  /**
   * Reads the DER length from the given encoding.
   * 
   * @param in bytes in DER encoding starting at the DER length byte
   * @return the value of the DER length
   */
  public static int derLength(byte[] in) {
    // No null shortcut here: the input is passed to DERHelper as is, and the int result has no
    // null value.
    return DERHelper.derLength(in);
  }
}
