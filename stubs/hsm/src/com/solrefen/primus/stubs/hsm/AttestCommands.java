/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.DigestAlgorithms;
import com.solrefen.primus.jce.spi2.EccCurves;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyFields;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Attestation and timestamp keys, signed key data, key IDs, timestamps, the HSM clock timestamp and
 * the crypto log / syslog. At start the stand-in makes its own attestation
 * CA (EC P-256, self-signed); attestation keys get a certificate from it, and their chain
 * (key certificate, CA certificate) is kept as the key's CERTIFICATECHAIN field, which
 * KeyMgmtCommands serves. Timestamp tokens are the stand-in's own format:
 * seconds since epoch (8 bytes) || signature over (seconds || digest algorithm || hash).
 */
final class AttestCommands implements Commands {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final Map<Integer, String> SIGNATURES = new HashMap<>();
    static {
        SIGNATURES.put(HsmMethods.metRsaSha1Pkcs160, "SHA1withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs224, "SHA224withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs256, "SHA256withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs384, "SHA384withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs512, "SHA512withRSA");
        SIGNATURES.put(HsmMethods.metRsaPss256, "SHA256withRSAandMGF1");
        SIGNATURES.put(HsmMethods.metRsaPss384, "SHA384withRSAandMGF1");
        SIGNATURES.put(HsmMethods.metRsaPss512, "SHA512withRSAandMGF1");
        SIGNATURES.put(HsmMethods.metEcDsaSha1160, "SHA1withPLAIN-ECDSA");
        SIGNATURES.put(HsmMethods.metEcDsaSha2256, "SHA256withPLAIN-ECDSA");
        SIGNATURES.put(HsmMethods.metEcDsaSha2384, "SHA384withPLAIN-ECDSA");
        SIGNATURES.put(HsmMethods.metEcDsaSha2512, "SHA512withPLAIN-ECDSA");
    }
    static final String CHAIN_FIELD = PayloadTypes.KEY_FIELD_TYPE + ":" + KeyFields.CERTIFICATECHAIN;

    /** What all connections share: the attestation CA and the logs. */
    static final class State {
        final KeyPair caKeys;
        final X509Certificate caCert;
        private final List<String[]> cryptoLog = new ArrayList<>(); // {seconds, line}
        private final List<String[]> syslog = new ArrayList<>();

        State() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"));
                caKeys = g.generateKeyPair();
                X500Name ca = new X500Name("CN=HSM stand-in attestation CA");
                caCert = certify(ca, caKeys.getPublic(), true);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A certificate for the key, issued by the CA (or the CA's own, self-signed). */
        X509Certificate certify(X500Name subject, PublicKey key, boolean isCa) throws GeneralSecurityException {
            AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            long now = System.currentTimeMillis();
            V3TBSCertificateGenerator t = new V3TBSCertificateGenerator();
            t.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now).shiftLeft(16).add(BigInteger.valueOf(subject.hashCode() & 0xffff))));
            t.setSignature(alg);
            t.setIssuer(new X500Name("CN=HSM stand-in attestation CA"));
            t.setStartDate(new Time(new Date(now - 60_000)));
            t.setEndDate(new Time(new Date(now + 3650L * 86_400_000)));
            t.setSubject(subject);
            t.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            try {
                t.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true,
                        new BasicConstraints(isCa).getEncoded())));
                TBSCertificate tbs = t.generateTBSCertificate();
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initSign(caKeys.getPrivate());
                s.update(tbs.getEncoded());
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(tbs);
                v.add(alg);
                v.add(new DERBitString(s.sign()));
                byte[] der = new DERSequence(v).getEncoded();
                return (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new java.io.ByteArrayInputStream(der));
            } catch (java.io.IOException e) {
                throw new GeneralSecurityException(e);
            }
        }

        /** Notes a served command: crypto log, and session events in the syslog. */
        synchronized void served(String user, int cmd, int status) {
            long t = System.currentTimeMillis() / 1000;
            String name = String.valueOf(JceCommands.getName(cmd));
            if (cmd == JceCommands.CLEAR_CRYPTO_LOG || cmd == JceCommands.CLEAR_SYSLOG_LOG) {
                return;
            }
            if (name != null && (name.startsWith("Login") || name.equals("Goodbye"))) {
                syslog.add(new String[] {Long.toString(t), line(t, "user " + user + " " + name + " status " + status)});
            } else if (user != null && !name.contains("CryptoLog") && !name.contains("SyslogLog")) {
                cryptoLog.add(new String[] {Long.toString(t), line(t, "user " + user + " " + name + " status " + status)});
            }
        }

        private static String line(long seconds, String text) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy MMM @ HH:mm:ss", Locale.US); // "2015 Jan  8 04:51:08"
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = new Date(seconds * 1000);
            SimpleDateFormat day = new SimpleDateFormat("d", Locale.US);
            day.setTimeZone(f.getTimeZone());
            return f.format(d).replace("@", String.format("%2s", day.format(d))) + " " + text + "\n";
        }

        synchronized String text(boolean sys, long from) {
            StringBuilder sb = new StringBuilder();
            for (String[] l : sys ? syslog : cryptoLog) {
                if (Long.parseLong(l[0]) >= from) {
                    sb.append(l[1]);
                }
            }
            return sb.toString();
        }

        synchronized void clear(boolean sys, long to) {
            (sys ? syslog : cryptoLog).removeIf(l -> to < 0 || Long.parseLong(l[0]) <= to);
        }
    }

    private final KeyStoreModel keys;
    private final State state;
    private final Map<Integer, Boolean> pendingLog = new HashMap<>(); // tid -> a log is being read

    AttestCommands(KeyStoreModel keys, State state) {
        this.keys = keys;
        this.state = state;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.CREATE_RSA_ATTESTATION_KEY || c == JceCommands.CREATE_RSA_TIMESTAMP_KEY
                    || c == JceCommands.CREATE_EC_ATTESTATION_KEY || c == JceCommands.CREATE_EC_TIMESTAMP_KEY) {
                return create(req, p, c == JceCommands.CREATE_RSA_ATTESTATION_KEY || c == JceCommands.CREATE_RSA_TIMESTAMP_KEY,
                        c == JceCommands.CREATE_RSA_ATTESTATION_KEY || c == JceCommands.CREATE_EC_ATTESTATION_KEY);
            } else if (c == JceCommands.CREATE_EXTERNAL_RSA_ATTESTATION_KEY || c == JceCommands.CREATE_EXTERNAL_RSA_TIMESTAMP_KEY
                    || c == JceCommands.CREATE_EXTERNAL_EC_ATTESTATION_KEY || c == JceCommands.CREATE_EXTERNAL_EC_TIMESTAMP_KEY) {
                return new Response(req, Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED); // external key blobs: not offered
            } else if (c == JceCommands.EXPORT_SIGNED_KEY_DATA) {
                return signedKeyData(req, p);
            } else if (c == JceCommands.EXPORT_SIGNED_EKA_KEY_DATA) {
                return signedEkaKeyData(req, p);
            } else if (c == JceCommands.CREATE_KEY_ID) {
                return keyId(req, p);
            } else if (c == JceCommands.SINGLE_DIGEST_TIMESTAMP_QUERY) {
                int alg = p.find(PayloadTypes.KEYALGORITHMTYPE_INT32).getInt();
                byte[] data = p.findData(PayloadTypes.DIGEST_DATA);
                byte[] h = MessageDigest.getInstance(digestName(alg), BC).digest(data == null ? new byte[0] : data);
                return ok(req, new PayloadPart(PayloadTypes.TIMESTAMP_REQUEST, tsRequest(alg, h)));
            } else if (c == JceCommands.SIGN_TIMESTAMP || c == JceCommands.VERIFY_TIMESTAMP) {
                return timestamp(req, p, c == JceCommands.SIGN_TIMESTAMP);
            } else if (c == JceCommands.CREATE_EKA_TIME_STAMP) {
                return hsmTimestamp(req, p);
            } else if (c == JceCommands.START_CRYPTO_LOG || c == JceCommands.START_SIGNED_CRYPTO_LOG
                    || c == JceCommands.START_SYSLOG_LOG) {
                return startLog(req, p, c);
            } else if (c == JceCommands.CONTINUE_CRYPTO_LOG) {
                return new Response(req, pendingLog.remove(req.getHsmTransactionId()) == null
                        ? StatusIds.SESSION_NOT_FOUND : StatusIds.NO_MORE_LOGS);
            } else if (c == JceCommands.CLEAR_CRYPTO_LOG || c == JceCommands.CLEAR_SYSLOG_LOG) {
                PayloadPart to = p == null ? null : p.find(PayloadTypes.C_TIME);
                state.clear(c == JceCommands.CLEAR_SYSLOG_LOG, to == null ? -1 : to.getInt() & 0xffffffffL);
                return ok(req);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return new Response(req, Pkcs11StatusIds.ARGUMENTS_BAD);
        }
        return null;
    }

    private static Response ok(Request req, PayloadPart... parts) {
        Payload r = new Payload();
        for (PayloadPart pp : parts) {
            r.add(pp);
        }
        return new Response(req, StatusIds.OK, r);
    }

    private static boolean passOk(KeyStoreModel.Entry e, byte[] given) {
        return e.keyPass == null || given != null && MessageDigest.isEqual(given, e.keyPass);
    }

    /** The private key (plain or RKS) under a label. */
    private KeyStoreModel.Entry privateEntry(byte[] label) {
        KeyStoreModel.Entry e = keys.find(label, KeyTypes.RKS_PRIVATE_KEY);
        return e != null ? e : keys.find(label, KeyTypes.PRIVATE_KEY);
    }

    private Response create(Request req, Payload p, boolean rsa, boolean attestation) throws GeneralSecurityException {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        KeyPairGenerator g;
        String curve = null;
        if (rsa) {
            PayloadPart size = p.find(PayloadTypes.KEYSIZE_INT32);
            byte[] e = p.findData(PayloadTypes.PUBLIC_EXPONENT_BYTES);
            g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(size == null ? 3072 : size.getInt(),
                    e == null ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, e)));
        } else {
            curve = EccCurves.getName(p.find(PayloadTypes.EC_CURVE_ID).getInt());
            g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(new ECGenParameterSpec(curve));
        }
        KeyPair kp = g.generateKeyPair();
        int alg = rsa ? KeyAlgorithmTypes.RSA : KeyAlgorithmTypes.EC;
        KeyStoreModel.Entry priv = new KeyStoreModel.Entry(label, KeyTypes.RKS_PRIVATE_KEY, alg, kp.getPrivate(),
                p.findData(PayloadTypes.KEYPASS_BYTES), curve);
        KeyStoreModel.Entry pub = new KeyStoreModel.Entry(label, KeyTypes.PUBLIC_KEY, alg, kp.getPublic(), null, curve);
        if (attestation) {
            String name = StringEncoding.decode(label).replaceAll("[,=+<>#;\"\\\\]", "_");
            X509Certificate cert = state.certify(new X500Name("CN=" + name), kp.getPublic(), false);
            String pem = pem(cert) + pem(state.caCert);
            priv.fields.put(CHAIN_FIELD, pem.getBytes(StandardCharsets.US_ASCII));
        }
        return new Response(req, keys.add(priv, pub) ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }

    static String pem(X509Certificate c) throws GeneralSecurityException {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(c.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Signs with the private key under the label; null if the key or method is unknown. */
    private byte[] sign(KeyStoreModel.Entry e, int method, byte[] data) throws GeneralSecurityException {
        String alg = SIGNATURES.get(method);
        if (alg == null) {
            return null;
        }
        Signature s = Signature.getInstance(alg, BC);
        s.initSign((PrivateKey) e.key);
        s.update(data);
        return s.sign();
    }

    /** Signature of the key under the signing label: status, or OK with the signature in out[0]. */
    private int signWith(byte[] label, byte[] pass, int method, byte[] data, byte[][] out) throws GeneralSecurityException {
        KeyStoreModel.Entry e = label == null ? null : privateEntry(label);
        if (e == null) {
            return StatusIds.PRIVATE_KEY_NOT_FOUND;
        }
        if (!passOk(e, pass)) {
            return StatusIds.KEY_PASSWORD_MISMATCH;
        }
        out[0] = sign(e, method, data);
        return out[0] == null ? Pkcs11StatusIds.MECHANISM_INVALID : StatusIds.OK;
    }

    /** The key's attributes as text: name, type, algorithm, size/curve, flags, public key. */
    private Response signedKeyData(Request req, Payload p) throws GeneralSecurityException {
        byte[][] labels = p.findxData(PayloadTypes.LABEL_UTF8STRING);
        int type = p.find(PayloadTypes.OBJECTALGORITHMTYPE_INT32).getInt();
        KeyStoreModel.Entry target = labels.length < 2 ? null : keys.find(labels[1], type);
        if (target == null && labels.length >= 2 && type == KeyTypes.PRIVATE_KEY) {
            target = keys.find(labels[1], KeyTypes.RKS_PRIVATE_KEY);
        }
        if (target == null) {
            return new Response(req, StatusIds.OBJECT_NOT_FOUND);
        }
        StringBuilder x = new StringBuilder("<key>");
        x.append("<name>").append(StringEncoding.decode(target.label).replace("&", "&amp;").replace("<", "&lt;")).append("</name>");
        x.append("<type>").append(KeyTypes.getName(target.objectType)).append("</type>");
        x.append("<algorithm>").append(KeyAlgorithmTypes.getName(target.algorithm)).append("</algorithm>");
        if (target.curve != null) {
            x.append("<curve>").append(target.curve).append("</curve>");
        }
        x.append("<access>").append(Integer.toHexString(target.access)).append("</access>");
        x.append("<capability>").append(Integer.toHexString(target.capability)).append("</capability>");
        x.append("<created>").append(target.created).append("</created>");
        KeyStoreModel.Entry pub = keys.find(target.label, KeyTypes.PUBLIC_KEY);
        if (pub != null) {
            x.append("<publicKey>").append(Base64.getEncoder().encodeToString(pub.key.getEncoded())).append("</publicKey>");
        }
        x.append("</key>");
        byte[] xml = StringEncoding.encode(x.toString());
        byte[][] sig = new byte[1][];
        int st = signWith(labels[0], null, p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt(), xml, sig);
        if (st != StatusIds.OK) {
            return new Response(req, st);
        }
        return ok(req, new PayloadPart(PayloadTypes.XML_KEY_DATA, xml), new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig[0]));
    }

    /**
     * The key's label, public key and access flags (and any access-policy parts kept in the
     * "eka" field) as a serialized payload, signed with the integrity key (the first label).
     */
    private Response signedEkaKeyData(Request req, Payload p) throws GeneralSecurityException {
        byte[][] labels = p.findxData(PayloadTypes.LABEL_UTF8STRING);
        byte[][] passes = p.findxData(PayloadTypes.KEYPASS_BYTES);
        List<KeyStoreModel.Entry> es = labels.length < 2 ? new ArrayList<>() : keys.get(labels[1]);
        if (es.isEmpty()) {
            return new Response(req, StatusIds.KEY_NOT_FOUND);
        }
        Payload d = new Payload();
        d.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, labels[1]));
        for (KeyStoreModel.Entry e : es) {
            if (e.objectType == KeyTypes.PUBLIC_KEY) {
                d.add(new PayloadPart(PayloadTypes.PUBLIC_KEY_ENCODED, e.key.getEncoded()));
            }
        }
        d.add(new PayloadPart(PayloadTypes.KEY_ACCESS_FLAG, es.get(0).access));
        byte[] eka = es.get(0).fields.get("eka");
        if (eka != null) {
            for (PayloadPart pp : deserialize(eka).getParts()) {
                d.add(pp);
            }
        }
        byte[] data = serialize(d);
        byte[][] sig = new byte[1][];
        KeyStoreModel.Entry ik = privateEntry(labels[0]);
        int st = signWith(labels[0], ik != null && ik.keyPass != null && passes.length > 0 ? passes[0] : null,
                p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt(), data, sig);
        if (st != StatusIds.OK) {
            return new Response(req, st);
        }
        return ok(req, new PayloadPart(PayloadTypes.EKA_KEY_DATA, data), new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig[0]));
    }

    static byte[] serialize(Payload d) {
        ByteBuffer b = ByteBuffer.allocate(d.size());
        SerializationBase.setByteOrder0(b);
        d.serialize(b);
        return b.array();
    }

    static Payload deserialize(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        SerializationBase.setByteOrder0(b);
        return Payload.deserializeFrom(b);
    }

    /** SHA-256 over the public key's encoding (a key pair) or over the label and creation (a secret key). */
    private Response keyId(Request req, Payload p) throws GeneralSecurityException {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        List<KeyStoreModel.Entry> es = label == null ? new ArrayList<>() : keys.get(label);
        if (es.isEmpty()) {
            return new Response(req, StatusIds.KEY_NOT_FOUND);
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        KeyStoreModel.Entry pub = keys.find(label, KeyTypes.PUBLIC_KEY);
        if (pub != null) {
            md.update(pub.key.getEncoded());
        } else {
            md.update(label);
            md.update(Integer.toString(es.get(0).created).getBytes(StandardCharsets.US_ASCII));
        }
        return ok(req, new PayloadPart(PayloadTypes.HASH_DATA, md.digest()));
    }

    private static String digestName(int alg) {
        for (String n : new String[] {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-224", "SHA3-256",
            "SHA3-384", "SHA3-512", "KECCAK-224", "KECCAK-256", "KECCAK-384", "KECCAK-512"}) {
            if (DigestAlgorithms.getConstant(n) == alg) {
                return n;
            }
        }
        throw new IllegalArgumentException("digest " + alg);
    }

    private static byte[] tsRequest(int alg, byte[] hash) {
        return ByteBuffer.allocate(4 + hash.length).putInt(alg).put(hash).array();
    }

    private static String tsSignature(KeyStoreModel.Entry e) {
        return e.algorithm == KeyAlgorithmTypes.RSA ? "SHA256withRSA" : "SHA256withECDSA";
    }

    private Response timestamp(Request req, Payload p, boolean create) throws GeneralSecurityException {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        KeyStoreModel.Entry e = label == null ? null : privateEntry(label);
        if (e == null) {
            return new Response(req, StatusIds.PRIVATE_KEY_NOT_FOUND);
        }
        if (!passOk(e, p.findData(PayloadTypes.KEYPASS_BYTES))) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        byte[] tsr = p.findData(PayloadTypes.TIMESTAMP_REQUEST);
        if (tsr == null) { // prehashed
            tsr = tsRequest(p.find(PayloadTypes.KEYALGORITHMTYPE_INT32).getInt(), p.findData(PayloadTypes.HASH_DATA));
        }
        if (create) {
            long now = System.currentTimeMillis() / 1000;
            byte[] t = ByteBuffer.allocate(8).putLong(now).array();
            Signature s = Signature.getInstance(tsSignature(e), BC);
            s.initSign((PrivateKey) e.key);
            s.update(t);
            s.update(tsr);
            byte[] sig = s.sign();
            byte[] token = ByteBuffer.allocate(8 + sig.length).putLong(now).put(sig).array();
            return ok(req, new PayloadPart(PayloadTypes.TIMESTAMP_RESPONSE, token),
                    new PayloadPart(PayloadTypes.TIME_SECONDS_SINCE_EPOCH, (int) now));
        }
        byte[] token = p.findData(PayloadTypes.TIMESTAMP_RESPONSE);
        KeyStoreModel.Entry pub = keys.find(label, KeyTypes.PUBLIC_KEY);
        boolean valid = false;
        if (token != null && token.length > 8 && pub != null) {
            Signature s = Signature.getInstance(tsSignature(e), BC);
            s.initVerify((PublicKey) pub.key);
            s.update(token, 0, 8);
            s.update(tsr);
            try {
                valid = s.verify(token, 8, token.length - 8);
            } catch (java.security.SignatureException x) {
                valid = false;
            }
        }
        return new Response(req, valid ? StatusIds.OK : Pkcs11StatusIds.SIGNATURE_INVALID);
    }

    /** The HSM clock as 8 bytes of milliseconds since epoch, signed with the integrity key. */
    private Response hsmTimestamp(Request req, Payload p) throws GeneralSecurityException {
        byte[] t = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
        byte[][] sig = new byte[1][];
        int st = signWith(p.findData(PayloadTypes.LABEL_UTF8STRING), p.findData(PayloadTypes.KEYPASS_BYTES),
                p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt(), t, sig);
        if (st != StatusIds.OK) {
            return new Response(req, st);
        }
        return ok(req, new PayloadPart(PayloadTypes.EKA_TIME_STAMP, t), new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig[0]));
    }

    /** The whole log in one answer (signed: signature over the log text); CONTINUE then ends it. */
    private Response startLog(Request req, Payload p, int c) throws GeneralSecurityException {
        PayloadPart from = p == null ? null : p.find(PayloadTypes.C_TIME);
        String text = state.text(c == JceCommands.START_SYSLOG_LOG, from == null ? 0 : from.getInt() & 0xffffffffL);
        byte[] data = StringEncoding.encode(text);
        if (c == JceCommands.START_SIGNED_CRYPTO_LOG) {
            byte[][] sig = new byte[1][];
            int st = signWith(p.findData(PayloadTypes.LABEL_UTF8STRING), p.findData(PayloadTypes.KEYPASS_BYTES),
                    p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt(), data, sig);
            if (st != StatusIds.OK) {
                return new Response(req, st);
            }
            return ok(req, new PayloadPart(PayloadTypes.LOG_MESSAGE, data), new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, sig[0]));
        }
        if (text.isEmpty()) {
            return new Response(req, StatusIds.NO_MORE_LOGS);
        }
        pendingLog.put(req.getHsmTransactionId(), Boolean.TRUE);
        return ok(req, new PayloadPart(PayloadTypes.LOG_MESSAGE, data));
    }
}
