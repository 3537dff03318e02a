/*
 * Extends GCMParameterSpec so that it can carry no IV or no tag length. A null IV is kept in the
 * superclass as an empty array, but getIV reports null. An IV-only spec reports tag length -1.
 */
package com.solrefen.primus.jce.spec;

import javax.crypto.spec.GCMParameterSpec;

public class GCMParameterSpec2 extends GCMParameterSpec {

  private final boolean srcIsNull;

  public GCMParameterSpec2(int tLen, byte[] src) {
    this(tLen, src, 0, src==null? 0 : src.length);
  }

  public GCMParameterSpec2(int tLen, byte[] src, int offset, int len) {
    // The superclass constructor requires an array, hence the empty one; srcIsNull records that
    // the caller passed null.
    super(tLen, src==null? new byte[0] : src, offset, len);
    srcIsNull = src==null;
  }

  @Override
  public byte[] getIV() {
    return srcIsNull? null : super.getIV();
  }
  
  private boolean tagLenIsNull = false;

  public GCMParameterSpec2(int tLen) {
    this(tLen, null);
  }

  @Override
  public int getTLen() {
    return !tagLenIsNull ? super.getTLen() : -1;
  }

  public GCMParameterSpec2(byte[] src) {
    this(0, src, 0, src==null? 0 : src.length);
    // Set after the chained constructor, whose field initializers leave it false; only this
    // constructor makes getTLen return -1.
    tagLenIsNull = true;
  }

}
