/*
 * Re-encrypts data from one cipher or IES instance to another without returning the intermediate
 * plaintext to the caller. The stream form reads 4096-byte chunks, decrypts each with the source
 * cipher, encrypts the result with the destination cipher and writes it. Each intermediate array
 * is cleared through Credentials.clear in finally blocks, and both ciphers are finalised the same
 * way at end of stream. The byte-array form runs the stream form over in-memory streams and clears
 * its output buffer once the result is copied. The caller must initialise both ciphers beforehand.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.security.auth.Destroyable;

public class PrimusTranscrypt {

    private static final int BUFFERSIZE = 4096;

    public static void transcrypt(
            InputStream sourceStream,
            Cipher sourceCipher,
            Cipher destinationCipher,
            OutputStream destinationStream)
            throws BadPaddingException, IllegalBlockSizeException, IOException {

        if (sourceStream == null) {
            throw new IllegalArgumentException("no source stream");
        }

        if (destinationStream == null) {
            throw new IllegalArgumentException("no destination stream");
        }

        if (sourceCipher == null) {
            throw new IllegalArgumentException("no source cipher");
        }

        if (destinationCipher == null) {
            throw new IllegalArgumentException("no destination cipher");
        }

        byte[] buffer = new byte[BUFFERSIZE];
        byte[] dec;
        byte[] enc;
        int count;
        // read returns -1 at end of stream; each chunk passes through both ciphers and is written
        // before the next read.
        while ((count = sourceStream.read(buffer)) > 0) {
            try {
                // Cipher.update may return null while it buffers a partial block; shieldNull turns
                // that into an empty array so the clear and write steps still run.
                dec = shieldNull(sourceCipher.update(buffer, 0, count));
            } finally {
                clear(buffer);
            }
            try {
                enc = shieldNull(destinationCipher.update(dec));
            } finally {
                clear(dec);
            }
            try {
                destinationStream.write(enc);
            } finally {
                clear(enc);
            }
        }
        // doFinal flushes input the source cipher still buffers and may throw BadPaddingException;
        // its output goes through the destination doFinal in one step.
        dec = shieldNull(sourceCipher.doFinal());
        try {
            enc = shieldNull(destinationCipher.doFinal(dec));
        } finally {
            clear(dec);
        }
        try {
            destinationStream.write(enc);
        } finally {
            clear(enc);
        }
    }

    private static byte[] shieldNull(byte[] bytes) {
        return bytes == null ? new byte[0] : bytes;
    }

    public static byte[] transcrypt(
            byte[] source,
            Cipher sourceCipher,
            Cipher destinationCipher)
            throws BadPaddingException, IllegalBlockSizeException, IOException {

        if (source == null) {
            throw new IllegalArgumentException("no source");
        }

        InputStream sourceStream = new ByteArrayInputStream(source);
        // Presized to the source length plus 256 bytes so typical output fits without the stream
        // enlarging its buffer.
        DestroyableByteArrayOutputStream destinationStream = new DestroyableByteArrayOutputStream(source.length + 256);
        try {
            transcrypt(sourceStream, sourceCipher, destinationCipher, destinationStream);
            // toByteArray returns a copy, so the destroy in finally clears the stream's buffer
            // without touching the returned result.
            return destinationStream.toByteArray();
        } finally {
            destinationStream.destroy();
        }
    }

    // destroyable version of ByteArrayOutputStream:
    private static class DestroyableByteArrayOutputStream extends ByteArrayOutputStream implements Destroyable {

        private volatile boolean destroyed = false;

        public DestroyableByteArrayOutputStream(int size) {
            super(size);
        }

        @Override
        public void destroy() {
            // Clears the whole backing array, including capacity beyond count, before marking the
            // stream destroyed.
            clear(buf);
            destroyed = true;
        }

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }
    }

    private static void clear(byte[] bytes) {
        Credentials.clear(bytes);
    }

    public static void transcrypt(
            InputStream sourceStream,
            PrimusIes sourceIes,
            PrimusIes destinationIes,
            OutputStream destinationStream) throws IOException {

        if (sourceStream == null) {
            throw new IllegalArgumentException("no source stream");
        }

        if (destinationStream == null) {
            throw new IllegalArgumentException("no destination stream");
        }

        if (sourceIes == null) {
            throw new IllegalArgumentException("no source IES");
        }

        if (destinationIes == null) {
            throw new IllegalArgumentException("no destination IES");
        }

        // The destination IES reads directly from the source IES decrypt stream, so decrypted data
        // flows straight from one into the other.
        destinationIes.encryptStream(sourceIes.getAsyncDecryptStream(sourceStream), destinationStream);
    }
}
