package com.solrefen.primus.jce.file;

import java.io.OutputStream;

/**
 * Implements a blocking mechanism on top of an output stream. The bulk of the data is written in chunks sized a multiple of 
 * the block size. Only the remainder smaller than the block size is written when calling the close method.
 *
 */
public class MultiBlockingStream extends BlockingStream {

  /**
   * Instantiates a new multi blocking stream.
   *
   * @param out
   */
  public MultiBlockingStream(OutputStream out) {
    super(out);
  }

  /**
   * Instantiates a new multi blocking stream.
   *
   * @param out
   * @param blockSize the block size
   */
  public MultiBlockingStream(OutputStream out, int blockSize) {
    super(out, blockSize);
  }

  /**
   * Calculates the maximum number of bytes which can be written without having a remainder
   *
   * @param length
   * @param blockSize the block size
   * @return the count of bytes which can be written
   */
  @Override
  protected int bytesToWrite(final int length, final int blockSize) {
    // Below one full block, or with a non-positive block size, the base class rule applies
    // unchanged.
    if (length < blockSize || blockSize <= 0) {
      return super.bytesToWrite(length, blockSize);
    }
    // Example: length 10000 with blockSize 4096 gives 2 blocks, so 8192 bytes are written and 1808
    // remain pending.
    int blocks = length / blockSize;
    return blocks * blockSize;
  }
}
