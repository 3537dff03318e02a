package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/** Signature-related helper methods used for deterministic signatures. */
public class DeterministicSignature {
  /**
   * An unset property leaves signAlwaysDeterministic null, so the algorithm name decides. Any set
   * value other than "true" (in any case) becomes false through Boolean.valueOf.
   */
  private static final String signAlwaysDeterministic_ =
      PrimusJceConfiguration.getStringProperty("signAlwaysDeterministic", null);
  /**
   * Whether deterministic signatures or not is to be always used.
   *
   * <p>Used instead of the algorithm name for DSA and ECDSA if DSA or ECDSA is used.
   *
   * <p>Set via configuration property <code>signAlwaysDeterministic</code>.
   *
   * <p>Set to <code>true</code> or <code>false</code> (case insensitive) or do not set for
   * algorithm-name-dependent determinism.
   */
  public static final Boolean signAlwaysDeterministic =
      signAlwaysDeterministic_ == null ? null : Boolean.valueOf(signAlwaysDeterministic_);

  /** Like {@link PrimusSignatureSpi#findSignatureAlgorithmsConstant} but throw exception. */
  public static int findSignatureAlgorithmsConstantThrowNsae(
      String algorithm, boolean[] deterministic) throws NoSuchAlgorithmException {
    // -1 is the not-found result of the lookup, turned into the checked exception here.
    int c = findSignatureAlgorithmsConstant(algorithm, deterministic);
    if (c == -1) throw new NoSuchAlgorithmException("Signature algorithm " + algorithm + " not supported");
    return c;
  }

  /** Like {@link PrimusSignatureSpi#findSignatureAlgorithmsConstant} but throw exception. */
  public static int findSignatureAlgorithmsConstantThrowIae(
      String algorithm, boolean[] deterministic) throws IllegalArgumentException {
    // Same -1 test as above, but unchecked, for callers that cannot declare
    // NoSuchAlgorithmException.
    int c = findSignatureAlgorithmsConstant(algorithm, deterministic);
    if (c == -1) throw new IllegalArgumentException("unsupported sign algorithm " + algorithm);
    return c;
  }

  /**
   * Like {@link PrimusSignatureSpi#findSignatureAlgorithmsConstant} but emulate
   * "DET(ECDDSA|ECDSA|DDSA|DSA)" by clearing the "DET" resp. "D" and setting a result parameter to
   * <code>true</code> instead.
   *
   * <p>Do not call {@link #shouldDoDeterministicSignatures} if this method is used.
   *
   * @param deterministic a boolean array (or <code>null</code>) whose element at index 0, if
   *     present, will be set to the calculated determinism-flag.
   */
  public static int findSignatureAlgorithmsConstant(String algorithm, boolean[] deterministic) {
    // Must run on the name as given, before the D/DET marker is stripped below, or the marker
    // could no longer decide.
    boolean d = shouldDoDeterministicSignatures(algorithm);
    // A null array or an empty array is skipped, not indexed.
    if (deterministic != null && deterministic.length >= 1) deterministic[0] = d;
    // The lookup only sees the plain name, e.g. "SHA256withECDDSA" is looked up as
    // "SHA256withECDSA".
    return PrimusSignatureSpi.findSignatureAlgorithmsConstant(undeterministicNameOf(algorithm));
  }

  /**
   * Whether the signature algorithm, under normal operation, should cause deterministic signatures
   * (or it can be made to do so via {@link #signAlwaysDeterministic}).
   *
   * <p>Known to be false for EdDSA.
   *
   * @see #hasDeterministicAlgorithmVersion
   */
  public static boolean isDeterministicAlgorithm(String algorithm) {
    if (algorithm == null) return false;
    // EdDSA is rejected before the marker tests, so those tests never decide an EdDSA name.
    if (Algorithm.containsEquivalent(algorithm, "EdDSA")) return false;
    if (Algorithm.containsEquivalent(algorithm, "ECDDSA")) return true;
    if (Algorithm.containsEquivalent(algorithm, "DETECDSA")) return true;
    if (Algorithm.containsEquivalent(algorithm, "DDSA")) return true;
    if (Algorithm.containsEquivalent(algorithm, "DETDSA")) return true;
    return false;
  }

  /**
   * Whether a deterministic version of the signature algorithm exists.
   *
   * <p>Not for EdDSA, NONE-variants and algorithms that are already deterministic.
   *
   * @see #isDeterministicAlgorithm
   */
  public static boolean hasDeterministicAlgorithmVersion(String algorithm) {
    if (algorithm == null) return false;
    // Already marked names have no further deterministic version.
    if (isDeterministicAlgorithm(algorithm)) return false;
    if (Algorithm.containsEquivalent(algorithm, "EdDSA")) return false;
    if (Algorithm.containsEquivalent(algorithm, "NONE")) return false;
    // Any name still mentioning DSA after the exclusions above qualifies.
    if (Algorithm.containsEquivalent(algorithm, "DSA")) return true;
    return false;
  }

  /**
   * The deterministic versions of the signature algorithm, or <code>null</code> if such doesn't
   * exist.
   *
   * <p>Inserts "D" resp. "DET" before the "DSA" part of the name.
   *
   * @see #hasDeterministicAlgorithmVersion
   */
  public static String[] deterministicNamesOf(String algorithm) {
    if (algorithm == null) return null;
    if (!hasDeterministicAlgorithmVersion(algorithm)) return null;
    int i = algorithm.indexOf("DSA");
    // containsEquivalent may match where this plain, case-sensitive indexOf does not; null covers
    // that case.
    if (i == -1) return null;
    String left = algorithm.substring(0, i);
    String right = algorithm.substring(i);
    // The "DSA" found first is split, e.g. "SHA256withECDSA" gives "SHA256withECDDSA" and
    // "SHA256withECDETDSA".
    return new String[] {left + "D" + right, left + "DET" + right};
  }

  /** The non-deterministic version of the signature algorithm name. */
  public static String undeterministicNameOf(String algorithm) {
    if (algorithm == null) return algorithm;
    if (!isDeterministicAlgorithm(algorithm)) return algorithm;
    if (Algorithm.containsEquivalent(algorithm, "EdDSA")) return algorithm;
    int i = algorithm.indexOf("DDSA");
    // Drops one D, e.g. "SHA256withECDDSA" becomes "SHA256withECDSA" and "SHA256withDDSA" becomes
    // "SHA256withDSA".
    if (i != -1) return algorithm.substring(0, i) + algorithm.substring(i + 1);
    i = algorithm.indexOf("DETDSA");
    // Drops "DET", e.g. "SHA256withECDETDSA" becomes "SHA256withECDSA".
    if (i != -1) return algorithm.substring(0, i) + algorithm.substring(i + 3);
    // A name judged deterministic without either literal marker is returned unchanged.
    return algorithm;
  }

  /**
   * Whether the signature algorithm should cause deterministic signatures. Like {@link
   * #isDeterministicAlgorithm} but take {@link #signAlwaysDeterministic} into account. Take the
   * <code>(DET)(E)D(E)DSA</code>-ness of the algorithm parameter into account.
   *
   * <p>The result is <code>true</code> only if a deterministic version of the signature
   * algorithm exists.
   *
   * @see #hasDeterministicAlgorithmVersion
   */
  public static boolean shouldDoDeterministicSignatures(String algorithm) {
    if (algorithm == null) return false;
    // Tested on the plain name, so EdDSA and NONE variants stay false even when the configuration
    // forces true.
    if (!hasDeterministicAlgorithmVersion(undeterministicNameOf(algorithm))) return false;
    // The configured value overrides the name: with false, "SHA256withECDDSA" signs
    // non-deterministically; with true, "SHA256withECDSA" signs deterministically.
    if (signAlwaysDeterministic != null) return signAlwaysDeterministic.booleanValue();
    return isDeterministicAlgorithm(algorithm);
  }

  /**
   * Check to see if the status of a thrown {@link SpiException} indicates that the reason of the
   * failure was from the HSM because it doesn't support deterministic signatures, and fail if so.
   */
  public static void checkDeterministicSignaturesUnavailable(
      SpiException exception, boolean deterministic) {
    if (exception == null) return;
    if (!deterministic) return;
    // Any other status, or a non-deterministic request, returns so the caller deals with the
    // original exception.
    if (exception.getStatus() != StatusIds.UNKNOWN_DATATYPE) return;
    throw new PrimusProviderException(
        "deterministic signatures not supported by HSM firmware version", exception);
  }

  /**
   * Maps signature algorithm constants to digest algorithm constants. It is written only during
   * class initialization and only read afterwards.
   */
  private static final Map<Integer, Integer> alg2algh = new HashMap<Integer, Integer>();

  static {
    alg2algh.put(SignatureAlgorithms.metDsa224, DigestAlgorithms.SHA224);
    alg2algh.put(SignatureAlgorithms.metDsa256, DigestAlgorithms.SHA256);
    alg2algh.put(SignatureAlgorithms.metDsa384, DigestAlgorithms.SHA384);
    alg2algh.put(SignatureAlgorithms.metDsa512, DigestAlgorithms.SHA512);

    alg2algh.put(SignatureAlgorithmsX.metDsaSha1160, DigestAlgorithms.SHA1);
    alg2algh.put(SignatureAlgorithmsX.metDsaSha3224, DigestAlgorithms.SHA3224);
    alg2algh.put(SignatureAlgorithmsX.metDsaSha3256, DigestAlgorithms.SHA3256);
    alg2algh.put(SignatureAlgorithmsX.metDsaSha3384, DigestAlgorithms.SHA3384);
    alg2algh.put(SignatureAlgorithmsX.metDsaSha3512, DigestAlgorithms.SHA3512);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha1160, DigestAlgorithms.SHA1);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha2224, DigestAlgorithms.SHA224);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha2256, DigestAlgorithms.SHA256);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha2384, DigestAlgorithms.SHA384);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha2512, DigestAlgorithms.SHA512);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha3224, DigestAlgorithms.SHA3224);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha3256, DigestAlgorithms.SHA3256);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha3384, DigestAlgorithms.SHA3384);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaSha3512, DigestAlgorithms.SHA3512);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaKeccak224, DigestAlgorithms.KECCAK224);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaKeccak256, DigestAlgorithms.KECCAK256);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaKeccak384, DigestAlgorithms.KECCAK384);
    alg2algh.put(SignatureAlgorithmsX.metEcDsaKeccak512, DigestAlgorithms.KECCAK512);
  }

  /** The hash algorithm number for a DSA variant number. Throw exception if not supported. */
  public static int signatureAlgorithmToHashAlgorithm(int algorithm) {
    // -1 means no alternative variant.
    return signatureAlgorithmToHashAlgorithm(algorithm, -1);
  }

  /**
   * The hash algorithm number for a DSA variant number or, if there's no mapping for that, for
   * another variant. Throw exception if no mapping was found.
   */
  public static int signatureAlgorithmToHashAlgorithm(int algorithm, int alternativeAlgorithm) {
    Integer algh = alg2algh.get(algorithm);
    if (algh != null) return algh.intValue();
    // The alternative is tried only when the first variant has no mapping, and never when it is
    // -1.
    Integer alghalt = alternativeAlgorithm == -1 ? null : alg2algh.get(alternativeAlgorithm);
    if (alghalt != null) return alghalt.intValue();
    String name = SignatureAlgorithms.getName(algorithm);
    // A missing name or one starting with "unk" falls back to the other table. If both have
    // nothing, the bare number is used.
    name = name != null && !name.startsWith("unk") ? name : SignatureAlgorithmsX.getName(algorithm);
    name = name == null ? String.valueOf(algorithm) : name;
    // The message names only the first variant, never the alternative.
    throw new IllegalArgumentException("mapping, for deterministic mode, from " + name + ": not supported");
  }
}
