/*
 * Keeps a GCM IV and tag length in serializable form and hands back a GCMParameterSpec built from
 * them. The IV is copied with Credentials.clone on the way in and again on each rebuild, so the
 * stored array is not shared with the rebuilt spec. The spec passed in is cached in a transient
 * field and returned unchanged until deserialization clears it.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.auth.Credentials;

import java.io.Serializable;
import java.util.Arrays;

import javax.crypto.spec.GCMParameterSpec;

public class SerializableGCMParameterSpec implements Serializable {
    private static final long serialVersionUID = 1638373673646553188L;

    private final boolean isnull;
    private final byte[] iv;
    private final int tLen;
    private transient GCMParameterSpec gcmParameterSpec;
    
    public SerializableGCMParameterSpec(GCMParameterSpec gcmParameterSpec) {
        this.isnull = gcmParameterSpec == null;
        this.iv = gcmParameterSpec == null ? null : Credentials.clone(gcmParameterSpec.getIV());
        // -1 stands in as the tag length of a null spec; equals and hashCode return on the flag
        // before reading it.
        this.tLen = gcmParameterSpec == null ? -1 : gcmParameterSpec.getTLen();
        this.gcmParameterSpec = gcmParameterSpec;
    }
    
    public GCMParameterSpec getGCMParameterSpec() {
        if (isnull)
            return null;
        if (gcmParameterSpec != null)
            return gcmParameterSpec;
        else {
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(tLen, Credentials.clone(iv));
            this.gcmParameterSpec = gcmParameterSpec;
            return gcmParameterSpec;
        }
    }
    
    @Override
    public boolean equals(final Object that) {
        if (that == this) 
            return true;
        if (that == null) 
            return false;
        if (that.getClass() != this.getClass()) 
            return false;
        SerializableGCMParameterSpec thatt = (SerializableGCMParameterSpec) that;
        if (thatt.isnull != this.isnull)
            return false;
        if (isnull)
            return true;
        return 
           Arrays.equals(thatt.iv, this.iv) &&
           thatt.tLen == this.tLen;
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        final int prime = 0x1f;
        // With an IV hash of 10 and a 128-bit tag this gives 10*31+128 = 438.
        return (Arrays.hashCode(iv) * prime + this.tLen);
    }
}
