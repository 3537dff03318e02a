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
import com.solrefen.primus.jce.spi2.DhAlgorithms;
import com.solrefen.primus.jce.spi2.HsmMethods2;
import com.solrefen.primus.jce.spi2.KdfAlgorithms;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Key agreement and key derivation. DERIVE_KEY_UPDATE answers the raw shared secret (ECDH: the x
 * coordinate; X25519/X448: the raw value; DH: g^xy) as PUBLIC_DATA; DERIVE_KEY keeps its first
 * KEYSIZE bytes as a new secret key, or runs the counter-mode KDF of EC_DH_SHA* and X9.42
 * (hash of 32-bit counter from 1, Z and EC_SHARED_DATA) over it. SYMMETRIC_DERIVE_KEY(_EXPORT):
 * SP 800-108 counter mode (HMAC-SHA-1/2/3 or AES-CMAC PRF, 32-bit counter before the fixed input,
 * which is all EC_SHARED_DATA parts joined) and the key split; other KDFs answer FUNCTION_NOT_SUPPORTED. CREATE_PASSWORD_BASED_KEY: PBKDF2.
 */
final class DeriveCommands implements Commands {

    private final KeyStoreModel keys;

    DeriveCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.DERIVE_KEY_UPDATE || c == JceCommands.DERIVE_KEY) {
                return agree(req, p, c == JceCommands.DERIVE_KEY);
            } else if (c == JceCommands.SYMMETRIC_DERIVE_KEY || c == JceCommands.SYMMETRIC_DERIVE_KEY_EXPORT) {
                return kdf(req, p, c == JceCommands.SYMMETRIC_DERIVE_KEY_EXPORT);
            } else if (c == JceCommands.CREATE_PASSWORD_BASED_KEY) {
                return pbkdf2(req, p);
            }
            return null;
        } catch (WrapCommands.StatusError e) {
            return new Response(req, e.status);
        } catch (GeneralSecurityException | java.io.IOException | RuntimeException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    private KeyStoreModel.Entry entry(WrapCommands.Ref ref, int type) {
        KeyStoreModel.Entry e = keys.find(ref.label, type);
        if (e == null) {
            throw new WrapCommands.StatusError(StatusIds.KEY_NOT_FOUND);
        }
        if (e.keyPass != null && (ref.pass == null || !java.security.MessageDigest.isEqual(ref.pass, e.keyPass))) {
            throw new WrapCommands.StatusError(StatusIds.KEY_PASSWORD_MISMATCH);
        }
        return e;
    }

    private static final java.util.Map<Integer, String> ECDH_HASHES = java.util.Map.of(DhAlgorithms.EC_DH_SHA1, "SHA-1",
            DhAlgorithms.EC_DH_SHA224, "SHA-224", DhAlgorithms.EC_DH_SHA256, "SHA-256", DhAlgorithms.EC_DH_SHA384, "SHA-384",
            DhAlgorithms.EC_DH_SHA512, "SHA-512");

    private static final java.util.Map<Integer, String> X942_HASHES = java.util.Map.of(KdfAlgorithms.KDF_DHX942_SHA1, "SHA-1",
            KdfAlgorithms.KDF_DHX942_SHA224, "SHA-224", KdfAlgorithms.KDF_DHX942_SHA256, "SHA-256",
            KdfAlgorithms.KDF_DHX942_SHA384, "SHA-384", KdfAlgorithms.KDF_DHX942_SHA512, "SHA-512");

    private Response agree(Request req, Payload p, boolean keep) throws GeneralSecurityException, java.io.IOException {
        PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
        // EC_DH_SHAxxx and X9.42: hash of counter, Z, shared info (order "CZi", as ies/KDfHsm labels it)
        String kdfHash = m == null ? null : ECDH_HASHES.getOrDefault(m.getInt(), X942_HASHES.get(m.getInt()));
        if (m != null && kdfHash == null && m.getInt() != DhAlgorithms.EC_DH1_NONE && m.getInt() != DhAlgorithms.DL_DH_X942_NONE
                && m.getInt() != DhAlgorithms.DL_DH) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        List<WrapCommands.Ref> refs = WrapCommands.refs(p);
        byte[] peer = p.findData(PayloadTypes.PUBLIC_DATA);
        if (refs.size() < (keep ? 2 : 1) || peer == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        PrivateKey priv = (PrivateKey) entry(refs.get(0), KeyTypes.PRIVATE_KEY).key;
        byte[] secret = sharedSecret(priv, peer);
        if (!keep) {
            return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.PUBLIC_DATA, secret)));
        }
        if (kdfHash != null) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance(kdfHash);
            byte[] z = secret, other = p.findData(PayloadTypes.EC_SHARED_DATA);
            secret = new byte[0];
            for (int i = 1; secret.length < WrapCommands.intPart(p, PayloadTypes.KEYSIZE_INT32, 32); i++) {
                md.update(java.nio.ByteBuffer.allocate(4).putInt(i).array());
                md.update(z);
                secret = org.bouncycastle.util.Arrays.concatenate(secret, md.digest(other == null ? new byte[0] : other));
            }
        }
        int n = WrapCommands.intPart(p, PayloadTypes.KEYSIZE_INT32, secret.length);
        if (n <= 0 || n > secret.length) {
            return new Response(req, Pkcs11StatusIds.KEY_SIZE_RANGE);
        }
        return store(req, p, refs.get(1), Arrays.copyOf(secret, n));
    }

    /** Raw agreement of the HSM private key with the peer's public value as the client sends it. */
    private static byte[] sharedSecret(PrivateKey priv, byte[] peer) throws GeneralSecurityException, java.io.IOException {
        PublicKey pub;
        KeyAgreement ka;
        if (priv instanceof DHPrivateKey) {
            javax.crypto.spec.DHParameterSpec s = ((DHPrivateKey) priv).getParams();
            pub = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, peer), s.getP(), s.getG()));
            ka = KeyAgreement.getInstance("DH");
        } else {
            boolean ec = priv.getAlgorithm().equals("EC") || priv.getAlgorithm().equals("ECDSA");
            byte[] point = ec ? ASN1OctetString.getInstance(peer).getOctets() : peer; // EC: DER OCTET STRING
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(PrivateKeyInfo.getInstance(priv.getEncoded()).getPrivateKeyAlgorithm(), point);
            X509EncodedKeySpec x509 = new X509EncodedKeySpec(spki.getEncoded());
            pub = ec ? KeyFactory.getInstance("EC", EcMath.BC).generatePublic(x509) : KeyFactory.getInstance("XDH").generatePublic(x509);
            ka = ec ? KeyAgreement.getInstance("ECDH", EcMath.BC) : KeyAgreement.getInstance("XDH");
        }
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    private Response kdf(Request req, Payload p, boolean export) throws GeneralSecurityException {
        List<Integer> methods = new ArrayList<>();
        ByteArrayOutputStream fixed = new ByteArrayOutputStream();
        PayloadPart offset = null;
        for (PayloadPart pp : p.getParts()) {
            if (pp.getType() == PayloadTypes.CRYPTOMETHOD_INT32) {
                methods.add(pp.getInt());
            } else if (pp.getType() == PayloadTypes.EC_SHARED_DATA) {
                offset = pp;
                fixed.writeBytes(pp.getData());
            }
        }
        List<WrapCommands.Ref> refs = WrapCommands.refs(p);
        int n = WrapCommands.intPart(p, PayloadTypes.KEYSIZE_INT32, -1);
        if (methods.isEmpty() || refs.size() < (export ? 1 : 2) || n <= 0) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        byte[] base = entry(refs.get(0), KeyTypes.SECRET_KEY).key.getEncoded();
        int method = methods.get(methods.size() - 1); // KdfKeySpec2 sends a mode part first
        byte[] out;
        if (method == HsmMethods2.metKeySplit) {
            int off = offset == null ? 0 : offset.getInt();
            if (off < 0 || off + n > base.length) {
                return new Response(req, Pkcs11StatusIds.KEY_SIZE_RANGE);
            }
            out = Arrays.copyOfRange(base, off, off + n);
        } else {
            String name = KdfAlgorithms.getName(method);
            Mac prf = name == null ? null : name.equals("KdfCtrCmacAes") ? new CMac(AESEngine.newInstance())
                    : name.startsWith("KdfCtrHmacSha") ? new HMac(digest(name.substring("KdfCtrHmacSha".length()))) : null;
            if (prf == null) { // feedback, pipeline, X9.42, SP 800-56A and hash KDFs: not offered here
                return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
            }
            KDFCounterBytesGenerator g = new KDFCounterBytesGenerator(prf);
            g.init(new KDFCounterParameters(base, null, fixed.toByteArray(), 32));
            out = new byte[n];
            g.generateBytes(out, 0, n);
        }
        if (export) {
            return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.PUBLIC_DATA, out)));
        }
        return store(req, p, refs.get(1), out, method == HsmMethods2.metKeySplit); // a split of unspecified type stays generic (IES MAC keys)
    }

    private Response pbkdf2(Request req, Payload p) throws GeneralSecurityException {
        String name = KdfAlgorithms.getName(WrapCommands.intPart(p, PayloadTypes.CRYPTOMETHOD_INT32, -1));
        byte[] password = p.findData(PayloadTypes.KEY_SEED);
        byte[] salt = p.findData(PayloadTypes.RANDOM_DATA);
        List<WrapCommands.Ref> refs = WrapCommands.refs(p);
        int n = WrapCommands.intPart(p, PayloadTypes.KEYSIZE_INT32, -1);
        int count = WrapCommands.intPart(p, PayloadTypes.COUNTER, -1);
        if (name == null || !name.startsWith("Pbkdf2Sha")) {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        if (password == null || refs.isEmpty() || n <= 0 || count <= 0) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(digest(name.substring("Pbkdf2Sha".length())));
        g.init(password, salt == null ? new byte[0] : salt, count);
        byte[] k = ((KeyParameter) g.generateDerivedParameters(8 * n)).getKey();
        return store(req, p, refs.get(0), k);
    }

    /** The digest for a name suffix: "1", "256" (SHA-2) or "3256" (SHA-3). */
    private static Digest digest(String s) {
        switch (s) {
            case "1": return new SHA1Digest();
            case "224": return new SHA224Digest();
            case "256": return new SHA256Digest();
            case "384": return new SHA384Digest();
            case "512": return new SHA512Digest();
            default:
                if (s.startsWith("3") && s.length() == 4) {
                    return new SHA3Digest(Integer.parseInt(s.substring(1)));
                }
                throw new IllegalArgumentException("hash " + s);
        }
    }

    /** Stores derived bytes as a secret key of the requested type (AES when none is given). */
    private Response store(Request req, Payload p, WrapCommands.Ref ref, byte[] k) {
        return store(req, p, ref, k, false);
    }

    private Response store(Request req, Payload p, WrapCommands.Ref ref, byte[] k, boolean keepUnspecified) {
        int type = WrapCommands.intPart(p, PayloadTypes.OBJECTALGORITHMTYPE_INT32,
                WrapCommands.intPart(p, PayloadTypes.KEYALGORITHMTYPE_INT32, KeyAlgorithmTypes.AES));
        if (type == KeyAlgorithmTypes.UNSPECIFIED && !keepUnspecified) {
            type = KeyAlgorithmTypes.AES;
        }
        String jdk = type == KeyAlgorithmTypes.AES ? "AES" : type == KeyAlgorithmTypes.TDEA || type == KeyAlgorithmTypes.DDEA ? "DESede"
                : type == KeyAlgorithmTypes.CAMELLIA ? "Camellia" : type == KeyAlgorithmTypes.CHACHA20 ? "ChaCha20"
                : KeyAlgorithmTypes.getName(type);
        if (jdk == null) {
            return new Response(req, Pkcs11StatusIds.ATTRIBUTE_VALUE_INVALID);
        }
        // The derived bytes are kept in process memory as a plain SecretKeySpec, unlike a hardware
        // security module, which holds derived keys inside the device.
        KeyStoreModel.Entry e = new KeyStoreModel.Entry(ref.label, KeyTypes.SECRET_KEY, type, new SecretKeySpec(k, jdk), ref.pass, null);
        KeyMgmtCommands.applyFlags(p, e);
        return new Response(req, keys.add(e) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY, new Payload());
    }
}
