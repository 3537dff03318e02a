package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.PublicKeyDecodingHelper;
import com.solrefen.primus.jce.spi0.ECiesHeaderException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * EC IES with a DER header. The header is SEQUENCE { body, OCTET STRING mac }, where body is a
 * SEQUENCE of: INTEGER version, then OCTET STRINGs cipher, cipher parameters, MAC mode, KDF
 * mode, KDF internal order, KDF order, MAC order and output order, INTEGER cipher key size and
 * INTEGER MAC key size (bits), OCTET STRINGs derivation, encoding and nonce, and the sender's and
 * the recipient's public key (empty when absent). The mac is mac2of over the DER of body.
 */
public class ECiesEnc extends ECiesEncBase {

    private static final int HEADER_VERSION = 1;

    /**
     * The DER of the body and its mac, as last decoded. checkMetaDataMac verifies them once the
     * secret is known.
     */
    private byte[] decodedBody = null;
    private byte[] decodedMac = null;

    public ECiesEnc() {
    }

    /**
     * The total length of the DER object at the start of header, or -1 while too few bytes are
     * there to tell. Anything that is no DER SEQUENCE throws IllegalArgumentException.
     */
    public static int lengthNeededForDer(byte[] header) {
        if (header == null || header.length == 0) {
            return -1;
        }
        if ((header[0] & 0xff) != DERTypes.TYPE_SEQUENCE) {
            throw new IllegalArgumentException("not a DER sequence");
        }
        final int length = DERHelper.derLength(header);
        if (length == -2) {
            return -1;
        }
        if (length < 0) {
            throw new IllegalArgumentException("bad DER length");
        }
        return length;
    }

    @Override
    public int headerLengthNeeded(byte[] header) {
        try {
            return lengthNeededForDer(header);
        } catch (RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
    }

    @Override
    protected boolean encodeOnePublicKeyOnly() {
        return false;
    }

    @Override
    protected boolean doCheckMetaDataEncoding() {
        return true;
    }

    /**
     * The recipient's public key, X.509 encoded.
     */
    protected byte[] encodePublicKey() {
        return encode(getPublicKey());
    }

    protected PublicKey decodePublicKey(byte[] encoded) {
        return encoded == null ? null : PublicKeyDecodingHelper.toPublicKey(encoded);
    }

    // header

    @Override
    public byte[] metaData() {
        try {
            // The sender is the ephemeral key, or the own pair's public key without one.
            PublicKey sender = getEphPublicKey();
            if (sender == null && keys != null) {
                sender = keys.getPublic();
            }
            final byte[] recipient = encodeOnePublicKeyOnly() ? null : encodePublicKey();
            final byte[] body = DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                    integer(HEADER_VERSION),
                    octets(encode(getCipher())),
                    octets(encode(getCipherParameters())),
                    octets(encode(getMacMode())),
                    octets(encode(getKdfMode())),
                    octets(encode(getKdfInternalOrder())),
                    octets(encode(getKdfOrder())),
                    octets(encode(getMacOrder())),
                    octets(encode(getOutputOrder())),
                    integer(getCipherKeySize()),
                    integer(getMacKeySize()),
                    octets(encode(getDerivation())),
                    octets(encode(getEncoding())),
                    octets(encode(getNonce())),
                    octets(encode(sender)),
                    octets(encode(recipient)));
            return DERHelper.derify(DERTypes.TYPE_SEQUENCE, body, octets(mac2of(body)));
        } catch (RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
    }

    @Override
    protected void initFromMetaDataFromInside(byte[] header) {
        try {
            initFromDer(header);
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
    }

    private void initFromDer(byte[] header) throws NoSuchAlgorithmException {
        if (header == null || header.length == 0) {
            throw new IllegalArgumentException("no header");
        }
        final DERObject outer = DERObject.valueOf(header);
        // Non-minimal lengths decode too; re-encoding shows them.
        if (doCheckMetaDataEncoding() && !Arrays.equals(outer.toData(), header)) {
            throw new IllegalArgumentException("header not in canonical DER");
        }
        if (outer.getType() != DERTypes.TYPE_SEQUENCE || outer.getNestedSize() != 2) {
            throw new IllegalArgumentException("header is no sequence of body and mac");
        }
        final DERObject body = outer.getNested(0);
        final DERObject mac = outer.getNested(1);
        if (body.getType() != DERTypes.TYPE_SEQUENCE || body.getNestedSize() != 16) {
            throw new IllegalArgumentException("bad header body");
        }
        final int version = decodeInt(element(body, 0, DERTypes.TYPE_INTEGER));
        if (version != HEADER_VERSION) {
            throw new IllegalArgumentException("unsupported header version " + version);
        }
        final String cipher = decodeString(element(body, 1, DERTypes.TYPE_OCTET));
        final byte[] parameters = element(body, 2, DERTypes.TYPE_OCTET);
        final String macMode = decodeString(element(body, 3, DERTypes.TYPE_OCTET));
        final String kdfMode = decodeString(element(body, 4, DERTypes.TYPE_OCTET));
        final String kdfInternalOrder = decodeString(element(body, 5, DERTypes.TYPE_OCTET));
        final String kdfOrder = decodeString(element(body, 6, DERTypes.TYPE_OCTET));
        final String macOrder = decodeString(element(body, 7, DERTypes.TYPE_OCTET));
        final String outputOrder = decodeString(element(body, 8, DERTypes.TYPE_OCTET));
        final int cipherKeySize = decodeInt(element(body, 9, DERTypes.TYPE_INTEGER));
        final int macKeySize = decodeInt(element(body, 10, DERTypes.TYPE_INTEGER));
        final byte[] derivation = decode(element(body, 11, DERTypes.TYPE_OCTET));
        final byte[] encoding = decode(element(body, 12, DERTypes.TYPE_OCTET));
        final byte[] nonce = decode(element(body, 13, DERTypes.TYPE_OCTET));
        final byte[] sender = decode(element(body, 14, DERTypes.TYPE_OCTET));
        final byte[] recipient = decode(element(body, 15, DERTypes.TYPE_OCTET));

        // The MAC mode comes first: it picks the Mac whose length the output split relies on.
        setMacMode(macMode);
        setKdfMode(kdfMode);
        setKdfInternalOrder(kdfInternalOrder);
        init(derivation, encoding, macKeySize, cipherKeySize, nonce);
        initCipher(cipher);
        initParameters(decodeParameters(parameters));
        // initCipher chose a KDF order from the cipher; an explicit one is set only if it differs.
        if (kdfOrder != null && !kdfOrder.equals(getKdfOrder())) {
            setKdfOrder(kdfOrder);
        }
        if (macOrder != null) {
            setMacOrder(macOrder);
        }
        if (outputOrder != null) {
            setOutputOrder(outputOrder);
        }

        // Sender first, marked, so doSecret can find it without an own public key.
        final List<PublicKey> pu = new ArrayList<>();
        if (sender != null) {
            final PublicKey s = decodePublicKey(sender);
            pu.add(s instanceof ECPublicKey ? new ECiesEncBase.SenderECPublicKey((ECPublicKey) s) : s);
        }
        if (recipient != null) {
            pu.add(decodePublicKey(recipient));
        }
        publicKeys = pu.toArray(new PublicKey[0]);

        decodedBody = body.toData();
        decodedMac = mac.getType() == DERTypes.TYPE_OCTET ? mac.getData() : null;
        if (decodedMac == null) {
            throw new IllegalArgumentException("no header mac");
        }
    }

    /**
     * Verifies the mac of the last decoded header; without one there is nothing to check.
     */
    @Override
    protected void checkMetaDataMac() {
        final byte[] body = decodedBody;
        final byte[] mac = decodedMac;
        if (body == null) {
            return;
        }
        final byte[] expected;
        try {
            expected = mac2of(body);
        } catch (RuntimeException e) {
            throw new ECiesHeaderException(e);
        }
        if (!Credentials.equals(expected, mac)) {
            throw new ECiesHeaderException("header mac mismatch", null);
        }
    }

    private static byte[] element(DERObject sequence, int n, int type) {
        final DERObject o = sequence.getNested(n);
        if (o.getType() != type) {
            throw new IllegalArgumentException("header element " + n + " has type " + o.getType());
        }
        return o.getData();
    }

    private static byte[] octets(byte[] b) {
        return DERHelper.derify(DERTypes.TYPE_OCTET, b);
    }

    private static byte[] integer(int i) {
        return DERHelper.derify(DERTypes.TYPE_INTEGER, encode(i));
    }
}
