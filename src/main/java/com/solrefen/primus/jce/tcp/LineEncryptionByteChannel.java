/*
 * Wraps a byte channel so that, once keys are in place, each write goes out as one AES-GCM frame
 * and each read takes in and decrypts one such frame; until then bytes pass through unchanged. A
 * frame is a 4-byte length followed by the ciphertext and its 16-byte tag. configure builds a key
 * and two ciphers into pending fields, and start, or a write or read callback returning true,
 * moves them into the active downCipher (writes) and upCipher (reads). Each direction advances its
 * own IV copy once per frame, so both peers must handle frames in the same order and with the same
 * flags. Shared state is guarded by the object's monitor, a separate lock serialises encrypted
 * writes, and close drops all key material.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encr.LineEncryptionCallback;
import com.solrefen.primus.jce.encr.LineEncryptionConfigurable;
import com.solrefen.primus.jce.encr.LineEncryptionException;
import com.solrefen.primus.jce.encr.LineEncryptionParameters;
import com.solrefen.primus.jce.encr.LineEncryptionSetupException;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.noise.Noise;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.Transport;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class LineEncryptionByteChannel extends TimingByteChannelFilter implements LineEncryptionConfigurable {

    /**
     * Per-class counters for sent and received frames, their byte totals, and how often a frame
     * needed more than one channel call.
     */
    static final Statistics stats = Statistics.get(LineEncryptionByteChannel.class);

    /**
     * Name of a JCE provider for the ciphers; when the property is unset, getCipher falls back to
     * SunObjects.
     */
    private static final String lineEncryptionProvider = PrimusJceConfiguration.getStringProperty("lineEncryptionProvider", null);

    /**
     * When set, the plaintext length is fed to GCM as additional authenticated data on both sides,
     * so both peers must use the same setting or every tag check fails.
     */
    private static final boolean haveLengthAsAad = PrimusJceConfiguration.getBooleanProperty("haveLengthAsAad", false);
    /**
     * Only matters with haveLengthAsAad: pads the marshalled length with zeros to a multiple of 16
     * bytes before it becomes AAD.
     */
    private static final boolean padAadtoBlocksize = PrimusJceConfiguration.getBooleanProperty("padAadtoBlocksize", false);

    /**
     * addOutNoise appends noise to outgoing plaintext before encryption; mimicInNoise appends
     * noise to decrypted incoming data; handleInNoise lets readEncrypted drop a stored remainder
     * that Noise reports as all noise.
     */
    private static final boolean addOutNoise = PrimusJceConfiguration.getBooleanProperty("LineEncryption.addOutNoise", false);
    private static final boolean mimicInNoise = PrimusJceConfiguration.getBooleanProperty("LineEncryption.mimicInNoise", false);
    private static final boolean handleInNoise = PrimusJceConfiguration.getBooleanProperty("LineEncryption.handleInNoise", false);

    /**
     * Last parameters given to configure; read by prestart and destroyed by resetData on close.
     */
    private LineEncryptionParameters parameters = null;

    /**
     * True between start and stop; configure refuses to run while it is set, and start and stop
     * use getAndSet so each acts once per transition.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * A null active cipher means that direction is plaintext. The pre ciphers are built by
     * prestart and wait there until start or a callback installs them.
     */
    private Cipher downCipher = null;
    private Cipher upCipher = null;
    private Cipher predownCipher = null;
    private Cipher preupCipher = null;
    /**
     * Key and IVs shared by both directions; the IVs are private copies that nextIv advances in
     * place after each frame init.
     */
    private Key aesKey = null;
    private byte[] downIv = null;
    private byte[] upIv = null;

    /**
     * Bits; tagLength / 8 gives the 16 bytes each frame adds on top of its plaintext.
     */
    private final int tagLength = 128; // GCM tag length

    /**
     * doomed is set when cipher setup fails and closed is set by close; checkDoomed turns either
     * into an exception at the start of every read and write.
     */
    private volatile boolean doomed = false;
    private volatile boolean closed = false;

    /**
     * Decrypted bytes of the current frame that did not fit into the caller's buffer, with the
     * offset of the first undelivered byte; the next read is served from here before any new frame
     * is read.
     */
    private byte[] readDecryptedBuffer = null;
    private int readDecryptedBufferOffset = 0;

    /**
     * Consulted after each successful plaintext write or read; a true return switches that
     * direction to its prepared cipher.
     */
    private LineEncryptionCallback writecallback = null;
    private LineEncryptionCallback readcallback = null;

    /**
     * Passed to SpiHelper.SANE_CHUNK_SIZE to size the noise padding.
     */
    private final Transport transport;

    /**
     * Separate from the object monitor, so a long encrypt and send does not block readers or the
     * configuration methods.
     */
    private final Object writeLock = new Object();

    public LineEncryptionByteChannel(ByteChannel chan, Transport transport) {
        super(chan);
        this.transport = transport;
    }

    /**
     * Passes a null transport, which is handed to SpiHelper.SANE_CHUNK_SIZE when noise is enabled.
     */
    @Deprecated
    public LineEncryptionByteChannel(ByteChannel chan) {
        this(chan, (Transport) null);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        checkDoomed();
        Cipher downCipher;
        synchronized (this) {
            downCipher = this.downCipher;
        }
        int i;
        if (downCipher == null) {
            // plaintext
            i = super.write(src);
            if (i <= 0) {
                Loggers.COMM_LOG.log("line encryption: write plain returned", i);
            }
        } else {
            // encrypted
            try {
                i = writeEncrypted(src, downCipher);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                throw new IOException(e);
            }
        }
        // Only a write that moved bytes lets the callback inspect them.
        if (i > 0) {
            final LineEncryptionCallback writecallback;
            synchronized (this) {
                writecallback = this.writecallback;
            }
            if (writecallback != null) {
                // The callback sees src after the write has advanced it. Returning true switches
                // later writes to the prepared cipher, while this write has already gone out
                // plaintext. start() may have installed it (and cleared predownCipher) meanwhile.
                if (writecallback.call(src)) {
                    synchronized (this) {
                        if (predownCipher != null)
                            this.downCipher = predownCipher;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Encrypts all of src as one frame and returns src's former remaining count, not the frame
     * size: 100 bytes become a 4-byte length of 116 plus 116 bytes on the wire, and 100 is
     * returned. Returns -1 if the channel stops taking bytes, by which point the frame's IV has
     * already been used.
     */
    private int writeEncrypted(ByteBuffer src, Cipher downCipher) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        // One writer at a time encrypts and sends, so frames reach the wire in IV order.
        synchronized (writeLock) {
            final ByteBuffer orig = src;
            int n = src.remaining();
            // Noise is added before encryption, so it is counted in the frame length and covered
            // by the tag.
            src = outnoizer(src, transport);
            ByteBuffer encrypted = encryptTo(src, downCipher);
            // outnoizer may return a new buffer, so the caller's buffer is advanced explicitly to
            // show it fully consumed.
            orig.position(orig.limit());
            // encryptTo returns the frame with its position at the end; flip makes it readable
            // from the length prefix.
            encrypted.flip();
            int i = writeAll(encrypted);
            return i < 0 ? i : n; // return original unencrypted length
        }
    }

    /**
     * Inits the cipher with the current downIv and advances the copy in one locked step, so each
     * frame gets the next IV exactly once. Both branches build the same frame. The byte-array
     * branch copies the payload; the other is taken when the payload exceeds
     * PayloadPart.unsafeThreshold and PayloadPart.unsafer is set, and has the cipher read src and
     * write straight into the frame buffer after the length prefix.
     */
    private ByteBuffer encryptTo(ByteBuffer src, Cipher downCipher) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        synchronized (this) {
            initGcmCipher(downCipher, Cipher.ENCRYPT_MODE, downIv);
            nextIv(downIv);
        }
        int n = src.remaining();
        final boolean dosafe = PayloadPart.unsafeThreshold >= n || !PayloadPart.unsafer.get();
        if (dosafe) {
            byte[] b = new byte[n];
            src.get(b);
            assert src.remaining() == 0;
            if (haveLengthAsAad)
                downCipher.updateAAD(marshallInt(n));
            byte[] enc = downCipher.doFinal(b);
            enc = transformNullToEmpty(enc);
            // GCM without padding adds exactly the 16-byte tag, so any other size aborts the
            // frame.
            if (enc.length != n + 16)
                throw new BadPaddingException("bad GCM encryption data length: expected " + (n + 16) + ", got " + enc.length);
            // Byte order comes from SerializationBase, and decryptFrom reads the prefix with the
            // same setting.
            ByteBuffer bb = ByteBuffer.allocate(enc.length + 4);
            SerializationBase.setByteOrder0(bb);
            bb.putInt(enc.length);
            bb.put(enc);
            assert bb.remaining() == 0;
            return bb;
        } else {
            if (haveLengthAsAad)
                downCipher.updateAAD(marshallInt(n));
            int expectedenclength = n + 16; // plus GCM tag
            ByteBuffer bb = ByteBuffer.allocate(expectedenclength + 4);
            SerializationBase.setByteOrder0(bb);
            bb.putInt(expectedenclength);
            int enclength;
            try {
                // The buffer holds exactly n + 16 bytes after the prefix, so a provider that needs
                // more space reports ShortBufferException, which is turned into
                // BadPaddingException here.
                enclength = downCipher.doFinal(src, bb);
            } catch (ShortBufferException e) {
                throw (BadPaddingException) new BadPaddingException("unexpected GCM encryption data length").initCause(e);
            }
            if (enclength != n + 16)
                throw new BadPaddingException("bad GCM encryption data length: expected " + (n + 16) + ", got " + enclength);
            assert bb.remaining() == 0;
            return bb;
        }
    }

    /**
     * Loops until the channel has taken every byte and then returns n. A zero or negative return
     * from the channel ends the loop with -1, leaving the frame partly written. For stats, a frame
     * that needs three calls records one fragmentation event and two fragmentations events.
     */
    private int writeAll(ByteBuffer src) throws IOException {
        assert src != null;
        int n = src.remaining();
        int i = 0;
        while (src.hasRemaining()) {
            int w = super.write(src);
            if (w <= 0) {
                Loggers.COMM_LOG.log("line encryption: write returned", w);
                return -1;
            }
            if (++i > 1) {
                if (i == 2)
                    stats.event("encrypted-channel-send-fragmentation");
                stats.event("encrypted-channel-send-fragmentations");
            }
        }
        stats.event("encrypted-channel-send");
        stats.count("encrypted-channel-send-bytes", n);
        return n;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        checkDoomed();
        ByteBuffer readAheadBuf = null;
        Cipher upCipher;
        synchronized (this) {
            upCipher = this.upCipher;
        }
        if (upCipher == null) {
            // plaintext
            final int preposition = dst.position();
            int i = super.read(dst);
            if (i <= 0) {
                Loggers.COMM_LOG.log("line encryption: read plain returned", i);
                return i;
            }
            Cipher nextupCipher = null;
            final LineEncryptionCallback readcallback;
            synchronized (this) {
                readcallback = this.readcallback;
            }
            if (readcallback != null) {
                if (readcallback.call(dst)) {
                    synchronized (this) {
                        nextupCipher = preupCipher;
                    }
                }
            }
            // Read again under the lock because start may have run while the callback was working.
            synchronized (this) {
                upCipher = this.upCipher;
            }
            if (upCipher == null) {
                // Only the callback installed decryption, so the bytes already read stay plaintext
                // and the following reads decrypt.
                if (nextupCipher != null) {
                    synchronized (this) {
                        this.upCipher = nextupCipher;
                    }
                }
                return i;
            }
            // setup read-ahead data
            ByteBuffer tmp = dst.duplicate();
            tmp.limit(dst.position());
            dst.position(preposition);
            tmp.position(preposition);
            readAheadBuf = ByteBuffer.allocate(tmp.remaining()).put(tmp);
            readAheadBuf.flip();
        }
        try {
            int i = readEncrypted(dst, upCipher, readAheadBuf);
            if (readAheadBuf != null && readAheadBuf.hasRemaining()) {
                throw new LineEncryptionSetupException("excess read-ahead data, " + readAheadBuf.remaining() + " bytes");
            }
            return i;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Serves leftover plaintext first; otherwise it reads, decrypts and optionally pads one new
     * frame. It copies as much as dst can take and keeps the rest: a 100-byte frame read into 30
     * free bytes returns 30 and keeps 70, which later calls serve without touching the channel.
     * Returns -1 when the channel ends before a whole frame has arrived.
     */
    private int readEncrypted(ByteBuffer dst, Cipher upCipher, ByteBuffer optionalAlreadyReadBuffer) throws InvalidKeyException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, BadPaddingException {
        byte[] dec;
        int decoff;
        synchronized (this) {
            // Read-ahead only exists on the call that switches to decryption, when no leftover can
            // have been stored yet.
            assert readDecryptedBuffer == null || optionalAlreadyReadBuffer == null;
            dec = readDecryptedBuffer;
            decoff = readDecryptedBufferOffset;
        }
        if (dec == null) {
            dec = decryptFrom(upCipher, optionalAlreadyReadBuffer);
            dec = innoizer(dec, transport);
            decoff = 0;
        }
        // The channel ended inside the length prefix or the frame body.
        if (dec == null)
            return -1;
        int declength = dec.length - decoff;
        int n = Math.min(dst.remaining(), declength);
        dst.put(dec, decoff, n);
        synchronized (this) {
            if (n == declength) {
                readDecryptedBuffer = null;
                readDecryptedBufferOffset = 0;
            } else {
                // This path copies the remainder into a fresh array; the other keeps the whole
                // decrypted array and advances the offset instead of copying.
                final boolean dosafe = PayloadPart.unsafeThreshold >= declength || !PayloadPart.unsafer.get() || handleInNoise; // handleInNoise forces the safe path
                if (dosafe) {
                    readDecryptedBuffer = Arrays.copyOfRange(dec, decoff + n, dec.length);
                    readDecryptedBufferOffset = 0;
                    if (isallnoize(readDecryptedBuffer)) {
                        // drop a remainder that is only noise
                        readDecryptedBuffer = null;
                    }
                } else {
                    readDecryptedBuffer = dec;
                    readDecryptedBufferOffset = decoff + n;
                }
            }
        }
        return n;
    }

    /**
     * Fills one frame from the read-ahead bytes first and from the channel after that: the 4-byte
     * length, then that many bytes of ciphertext and tag. A length below zero or above
     * SpiHelper.BIG_MAX_SANE_IN_DATA_SIZE raises IOException before any allocation. The plaintext
     * size is the length minus 16, so a length of 116 yields 100 bytes. Returns null at end of
     * stream.
     */
    private byte[] decryptFrom(Cipher upCipher, ByteBuffer optionalAlreadyReadBuffer) throws InvalidKeyException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, BadPaddingException {
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        put(lengthBuffer, optionalAlreadyReadBuffer);
        if (lengthBuffer.hasRemaining()) {
            int i = readAll(lengthBuffer);
            if (i < 0) {
                return null;
            }
        }
        lengthBuffer.flip();
        // Matches the byte order the writer used in encryptTo.
        SerializationBase.setByteOrder0(lengthBuffer);
        int length = lengthBuffer.getInt();
        final int maxSaneInDataSize = SpiHelper.BIG_MAX_SANE_IN_DATA_SIZE;
        Loggers.SNTY_LOG.log("line decryption: checking input data length", length, "against big max sane in-data size", maxSaneInDataSize);
        if (length < 0) {
            throw new IOException("bad length: " + length + " bytes (negative)");
        }
        if (length > maxSaneInDataSize) {
            throw new IOException("bad length: " + length + " bytes (exceeds " + maxSaneInDataSize + " bytes)");
        }
        ByteBuffer dataBuffer = ByteBuffer.allocate(length);
        put(dataBuffer, optionalAlreadyReadBuffer);
        if (dataBuffer.hasRemaining()) {
            int j = readAll(dataBuffer);
            if (j < 0) {
                return null;
            }
        }
        dataBuffer.flip();
        final boolean dosafe = PayloadPart.unsafeThreshold >= length || !PayloadPart.unsafer.get();
        if (dosafe) {
            byte[] b = new byte[length];
            dataBuffer.get(b);
            assert dataBuffer.remaining() == 0;
            int dataLength = length - tagLength / 8;
            synchronized (this) {
                initGcmCipher(upCipher, Cipher.DECRYPT_MODE, upIv);
                nextIv(upIv);
            }
            // Mirrors encryptTo: the writer fed the plaintext length, which here is the frame
            // length minus the tag.
            if (haveLengthAsAad)
                upCipher.updateAAD(marshallInt(dataLength));
            byte[] dec;
            try {
                dec = upCipher.doFinal(b);
                dec = transformNullToEmpty(dec);
            } catch (BadPaddingException e) {
                synchronized (this) {
                    // logging the IVs helps diagnose line encryption issues
                    Loggers.ENCR_LOG.log(Levels.notice, "line encryption exception:", e, "; with IVs [up:]", Arrays.toString(upIv), "[down:]", Arrays.toString(downIv));
                }
                throw e;
            }
            if (dataLength != dec.length)
                throw new BadPaddingException("bad GCM encryption data length: expected " + dataLength + ", got " + dec.length);
            return dec;
        } else {
            int dataLength = length - tagLength / 8;
            synchronized (this) {
                initGcmCipher(upCipher, Cipher.DECRYPT_MODE, upIv);
                nextIv(upIv);
            }
            if (haveLengthAsAad)
                upCipher.updateAAD(marshallInt(dataLength));
            ByteBuffer bb = ByteBuffer.allocate(dataLength);
            int declength;
            try {
                declength = upCipher.doFinal(dataBuffer, bb);
            } catch (ShortBufferException e) {
                throw (BadPaddingException) new BadPaddingException("unexpected GCM decryption data length").initCause(e);
            } catch (BadPaddingException e) {
                synchronized (this) {
                    // logging the IVs helps diagnose line encryption issues
                    Loggers.ENCR_LOG.log(Levels.notice, "line encryption exception:", e, "; with IVs [up:]", Arrays.toString(upIv), "[down:]", Arrays.toString(downIv));
                }
                throw e;
            }
            if (dataLength != declength)
                throw new BadPaddingException("bad GCM encryption data length: expected " + dataLength + ", got " + declength);
            assert bb.remaining() == 0;
            // bb was allocated at exactly dataLength and filled completely, so its backing array
            // is the plaintext with no slack.
            return bb.array();
        }
    }

    /**
     * Moves as many bytes from src as dst has room for, advancing both buffers by that count; a
     * null or empty side moves nothing. This lets one read-ahead buffer fill the length field
     * first and then the data.
     */
    private static void put(ByteBuffer dst, ByteBuffer src) {
        if (src != null && dst != null && src.hasRemaining() && dst.hasRemaining()) {
            int n = Math.min(dst.remaining(), src.remaining());
            ByteBuffer tmp = src.duplicate();
            tmp.limit(tmp.position() + n);
            dst.put(tmp);
            src.position(src.position() + n);
        }
    }

    /**
     * Mirrors writeAll: it fills dst completely, or returns -1 as soon as the channel returns zero
     * or less, so a zero-byte read counts as end of stream.
     */
    private int readAll(ByteBuffer dst) throws IOException {
        assert dst != null;
        int n = dst.remaining();
        int i = 0;
        while (dst.hasRemaining()) {
            int r = super.read(dst);
            if (r <= 0) {
                Loggers.COMM_LOG.log("line encryption: read returned", r);
                return -1;
            }
            if (++i > 1) {
                if (i == 2)
                    stats.event("encrypted-channel-receive-fragmentation");
                stats.event("encrypted-channel-receive-fragmentations");
            }
        }
        stats.event("encrypted-channel-receive");
        stats.count("encrypted-channel-receive-bytes", n);
        return n;
    }

    /**
     * Inits the cipher for one frame with the shared key and the given IV. Some providers, the
     * JDK's among them, refuse an encrypt init that repeats the key and IV of the previous one,
     * and prestart already inits downCipher with the downIv the first encryptTo uses. On that
     * refusal the cipher is first inited with a throwaway next IV and then with the requested one;
     * a failure of the second attempt propagates.
     */
    private void initGcmCipher(Cipher cipher, int mode, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        synchronized (this) {
            try {
                cipher.init(mode, aesKey, new GCMParameterSpec(tagLength, iv));
            } catch (
                    InvalidAlgorithmParameterException e) { // workaround: init with a different IV first, then with the requested one
                byte[] iv2 = Arrays.copyOf(iv, iv.length);
                nextIv(iv2);
                cipher.init(mode, aesKey, new GCMParameterSpec(tagLength, iv2));
                cipher.init(mode, aesKey, new GCMParameterSpec(tagLength, iv));
            }
        }
    }

    /**
     * Treats the IV as a little-endian counter and adds one in place: byte 0 is the lowest, and a
     * byte that wraps to zero carries into the next, so {0xFF, 0x05} becomes {0x00, 0x06}. When
     * every byte wraps, the rollover is logged and the loop adds one again, so an all-0xFF IV
     * becomes 1 followed by zeros. A null or empty IV is left alone.
     */
    private static void nextIv(byte[] iv) {
        int length = iv == null ? 0 : iv.length;
        while (length > 0) {
            for (int i = 0; i < length; i += 1) {
                if (++iv[i] != 0)
                    return;
            }
            Loggers.ENCR_LOG.log(Levels.info, "line encryption: GCM IV rollover");
        }
    }

    @Override
    public void configure(LineEncryptionParameters parameters) {
        if (started.get()) {
            throw new LineEncryptionException("can't change parameters after start");
        }
        Loggers.ENCR_LOG.log("line encryption: configure with", new ParametersInfoExtractor(parameters));
        synchronized (this) {
            this.parameters = parameters;
        }
        prestart();
    }

    /**
     * Its toString reports sizes only, for example "key length 32 bytes iv length 12 bytes", with
     * "12/16" when the two IVs differ in length, and an empty string for null parameters.
     */
    private static class ParametersInfoExtractor {
        private final LineEncryptionParameters parameters;

        public ParametersInfoExtractor(LineEncryptionParameters parameters) {
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            if (parameters == null) {
                return "";
            } else {
                byte[] key = parameters.getKey();
                int keylength = key == null ? 0 : key.length;
                byte[] ivdown = parameters.getIvDown();
                int ivdownlength = ivdown == null ? 0 : ivdown.length;
                byte[] ivup = parameters.getIvUp();
                int ivuplength = ivup == null ? 0 : ivup.length;
                String ivlength = String.valueOf(ivdownlength) + (ivdownlength == ivuplength ? "" : "/" + String.valueOf(ivuplength));
                return "key length " + keylength + " bytes iv length " + ivlength + " bytes";
            }
        }
    }

    @Override
    public void start() {
        Loggers.ENCR_LOG.log("line encryption: start");
        final boolean wasStarted = started.getAndSet(true);
        if (wasStarted)
            return;
        synchronized (this) {
            final Cipher olddownCipher = downCipher;
            final Cipher oldupCipher = upCipher;
            downCipher = predownCipher;
            upCipher = preupCipher;
            if (olddownCipher != downCipher || oldupCipher != upCipher)
                Loggers.ENCR_LOG.log("line encryption: start matters", olddownCipher != downCipher ? "(downCipher)" : null, oldupCipher != upCipher ? "(upCipher)" : null);
            predownCipher = null;
            preupCipher = null;
        }
    }

    /**
     * Returns quietly when there are no parameters or no key, leaving earlier state in place.
     * Otherwise it builds an AES key from the raw bytes, whose length selects AES-128, -192 or
     * -256. It clones both IVs so nextIv never changes the arrays the parameters returned, then
     * creates and inits one cipher per direction. Any setup failure dooms the channel before
     * throwing, so all later reads and writes fail too.
     */
    private void prestart() {
        final LineEncryptionParameters parameters;
        synchronized (this) {
            parameters = this.parameters;
        }
        if (parameters == null) {
            return;
        }

        byte[] key = parameters.getKey();
        byte[] ivDown = parameters.getIvDown();
        byte[] ivUp = parameters.getIvUp();

        if (key == null) {
            return;
        }

        final String keyAlgorithm = "AES";
        Key aesKey = new SecretKeySpec(key, keyAlgorithm);
        synchronized (this) {
            this.aesKey = aesKey;
            downIv = safeclone(ivDown);
            upIv = safeclone(ivUp);
        }

        try {
            final String cipherAlgorithm = "AES/GCM/NoPadding";
            Cipher downCipher = getCipher(cipherAlgorithm);
            Cipher upCipher = getCipher(cipherAlgorithm);
            synchronized (this) {
                initGcmCipher(downCipher, Cipher.ENCRYPT_MODE, downIv);
                initGcmCipher(upCipher, Cipher.DECRYPT_MODE, upIv);
                predownCipher = downCipher;
                preupCipher = upCipher;
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            doomed = true;
            throw new LineEncryptionSetupException("line encryption setup problem [did you use e.g. Java 7 (no GCM) instead of e.g. Java 8, or did you forget to install the unrestricted policy files (no 256 bit AES keys)?]: " + e, e);
        }
    }

    /**
     * doomed is checked before closed; the doomed case throws an unchecked exception, the closed
     * case EOFException.
     */
    private void checkDoomed() throws EOFException {
        if (doomed)
            throw new LineEncryptionSetupException("doomed");
        if (closed)
            throw new EOFException("closed");
    }

    private static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        final String provider = lineEncryptionProvider;
        return provider == null // default
                ? SunObjects.getCipherInstance(algorithm)
                : Cipher.getInstance(algorithm, provider);
    }

    @Override
    public void stop() {
        Loggers.ENCR_LOG.log("line encryption: stop");
        final boolean wasStarted = started.getAndSet(false);
        if (!wasStarted)
            return;
        synchronized (this) {
            downCipher = null;
            upCipher = null;
        }
    }

    @Override
    public void setwritecallback(LineEncryptionCallback callback) {
        synchronized (this) {
            this.writecallback = callback;
        }
    }

    @Override
    public void setreadcallback(LineEncryptionCallback callback) {
        synchronized (this) {
            this.readcallback = callback;
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        try {
            super.close();
        } finally {
            resetData();
        }
    }

    /**
     * Copies the parameters out and nulls every key, IV, cipher and buffer field under the lock,
     * then calls destroy on the parameters outside it.
     */
    private void resetData() {
        final LineEncryptionParameters p;
        synchronized (this) {
            p = this.parameters;
            this.parameters = null;
            this.downCipher = null;
            this.upCipher = null;
            this.predownCipher = null;
            this.preupCipher = null;
            this.aesKey = null;
            this.downIv = null;
            this.upIv = null;
            this.readDecryptedBuffer = null;
            this.readDecryptedBufferOffset = 0;
        }
        if (p != null)
            p.destroy();
    }

    // Cipher.doFinal may return null instead of an empty array
    private static byte[] transformNullToEmpty(byte[] a) {
        return a == null ? new byte[0] : a;
    }

    /**
     * Null stays null, so prestart keeps a missing IV as null.
     */
    private static byte[] safeclone(byte[] in) {
        return in == null ? in : in.clone();
    }

    /**
     * Encodes the length for AAD through SerializationBase. With padAadtoBlocksize the bytes are
     * zero-extended to the next multiple of 16, so a 4-byte encoding becomes 16 bytes with 12
     * trailing zeros, while sizes already on a multiple of 16 stay as they are.
     */
    private static byte[] marshallInt(int i) {
        byte[] is = SerializationBase.marshall(i);
        if (padAadtoBlocksize) {
            final int blocksize = 16; // GCM block size
            final int padded = ((is.length + (blocksize - 1)) / blocksize) * blocksize;
            assert padded >= is.length;
            final byte[] pp = new byte[padded];
            System.arraycopy(is, 0, pp, 0, is.length);
            is = pp;
        }
        return is;
    }

    /**
     * With addOutNoise, appends Noise.noise(spare) to a non-empty buffer, where spare is how far
     * its size falls short of SpiHelper.SANE_CHUNK_SIZE for the transport; buffers at or above
     * that size pass through unchanged.
     */
    private static ByteBuffer outnoizer(ByteBuffer buf, Transport transport) {
        if (addOutNoise && buf != null && buf.hasRemaining()) {
            int spare = SpiHelper.SANE_CHUNK_SIZE(transport) - buf.remaining();
            if (spare > 0)
                buf = addnoize(buf, spare);
        }
        return buf;
    }

    /**
     * Applies the same rule to decrypted incoming data when mimicInNoise is set, so the caller
     * receives the plaintext followed by noise bytes.
     */
    private static byte[] innoizer(byte[] buf, Transport transport) {
        if (mimicInNoise && buf != null && buf.length != 0) {
            int spare = SpiHelper.SANE_CHUNK_SIZE(transport) - buf.length;
            if (spare > 0)
                buf = addnoize(buf, spare);
        }
        return buf;
    }

    /**
     * Returns a new buffer holding buf's remaining bytes followed by the noise, flipped for
     * reading; buf's own position is left untouched because only a duplicate is read.
     */
    private static ByteBuffer addnoize(ByteBuffer buf, int sizeRange) {
        if (buf != null && sizeRange > 0) {
            final byte[] noize = getnoize(sizeRange);
            final ByteBuffer buf2 = buf.duplicate();
            buf = ByteBuffer.allocate(buf2.remaining() + noize.length).put(buf2);
            buf.put(noize);
            buf.flip();
        }
        return buf;
    }

    private static byte[] addnoize(byte[] buf, int sizeRange) {
        if (buf != null && sizeRange > 0)
            buf = Concat.cat(buf, getnoize(sizeRange));
        return buf;
    }

    /**
     * The one place that requests noise, shared by both addnoize forms.
     */
    private static byte[] getnoize(int sizeRange) {
        return Noise.noise(sizeRange);
    }

    /**
     * Always false unless handleInNoise is set; a null or empty remainder is never counted as
     * noise.
     */
    private static boolean isallnoize(byte[] buf) {
        if (!handleInNoise)
            return false;
        if (buf == null || buf.length == 0)
            return false;
        return Noise.isAllNoise(buf);
    }

    @Override
    public String toString() {
        String s = super.toString();
        synchronized (this) {
            if (downCipher != null || upCipher != null) {
                s += " encrypting";
                if (upCipher == null)
                    s += " down";
                else if (downCipher == null)
                    s += " up";
            }
        }
        return s;
    }

}
