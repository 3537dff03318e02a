package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.Access;
import com.solrefen.primus.jce.spi2.KeyStoreCert;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * An authorization token holding a serialized payload of an approval token,
 * a signature and a public key or certificate.
 */
public class PrimusAuthorizationToken implements Destroyable {
    /**
     * Volatile so that a destroy() in one thread is seen by checkDestroyed() and equals() in
     * another without locking.
     */
    private volatile boolean destroyed = false;

    /**
     * Check destroyed.
     *
     * @throws PrimusAuthorizationDestroyedException if destroyed.
     */
    public void checkDestroyed() throws PrimusAuthorizationDestroyedException {
        if (isDestroyed()) {
            throw new PrimusAuthorizationDestroyedException();
        }
    }

    /**
     * Check the argument object, if not null, is not destroyed.
     *
     * @param primusAuthorizationToken to check, may be null.
     * @throws PrimusAuthorizationDestroyedException if it is destroyed.
     */
    public static void checkDestroyed(final PrimusAuthorizationToken primusAuthorizationToken) throws PrimusAuthorizationDestroyedException {
        if (primusAuthorizationToken != null) {
            primusAuthorizationToken.checkDestroyed();
        }
    }

    private final byte[] data;
    private final String format;

    /**
     * Copy an encoding and keep its format.
     *
     * @param authorizationTokenEncoding to copy
     * @param format of the encoding
     */
    public PrimusAuthorizationToken(final byte[] authorizationTokenEncoding, final String format) {
        // The token keeps its own copy, so later changes to the caller's array do not alter it,
        // and destroy() clears only this copy.
        this.data = Access.saferCopyOf(authorizationTokenEncoding);
        this.format = format;
    }

    /**
     * Copy an encoding. Undeclared format.
     *
     * @param data to copy
     */
    public PrimusAuthorizationToken(final byte[] data) {
        this(data, null);
    }

    /**
     * Build a token from a challenge, its signature and a public key encoding.
     *
     * @param challenge this is the access group tree node challenge.
     * @param answerSignature the signature over the challenge.
     * @param certificateData the encoded public key of the signing key.
     */
    public PrimusAuthorizationToken(final byte[] challenge, final byte[] answerSignature, final byte[] certificateData) {
        // The three-part form always stores the key as PUBLIC_KEY_ENCODED, because it passes
        // certificateSupport as false.
        this(serialize(challenge, answerSignature, certificateData));
    }

    /**
     * Build a token from a challenge, its signature and a public key or certificate encoding.
     *
     * @param challenge this is the access group tree node challenge.
     * @param answerSignature the signature over the challenge.
     * @param certificateData the encoded public key or certificate of the signing key.
     * @param certificateSupport whether certificateData is stored as certificate data instead of an encoded public key.
     */
    public PrimusAuthorizationToken(final byte[] challenge, final byte[] answerSignature, final byte[] certificateData, final boolean certificateSupport) {
        this(serialize(challenge, answerSignature, certificateData, certificateSupport));
    }

    /**
     * Sign the access group tree node challenge and build a token.
     *
     * @param challenge this is the access group tree node challenge.
     * @param signatureAlgorithm to apply.
     * @param privateKey is an approval key.
     * @param publicKey is the public key of the approval key.
     */
    public PrimusAuthorizationToken(final byte[] challenge, final String signatureAlgorithm, final PrivateKey privateKey, final PublicKey publicKey) {
        // The challenge is signed before serialization, and the stored signature carries the
        // algorithm object identifier added in sign().
        this(challenge, sign(challenge, signatureAlgorithm, privateKey), publicKey.getEncoded());
    }

    /**
     * Sign the access group tree node challenge and build a token.
     *
     * @param challenge this is the access group tree node challenge.
     * @param signAlgorithm to apply.
     * @param privateKey is an approval key.
     * @param publicKey is the public key of the approval key.
     * @param certificateSupport whether the encoding is stored as certificate data instead of an encoded public key.
     */
    public PrimusAuthorizationToken(final byte[] challenge, final String signAlgorithm, final PrivateKey privateKey, final PublicKey publicKey, final boolean certificateSupport) {
        this(challenge, sign(challenge, signAlgorithm, privateKey), publicKey.getEncoded(), certificateSupport);
    }

    /**
     * Sign the access group tree node challenge and build a token.
     *
     * @param challenge this is the access group tree node challenge.
     * @param signAlgorithm to apply.
     * @param privateKey is an approval key.
     * @param certificate is the certificate of the approval key.
     */
    public PrimusAuthorizationToken(final byte[] challenge, String signAlgorithm, final PrivateKey privateKey, final Certificate certificate) {
        this(challenge, signAlgorithm, privateKey, certificate, false);
    }

    /**
     * Sign the access group tree node challenge and build a token.
     *
     * @param challenge this is the access group tree node challenge.
     * @param signatureAlgorithm to apply.
     * @param privateKey is an approval key.
     * @param certificate is the certificate of the approval key.
     * @param certificateSupport passed on to the certificate conversion and the serialization
     */
    public PrimusAuthorizationToken(final byte[] challenge, String signatureAlgorithm, final PrivateKey privateKey, final Certificate certificate, final boolean certificateSupport) {
        // The certificate is reduced to a public key before signing, and certificateSupport is
        // used both for that conversion and for the payload type of the stored key.
        this(challenge, signatureAlgorithm, privateKey, PrimusAccessGroup.certificateToPublicKey(certificate, certificateSupport), certificateSupport);
    }

    /**
     * Build a token whose challenge is a signing approval token over a
     * transaction fragment.
     *
     * @param approvalPublicKey                          A key that can be used to verify the signature blob.
     * @param signedTransactionFragmentApprovalBlob      Approval signature over the approval token.
     * @param transactionFragment                        The transaction fragment.
     * @param hsmTimestampingKeyName                     The signing key name.
     * @param hsmtimestampBlob                           The timestamp.
     * @param hsmtimestampBlobSignatureData              The timestamp signature.
     * @param hsmtimestampBlobSignatureAlgorithm         The timestamp signature algorithm.
     */
    public PrimusAuthorizationToken(final byte[] approvalPublicKey, final byte[] signedTransactionFragmentApprovalBlob, final byte[] transactionFragment, final String hsmTimestampingKeyName, final byte[] hsmtimestampBlob, final byte[] hsmtimestampBlobSignatureData, final String hsmtimestampBlobSignatureAlgorithm) {
        // Nothing is signed here: the challenge is the encoding of a sign-operation approval
        // token, and the approval signature and public key are stored exactly as given.
        this(
                new PrimusApprovalToken(
                        PrimusApprovalToken.OPERATION_SIGN,
                        transactionFragment,
                        hsmTimestampingKeyName,
                        hsmtimestampBlob,
                        new PrimusSignature(
                                hsmtimestampBlobSignatureData,
                                hsmtimestampBlobSignatureAlgorithm
                        )
                ).getEncoding(),
                signedTransactionFragmentApprovalBlob,
                approvalPublicKey);
    }

    private static byte[] sign(final byte[] challenge, final String signAlgorithm, final PrivateKey signKey) {
        try {
            final Signature signature;
            // A Primus key can only be used through the Primus provider, so only other keys get a
            // Sun signature instance.
            if (KeyObject.isPrimusKey(signKey)) {
                signature = Signature.getInstance(signAlgorithm, PrimusProvider.findInstalledOrLastOrNewProvider());
            } else {
                signature = SunObjects.getSignatureInstance(signAlgorithm);
            }
            signature.initSign(signKey);
            signature.update(challenge);
            final byte[] signatureBytes = signature.sign();
            // The raw signature is wrapped with the object identifier of its algorithm;
            // getVerifySignatureBytes() removes it again before verification.
            return derifyOidAndSig(signAlgorithm, signatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // The checked signature exceptions are wrapped because the constructors that call this
            // declare none.
            throw new PrimusAuthorizationException(e);
        }
    }

    private static byte[] serialize(final byte[] challenge, final byte[] answerSignature, final byte[] certificateData) {
        return serialize(challenge, answerSignature, certificateData, false);
    }

    /**
     * A null argument leaves its part out of the payload, so the matching finder later looks up a
     * type that is not present.
     */
    private static byte[] serialize(final byte[] challenge, final byte[] answerSignature, final byte[] certificateData, final boolean certificateSupport) {
        final Payload payload = new Payload();
        if (challenge != null) {
            payload.add(new PayloadPart(PayloadTypes.APPROVAL_TOKEN, challenge));
        }
        if (answerSignature != null) {
            payload.add(new PayloadPart(PayloadTypes.DER_SIGNATURE, answerSignature));
        }
        if (certificateData != null) {
            // The key part's type decides which getter finds it: getPublicKeyEncodedBytes() reads
            // only PUBLIC_KEY_ENCODED, not CERTIFICATEDATA_BYTES.
            final int type = certificateSupport ? PayloadTypes.CERTIFICATEDATA_BYTES : PayloadTypes.PUBLIC_KEY_ENCODED;
            payload.add(new PayloadPart(type, certificateData));
        }
        // The payload gets a length header; findData() strips it only optionally, so encodings
        // with or without the header can both be read.
        return Access.lengthheader(Access.serialize(payload));
    }

    /**
     * Get the encoding.
     *
     * @return the encoding
     * @throws PrimusAuthorizationDestroyedException if destroyed.
     */
    public byte[] getEncoding() throws PrimusAuthorizationDestroyedException {
        checkDestroyed();
        // A copy is returned, so callers cannot change the token's bytes through the result.
        return Access.safeCopyOf(data);
    }

    /**
     * Get the format.
     *
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Get the approval token bytes.
     *
     * @return the approval token bytes.
     */
    public byte[] getApprovalTokenBytes() {
        // The finders do not call checkDestroyed(); after destroy() they parse whatever destroy()
        // left in data.
        return findData(PayloadTypes.APPROVAL_TOKEN);
    }

    /**
     * Deserialize the approval token.
     *
     * @return the approval token.
     */
    public PrimusApprovalToken getApprovalToken() {
        return PrimusApprovalToken.deserialize(getApprovalTokenBytes());
    }

    /**
     * Get the DER Signature including the signature object identifier.
     *
     * @return the DER Signature
     */
    public byte[] getDerSignatureBytes() {
        return findData(PayloadTypes.DER_SIGNATURE);
    }

    /**
     * Get the DER Signature for the verify function.
     *
     * @return the signature
     */
    public byte[] getVerifySignatureBytes() {
        return Access.underifyOidAndSig(getDerSignatureBytes());
    }

    /**
     * Get the approval public key encoded
     *
     * @return the encoded approval public key.
     */
    public byte[] getPublicKeyEncodedBytes() {
        return findData(PayloadTypes.PUBLIC_KEY_ENCODED);
    }

    /**
     * Get the approval public key
     *
     * @return the approval public key.
     */
    public PublicKey getPublicKey() {
        // Only a token that holds a PUBLIC_KEY_ENCODED part yields a key here.
        return KeyStoreCert.bytesToCertUndeclared(getPublicKeyEncodedBytes()).getPublicKey();
    }

    private byte[] findData(final int type) {
        // Every lookup parses the whole payload again; nothing is cached between calls.
        final ByteBuffer b = ByteBuffer.wrap(Access.optionallycutlengthheader(data));
        // The byte order must be set before deserializing, so that the payload is read with the
        // byte order used to write it.
        SerializationBase.setByteOrder0(b);
        return Payload.deserializeFrom(b).findData(type);
    }

    @Override
    public void destroy() {
        // The flag is set before the bytes are cleared, so a concurrent checkDestroyed() fails
        // rather than hands out bytes that are being cleared.
        destroyed = true;
        Credentials.clear(data);
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (that.getClass() != this.getClass()) {
            return false;
        }
        final PrimusAuthorizationToken thatPrimusAuthorizationToken = (PrimusAuthorizationToken) that;
        // Once either token is destroyed, this falls back to identity, and identity was already
        // ruled out above, so a destroyed token equals only itself.
        if (this.destroyed || thatPrimusAuthorizationToken.destroyed) {
            return super.equals(that);
        }
        return Credentials.equals(this.format, thatPrimusAuthorizationToken.format)
                && Credentials.equals(this.data, thatPrimusAuthorizationToken.data);
    }

    @Override
    public int hashCode() {
        // The hash uses only data, not format; this matches equals() because tokens that are equal
        // always have equal data.
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        // The inherited form does not include data, so the token's bytes do not appear in string
        // output or logs.
        return super.toString();
    }

    /**
     * Encode a signature together with the object identifier of its algorithm.
     *
     * @param signatureAlgorithm of the signature.
     * @param signature to encode.
     * @return the encoded signature.
     */
    public static byte[] derifyOidAndSig(String signatureAlgorithm, byte[] signature) {
        return Access.derifyOidAndSig(signatureAlgorithm, signature);
    }
}
