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
import com.solrefen.primus.jce.spi2.ApprovalOperations;
import com.solrefen.primus.jce.spi2.HsmMethods;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Quorum access policies. A key generated with access blobs (SIGN_BLOB,
 * BLOCK_BLOB, UNBLOCK_BLOB, MODIFY_BLOB parts) is stored as an EKA private key, its blob parts kept
 * in the entry's "eka" field (which AttestCommands exports signed). EKA_SIGN, EKA_DECRYPT (RSA;
 * the ciphertext is the token's sign payload, under the SIGN blob), EKA_UNWRAP (the sign payload
 * holds the wrapped key and the new key's reference; SIGN blob), BLOCK_EKA_KEY, UNBLOCK_EKA_KEY
 * and MODIFY_EKA_KEY_ATTRIBUTES carry an approval token, a signature count and (signature, public key
 * or certificate) pairs; the stand-in verifies each signature over the approval token, and grants
 * the operation when one token of the operation's blob has every group reach its quorum of valid
 * distinct approvers. A blob the key lacks refuses the operation. Tokens with a delay or time
 * limit need an HSM timestamp, which the stand-in does not check: they count as unmet.
 */
final class QuorumCommands implements Commands {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int[] BLOBS = {PayloadTypes.SIGN_BLOB, PayloadTypes.BLOCK_BLOB, PayloadTypes.UNBLOCK_BLOB, PayloadTypes.MODIFY_BLOB};
    private static final Map<Integer, String> SIGNATURES = new HashMap<>();
    static {
        SIGNATURES.put(HsmMethods.metRsaPkcs256, "SHA256withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs384, "SHA384withRSA");
        SIGNATURES.put(HsmMethods.metRsaPkcs512, "SHA512withRSA");
        SIGNATURES.put(HsmMethods.metEcDsaSha2256, "SHA256withECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha2384, "SHA384withECDSAinP1363Format");
        SIGNATURES.put(HsmMethods.metEcDsaSha2512, "SHA512withECDSAinP1363Format");
    }

    private final KeyStoreModel keys;
    private final WrapCommands wrap;

    QuorumCommands(KeyStoreModel keys) {
        this.keys = keys;
        this.wrap = new WrapCommands(keys);
    }

    /** The private-key object type for a generation request: EKA when it carries access blobs. */
    static int privateType(Payload p) {
        return policy(p) == null ? KeyTypes.PRIVATE_KEY : KeyTypes.EKA_PRIVATE_KEY;
    }

    /** Keeps the access blobs of a generation request with the key. */
    static void keepPolicy(Payload p, KeyStoreModel.Entry priv) {
        byte[] eka = policy(p);
        if (eka != null) {
            priv.fields.put("eka", eka);
        }
    }

    /** The request's blob parts as one serialized payload, or null if it has none. */
    private static byte[] policy(Payload p) {
        Payload d = new Payload();
        for (PayloadPart pp : p.getParts()) {
            for (int t : BLOBS) {
                if (pp.getType() == t) {
                    d.add(pp);
                }
            }
        }
        return d.size() == 0 ? null : AttestCommands.serialize(d);
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        try {
            if (c == JceCommands.EKA_SIGN) {
                return sign(req, p);
            } else if (c == JceCommands.MODIFY_EKA_KEY_ATTRIBUTES) {
                return modify(req, p);
            } else if (c == JceCommands.EKA_DECRYPT) {
                return decrypt(req, p);
            } else if (c == JceCommands.EKA_UNWRAP) {
                return unwrap(req, p);
            } else if (c == JceCommands.BLOCK_EKA_KEY || c == JceCommands.UNBLOCK_EKA_KEY) {
                return block(req, p, c == JceCommands.BLOCK_EKA_KEY);
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return new Response(req, StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID);
        }
        return null;
    }

    /** The EKA key under the request's label whose password matches, or the refusal in status[0]. */
    private KeyStoreModel.Entry ekaKey(Payload p, int[] status) {
        byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
        KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.EKA_PRIVATE_KEY);
        byte[] pass = p.findData(PayloadTypes.KEYPASS_BYTES);
        if (e == null) {
            status[0] = StatusIds.PRIVATE_KEY_NOT_FOUND;
        } else if (e.keyPass != null && (pass == null || !MessageDigest.isEqual(pass, e.keyPass))) {
            status[0] = StatusIds.KEY_PASSWORD_MISMATCH;
        } else {
            status[0] = StatusIds.OK;
        }
        return e;
    }

    private Response sign(Request req, Payload p) throws GeneralSecurityException, IOException {
        int[] st = new int[1];
        KeyStoreModel.Entry e = ekaKey(p, st);
        if (st[0] == StatusIds.OK) {
            st[0] = KeyMgmtCommands.refusal(e, KeyAttributes.CAPABILITY_SIGN);
        }
        byte[][] data = new byte[1][];
        if (st[0] == StatusIds.OK) {
            st[0] = approved(e, PayloadTypes.SIGN_BLOB, ApprovalOperations.OPERATION_OPERATION, p, data);
        }
        String alg = SIGNATURES.get(p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt());
        if (st[0] == StatusIds.OK && alg == null) {
            st[0] = Pkcs11StatusIds.MECHANISM_INVALID;
        }
        if (st[0] != StatusIds.OK) {
            return new Response(req, st[0]);
        }
        Signature s = Signature.getInstance(alg);
        s.initSign((PrivateKey) e.key);
        s.update(data[0] == null ? new byte[0] : data[0]);
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.SIGNATUREDATA_BYTES, s.sign())));
    }

    /** EKA_DECRYPT: RSA decryption of the approved sign payload (the ciphertext), under the SIGN blob. */
    private Response decrypt(Request req, Payload p) throws GeneralSecurityException, IOException {
        int[] st = new int[1];
        KeyStoreModel.Entry e = ekaKey(p, st);
        if (st[0] == StatusIds.OK) {
            st[0] = KeyMgmtCommands.refusal(e, KeyAttributes.CAPABILITY_DECRYPT);
        }
        byte[][] data = new byte[1][];
        if (st[0] == StatusIds.OK) {
            st[0] = approved(e, PayloadTypes.SIGN_BLOB, ApprovalOperations.OPERATION_OPERATION, p, data);
        }
        String alg = KeyStoreCommands.CIPHERS.get(p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt());
        if (st[0] == StatusIds.OK && (alg == null || !alg.startsWith("RSA") || p.find(PayloadTypes.P_SOURCE_DATA) != null)) {
            st[0] = Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED;
        }
        if (st[0] != StatusIds.OK) {
            return new Response(req, st[0]);
        }
        javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance(alg);
        ci.init(javax.crypto.Cipher.DECRYPT_MODE, e.key);
        byte[] out = ci.doFinal(data[0] == null ? new byte[0] : data[0]);
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.PLAIN_DATA_BYTES, out)));
    }

    /** EKA_UNWRAP: unwraps the approved sign payload's wrapped key under the new key's reference it names. */
    private Response unwrap(Request req, Payload p) throws GeneralSecurityException, IOException {
        int[] st = new int[1];
        KeyStoreModel.Entry e = ekaKey(p, st);
        byte[][] data = new byte[1][];
        if (st[0] == StatusIds.OK) {
            st[0] = approved(e, PayloadTypes.SIGN_BLOB, ApprovalOperations.OPERATION_OPERATION, p, data);
        }
        if (st[0] == StatusIds.OK && data[0] == null) {
            st[0] = StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID;
        }
        if (st[0] != StatusIds.OK) {
            return new Response(req, st[0]);
        }
        Payload u = AttestCommands.deserialize(cut(data[0]));
        byte[] plain = wrap.unwrap(p.find(PayloadTypes.CRYPTOMETHOD_INT32).getInt(), e.key, u.findData(PayloadTypes.WRAPPEDKEY_BYTES), null);
        boolean stored = wrap.store(WrapCommands.refs(u).get(0), WrapCommands.intPart(u, PayloadTypes.KEYALGORITHMTYPE_INT32, 0), plain);
        return new Response(req, stored ? StatusIds.OK : StatusIds.DUPLICATE_ENTRY);
    }

    /** BLOCK_EKA_KEY / UNBLOCK_EKA_KEY of an EKA key, under its BLOCK or UNBLOCK blob. */
    private Response block(Request req, Payload p, boolean block) throws GeneralSecurityException, IOException {
        int[] st = new int[1];
        KeyStoreModel.Entry e = ekaKey(p, st);
        if (st[0] == StatusIds.OK) {
            st[0] = approved(e, block ? PayloadTypes.BLOCK_BLOB : PayloadTypes.UNBLOCK_BLOB,
                    block ? ApprovalOperations.OPERATION_BLOCK : ApprovalOperations.OPERATION_UNBLOCK, p, new byte[1][]);
        }
        if (st[0] != StatusIds.OK) {
            return new Response(req, st[0]);
        }
        e.access = block ? e.access | KeyAttributes.ACCESS_BLOCKED : e.access & ~KeyAttributes.ACCESS_BLOCKED;
        return new Response(req, StatusIds.OK, new Payload());
    }

    /** Replaces the key's policy with the one in the approved MODIFY approval token. */
    private Response modify(Request req, Payload p) throws GeneralSecurityException, IOException {
        int[] st = new int[1];
        KeyStoreModel.Entry e = ekaKey(p, st);
        byte[][] data = new byte[1][];
        if (st[0] == StatusIds.OK) {
            st[0] = approved(e, PayloadTypes.MODIFY_BLOB, ApprovalOperations.OPERATION_MODIFY, p, data);
        }
        if (st[0] == StatusIds.OK && data[0] == null) {
            st[0] = StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID;
        }
        if (st[0] != StatusIds.OK) {
            return new Response(req, st[0]);
        }
        Payload blobs = AttestCommands.deserialize(cut(data[0]));
        byte[] eka = policy(blobs);
        if (eka == null) {
            return new Response(req, StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID);
        }
        e.fields.put("eka", eka);
        return new Response(req, StatusIds.OK, new Payload());
    }

    /** Strips a 4-byte length header that matches the rest. */
    private static byte[] cut(byte[] b) {
        if (b.length >= 4) {
            ByteBuffer bb = ByteBuffer.wrap(b);
            com.solrefen.primus.jce.serialization.SerializationBase.setByteOrder0(bb);
            if (bb.getInt() == b.length - 4) {
                return java.util.Arrays.copyOfRange(b, 4, b.length);
            }
        }
        return b;
    }

    /**
     * Checks the approval token, the approvers' signatures over it and the key's blob of the given
     * type. Returns a status; on OK, the token's payload (data to sign or new policy) is in data[0].
     */
    private int approved(KeyStoreModel.Entry e, int blobType, int op, Payload p, byte[][] data)
            throws GeneralSecurityException, IOException {
        byte[] token = p.findData(PayloadTypes.APPROVAL_TOKEN);
        PayloadPart count = p.find(PayloadTypes.SIGNATURE_COUNT);
        if (token == null || count == null) {
            return StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID;
        }
        Payload t = AttestCommands.deserialize(cut(token));
        PayloadPart tokenOp = t.find(PayloadTypes.EKA_OPERATION);
        if (tokenOp == null || tokenOp.getInt() != op) {
            return StatusIds.EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID;
        }
        data[0] = t.findData(op == ApprovalOperations.OPERATION_MODIFY ? PayloadTypes.EKA_MODIFY_PAYLOAD : PayloadTypes.EKA_SIGN_PAYLOAD);
        // valid approvers: the public keys whose signature over the approval token verifies
        Set<String> approvers = new HashSet<>();
        List<PayloadPart> parts = list(p);
        for (int i = 0; i + 1 < parts.size(); i++) {
            if (parts.get(i).getType() == PayloadTypes.DER_SIGNATURE) {
                byte[] spki = spki(parts.get(i + 1));
                if (spki != null && verifies(parts.get(i).getData(), spki, token)) {
                    approvers.add(Base64.getEncoder().encodeToString(spki));
                }
            }
        }
        byte[] eka = e.fields.get("eka");
        byte[] blob = eka == null ? null : AttestCommands.deserialize(eka).findData(blobType);
        if (blob == null) {
            return Pkcs11StatusIds.KEY_FUNCTION_NOT_PERMITTED;
        }
        boolean timedMet = false;
        List<PayloadPart> b = list(AttestCommands.deserialize(cut(blob)));
        int i = 0;
        int tokens = b.get(i++).getInt(); // TOKEN_COUNT
        for (int k = 0; k < tokens; k++) {
            if (b.get(i).getType() == PayloadTypes.LABEL_UTF8STRING) {
                i++;
            }
            boolean timed = b.get(i++).getInt() != 0 | b.get(i++).getInt() != 0; // delay, limit
            int groups = b.get(i++).getInt(); // GROUP_COUNT
            boolean met = true;
            for (int g = 0; g < groups; g++) {
                if (b.get(i).getType() == PayloadTypes.LABEL_UTF8STRING) {
                    i++;
                }
                int quorum = b.get(i++).getInt(); // SIGNATURES_REQUIRED
                int n = b.get(i++).getInt(); // KEYCOUNT_INT32
                Set<String> seen = new HashSet<>();
                for (int m = 0; m < n; m++) {
                    if (b.get(i).getType() == PayloadTypes.LABEL_UTF8STRING) {
                        i++;
                    }
                    byte[] spki = spki(b.get(i++));
                    String key = spki == null ? null : Base64.getEncoder().encodeToString(spki);
                    if (key != null && approvers.contains(key)) {
                        seen.add(key);
                    }
                }
                met &= seen.size() >= quorum;
            }
            if (met && !timed) {
                return StatusIds.OK;
            }
            timedMet |= met;
        }
        return timedMet ? StatusIds.EXTENDED_KEY_ATTRIBUTES_TIMESTAMP_MISSING : StatusIds.EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND;
    }

    private static List<PayloadPart> list(Payload p) {
        List<PayloadPart> l = new java.util.ArrayList<>();
        p.getParts().forEach(l::add);
        return l;
    }

    /** The SubjectPublicKeyInfo of a public-key or certificate part, else null. */
    private static byte[] spki(PayloadPart pp) throws GeneralSecurityException {
        if (pp.getType() == PayloadTypes.PUBLIC_KEY_ENCODED) {
            return pp.getData();
        } else if (pp.getType() == PayloadTypes.CERTIFICATEDATA_BYTES) {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pp.getData()))
                    .getPublicKey().getEncoded();
        }
        return null;
    }

    /** Verifies SEQUENCE { AlgorithmIdentifier, BIT STRING signature } over the data. */
    private static boolean verifies(byte[] derSig, byte[] spki, byte[] data) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(derSig);
            String oid = AlgorithmIdentifier.getInstance(seq.getObjectAt(0)).getAlgorithm().getId();
            byte[] sig = DERBitString.getInstance(seq.getObjectAt(1)).getOctets();
            PublicKey pub = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(spki));
            Signature s = Signature.getInstance(oid, BC);
            s.initVerify(pub);
            s.update(data);
            return s.verify(sig);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return false;
        }
    }
}
