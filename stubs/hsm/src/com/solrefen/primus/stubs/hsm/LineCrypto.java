/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.SerializationBase;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Server side of the line encryption: AES-256-GCM frames, each a 4-byte
 * little-endian length followed by ciphertext and 16-byte tag, with one little-endian IV counter
 * per direction. The client's own channel class is package-private, hence this small codec.
 */
final class LineCrypto {

    private static final int TAG_BITS = 128;
    private static final int MAX_FRAME = 16 * 1024 * 1024;
    // Read with the same names as the client, so an in-process stand-in follows the same switches.
    private static final boolean lengthAsAad = PrimusJceConfiguration.getBooleanProperty("haveLengthAsAad", false);
    private static final boolean padAad = PrimusJceConfiguration.getBooleanProperty("padAadtoBlocksize", false);

    private final SecretKeySpec key;
    private final byte[] ivOut;
    private final byte[] ivIn;

    LineCrypto(byte[] key, byte[] ivServerToClient, byte[] ivClientToServer) {
        this.key = new SecretKeySpec(key, "AES");
        this.ivOut = ivServerToClient.clone();
        this.ivIn = ivClientToServer.clone();
    }

    /** Encrypts one message into one frame. */
    synchronized byte[] seal(byte[] plain) throws IOException {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ivOut));
            nextIv(ivOut);
            if (lengthAsAad) {
                c.updateAAD(aad(plain.length));
            }
            byte[] enc = c.doFinal(plain);
            ByteBuffer bb = ByteBuffer.allocate(4 + enc.length).order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(enc.length).put(enc);
            return bb.array();
        } catch (GeneralSecurityException e) {
            throw new IOException("line encryption failed: " + e, e);
        }
    }

    /** A stream of the plaintext carried by the frames read from raw. */
    InputStream open(InputStream raw) {
        return new InputStream() {
            private byte[] buf = new byte[0];
            private int pos = 0;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (pos >= buf.length) {
                    byte[] frame = readFrame(raw);
                    if (frame == null) {
                        return -1;
                    }
                    buf = frame;
                    pos = 0;
                }
                int n = Math.min(len, buf.length - pos);
                System.arraycopy(buf, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    private byte[] readFrame(InputStream raw) throws IOException {
        byte[] lb = new byte[4];
        if (!HsmStandIn.readFully(raw, lb, true)) {
            return null;
        }
        int length = ByteBuffer.wrap(lb).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < TAG_BITS / 8 || length > MAX_FRAME) {
            throw new IOException("bad line encryption frame length " + length);
        }
        byte[] enc = new byte[length];
        if (!HsmStandIn.readFully(raw, enc, false)) {
            throw new EOFException();
        }
        try {
            synchronized (this) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ivIn));
                nextIv(ivIn);
                if (lengthAsAad) {
                    c.updateAAD(aad(length - TAG_BITS / 8));
                }
                return c.doFinal(enc);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("line decryption failed: " + e, e);
        }
    }

    private static byte[] aad(int n) {
        byte[] a = SerializationBase.marshall(n);
        return padAad ? Arrays.copyOf(a, (a.length + 15) / 16 * 16) : a;
    }

    /** Little-endian counter over the whole array; a full wrap-around counts once more, as on the client. */
    static void nextIv(byte[] iv) {
        while (iv.length > 0) {
            for (int i = 0; i < iv.length; i++) {
                if (++iv[i] != 0) {
                    return;
                }
            }
        }
    }
}
