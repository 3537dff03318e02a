/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.CryptoCurrencies;
import com.solrefen.primus.jce.spi2.EccCurves;
import com.solrefen.primus.jce.spi2.EdCurves;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * Child-key derivation (BIP32 for secp256k1, SLIP-10 for secp256r1 and ed25519), seed import as master key,
 * and crypto-currency addresses (Bitcoin P2PKH of the compressed key as Base58Check text, Ethereum
 * as "0x" + hex of the last 20 bytes of Keccak-256 of X||Y). BouncyCastle does the curve maths.
 */
final class CkdCommands implements Commands {

    /**
     * Derives child keys inside the HSM test double. Seed import runs HMAC-SHA512 keyed by a
     * per-curve salt over the seed and stores the left half as the master key and the right half
     * as its chain code. Derivation finds the base entry through WrapCommands and builds a Node
     * from the private and public entries sharing its label. It applies the indexes from KEY_INDEX
     * parts or else the derivation string, stores the child under the second reference unless the
     * command is an export, and answers the public key with the chain code. Ed25519 keys take a
     * separate hardened-only SLIP-10 path. Address creation derives the same way before hashing
     * the public key. A StatusError becomes its own status, any other failure becomes
     * GENERAL_ERROR, and other commands get null.
     */
    static final int HARDENED = 0x80000000;

    private final KeyStoreModel keys;

    CkdCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    /** A derivable key: private scalar (or null), public point, chain code, curve. */
    static final class Node {
        final BigInteger k;
        final ECPoint pub;
        final byte[] chain;
        final ECParameterSpec spec;

        Node(BigInteger k, ECPoint pub, byte[] chain, ECParameterSpec spec) {
            this.k = k;
            this.pub = pub;
            this.chain = chain;
            this.spec = spec;
        }

        Node child(int index) throws GeneralSecurityException {
            boolean hard = (index & HARDENED) != 0;
            if (hard && k == null) {
                throw new WrapCommands.StatusError(Pkcs11StatusIds.ARGUMENTS_BAD); // no hardened public derivation
            }
            BigInteger n = spec.getOrder();
            ByteBuffer data = ByteBuffer.allocate(37);
            if (hard) {
                data.put((byte) 0).put(fixed(k, 32));
            } else {
                data.put(compressed(pub, spec));
            }
            data.putInt(index);
            byte[] i = hmac(chain, data.array());
            BigInteger il = new BigInteger(1, Arrays.copyOf(i, 32));
            byte[] c = Arrays.copyOfRange(i, 32, 64);
            if (k != null) {
                BigInteger ck = il.add(k).mod(n);
                return new Node(ck, EcMath.multiplyG(spec, ck), c, spec);
            }
            return new Node(null, add(spec, EcMath.multiplyG(spec, il), pub), c, spec);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA512");
        m.init(new SecretKeySpec(key, "HmacSHA512"));
        return m.doFinal(data);
    }

    static ECPoint add(ECParameterSpec s, ECPoint a, ECPoint b) {
        org.bouncycastle.math.ec.ECCurve c = org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util.convertCurve(s.getCurve());
        org.bouncycastle.math.ec.ECPoint r = c.createPoint(a.getAffineX(), a.getAffineY())
                .add(c.createPoint(b.getAffineX(), b.getAffineY())).normalize();
        return new ECPoint(r.getAffineXCoord().toBigInteger(), r.getAffineYCoord().toBigInteger());
    }

    static byte[] fixed(BigInteger v, int width) {
        byte[] b = BigIntegerEncoding.encode(v);
        byte[] r = new byte[width];
        System.arraycopy(b, Math.max(0, b.length - width), r, Math.max(0, width - b.length), Math.min(b.length, width));
        return r;
    }

    static int width(ECParameterSpec s) {
        return (s.getCurve().getField().getFieldSize() + 7) / 8;
    }

    static byte[] compressed(ECPoint w, ECParameterSpec s) {
        byte[] r = new byte[1 + width(s)];
        r[0] = (byte) (w.getAffineY().testBit(0) ? 3 : 2);
        System.arraycopy(fixed(w.getAffineX(), width(s)), 0, r, 1, width(s));
        return r;
    }

    /** The indexes of a request: KEY_INDEX parts, or the derivation string "44'/0'/1". */
    static List<Integer> indexes(Payload p) {
        List<Integer> r = new ArrayList<>();
        for (PayloadPart pp : p.getParts()) {
            if (pp.getType() == PayloadTypes.KEY_INDEX) {
                r.add(pp.getInt());
            }
        }
        byte[] s = p.findData(PayloadTypes.DERIVATION_STRING);
        if (r.isEmpty() && s != null) {
            for (String t : new String(s, StandardCharsets.UTF_8).replace("m/", "").split("/")) {
                boolean hard = t.endsWith("'") || t.endsWith("h");
                int i = Integer.parseInt(hard ? t.substring(0, t.length() - 1) : t);
                r.add(hard ? i | HARDENED : i);
            }
        }
        return r;
    }

    /** The node of a stored entry (private if it has one, else public), null if not derivable. */
    Node node(KeyStoreModel.Entry e, boolean publicOnly) {
        KeyStoreModel.Entry priv = keys.find(e.label, KeyTypes.PRIVATE_KEY);
        KeyStoreModel.Entry pub = keys.find(e.label, KeyTypes.PUBLIC_KEY);
        byte[] chain = priv != null ? priv.chainCode : pub != null ? pub.chainCode : null;
        if (pub == null || !(pub.key instanceof ECPublicKey)) {
            return null;
        }
        ECPublicKey pk = (ECPublicKey) pub.key;
        BigInteger k = publicOnly || priv == null ? null : ((ECPrivateKey) priv.key).getS();
        return new Node(k, pk.getW(), chain == null ? new byte[32] : chain, pk.getParams());
    }

    /** For signing with a base key plus indexes (KeyStoreCommands.sign): the derived private key, or the key as stored. */
    static java.security.Key signingKey(KeyStoreModel keys, KeyStoreModel.Entry e, Payload p) throws GeneralSecurityException {
        List<Integer> idx = indexes(p);
        if (!idx.isEmpty() && e.key instanceof EdECPrivateKey && e.chainCode != null) { // a SLIP-10 child of an Ed master
            byte[] kc = slip10(((EdECPrivateKey) e.key).getBytes().get(), e.chainCode, idx);
            if (kc == null) {
                throw new WrapCommands.StatusError(Pkcs11StatusIds.ARGUMENTS_BAD);
            }
            return KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, Arrays.copyOf(kc, 32)));
        }
        if (idx.isEmpty() || !(e.key instanceof ECPrivateKey)) {
            return e.key;
        }
        Node n = new CkdCommands(keys).node(e, false);
        for (int i : idx) {
            n = n.child(i);
        }
        return KeyFactory.getInstance("EC", EcMath.BC).generatePrivate(new ECPrivateKeySpec(n.k, n.spec));
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if ((c == JceCommands.IMPORT_EC_KEY_PAIR || c == JceCommands.IMPORT_ED25519_KEY_PAIR) && p.find(PayloadTypes.KEY_SEED) != null) {
                boolean ed = c == JceCommands.IMPORT_ED25519_KEY_PAIR;
                int id = p.find(PayloadTypes.EC_CURVE_ID).getInt();
                String curve = !ed ? EccCurves.getName(id) : id == EdCurves.CURVEED25519 ? "ed25519" : null;
                String salt = "secp256k1".equals(curve) ? "Bitcoin seed" : "secp256r1".equals(curve) ? "Nist256p1 seed"
                        : ed && curve != null ? "ed25519 seed" : null;
                if (salt == null) {
                    return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
                }
                byte[] i = hmac(salt.getBytes(StandardCharsets.US_ASCII), p.findData(PayloadTypes.KEY_SEED));
                List<WrapCommands.Ref> r = WrapCommands.refs(p);
                boolean added;
                if (ed) { // SLIP-10: the private key is IL itself
                    added = keys.add(edEntries(r.get(0), Arrays.copyOf(i, 32), Arrays.copyOfRange(i, 32, 64), true));
                } else {
                    ECParameterSpec s = EcMath.params(curve);
                    BigInteger k = new BigInteger(1, Arrays.copyOf(i, 32));
                    Node n = new Node(k, EcMath.multiplyG(s, k), Arrays.copyOfRange(i, 32, 64), s);
                    added = store(r.get(0), n, curve, true);
                }
                if (added) { // the flags and the currency named with the seed stay with the key
                    KeyMgmtCommands.applyFlags(p, keys.get(r.get(0).label).toArray(new KeyStoreModel.Entry[0]));
                }
                return new Response(req, added ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
            } else if (c == JceCommands.DERIVE_KEY_PAIR || c == JceCommands.DERIVE_PRIVATE_KEY
                    || c == JceCommands.DERIVE_PUBLIC_KEY || c == JceCommands.DERIVE_PUBLIC_KEY_EXPORT) {
                List<WrapCommands.Ref> r = WrapCommands.refs(p);
                int m = WrapCommands.intPart(p, PayloadTypes.CRYPTOMETHOD_INT32, HsmMethods.metEcPrivateCkd);
                boolean publicOnly = m == HsmMethods.metEcPublicCkd;
                KeyStoreModel.Entry base = new WrapCommands(keys).entry(r.get(0), !publicOnly, KeyTypes.PRIVATE_KEY, KeyTypes.PUBLIC_KEY);
                if (base != null && base.key instanceof EdECKey) {
                    return edDerive(req, p, c, r, m);
                }
                Node n = base == null ? null : node(base, publicOnly);
                if (n == null) {
                    return new Response(req, StatusIds.KEY_NOT_FOUND);
                }
                for (int i : indexes(p)) {
                    n = n.child(i);
                }
                String curve = EcMath.curveName(n.spec);
                if (r.size() > 1 && c != JceCommands.DERIVE_PUBLIC_KEY_EXPORT
                        && !store(r.get(1), n, curve, c != JceCommands.DERIVE_PUBLIC_KEY)) {
                    return new Response(req, StatusIds.DUPLICATE_ENTRY);
                }
                Payload out = EcMath.publicPayload(n.pub, n.spec, curve);
                out.add(new PayloadPart(PayloadTypes.CHAIN_CODE, n.chain));
                return new Response(req, StatusIds.OK, out);
            } else if (c == JceCommands.CREATE_CRYPTO_CURRENCY_ADDRESS) {
                return address(req, p);
            }
            return null;
        } catch (WrapCommands.StatusError e) {
            return new Response(req, e.status);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new Response(req, Pkcs11StatusIds.GENERAL_ERROR);
        }
    }

    private boolean store(WrapCommands.Ref ref, Node n, String curve, boolean withPrivate) throws GeneralSecurityException {
        KeyFactory f = KeyFactory.getInstance("EC", EcMath.BC);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(ref.label, KeyTypes.PUBLIC_KEY, KeyAlgorithmTypes.EC,
                f.generatePublic(new ECPublicKeySpec(n.pub, n.spec)), null, curve);
        pub.chainCode = n.chain;
        if (!withPrivate || n.k == null) {
            return keys.add(pub);
        }
        KeyStoreModel.Entry priv = new KeyStoreModel.Entry(ref.label, KeyTypes.PRIVATE_KEY, KeyAlgorithmTypes.EC,
                f.generatePrivate(new ECPrivateKeySpec(n.k, n.spec)), ref.pass, curve);
        priv.chainCode = n.chain;
        return keys.add(priv, pub);
    }

    /** SLIP-10 ed25519 entries (private and public, or public alone) of a private key and its chain code under ref. */
    private static KeyStoreModel.Entry[] edEntries(WrapCommands.Ref ref, byte[] k, byte[] chain, boolean withPrivate)
            throws GeneralSecurityException {
        PrivateKey priv = KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, k));
        KeyStoreModel.Entry pe = new KeyStoreModel.Entry(ref.label, KeyTypes.PRIVATE_KEY, KeyAlgorithmTypes.EDDSACKDSLIP10, priv, ref.pass, null);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(ref.label, KeyTypes.PUBLIC_KEY, KeyAlgorithmTypes.EDDSACKDSLIP10,
                WrapCommands.publicOf(priv), null, null);
        pe.chainCode = chain;
        pub.chainCode = chain;
        return withPrivate ? new KeyStoreModel.Entry[] {pe, pub} : new KeyStoreModel.Entry[] {pub};
    }

    /** SLIP-10 ed25519 child derivation: hardened steps only, from the private key; answers the raw public key and chain code. */
    private Response edDerive(Request req, Payload p, int c, List<WrapCommands.Ref> r, int m) throws GeneralSecurityException {
        KeyStoreModel.Entry e = keys.find(r.get(0).label, KeyTypes.PRIVATE_KEY);
        if (m != HsmMethods.metSlip10EdPrivateCkd || e == null || e.chainCode == null) {
            return new Response(req, Pkcs11StatusIds.ARGUMENTS_BAD); // no public (nor Cardano) derivation here
        }
        byte[] kc = slip10(((EdECPrivateKey) e.key).getBytes().get(), e.chainCode, indexes(p));
        if (kc == null) {
            return new Response(req, Pkcs11StatusIds.ARGUMENTS_BAD);
        }
        byte[] k = Arrays.copyOf(kc, 32), chain = Arrays.copyOfRange(kc, 32, 64);
        KeyStoreModel.Entry[] es = edEntries(r.get(r.size() - 1), k, chain, c != JceCommands.DERIVE_PUBLIC_KEY);
        if (r.size() > 1 && c != JceCommands.DERIVE_PUBLIC_KEY_EXPORT && !keys.add(es)) {
            return new Response(req, StatusIds.DUPLICATE_ENTRY);
        }
        byte[] a = es[es.length - 1].key.getEncoded(); // SPKI: A is its last 32 bytes
        Payload out = new Payload(new PayloadPart(PayloadTypes.KEYDATA_BYTES, Arrays.copyOfRange(a, a.length - 32, a.length)));
        out.add(new PayloadPart(PayloadTypes.CHAIN_CODE, chain));
        return new Response(req, StatusIds.OK, out);
    }

    /** SLIP-10 ed25519 hardened steps from k and chain: the child's key || chain code, null for a non-hardened step. */
    private static byte[] slip10(byte[] k, byte[] chain, List<Integer> idx) throws GeneralSecurityException {
        for (int i : idx) {
            if ((i & HARDENED) == 0) {
                return null;
            }
            byte[] h = hmac(chain, ByteBuffer.allocate(37).put((byte) 0).put(k).putInt(i).array());
            k = Arrays.copyOf(h, 32);
            chain = Arrays.copyOfRange(h, 32, 64);
        }
        return org.bouncycastle.util.Arrays.concatenate(k, chain);
    }

    private Response address(Request req, Payload p) throws GeneralSecurityException {
        List<WrapCommands.Ref> r = WrapCommands.refs(p);
        KeyStoreModel.Entry e = r.isEmpty() ? null : new WrapCommands(keys).entry(r.get(0), false, KeyTypes.PUBLIC_KEY, KeyTypes.PRIVATE_KEY);
        boolean fromPrivate = WrapCommands.intPart(p, PayloadTypes.CRYPTOMETHOD_INT32, -1) == HsmMethods.metEcPrivateCkd;
        Node n = e == null ? null : node(e, !fromPrivate);
        if (n == null) {
            return new Response(req, StatusIds.KEY_NOT_FOUND);
        }
        for (int i : indexes(p)) {
            n = n.child(i);
        }
        PayloadPart cur = p.find(PayloadTypes.CRYPTO_CURRENCY);
        byte[] kept = e.fields.get(KeyMgmtCommands.CURRENCY); // the currency named at generation or seed import
        if (cur == null && kept == null) {
            return new Response(req, Pkcs11StatusIds.KEY_TYPE_INCONSISTENT);
        }
        int currency = cur != null ? cur.getInt() : SerializationBase.unmarshall(kept);
        String a;
        if (currency == CryptoCurrencies.BITCOIN) {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(compressed(n.pub, n.spec));
            RIPEMD160Digest d = new RIPEMD160Digest();
            byte[] v = new byte[21];
            d.update(h, 0, h.length);
            d.doFinal(v, 1);
            a = base58Check(v);
        } else if (currency == CryptoCurrencies.ETHEREUM) {
            byte[] xy = new byte[2 * width(n.spec)];
            System.arraycopy(fixed(n.pub.getAffineX(), width(n.spec)), 0, xy, 0, width(n.spec));
            System.arraycopy(fixed(n.pub.getAffineY(), width(n.spec)), 0, xy, width(n.spec), width(n.spec));
            KeccakDigest k = new KeccakDigest(256);
            byte[] h = new byte[32];
            k.update(xy, 0, xy.length);
            k.doFinal(h, 0);
            StringBuilder sb = new StringBuilder("0x");
            for (int i = 12; i < 32; i++) {
                sb.append(String.format("%02x", h[i]));
            }
            a = sb.toString();
        } else {
            return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED);
        }
        return new Response(req, StatusIds.OK,
                new Payload(new PayloadPart(PayloadTypes.CRYPTO_CURRENCY_ADDRESS, a.getBytes(StandardCharsets.US_ASCII))));
    }

    static String base58Check(byte[] v) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] sum = sha.digest(sha.digest(v));
        byte[] all = Arrays.copyOf(v, v.length + 4);
        System.arraycopy(sum, 0, all, v.length, 4);
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (BigInteger x = new BigInteger(1, all); x.signum() > 0; x = x.divide(BigInteger.valueOf(58))) {
            sb.append(alphabet.charAt(x.mod(BigInteger.valueOf(58)).intValue()));
        }
        for (int i = 0; i < all.length && all[i] == 0; i++) {
            sb.append('1');
        }
        return sb.reverse().toString();
    }
}
