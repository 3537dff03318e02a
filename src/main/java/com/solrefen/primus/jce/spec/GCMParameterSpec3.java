/*
 * Adds a requested IV length to a GCM spec whose IV is null; the one-argument form also reports
 * tag length -1.
 */
package com.solrefen.primus.jce.spec;

public class GCMParameterSpec3 extends GCMParameterSpec2 {
  private final int ivLength;

  public GCMParameterSpec3(int tagLength, int ivLength) {
    super(tagLength);
    this.ivLength = ivLength;
  }

  public GCMParameterSpec3(int ivLength) {
    super((byte[])null);
    this.ivLength = ivLength;
  }

  public int getIvLength() {
    return ivLength;
  }
  
}
