/*
 * Carries an operation code, a payload, a key name and an optional timestamp with its signature,
 * and converts them to and from a tagged binary encoding. getEncoding adds one typed part per
 * present field to a Payload, serializes it and prefixes a length header. deserialize strips that
 * header if present, finds each part by type and rebuilds the object through the five-argument
 * constructor, whose fields the byte-array constructor then copies. generateChallenge encodes a
 * token that has only an operation and a payload.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi2.Access;
import com.solrefen.primus.jce.spi2.ApprovalOperations;
import com.solrefen.primus.jce.spi2.KeyNameEncoding;

import java.nio.ByteBuffer;

/**
 * A structure intended to be supplied to a {@link PrimusAuthorization} callback.
 *
 * @see PrimusAuthorization.AuthorizationCallback#get(int, byte[])
 *
 */
public class PrimusApprovalToken
{

    /**
     * Operation codes come from ApprovalOperations; only OPERATION_MODIFY changes how the payload
     * is tagged in getEncoding, and every other code uses the sign payload type.
     */
    public static final int OPERATION_OPERATION = ApprovalOperations.OPERATION_OPERATION;
    public static final int OPERATION_BLOCK = ApprovalOperations.OPERATION_BLOCK;
    public static final int OPERATION_UNBLOCK = ApprovalOperations.OPERATION_UNBLOCK;
    public static final int OPERATION_MODIFY = ApprovalOperations.OPERATION_MODIFY;

    /** Operation code synonym. */
    public static final int OPERATION_SIGN = OPERATION_OPERATION;
    /** Operation code synonym. */
    public static final int OPERATION_UNWRAP = OPERATION_OPERATION;

    private final int operation;
    private final byte[] ekaPayload;
    /**
     * Never null once constructed, because the constructor replaces null with the empty string.
     */
    private final String keyName;
    private final byte[] timestamp;
    private final PrimusSignature timestampSignature;

    /**
     * @param operation see {@link #OPERATION_OPERATION}, {@link #OPERATION_BLOCK}, {@link #OPERATION_UNBLOCK}
     * @param payload hash/ciphertext/blob etc.
     */
    public PrimusApprovalToken(int operation, byte[] payload)
    {
        this(operation, payload, null);
    }

    /**
     * @param operation see {@link #OPERATION_OPERATION}, {@link #OPERATION_BLOCK}, {@link #OPERATION_UNBLOCK}
     * @param payload hash/ciphertext/blob etc.
     * @param keyName primary key's name
     */
    public PrimusApprovalToken(int operation, byte[] payload, String keyName)
    {
        this(operation, payload, keyName, null, null);
    }

    /**
     * @param operation see {@link #OPERATION_OPERATION}, {@link #OPERATION_BLOCK}, {@link #OPERATION_UNBLOCK}
     * @param payload hash/ciphertext/blob etc.
     * @param keyName primary key's name
     * @param timestamp timestamp or {@code null}
     * @param timestampSignature timestamp signature or {@code null}
     */
    public PrimusApprovalToken(int operation, byte[] payload, String keyName, byte[] timestamp, PrimusSignature timestampSignature)
    {
        this.operation = operation;
        this.ekaPayload = Access.safeCopyOf(payload);
        // Because null becomes "", getKeyName never returns null and getEncoding writes a label
        // part for every token, including tokens built without a key name.
        this.keyName = keyName == null ? "" : keyName;
        this.timestamp = Access.safeCopyOf(timestamp);
        this.timestampSignature = timestampSignature;
    }

    /**
     * Constructor from existing encoding.
     */
    public PrimusApprovalToken(byte[] data)
    {
        // deserialize returns null for null data, so a null argument here ends in a
        // NullPointerException on the next line rather than an empty token.
        final PrimusApprovalToken pat = deserialize(data);
        this.operation = pat.operation;
        this.ekaPayload = pat.ekaPayload;
        this.keyName = pat.keyName;
        this.timestamp = pat.timestamp;
        this.timestampSignature = pat.timestampSignature;
    }

    public byte[] getEncoding()
    {
        final Payload payload = new Payload();
        // Parts are added in a fixed order: operation, label, timestamp, signature, payload;
        // deserialize looks parts up by type, so it does not rely on this order.
        payload.add(new PayloadPart(PayloadTypes.EKA_OPERATION, operation));
        if (keyName != null)
        {
            payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, KeyNameEncoding.encode(keyName)));
        }
        if (timestamp != null)
        {
            payload.add(new PayloadPart(PayloadTypes.EKA_TIME_STAMP, timestamp));
            // The signature is written only together with a timestamp, so a token holding a
            // signature but no timestamp encodes without the signature.
            if (timestampSignature != null)
            {
                final byte[] s = timestampSignature.getEncodingWithSignAlgorithm();
                payload.add(new PayloadPart(PayloadTypes.DER_SIGNATURE, s));
            }
        }
        if (ekaPayload != null)
        {
            int payloadType = PayloadTypes.EKA_SIGN_PAYLOAD;
            // Example: OPERATION_MODIFY tags the payload EKA_MODIFY_PAYLOAD; OPERATION_BLOCK or
            // OPERATION_OPERATION tag it EKA_SIGN_PAYLOAD.
            if (operation == OPERATION_MODIFY) payloadType = PayloadTypes.EKA_MODIFY_PAYLOAD;
            payload.add(new PayloadPart(payloadType, ekaPayload));
        }
        // deserialize accepts this output as well as the bare serialized payload, since it only
        // optionally cuts the length header.
        return Access.lengthheader(Access.serialize(payload));
    }

    public int getOperation()
    {
        return operation;
    }

    public byte[] getPayload()
    {
        return Access.safeCopyOf(ekaPayload);
    }

    public String getKeyName()
    {
        return keyName;
    }

    /** @deprecated use {@link #getKeyName()} */
    @Deprecated
    public String getIntegrityKeyName()
    {
        return getKeyName();
    }

    public byte[] getTimestamp()
    {
        return Access.safeCopyOf(timestamp);
    }

    public PrimusSignature getTimestampSignature()
    {
        return timestampSignature;
    }

    public static PrimusApprovalToken deserialize(byte[] data)
    {
        if (data == null) return null;
        final ByteBuffer b = ByteBuffer.wrap(Access.optionallycutlengthheader(data));
        // The byte order has to be set on the buffer before Payload reads any multi-byte field
        // from it.
        SerializationBase.setByteOrder0(b);
        final Payload p = Payload.deserializeFrom(b);
        // Stays -1 when the encoding has no operation part, which matches none of the operation
        // constants.
        int operation = -1;
        PayloadPart pp = p.find(PayloadTypes.EKA_OPERATION);
        if (pp != null)
        {
            operation = pp.getInt();
        }
        String keyName = null;
        pp = p.find(PayloadTypes.LABEL_UTF8STRING);
        if (pp != null)
        {
            keyName = KeyNameEncoding.decode(pp.getData());
        }
        byte[] ekaPayload = null;
        pp = p.find(PayloadTypes.EKA_SIGN_PAYLOAD);
        if (pp != null)
        {
            ekaPayload = pp.getData();
        }
        // A sign payload wins when both payload types are present; the modify payload is used only
        // when no sign payload part exists.
        pp = p.find(PayloadTypes.EKA_MODIFY_PAYLOAD);
        if (ekaPayload == null && pp != null)
        {
            ekaPayload = pp.getData();
        }
        byte[] timestamp = null;
        pp = p.find(PayloadTypes.EKA_TIME_STAMP);
        if (pp != null)
        {
            timestamp = pp.getData();
        }
        PrimusSignature timestampSignature = null;
        // Unlike getEncoding, which writes a signature only alongside a timestamp, this reads a
        // signature part whether or not a timestamp part was found.
        pp = p.find(PayloadTypes.DER_SIGNATURE);
        if (pp != null)
        {
            timestampSignature = new PrimusSignature(pp.getData(), null);
        }
        // Going through the five-argument constructor turns a missing label into an empty key
        // name.
        return new PrimusApprovalToken(
            operation,
            ekaPayload,
            keyName,
            timestamp,
            timestampSignature);
    }

    public static byte[] generateChallenge(int operation, byte[] payload)
    {
        // The result carries the operation, the payload and an empty key name label, with no
        // timestamp or signature parts.
        return new PrimusApprovalToken(operation, payload).getEncoding();
    }

}
