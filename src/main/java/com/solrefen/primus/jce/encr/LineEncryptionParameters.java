package com.solrefen.primus.jce.encr;

import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * Session key and the two IVs of line encryption: down is client to HSM, up is HSM to client.
 * <p>
 * The arrays are copied in and out, so neither the caller's arrays nor the getters' results
 * reach the held copies. destroy zeroes and drops them; the getters then return null.
 */
public class LineEncryptionParameters implements Destroyable {

    private byte[] key;
    private byte[] ivDown;
    private byte[] ivUp;
    private volatile boolean destroyed = false;

    public LineEncryptionParameters(byte[] key, byte[] ivDown, byte[] ivUp) {
        this.key = safeclone(key);
        this.ivDown = safeclone(ivDown);
        this.ivUp = safeclone(ivUp);
    }

    public synchronized byte[] getKey() {
        return safeclone(key);
    }

    public synchronized byte[] getIvDown() {
        return safeclone(ivDown);
    }

    public synchronized byte[] getIvUp() {
        return safeclone(ivUp);
    }

    /**
     * Repeated calls are harmless.
     */
    @Override
    public synchronized void destroy() {
        clear(key);
        clear(ivDown);
        clear(ivUp);
        key = null;
        ivDown = null;
        ivUp = null;
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    private static void clear(byte[] a) {
        if (a != null)
            Arrays.fill(a, (byte) 0);
    }

    private static byte[] safeclone(byte[] in) {
        return in == null ? in : in.clone();
    }
}
