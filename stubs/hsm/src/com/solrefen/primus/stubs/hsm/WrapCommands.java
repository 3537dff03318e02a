/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

/**
 * WRAP_KEY and UNWRAP_KEY (and the plain secret-key import a test needs for a known KEK), with
 * the JDK doing the crypto. Blob formats: secret keys wrap their raw bytes, private keys their
 * PKCS#8 encoding. AES key wrap: RFC 3394 (an all-zero 8-byte IV, the client's default, means
 * the RFC's default IV), RFC 5649 for the padded form, plain ECB; TDEA: CBC, CBC-PKCS5, ECB;
 * RSA: PKCS#1 v1.5, or OAEP with MGF1 over the same hash as the label hash.
 */
final class WrapCommands implements Commands {

    private final KeyStoreModel keys;

    WrapCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    /** A key reference as sent: a label and the password hash that follows it, if any. */
    static final class Ref {
        final byte[] label;
        byte[] pass;

        Ref(byte[] label) {
            this.label = label;
        }
    }

    static List<Ref> refs(Payload p) {
        List<Ref> r = new ArrayList<>();
        for (PayloadPart pp : p.getParts()) {
            if (pp.getType() == PayloadTypes.LABEL_UTF8STRING) {
                r.add(new Ref(pp.getData()));
            } else if (pp.getType() == PayloadTypes.KEYPASS_BYTES && !r.isEmpty()) {
                r.get(r.size() - 1).pass = pp.getData();
            }
        }
        return r;
    }

    /** The entry of one of the given object types under ref, or null; throws on a wrong password. */
    KeyStoreModel.Entry entry(Ref ref, boolean checkPass, int... types) {
        for (int t : types) {
            KeyStoreModel.Entry e = keys.find(ref.label, t);
            if (e != null) {
                if (checkPass && e.keyPass != null && (ref.pass == null || !MessageDigest.isEqual(ref.pass, e.keyPass))) {
                    throw new StatusError(StatusIds.KEY_PASSWORD_MISMATCH);
                }
                return e;
            }
        }
        return null;
    }

    static final class StatusError extends RuntimeException {
        final int status;

        StatusError(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.WRAP_KEY) {
                List<Ref> r = refs(p);
                if (r.size() < 2) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                int objType = intPart(p, PayloadTypes.OBJECTALGORITHMTYPE_INT32, KeyTypes.SECRET_KEY);
                KeyStoreModel.Entry kek = entry(r.get(0), true, KeyTypes.SECRET_KEY, KeyTypes.PUBLIC_KEY);
                KeyStoreModel.Entry key = entry(r.get(1), true, objType == KeyTypes.PRIVATE_KEY
                        ? new int[] {KeyTypes.PRIVATE_KEY} : new int[] {KeyTypes.SECRET_KEY});
                if (kek == null || key == null) {
                    return new Response(req, StatusIds.KEY_NOT_FOUND);
                }
                byte[] w = wrap(method(p), kek.key, key.key, p.findData(PayloadTypes.IV_DATA_BYTES));
                return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.WRAPPEDKEY_BYTES, w)));
            } else if (c == JceCommands.UNWRAP_KEY) {
                List<Ref> r = refs(p);
                byte[] blob = p.findData(PayloadTypes.WRAPPEDKEY_BYTES);
                if (r.size() < 2 || blob == null) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                KeyStoreModel.Entry kek = entry(r.get(0), true, KeyTypes.SECRET_KEY, KeyTypes.PRIVATE_KEY);
                if (kek == null) {
                    return new Response(req, StatusIds.KEY_NOT_FOUND);
                }
                int alg = intPart(p, PayloadTypes.KEYALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES);
                int size = intPart(p, PayloadTypes.KEYSIZE_INT32, -1);
                byte[] plain = unwrap(method(p), kek.key, blob, p.findData(PayloadTypes.IV_DATA_BYTES));
                if (size > 0 && size < plain.length) {
                    plain = Arrays.copyOf(plain, size); // ECB wraps of padded keys
                }
                return new Response(req, store(r.get(1), alg, plain) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
            } else if (c == JceCommands.EXPORT_EC_PARAMS) { // EC unwrap asks for the new key's curve
                List<Ref> r = refs(p);
                KeyStoreModel.Entry e = r.isEmpty() ? null : entry(r.get(0), false,
                        intPart(p, PayloadTypes.OBJECTTYPE_INT32, KeyTypes.PRIVATE_KEY));
                if (e == null || !(e.key instanceof java.security.interfaces.ECKey)) {
                    return new Response(req, StatusIds.KEY_NOT_FOUND);
                }
                java.security.spec.ECParameterSpec s = ((java.security.interfaces.ECKey) e.key).getParams();
                Payload out = new Payload();
                out.add(new PayloadPart(PayloadTypes.PRIME_BYTES, big(((java.security.spec.ECFieldFp) s.getCurve().getField()).getP())));
                out.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES, big(s.getCurve().getA())));
                out.add(new PayloadPart(PayloadTypes.COEFFICIENT_BYTES, big(s.getCurve().getB())));
                out.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, big(s.getGenerator().getAffineX())));
                out.add(new PayloadPart(PayloadTypes.EC_CURVE_POINT, big(s.getGenerator().getAffineY())));
                out.add(new PayloadPart(PayloadTypes.ORDER, big(s.getOrder())));
                out.add(new PayloadPart(PayloadTypes.COFACTOR, big(java.math.BigInteger.valueOf(s.getCofactor()))));
                return new Response(req, StatusIds.OK, out);
            } else if (c == JceCommands.SIGNATURE_COMBO && p.find(PayloadTypes.WRAPPEDKEY_BYTES) != null) {
                return unwrapSign(req, p);
            } else if (c == JceCommands.KEY_STORE_IMPORT_BLOCK_CIPHER_KEY) {
                List<Ref> r = refs(p);
                byte[] data = p.findData(PayloadTypes.KEYDATA_BYTES);
                if (r.isEmpty() || data == null) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                int alg = intPart(p, PayloadTypes.KEYALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES);
                boolean added = store(r.get(0), alg, data);
                if (added) { // the flags KeyAttributes2.addAttributes sent
                    KeyMgmtCommands.applyFlags(p, keys.get(r.get(0).label).toArray(new KeyStoreModel.Entry[0]));
                }
                return new Response(req, added ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
            }
            return null;
        } catch (StatusError e) {
            return new Response(req, e.status);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    private static byte[] big(java.math.BigInteger v) {
        return com.solrefen.primus.jce.encoding.BigIntegerEncoding.encode(v);
    }

    static int intPart(Payload p, int type, int dflt) {
        PayloadPart pp = p.find(type);
        return pp == null ? dflt : pp.getInt();
    }

    private static int method(Payload p) {
        PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
        if (m == null) {
            throw new StatusError(StatusIds.MISSING_PARAMETER);
        }
        return m.getInt();
    }

    /** Stores unwrapped or imported key material under ref as the given algorithm. */
    boolean store(Ref ref, int alg, byte[] material) throws GeneralSecurityException {
        if (alg == KeyAlgorithmTypes.BLS) { // the blob holds the raw 32-byte scalar
            return keys.add(BlsCommands.entries(ref.label, ref.pass, material));
        }
        boolean ed = alg == KeyAlgorithmTypes.EDDSA || alg == KeyAlgorithmTypes.EDDSACKDCARDANO || alg == KeyAlgorithmTypes.EDDSACKDSLIP10;
        if (alg == KeyAlgorithmTypes.RSA || alg == KeyAlgorithmTypes.EC || alg == KeyAlgorithmTypes.ECCKD
                || alg == KeyAlgorithmTypes.DSA || ed) { // material that doesn't parse as the type is refused
            String name = alg == KeyAlgorithmTypes.RSA ? "RSA" : alg == KeyAlgorithmTypes.DSA ? "DSA" : ed ? "Ed25519" : "EC";
            PrivateKey priv = KeyFactory.getInstance(name).generatePrivate(new PKCS8EncodedKeySpec(material));
            PublicKey pub = publicOf(priv);
            String curve = priv instanceof ECPrivateKey ? EcMath.curveName(((ECPrivateKey) priv).getParams()) : null;
            KeyStoreModel.Entry pe = new KeyStoreModel.Entry(ref.label, KeyTypes.PRIVATE_KEY, alg, priv, ref.pass, curve);
            return pub == null ? keys.add(pe)
                    : keys.add(pe, new KeyStoreModel.Entry(ref.label, KeyTypes.PUBLIC_KEY, alg, pub, null, curve));
        }
        String jdk = alg == KeyAlgorithmTypes.TDEA || alg == KeyAlgorithmTypes.DDEA ? "DESede" : alg == KeyAlgorithmTypes.AES ? "AES"
                : KeyAlgorithmTypes.getName(alg);
        return keys.add(new KeyStoreModel.Entry(ref.label, KeyTypes.SECRET_KEY, alg, new SecretKeySpec(material, jdk), ref.pass, null));
    }

    /** The public half of a private key, where it can be computed; null otherwise. */
    static PublicKey publicOf(PrivateKey priv) throws GeneralSecurityException {
        if (priv instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) priv;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        } else if (priv instanceof ECPrivateKey) {
            return EcMath.publicOf((ECPrivateKey) priv);
        } else if (priv instanceof EdECPrivateKey && "Ed25519".equals(((EdECPrivateKey) priv).getParams().getName())) {
            byte[] a = new Ed25519PrivateKeyParameters(((EdECPrivateKey) priv).getBytes().get()).generatePublicKey().getEncoded();
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec( // SPKI prefix of Ed25519, then A
                    org.bouncycastle.util.Arrays.concatenate(org.bouncycastle.util.encoders.Hex.decode("302a300506032b6570032100"), a)));
        }
        return null;
    }

    static byte[] encoded(Key k) {
        return k instanceof SecretKey ? k.getEncoded() : k.getEncoded(); // raw bytes or PKCS#8
    }

    byte[] wrap(int m, Key kek, Key key, byte[] iv) throws GeneralSecurityException {
        Cipher c = cipher(m, kek, iv, true);
        return c.doFinal(encoded(key));
    }

    /** SIGNATURE_COMBO with a wrapped private key: methods are [signature, wrap], the last key type is the wrapped key's. */
    private Response unwrapSign(Request req, Payload p) throws GeneralSecurityException {
        List<Integer> methods = new java.util.ArrayList<>();
        int type = -1;
        for (PayloadPart pp : p.getParts()) {
            if (pp.getType() == PayloadTypes.CRYPTOMETHOD_INT32) {
                methods.add(pp.getInt());
            } else if (pp.getType() == PayloadTypes.KEYALGORITHMTYPE_INT32) {
                type = pp.getInt();
            }
        }
        List<Ref> r = refs(p);
        String alg = methods.size() < 2 ? null : KeyStoreCommands.SIGNATURES.get(methods.get(0));
        if (alg == null || r.isEmpty() || methods.size() > 2 || (type != KeyAlgorithmTypes.RSA && type != KeyAlgorithmTypes.EC)) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED); // deterministic and other mechanisms: not offered
        }
        KeyStoreModel.Entry kek = entry(r.get(0), true, KeyTypes.SECRET_KEY);
        if (kek == null) {
            return new Response(req, StatusIds.KEY_NOT_FOUND);
        }
        byte[] pkcs8 = unwrap(methods.get(1), kek.key, p.findData(PayloadTypes.WRAPPEDKEY_BYTES), null);
        PrivateKey priv = java.security.KeyFactory.getInstance(type == KeyAlgorithmTypes.RSA ? "RSA" : "EC")
                .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(pkcs8));
        java.security.Signature s = EcMath.signature(alg, priv);
        s.initSign(priv);
        byte[] data = p.findData(PayloadTypes.SIGNDATA_BYTES);
        s.update(data == null ? new byte[0] : data);
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, s.sign())));
    }

    byte[] unwrap(int m, Key kek, byte[] blob, byte[] iv) throws GeneralSecurityException {
        return cipher(m, kek, iv, false).doFinal(blob);
    }

    static Cipher cipher(int m, Key kek, byte[] iv, boolean encrypt) throws GeneralSecurityException {
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        Cipher c;
        if (m == HsmMethods.metAesKeyWrap) {
            c = Cipher.getInstance("AES/KW/NoPadding");
            boolean dflt = iv == null || Arrays.equals(iv, new byte[8]);
            if (dflt) {
                c.init(mode, kek);
            } else {
                c.init(mode, kek, new IvParameterSpec(iv));
            }
        } else if (m == HsmMethods.metAesKeyWrapPad) {
            c = Cipher.getInstance("AES/KWP/NoPadding");
            c.init(mode, kek);
        } else if (m == HsmMethods.metAesEcb) {
            c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, kek);
        } else if (m == HsmMethods.metTdeaCbcPadded || m == HsmMethods.metTdeaCbcXXX) {
            c = Cipher.getInstance(m == HsmMethods.metTdeaCbcPadded ? "DESede/CBC/PKCS5Padding" : "DESede/CBC/NoPadding");
            c.init(mode, tdea(kek), new IvParameterSpec(iv == null ? new byte[8] : iv));
        } else if (m == HsmMethods.metTdeaEcb) {
            c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, tdea(kek));
        } else if (m == HsmMethods.metRsaPkcsNone) {
            c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(mode, kek);
        } else {
            String h = oaepHash(m);
            if (h == null) {
                throw new StatusError(Pkcs11StatusIds.MECHANISM_INVALID);
            }
            c = h.startsWith("SHA3") ? Cipher.getInstance("RSA/ECB/OAEPPadding", EcMath.BC) : Cipher.getInstance("RSA/ECB/OAEPPadding");
            c.init(mode, kek, new OAEPParameterSpec(h, "MGF1", new MGF1ParameterSpec(h), PSource.PSpecified.DEFAULT));
        }
        return c;
    }

    /** A two-key TDEA key as the JDK's three-key form. */
    static Key tdea(Key k) {
        byte[] b = k.getEncoded();
        if (b.length == 16) {
            byte[] t = Arrays.copyOf(b, 24);
            System.arraycopy(b, 0, t, 16, 8);
            return new SecretKeySpec(t, "DESede");
        }
        return new SecretKeySpec(b, "DESede");
    }

    static String oaepHash(int m) {
        if (m == HsmMethods.metRsaSha1Oaep160) {
            return "SHA-1";
        } else if (m == HsmMethods.metRsaOaep224) {
            return "SHA-224";
        } else if (m == HsmMethods.metRsaOaep256) {
            return "SHA-256";
        } else if (m == HsmMethods.metRsaOaep384) {
            return "SHA-384";
        } else if (m == HsmMethods.metRsaOaep512) {
            return "SHA-512";
        } else if (m == HsmMethods.metRsaSha3Oaep224) {
            return "SHA3-224";
        } else if (m == HsmMethods.metRsaSha3Oaep256) {
            return "SHA3-256";
        } else if (m == HsmMethods.metRsaSha3Oaep384) {
            return "SHA3-384";
        } else if (m == HsmMethods.metRsaSha3Oaep512) {
            return "SHA3-512";
        }
        return null;
    }
}
