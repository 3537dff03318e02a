package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Helper functions to derive and check RSA key components, e.g. the CRT members of RSA private keys.
 */
public class RSAHelper {
	private static final SecureRandom   random    = new SecureRandom();
	/**
	 * Because of the pre-decrement below, at most rounds - 1 = 99 factoring attempts are made.
	 */
	private static final int            rounds    = 100;
	/**
	 * isProbablePrime(50) wrongly accepts a composite with probability at most 2^-50.
	 */
	private static final int            certainty = 50;

	private static BigInteger           defaultRsaPublicKeyExponent() {
		return PrimusKeyStoreSpi.DEFAULT_RSA_PUBLIC_KEY_EXPONENT;
	}

	/**
	 * Try to convert RSAPrivate(n, d) to RSAPrivateCrt(p, q, e, d + crt members).
	 * The search for the factors of n is probabilistic and might be slow; see comments at implementation.
	 * @throws  InvalidKeyException if either key doesn't have enough information to actually
	 *  do the conversion, or if the conversion between given keys did not work or was
	 *  incoherent
	 * @param   key     may be a "plain" RSAPrivateKey implementation,
	 *      or an RSAPrivateCrtKey implementation; null yields null
	 * @param   publicKey may be null, in which case the default public exponent is used
	 * @return  a (new) RSAPrivateCrtKey with all CRT members set
	 */
	@Deprecated
	@SuppressWarnings("WeakerAccess")
	public static RSAPrivateCrtKey toRSAPrivateCrtKey(RSAPrivateKey key, RSAPublicKey publicKey) throws InvalidKeyException {
		if (key == null) {
			return null;
		}
		final BigInteger n = key.getModulus();
		final BigInteger d = key.getPrivateExponent();
		// Without a public key, the default exponent is assumed, so a coherence failure usually
		// means the real exponent differs.
		final BigInteger e = (publicKey == null) ? defaultRsaPublicKeyExponent(): publicKey.getPublicExponent();
		try {
			// Checking coherence first keeps the factoring loop from running on parameters that
			// cannot factor n.
			check(n, e, d);
		} catch (PrimusProviderException f) {
			if (publicKey == null) {
				throw new InvalidKeyException("public key with non-default exponent missing, " + f, f);
			} else {
				// publicKey != null && (either contains wrong data or the key does not match it)
				throw new InvalidKeyException(f);
			}
		}

		// Since e*d ≡ 1 mod lambda(n), k is a nonzero multiple of lambda(n) and therefore even.
		// Example: n=15, e=d=3 gives k=8, t=3.
		final BigInteger k = e.multiply(d).subtract(BigInteger.ONE);
		int t = 0;
		// k = e*d - 1 is even; t is the number of its trailing zero bits
		while (!k.testBit(t)) {
			t++;
		}
		BigInteger p = null;
		int i = rounds;
		while (--i > 0) {
			// Find a random g such that some g^(k/2^j) mod n is a nontrivial square root of 1;
			// then gcd(g^(k/2^j) - 1, n) is a factor of n
			final BigInteger g = BigInteger.probablePrime(n.bitCount(), random);
			BigInteger gk = null;
			BigInteger kt = k;
			int j = 0;
			// Halves kt each step; a hit is gk != 1 with gk^2 ≡ 1 mod n. Example: g=2, kt=4 gives
			// 1 and is skipped; kt=2 gives 4, which is a hit, and gcd(3,15)=3.
			for (j = 0; j<t; j++) {
				kt = kt.shiftRight(1);
				gk = g.modPow(kt, n);
				if (gk.equals(BigInteger.ONE) || !gk.multiply(gk).mod(n).equals(BigInteger.ONE)) {
					continue;
				}
				break;
			}
			if (j < t) {
				// If gk is n-1, the gcd is 1, so the attempt counts as a miss and the loop
				// retries.
				p = gk.subtract(BigInteger.ONE).gcd(n);
				if(!p.equals(BigInteger.ONE)) {
					break;
				}
			}
		}
		if (i == 0) {
			throw new InvalidKeyException("could not derive CRT components");
		}
		BigInteger q = n.divide(p);
		if ((!p.isProbablePrime(certainty)) || !q.isProbablePrime(certainty)) {
			throw new InvalidKeyException("could not derive CRT components");
		}
		// Orders the factors so that p > q. Example: p=3, q=5 becomes p=5, q=3, giving dp=3, dq=1
		// and u=3^-1 mod 5=2.
		if (q.compareTo(p) == 1) {
			BigInteger tmp = q;
			q = p;
			p = tmp;
		}
		final BigInteger dp = d.mod(p.subtract(BigInteger.ONE));
		final BigInteger dq = d.mod(q.subtract(BigInteger.ONE));
		final BigInteger u  = q.modInverse(p);
		try {
			return (RSAPrivateCrtKey) SunObjects.getKeyFactoryInstanceHard("RSA").generatePrivate(
					new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, u)
					);
		} catch (InvalidKeySpecException f) {
			throw new InvalidKeyException(f);
		}
	}

	/**
	 * Derive the public key from an RSA private key, using the default public exponent
	 * if the key doesn't provide one.
	 * @throws InvalidKeyException if components are missing or incoherent
	 */
	@Deprecated
	@SuppressWarnings("WeakerAccess")
	public static RSAPublicKey toRSAPublicKey(RSAPrivateKey key) throws InvalidKeyException {
		if (key == null) {
			return null;
		} else {
			final BigInteger n = key.getModulus();
			if (n == null) {
				throw new InvalidKeyException("no mudulus");
			} else {
				final BigInteger d = key.getPrivateExponent();
				if (d == null) {
					throw new InvalidKeyException("no private exponent");
				} else {
					BigInteger e = null;
					// A plain RSAPrivateKey carries no exponent, so only CRT keys supply e here.
					if (key instanceof RSAPrivateCrtKey) {
						e = ((RSAPrivateCrtKey) key).getPublicExponent();
					}
					if (e == null) {
						e = defaultRsaPublicKeyExponent();
					}
					try {
						check(n, e, d);
					} catch (PrimusProviderException f) {
						throw new InvalidKeyException("can't construct public key with non-default exponent, " + f, f);
					}
					try {
						return (RSAPublicKey) SunObjects.getKeyFactoryInstanceHard("RSA").generatePublic(
								new RSAPublicKeySpec(n, e)
						);
					} catch (InvalidKeySpecException f) {
						throw new InvalidKeyException(f);
					}
				}
			}
		}
	}
	
	/**
	 * Returns an equivalent CRT key whose private exponent is e^-1 mod lambda(n),
	 * or the key itself if its private exponent already is.
	 */
	@Deprecated
	@SuppressWarnings("WeakerAccess")
	public static RSAPrivateCrtKey convertToLambdaBasedRSAPrivateCrtKey(RSAPrivateCrtKey key) throws PrimusProviderException, InvalidKeySpecException {
		if (key == null) {
			return null;
		}
		final BigInteger e = key.getPublicExponent();
		final BigInteger p = key.getPrimeP();
		final BigInteger q = key.getPrimeQ();

		final BigInteger p_1 = p.subtract(BigInteger.ONE);
		final BigInteger q_1 = q.subtract(BigInteger.ONE);
		final BigInteger phi = p_1.multiply(q_1);
		// lambda is lcm(p-1, q-1). Example: p=5, q=3 gives phi=8, gcd 2, lambda=4; e=3 then gives
		// d=3.
		final BigInteger lambda = phi.divide(p_1.gcd(q_1));
		// Throws ArithmeticException if e is not invertible modulo lambda.
		final BigInteger d    = e.modInverse(lambda);
		if (d.equals(key.getPrivateExponent())) {
			// The same instance is returned when d is already lambda-based.
			return key;
		}
		else {
			final BigInteger n    = p.multiply(q);
			final BigInteger dp   = d.mod(p_1);
			final BigInteger dq   = d.mod(q_1);
			final BigInteger u    = q.modInverse(p);
			return (RSAPrivateCrtKey) SunObjects.getKeyFactoryInstanceHard("RSA").generatePrivate(
					new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, u)
			);
		}
	}

	/**
	 * The cross-check runs only when both keys are given; the CRT self-check always runs.
	 */
	public static void check(RSAPrivateKey rsaPrivateKey, RSAPublicKey rsaPublicKey) {
		if ((rsaPrivateKey != null) && (rsaPublicKey != null)) {
			check(rsaPrivateKey.getModulus(), rsaPublicKey.getPublicExponent(), rsaPrivateKey.getPrivateExponent());
		}
		check(rsaPrivateKey);
	}

	public static void check(RSAPrivateKey rsaPrivateKey) {
		// Plain non-CRT keys and null pass without any check.
		if (rsaPrivateKey instanceof RSAPrivateCrtKey) {
			final RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsaPrivateKey;
			check(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent());
			check(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), 
					key.getPrimeP(), key.getPrimeQ(),
					key.getPrimeExponentP(), key.getPrimeExponentQ(),
					key.getCrtCoefficient());
		}
	}

	/**
	 * Checks that exponentiation with e and d round-trips modulo n.
	 * @param n modulus
	 * @param e publicExponent
	 * @param d privateExponent
	 */
	private static void check(BigInteger n, BigInteger e, BigInteger d) {
		// Any null component skips the check silently. It uses d and e themselves as test
		// messages.
		if ((n != null) && (e != null) && (d != null)) {
			final String msg = "RSA parameters incoherent";
			checkzero(d.modPow(e, n).modPow(d, n).subtract(d), msg);
			checkzero(e.modPow(d, n).modPow(e, n).subtract(e), msg);
		}
	}

	@Deprecated
	private static void check(BigInteger n, BigInteger e, BigInteger d,
							 BigInteger p, BigInteger q, BigInteger pe, BigInteger qe, BigInteger coeff) {
		if ((n != null) && (e != null) && (d != null) && (p != null) && (q != null) && (pe != null) && (qe != null) && (coeff != null)) {
			final String msg = "RSA CRT parameters incoherent";
			BigInteger p_1 = p.subtract(BigInteger.ONE);
			BigInteger q_1 = q.subtract(BigInteger.ONE);
			BigInteger phi = p_1.multiply(q_1);
			BigInteger lambda = phi.divide(p_1.gcd(q_1));
			checkzero(e.gcd(lambda).subtract(BigInteger.ONE), msg);
			// Testing modulo lambda also accepts a phi-based d, since lambda divides phi.
			checkzero(d.multiply(e).mod(lambda).subtract(BigInteger.ONE), msg);
			checkzero(p.multiply(q).subtract(n), msg);
			checkzero(d.multiply(e).mod(lambda).subtract(BigInteger.ONE), msg);
			checkzero(d.mod(p_1).subtract(pe), msg);
			checkzero(d.mod(q_1).subtract(qe), msg);
			// q.modInverse(p) throws ArithmeticException when q has no inverse mod p, for example
			// when p equals q.
			checkzero(q.modInverse(p).subtract(coeff), msg);
		}
	}

	private static void checkzero(final BigInteger d, String msg) {
		if (!BigInteger.ZERO.equals(d)) {
			// Unchecked, so the check methods need no throws clause; callers wrap it as needed.
			throw new PrimusProviderException(msg);
		}
	}
}
