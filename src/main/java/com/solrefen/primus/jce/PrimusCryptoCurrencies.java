package com.solrefen.primus.jce;

import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi2.CryptoCurrencies;

import java.security.Key;

/**
 * Currencies you might use for certain key pairs
 */
public class PrimusCryptoCurrencies {

  /** Bitcoin cryto currency */
  public static final int BITCOIN = CryptoCurrencies.BITCOIN;

  /** Ethereum cryto currency */
  public static final int ETHEREUM = CryptoCurrencies.ETHEREUM;

  /** Stellar cryto currency */
  public static final int STELLAR = CryptoCurrencies.STELLAR;

  /** IOTA cryto currency */
  public static final int IOTA = CryptoCurrencies.IOTA;

  /** Ripple cryto currency */
  public static final int RIPPLE = CryptoCurrencies.RIPPLE;

  /** Cardano cryto currency */
  public static final int CARDANO = CryptoCurrencies.CARDANO;

  /**
   * Per-thread value with no initial value, so get() is null until set on the same thread. A value
   * set on a pooled thread stays there for later tasks until overwritten.
   */
  private static final ThreadLocal<Integer> threadLocalCryptoCurrency = new ThreadLocal<>();

  /**
   * Returns the crypto currency set for the current thread.
   */
  public static Integer getCryptoCurrency() {
    return threadLocalCryptoCurrency.get();
  }

  /**
   * Sets the crypto currency for the current thread.
   */
  public static void setCryptoCurrency(Integer cryptoCurrency) {
    // Passing null stores null, which getCryptoCurrency() reports the same as never having set it.
    PrimusCryptoCurrencies.threadLocalCryptoCurrency.set(cryptoCurrency);
  }

  /**
   * Holder of a crypto currency value.
   */
  public static class CryptoCurrency {
    /**
     * Final field, so the holder cannot change once constructed.
     */
    public final int currency;

    public CryptoCurrency(int currency) {
      this.currency = currency;
    }
  }

  /**
   * Get the crypto currency on a generated key pair. The crypto currency is selected during key
   * generation.
   *
   * @param key a generated key
   * @return the cryptoCurrency
   */
  public static Integer getCryptoCurrency(Key key) {
    // Reads the value stored on the key itself, not the thread-local setting above.
    return SerializationBase
        .unmarshall(PrimusKeyFields.getSharedKeyValue(key, PrimusKeyFields.CRYPTO_CURRENCY));
  }

  /**
   * Calculate the crypto currency address for the {@link Key key} object. Derived keys are
   * resolved to their base key and derive chain.
   *
   * @return the currency address
   */
  public static byte[] getCryptoCurrencyAddress(Key key) {
    // Derived keys are checked first and resolved to their base key and derive chain, so the
    // address is computed from the base key along that chain. Private and public derived keys are
    // treated the same.
    if (key instanceof PrimusSpecs.CkdDerivedPrivateKey) {
      PrimusSpecs.CkdDerivedPrivateKey k = (PrimusSpecs.CkdDerivedPrivateKey) key;
      return getCryptoCurrencyAddress(k.getBaseKey(), k.getDeriveChain());
    }
    if (key instanceof PrimusSpecs.CkdDerivedPublicKey) {
      PrimusSpecs.CkdDerivedPublicKey k = (PrimusSpecs.CkdDerivedPublicKey) key;
      return getCryptoCurrencyAddress(k.getBaseKey(), k.getDeriveChain());
    }
    // Any other key goes straight to the generator without a derive chain.
    return PrimusKeyPairGeneratorSpi.createCryptoCurrencyAddress0(key);
  }

  /**
   * Calculate the crypto currency address for the {@link Key key} object and the given crypto
   * currency.
   *
   * @param cryptoCurrency crypto currency
   * @return the currency address
   */
  public static byte[] getCryptoCurrencyAddress(Key key, final int cryptoCurrency) {
    if (key instanceof PrimusSpecs.CkdDerivedPrivateKey) {
      PrimusSpecs.CkdDerivedPrivateKey k = (PrimusSpecs.CkdDerivedPrivateKey) key;
      return getCryptoCurrencyAddress(k.getBaseKey(), k.getDeriveChain(), cryptoCurrency);
    }
    if (key instanceof PrimusSpecs.CkdDerivedPublicKey) {
      PrimusSpecs.CkdDerivedPublicKey k = (PrimusSpecs.CkdDerivedPublicKey) key;
      return getCryptoCurrencyAddress(k.getBaseKey(), k.getDeriveChain(), cryptoCurrency);
    }
    // The explicit currency is passed through unchanged. This method does not consult the
    // thread-local value.
    return PrimusKeyPairGeneratorSpi.createCryptoCurrencyAddress0(key, cryptoCurrency);
  }

  /**
   * Calculate the crypto currency address for the {@link Key key} object.
   *
   * @return the currency address for the given derive chain
   */
  public static byte[] getCryptoCurrencyAddress(Key key, String derivechain) {
    // No derived-key resolution here: the key is used as given, together with the supplied chain.
    return PrimusKeyPairGeneratorSpi.createCryptoCurrencyAddress0(key, derivechain);
  }

  /**
   * Calculate the crypto currency address for the {@link Key key} object.
   *
   * @return the currency address for the given derive chain and crypto currency
   */
  public static byte[] getCryptoCurrencyAddress(Key key, String derivechain,
      final int cryptoCurrency) {
    return PrimusKeyPairGeneratorSpi.createCryptoCurrencyAddress0(key, derivechain, cryptoCurrency);
  }
}
