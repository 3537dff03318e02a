/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Key management commands: key access/capability flags, blocking, key fields, data objects,
 * key-store statistics. The flags, fields and data live on the
 * {@link KeyStoreModel.Entry} objects, so they stay with the key.
 */
final class KeyMgmtCommands implements Commands {

    /** Object limit and byte quota reported by USER_KEYS_STATISTICS. */
    static final int MAX_OBJECTS = 10000;
    static final long MAX_BYTES = 16L << 20;

    private final KeyStoreModel keys;
    private final Supplier<String> user;

    KeyMgmtCommands(KeyStoreModel keys, Supplier<String> user) {
        this.keys = keys;
        this.user = user;
    }

    /** The field key of a key's crypto currency, as GET_KEY_VALUE names it. */
    static final String CURRENCY = PayloadTypes.KEY_FIELD_TYPE + ":" + com.solrefen.primus.jce.spi2.KeyFields.CRYPTO_CURRENCY;

    /** Takes the flag words a generate request carries (KeyAttributes2.addAttributes), and its crypto currency, onto the new entries. */
    static void applyFlags(Payload p, KeyStoreModel.Entry... es) {
        PayloadPart a = p.find(PayloadTypes.KEY_ACCESS_FLAG);
        PayloadPart c = p.find(PayloadTypes.KEY_CAPABILITY_FLAG);
        PayloadPart cur = p.find(PayloadTypes.CRYPTO_CURRENCY);
        for (KeyStoreModel.Entry e : es) {
            if (cur != null) {
                e.fields.put(CURRENCY, cur.getData());
            }
            if (a != null) {
                e.access = a.getInt();
            }
            if (c != null) {
                e.capability = c.getInt();
            }
        }
    }

    /** OK if the key may do what the capability says, else the refusal status (blocked, or not permitted). */
    static int refusal(KeyStoreModel.Entry e, int capability) {
        if ((e.access & KeyAttributes.ACCESS_BLOCKED) != 0) {
            return StatusIds.EXTENDED_KEY_ATTRIBUTES_OBJECT_BLOCKED;
        }
        return (e.capability & capability) != 0 ? StatusIds.OK : Pkcs11StatusIds.KEY_FUNCTION_NOT_PERMITTED;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        if (c == JceCommands.GET_KEY_FLAG || c == JceCommands.SET_KEY_FLAG) {
            return flag(req, p, c == JceCommands.SET_KEY_FLAG);
        } else if (c == JceCommands.BLOCK_EKA_KEY || c == JceCommands.UNBLOCK_EKA_KEY) {
            return block(req, p, c == JceCommands.BLOCK_EKA_KEY);
        } else if (c == JceCommands.GET_KEY_VALUE || c == JceCommands.SET_KEY_VALUE) {
            return field(req, p, c == JceCommands.SET_KEY_VALUE);
        } else if (c == JceCommands.IMPORT_DATA_OBJECT) {
            return importData(req, p);
        } else if (c == JceCommands.EXPORT_DATA_OBJECT) {
            return exportData(req, p);
        } else if (c == JceCommands.USER_KEYS_STATISTICS) {
            return statistics(req);
        }
        return null;
    }

    private static byte[] label(Payload p) {
        return p.findData(PayloadTypes.LABEL_UTF8STRING);
    }

    private static boolean passOk(KeyStoreModel.Entry e, Payload p) {
        byte[] given = p.findData(PayloadTypes.KEYPASS_BYTES);
        return e.keyPass == null || given != null && MessageDigest.isEqual(given, e.keyPass);
    }

    /** The entries a request for this object type addresses: KEY_PAIR means both halves. */
    private List<KeyStoreModel.Entry> entries(byte[] label, int type) {
        List<KeyStoreModel.Entry> r = new ArrayList<>();
        for (KeyStoreModel.Entry e : keys.get(label)) {
            if (e.objectType == type || type == KeyTypes.KEY_PAIR
                    && (e.objectType == KeyTypes.PRIVATE_KEY || e.objectType == KeyTypes.PUBLIC_KEY)) {
                r.add(e);
            }
        }
        return r;
    }

    private static int notFound(int type) {
        if (type == KeyTypes.PUBLIC_KEY) {
            return StatusIds.PUBLIC_KEY_NOT_FOUND;
        } else if (type == KeyTypes.PRIVATE_KEY || type == KeyTypes.KEY_PAIR) {
            return StatusIds.PRIVATE_KEY_NOT_FOUND;
        }
        return type == KeyTypes.DATA_OBJECT ? StatusIds.OBJECT_NOT_FOUND : StatusIds.KEY_NOT_FOUND;
    }

    private Response flag(Request req, Payload p, boolean set) {
        byte[] label = label(p);
        PayloadPart typePart = p.find(PayloadTypes.OBJECTTYPE_INT32);
        PayloadPart access = p.find(PayloadTypes.KEY_ACCESS_FLAG);
        PayloadPart cap = p.find(PayloadTypes.KEY_CAPABILITY_FLAG);
        PayloadPart value = p.find(PayloadTypes.BOOL);
        if (label == null || typePart == null || (access == null) == (cap == null) || set && value == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        int type = typePart.getInt();
        List<KeyStoreModel.Entry> es = entries(label, type);
        if (es.isEmpty()) {
            return new Response(req, notFound(type));
        }
        int flag = access != null ? access.getInt() : cap.getInt();
        int flagType = access != null ? PayloadTypes.KEY_ACCESS_FLAG : PayloadTypes.KEY_CAPABILITY_FLAG;
        KeyStoreModel.Entry first = es.get(0);
        if (type != KeyTypes.PUBLIC_KEY && !passOk(first, p)) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        int word = access != null ? first.access : first.capability;
        if (!set) {
            if (flag == -1) {
                return ok(req, new Payload(new PayloadPart(flagType, word)));
            }
            return ok(req, new Payload(new PayloadPart(PayloadTypes.BOOL, (word & flag) != 0 ? 1 : 0)));
        }
        if (flag == 0 || Integer.bitCount(flag) != 1) {
            return new Response(req, Pkcs11StatusIds.ATTRIBUTE_TYPE_INVALID);
        }
        boolean on = value.getInt() != 0;
        int readOnly = readOnly(first, access != null, flag, on);
        if (readOnly != StatusIds.OK) {
            return new Response(req, readOnly);
        }
        for (KeyStoreModel.Entry e : es) {
            if (access != null) {
                e.access = on ? e.access | flag : e.access & ~flag;
            } else {
                e.capability = on ? e.capability | flag : e.capability & ~flag;
            }
        }
        return ok(req, new Payload());
    }

    /**
     * The PKCS#11 rules for changing an attribute: only a modifiable key changes, sensitive can't be
     * cleared, extractable can't be set again once cleared, and the HSM-kept flags never change.
     */
    private static int readOnly(KeyStoreModel.Entry e, boolean accessFlag, int flag, boolean on) {
        if ((e.access & KeyAttributes.ACCESS_MODIFIABLE) == 0) {
            return Pkcs11StatusIds.ATTRIBUTE_READ_ONLY;
        }
        if (!accessFlag) {
            return StatusIds.OK;
        }
        if (flag == KeyAttributes.ACCESS_SENSITIVE && !on && (e.access & flag) != 0
                || flag == KeyAttributes.ACCESS_EXTRACTABLE && on && (e.access & flag) == 0
                || flag == KeyAttributes.ACCESS_ALWAYS_SENSITIVE || flag == KeyAttributes.ACCESS_NEVER_EXTRACTABLE
                || flag == KeyAttributes.ACCESS_LOCAL) {
            return Pkcs11StatusIds.ATTRIBUTE_READ_ONLY;
        }
        return StatusIds.OK;
    }

    private Response block(Request req, Payload p, boolean block) {
        byte[] label = label(p);
        if (label == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        if (keys.find(label, KeyTypes.EKA_PRIVATE_KEY) != null) {
            return null; // an EKA key: QuorumCommands checks the approval
        }
        List<KeyStoreModel.Entry> es = entries(label, KeyTypes.PRIVATE_KEY);
        es.addAll(entries(label, KeyTypes.SECRET_KEY));
        if (es.isEmpty()) {
            return new Response(req, StatusIds.KEY_NOT_FOUND);
        }
        if (!passOk(es.get(0), p)) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        for (KeyStoreModel.Entry e : es) {
            e.access = block ? e.access | KeyAttributes.ACCESS_BLOCKED : e.access & ~KeyAttributes.ACCESS_BLOCKED;
        }
        return ok(req, new Payload());
    }

    /** The field-name part: KEY_FIELD_TYPE (shared) or one of the KEY_FREEFIELD* platform parts, with the index as value. */
    private static PayloadPart fieldPart(Payload p) {
        for (int t : new int[] {PayloadTypes.KEY_FIELD_TYPE, PayloadTypes.KEY_FREEFIELD, PayloadTypes.KEY_FREEFIELD_JCE,
                PayloadTypes.KEY_FREEFIELD_PKCS, PayloadTypes.KEY_FREEFIELD_CNG}) {
            PayloadPart pp = p.find(t);
            if (pp != null) {
                return pp;
            }
        }
        return null;
    }

    private Response field(Request req, Payload p, boolean set) {
        byte[] label = label(p);
        PayloadPart typePart = p.find(PayloadTypes.OBJECTTYPE_INT32);
        PayloadPart name = fieldPart(p);
        PayloadPart value = p.find(PayloadTypes.KEY_FIELD_VALUE);
        if (label == null || typePart == null || name == null || set && value == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        int type = typePart.getInt();
        List<KeyStoreModel.Entry> es = entries(label, type);
        if (es.isEmpty()) {
            return new Response(req, notFound(type));
        }
        KeyStoreModel.Entry e = es.get(0);
        if (type != KeyTypes.PUBLIC_KEY && !passOk(e, p)) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        String key = name.getType() + ":" + name.getInt();
        if (set) {
            if ((e.access & KeyAttributes.ACCESS_MODIFIABLE) == 0) {
                return new Response(req, Pkcs11StatusIds.ATTRIBUTE_READ_ONLY);
            }
            for (KeyStoreModel.Entry x : es) {
                x.fields.put(key, value.getData().clone());
            }
            return ok(req, new Payload());
        }
        byte[] v = e.fields.get(key);
        return ok(req, v == null ? new Payload() : new Payload(new PayloadPart(PayloadTypes.KEY_FIELD_VALUE, v)));
    }

    private static final String APP = "application", OID = "objectId";

    private Response importData(Request req, Payload p) {
        byte[] label = label(p);
        byte[] data = p.findData(PayloadTypes.OBJECT_DATA);
        if (label == null || data == null) {
            // an object without a label would be an external one (EXTERNAL_KEY blobs): not offered here
            return new Response(req, label == null ? Pkcs11StatusIds.FUNCTION_NOT_SUPPORTED : StatusIds.MISSING_PARAMETER);
        }
        KeyStoreModel.Entry e = keys.find(label, KeyTypes.DATA_OBJECT);
        if (e != null) {
            if (!passOk(e, p)) {
                return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
            }
            if ((e.access & KeyAttributes.ACCESS_MODIFIABLE) == 0) {
                return new Response(req, Pkcs11StatusIds.ATTRIBUTE_READ_ONLY);
            }
        } else {
            e = new KeyStoreModel.Entry(label, KeyTypes.DATA_OBJECT, KeyAlgorithmTypes.UNSPECIFIED, null,
                    p.findData(PayloadTypes.KEYPASS_BYTES), null);
            applyFlags(p, e);
            keys.append(e);
        }
        e.data = data.clone();
        putOrRemove(e, APP, p.findData(PayloadTypes.APPLICATION));
        putOrRemove(e, OID, p.findData(PayloadTypes.OBJECT_ID));
        return ok(req, new Payload());
    }

    private static void putOrRemove(KeyStoreModel.Entry e, String key, byte[] v) {
        if (v == null) {
            e.fields.remove(key);
        } else {
            e.fields.put(key, v.clone());
        }
    }

    private Response exportData(Request req, Payload p) {
        byte[] label = label(p);
        KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.DATA_OBJECT);
        if (e == null || !matches(e, APP, p.findData(PayloadTypes.APPLICATION))
                || !matches(e, OID, p.findData(PayloadTypes.OBJECT_ID))) {
            return new Response(req, label == null ? StatusIds.MISSING_PARAMETER : StatusIds.OBJECT_NOT_FOUND);
        }
        if (!passOk(e, p)) {
            return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
        }
        return ok(req, new Payload(new PayloadPart(PayloadTypes.OBJECT_DATA, e.data == null ? new byte[0] : e.data)));
    }

    private static boolean matches(KeyStoreModel.Entry e, String key, byte[] wanted) {
        return wanted == null || MessageDigest.isEqual(wanted, e.fields.get(key));
    }

    private Response statistics(Request req) {
        int[] counts = new int[8];
        long used = 0;
        int objects = 0;
        for (byte[] l : keys.labels()) {
            for (KeyStoreModel.Entry e : keys.get(l)) {
                if (e.objectType >= 0 && e.objectType < counts.length) {
                    counts[e.objectType]++;
                }
                objects++;
                used += e.label.length + (e.data == null ? 0 : e.data.length);
                byte[] enc = e.key == null ? null : e.key.getEncoded();
                used += enc == null ? 0 : enc.length;
            }
        }
        Payload r = new Payload();
        String u = user.get();
        if (u != null) {
            r.add(new PayloadPart(PayloadTypes.USER_ID, StringEncoding.encode(u)));
        }
        for (int t : new int[] {KeyTypes.PRIVATE_KEY, KeyTypes.PUBLIC_KEY, KeyTypes.SECRET_KEY, KeyTypes.CERTIFICATE,
                KeyTypes.DATA_OBJECT}) {
            r.add(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, counts[t]));
        }
        r.add(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, 0)); // invalidated keys: none here
        r.add(new PayloadPart(PayloadTypes.SIZE_BYTES, int64(used)));
        r.add(new PayloadPart(PayloadTypes.SIZE_BYTES, int64(MAX_BYTES)));
        r.add(new PayloadPart(PayloadTypes.OBJECT_COUNT, int64(Math.max(0, MAX_OBJECTS - objects))));
        return ok(req, r);
    }

    private static byte[] int64(long v) {
        ByteBuffer b = ByteBuffer.allocate(8);
        SerializationBase.setByteOrder0(b);
        return b.putLong(v).array();
    }

    private static Response ok(Request req, Payload r) {
        return new Response(req, StatusIds.OK, r);
    }
}
