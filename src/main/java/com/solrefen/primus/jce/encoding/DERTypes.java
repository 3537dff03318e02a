package com.solrefen.primus.jce.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * ASN.1 identifier bytes (X.690) as read from a DER encoding: class in bits 8-7, constructed flag
 * in bit 6, tag number in bits 5-1.
 */
public class DERTypes {

    private static final int CLASS_MASK = 0xc0;
    private static final int CLASS_APPLICATION = 0x40;
    private static final int CLASS_CONTEXT = 0x80;
    private static final int CLASS_PRIVATE = 0xc0;
    private static final int CONSTRUCTED = 0x20;
    private static final int TAG_MASK = 0x1f;

    public static final int TYPE_INTEGER = 0x02;
    public static final int TYPE_BITSTRING = 0x03;
    /**
     * BIT STRING in the constructed form.
     */
    public static final int TYPE_BITSTRING2 = CONSTRUCTED | TYPE_BITSTRING;
    public static final int TYPE_OCTET = 0x04;
    public static final int TYPE_NULL = 0x05;
    public static final int TYPE_OID = 0x06;
    public static final int TYPE_SEQUENCE = CONSTRUCTED | 0x10;
    public static final int TYPE_SET = CONSTRUCTED | 0x11;

    /**
     * Names of the universal types, by identifier byte.
     */
    private static final Map<Integer, String> names = new HashMap<Integer, String>();

    static {
        names.put(0x01, "BOOLEAN");
        names.put(TYPE_INTEGER, "INTEGER");
        names.put(TYPE_BITSTRING, "BITSTRING");
        names.put(TYPE_BITSTRING2, "BITSTRING2");
        names.put(TYPE_OCTET, "OCTETSTRING");
        names.put(TYPE_NULL, "NULL");
        names.put(TYPE_OID, "OID");
        names.put(0x0a, "ENUMERATED");
        names.put(0x0c, "UTF8STRING");
        names.put(0x13, "PRINTABLESTRING");
        names.put(0x14, "T61STRING");
        names.put(0x16, "IA5STRING");
        names.put(0x17, "UTCTIME");
        names.put(0x18, "GENERALIZEDTIME");
        names.put(0x1e, "BMPSTRING");
        names.put(TYPE_SEQUENCE, "SEQUENCE");
        names.put(TYPE_SET, "SET");
    }

    private DERTypes() {
    }

    /**
     * The name of a universal type, e.g. "SEQUENCE" for 0x30; null for any other identifier.
     */
    public static String getName(final int type) {
        return names.get(type);
    }

    /**
     * The tag number, without class and constructed bits, e.g. 1 for 0xa1.
     */
    public static int tag(final int type) {
        return type & TAG_MASK;
    }

    /**
     * The identifier with the application class, e.g. 0x41 for 1 and 0x61 for 0xa1. A type equals
     * application(type) exactly when it is of the application class.
     */
    public static int application(final int tag) {
        return (tag & ~CLASS_MASK) | CLASS_APPLICATION;
    }

    /**
     * The identifier with the context-specific class, e.g. 0x81 for 1 and 0xa1 for 0x21.
     */
    public static int context(final int tag) {
        return (tag & ~CLASS_MASK) | CLASS_CONTEXT;
    }

    /**
     * The identifier with the private class, e.g. 0xc1 for 1.
     */
    public static int private_(final int tag) {
        return (tag & ~CLASS_MASK) | CLASS_PRIVATE;
    }
}
