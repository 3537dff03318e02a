package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

/** List of commands for the primus server related to (variants of) Diffie-Hellman. */
public class DhAlgorithms {

  /** Register of id to name mappings. */
  private static final CommandIdRegistry registry = new CommandIdRegistry(0);

  /**
   * registry must stay declared above these constants, since static fields initialize in textual
   * order and it would still be null here otherwise. Each constant holds the registered command's
   * hash, not the HsmMethods value.
   */
  public static final int DL_DH =
      new CommandId("DL_DH", HsmMethods.metDlDh, "discrete logarithm (original) Diffie-Hellman, metDlDh", registry).getHash();

  public static final int EC_DH1_NONE =
      new CommandId("EC_DH1_NONE", HsmMethods.metEcDh1None, "elliptic curve Diffie-Hellman, metEcDh1None", registry).getHash();

  public static final int DL_DH_X942_NONE =
      new CommandId("DL_DH_X942_NONE", HsmMethods.metDlDhx942None, "discrete logarithm (X 9.42) Diffie-Hellman, metDlDhx942None", registry).getHash();

  public static final int EC_DH_SHA224 =
      new CommandId("EC_DH_SHA224", HsmMethods.metEcDhSha224, "metEcDhSha224", registry).getHash();

  public static final int EC_DH_SHA256 =
      new CommandId("EC_DH_SHA256", HsmMethods.metEcDhSha256, "metEcDhSha256", registry).getHash();

  public static final int EC_DH_SHA384 =
      new CommandId("EC_DH_SHA384", HsmMethods.metEcDhSha384, "metEcDhSha384", registry).getHash();

  public static final int EC_DH_SHA512 =
      new CommandId("EC_DH_SHA512", HsmMethods.metEcDhSha512, "metEcDhSha512", registry).getHash();

  public static final int EC_DH_SHA1 =
      new CommandId("EC_DH_SHA1", HsmMethods.metEcDhSha1, "metEcDhSha1", registry).getHash();

  /** The name of the constant related to the given constant-ish int value (as defined within this class). */
  public static String getName(int hash) {
    // Expects one of the hash values held by the constants above.
    return registry.getName(hash);
  }

  /** The int value of the constant with the given name (as defined within this class). */
  public static int getConstant(String name) {
    return registry.getConstant(name);
  }
}
