/*
 * Pairs an Ed private key with an optional chain code and path, and delegates algorithm, format,
 * OID, raw bytes and the inner encoding to the wrapped PrimusSpecs.EdPrivateKey. getEncoded wraps
 * the inner encoding and the chain code in a SEQUENCE only when a chain code is present. fromDER
 * undoes either form using EdPrivateKeyImpl.fromBytes.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;

public class EdCkdPrivateKeyImpl implements PrimusSpecs.EdCkdPrivateKeyWithChainCode {

  private static final long serialVersionUID = 4830927988056399402L;

  private final PrimusSpecs.EdPrivateKey edPrivateKey;
  private final byte[] chainCode;
  private final String path;

  public EdCkdPrivateKeyImpl(PrimusSpecs.EdPrivateKey edPrivateKey, byte[] chainCode) {
    this(edPrivateKey, chainCode, null);
  }

  public EdCkdPrivateKeyImpl(PrimusSpecs.EdPrivateKey edPrivateKey, byte[] chainCode, String path) {
    // A null chain code is accepted and gives the bare encoding.
    if (edPrivateKey == null) {
      throw new IllegalArgumentException("null edPrivateKey");
    }
    this.edPrivateKey = edPrivateKey;
    this.chainCode = Credentials.clone(chainCode);
    this.path = path;
  }

  @Override
  public String getAlgorithm() {
    return edPrivateKey.getAlgorithm();
  }

  @Override
  public String getFormat() {
    return edPrivateKey.getFormat();
  }

  @Override
  public byte[] getOid() {
    return edPrivateKey.getOid();
  }

  @Override
  public byte[] getEncoded() {
    byte[] encodedEd = getEncodedEd();
    if (chainCode == null) {
      return encodedEd;
    }
    // Layout: SEQUENCE { Ed key encoding, BIT STRING with 0 unused bits holding the chain code }.
    return DERHelper.derify(DERTypes.TYPE_SEQUENCE
      , encodedEd
      , DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[]{0}, chainCode)
    );
  }

  @Override
  public byte[] getRaw() {
    return edPrivateKey.getRaw();
  }

  @Override
  public byte[] getEncodedEd() {
    return edPrivateKey.getEncoded();
  }

  @Override
  public byte[] getEncodedShort() {
    // There is no short encoding here; any call fails with UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] getChainCode() {
    return Credentials.clone(chainCode);
  }

  public static EdCkdPrivateKeyImpl fromBytes(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    return fromDER(DERObject.valueOf(bytes));
  }

  public static EdCkdPrivateKeyImpl fromDER(DERObject doo) {
    if (doo == null) {
      throw new DEREncodingException("null DERObject");
    }
    // A key without chain code is the bare PKCS#8 encoding, whose first element is the version
    // INTEGER rather than a wrapped Ed key.
    if (doo.getNested(0).getType() != DERTypes.TYPE_SEQUENCE) {
      // Bare form: the whole object is re-serialized and decoded as one Ed private key, with no
      // chain code.
      return new EdCkdPrivateKeyImpl(EdPrivateKeyImpl.fromBytes(doo.toData()), null);
    }
    // Wrapped form: decodes element 0 as the key and takes element 1's bit string as the chain
    // code. The path is not part of the encoding and stays null.
    byte[] edPrivateKeyPart = doo.getNested(0).toData();
    byte[] chainCode = doo.getNested(1).getBitstring();
    PrimusSpecs.EdPrivateKey edPrivateKey = EdPrivateKeyImpl.fromBytes(edPrivateKeyPart);
    return new EdCkdPrivateKeyImpl(edPrivateKey, chainCode);
  }

}
