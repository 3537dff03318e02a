/*
 * Builds key references from external key data found in byte arrays, payloads or responses,
 * reducing each source to an array of blobs before creating an ExternalNamedKeyReference. When no
 * blobs are found the result is null, and the variants taking a KeyReference fall back to that
 * reference instead. If the supplied reference is the external session wrapping key, the result is
 * marked as a session object when it is SessionAware.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Response;


public class ExternalKeyReferenceFactory {

    /**
     * Stands for "no external data". The builders return this null whenever they find no blobs.
     */
    public static ExternalKeyReference from() {
        return (ExternalKeyReference)null;
    }

    public static KeyReference from(KeyReference ref) {
        // Yields ref itself, marked as a session object only when ref is the external session
        // wrapping key and is SessionAware.
        return sess(or(from(), ref), ref);
    }

    public static ExternalKeyReference from(byte[][] bytess) {
        // Null and zero-length arrays are treated alike, so a reference with zero blobs is never
        // produced here.
        if (bytess == null || bytess.length == 0) return from();

        return new ExternalNamedKeyReference(bytess);
    }

    public static ExternalKeyReference from(byte[][] bytess, NamedReference name) {
        if (bytess == null || bytess.length == 0) return from();

        return new ExternalNamedKeyReference(bytess, name);
    }

    public static KeyReference from(byte[][] bytess, KeyReference ref) {
        // If ref is a NamedReference, its name overrides the one derived from the data; the
        // external session wrapping key's empty name does not.
        ExternalKeyReference from = named(ref) != null ? from(bytess, named(ref)) : from(bytess);
        return sess(or(from, ref), ref);
    }

    public static ExternalKeyReference from(Payload payload) {
        return from(payload == null ? null : payload.findxData(PayloadTypes.EXTERNAL_KEY));
    }

    public static ExternalKeyReference from(Payload payload, NamedReference name) {
        return from(payload == null ? null : payload.findxData(PayloadTypes.EXTERNAL_KEY), name);
    }

    public static KeyReference from(Payload payload, KeyReference ref) {
        // Unlike the response variant, this ignores any name carried by ref; the name always comes
        // from the data.
        return sess(or(from(payload), ref), ref);
    }

    public static ExternalKeyReference from(Response response) {
        return from(response == null ? null : response.getPayload());
    }

    public static ExternalKeyReference from(Response response, NamedReference name) {
        return from(response == null ? null : response.getPayload(), name);
    }

    public static KeyReference from(Response response, KeyReference ref) {
        // Unlike the payload and array variants, this one carries ref's name over when ref is a
        // NamedReference other than the external session wrapping key.
        return sess(or(from(response, named(ref)), ref), ref);
    }

    public static ExternalKeyReference from(Payload[] payloads) {
        return from(data(payloads));
    }

    public static ExternalKeyReference from(Payload[] payloads, NamedReference name) {
        return from(data(payloads), name);
    }

    public static KeyReference from(Payload[] payloads, KeyReference ref) {
        return sess(or(from(payloads), ref), ref);
    }

    public static ExternalKeyReference from(Response[] responses) {
        return from(payloads(responses));
    }

    public static ExternalKeyReference from(Response[] responses, NamedReference name) {
        return from(payloads(responses), name);
    }

    public static KeyReference from(Response[] responses, KeyReference ref) {
        return sess(or(from(responses), ref), ref);
    }


    private static NamedReference named(KeyReference ref) {
        return ref instanceof NamedReference && !(ref instanceof ExternalSessionKeyReference) ? (NamedReference)ref : null;
    }


    /**
     * Concatenates the EXTERNAL_KEY blobs of all payloads in order, so payloads holding one and
     * two blobs give three. A null or empty array gives zero blobs, which from(byte[][]) turns
     * into null.
     */
    private static byte[][] data(Payload[] payloads) {

        byte[][] data = new byte[0][];
        if (payloads == null || payloads.length == 0) return data;

        for (Payload payload : payloads) {
            data = cat(data, payload.findxData(PayloadTypes.EXTERNAL_KEY));
        }

        return data;
    }

    private static Payload[] payloads(Response[] responses) {

        // Returns null rather than an empty array; data() maps both cases to zero blobs.
        if (responses == null || responses.length == 0) return null;

        Payload[] payloads = new Payload[responses.length];
        for (int i = 0; i < responses.length; i++) {
            payloads[i] = responses[i].getPayload();
        }

        return payloads;
    }


    private static KeyReference or(KeyReference first, KeyReference second) {
        return first != null ? first : second;
    }

    private static KeyReference sess(KeyReference keyref, KeyReference initial) {
        // Only the flag is set. The reference returned is the same object that was passed in.
        if (keyref instanceof SessionAware && initial instanceof ExternalSessionKeyReference) {
            ((SessionAware)keyref).setIsSessionObject(true);
        }
        return keyref;
    }

    private static byte[][] cat(byte[][] left, byte[][] right) {

        // When either side is null or empty, the other array is returned as it is rather than
        // copied. For example, cat(empty, r) returns r itself.
        if (right == null) return left;
        if (left == null) return right;
        if (right.length == 0) return left;
        if (left.length == 0) return right;

        // When both sides are non-empty, a new array of left.length + right.length entries is
        // built with left first; for example, 2 and 1 give 3.
        byte[][] bb = new byte[left.length + right.length][];
        System.arraycopy(left, 0, bb, 0, left.length);
        System.arraycopy(right, 0, bb, left.length, right.length);
        return bb;
    }
}
