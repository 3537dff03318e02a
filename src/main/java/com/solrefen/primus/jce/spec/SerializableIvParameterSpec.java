/*
 * Wraps an IV byte array so it can be serialized, and returns an IvParameterSpec rebuilt from a
 * copy of the bytes when asked. The caller's spec is cached in a transient field and returned as
 * is while the object lives. After deserialization the first call builds a new spec from a fresh
 * copy and caches it. Equality compares IV contents with Arrays.equals, and a null source maps to
 * hash 0 and to null on rebuild.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.auth.Credentials;

import java.io.Serializable;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

public class SerializableIvParameterSpec implements Serializable {
    private static final long serialVersionUID = 8759958481017985025L;
    
    private final boolean isnull;
    private final byte[] iv;
    private transient IvParameterSpec ivParameterSpec;
    
    public SerializableIvParameterSpec(IvParameterSpec ivParameterSpec) {
        this.isnull = ivParameterSpec == null;
        // The copy decouples the stored IV from the caller's array.
        this.iv = ivParameterSpec == null ? null : Credentials.clone(ivParameterSpec.getIV());
        this.ivParameterSpec = ivParameterSpec;
    }
    
    public IvParameterSpec getIvParameterSpec() {
        if (isnull)
            return null;
        if (ivParameterSpec != null)
            return ivParameterSpec;
        else {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Credentials.clone(iv));
            this.ivParameterSpec = ivParameterSpec;
            return ivParameterSpec;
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
        SerializableIvParameterSpec thatt = (SerializableIvParameterSpec) that;
        if (thatt.isnull != this.isnull)
            return false;
        if (isnull)
            return true;
        return 
           Arrays.equals(thatt.iv, this.iv);
    }

    @Override
    public int hashCode() {
        if (isnull)
            return 0;
        return Arrays.hashCode(iv);
    }
}
