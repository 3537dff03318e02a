/*
 * Holds one or more binary blobs that together identify a key kept outside the device, such as
 * wrapped key data, and hands them out by index. Each blob passes through Credentials.clone on the
 * way in and on the way out, so callers work through the accessors rather than the array. Equality
 * and hash codes depend on the blob contents. A flag records whether the transport's user flags
 * include the license for persisting external objects.
 */
package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.transport.Transport;

import java.util.Arrays;

/**
 * A reference to an external (e.g. wrapped) key, defined by the key binary data.
 * 
 *
 */
public class ExternalKeyReference implements KeyReference  {

    private static final long serialVersionUID = 8879426068242474692L;
    private final byte[][] blobs;
    
    /**
     * Starts true and changes only through the setters below, which read the transport's user
     * flags.
     */
    public boolean persistingIsLicensed = true;
    
    public void setPersistingIsLicensed(Transport transport) {
        persistingIsLicensed = ExternalSessionKeyReference.persistingExternalLicensed(transport);
    }

    public static void setPersistingIsLicensed(Object kref, Transport transport) {
        // A null transport, or a reference of another type, leaves the flag unchanged. The
        // instance method would instead fall back to the shared transport.
        if (kref instanceof ExternalKeyReference && transport != null) ((ExternalKeyReference)kref).setPersistingIsLicensed(transport);
    }
    
    public static void setPersistingIsLicensed(Object kref, RequestBroker broker) {
        if (broker != null) setPersistingIsLicensed(kref, broker.getTransport());
    }

    @Deprecated
    public ExternalKeyReference(byte[] externalData) {
        this(new byte[][]{externalData});
    }

    public ExternalKeyReference(byte[][] externalData) {
        
        // A null array yields zero blobs, after which getExternalData() throws
        // IllegalArgumentException.
        blobs = new byte[externalData == null ? 0: externalData.length][];
        
        for (int i = 0; i < blobs.length; i++) {
            blobs[i] = Credentials.clone(externalData[i]);
        }
    }

    public byte[] getExternalData() {
        // With two or more blobs the second is returned, otherwise the first. For example, three
        // blobs give index 1 and one blob gives index 0.
        int i = blobs.length > 1 ? 1 : 0;
        return getExternalData(i);
    }

    public byte[] getExternalData(int i) {
        if (i >= blobs.length) throw new IllegalArgumentException("out ot bounds");
        return Credentials.clone(blobs[i]);
    }

    public byte[][] getExternalDatas() {
        byte[][] datas = new byte[blobs.length][];
        for (int i = 0; i < blobs.length; i++) {
            datas[i] = getExternalData(i);
        }
        return datas;
    }
    
    public int getNumberOfExternalDatas() {
        return blobs.length;
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (that == null) return false;
        if (!(that instanceof ExternalKeyReference)) return false;
        ExternalKeyReference thatExternalKeyReference = (ExternalKeyReference)that;
        if (!Arrays.deepEquals(thatExternalKeyReference.blobs, blobs)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the class hash and each blob's hash with multiplier 31. With no blobs the result
        // is 31 + getClass().hashCode(), so references of different classes holding equal data
        // hash differently.
        final int prime = 0x1f;
        int result = 1;
        result *= prime;
        result += getClass().hashCode();
        for (byte[] blob : blobs) {
            result *= prime;
            result += Arrays.hashCode(blob);
        }
        return result;
    }

    @Override
    public String toString() {
        return "external key " + HexBytesEncoding.encodeCompact(Arrays.copyOf(SerializationBase.marshall((hashCode())), 3));
    }
}
