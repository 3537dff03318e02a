/*
 * Builds key objects tied to a key reference, picking the concrete class by testing the requested
 * key type against a fixed chain of key interfaces. When a sample key is given, its public parts
 * (domain parameters, public value, raw bytes, OID, chain code) or its algorithm name are copied
 * into the new object. The overloads either wrap a name and password hash in a
 * PlainNamedKeyReference or take the type from the sample key's class, and every one of them ends
 * in the three-argument generate. A KeyPairKey is split, and each half is sent back through
 * generate with the same reference before the two results are linked. A null type, or a type that
 * no branch matches, gives null instead of an exception.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.pqc.DilithiumPrivateKeyObject;
import com.solrefen.primus.jce.pqc.DilithiumPublicKeyObject;
import com.solrefen.primus.jce.pqc.KyberPrivateKeyObject;
import com.solrefen.primus.jce.pqc.KyberPublicKeyObject;
import com.solrefen.primus.jce.pqc.LmsPrivateKeyObject;
import com.solrefen.primus.jce.pqc.LmsPublicKeyObject;
import com.solrefen.primus.jce.pqc.SphincsPlusPrivateKeyObject;
import com.solrefen.primus.jce.pqc.SphincsPlusPublicKeyObject;
import com.solrefen.primus.jce.pqc.XmssPrivateKeyObject;
import com.solrefen.primus.jce.pqc.XmssPublicKeyObject;
import com.solrefen.primus.jce.spec.BlsPrivateKeyImpl;
import com.solrefen.primus.jce.spec.BlsPublicKeyImpl;
import com.solrefen.primus.jce.spec.DilithiumPrivateKeyImpl;
import com.solrefen.primus.jce.spec.DilithiumPublicKeyImpl;
import com.solrefen.primus.jce.spec.IssPublicKeyImpl;
import com.solrefen.primus.jce.spec.KyberPrivateKeyImpl;
import com.solrefen.primus.jce.spec.KyberPublicKeyImpl;
import com.solrefen.primus.jce.spec.LmsPrivateKeyImpl;
import com.solrefen.primus.jce.spec.LmsPublicKeyImpl;
import com.solrefen.primus.jce.spec.SphincsPlusPrivateKeyImpl;
import com.solrefen.primus.jce.spec.SphincsPlusPublicKeyImpl;
import com.solrefen.primus.jce.spec.XmssPrivateKeyImpl;
import com.solrefen.primus.jce.spec.XmssPublicKeyImpl;
import com.solrefen.primus.jce.spi2.EdCurves;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Stateless holder of static factory methods; nothing is cached between calls.
 */
public class KeyObjectFactory {

    /**
     * With no sample key, the built object holds only the reference, and every parameter and raw
     * value passed to its constructor is null.
     */
    public static Key generate(String keyName, byte[] passwordHash, Class<?> keyType) {
        return generate(new PlainNamedKeyReference(keyName, passwordHash), keyType);
    }

    /**
     * Passing a null sample means the SecretKey branch always returns null here, because that
     * branch needs the sample's algorithm name to pick a class.
     */
    public static Key generate(KeyReference keyReference, Class<?> keyType) {
        return generate(keyReference, keyType, null);
    }

    public static Key generate(String keyName, byte[] passwordHash, Key key) {
        return generate(new PlainNamedKeyReference(keyName, passwordHash), key);
    }

    /**
     * The type is the sample's runtime class, so a null key gives a null type and a null result.
     */
    public static Key generate(KeyReference keyReference, Key key) {
        return generate(keyReference, (key == null ? null : key.getClass()), key);
    }

    public static Key generate(String keyName, byte[] passwordHash, Class<?> keyType, Key key) {
        return generate(new PlainNamedKeyReference(keyName, passwordHash), keyType, key);
    }

    /**
     * The tests run top to bottom with isAssignableFrom, so a type implementing several listed
     * interfaces gets the first match. CkdPublicKeyWithChainCode is tested before ECPublicKey and
     * EdCkdPublicKeyWithChainCode before EdPublicKey, so a type implementing both members of a
     * pair keeps its chain code. Reordering those checks would silently drop the chain code.
     */
    public static Key generate(KeyReference keyReference, Class<?> keyType, Key key) {
        // special case for  keypair
        if ((keyType != null) && KeyPairKey.class.isAssignableFrom(keyType)) {
            // This check runs before the try block, so a mismatched sample raises
            // ClassCastException itself and is not wrapped into IllegalArgumentException.
            if ((key != null) && !(key instanceof KeyPairKey)) throw new ClassCastException();
            // A sample is required, because the type of each half is taken from the pair's own
            // public and private keys.
            if (key == null) throw new IllegalArgumentException("need a key with keyType KeyPairKey");
            KeyPairKey kpk = ((KeyPairKey) key);
            PublicKey publicKey = kpk.getPublic();
            PrivateKey privateKey = kpk.getPrivate();
            // Both halves must be present, since each one is passed to generate and dereferenced
            // for its class.
            if ((publicKey == null) || (privateKey == null)) {
                throw new IllegalArgumentException("need a real key pair with keyType KeyPairKey");
            }
            // Each half recurses with its own runtime class as the type and the same reference, so
            // both objects point at one stored key. A half whose class matches no branch comes
            // back as null.
            PublicKey newPublicKey = (PublicKey) KeyObjectFactory.generate(keyReference, publicKey.getClass(), publicKey);
            PrivateKey newPrivateKey = (PrivateKey) KeyObjectFactory.generate(keyReference, privateKey.getClass(), privateKey);
            // The private object is linked to the public one only when both came back as KeyObject
            // instances. A null half fails the instanceof test and skips the link.
            if ((newPrivateKey instanceof KeyObject) && (newPublicKey instanceof KeyObject)) {
                ((KeyObject) newPrivateKey).setLinked((KeyObject) newPublicKey);
            }
            return KeyPairKey.toKeyPairKey(new KeyPair(newPublicKey, newPrivateKey));
        }

        // Every mismatch check below throws ClassCastException, and so does any bad cast; the
        // catch at the end turns them into one IllegalArgumentException.
        try {
            if (keyType == null) return null;
            KeyObject keyObject;
            // In this branch the sample key is neither type-checked nor read, so the object
            // carries the reference alone.
            if (RSAPrivateKey.class.isAssignableFrom(keyType)) {
                keyObject = new RSAPrivateKeyObject(keyReference);
            } else if (RSAPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof RSAPublicKey)) throw new ClassCastException();
                // The whole RSAPublicKey sample is handed over, not single fields.
                keyObject = new RSAPublicKeyObject(keyReference, (key == null ? null : (RSAPublicKey) key));
            } else if (DSAPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof DSAPrivateKey)) throw new ClassCastException();
                // Only the domain parameters are copied from the sample; the private value itself
                // is not read.
                keyObject = new DSAPrivateKeyObject(keyReference, (key == null ? null : ((DSAPrivateKey) key).getParams()));
            } else if (DSAPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof DSAPublicKey)) throw new ClassCastException();
                // Both the domain parameters and the public value y are copied, or both are null
                // without a sample.
                keyObject = new DSAPublicKeyObject(keyReference, (key == null ? null : ((DSAPublicKey) key).getParams()), (key == null ? null : ((DSAPublicKey) key).getY()));
            } else if (DHPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof DHPrivateKey)) throw new ClassCastException();
                // Diffie-Hellman keys follow the DSA pattern: the private object gets parameters
                // only, and the public object gets parameters plus y.
                keyObject = new DHPrivateKeyObject(keyReference, (key == null ? null : ((DHPrivateKey) key).getParams()));
            } else if (DHPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof DHPublicKey)) throw new ClassCastException();
                keyObject = new DHPublicKeyObject(keyReference, (key == null ? null : ((DHPublicKey) key).getParams()), (key == null ? null : ((DHPublicKey) key).getY()));
            } else if (ECPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof ECPrivateKey)) throw new ClassCastException();
                // Only the curve parameters are copied, as with the DSA and DH private keys.
                keyObject = new ECPrivateKeyObject(keyReference, (key == null ? null : ((ECPrivateKey) key).getParams()));
            } else if (PrimusSpecs.CkdSeedKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.CkdSeedKey)) throw new ClassCastException();
                PrimusSpecs.CkdSeedKey ckey = (key == null) ? null : (PrimusSpecs.CkdSeedKey) key;
                // The curve name is read from the seed's ECGenParameterSpec; a missing seed, spec
                // or name leaves it null.
                ECGenParameterSpec genSpec = (ckey == null) ? null : ckey.getECGenParameterSpec();
                String curveName = (genSpec == null) ? null : genSpec.getName();
                // A curve name that EdCurves.getConstant maps to anything other than -1 selects an
                // Edwards private object. A null or unmapped name falls back to an EC private
                // object with null parameters, so a seed with no generation spec becomes
                // ECPrivateKeyObject(ref, null).
                boolean isEdCurve = (curveName != null) && (EdCurves.getConstant(curveName) != -1);
                if (isEdCurve) {
                    keyObject = new EdPrivateKeyObject(keyReference);
                } else {
                    keyObject = new ECPrivateKeyObject(keyReference, null);
                }
            }else if (PrimusSpecs.CkdPublicKeyWithChainCode.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.CkdPublicKeyWithChainCode)) throw new ClassCastException();
                // The curve parameters, public point W and chain code are all copied from the
                // sample; each is null when there is no sample.
                keyObject = new ECPublicKeyObjectWithChainCode(keyReference, (key == null ? null : ((PrimusSpecs.CkdPublicKeyWithChainCode) key).getParams()), (key == null ? null : ((PrimusSpecs.CkdPublicKeyWithChainCode) key).getW()), (key == null ? null : ((PrimusSpecs.CkdPublicKeyWithChainCode) key).getChainCode()));
            } else if (ECPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof ECPublicKey)) throw new ClassCastException();
                // Plain EC public keys copy the parameters and the point W, but no chain code.
                keyObject = new ECPublicKeyObject(keyReference, (key == null ? null : ((ECPublicKey) key).getParams()), (key == null ? null : ((ECPublicKey) key).getW()));
            } else if (PrimusSpecs.EdPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.EdPrivateKey)) throw new ClassCastException();
                keyObject = new EdPrivateKeyObject(keyReference);
                // The OID is set only when a sample exists, and it is read through the
                // PrimusSpecs.EdKey view of that sample.
                if (key != null) {
                    ((EdKeyObject)keyObject).setOid(((PrimusSpecs.EdKey)key).getOid());
                }
            } else if (PrimusSpecs.EdCkdPublicKeyWithChainCode.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.EdCkdPublicKeyWithChainCode)) throw new ClassCastException();
                // The raw public bytes, OID and chain code all come from the sample.
                keyObject = new EdPublicKeyObjectWithChainCode(keyReference, (key == null ? null : ((PrimusSpecs.EdCkdPublicKeyWithChainCode) key).getRaw()), (key == null ? null : ((PrimusSpecs.EdCkdPublicKeyWithChainCode) key).getOid()), (key == null ? null : ((PrimusSpecs.EdCkdPublicKeyWithChainCode) key).getChainCode()));
            } else if (PrimusSpecs.EdPublicKey.class.isAssignableFrom(keyType)) {
                 if ((key != null) && !(key instanceof PrimusSpecs.EdPublicKey)) throw new ClassCastException();
                // Raw bytes and OID are passed to the constructor here, unlike the Ed private
                // branch, which sets the OID afterwards.
                keyObject = new EdPublicKeyObject(keyReference, (key == null ? null : ((PrimusSpecs.EdPublicKey)key).getRaw()), (key == null ? null : ((PrimusSpecs.EdPublicKey)key).getOid()));
            } else if (PrimusSpecs.Curve25519PrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.Curve25519PrivateKey)) throw new ClassCastException();
                // Curve25519 private objects carry the reference only; the sample is type-checked
                // but never read.
                keyObject = new Curve25519PrivateKeyObject(keyReference);
           } else if (PrimusSpecs.Curve25519PublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.Curve25519PublicKey)) throw new ClassCastException();
                // Only the raw public bytes are copied from the sample.
                keyObject = new Curve25519PublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.Curve25519PublicKey)key).getRaw()));
           } else if (PrimusSpecs.IssPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.IssPublicKey)) throw new ClassCastException();
                // The raw bytes are read through IssPublicKeyImpl, so any other IssPublicKey
                // implementation is rejected. A null sample skips this check.
                if ((key != null) && !(key instanceof IssPublicKeyImpl)) {
                    throw new PrimusProviderException("unsupported IssPublicKey implementation");
                }
                keyObject = new IssPublicKeyObject(keyReference, (key == null ? null : ((IssPublicKeyImpl)key).getRaw()), (key == null ? null : ((PrimusSpecs.IssPublicKey)key).getParameters()));
           } else if (PrimusSpecs.IssPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.IssPrivateKey)) throw new ClassCastException();
                // As with Curve25519, the private ISS object gets only the reference.
                keyObject = new IssPrivateKeyObject(keyReference);
           } else if (PrimusSpecs.BlsPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.BlsPublicKey)) throw new ClassCastException();
                // The raw bytes come through the BlsPublicKey interface, but the OID is copied
                // only when the sample is BlsPublicKeyImpl. Other implementations, and a null
                // sample (instanceof is false for null), leave the OID unset.
                keyObject = new BlsPublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.BlsPublicKey)key).getRaw()));
                if (key instanceof BlsPublicKeyImpl) {
                    ((BlsPublicKeyObject)keyObject).setOid(((BlsPublicKeyImpl)key).getOid());
                }
           } else if (PrimusSpecs.BlsPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.BlsPrivateKey)) throw new ClassCastException();
                // The private BLS object gets only the reference, plus the OID when the sample is
                // BlsPrivateKeyImpl.
                keyObject = new BlsPrivateKeyObject(keyReference);
                if (key instanceof BlsPrivateKeyImpl) {
                    ((BlsPrivateKeyObject)keyObject).setOid(((BlsPrivateKeyImpl)key).getOid());
                }
           } else if (PrimusSpecs.DilithiumPublicKey.class.isAssignableFrom(keyType)) {
                // The Dilithium, Kyber, SPHINCS+, LMS and XMSS branches below all repeat the BLS
                // pattern. A public object takes the raw bytes from the interface, a private
                // object takes the reference only, and each copies the OID only from the matching
                // Impl class.
                if ((key != null) && !(key instanceof PrimusSpecs.DilithiumPublicKey)) throw new ClassCastException();
                keyObject = new DilithiumPublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.DilithiumPublicKey)key).getRaw()));
                if (key instanceof DilithiumPublicKeyImpl) {
                    ((DilithiumPublicKeyObject)keyObject).setOid(((DilithiumPublicKeyImpl)key).getOid());
                }
            } else if (PrimusSpecs.DilithiumPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.DilithiumPrivateKey)) throw new ClassCastException();
                keyObject = new DilithiumPrivateKeyObject(keyReference);
                if (key instanceof DilithiumPrivateKeyImpl) {
                    ((DilithiumPrivateKeyObject)keyObject).setOid(((DilithiumPrivateKeyImpl)key).getOid());
                }
           } else if (PrimusSpecs.KyberPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.KyberPublicKey)) throw new ClassCastException();
                keyObject = new KyberPublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.KyberPublicKey)key).getRaw()));
                if (key instanceof KyberPublicKeyImpl) {
                    ((KyberPublicKeyObject)keyObject).setOid(((KyberPublicKeyImpl)key).getOid());
                }
            } else if (PrimusSpecs.KyberPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.KyberPrivateKey)) throw new ClassCastException();
                keyObject = new KyberPrivateKeyObject(keyReference);
                if (key instanceof KyberPrivateKeyImpl) {
                    ((KyberPrivateKeyObject)keyObject).setOid(((KyberPrivateKeyImpl)key).getOid());
                }
          } else if (PrimusSpecs.SphincsPlusPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.SphincsPlusPublicKey)) throw new ClassCastException();
                keyObject = new SphincsPlusPublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.SphincsPlusPublicKey)key).getRaw()));
                if (key instanceof SphincsPlusPublicKeyImpl) {
                    ((SphincsPlusPublicKeyObject)keyObject).setOid(((SphincsPlusPublicKeyImpl)key).getOid());
                }
            } else if (PrimusSpecs.SphincsPlusPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.SphincsPlusPrivateKey)) throw new ClassCastException();
                keyObject = new SphincsPlusPrivateKeyObject(keyReference);
                if (key instanceof SphincsPlusPrivateKeyImpl) {
                    ((SphincsPlusPrivateKeyObject)keyObject).setOid(((SphincsPlusPrivateKeyImpl)key).getOid());
                }
          } else if (PrimusSpecs.LmsPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.LmsPublicKey)) throw new ClassCastException();
                keyObject = new LmsPublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.LmsPublicKey)key).getRaw()));
                if (key instanceof LmsPublicKeyImpl) {
                    ((LmsPublicKeyObject)keyObject).setOid(((LmsPublicKeyImpl)key).getOid());
                }
            } else if (PrimusSpecs.LmsPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.LmsPrivateKey)) throw new ClassCastException();
                keyObject = new LmsPrivateKeyObject(keyReference);
                if (key instanceof LmsPrivateKeyImpl) {
                    ((LmsPrivateKeyObject)keyObject).setOid(((LmsPrivateKeyImpl)key).getOid());
                }
          } else if (PrimusSpecs.XmssPublicKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.XmssPublicKey)) throw new ClassCastException();
                keyObject = new XmssPublicKeyObject(keyReference, ((key == null) ? null : ((PrimusSpecs.XmssPublicKey)key).getRaw()));
                if (key instanceof XmssPublicKeyImpl) {
                    ((XmssPublicKeyObject)keyObject).setOid(((XmssPublicKeyImpl)key).getOid());
                }
            } else if (PrimusSpecs.XmssPrivateKey.class.isAssignableFrom(keyType)) {
                if ((key != null) && !(key instanceof PrimusSpecs.XmssPrivateKey)) throw new ClassCastException();
                keyObject = new XmssPrivateKeyObject(keyReference);
                if (key instanceof XmssPrivateKeyImpl) {
                    ((XmssPrivateKeyObject)keyObject).setOid(((XmssPrivateKeyImpl)key).getOid());
                }
            } else if (SecretKey.class.isAssignableFrom(keyType)) {
                // A secret key needs a sample, because its algorithm name chooses the object
                // class. Without a sample, or when the name is null, the result is null.
                if ((key != null) && !(key instanceof SecretKey)) throw new ClassCastException();
                if (key == null) {
                    keyObject = null;
                } else {
                    String algo = ((SecretKey) key).getAlgorithm();
                    if (algo == null) {
                        keyObject = null;
                    } else if (Algorithm.isEquivalent(algo, "AES")) {
                        keyObject = new AESSecretKeyObject(keyReference);
                    } else if (Algorithm.isEquivalent(algo, "Camellia")) {
                        keyObject = new CamelliaSecretKeyObject(keyReference);
                    } else if (Algorithm.isEquivalent(algo, "TDEA") || Algorithm.isEquivalent(algo, "DDEA")) {
                        keyObject = new TDEASecretKeyObject(keyReference);
                    } else if (Algorithm.startsEquivalent(algo, "HMAC")) {
                        // Any name accepted by Algorithm.startsEquivalent with the HMAC prefix is
                        // kept whole and passed to the object.
                        keyObject = new HMACSecretKeyObject(keyReference, algo);
                    } else if (Algorithm.isEquivalent(algo, "UNSPECIFIED")) {
                        // UNSPECIFIED is treated as AES.
                        keyObject = new AESSecretKeyObject(keyReference);
                    } else {
                        // Any other name gets the generic object, which keeps the name as given.
                        keyObject = new SecretKeyObject(keyReference, algo);
                    }
                }
            } else {
                // A type matching none of the interfaces yields null, so callers must check the
                // result.
                keyObject = null;
            }
            return keyObject;
        } catch (ClassCastException e) {
            String key_typename = (key == null ? "null" : key.getClass().getName());
            String keytype_name = (keyType == null ? "null" : keyType.getName());
            throw new IllegalArgumentException("coercion from " + key_typename + " to " + keytype_name + " not supported", e);
        }
    }

}
