/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.KeyTypes;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Keystore entry commands: certificates stored under a key's name, and renaming. */
final class KeyEntryCommands implements Commands {

    private static final int[] KEY_TYPES = {KeyTypes.PRIVATE_KEY, KeyTypes.PUBLIC_KEY, KeyTypes.SECRET_KEY, KeyTypes.KEY_PAIR};

    private final KeyStoreModel keys;

    KeyEntryCommands(KeyStoreModel keys) {
        this.keys = keys;
    }

    @Override
    public Response handle(Request req, Payload p) {
        int c = req.getCommandId();
        if (c == JceCommands.KEY_STORE_ADD_CERTIFICATE) {
            byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
            byte[] cert = p.findData(PayloadTypes.CERTIFICATEDATA_BYTES);
            if (label == null || cert == null) {
                return new Response(req, StatusIds.MISSING_PARAMETER);
            }
            synchronized (keys) {
                if (keys.find(label, KeyTypes.CERTIFICATE) != null) {
                    return new Response(req, StatusIds.DUPLICATE_ENTRY);
                }
                List<KeyStoreModel.Entry> es = keys.get(label);
                KeyStoreModel.Entry e = new KeyStoreModel.Entry(label, KeyTypes.CERTIFICATE,
                        es.isEmpty() ? 0 : es.get(0).algorithm, null, null, null);
                e.data = cert.clone();
                keys.append(e);
            }
            return new Response(req, StatusIds.OK, new Payload());
        } else if (c == JceCommands.KEY_STORE_EXPORT_CERTIFICATE) {
            byte[] label = p.findData(PayloadTypes.LABEL_UTF8STRING);
            KeyStoreModel.Entry e = label == null ? null : keys.find(label, KeyTypes.CERTIFICATE);
            if (e == null) {
                return new Response(req, StatusIds.OBJECT_NOT_FOUND);
            }
            return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.CERTIFICATEDATA_BYTES, e.data)));
        } else if (c == JceCommands.KEY_STORE_RENAME) {
            return rename(req, p);
        }
        return null;
    }

    /**
     * [OBJECTTYPE?] LABEL from, KEYPASS? from, LABEL to, KEYPASS? to. Without a type all key
     * objects of the name move; the new password applies to the private or secret part.
     */
    private Response rename(Request req, Payload p) {
        PayloadPart typePart = p.find(PayloadTypes.OBJECTTYPE_INT32);
        byte[] from = null;
        byte[] fromPass = null;
        byte[] to = null;
        byte[] toPass = null;
        for (PayloadPart pp : p.getParts()) {
            if (pp.getType() == PayloadTypes.LABEL_UTF8STRING) {
                if (from == null) {
                    from = pp.getData();
                } else {
                    to = pp.getData();
                }
            } else if (pp.getType() == PayloadTypes.KEYPASS_BYTES) {
                if (to == null) {
                    fromPass = pp.getData();
                } else {
                    toPass = pp.getData();
                }
            }
        }
        if (from == null || to == null) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        int[] types = typePart == null ? KEY_TYPES : new int[] {typePart.getInt()};
        synchronized (keys) {
            List<KeyStoreModel.Entry> moving = new ArrayList<>();
            for (KeyStoreModel.Entry e : keys.get(from)) {
                for (int t : types) {
                    if (e.objectType == t) {
                        moving.add(e);
                    }
                }
            }
            for (KeyStoreModel.Entry e : moving) {
                if (e.keyPass != null && (fromPass == null || !MessageDigest.isEqual(e.keyPass, fromPass))) {
                    return new Response(req, StatusIds.KEY_PASSWORD_MISMATCH);
                }
            }
            for (KeyStoreModel.Entry e : keys.get(to)) {
                for (KeyStoreModel.Entry m : moving) {
                    if (e.objectType == m.objectType) {
                        return new Response(req, StatusIds.DUPLICATE_ENTRY);
                    }
                }
            }
            keys.remove(from, types);
            for (KeyStoreModel.Entry e : moving) {
                boolean secret = e.objectType == KeyTypes.PRIVATE_KEY || e.objectType == KeyTypes.SECRET_KEY;
                KeyStoreModel.Entry n = new KeyStoreModel.Entry(to, e.objectType, e.algorithm, e.key,
                        secret ? toPass : null, e.curve);
                n.data = e.data;
                n.access = e.access;
                n.capability = e.capability;
                n.fields.putAll(e.fields);
                n.chainCode = e.chainCode;
                keys.append(n);
            }
            return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.KEYCOUNT_INT32, moving.size())));
        }
    }
}
