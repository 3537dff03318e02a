/*
 * Turns key specs into keys held by a Primus keystore, and turns such keys back into specs or
 * exported keys. For BLS, Lms, Dilithium and SphincsPlus public keys, and for BLS private keys, it
 * parses X.509-encoded bytes itself. Other requests go to a KeyFactory from another provider, and
 * the resulting key is passed through engineTranslateKey. engineTranslateKey imports ordinary keys
 * into the keystore and exports Primus keys by their reference. Before each delegated call,
 * checkForDHx942 sets the shared KeyStoreProt.realAlgorithm value, and a finally block clears it
 * afterwards.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.spec.BlsPrivateKeyImpl;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;
import com.solrefen.primus.jce.spec.DHX942PrivateKey;
import com.solrefen.primus.jce.spec.DHX942PrivateKeySpec;
import com.solrefen.primus.jce.spec.DHX942PublicKey;
import com.solrefen.primus.jce.spec.DHX942PublicKeySpec;
import com.solrefen.primus.jce.spec.DilithiumPublicKeyImpl;
import com.solrefen.primus.jce.spec.LmsPublicKeyImpl;
import com.solrefen.primus.jce.spec.SphincsPlusPublicKeyImpl;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.KeyStoreProt;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class PrimusKeyFactorySpi extends KeyFactorySpi {

	/**
	 * Each factory has its own keystore on the shared transport, and every import and export goes
	 * through it.
	 */
	private final PrimusKeyStoreSpi keystore;
	/**
	 * Fixed at construction; it selects the branch in each generate method and the kind of key
	 * that is exported.
	 */
	private final String algorithm;

	public PrimusKeyFactorySpi() {
		// The algorithm comes from SpiHelper.getLastAlgorithm for the "KeyFactory" service type.
		this(SpiHelper.getLastAlgorithm("KeyFactory"));
	}

	/**
	 * Creates a key factory for the given algorithm.
	 * @param algorithm the key algorithm
	 */
	protected PrimusKeyFactorySpi(String algorithm) {
		this.keystore = new PrimusKeyStoreSpi(SharedTransport.getSharedTransport());
		this.algorithm = algorithm;
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		// Each of the four named branches follows the same pattern. It accepts only
		// X509EncodedKeySpec, parses the bytes with the matching fromBytes, and imports the result
		// through engineTranslateKey, rethrowing InvalidKeyException as InvalidKeySpecException. A
		// null spec is rejected first because the error message calls getClass on it.
		if (Algorithm.isEquivalent(this.algorithm, "BLS")) {
			if (keySpec == null) {
				throw new InvalidKeySpecException("null KeySpec");
			}
			if (keySpec instanceof X509EncodedKeySpec) {
				try {
					return (PublicKey) engineTranslateKey(
							BlsPublicKeyImpl.fromBytes(((X509EncodedKeySpec) keySpec).getEncoded()));
				} catch (InvalidKeyException e) {
					throw new InvalidKeySpecException(e);
				}
			}
			throw new InvalidKeySpecException("not a X509EncodedKeySpec, but " + keySpec.getClass().getName());
		}else 	if (Algorithm.isEquivalent(this.algorithm, "Lms")) {
			if (keySpec == null) {
				throw new InvalidKeySpecException("null KeySpec");
			}
			if (keySpec instanceof X509EncodedKeySpec) {
				try {
					return (PublicKey) engineTranslateKey(
							LmsPublicKeyImpl.fromBytes(((X509EncodedKeySpec) keySpec).getEncoded()));
				} catch (InvalidKeyException e) {
					throw new InvalidKeySpecException(e);
				}
			}
			throw new InvalidKeySpecException("not a X509EncodedKeySpec, but " + keySpec.getClass().getName());
		}else 	if (Algorithm.isEquivalent(this.algorithm, "Dilithium")) {
			if (keySpec == null) {
				throw new InvalidKeySpecException("null KeySpec");
			}
			if (keySpec instanceof X509EncodedKeySpec) {
				try {
					return (PublicKey) engineTranslateKey(
							DilithiumPublicKeyImpl.fromBytes(((X509EncodedKeySpec) keySpec).getEncoded()));
				} catch (InvalidKeyException e) {
					throw new InvalidKeySpecException(e);
				}
			}
			throw new InvalidKeySpecException("not a X509EncodedKeySpec, but " + keySpec.getClass().getName());
		}else 	if (Algorithm.isEquivalent(this.algorithm, "SphincsPlus")) {
			if (keySpec == null) {
				throw new InvalidKeySpecException("null KeySpec");
			}
			if (keySpec instanceof X509EncodedKeySpec) {
				try {
					return (PublicKey) engineTranslateKey(
							SphincsPlusPublicKeyImpl.fromBytes(((X509EncodedKeySpec) keySpec).getEncoded()));
				} catch (InvalidKeyException e) {
					throw new InvalidKeySpecException(e);
				}
			}
			throw new InvalidKeySpecException("not a X509EncodedKeySpec, but " + keySpec.getClass().getName());
		}else{
			// Every other algorithm, with any spec type, is built by another provider's factory.
			return sunGeneratePublic(keySpec);
		}
	}

	PublicKey sunGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			// This is "DSA" when a DH factory receives a DSA spec; otherwise it is this factory's
			// own algorithm.
			String alg = checkForDHx942(keySpec);
			KeyFactory kf = SunObjects.getKeyFactoryInstance(alg);
			// If the lookup returns this provider, the request is refused, so the work is never
			// handed back to this class.
			if (Equality.equals(kf.getProvider().getName(), PrimusProvider.getProviderName())) {
				throw new PrimusProviderException("no decent KeyFactory provider found for algorithm "+alg);
			}
			PublicKey publicKey = kf.generatePublic(keySpec);
			// The delegated factory returns a plain DHPublicKey, so the q value from the X9.42
			// spec is added by wrapping the key.
			if (keySpec instanceof DHX942PublicKeySpec) {
				publicKey = new DHX942PublicKey(
						(DHPublicKey) publicKey,
						((DHX942PublicKeySpec)keySpec).getQ());
			}
			// The software key built by the other provider is then imported into the keystore.
			return (PublicKey)engineTranslateKey(publicKey);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			throw new PrimusProviderException(e);
		}finally{
			// This runs on success and on failure, resetting realAlgorithm to null so that no
			// later call sees a stale value.
			checkForDHx942();
		}

	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (Algorithm.isEquivalent(this.algorithm, "BLS")) {
			if (keySpec == null) {
				throw new InvalidKeySpecException("null KeySpec");
			}
			// A BLS private key is also read from an X509EncodedKeySpec, but its raw encoded bytes
			// go straight into the BlsPrivateKeyImpl constructor.
			if (keySpec instanceof X509EncodedKeySpec) {
				try {

					return (PrivateKey) engineTranslateKey(
							new BlsPrivateKeyImpl(((X509EncodedKeySpec) keySpec).getEncoded()));
				} catch (InvalidKeyException e) {
					throw new InvalidKeySpecException(e);
				}
			}
			throw new InvalidKeySpecException("not a X509EncodedKeySpec, but " + keySpec.getClass().getName());
		}else{
			return sunGeneratePrivate(keySpec);
		}
	}

    PrivateKey sunGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			String alg = checkForDHx942(keySpec);
			KeyFactory kf = SunObjects.getKeyFactoryInstance(alg);
			if (Equality.equals(kf.getProvider().getName(), PrimusProvider.getProviderName())) {
				throw new PrimusProviderException("no decent KeyFactory provider found for algorithm "+alg);
			}
			PrivateKey privateKey = kf.generatePrivate(keySpec);
			if (keySpec instanceof DHX942PrivateKeySpec) {
				privateKey = new DHX942PrivateKey(
						(DHPrivateKey) privateKey,
						((DHX942PrivateKeySpec)keySpec).getQ());
			}
			return (PrivateKey)engineTranslateKey(privateKey);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			throw new PrimusProviderException(e);
		}finally{
			checkForDHx942();
		}

	}


	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		try {
			// A Primus key is exported to a key the delegated factory can read before that factory
			// builds the requested spec.
			if (KeyObject.isPrimusKey(key)) {
				key = engineTranslateKey(key);
			}
			// The requested spec class decides the algorithm. For example, a DH factory asked for
			// DSAPublicKeySpec.class uses the "DSA" factory.
			String alg = checkForDHx942(keySpec);
			KeyFactory kf = SunObjects.getKeyFactoryInstance(alg);
			if (Equality.equals(kf.getProvider().getName(), PrimusProvider.getProviderName())) {
				throw new PrimusProviderException("no decent KeyFactory provider found for algorithm "+alg);
			}
			return kf.getKeySpec(key, keySpec);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			throw new PrimusProviderException(e);
		}finally{
			checkForDHx942();
		}

	}

	private String checkForDHx942(){
		return checkForDHx942((Class<? extends KeySpec>)null);
	}
	private String checkForDHx942(KeySpec keySpec){
		return checkForDHx942((keySpec == null ? null : keySpec.getClass()));
	}
	/**
	 * For example, with algorithm "DH" and DSAPrivateKeySpec, realAlgorithm becomes "DH" and "DSA"
	 * is returned. A null class, any other class or a non-DH algorithm clears realAlgorithm and
	 * returns the factory's algorithm. The class test is exact identity, so subclasses of the DSA
	 * specs do not match.
	 */
	private String checkForDHx942(Class<? extends KeySpec> keySpecClass){
		if (keySpecClass != null) {
			if (keySpecClass == DSAPrivateKeySpec.class || keySpecClass == DSAPublicKeySpec.class) {
				if (Algorithm.isEquivalent(this.algorithm, "DH")) {
					KeyStoreProt.realAlgorithm.set(this.algorithm);
					// DH keys given by DSA specs are handled by the DSA key factory;
					// the real algorithm is remembered for the following translation
					return "DSA";
				}
			}
		}
		KeyStoreProt.realAlgorithm.set(null);
		return this.algorithm;
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("null key");
		}
		if (KeyObject.isPrimusKey(key)) {
			// Peeling yields the underlying KeyObject, whose reference and class drive the export.
			key = KeyObject.peel(key);
			assert key instanceof KeyObject;
			try {
				return exportKey((KeyObject)key);
			} catch (UnrecoverableKeyException | NoSuchAlgorithmException|InvalidKeySpecException e) {
				throw new InvalidKeyException(e);
			}
		}
		// Any key that is not a Primus key is imported into the keystore, which makes this the
		// import path for every generate method.
		return importKey(key);
	}

    private Key importKey(Key key) throws InvalidKeyException {
		try {
			// Checked keystore exceptions are wrapped in InvalidKeyException, so callers deal with
			// a single exception type.
			return keystore.keyImport(key);
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
			throw new InvalidKeyException(e);
		}
    }

    private Key exportKey(KeyObject key) throws UnrecoverableKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		KeyReference keyReference = key.getKeyReference();
		Class<?> keyClass = key.getClass();
		// The factory's algorithm, not the key's own algorithm, decides whether an asymmetric or a
		// symmetric export is used.
		if (PrimusJceServices.isAsymmetricAlgorithm(this.algorithm)) {
			if (key instanceof PublicKey) {
				// Asymmetric exports pass along the class of the peeled key object, while the
				// symmetric export does not use it.
				return keystore.exportPublicKey(keyReference, this.algorithm, keyClass);
			}
			return keystore.exportPrivateKey(keyReference, this.algorithm, keyClass);
		} else {
			return keystore.exportSymmetricKey(keyReference, this.algorithm);
		}
	}

}
