/*
 * Pairs an Ed public key with an optional chain code and path, and forwards algorithm, format,
 * OID, raw bytes and the inner encoding to the wrapped PrimusSpecs.EdPublicKey. Encoding and
 * decoding use two forms: the bare Ed key encoding when there is no chain code, or SEQUENCE { Ed
 * key encoding, BIT STRING chainCode } when there is one.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;

public class EdCkdPublicKeyImpl implements PrimusSpecs.EdCkdPublicKeyWithChainCode {

  private static final long serialVersionUID = 4060593433029714634L;

  private final PrimusSpecs.EdPublicKey edPublicKey;
  private final byte[] chainCode;
  private final String path;

  public EdCkdPublicKeyImpl(PrimusSpecs.EdPublicKey edPublicKey, byte[] chainCode) {
    this(edPublicKey, chainCode, null);
  }

  public EdCkdPublicKeyImpl(PrimusSpecs.EdPublicKey edPublicKey, byte[] chainCode, String path) {
    // A null chain code is allowed and selects the bare encoding.
    if (edPublicKey == null) {
      throw new IllegalArgumentException("null edPublicKey");
    }
    this.edPublicKey = edPublicKey;
    this.chainCode = Credentials.clone(chainCode);
    this.path = path;
  }

  @Override
  public String getAlgorithm() {
    return edPublicKey.getAlgorithm();
  }

  @Override
  public String getFormat() {
    return edPublicKey.getFormat();
  }

  @Override
  public byte[] getOid() {
    return edPublicKey.getOid();
  }

  @Override
  public byte[] getEncoded() {
    byte[] encodedEd = getEncodedEd();
    if (chainCode == null) {
      return encodedEd;
    }
    // The 0 byte is the BIT STRING's unused-bits count.
    return DERHelper.derify(DERTypes.TYPE_SEQUENCE
      , encodedEd
      , DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[]{0}, chainCode)
    );
  }

  @Override
  public byte[] getRaw() {
    return edPublicKey.getRaw();
  }

  @Override
  public byte[] getEncodedEd() {
    return edPublicKey.getEncoded();
  }

  @Override
  public byte[] getChainCode() {
    return Credentials.clone(chainCode);
  }

  public static EdCkdPublicKeyImpl fromBytes(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    return fromDER(DERObject.valueOf(bytes));
  }

  public static EdCkdPublicKeyImpl fromDER(DERObject doo) {
    if (doo == null) {
      throw new DEREncodingException("null DERObject");
    }
    // A key without chain code is the bare Ed key encoding, whose first element holds an OID
    // rather than the algorithm identifier SEQUENCE of a wrapped Ed key.
    if ((doo.getNested(0).getNested(0).toData()[0] & 0xFF) != DERTypes.TYPE_SEQUENCE) {
      // Bare form: the check reads the nested element's first tag byte, masked to 0..255 so it
      // compares as unsigned, and finds it is not SEQUENCE. The whole object is then re-serialized
      // and decoded as a single Ed public key with no chain code.
      return new EdCkdPublicKeyImpl(EdPublicKeyImpl.fromBytes(doo.toData()), null);
    }
    // Wrapped form: element 0 is decoded as the key and element 1's bit string becomes the chain
    // code. The path is never encoded, so it is null after decoding.
    byte[] edPublicKeyPart = doo.getNested(0).toData();
    byte[] chainCode = doo.getNested(1).getBitstring();
    PrimusSpecs.EdPublicKey edPublicKey = EdPublicKeyImpl.fromBytes(edPublicKeyPart);
    return new EdCkdPublicKeyImpl(edPublicKey, chainCode);
  }

}
