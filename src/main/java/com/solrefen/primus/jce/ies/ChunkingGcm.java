package com.solrefen.primus.jce.ies;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Utility class for chunking encryption or decryption in a simple format.
 * Use AES/GCM and concatenate individually encrypted chunks of configurable length.
 * This allows for effective authenticated encryption or decryption of large streams
 * on a constrained Java heap
 */
public class ChunkingGcm {

    /**
     * IV modes
     */
    public enum IvMode {
        unspecified, // no explicit mode
        counter,     // IV from the chunk offset
        random,      // chunk offset xor random base IV
        allrandom,   // 96 random bits (= IV)
        deterministic,
        implicit;    // IV chosen by the JCE provider
    }

    private IvMode ivMode = defaultIvMode;
    public IvMode ivMode() {
        init();
        return ivMode;
    }
    private SecureRandom secureRandom = null;
    public final SecureRandom secureRandom() {
        init();
        return secureRandom;
    }
    private boolean initialized = false;
    public synchronized void init() {
        if (initialized) return;
        init(defaultChunkSize);
    }
    public void init(int chunkSize) {
        init(chunkSize, defaultIvMode);
    }
    public void init(IvMode ivMode) {
        init(defaultChunkSize, ivMode);
    }
    public void init(SecureRandom secureRandom) {
        init(defaultChunkSize, secureRandom);
    }
    public void init(int chunkSize, IvMode ivMode) {
        init(chunkSize, ivMode, (SecureRandom) null);
    }
    public void init(int chunkSize, SecureRandom secureRandom) {
        // A null random selects random mode with a fresh generator.
        IvMode ivMode = IvMode.random;
        init(chunkSize, ivMode, secureRandom);
    }
    public void init(IvMode ivMode, SecureRandom secureRandom) {
        init(defaultChunkSize, ivMode, secureRandom);
    }
    public void init(int chunkSize, IvMode ivMode, SecureRandom secureRandom) {
        // Every accessor and every encrypt or decrypt call initializes with defaults. Any explicit
        // configuration must therefore come before the first such call.
        if (initialized) throw new IllegalStateException("already initialized");
        if (chunkSize < 0) throw new IllegalArgumentException("negative chunk size");
        if (chunkSize == 0) throw new IllegalArgumentException("zero chunk size");
        this.chunkSize = chunkSize;
        this.ivMode = ivMode;
        // A SecureRandom is created only for the modes that draw random bytes, unless one was
        // supplied.
        this.secureRandom = (secureRandom != null)? secureRandom : ((ivMode != IvMode.random) && (ivMode != IvMode.allrandom))? null : new SecureRandom();
        initialized = true;
    }

    /**
    * The default chunk size.
    * 1 MiB
    */
    public static final int megaByte = 1024*1024, defaultChunkSize = megaByte;
    private int chunkSize = defaultChunkSize;
    public int chunkSize() {
        init();
        return chunkSize;
    }

    /**
    * Default spare bytes
    * for optimized buffer space for cryptography, for example AES has 16 bytes block size
    */
    public static final int defaultSpareSize = 64;
    public final int spareSize = defaultSpareSize;

    /**
    * Default IV mode
    * How should IV's for each chunk be constructed
    */
    public static final IvMode defaultIvMode = IvMode.random;

    /**
    * Encrypt a stream using AES GCM in multiple connected blocks. This can be used to
    * process large streams with constrained heap space.
    * This is decryptable by the according decrypt method below.
    *
    * @param input The input where to read.
    * @param output The output where to write the crypted contents.
    * @param key AES key used for encryption.
    * @throws GeneralSecurityException
    * @throws IOException
    */
    public void encrypt(InputStream input, OutputStream output, SecretKey key)
    throws GeneralSecurityException, IOException {
        init();
        if (input == null) throw new IllegalArgumentException("no input");
        if (output == null) throw new IllegalArgumentException("no output");
        if (key == null) throw new IllegalArgumentException("no key");
        int chunkSize = chunkSize();
        encrypt(input, output, chunkSize, key);
    }

    protected void encrypt(InputStream input, OutputStream output, int chunkSize, SecretKey key)
    throws GeneralSecurityException, IOException {
        init();
        byte[] ivBase = new byte[16];
        IvMode ivMode = ivMode();
        if (ivMode == IvMode.random) {
            SecureRandom random = secureRandom();
            if (random == null) throw new IllegalArgumentException("no random");
            // A fresh base is drawn once per stream and shared by all its chunks. Chunk offsets
            // keep the IVs within the stream distinct.
            random.nextBytes(ivBase);
        }
        encrypt(input, output, chunkSize, key, ivBase);
    }

    protected void encrypt(InputStream input, OutputStream output, int chunkSize, SecretKey key, byte[] ivBase)
    throws GeneralSecurityException, IOException {
        init();
        assert input != null;
        assert output != null;
        assert chunkSize > 0;
        assert key != null;
        InputStream allInput = new ReadAllInputStream(input); // fills whole chunks
        byte[] bytes = new byte[spareSize + chunkSize];
        // GCM output goes to index 32, after the chunk header. It takes 16 metadata bytes plus the
        // payload plus a 16-byte tag, so it needs chunkSize + 64 bytes, within the chunkSize + 128
        // allocated.
        byte[] helper = new byte[spareSize + chunkSize + spareSize];
        long n = 0;
        while (true) {
            int i = allInput.read(bytes, spareSize, bytes.length - spareSize); // constrained by chunk size
            // ReadAllInputStream returns -1 only when it wraps null. That case is treated as empty
            // input, which still produces the terminating chunk.
            if (i < 0) i = 0;
            Object[] o = encrypt(bytes, spareSize, i, n, key, ivBase, helper);
            assert o != null;
            assert o.length == 3;
            assert o[0] instanceof byte[];
            byte[] v = (byte[])o[0];
            assert o[1] instanceof Integer;
            int oo = ((Integer)o[1]).intValue();
            assert oo >= 0 && oo <= v.length;
            assert o[2] instanceof Integer;
            int l = ((Integer)o[2]).intValue();
            assert l >= 0 && Math.addExact(oo, l) <= v.length;
            output.write(v, oo, l);
            // The loop always emits one more chunk after the data runs out, with an empty payload.
            // That chunk marks the end of the stream, and decrypt refuses input that lacks it. If
            // the input ends exactly on a chunk boundary, that is still a separate 32-byte-header
            // chunk.
            if (i == 0) break;
            // n counts plaintext bytes. Decrypt accumulates the same sum, so each chunk's stored
            // offset must equal the running total.
            n += i;
        }
    }

    static final int metaSize = 16;
    protected Object[] encrypt(byte[] input, int offs, int length, long offset, SecretKey key, byte[] ivBase, byte[] output)
    throws GeneralSecurityException {
        init();
        assert input != null;
        assert offs >= 0;
        assert length >= 0 && Math.addExact(offs, length) <= input.length;
        assert offset >= 0;
        assert key != null;
        // copy meta data before actual data
        byte[] bytes; int o;
        // Encrypted data is the 16-byte metadata followed by the payload, so 16 free bytes are
        // needed before offs. The stream encrypt passes offs = spareSize (64), so it writes the
        // metadata in place at 48 and never copies.
        if (offs < metaSize) {
            // construct a new array with enough space before actual data
            bytes = new byte[metaSize + length];
            System.arraycopy(input, offs, bytes, metaSize, length);
            o = 0;
        } else {
            // working in-place
            bytes = input; o = offs - metaSize;
        }
        // put metadata to unused space
        ByteBuffer.wrap(bytes, o + 0, 8).order(ByteOrder.BIG_ENDIAN).putLong(offset);
        ByteBuffer.wrap(bytes, o + 8, 8).order(ByteOrder.BIG_ENDIAN).putLong(length);
        // construct GCM IV
        byte[] iv = new byte[12];
        // The IV is the big-endian chunk offset in bytes 0 to 7, xored with the first 12 bytes of
        // ivBase. Only random mode fills ivBase. allrandom and deterministic overwrite the result
        // below, and implicit ignores it.
        ByteBuffer.wrap(iv, 0, 8).order(ByteOrder.BIG_ENDIAN).putLong(offset); // the first 8 bytes of IV are packed offset
        xorin(iv, ivBase); // xor with the base IV
        IvMode ivMode = ivMode();
        if (ivMode == IvMode.allrandom) {
            SecureRandom random = secureRandom();
            if (random == null) throw new IllegalArgumentException("no random");
            random.nextBytes(iv);
        } else if (ivMode == IvMode.deterministic) {
            // The IV is the first 12 bytes of a SHA-256 over the prefix, the metadata and the
            // payload. It depends on the chunk offset and content.
            byte[] digestBytes = digest(bytes, o, metaSize + length);
            System.arraycopy(digestBytes, 0, iv, 0, Math.min(iv.length, digestBytes.length));

        }
        // construct IV parameter
        GCMParameterSpec gcmp = new GCMParameterSpec(128, iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        if (ivMode == IvMode.implicit) {
            gcm.init(Cipher.ENCRYPT_MODE, key);
        } else {
            gcm.init(Cipher.ENCRYPT_MODE, key, gcmp);
        }
        // do encryption with authentication
        int l;
        byte[] v;
        if (output == null) {
            // Without a caller buffer, a new array is built with 32 leading bytes free so the
            // header and ciphertext are returned contiguously.
            byte[] u = gcm.doFinal(bytes, o, metaSize + length);
            // leave room for the 32 byte chunk header (two lengths and the IV)
            v = new byte[32 + u.length];
            l = u.length;
            System.arraycopy(u, 0, v, 32, l);
        } else {
            l = gcm.doFinal(bytes, o, metaSize + length, output, 32);
            v = output;
        }
        // put length information to the chunk header
        byte[] iv2;
        if (ivMode == IvMode.implicit) {
            // The provider chose the IV, so it is read back to be stored in the chunk header.
            // Decrypt has no other way to learn it.
            iv2 = gcm.getParameters().getParameterSpec(GCMParameterSpec.class).getIV();
        } else {
            iv2 = iv;
        }
        // Header layout: ciphertext length (8 bytes), plaintext length (8 bytes), then a 16-byte
        // IV slot of which 12 bytes are written.
        ByteBuffer.wrap(v, 0, 8).order(ByteOrder.BIG_ENDIAN).putLong(l);
        ByteBuffer.wrap(v, 8, 8).order(ByteOrder.BIG_ENDIAN).putLong(length);
        ByteBuffer.wrap(v, 16, 16).put(iv2);
        return new Object[]{ v, 0, 32 + l };
    }

    /**
     * Decrypt a stream produced by the according encrypt method.
     * @param input The input where to read the crypted contents.
     * @param output The output where to write the plain contents.
     * @param key AES key used for decryption.
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void decrypt(InputStream input, OutputStream output, SecretKey key)
    throws GeneralSecurityException, IOException {
        init();
        if (input == null) throw new IllegalArgumentException("no input");
        if (output == null) throw new IllegalArgumentException("no output");
        if (key == null) throw new IllegalArgumentException("no key");
        int chunkSize = chunkSize();
        decrypt(input, output, chunkSize, key);
    }

    protected void decrypt(InputStream input, OutputStream output, int chunkSize, SecretKey key)
    throws GeneralSecurityException, IOException {
        init();
        assert input != null;
        assert output != null;
        assert chunkSize > 0;
        assert key != null;
        InputStream allInput = new ReadAllInputStream(input); // fills whole chunks
        byte[] u = null; // array for upper chunk data
        byte[] helper = null; // array for data with post padding area
        byte[] iv = new byte[16];
        long n = 0;
        while (true) {
            byte[] header = new byte[16 + 16]; // long, long, IV
            int i = allInput.read(header);
            // ReadAllInputStream reports end of stream as 0 rather than -1 when bytes were
            // requested, so both mean that no terminating chunk was seen.
            if (i <= 0) {
                throw new BadPaddingException("no terminating chunk");
            }
            if (i != header.length) {
                throw new BadPaddingException("cut chunk header");
            }
            long upperLength = ByteBuffer.wrap(header, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong();
            long innerLength = ByteBuffer.wrap(header, 8, 8).order(ByteOrder.BIG_ENDIAN).getLong();
            // This bounds the allocation below before anything is authenticated. A chunk from
            // encrypt is 32 header bytes plus chunkSize + 32 ciphertext bytes, so 1 MiB gives
            // 1048608 here. The decrypting chunk size must therefore be at least 524304 for 1 MiB
            // chunks.
            if ((upperLength < 0) || (upperLength > 2L * chunkSize)) {
                throw new BadPaddingException("chunk length out of range");
            }
            if ((innerLength < 0) || (innerLength > 2L * upperLength)) {
                throw new BadPaddingException("inner chunk length out of range");
            }
            int iul = (int)upperLength;
            if ((u == null) || (u.length < iul)) {
                u = new byte[iul];
                // GCM decrypt output is at most iul - 16 bytes, so iul + 64 always fits.
                helper = new byte[iul + 4*16];
            }
            i = allInput.read(u, 0, iul);
            if (i < iul) {
                throw new BadPaddingException("cut chunk");
            }
            ByteBuffer.wrap(header, 16, 16).get(iv);
            // Passes i, not u.length. u is reused across chunks and may be longer than this chunk.
            Object[] o = decrypt(u, i, (int)innerLength, n, key, iv, helper);
            assert o != null;
            assert o.length == 3;
            assert o[0] instanceof byte[];
            byte[] v = (byte[])o[0];
            assert o[1] instanceof Integer;
            int oo = ((Integer)o[1]).intValue();
            assert oo >= 0 && oo <= v.length;
            assert o[2] instanceof Integer;
            int l = ((Integer)o[2]).intValue();
            assert l >= 0 && Math.addExact(oo, l) <= v.length;
            i = l;
            // An empty chunk is the terminator written by encrypt. Any byte after it is rejected,
            // so data appended after the end is detected.
            if (i == 0) {
                if (allInput.read() != -1) {
                    throw new BadPaddingException("excess bytes after last chunk");
                }
                break;
            }
            output.write(v, oo, l);
            n += i;
        }
    }

    protected Object[] decrypt(byte[] input, int length, int ilength, long offset, SecretKey key, byte[] iv, byte[] output)
    throws GeneralSecurityException {
        init();
        assert input != null;
        assert length >= 0 && length <= input.length;
        assert offset >= 0;
        assert key != null;

        byte[] iv0 = new byte[12];
        // Only the first 12 bytes of the IV slot are used, matching the 12-byte IV encrypt writes.
        // The IV comes from the header, so decrypt works for every IvMode.
        System.arraycopy(iv, 0, iv0, 0, Math.min(iv0.length, iv.length));

        GCMParameterSpec gcmp = new GCMParameterSpec(128, iv0);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, key, gcmp);
        int l;
        byte[] bytes;
        if (output == null) {
            bytes = gcm.doFinal(input, 0, length);
            l = bytes.length;
        } else {
            l = gcm.doFinal(input, 0, length, output, 0);
            bytes = output;
        }

        if (l < metaSize) {
            throw new BadPaddingException("cut header after decryption");
        }
        long chunkOffset = ByteBuffer.wrap(bytes, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        long chunkLength = ByteBuffer.wrap(bytes, 8, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        int innerLen = l - metaSize;
        // The offset and length were encrypted and authenticated inside the chunk. Checking them
        // against the running position detects reordered, repeated or dropped chunks, which
        // per-chunk GCM alone would accept.
        if (chunkOffset != offset) throw new BadPaddingException("unexpected chunk offset");
        if (chunkLength != innerLen) throw new BadPaddingException("unexpected chunk length");
        if (innerLen != ilength) throw new BadPaddingException("unexpected inner length");
        // The plaintext starts after the 16 metadata bytes.
        return new Object[]{ bytes, metaSize, innerLen };
    }

    // some utilities

    /**
    * XOR in place.
    * @param dst
    * @param src
    */
    protected void xorin(byte[] dst, byte[] src) {
        if ((dst == null) || (src == null)) {
            return;
        }
        // Only the overlapping prefix is xored. A 16-byte base xored into a 12-byte IV uses its
        // first 12 bytes.
        int n = Math.min(dst.length, src.length);
        for (int i=0; i<n; i++) {
            dst[i] ^= src[i];
        }
    }

    // prefix for the deterministic IV digest
    private static final byte[] magic = new byte[] {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };

    protected byte[] digest(byte[] input, int offset, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(magic);
            md.update(input, offset, len);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        SecureRandom random = secureRandom;
        // Reads the fields directly without init, so before initialization it shows the defaults.
        return getClass().getSimpleName() + " with chunk size " + chunkSize + ", IV mode " + ivMode + ", random " + ((random == null)? null : random.getClass().getName());
    }

    /**
    * Reads until the requested length is filled or the underlying stream ends.
    */
    public static class ReadAllInputStream extends InputStream {

        private final InputStream is;

        public ReadAllInputStream(InputStream inputStream) {
            is = inputStream;
        }

        public int read() throws IOException {
            if (is == null) return -1;
            return is.read();
        }

        public int read(byte[] b) throws IOException {
            if (is == null) return -1;
            return read(b, 0, (b == null)? 0 : b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return readAll(b, off, len);
        }

        /**
         * Repeats reads until len bytes are filled or the stream ends. A result shorter than len
         * therefore means end of stream. The result is 0, not -1, when nothing was left.
         */
        protected int readAll(byte[] b, int off, int len) throws IOException {
            if (is == null) return -1;
            if (len < 0) return -1;
            int off2 = off; int len2 = len;
            int n = 0;
            while (len2 > 0) {
                int i = is.read(b, off2, len2);
                if (i <= 0) break;
                off2 += i; len2 -= i; n += i;
            }
            return n;
        }

        public long skip(long n) throws IOException {
            if (is == null) return n;
            return is.skip(n);
        }

        public int available() throws IOException {
            if (is == null) return 0;
            return is.available();
        }

        public void close() throws IOException {
            if (is != null) is.close();
        }

        public void mark(int readlimit) {
            if (is != null) is.mark(readlimit);
        }

        public void reset() throws IOException {
            if (is != null) is.reset();
        }

        public boolean markSupported() {
            if (is == null) return true; // restartable zero stream
            return is.markSupported();
        }
    }
}
