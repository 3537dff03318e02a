/*
 * Creates JCA/JCE engine objects (ciphers, digests, signatures, key factories and similar) by
 * first asking each name from a chosen provider list in turn, then falling back to the platform's
 * default provider selection if none of them supplies the algorithm. providerNamesToTry builds
 * that list. It takes, in order of precedence, a name set at runtime, a name set by property, the
 * BC list, or the SUN list. Every fallback goes through fallbackWarnCheck, which can log a warning
 * and, if configured, throw when default selection lands on the Primus provider. The Hard variants
 * turn the checked lookup exceptions into PrimusProviderException, and main prints, in the shape
 * of a Java array declaration, the providers this lookup yields for a fixed set of algorithms.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.io.PrintStream;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 *
 * This class should be used instead of all instantiations of SUN instances in Primus Provider.
 * <p>
 * Defaults: tryProviderNameFirst, warnWithFallback and warnWithFallbackTo are true; preferBouncyCastleProvider and throwIfPrimus are false.
 * <p>
 *
 */
public class SunObjects {
  /**
   * Default names, tried in this order; each factory returns the first provider that supplies the
   * algorithm, so earlier names win when several could.
   */
  private final static String[] SUN_PROVIDER_NAMES = {
      "SUN",
      "SunRsaSign",
      "SunJCE",
      "SunEC",
  };

  /**
   * Used only when preferBouncyCastleProvider is true and no preferredJCEProvider property is set.
   */
  private final static String[] BOUNCY_CASTLE_PROVIDER_NAMES = {
      "BC",
  };

  /**
   * When false, providerNamesToTry returns an empty array unless a runtime name is set, so every
   * lookup goes straight to default selection and always passes through fallbackWarnCheck.
   */
  private final static boolean tryProviderNameFirst =
      // NOTE: if false, the above name of SUN or BOUNCY_CASTLE providers will not be used!
      PrimusJceConfiguration.getBooleanProperty("SunObjects.tryProviderNameFirst", Boolean.TRUE // <- default<-
      );

  private final static boolean preferBouncyCastleProvider =
      // NOTE: if true, the above BOUNCY_CASTLE_PROVIDER_NAMES will be used instead of the SUN ones...:
      PrimusJceConfiguration.getBooleanProperty("SunObjects.preferBouncyCastleProvider", Boolean.FALSE // <- default<-
      );

  // Can be overridden by property.
  private final static String preferredJCEProvider =
      PrimusJceConfiguration.getStringProperty("SunObjects.preferredJCEProvider", null // <- default<-
      );

  /**
   * If true, a warning is logged whenever the lookup falls back to the default provider selection.
   */
  private final static boolean warnWithFallback = PrimusJceConfiguration.getBooleanProperty("SunObjects.warnWithFallback", Boolean.TRUE // <- default<-
  );

  /**
   * If true, and warnFallback, a warning will be printed with the actual provider. If false, only the name of the function and algo warned.
   */
  private final static boolean warnWithFallbackTo = PrimusJceConfiguration.getBooleanProperty("SunObjects.warnWithFallbackTo", Boolean.TRUE // <- default<-
  );
  /**
   * If true, and warnFallback, a fallback that resolves to the Primus provider throws a PrimusProviderException.
   *
   */
  private final static boolean throwIfPrimus = PrimusJceConfiguration.getBooleanProperty("SunObjects.throwIfPrimus", Boolean.FALSE // <- default<-
  );

  /**
   * The fallback provider's name is fetched only when it will be logged or compared against the
   * Primus name; otherwise fallbackWarnCheck receives null. With throwIfPrimus true but
   * warnWithFallback false this is false, and nothing is checked.
   */
  private final static boolean providerNameFetchCondition = warnWithFallback && (warnWithFallbackTo || throwIfPrimus);

  /**
   * Runtime override shared by all callers; when non-null it replaces every property-driven choice
   * of provider names.
   */
  private static String configuredPreferredProvider = null;

  /**
   * Precedence example: a runtime name "X" gives {"X"}; otherwise tryProviderNameFirst=false gives
   * {}; otherwise a preferredJCEProvider gives that single name; otherwise
   * preferBouncyCastleProvider gives {"BC"}; otherwise the four SUN names. The BC and SUN cases
   * return the static arrays themselves, which the callers here only iterate.
   */
  private static String[] providerNamesToTry() {
    // Read once into a local so the null check and the returned value use the same reading of the
    // static field.
    String cpp = configuredPreferredProvider;
    if (cpp != null) {
      return new String[] { cpp };
    }

    if (!tryProviderNameFirst) {
      return new String[] {};
    } else {
      if (preferredJCEProvider != null) {
        // a preferred provider takes precedence over preferBouncyCastleProvider
        return new String[] { preferredJCEProvider };
      } else if (preferBouncyCastleProvider) {
        return BOUNCY_CASTLE_PROVIDER_NAMES;
      }
      // default
      return SUN_PROVIDER_NAMES;
    }
  }

  /**
   * Passing null restores the property-driven name list for later lookups.
   */
  public static void setConfiguredPreferredProvider(String provider) {
    SunObjects.configuredPreferredProvider = provider;
  }

  public static String getConfiguredPreferredProvider() {
    return configuredPreferredProvider;
  }

  private static void stat(String primitive, String algorithm) {
  }

  /**
   * to is null when the provider name was not fetched, and the log call then receives null in
   * place of the "to" label as well. The throw needs warnWithFallback, throwIfPrimus and a name
   * equal to the Primus provider's; providerNameFetchCondition guarantees a real name whenever
   * both flags are on.
   */
  private static void fallbackWarnCheck(String func, String algo, String to) {
    if (warnWithFallback) {
      Loggers.WARN_LOG.log("fallback with", func, algo, (to == null) ? null : "to", to);
      if (throwIfPrimus) {
        if (Equality.equals(to, PrimusProvider.getProviderName())) {
          throw new PrimusProviderException(func + " for " + algo + " falls back to " + to);

        }
      }
    }
  }

  /**
   * Pattern shared by every factory method below: NoSuchProviderException (name not installed) and
   * NoSuchAlgorithmException (provider lacks the algorithm) are swallowed so the next name is
   * tried; only the final default getInstance lets its exception reach the caller. Example with
   * the SUN list: "SHA-256" is served by "SUN" on the first try and no fallback happens.
   */
  public static AlgorithmParameters getAlgorithmParametersInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("AP", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return AlgorithmParameters.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    AlgorithmParameters result = AlgorithmParameters.getInstance(algorithm);
    // Fallback for these two algorithm names is not reported, so for them fallbackWarnCheck
    // neither logs nor throws.
    if (!Equality.equals(algorithm, "AES_GCM") &&
        !Equality.equals(algorithm, "Camellia")) {
      fallbackWarnCheck("getAlgorithmParametersInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    }
    return result;
  }

  /**
   * CertificateFactory signals an unknown type with CertificateException, so that is what is
   * swallowed per provider here.
   */
  public static CertificateFactory getCertificateFactoryInstance(String type) throws CertificateException {
    stat("CF", type);
    for (String providerName : providerNamesToTry()) {
      try {
        return CertificateFactory.getInstance(type, providerName);
      } catch (NoSuchProviderException | CertificateException e) {
        // failed
      }
    }
    CertificateFactory result = CertificateFactory.getInstance(type);
    fallbackWarnCheck("getCertificateFactoryInstance", type, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  /**
   * NoSuchPaddingException is also swallowed, so a provider that knows the cipher but not the
   * requested padding of the transformation is skipped rather than aborting the loop.
   */
  public static Cipher getCipherInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
    stat("C", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return Cipher.getInstance(algorithm, providerName);
      } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
        // failed
      }
    }
    Cipher result = Cipher.getInstance(algorithm);
    fallbackWarnCheck("getCipherInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  /**
   * Same try-each-name-then-default sequence as the methods above, with the same fallback check.
   */
  public static KeyAgreement getKeyAgreementInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("KA", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return KeyAgreement.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    KeyAgreement result = KeyAgreement.getInstance(algorithm);
    fallbackWarnCheck("getKeyAgreementInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  public static KeyFactory getKeyFactoryInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("KF", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return KeyFactory.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    KeyFactory result = KeyFactory.getInstance(algorithm);
    fallbackWarnCheck("getKeyFactoryInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  public static KeyPairGenerator getKeyPairGeneratorInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("KPG", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return KeyPairGenerator.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    KeyPairGenerator result = KeyPairGenerator.getInstance(algorithm);
    fallbackWarnCheck("getKeyPairGeneratorInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  public static MessageDigest getMessageDigestInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("MD", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return MessageDigest.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    MessageDigest result = MessageDigest.getInstance(algorithm);
    fallbackWarnCheck("getMessageDigestInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  public static Mac getMacInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("MC", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return Mac.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    Mac result = Mac.getInstance(algorithm);
    fallbackWarnCheck("getMacInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  public static Signature getSignatureInstance(String algorithm) throws NoSuchAlgorithmException {
    stat("S", algorithm);
    for (String providerName : providerNamesToTry()) {
      try {
        return Signature.getInstance(algorithm, providerName);
      } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
        // failed
      }
    }
    Signature result = Signature.getInstance(algorithm);
    fallbackWarnCheck("getSignatureInstance", algorithm, providerNameFetchCondition ? result.getProvider().getName() : null);
    return result;
  }

  /**
   * Only the checked lookup exception is wrapped; a PrimusProviderException thrown by
   * fallbackWarnCheck passes through unwrapped.
   */
  public static AlgorithmParameters getAlgorithmParametersInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getAlgorithmParametersInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static CertificateFactory getCertificateFactoryInstanceHard(String type) throws PrimusProviderException {
    try {
      return getCertificateFactoryInstance(type);
    } catch (CertificateException e) {
      throw new PrimusProviderException(e);
    }
  }

  /**
   * Both checked exceptions of getCipherInstance are wrapped into the same unchecked type.
   */
  public static Cipher getCipherInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getCipherInstance(algorithm);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static KeyAgreement getKeyAgreementInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getKeyAgreementInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static KeyFactory getKeyFactoryInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getKeyFactoryInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static KeyPairGenerator getKeyPairGeneratorInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getKeyPairGeneratorInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static MessageDigest getMessageDigestInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getMessageDigestInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static Mac getMacInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getMacInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  public static Signature getSignatureInstanceHard(String algorithm) throws PrimusProviderException {
    try {
      return getSignatureInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new PrimusProviderException(e);
    }
  }

  /**
   * Reports which providers the current configuration resolves to, so the output depends on the
   * SunObjects properties and on the installed providers.
   */
  public static void main(String[] args) {
    dumpTypicallyUsedProviders(System.out);
  }

  private static void dumpTypicallyUsedProviders(PrintStream out) {
    // Each lookup runs through the same name list and fallback as ordinary callers; a failing
    // lookup throws PrimusProviderException and nothing is printed.
    String[] providerNames = condenseProviders(
        getAlgorithmParametersInstanceHard(
            "DSA").getProvider(),
        getAlgorithmParametersInstanceHard("AES").getProvider(),
        getAlgorithmParametersInstanceHard("OAEP").getProvider(),
        getAlgorithmParametersInstanceHard("GCM").getProvider(), getCertificateFactoryInstanceHard(
            "X.509").getProvider(),
        getKeyAgreementInstanceHard("DH").getProvider(),
        getKeyFactoryInstanceHard(
            "DSA").getProvider(),
        getKeyFactoryInstanceHard("DH").getProvider(),
        getKeyFactoryInstanceHard("RSA").getProvider(),
        getKeyPairGeneratorInstanceHard("DH").getProvider(),
        getKeyPairGeneratorInstanceHard("RSA").getProvider(),
        getMessageDigestInstanceHard("SHA-256").getProvider(),
        getCipherInstanceHard("AES/GCM/NoPadding").getProvider(),
        getCipherInstanceHard("RSA/ECB/OAEPwithSHA-256andMGF1padding").getProvider());
    out.println();
    // The output is Java source in the form of the SUN_PROVIDER_NAMES declaration, one quoted name
    // per line.
    out.println("// SUN provider name(s) used within " + SunObjects.class.getName());
    out.println("private final static String[] SUN_PROVIDER_NAMES = {");
    for (String providerName : providerNames) {
      out.println("\t\"" + providerName + "\",");
    }
    out.println("};");
    out.println();
  }

  /**
   * The TreeSet drops duplicates: several lookups returning the same provider instance compare as
   * 0 and count once. Example: SUN at index 0, SunJCE at index 3, then SUN again gives {"SUN",
   * "SunJCE"}.
   */
  private static String[] condenseProviders(Provider... providers) {
    // orders by position in the installed provider list, then by name
    Set<Provider> sorted = new TreeSet<>(new Comparator<Provider>() {
      // Snapshot of the installed providers, taken once when the comparator is created and used
      // for every comparison.
      private final Provider[] systemProviders = Security.getProviders();

      // Matches by identity, not by name; a provider not in the snapshot gets
      // systemProviders.length and therefore sorts after every installed one.
      private int find(Provider p) {
        int i = 0;
        for (; i < systemProviders.length; i++) {
          if (p == systemProviders[i])
            break;
        }
        return i;
      }

      @Override
      public int compare(Provider a, Provider b) {
        int l = Integer.compare(
            find(a),
            find(b));
        // Name breaks ties, such as two distinct providers that are both absent from the snapshot;
        // two such providers with equal names would collapse into one entry.
        return (l != 0) ? l : a.getName().compareTo(b.getName());
      }
    });
    for (Provider p : providers) {
      sorted.add(p);
    }
    // Names come out in the comparator's order, which is the order they are printed in.
    String[] names = new String[sorted.size()];
    int i = 0;
    for (Provider p : sorted) {
      names[i++] = p.getName();
    }
    return names;
  }
}
