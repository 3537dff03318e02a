package com.solrefen.primus.jce.encr;

import java.nio.ByteBuffer;

/**
 * Sees the plaintext traffic of a line encryption module while it is not yet encrypting.
 */
public interface LineEncryptionCallback {

    /**
     * Called after a plaintext read or write with the buffer as that call left it.
     *
     * @param buffer the buffer just written from or read into
     * @return true to switch that direction to the configured cipher from the next call on
     */
    boolean call(ByteBuffer buffer);

}
