/*
 * Serves as the base for ISS key objects. Every constructor passes ALGORITHM as the algorithm
 * name, so subclasses only supply a label or key reference.
 */
package com.solrefen.primus.jce.object;

import java.security.Key;

/**
 * Base class for ISS (public and private) keys.
 * 
 *
 */
public class IssKeyObject extends KeyObject implements Key {

    private static final long serialVersionUID = -87257072440302928L;
    
    public final static String ALGORITHM = "ISS";
    public final static String OID = "1.3.6.1.4.1.44668.5.1.1.1";
    public final static String OID_ENCODED = "2b0601040182dc7c05010101";

    public IssKeyObject(byte[] labelBytes) {
        super(labelBytes, ALGORITHM);
    }

    public IssKeyObject(String label) {
        super(label, ALGORITHM);
    }

    public IssKeyObject(KeyReference keyReference) {
        super(keyReference, ALGORITHM);
    }
    
}
