package com.solrefen.primus.jce.file;

/**
 * Mimic the Java crypto Cipher API without filling in an Update Output buffer.
 */
public interface UpdateApi {

  /**
   * Update the crypto class with the input byte array data and return a byte array as output;
   * this method should have the effect of the update(byte [] data, int i, int j) method from the Java crypto Cipher API.
   *
   * @param input bytes to update with.
   * @return the bytes for output.
   */
  byte[] updateApi(byte[] input);

  /**
   * Do final with the crypto class and return a byte array as output;
   * this method should have the effect of the doFinal(byte [] data, int i, int j) method from the Java crypto Cipher API.
   *
   * @return the bytes from the crypto instance doFinal().
   */
  byte[] doFinalApi();
}
