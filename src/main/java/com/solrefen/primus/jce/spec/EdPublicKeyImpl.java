/*
 * Represents an Edwards or Montgomery public key as raw bytes with an optional oid. It encodes the
 * key as an X.509-shaped DER structure, or as a deprecated text-prefixed form, and parses those
 * encodings back by matching header prefixes computed at class load from zero-filled 32- and
 * 57-byte keys. getAs converts the key to JDK key objects by reflection, splitting the raw bytes
 * into an x-parity flag and a y value. Two configuration flags read at class load change how oids
 * are encoded and how the raw bytes are prepared for the JDK. EdPrivateKeyImpl reuses this class's
 * oids and lengths.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class EdPublicKeyImpl implements PrimusSpecs.EdPublicKey {

  private static final long serialVersionUID = 1290476442478196462L;

  /**
   * Read once at class load. When false, derifyEd always writes eddsaoid, so the sha3 prefix
   * becomes identical to the default one. It must stay above derifiedSample: otherwise the sample
   * fields would be built while this field still holds its default false.
   */
  private static final boolean supportExternalOid = PrimusJceConfiguration.getBooleanProperty(
          "EdPublicKeyImpl.supportExternalOid", true);

  /**
   * When true, getAs passes a copy of the raw bytes through Util.invert before reading the parity
   * bit and y.
   */
  static final boolean invertRawData = PrimusJceConfiguration.getBooleanProperty(
          "EdPublicKeyImpl.invertRawData", true);

  /**
   * When set, getEncoded emits oldFormatPrefix followed by the raw bytes instead of DER. fromBytes
   * accepts both forms either way. The field is volatile so that other threads see a change.
   */
  @Deprecated
  public static volatile boolean use_old_encoding_format = false;
  
  static final String ALGORITHM = "Ed";
  @Deprecated
  private static final String OLD_FORMAT = "Ed";
  private static final String FORMAT = "X.509";

  private static final byte[] eddsaoid = { 
    0x2B, 0x65, 0x70};
  public static final byte[] eddsaoid() {
    return eddsaoid.clone();
  }
  private static final int rawedlen = 32;
  public static final int rawedlen() {
    return rawedlen;
  }
  /**
   * Encoding 32 zero bytes and dropping the last 32 leaves the header that precedes any 32-byte
   * key under eddsaoid.
   */
  private static final byte[] derifiedSample = derifyEd(new byte[rawedlen], null);
  private static final byte[] derifiedFormatPrefix = Arrays.copyOf(derifiedSample, derifiedSample.length - rawedlen);
  @SuppressWarnings("deprecation")
  @Deprecated private static final byte[] oldFormatPrefix = StringEncoding.encode(OLD_FORMAT+":");

  private static final byte[] edsha3oid = { 
    0x2b, 0x06, 0x01, 0x04, 0x01, (byte)0x82, (byte)0xdc, 0x7c, 0x05, 0x02, 0x01 };

  public static final byte[] edsha3oid() {
    return edsha3oid.clone();
  }
  private static final byte[] derifiedSha3Sample = derifyEd(new byte[rawedlen], edsha3oid);
  private static final byte[] derifiedSha3FormatPrefix = Arrays.copyOf(derifiedSha3Sample, derifiedSha3Sample.length - rawedlen);
  

  private static final byte[] xoid = { 0x2b, 0x65, 0x6e };
  public static final byte[] xoid() {
    return xoid.clone();
  }
  
  private static final byte[] ed448oid = { 0x2b, 0x65, 0x71 };
  public static final byte[] ed448oid() {
    return ed448oid.clone();
  }
  private static final int rawed448len = 57;
  public static final int rawed448len() {
    return rawed448len;
  }
  private static final byte[] derified448Sample = derifyEd(new byte[rawed448len], ed448oid);
  private static final byte[] derified448FormatPrefix = Arrays.copyOf(derified448Sample, derified448Sample.length - rawed448len);
  
  private static final byte[] x448oid = { 0x2b, 0x65, 0x6f };
  public static final byte[] x448oid() {
    return x448oid.clone();
  }

  private final byte[] rawData;
  /**
   * Null is encoded as eddsaoid by derifyEd and treated as Ed25519 by getAs.
   */
  private final byte[] oid;

  public EdPublicKeyImpl(byte[] rawData) {
    this(rawData, (byte[])null); // ED 25519
  }
  
  public EdPublicKeyImpl(byte[] rawData, byte[] oid) {
    this.rawData = Credentials.clone(rawData);
    // There is no length-based oid choice as in the private key, so a 57-byte key built without an
    // oid is encoded and converted as Ed25519.
    this.oid = OidEnc.oidOfOid(oid);
  }

  
  @Override
  public String getAlgorithm() {
    return ALGORITHM;
  }

  @Override
  public String getFormat() {
    return FORMAT;
  }

  @Override
  public byte[] getOid() {
    return Credentials.clone(oid);
  }
  
  @Override
  public byte[] getRaw() {
    return Credentials.clone(rawData);
  }

  @SuppressWarnings("deprecation")
  @Override
  public byte[] getEncoded() {
    if(use_old_encoding_format)
      return rawData==null? rawData : Concat.cat(oldFormatPrefix, rawData);
    return rawData==null? rawData :derifyEd(rawData, oid);
  }
  
  private static byte[] derifyEd(byte[] raw, byte[] oid) {
    // Produces SEQUENCE { SEQUENCE { OID }, BIT STRING } whose bit-string content is a 0
    // unused-bits byte followed by raw.
    final byte[] theoid = !supportExternalOid || oid==null? eddsaoid : oid;
    return DERHelper.derify(DERTypes.TYPE_SEQUENCE, 
            DERHelper.derify(DERTypes.TYPE_SEQUENCE, 
                    DERHelper.derify(DERTypes.TYPE_OID, theoid) 
                    ), 
            DERHelper.derify(DERTypes.TYPE_BITSTRING, 
                new byte[] {0}, // trailing bits indication length (byte extended to bit)
                raw) 
            );
  }
  
  /**
   * On first access, this code assumes that 
   * the specific format of the primus-internal encoding
   * (and length) of public ed keys still holds and 
   * spec-compliant DER encoding within the bit string didn't change either.
   * In this case the we can rely on a hardcoded prefix.
   * 
   * This code doesn't support arbitrary new lengths
   * and it is neither spec-compliant nor efficient!!!
   */
  @SuppressWarnings("deprecation")
  public static EdPublicKeyImpl fromBytes(byte[] bytes) {
    assert derifiedFormatPrefix!=null;
    assert derifiedSha3FormatPrefix!=null;
    assert oldFormatPrefix!=null;
    if(bytes==null) throw new IllegalArgumentException("null");
    // Tries the default, sha3, old text and 448 prefixes in that order, taking every byte after
    // the match as raw. The default and text forms leave the oid null.
    if(Util.startsWith(bytes, derifiedFormatPrefix))
      return new EdPublicKeyImpl(Arrays.copyOfRange(bytes, derifiedFormatPrefix.length, bytes.length));
    if(Util.startsWith(bytes, derifiedSha3FormatPrefix))
      return new EdPublicKeyImpl(Arrays.copyOfRange(bytes, derifiedSha3FormatPrefix.length, bytes.length), edsha3oid);
    if(Util.startsWith(bytes, oldFormatPrefix)) 
      return new EdPublicKeyImpl(Arrays.copyOfRange(bytes, oldFormatPrefix.length, bytes.length));
    if(Util.startsWith(bytes, derified448FormatPrefix))
      return new EdPublicKeyImpl(Arrays.copyOfRange(bytes, derified448FormatPrefix.length, bytes.length), ed448oid);
    
    throw new IllegalArgumentException("not an EdPublicKey encoding");
  }

  public static EdPublicKeyImpl fromKey(PublicKey key) {
    // A null key gives null, and a null encoding throws from fromBytes.
    return key==null? null : fromBytes(key.getEncoded());
  }

  public PublicKey getAs(Class<?> clazz) {
    if(clazz==null) return getAs(getClass());
    return getAs(clazz.getName());
  }

  public PublicKey getAs(String clazz) {
    // Identity names return this same instance, not a copy.
    if( clazz==null || 
        clazz.equals(getClass().getName()) ||
        clazz.equals(EdPublicKeyImpl.class.getName()) || 
        clazz.equals(PrimusSpecs.EdPublicKey.class.getName()) ||
        clazz.equals(PrimusSpecs.EdKey.class.getName())
            ) return this;
    if( clazz.equals("java.security.spec.EdECPublicKeySpec") ||
        clazz.equals("sun.security.ec.ed.EdDSAPublicKeyImpl") ||
        clazz.equals("java.security.interfaces.EdECPublicKey") ||
        clazz.equals("java.security.interfaces.EdECKey")
            ){
      // getRaw returns a copy, so inverting and clearing bits below leave rawData untouched.
      final byte[] raw = getRaw();
      if(invertRawData) Util.invert(raw);    
      String name;
      if(Arrays.equals(oid, ed448oid)) name = "Ed448";
      else if(Arrays.equals(oid, x448oid)) name = "X448";
      else if(Arrays.equals(oid, xoid)) name = "X25519";
      else name = "Ed25519";
      
      try {
        Constructor<?> c = Class.forName("java.security.spec.NamedParameterSpec").getDeclaredConstructor(name.getClass());
        c.setAccessible(true);
        Object i = c.newInstance(name);
        // For example, a first byte of 0x85 gives xOdd true and becomes 0x05 before y is read as
        // an unsigned big-endian number. Empty raw gives xOdd false and y 0.
        final boolean xOdd = raw.length > 0 && (raw[0] & 0x80) != 0;
        if(xOdd) raw[0] &= 0x7f;
        BigInteger y = new BigInteger(1, raw);
        Constructor<?> p = Class.forName("java.security.spec.EdECPoint").getDeclaredConstructor(boolean.class, y.getClass());
        p.setAccessible(true);
        // The x-parity flag is taken from the top bit of the encoded y.
        Object point = p.newInstance(xOdd, y);
        Constructor<?> d = Class.forName("java.security.spec.EdECPublicKeySpec").getDeclaredConstructor(i.getClass(), point.getClass());
        d.setAccessible(true);
        KeySpec edSpec = (KeySpec) d.newInstance(i, point);
        
        KeyFactory edKeyFactory = SunObjects.getKeyFactoryInstance(name);
        return edKeyFactory.generatePublic(edSpec);
        
      } catch (
          ClassNotFoundException 
          | IllegalAccessException 
          | InstantiationException 
          | InvocationTargetException 
          | NoSuchMethodException
          | IllegalArgumentException
          | InvalidKeySpecException
          | NoSuchAlgorithmException
          | SecurityException e) {
        // Any reflective or key-factory failure reaches the caller as an IllegalArgumentException
        // wrapping the cause.
        throw new IllegalArgumentException(e);
      }
    }
    throw new IllegalArgumentException("unsupported type "+clazz);
  }
}
