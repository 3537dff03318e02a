package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encoding.ExternalKeysIdEncoding;

import java.util.Arrays;

/**
 * The effective name is the explicitly set name if present, otherwise the one derived from the
 * blob data.
 */
public class ExternalNamedKeyReference extends ExternalKeyReference implements NamedReference, SessionAware {

    private static final long serialVersionUID = 4151744071979215237L;

    private final NamedReference constructedName;
    private final NamedReference setName;

    /**
     * Not part of equals or hashCode.
     */
    private boolean isSessionObject = false;

    private NamedReference name() {
        if (setName != null) return setName;
        if (constructedName != null) return constructedName;
        return (NamedReference)null;
    }

    /**
     * Creates a reference to an external key (key data).
     * The name will be directly extracted from the key data.
     * @param externalData
     */
    @Deprecated
    public ExternalNamedKeyReference(byte[] externalData) {
        super(externalData);
        // Constructs the name from the data
        this.constructedName = new PlainNamedKeyReference(constructName());
        this.setName = (NamedReference)null;
    }

    /**
     * Creates a reference to an external key with multiple blobs.
     * The name will be directly extracted from the key data
     * (the second blob if there is more than one, otherwise the first).
     * @param externalData
     */
    public ExternalNamedKeyReference(byte[][] externalData) {
        super(externalData);
        // Constructs the name from the data
        this.constructedName = new PlainNamedKeyReference(constructName());
        this.setName = (NamedReference)null;
    }

    /**
     * Creates a reference to an external key with multiple blobs.
     * The given name takes precedence over the name extracted from the key data.
     * @param externalData
     * @param name
     */
    public ExternalNamedKeyReference(byte[][] externalData, NamedReference name) {
        super(externalData);
        // Constructs the name from the data
        this.constructedName = new PlainNamedKeyReference(constructName());
        this.setName = name;
    }

    /**
     * Creates a named reference to an external (key) object based on another external object reference.
     * @param externalNamedKeyReference
     * @param name
     */
    public ExternalNamedKeyReference(ExternalNamedKeyReference externalNamedKeyReference, NamedReference name) {
        // A null source gives zero blobs; saferdatas never throws.
        super(externalNamedKeyReference == null ? null : externalNamedKeyReference.saferdatas());
        // Constructs the name from the data
        this.constructedName = new PlainNamedKeyReference(constructName());
        this.setName = name;
    }

    protected String constructName() {
        checkData();
        // The id comes from the first EXTERNAL_KEYS_ID_LENGTH bytes of the default blob, which is
        // the second blob when there are several. Shorter data is zero-padded by copyOf.
        return ExternalKeysIdEncoding.encode(Arrays.copyOf(saferdata(), ExternalKeysIdEncoding.EXTERNAL_KEYS_ID_LENGTH));
    }


    /**
     * Never returns null; any RuntimeException is turned into an empty result.
     */
    private byte[][] saferdatas() {
        byte[][] data = safedatas();
        return data == null ? new byte[0][] : data;
    }

    private byte[][] safedatas() {
        try {
            return datas();
        } catch (RuntimeException e) {
            return (byte[][])null;
        }
    }

    private byte[][] datas() {
        return getExternalDatas();
    }



    /**
     * Never returns null, so construction with zero blobs still succeeds.
     */
    private byte[] saferdata() {
        byte[] data = safedata();
        return data == null ? new byte[0] : data;
    }

    private byte[] safedata() {
        try {
            return data();
        } catch (RuntimeException e) {
            return (byte[])null;
        }
    }

    private byte[] data() {
        return getExternalData();
    }


    /**
     * Hook called from every constructor; a subclass may throw here to reject the data.
     */
    protected void checkData() {
    }

    /**
     * Requires every non-null blob to share the same id prefix. The loop ends at the first index
     * that throws, which is the blob count.
     */
    @SuppressWarnings("unused")
    protected void checkData1() {

        int idlen = ExternalKeysIdEncoding.EXTERNAL_KEYS_ID_LENGTH;

        byte[] first = null;
        byte[] data;
        for (int i = 0; true; i++) {
            try {
                data = getExternalData(i);
            } catch (RuntimeException e) {
                return;
            }
            data = data == null ? null : Arrays.copyOf(data, idlen);
            if (first != null && data != null) {
                if (!Arrays.equals(first, data)) throw new IllegalArgumentException("data produces different ids");
            } else if (first == null) {
                first = data;
            }
        }
    }

    @Override
    public byte[] getLabel() {
        NamedReference name = name();
        return  name == null ? null : name.getLabel();
    }

    @Override
    public String getName() {
        NamedReference name = name();
        return  name == null ? null : name.getName();
    }

    @Override
    public byte[] getPasswordHash() {
        NamedReference name = name();
        return  name == null ? null : name.getPasswordHash();
    }

    @Override
    public void setIsSessionObject(boolean isSessionObject) {
        this.isSessionObject = isSessionObject;
    }

    @Override
    public boolean getIsSessionObject() {
        return isSessionObject;
    }

    /**
     * Returns the data-derived name even when a set name overrides it.
     */
    public String getConstructedName() {
        NamedReference name = constructedName;
        return  name == null ? null : name.getName();
    }

    /**
     *
     * @return returns the name that has been initially set
     */
    public NamedReference getSetNamedReference() {
        return setName;
    }

    @Override
    public boolean equals(Object that) {
        // Requires equal blobs and an equal effective name.
        return super.equals(that) && that instanceof ExternalNamedKeyReference && Equality.equals(((ExternalNamedKeyReference)that).name(), name());
    }

    @Override
    public int hashCode() {
        NamedReference name = name();
        return super.hashCode()  + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        NamedReference name = name();
        int n = getNumberOfExternalDatas();
        // Never includes blob contents. Example: "external key <abc> (2 blobs)".
        String m = name == null ? null : name.getName();
        String k = m == null ? "" : "<" + m + "> ";
        String b = "(" + n + " blob" + (n == 1 ? "" : "s") + ")";
        return "external key " + k + b;
    }
}
