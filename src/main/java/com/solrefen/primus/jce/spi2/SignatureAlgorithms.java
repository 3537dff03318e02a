/*
 * Builds one registry of signature algorithm identifiers: each public int constant is produced by
 * constructing a CommandId with a standard name, optional aliases, an HsmMethods code (or a
 * literal number) and a label, all added to the same private registry, and then taking its hash.
 * Static initialization runs these constructors in textual order. Once the class is loaded, the
 * static helpers map hashes back to names, names to constants, and expose the registered commands.
 * The default RSA algorithm is chosen once from configuration at class load.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.util.Collection;

public class SignatureAlgorithms {

  /*
   * if this configuration parameter "rsaPssIsTheNewDefaultRsa" is set, then the default
   * RSA signature algorithm is "SHA256withRSA/PSS" instead of "SHA256withRSA"
   */
  public static final boolean rsaPssIsTheNewDefaultRsa =
      PrimusJceConfiguration.getBooleanProperty("rsaPssIsTheNewDefaultRsa", false);

  /**
   * Shared by every constant below, so it must stay declared above them; static fields initialize
   * in textual order, and a CommandId built before this line would receive null.
   */
  private static final CommandIdRegistry registry = new CommandIdRegistry(0);

  /**
   * The PSS family lists the standard name first, then alternative spellings such as the MGF1 and
   * RSASSA-PSS forms, so any of them can be resolved through getConstant.
   */
  public static final int metRsaPss224 =
      new CommandId(
              "SHA224withRSA/PSS",
              new String[] {
                "RSApaddingPSSwithSHA224",
                "SHA224withRSAandMGF1/PSS",
                "SHA224WITHRSAANDMGF1",
                "SHA224withRSASSA-PSS"
              },
              HsmMethods.metRsaPss224,
              "metRsaPss224",
              registry)
          .getHash();
  public static final int metRsaPss256 =
      new CommandId(
              "SHA256withRSA/PSS",
              new String[] {
                "RSApaddingPSSwithSHA256",
                "SHA256withRSAandMGF1/PSS",
                "SHA256WITHRSAANDMGF1",
                "SHA256withRSASSA-PSS"
              },
              HsmMethods.metRsaPss256,
              "metRsaPss256",
              registry)
          .getHash();
  public static final int metRsaPss384 =
      new CommandId(
              "SHA384withRSA/PSS",
              new String[] {
                "RSApaddingPSSwithSHA384",
                "SHA384withRSAandMGF1/PSS",
                "SHA384WITHRSAANDMGF1",
                "SHA384withRSASSA-PSS"
              },
              HsmMethods.metRsaPss384,
              "metRsaPss384",
              registry)
          .getHash();
  public static final int metRsaPss512 =
      new CommandId(
              "SHA512withRSA/PSS",
              new String[] {
                "RSApaddingPSSwithSHA512",
                "SHA512withRSAandMGF1/PSS",
                "SHA512WITHRSAANDMGF1",
                "SHA512withRSASSA-PSS"
              },
              HsmMethods.metRsaPss512,
              "metRsaPss512",
              registry)
          .getHash();

  /**
   * The NONE-prefixed PSS variants use the constructor without an alias array, so each is
   * reachable only under its single standard name.
   */
  public static final int metRsaNonePss224 =
      new CommandId("NONESHA224withRSA/PSS", HsmMethods.metRsaNonePss224, "metRsaNonePss224", registry)
          .getHash();
  public static final int metRsaNonePss256 =
      new CommandId("NONESHA256withRSA/PSS", HsmMethods.metRsaNonePss256, "metRsaNonePss256", registry)
          .getHash();
  public static final int metRsaNonePss384 =
      new CommandId("NONESHA384withRSA/PSS", HsmMethods.metRsaNonePss384, "metRsaNonePss384", registry)
          .getHash();
  public static final int metRsaNonePss512 =
      new CommandId("NONESHA512withRSA/PSS", HsmMethods.metRsaNonePss512, "metRsaNonePss512", registry)
          .getHash();

  /**
   * Raw DSA is registered under "NONEwithDSA" plus two alias spellings.
   */
  public static final int metDsaNone =
      new CommandId(
              "NONEwithDSA",
              new String[] {"DSApaddingPKCS", "RAWDSA"},
              HsmMethods.metDsaNone,
              "metDsaNone",
              registry)
          .getHash();
  /**
   * Each hashed DSA entry carries its object identifier twice, once bare and once with the "OID."
   * prefix, so both lookup forms succeed.
   */
  public static final int metDsa224 =
      new CommandId(
              "SHA224withDSA",
              new String[] {
                "DSAwithSHA224", "SHA224/DSA", "2.16.840.1.101.3.4.3.1", "OID.2.16.840.1.101.3.4.3.1"
              },
              HsmMethods.metDsa224,
              "metDsa224",
              registry)
          .getHash();
  public static final int metDsa256 =
      new CommandId(
              "SHA256withDSA",
              new String[] {
                "DSAwithSHA256", "SHA256/DSA", "2.16.840.1.101.3.4.3.2", "OID.2.16.840.1.101.3.4.3.2"
              },
              HsmMethods.metDsa256,
              "metDsa256",
              registry)
          .getHash();
  public static final int metDsa384 =
      new CommandId(
              "SHA384withDSA",
              new String[] {
                "DSAwithSHA384", "SHA384/DSA", "2.16.840.1.101.3.4.3.3", "OID.2.16.840.1.101.3.4.3.3"
              },
              HsmMethods.metDsa384,
              "metDsa384",
              registry)
          .getHash();
  public static final int metDsa512 =
      new CommandId(
              "SHA512withDSA",
              new String[] {
                "DSAwithSHA512", "SHA512/DSA", "2.16.840.1.101.3.4.3.4", "OID.2.16.840.1.101.3.4.3.4"
              },
              HsmMethods.metDsa512,
              "metDsa512",
              registry)
          .getHash();
  /**
   * The plain alias "RSA" is attached here, so a lookup of just "RSA" yields the raw PKCS variant
   * rather than a hashed or PSS one.
   */
  public static final int metRsaPkcsNone =
      new CommandId(
              "NONEwithRSA",
              new String[] {"RSApaddingPKCS", "RAWRSA", "RSA"},
              HsmMethods.metRsaPkcsNone,
              "metRsaPkcsNone",
              registry)
          .getHash();

  /**
   * PKCS#1 v1.5 entries combine padding-style aliases, the "withRSAEncryption" form, a slash form
   * and the dotted object identifier with and without "OID.".
   */
  public static final int metRsaPkcs224 =
      new CommandId(
              "SHA224withRSA",
              new String[] {
                "RSApaddingPKCSwithSHA224",
                "SHA224withRSApaddingPKCS",
                "SHA224withRSAEncryption",
                "SHA224/RSA",
                "1.2.840.113549.1.1.14",
                "OID.1.2.840.113549.1.1.14"
              },
              HsmMethods.metRsaPkcs224,
              "metRsaPkcs224",
              registry)
          .getHash();
  public static final int metRsaPkcs256 =
      new CommandId(
              "SHA256withRSA",
              new String[] {
                "RSApaddingPKCSwithSHA256",
                "SHA256withRSApaddingPKCS",
                "SHA256withRSAEncryption",
                "SHA256/RSA",
                "1.2.840.113549.1.1.11",
                "OID.1.2.840.113549.1.1.11"
              },
              HsmMethods.metRsaPkcs256,
              "metRsaPkcs256",
              registry)
          .getHash();
  public static final int metRsaPkcs384 =
      new CommandId(
              "SHA384withRSA",
              new String[] {
                "RSApaddingPKCSwithSHA384",
                "SHA384withRSApaddingPKCS",
                "SHA384withRSAEncryption",
                "SHA384/RSA",
                "1.2.840.113549.1.1.12",
                "OID.1.2.840.113549.1.1.12"
              },
              HsmMethods.metRsaPkcs384,
              "metRsaPkcs384",
              registry)
          .getHash();
  public static final int metRsaPkcs512 =
      new CommandId(
              "SHA512withRSA",
              new String[] {
                "RSApaddingPKCSwithSHA512",
                "SHA512withRSApaddingPKCS",
                "SHA512withRSAEncryption",
                "SHA512/RSA",
                "1.2.840.113549.1.1.13",
                "OID.1.2.840.113549.1.1.13"
              },
              HsmMethods.metRsaPkcs512,
              "metRsaPkcs512",
              registry)
          .getHash();

  /**
   * Unlike the PSS NONE-prefixed entries, these names omit "/PSS"; like them, they have no
   * aliases.
   */
  public static final int metRsaNoneSha2Pkcs224 =
      new CommandId(
              "NONESHA224withRSA",
              HsmMethods.metRsaNoneSha2Pkcs224,
              "metRsaNoneSha2Pkcs224",
              registry)
          .getHash();
  public static final int metRsaNoneSha2Pkcs256 =
      new CommandId(
              "NONESHA256withRSA",
              HsmMethods.metRsaNoneSha2Pkcs256,
              "metRsaNoneSha2Pkcs256",
              registry)
          .getHash();
  public static final int metRsaNoneSha2Pkcs384 =
      new CommandId(
              "NONESHA384withRSA",
              HsmMethods.metRsaNoneSha2Pkcs384,
              "metRsaNoneSha2Pkcs384",
              registry)
          .getHash();
  public static final int metRsaNoneSha2Pkcs512 =
      new CommandId(
              "NONESHA512withRSA",
              HsmMethods.metRsaNoneSha2Pkcs512,
              "metRsaNoneSha2Pkcs512",
              registry)
          .getHash();

  /**
   * Unlike the entries above, this passes the literal -10 where the others pass an HsmMethods
   * constant, and its label is the standard name itself rather than a met-prefixed field name.
   */
  public static final int metRsaSsaPss =
      new CommandId(
              "RSASSA-PSS",
              new String[] {"RSAPSS", "1.2.840.113549.1.1.10", "OID.1.2.840.113549.1.1.10"},
              -10,
              "RSASSA-PSS",
              registry)
          .getHash();
  /**
   * Same pattern as metRsaSsaPss, with the literal -11 and one alias.
   */
  public static final int metRsaNoneSsaPss =
      new CommandId("NONERSASSA-PSS", new String[] {"NONERSAPSS"}, -11, "NONERSASSA-PSS", registry)
          .getHash();

  static {
    // Runs after every field initializer above. It checks two hash values only when the JVM has
    // assertions enabled, so a change to a registered name or to the registry could alter these
    // values silently in a normal run.
    assert SignatureAlgorithms.metRsaPss224 == 4;
    assert SignatureAlgorithms.metRsaPkcs512 == 17;
  }

  /**
   * Returns one of two fixed names depending on the flag read at class load; both names are
   * registered above, so getConstant can resolve either one.
   */
  public static String getDefaultRSAAlgorithm() {
    if (rsaPssIsTheNewDefaultRsa) return "SHA256withRSA/PSS";
    else return "SHA256withRSA";
  }

  /**
   * Fixed regardless of configuration and matches the standard name of metDsa256.
   */
  public static String getDefaultDSAAlgorithm() {
    return "SHA256withDSA";
  }

  /**
   * Converts a constant obtained from one of the fields above back to its name by delegating to
   * the shared registry.
   */
  public static String getName(int hash) {
    return registry.getName(hash);
  }

  /**
   * Accepts a standard name or any alias registered above and returns the same int the matching
   * field holds, by delegating to the registry.
   */
  public static int getConstant(String name) {
    return registry.getConstant(name);
  }

  /**
   * Exposes the registered CommandId objects, for example so a caller can enumerate every
   * algorithm and its aliases.
   */
  public static Collection<CommandId> getCommands() {
    return registry.getCommands();
  }
}
