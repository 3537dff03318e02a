/*
 * Holds an ISS private key as an index, seed bytes, key bytes and a parameters object. Arrays are
 * copied on construction and in each getter, so callers cannot change the stored arrays.
 * getEncoded returns a copy of the key bytes. destroy passes seed and key to Credentials.clear and
 * marks the key destroyed.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;

public class IssPrivateKeyImpl implements PrimusSpecs.IssPrivateKey {

  private static final long serialVersionUID = -2532704268797812575L;

  private final int index; 
  private final byte[] seed;
  private final byte[] key;
  private final PrimusSpecs.IssParameters parameters;

  public IssPrivateKeyImpl(int index, byte[] seed, byte[] key, PrimusSpecs.IssParameters parameters) {
    this.index = index;
    this.seed = seed==null? null : seed.clone();
    this.key = key==null? null : key.clone();
    // Parameters are kept by reference, not copied.
    this.parameters = parameters;
  }

  @Override
  public String getAlgorithm() {
    return "ISS";
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  public PrimusSpecs.IssParameters getParameters() {
    return parameters;
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public byte[] getSeed() {
    return seed == null? null : seed.clone();
  }
  
  @Override
  public byte[] getKey() {
    return key == null? null : key.clone();
  }

  @Override
  public byte[] getEncoded() {
    return getKey();
  }

  @Override
  public void destroy() {
    Credentials.clear(seed);
    Credentials.clear(key);
    // Getters still work after destroy and return copies of whatever Credentials.clear left in the
    // arrays.
    destroyed = true;
  }

  /**
   * Volatile, so isDestroyed called from another thread sees the flag once destroy has set it.
   */
  private volatile boolean destroyed = false;
  
  @Override
  public boolean isDestroyed() {
    return destroyed;
  }
}
