/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spec.IssPublicKeyImpl;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import org.iota.jota.pow.Kerl;
import org.iota.jota.pow.SpongeFactory;
import org.iota.jota.utils.Converter;
import org.iota.jota.utils.Signing;

/**
 * ISS keys (IOTA signing scheme, Winternitz one-time signatures over Kerl) computed with jota's
 * Signing: a private key is a seed, an index and a security level 1..3; its public key is the
 * 81-tryte address. CREATE_ISS_KEY_PAIR [KEY_SECURITY, KEY_INDEX, LABEL, KEYPASS?] draws a random
 * seed; IMPORT_ISS_KEY_PAIR / IMPORT_ISS_PRIVATE_KEY add KEY_SEED, IMPORT_ISS_PUBLIC_KEY
 * [KEY_SECURITY, LABEL, KEYDATA address]; EXPORT_ISS_PUBLIC_KEY answers KEYDATA (address) and
 * KEY_SECURITY. SIGNATURE_COMBO / SINGLE_VERIFY with metIssKerl sign a bundle hash and verify with
 * Signing.validateSignatures.
 * Byte forms: a seed, an address and a bundle hash are tryte text (ASCII "9A-Z", a seed up to 81
 * trytes), or 48 bytes in Kerl's byte form; a signature is security x 2187 trytes of text.
 */
final class IssCommands implements Commands {

    private static final int FRAGMENT_TRYTES = 2187;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The stand-in's ISS private key: seed trytes, index and security level (no encoding: nothing exports it). */
    static final class IssPrivate implements PrivateKey {
        private static final long serialVersionUID = 1L;
        final String seed;
        final int index;
        final int security;

        IssPrivate(String seed, int index, int security) {
            this.seed = seed;
            this.index = index;
            this.security = security;
        }

        @Override
        public String getAlgorithm() {
            return "ISS";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }

        int[] keyTrits() {
            return signing().key(Converter.trits(seed), index, security);
        }

        String address() {
            Signing s = signing();
            return Converter.trytes(s.address(s.digests(keyTrits())));
        }
    }

    private final KeyStoreModel keys;

    IssCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    private static Signing signing() {
        return new Signing(SpongeFactory.create(SpongeFactory.Mode.KERL));
    }

    /** Tryte text of at most max trytes, or 48 bytes in Kerl's byte form; else IllegalArgumentException. */
    static String trytes(byte[] b, int max) {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        if (!s.isEmpty() && s.length() <= max && s.matches("[9A-Z]+")) {
            return s;
        }
        if (b.length == 48) {
            return Converter.trytes(Kerl.convertBytesToTrits(b));
        }
        throw new IllegalArgumentException("not trytes");
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.CREATE_ISS_KEY_PAIR || c == JceCommands.IMPORT_ISS_KEY_PAIR
                    || c == JceCommands.IMPORT_ISS_PRIVATE_KEY) {
                PayloadPart sec = p.find(PayloadTypes.KEY_SECURITY);
                PayloadPart idx = p.find(PayloadTypes.KEY_INDEX);
                byte[] seed = c == JceCommands.CREATE_ISS_KEY_PAIR ? randomSeed() : p.findData(PayloadTypes.KEY_SEED);
                byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
                if (sec == null || idx == null || seed == null || label == null) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                if (sec.getInt() < 1 || sec.getInt() > 3 || idx.getInt() < 0) {
                    return new Response(req, Pkcs11StatusIds.ARGUMENTS_BAD);
                }
                IssPrivate k = new IssPrivate(trytes(seed, 81), idx.getInt(), sec.getInt());
                return new Response(req, store(keys, p, label, p.findData(PayloadTypes.KEYPASS_BYTES), k)
                        ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY, new Payload());
            } else if (c == JceCommands.IMPORT_ISS_PUBLIC_KEY) {
                byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
                byte[] data = p.findData(PayloadTypes.KEYDATA_BYTES);
                PayloadPart sec = p.find(PayloadTypes.KEY_SECURITY);
                if (label == null || data == null) {
                    return new Response(req, StatusIds.MISSING_PARAMETER);
                }
                String address = trytes(data, 81);
                KeyStoreModel.Entry e = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, KeyAlgorithmTypes.ISS,
                        publicKey(address, sec == null ? 1 : sec.getInt()), null, null);
                KeyMgmtCommands.applyFlags(p, e);
                return new Response(req, keys.add(e) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY, new Payload());
            } else if (c == JceCommands.EXPORT_ISS_PUBLIC_KEY) {
                KeyStoreModel.Entry e = entry(p, KeyTypes.PUBLIC_KEY);
                if (e == null) {
                    return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
                }
                IssPublicKeyImpl k = (IssPublicKeyImpl) e.key;
                Payload r = new Payload();
                r.add(new PayloadPart(PayloadTypes.KEYDATA_BYTES, k.getRaw()));
                r.add(new PayloadPart(PayloadTypes.KEY_SECURITY, k.getParameters().getSecurity()));
                return new Response(req, StatusIds.OK, r);
            } else if (c == JceCommands.SIGNATURE_COMBO || c == JceCommands.SINGLE_VERIFY) {
                PayloadPart m = p.find(PayloadTypes.CRYPTOMETHOD_INT32);
                if (m == null || m.getInt() != HsmMethods.metIssKerl) {
                    return null;
                }
                return c == JceCommands.SIGNATURE_COMBO ? sign(req, p) : verify(req, p);
            }
            return null;
        } catch (IllegalArgumentException | org.iota.jota.error.ArgumentException e) {
            return new Response(req, Pkcs11StatusIds.ARGUMENTS_BAD);
        }
    }

    private static byte[] randomSeed() {
        int[] trits = new int[243];
        for (int i = 0; i < trits.length; i++) {
            trits[i] = RANDOM.nextInt(3) - 1;
        }
        return Converter.trytes(trits).getBytes(StandardCharsets.US_ASCII);
    }

    private static IssPublicKeyImpl publicKey(String address, int security) {
        return new IssPublicKeyImpl(address.getBytes(StandardCharsets.US_ASCII), new PrimusSpecs.IssParameters(security));
    }

    /** Stores the private key and its address under the label (imports, generation). */
    static boolean store(KeyStoreModel keys, Payload p, byte[] label, byte[] pass, IssPrivate k) {
        KeyStoreModel.Entry priv = new KeyStoreModel.Entry(label, KeyTypes.PRIVATE_KEY, KeyAlgorithmTypes.ISS, k, pass, null);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, KeyAlgorithmTypes.ISS,
                publicKey(k.address(), k.security), null, null);
        KeyMgmtCommands.applyFlags(p, priv, pub);
        return keys.add(priv, pub);
    }

    private KeyStoreModel.Entry entry(Payload p, int type) {
        byte[] l = p.findData(PayloadTypes.LABEL_UTF8STRING);
        KeyStoreModel.Entry e = l == null ? null : keys.find(l, type);
        return e != null && e.algorithm == KeyAlgorithmTypes.ISS ? e : null;
    }

    /** The signature fragments of the bundle hash, one per security level, as tryte text. */
    private Response sign(Request req, Payload p) {
        KeyStoreModel.Entry e = entry(p, KeyTypes.PRIVATE_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        byte[] given = p.findData(PayloadTypes.KEYPASS_BYTES);
        if (e.keyPass != null && (given == null || !MessageDigest.isEqual(given, e.keyPass))) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        int refused = KeyMgmtCommands.refusal(e, KeyAttributes.CAPABILITY_SIGN);
        if (refused != StatusIds.OK) {
            return new Response(req, refused);
        }
        byte[] data = p.findData(PayloadTypes.SIGNDATA_BYTES);
        String bundle = data == null ? null : bundleHash(data);
        if (bundle == null) {
            return new Response(req, Pkcs11StatusIds.DATA_INVALID);
        }
        IssPrivate k = (IssPrivate) e.key;
        Signing s = signing();
        int[] key = k.keyTrits();
        int[] normalized = s.normalizedBundle(bundle);
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < k.security; i++) {
            int[] fragment = Arrays.copyOfRange(key, i * 6561, (i + 1) * 6561);
            sig.append(Converter.trytes(s.signatureFragment(Arrays.copyOfRange(normalized, i % 3 * 27, i % 3 * 27 + 27), fragment)));
        }
        byte[] out = sig.toString().getBytes(StandardCharsets.US_ASCII);
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, out)));
    }

    private Response verify(Request req, Payload p) {
        KeyStoreModel.Entry e = entry(p, KeyTypes.PUBLIC_KEY);
        if (e == null) {
            return new Response(req, StatusIds.PUBLIC_KEY_NOT_FOUND);
        }
        byte[] data = p.findData(PayloadTypes.VERIFYDATA_BYTES);
        byte[] sig = p.findData(PayloadTypes.SIGNATUREDATA_BYTES);
        if (sig == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        String bundle = data == null ? null : bundleHash(data);
        String text = new String(sig, StandardCharsets.ISO_8859_1);
        int n = sig.length / FRAGMENT_TRYTES;
        boolean valid = bundle != null && n >= 1 && n <= 3 && sig.length == n * FRAGMENT_TRYTES && text.matches("[9A-Z]+");
        if (valid) {
            String[] fragments = new String[n];
            for (int i = 0; i < n; i++) {
                fragments[i] = text.substring(i * FRAGMENT_TRYTES, (i + 1) * FRAGMENT_TRYTES);
            }
            String address = new String(((IssPublicKeyImpl) e.key).getRaw(), StandardCharsets.US_ASCII);
            valid = signing().validateSignatures(address, fragments, bundle);
        }
        return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
    }

    /** The bundle hash as 81 trytes: given as 81 trytes of text or as 48 bytes in Kerl's byte form; else null. */
    private static String bundleHash(byte[] data) {
        try {
            String h = trytes(data, 81);
            return h.length() == 81 ? h : null;
        } catch (IllegalArgumentException x) {
            return null;
        }
    }
}
