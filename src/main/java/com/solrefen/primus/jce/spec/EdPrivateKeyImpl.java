/*
 * Holds an Edwards-curve private key as raw bytes plus an optional oid, and converts it to and
 * from a PKCS#8-shaped DER encoding. derifyEd builds that encoding. The static prefixes come from
 * encoding zero-filled keys of each expected length and cutting the key bytes off the end.
 * fromBytes matches its input against those prefixes to recover the raw bytes and the oid, and
 * getAs hands the key to the JDK Edwards-curve key classes by reflection. Sizes and oids come from
 * EdPublicKeyImpl, so changing them there changes both classes.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.OidEnc;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class EdPrivateKeyImpl implements PrimusSpecs.EdPrivateKey {

  private static final long serialVersionUID = -7760790188717292683L;
  private static final String ALGORITHM = "Ed";
  private static final String FORMAT = "PKCS#8";

  private static final byte[] eddsaoid = EdPublicKeyImpl.eddsaoid();
  public static final byte[] eddsaoid() {
    return eddsaoid.clone();
  }
  /**
   * 32*2 = 64 bytes. Static fields initialize in text order, so eddsaoid and rawedlen must stay
   * above every sample field that derifyEd builds from them.
   */
  private static final int rawedlen = EdPublicKeyImpl.rawedlen()*2;
  private static final byte[] derifiedSample = derifyEd(new byte[rawedlen], null);
  /**
   * Keeping all but the last 64 bytes of the sample leaves the header that precedes any 64-byte
   * key under the default oid, whatever the key's contents are.
   */
  private static final byte[] derifiedFormatPrefix = Arrays.copyOf(derifiedSample, derifiedSample.length - rawedlen);
  
  private static final byte[] edsha3oid = EdPublicKeyImpl.edsha3oid();
  public static final byte[] edsha3oid() {
    return edsha3oid.clone();
  }
  /**
   * The same derivation with edsha3oid gives a separate header, which fromBytes uses to restore
   * that oid.
   */
  private static final byte[] derifiedSha3Sample = derifyEd(new byte[rawedlen], edsha3oid);
  private static final byte[] derifiedSha3FormatPrefix = Arrays.copyOf(
      derifiedSha3Sample, derifiedSha3Sample.length - rawedlen);
  
  /**
   * 64/2 = 32 bytes, the length getRawPrivatePart keeps. The inner octet lengths differ from the
   * 64-byte case, so these prefixes do not match 64-byte encodings.
   */
  private static final int rawedlen2 = rawedlen/2;
  private static final byte[] derifiedSample2 = derifyEd(new byte[rawedlen2], null);
  private static final byte[] derifiedFormatPrefix2 = Arrays.copyOf(derifiedSample2, derifiedSample2.length - rawedlen2);
  
  private static final byte[] derifiedSha3Sample2 = derifyEd(new byte[rawedlen2], edsha3oid);
  private static final byte[] derifiedSha3FormatPrefix2 = Arrays.copyOf(
      derifiedSha3Sample2, derifiedSha3Sample2.length - rawedlen2);
  
  private static final byte[] ed448oid = EdPublicKeyImpl.ed448oid();
  public static final byte[] ed448oid() {
    return ed448oid.clone();
  }

  private static final int rawed448len = EdPublicKeyImpl.rawed448len();
  /**
   * 57-byte keys are always encoded with ed448oid here, matching the constructor's length rule.
   */
  private static final byte[] derified448Sample = derifyEd(new byte[rawed448len], ed448oid);
  private static final byte[] derified448FormatPrefix = Arrays.copyOf(derified448Sample, derified448Sample.length - rawed448len);
  
  // 306e020100300506032b6570 04620460
  private static final byte[] cardanoPrefix = HexBytesEncoding.decodeCompact("306e020100300506032b657004620460");

  /**
   * Never null-checked in the constructor; getEncoded and getEncodedShort return null when it is
   * null.
   */
  private final byte[] rawData;
  /**
   * Null means the default: getOid then reports eddsaoid, and derifyEd encodes with eddsaoid.
   */
  private byte[] oid = null;

  public EdPrivateKeyImpl(byte[] rawData) {
    this.rawData = Credentials.clone(rawData);
    // Only a 57-byte input selects an oid here; any other length leaves oid null until setOid is
    // called.
    if(rawData!=null && rawData.length==rawed448len) setOid(ed448oid); 
    
  }
  
  public EdPrivateKeyImpl(byte[] rawData, byte[] oid) {
    this(rawData);
    // A non-null oid overrides the length-based choice, so 57 bytes passed with edsha3oid end up
    // with edsha3oid.
    if(oid!=null) setOid(oid);
  }
  
  @Override
  public String getAlgorithm() {
    return ALGORITHM;
  }

  @Override
  public String getFormat() {
    return FORMAT;
  }
  
  public void setOid(final byte[] oid) {
    // getAs compares the value stored here with ed448oid and the X oids using Arrays.equals to
    // pick the curve name.
    this.oid = OidEnc.oidOfOid(oid);
  }
  
  @Override
  public byte[] getOid() {
    final byte[] o = Credentials.clone(oid);
    return o==null? eddsaoid() : o;
  }
  
  @Override
  public byte[] getRaw() {
    return Credentials.clone(rawData);
  }

  @Override
  public byte[] getEncoded() {
    // Encodes all stored bytes, so a 64-byte key produces a 64-byte octet payload, while
    // getEncodedShort keeps 32 of them.
    return rawData==null? null : derifyEd(rawData, oid);
  }

  @Override
  public byte[] getEncodedShort() {
    final byte[] raw = getRawPrivatePart();
    return raw==null? null : derifyEd(raw, oid);
  }

  private byte[] getRawPrivatePart() {
    final byte[] raw = getRaw();
    // Keeps bytes 0 to 31 of a copy regardless of the stored length; for a 57-byte key, only those
    // first 32 are encoded.
    return raw==null? null : Arrays.copyOfRange(raw, 0, 32);
  }
  
  private static byte[] derifyEd(byte[] raw, byte[] oid) {
    // Produces SEQUENCE { INTEGER 0, SEQUENCE { OID }, OCTET STRING wrapping an inner OCTET STRING
    // of raw }.
    final byte[] o = oid==null? eddsaoid : oid;
    return DERHelper.derify(DERTypes.TYPE_SEQUENCE, 
            DERHelper.derify(DERTypes.TYPE_INTEGER, new byte[] {0}), 
            DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_OID, o) 
                ), 
            DERHelper.derify(DERTypes.TYPE_OCTET, 
                DERHelper.derify(DERTypes.TYPE_OCTET, raw) 
                ));
  }
  
  /**
   * On first access, this code assumes that the specific format
   * (and length) of the primus-internal encoding 
   * of private ed keys still holds and spec-compliant DER
   * encoding within the octet string didn't change either 
   * In this case the we can rely on a hardcoded prefix.
   * 
   * This code doesn't support arbitrary new lengths
   * and it is neither spec-compliant nor efficient!!!
   */
  public static EdPrivateKeyImpl fromBytes(byte[] bytes) {
    assert derifiedFormatPrefix!=null;
    assert derifiedSha3FormatPrefix!=null;
    // A null input throws rather than returning null.
    if(bytes==null) throw new IllegalArgumentException("null");
    // Prefixes are tried in order: 64-byte default, 64-byte sha3, 32-byte default, 32-byte sha3,
    // 448, then cardanoPrefix. Everything after the matched prefix, up to the end, becomes the raw
    // data.
    if(Util.startsWith(bytes, derifiedFormatPrefix))
      return new EdPrivateKeyImpl(Arrays.copyOfRange(bytes, derifiedFormatPrefix.length, bytes.length));
    if(Util.startsWith(bytes, derifiedSha3FormatPrefix)) {
      final EdPrivateKeyImpl k = new EdPrivateKeyImpl(Arrays.copyOfRange(bytes, derifiedSha3FormatPrefix.length, bytes.length));
      k.setOid(edsha3oid);
      return k;
    }
    if(Util.startsWith(bytes, derifiedFormatPrefix2))
      return new EdPrivateKeyImpl(Arrays.copyOfRange(bytes, derifiedFormatPrefix2.length, bytes.length));
    if(Util.startsWith(bytes, derifiedSha3FormatPrefix2)) {
      final EdPrivateKeyImpl k = new EdPrivateKeyImpl(Arrays.copyOfRange(bytes, derifiedSha3FormatPrefix2.length, bytes.length));
      k.setOid(edsha3oid);
      return k;
    }
    if(Util.startsWith(bytes, derified448FormatPrefix)) {
      final EdPrivateKeyImpl k = new EdPrivateKeyImpl(Arrays.copyOfRange(bytes, derified448FormatPrefix.length, bytes.length));
      k.setOid(ed448oid);
      return k;
    }
    if(Util.startsWith(bytes, cardanoPrefix))
      return new EdPrivateKeyImpl(Arrays.copyOfRange(bytes, cardanoPrefix.length, bytes.length));
    
    throw new IllegalArgumentException("not an EdPrivateKey encoding");
  }

  public static EdPrivateKeyImpl fromKey(PrivateKey key) {
    // Round-trips through the key's own encoding, so any PrivateKey whose getEncoded starts with a
    // known prefix is accepted. A null key gives null; a null encoding throws.
    return key==null? null : fromBytes(key.getEncoded());
  }

  public PrivateKey getAs(Class<?> clazz) {
    // A null class resolves to this class, which the identity check in getAs(String) answers with
    // this.
    if(clazz==null) return getAs(getClass());
    return getAs(clazz.getName());
  }

  public PrivateKey getAs(String clazz) {
    // Names of this class or its interfaces return this same instance, not a copy.
    if( clazz==null || 
        clazz.equals(getClass().getName()) ||
        clazz.equals(EdPrivateKeyImpl.class.getName()) || 
        clazz.equals(PrimusSpecs.EdPrivateKey.class.getName()) ||
        clazz.equals(PrimusSpecs.EdKey.class.getName())
            ) return this;
    // JDK names are served by building a NamedParameterSpec from the curve name, wrapping it with
    // the private bytes in an EdECPrivateKeySpec, and generating the key from a KeyFactory
    // supplied by SunObjects.
    if( clazz.equals("java.security.spec.EdECPrivateKeySpec") ||
        clazz.equals("sun.security.ec.ed.EdDSAPrivateKeyImpl") ||
        clazz.equals("java.security.interfaces.EdECPrivateKey") ||
        clazz.equals("java.security.interfaces.EdECKey")
            ) {
      // The JDK spec receives the whole raw key for Ed448, otherwise only the first 32 bytes.
      final byte[] rawPrivatePart = Arrays.equals(oid, ed448oid)? getRaw() : getRawPrivatePart();
      
      String name;
      // A null oid or any unlisted oid falls through to Ed25519.
      if(Arrays.equals(oid, ed448oid)) name = "Ed448";
      else if(Arrays.equals(oid, EdPublicKeyImpl.x448oid())) name = "X448";
      else if(Arrays.equals(oid, EdPublicKeyImpl.xoid())) name = "X25519";
      else name = "Ed25519";
      try {
        // Classes are looked up by name at runtime. Every reflective or key-factory failure,
        // including a missing class, reaches the caller as an IllegalArgumentException wrapping
        // the cause.
        Constructor<?> c = Class.forName("java.security.spec.NamedParameterSpec").getDeclaredConstructor(name.getClass());
        c.setAccessible(true);
        Object i = c.newInstance(name);
        Constructor<?> d = Class.forName("java.security.spec.EdECPrivateKeySpec").getDeclaredConstructor(i.getClass(), rawPrivatePart.getClass());
        d.setAccessible(true);
        KeySpec edSpec = (KeySpec) d.newInstance(i, rawPrivatePart);
        
        KeyFactory edKeyFactory = SunObjects.getKeyFactoryInstance(name);
        return edKeyFactory.generatePrivate(edSpec);
        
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
        throw new IllegalArgumentException(e);
      }
    }
    // Any other class name is rejected.
    throw new IllegalArgumentException("unsupported type "+clazz);
  }
}
