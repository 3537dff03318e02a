package com.solrefen.primus.jce.file;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.session.Ignorer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helper methods for binary streams; note that 
 * buffered streams always use UTF-8 encoding for character conversions.
 *
 */
public class FileStreams {

  /** This number is the minimal reasonable buffer size for IO. */
  private static final int defaultBufferSize = 4096;

  /**
   * Open a file for reading.
   *
   * @param fileName is the file name.
   * @return the file stream object.
   * @throws FileNotFoundException when the file is not found
   */
  public static FileInputStream inputStream(String fileName) throws FileNotFoundException {
    // A null file name returns null instead of throwing, so every caller of these helpers must be
    // ready for a null stream.
    return fileName == null ? null : new FileInputStream(fileName);
  }

  /**
   * Open a file for text reading with buffering and UTF-8 decoding.
   *
   * @param fileName is the file name.
   * @return the buffered reader object.
   * @throws FileNotFoundException when the file is not found
   */
  public static BufferedReader bufferedReader(String fileName) throws FileNotFoundException {
    // The null check comes before wrapping, so a null name gives a null reader rather than a
    // reader around a null stream.
    return fileName == null ? null : new BufferedReader(new InputStreamReader(inputStream(fileName), StandardCharsets.UTF_8));
  }

  /**
   * Create or overwrite a file for writing; the file is created even if nothing is written to it later.
   *
   * @param fileName is the file name.
   * @return the file stream object.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static FileOutputStream outputStream(String fileName) throws FileNotFoundException {
    // An existing file is truncated to zero length as soon as this opens, before anything is
    // written.
    return fileName == null ? null : new FileOutputStream(fileName);
  }

  /**
   * Open a file for writing and appending; create file if necessary.
   *
   * @param fileName is the file name.
   * @return the file stream object.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static FileOutputStream appendingOutputStream(String fileName) throws FileNotFoundException {
    // The second argument true makes writes go to the end of an existing file instead of
    // truncating it.
    return fileName == null ? null : new FileOutputStream(fileName, true);
  }

  /**
   * Create or overwrite a file for writing with buffering.
   *
   * @param fileName is the file name.
   * @return the buffered output stream object.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static BufferedOutputStream bufferedOutputStream(String fileName) throws FileNotFoundException {
    // Passing 0 selects the default size, because minimalBufferSize raises any smaller value to
    // 4096.
    return bufferedOutputStream(fileName, 0);
  }

  /**
   * Create or overwrite a file for writing with buffering.
   *
   * @param fileName is the file name.
   * @param bufferSize is the requested buffer size; values below the default buffer size are raised to it
   * @return the buffered output stream object.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static BufferedOutputStream bufferedOutputStream(String fileName, int bufferSize) throws FileNotFoundException {
    // The buffer size is never below 4096: a request of 1000 gives 4096, and 8192 stays 8192.
    return fileName == null ? null : new BufferedOutputStream(outputStream(fileName), minimalBufferSize(bufferSize));
  }

  /**
   * Open a file for writing and appending with buffering; create file if necessary.
   *
   * @param fileName is the file name.
   * @return the buffered output stream object.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static BufferedOutputStream bufferedAppendingOutputStream(String fileName) throws FileNotFoundException {
    return bufferedAppendingOutputStream(fileName, 0);
  }

  /**
   * Open a file for writing and appending with buffering; create file if necessary.
   *
   * @param fileName is the file name.
   * @param bufferSize buffer size
   * @return the buffered output stream object.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static BufferedOutputStream bufferedAppendingOutputStream(String fileName, int bufferSize) throws FileNotFoundException {
    return fileName == null ? null : new BufferedOutputStream(appendingOutputStream(fileName), minimalBufferSize(bufferSize));
  }

  /**
   * Create or overwrite a file for text writing with buffering and UTF-8 encoding.
   *
   * @param fileName
   * @return the buffered print stream supplied with the additional print methods for texts.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static PrintStream bufferedPrintStream(String fileName) throws FileNotFoundException {
    return bufferedPrintStream(fileName, 0);
  }

  /**
   * Create or overwrite a file for text writing with buffering and UTF-8 encoding.
   *
   * @param fileName
   * @param bufferSize is the buffer size.
   * @return the buffered print stream supplied with the additional print methods for texts.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static PrintStream bufferedPrintStream(String fileName, int bufferSize) throws FileNotFoundException {
    // The stream does not flush automatically, so text stays buffered until flush or close is
    // called.
    return fileName == null ? null : utf8PrintStream(bufferedOutputStream(fileName, bufferSize));
  }

  /**
   * Open a file for text writing and appending with buffering and UTF-8 encoding; create file if necessary.
   *
   * @param fileName
   * @return the buffered print stream supplied with the additional print methods for texts.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static PrintStream bufferedAppendingPrintStream(String fileName) throws FileNotFoundException {
    return bufferedAppendingPrintStream(fileName, 0);
  }

  /**
   * Open a file for text writing and appending with buffering and UTF-8 encoding; create file if necessary.
   *
   * @param fileName
   * @param bufferSize is the buffer size.
   * @return the buffered print stream supplied with the additional print methods for texts.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static PrintStream bufferedAppendingPrintStream(String fileName, int bufferSize) throws FileNotFoundException {
    return fileName == null ? null : utf8PrintStream(bufferedAppendingOutputStream(fileName, bufferSize));
  }

  /**
   * Create or overwrite a file for binary writing with blocking capabilities.
   *
   * @param fileName
   * @return the buffered blocking stream; caution: the underlying file stream is closed by 'close'.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static BlockingStream blockingOutputStream(String fileName) throws FileNotFoundException {
    return fileName == null ? null : new BlockingStream(outputStream(fileName));
  }

  /**
   * Create or overwrite a file for binary writing with blocking capabilities.
   *
   * @param fileName
   * @param blockSize is the block size.
   * @return the buffered blocking stream; caution: the underlying file stream is closed by 'close'.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static BlockingStream blockingOutputStream(String fileName, int blockSize) throws FileNotFoundException {
    return fileName == null ? null : new BlockingStream(outputStream(fileName), blockSize);
  }

  /**
   * Create or overwrite a file for binary writing with multi-blocking capabilities.
   *
   * @param fileName
   * @return the buffered blocking stream; caution: the underlying file stream is closed by 'close'.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static MultiBlockingStream multiBlockingOutputStream(String fileName) throws FileNotFoundException {
    return fileName == null ? null : new MultiBlockingStream(outputStream(fileName));
  }

  /**
   * Create or overwrite a file for binary writing with multi-blocking capabilities.
   *
   * @param fileName
   * @param blockSize is the block size.
   * @return the buffered blocking stream; caution: the underlying file stream is closed by 'close'.
   * @throws FileNotFoundException when the file cannot be created
   */
  public static MultiBlockingStream multiBlockingOutputStream(String fileName, int blockSize) throws FileNotFoundException {
    return fileName == null ? null : new MultiBlockingStream(outputStream(fileName), blockSize);
  }

  /**
   * The minimal reasonable buffer size.
   *
   * @param bufferSize
   * @return maximum of bufferSize and defaultBufferSize
   */
  private static int minimalBufferSize(int bufferSize) {
    // Zero and negative values also become 4096, so BufferedOutputStream never receives a size it
    // would reject.
    return Math.max(bufferSize, defaultBufferSize);
  }

  /**
   * Create UTF-8 print stream.
   *
   * @param outputStream
   * @return the print stream, or null when outputStream is null
   */
  private static PrintStream utf8PrintStream(OutputStream outputStream) {
    try {
      // autoFlush is false, so println does not push data to the file. The charset-name form of
      // the constructor is the one that declares UnsupportedEncodingException.
      return outputStream == null ? null : new PrintStream(outputStream, false, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch only turns a checked exception into
      // an unchecked error for callers.
      throw new IOError(e);
    }
  }

  /**
   * Copies all bytes from an open stream into a byte array; does NOT close the stream.
   * Buffers internally.
   *
   * @param input
   * @return byte array of all data
   * @throws java.io.IOException when reading fails
   */
  public static byte[] transferStream(InputStream input) throws IOException {
    // A null stream gives an empty array, never null.
    if (input == null) {
      return new byte[0];
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // A ByteArrayOutputStream is not a BlockingStream, so this copy always reads in 4096-byte
    // chunks.
    transferStream(input, output);
    return output.toByteArray();
  }

  /**
   * Creates a stream from a byte array.
   *
   * @param input
   * @return stream from byte array
   * @throws java.io.IOException when reading fails
   */
  public static InputStream transferStream(byte[] input) throws IOException {
    return new ByteArrayInputStream(input == null ? new byte[0] : input);
  }

  /**
   * Copies all bytes from an open stream into another open stream; does
   * buffering internally. Does NOT close streams. Returns number of transferred bytes.
   * Protection action: when output is not a blocking stream uses blockSize=defaultBufferSize.
   *
   * @param input
   * @param output
   * @return number of transferred bytes
   * @throws java.io.IOException when reading fails
   */
  public static long transferStream(InputStream input, OutputStream output) throws IOException {
    int bufferSize = defaultBufferSize;
    // For a blocking output, each read is at most one block, so no single write is larger than the
    // block size.
    if (output instanceof BlockingStream) {
      bufferSize = ((BlockingStream) output).blockSize();
    }
    return transferStream(input, output, bufferSize);
  }

  /**
   * Copies all bytes from an open stream into another open stream; does
   * buffering internally. Does NOT close streams. Returns number of transferred bytes.
   *
   * @param input
   * @param output
   * @param bufferSize buffer size for intermediate buffering
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
    // A null on either side copies nothing and returns 0 without reading the input.
    if (input == null || output == null) {
      return 0;
    }
    // bufferSize must be positive. A size of 0 makes read return 0, which ends the loop at once; a
    // negative size throws NegativeArraySizeException.
    byte[] b = new byte[bufferSize];
    int i;
    long n = 0;
    // read returns -1 at end of stream. It returns 0 only for an empty buffer, so the > 0 test
    // ends the loop in both cases.
    while ((i = input.read(b)) > 0) {
      output.write(b, 0, i);
      // The count is a long, so transfers beyond 2 GiB are counted correctly.
      n += i;
    }
    return n;
  }

  /**
   * Copies all bytes from an open stream into another open stream; does
   * buffering internally; closes the output and the input streams even when an exception occurs.
   * Returns number of transferred bytes.
   * Protection action: when output is not a blocking stream uses blockSize=defaultBufferSize.
   *
   * @param input
   * @param output
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStreamWithClose(InputStream input, OutputStream output) throws IOException {
    long n;
    try {
      // If the copy throws, the exception propagates after both closes, and the check below is
      // skipped.
      n = transferStream(input, output);
      if (output != null) {
        output.close();
      }
    } finally {
      Ignorer.close(output);
      Ignorer.close(input);
    }
    // This check runs only after both streams have been closed. It lets an ExceptionProvider, such
    // as a piped input with futures, report a failure from the producing side.
    ExceptionProviderHelper.checkExceptionsAll(input, output);
    return n;
  }

  /**
   * Copies all bytes from an open stream into another open stream; does
   * buffering internally; closes the output and the input streams even when an exception occurs.
   * Returns number of transferred bytes.
   *
   * @param input
   * @param output
   * @param bufferSize buffer size for intermediate buffering
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStreamWithClose(InputStream input, OutputStream output, int bufferSize) throws IOException {
    long n;
    try {
      n = transferStream(input, output, bufferSize);
      if (output != null) {
        output.close();
      }
    } finally {
      Ignorer.close(output);
      Ignorer.close(input);
    }
    ExceptionProviderHelper.checkExceptionsAll(input, output);
    return n;
  }

  /**
   * Copies all bytes from an open stream; update them with the update API and
   * and write output to another open stream; does buffering internally. Does NOT close streams.
   * Returns number of transferred bytes.
   * Protection action: when output is not a blocking stream uses blockSize=defaultBufferSize.
   *
   * @param input
   * @param updateApi update API with method updateApi called for every chunk, and doFinalApi called at end
   * @param output
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStream(InputStream input, UpdateApi updateApi, OutputStream output) throws IOException {
    int bufferSize = defaultBufferSize;
    if (output instanceof BlockingStream) {
      bufferSize = ((BlockingStream) output).blockSize();
    }
    return transferStream(input, updateApi, output, bufferSize);
  }

  /**
   * Copies all bytes from an open stream; update them with the update API and
   * and write output to another open stream; does buffering internally. Does NOT close streams.
   * Returns number of transferred bytes.
   *
   * @param input
   * @param updateApi update API with method updateApi called for every chunk, and doFinalApi called at end
   * @param output
   * @param bufferSize buffer size for intermediate buffering
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStream(InputStream input, UpdateApi updateApi, OutputStream output, int bufferSize) throws IOException {
    if (input == null || output == null) {
      return 0;
    }
    // This fallback does not pass bufferSize on, so the chunk size becomes 4096 or the output's
    // block size.
    if (updateApi == null) {
      return transferStream(input, output);
    }
    byte[] b = new byte[bufferSize];
    int i;
    long n = 0;
    while ((i = input.read(b)) > 0) {
      // A fresh copy of exactly i bytes is passed each time, so the next read into b cannot change
      // data that updateApi has kept.
      byte[] c = updateApi.updateApi(Arrays.copyOf(b, i));
      // A null or empty result from updateApi writes nothing; like a cipher update, it may hold
      // data back until more input arrives.
      if (c != null) {
        int j = c.length;
        if (j != 0) {
          output.write(c, 0, j);
          // n counts bytes written after the transformation, not bytes read. Padding added in
          // doFinalApi can make it larger than the input length.
          n += j;
        }
      }
    }
    // doFinalApi is called exactly once after the input ends, even for empty input. It is not
    // called when input or output is null.
    byte[] c = updateApi.doFinalApi();
    if (c != null) {
      int j = c.length;
      if (j != 0) {
        output.write(c, 0, j);
        n += j;
      }
    }
    return n;
  }

  /**
   * Copies all bytes from an open stream into another open stream; update them with the update API and
   * and write output to another open stream; does buffering internally; closes the output and the input streams even when an exception occurs.
   * Returns number of transferred bytes.
   * Protection action: when output is not a blocking stream uses blockSize=defaultBufferSize.
   *
   * @param input
   * @param updateApi update API with method updateApi called for every chunk, and doFinalApi called at end
   * @param output
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStreamWithClose(InputStream input, UpdateApi updateApi, OutputStream output) throws IOException {
    long n;
    try {
      n = transferStream(input, updateApi, output);
      if (output != null) {
        output.close();
      }
    } finally {
      Ignorer.close(output);
      Ignorer.close(input);
    }
    // Unlike the plain copy, the update API is also checked for pending exceptions.
    ExceptionProviderHelper.checkExceptionsAll(input, output, updateApi);
    return n;
  }

  /**
   * Copies all bytes from an open stream input stream into another open stream; update them with the update API and
   * and write output to another open stream; does buffering internally; closes the output and the input streams even when an exception occurs.
   * Returns number of transferred bytes.
   *
   * @param input
   * @param updateApi update API with method updateApi called for every chunk, and doFinalApi called at end
   * @param output
   * @param bufferSize buffer size for intermediate buffering
   * @return number of transferred bytes
   * @throws java.io.IOException when reading or writing fails
   */
  public static long transferStreamWithClose(InputStream input, UpdateApi updateApi, OutputStream output, int bufferSize) throws IOException {
    long n;
    try {
      n = transferStream(input, updateApi, output, bufferSize);
      if (output != null) {
        output.close();
      }
    } finally {
      Ignorer.close(output);
      Ignorer.close(input);
    }
    ExceptionProviderHelper.checkExceptionsAll(input, output, updateApi);
    return n;
  }

  /**
   * Compares the content of two open input streams.
   * The method does no close streams.
   *
   * @param input1
   * @param input2
   * @return true if both input streams have the same content
   * @throws IOException on reading error
   */
  public static boolean equals(InputStream input1, InputStream input2) throws IOException {
    // Both streams are read up to the first difference or the end, and they are left open.
    return equals(input1, input2, defaultBufferSize);
  }

  /**
   * Compares the content of two open input streams.
   * The method does no close streams.
   *
   * @param input1
   * @param input2
   * @param bufferSize the read buffer size
   * @return true if both input streams have the same content
   * @throws IOException on reading error
   */
  public static boolean equals(InputStream input1, InputStream input2, int bufferSize) throws IOException {
    // Any difference becomes false, but an IOException from reading still propagates.
    try {
      return equals2(input1, input2, bufferSize);
    } catch (ComparisonException e) {
      return false;
    }
  }

  /**
   * Compares the content of two open input streams to determine if they
   * are equal or to identify the first byte of difference.
   * The method does no close streams.
   *
   * @param input1
   * @param input2
   * @return true if both input streams have the same contents
   * @throws ComparisonException on difference with description
   * @throws IOException         on reading error
   */
  public static boolean equals2(InputStream input1, InputStream input2) throws ComparisonException, IOException {
    return equals2(input1, input2, defaultBufferSize);
  }

  /**
   * Compares the content of two open input streams to determine if they
   * are equal or to identify the first byte of difference.
   * The method does no close streams.
   *
   * @param input1
   * @param input2
   * @param bufferSize the intermediate buffer size
   * @return true if both input streams have the same contents
   * @throws ComparisonException on difference with description
   * @throws IOException         on reading error
   */
  public static boolean equals2(InputStream input1, InputStream input2, int bufferSize) throws ComparisonException, IOException {
    // The same reference, including two nulls, counts as equal without reading anything.
    if (input1 == input2) {
      return true;
    }
    if (input1 == null) {
      throw new ComparisonException("first input is null");
    }
    if (input2 == null) {
      throw new ComparisonException("second input is null");
    }
    byte b1[] = new byte[bufferSize], b2[] = new byte[bufferSize];
    int i1, i2, o2, j;
    long o1;
    byte b1j, b2j;
    o1 = 0;
    // Each chunk read from input1 sets how many bytes must then be read from input2.
    while ((i1 = input1.read(b1)) > 0) {
      o2 = 0;
      // read may return fewer bytes than asked, so input2 is read repeatedly until it matches i1
      // or reaches its end.
      while (o2 < i1 && (i2 = input2.read(b2, o2, i1 - o2)) > 0) {
        o2 += i2;
      }
      // Only the bytes input2 actually delivered are compared. A content difference inside that
      // range is reported before a length mismatch.
      for (j = 0; j < o2; j++) {
        b1j = b1[j];
        b2j = b2[j];
        if (b2j != b1j) {
          // The offset is absolute: with o1 at 4096 from earlier chunks and j at 10, the reported
          // offset is 4106.
          throw new ComparisonException("inputs differ at offset " + (o1 + j) + ": " + hex(b1j) + " vs. " + hex(b2j));
        }
      }
      // Fewer bytes than i1 means input2 ended first; o1 + o2 is the length of input2.
      if (o2 != i1) {
        throw new ComparisonException("end of file on second input at offset " + (o1 + o2));
      }
      o1 += i1;
    }
    // input1 has ended, so any further byte in input2 means input2 is longer. This read consumes
    // up to bufferSize bytes from input2.
    if (input2.read(b2) > 0) {
      throw new ComparisonException("end of file on first input at offset " + o1);
    }
    return true;
  }

  /**
   * Exprimes byte as hex string.
   *
   * @param b
   * @return hex string
   */
  private static String hex(byte b) {
    // The result is a "0x" prefix followed by the encodeCompact output for the single byte.
    return "0x" + HexBytesEncoding.encodeCompact(new byte[]{b});
  }

  /**
   * Exception on difference.
   */
  public static class ComparisonException extends Exception {

    private static final long serialVersionUID = 7089583691967964703L;

    /**
     * Exception for difference with description.
     *
     * @param message
     */
    public ComparisonException(String message) {
      super(message);
    }
  }
}
