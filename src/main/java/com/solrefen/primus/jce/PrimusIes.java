package com.solrefen.primus.jce;

import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.Pem;
import com.solrefen.primus.jce.file.BlockingUpdate;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.file.FileExistence;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.file.PipedInputStreamWithFutures;
import com.solrefen.primus.jce.ies.ChunkingGcm;
import com.solrefen.primus.jce.ies.ChunkingGcmParallel;
import com.solrefen.primus.jce.ies.ECiesEnc;
import com.solrefen.primus.jce.ies.ECiesEncBase;
import com.solrefen.primus.jce.ies.ECiesEph;
import com.solrefen.primus.jce.ies.ECiesRnd;
import com.solrefen.primus.jce.ies.ECiesSplt;
import com.solrefen.primus.jce.ies.ECiesXml;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.monitoring.DaemonizingThreadFactory;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.Ignorer;
import com.solrefen.primus.jce.spi0.ECiesHeaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Gateway to IES processing in the Primus/JCE library.
 *
 */
public class PrimusIes {

    /**
     * The modes supported by {@link PrimusIes IES} processing.
     *
     */
    public enum Mode {
        /** Use DER encoding. */
        DER,
        /** Use XML encoding. */
        XML,
        /** Keep the sender's public key in a separate PEM file. */
        SPLIT,
    }

    /**
     * A null mode in the constructors resolves to defaultMode, so callers that pass no mode get
     * XML encoding.
     */
    static final Mode old_defaultMode = Mode.DER, defaultMode = Mode.XML;

    /**
     * These flags are read once, when the class loads, so changing the configuration later has no
     * effect on running code.
     */
    private static final boolean
            removeIesTargetFileOnError = PrimusJceConfiguration.getBooleanProperty("removeIesTargetFileOnError", true)
            ,chunkParallel = PrimusJceConfiguration.getBooleanProperty("chunkParallel", true)
            ,avoidBlockingOutputWithChunkParallel = PrimusJceConfiguration.getBooleanProperty("avoidBlockingOutputWithChunkParallel", true)
            ;

    /**
     * IES engine.
     *
     */
    private final ECiesEph ecies;

    private static final String chunkingBaseCipher = "AES/GCM/NoPadding";

    /**
     * Create an {@link PrimusIes IES} engine with the default {@link #defaultMode mode}.
     *
     */
    public PrimusIes() {
        this((Mode) null);
    }

    /**
     * Create an {@link PrimusIes IES} engine.
     *
     * @param split use the {@link ECiesSplt split} mode?
     * @deprecated use the {@code Mode} method
     */
    @Deprecated
    public PrimusIes(boolean split) {
        this(split ? Mode.SPLIT : null);
    }

    /**
     * Create an {@link PrimusIes IES} engine for the given {@link Mode mode}.
     *
     * @param mode the {@link Mode mode} (may be {@code null})
     */
    public PrimusIes(Mode mode) {
        if (mode == null)
            mode = defaultMode;
        // Every mode other than XML and SPLIT, which means DER, gets the ECiesRnd engine.
        if (mode == Mode.XML)
            ecies = new ECiesXml();
        else if (mode == Mode.SPLIT)
            ecies = new ECiesSplt();
        else
            ecies = new ECiesRnd();
    }

    /**
     * Generate a random key-pair.
     *
     * @return a random {@link KeyPair}
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    public KeyPair generateKeyPair()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

        return ecies.generateKeyPair();
    }

    /**
     * Initializes IES processing with an existing key-pair. Not usable for
     * {@code SPLIT} mode.
     *
     * @param keys
     *            key pair
     */
    public void initKeys(KeyPair keys) {

        // Only ECiesEnc engines accept a whole KeyPair. The split engine needs the private and
        // public keys passed separately.
        if (ecies instanceof ECiesEnc)
            ((ECiesEnc)ecies).initKeys(keys);
        else
            throw new IllegalArgumentException("bad initialization method for split mode");
    }

    /**
     * Initializes IES processing with an existing pair formed of private (may be
     * HSM-confidential) and public keys.
     *
     *
     * @param hsmPrivate
     *            private key (possibly on the HSM)
     * @param pub
     *            public key
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public void initKeys(PrivateKey hsmPrivate, PublicKey pub)
            throws InvalidKeyException, NoSuchAlgorithmException {

        ecies.initKeys(hsmPrivate, pub);
    }

    /**
     * Initializes IES processing with a public key only.
     *
     * @param pub
     *            public key
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public void initKey(PublicKey pub)
            throws InvalidKeyException, NoSuchAlgorithmException {

        ecies.initKey(pub);
    }

    /**
     * Provide clients various low-level dials and knobs.
     *
     * @param derivation
     *            additional input to the KDF key derivation process
     * @param encoding
     *            KDF encoding
     * @param macKeySize
     *            MAC key size
     * @param cipherKeySize
     *            cipher key size
     * @param nonce
     *            nonce
     * @throws NoSuchAlgorithmException
     */
    public void init(byte[] derivation, byte[] encoding,
                     int macKeySize, int cipherKeySize, byte[] nonce)
            throws NoSuchAlgorithmException {
        ecies.init(derivation, encoding, macKeySize, cipherKeySize, nonce);
    }

    /**
     * Initialize the cipher to use.
     *
     * @param cipherName
     */
    public void initCipher(String cipherName) {
        ecies.initCipher(cipherName);
    }

    public void initMode(int mode){ ecies.initMode(mode);}

    public byte[] update(byte[] data)
            throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        return ecies.update(data);
    }
    public byte[] update(byte[] bytes, final int off, final int length) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A zero-length slice returns null without calling the engine.
        if(length == 0) return null;
        // The slice is copied so that the engine sees an array holding exactly length bytes.
        return update(Arrays.copyOfRange(bytes,off,off+length));
    }

    public byte[] doFinal()
            throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        return ecies.doFinal();
    }

    public byte[] doFinal(byte[] payload)
            throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The order matters: update first, then doFinal. The result is the update output followed
        // by the final output.
        byte[] upRes = update(payload);
        byte[] finRes = doFinal();
        return Concat.cat(upRes,finRes);
    }

    public byte[] doFinal(byte[] bytes, final int off,final int length)
            throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] upRes = update(bytes,off,length);
        byte[] finRes = doFinal();
        return Concat.cat(upRes,finRes);
    }


    public void encryptFile(String sourceFile, String targetFile) throws IOException {
        doFiles(sourceFile, targetFile, false, true);
    }
    public void decryptFile(String sourceFile, String targetFile) throws IOException {
        doFiles(sourceFile, targetFile, false, false);
    }
    public void encryptChunkingFile(String sourceFile, String targetFile) throws IOException {
        doFiles(sourceFile, targetFile, true, true);
    }
    public void decryptChunkingFile(String sourceFile, String targetFile) throws IOException {
        doFiles(sourceFile, targetFile, true, false);
    }
    /**
     * The source is opened first. If opening the target fails, the source is closed before the
     * exception propagates.
     */
    private void doFiles(String sourceFile, String targetFile
                                 ,boolean chunking, boolean encrypt)throws IOException{
        InputStream sourceStream = FileStreams.inputStream(sourceFile);
        OutputStream targetStream;
        {
            boolean ok = false;
            try {
                // A plain output stream is used only for parallel chunking with the avoid flag
                // set. Every other case writes through a multi-blocking stream.
                if(chunking && chunkParallel && avoidBlockingOutputWithChunkParallel){
                    targetStream = FileStreams.outputStream(targetFile);
                }else {
                    targetStream = FileStreams.multiBlockingOutputStream(targetFile);
                }
                ok = true;
            }finally {
                if(!ok){
                    sourceStream.close();
                }
            }
        }
        // The target is deleted on any exception, including runtime ones, unless
        // removeIesTargetFileOnError is off. This marker is cleared only after the whole transfer
        // succeeds.
        String fileToRemoveOnError = targetFile;
        try {
            if(chunking){
                if(encrypt){
                    encryptChunkingStream(sourceStream,targetStream);
                }else {
                    decryptChunkingStream(sourceStream,targetStream);
                }
            }else {
                if(encrypt){
                    encryptStream(sourceStream,targetStream);
                }else {
                    decryptStream(sourceStream,targetStream);
                }
            }
            fileToRemoveOnError = null;
        }finally {
            if(fileToRemoveOnError != null && removeIesTargetFileOnError){
                FileExistence.deleteIgnore(fileToRemoveOnError);
            }
        }
    }
    public void encryptStream(InputStream sourceStream, OutputStream targetStream) throws IOException {
        // The engine mode must be set before BlockingUpdate wraps the engine.
        initMode(Cipher.ENCRYPT_MODE);
        BlockingUpdate up = new BlockingUpdate(ecies);
        FileStreams.transferStreamWithClose(sourceStream,up,targetStream);
    }
    public void decryptStream(InputStream sourceStream, OutputStream targetStream) throws IOException {
        initMode(Cipher.DECRYPT_MODE);
        BlockingUpdate up = new BlockingUpdate(ecies);
        FileStreams.transferStreamWithClose(sourceStream,up,targetStream);
    }
    public void encryptChunkingStream(InputStream sourceStream, OutputStream targetStream) throws IOException {
        try {

        // Chunking needs an ECiesEncBase engine, because it supplies the header bytes and the
        // derived cipher key.
        if(!(ecies instanceof ECiesEncBase))
            throw new IllegalArgumentException("IES mode unsuited for chunking");
        ECiesEncBase eciesEnc = (ECiesEncBase)ecies;

        // The derived cipher must be equivalent to AES/GCM/NoPadding, because the chunker does GCM
        // itself with the raw key.
        String c = eciesEnc.getCipher();
        if(c == null) throw new IllegalStateException("no cipher");
        if(!Algorithm.isEquivalent(c, chunkingBaseCipher))
            throw new IllegalArgumentException("cipher "+c+" unsuited for GCM chunking");


        // The IES header is written in full before any chunk. decryptChunkingStream parses exactly
        // this header back from the start of the input.
        byte[] md = eciesEnc.metaData();
        if(md == null) throw new IllegalStateException("no meta data");

        Key key = eciesEnc.getCipherKey();
        if(key == null) throw new IllegalStateException("no key");
        // The chunker needs a SecretKey object to run GCM outside the engine.
        if(!(key instanceof SecretKey))
            throw new IllegalStateException("mode unsuited for chunking");
        SecretKey k = (SecretKey)key;


        FileStreams.transferStream(FileStreams.transferStream(md),targetStream);

        // Parallel or sequential chunking is chosen by the chunkParallel configuration flag.
        ChunkingGcm chunker = chunkParallel ? new ChunkingGcmParallel() : new ChunkingGcm();

            chunker.encrypt(sourceStream, targetStream, k);
            targetStream.close();
        } catch (GeneralSecurityException e) {
            // Crypto failures are wrapped so that the stream and file methods only throw
            // IOException.
            throw new IOException(e);
        }finally {
            // Both streams are closed even when encryption fails; a close error is reported only
            // after a completed encryption.
            Ignorer.close(targetStream);
            Ignorer.close(sourceStream);
        }
    }
    public void decryptChunkingStream(InputStream sourceStream, OutputStream targetStream) throws IOException {
        try {

        if(!(ecies instanceof ECiesEncBase))
            throw new IllegalArgumentException("IES mode unsuited for chunking");
        ECiesEncBase eciesEnc = (ECiesEncBase)ecies;

        if(sourceStream == null)
            throw new IllegalArgumentException("null input");

        InputStream sourceAllStream = new ChunkingGcm.ReadAllInputStream(sourceStream);

        {
            // The first 8 bytes are enough for the DER engine to report the total header
            // length. For example, a reported length of 100 leaves 92 more bytes to read. The XML
            // header shows its length only at its closing NUL byte, so it is read on up to there.
            int headerPrefixLength = 8;
            byte[] headerPrefix = new byte[headerPrefixLength];
            // Each read must return exactly the requested count, or the input is rejected as
            // short.
            int read = sourceAllStream.read(headerPrefix);
            if(read != headerPrefix.length)
                throw new IllegalArgumentException("really short input");

            int headerLengthNeeded = eciesEnc.headerLengthNeeded(headerPrefix);
            for(int b; headerLengthNeeded < 0 && (b = sourceAllStream.read()) >= 0; headerLengthNeeded = eciesEnc.headerLengthNeeded(headerPrefix))
                headerPrefix = Concat.cat(headerPrefix, new byte[] {(byte) b});
            headerPrefixLength = headerPrefix.length;
            if(headerLengthNeeded < 0)
                throw new IllegalStateException("unexpected header length issue");

            // A length below the prefix size would make the remaining-bytes array size negative.
            if(headerLengthNeeded < headerPrefixLength)
                throw new IllegalStateException("also unexpected header length issue");

            byte[] restHeader = new byte[headerLengthNeeded - headerPrefixLength];
            read = sourceAllStream.read(restHeader);
            if(read != restHeader.length)
                throw new IllegalArgumentException("short input");

            byte[] headerBytes = Concat.cat(headerPrefix, restHeader);
            try {
                // Parsing the header sets up the cipher and the key, so the cipher and key checks
                // must come after this call.
                eciesEnc.initMetaData(headerBytes);
            } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }

        }

        String c = eciesEnc.getCipher();
        if(c == null) throw new IllegalStateException("no cipher");
        if(!Algorithm.isEquivalent(c, chunkingBaseCipher))
            throw new IllegalArgumentException("cipher "+c+" unsuited for GCM chunking");

        Key key = eciesEnc.getCipherKey();
        if(key == null) throw new IllegalStateException("no key");
        if(!(key instanceof SecretKey))
            throw new IllegalStateException("mode unsuited for chunking");
        SecretKey k = (SecretKey)key;

        ChunkingGcm chunker = chunkParallel ? new ChunkingGcmParallel() : new ChunkingGcm();

            chunker.decrypt(sourceStream, targetStream, k);
            targetStream.close();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }finally {
            Ignorer.close(targetStream);
            Ignorer.close(sourceStream);
        }
    }

    private static final ThreadFactory asyncThreadFactory
            = new DaemonizingThreadFactory("asynchronous-cryptor");
    public InputStream getAsyncEncryptStream(InputStream sourceStream) throws IOException {
        return getAsyncCryptStream(sourceStream, false);
    }
    public InputStream getAsyncDecryptStream(InputStream sourceStream) throws IOException {
        return getAsyncCryptStream(sourceStream, true);
    }

    private InputStream getAsyncCryptStream(InputStream sourceStream,final boolean decrypt) throws IOException {
        final InputStream source = sourceStream;
        final boolean encrypt = !decrypt;
        // Buffers of 4096 bytes or less are raised to 1 << 16 = 65536 bytes. With the fixed value
        // of 1024, the pipe always gets 65536 bytes.
        final int pipeBufferSize = 1024;
        int modifiedPipeBufferSize = pipeBufferSize;
        if(modifiedPipeBufferSize <= 4096){
            modifiedPipeBufferSize = 1 << 16;
        }
        final PipedOutputStream pipeOut = new PipedOutputStream();
        PipedInputStreamWithFutures pipeIn = new PipedInputStreamWithFutures(pipeOut,modifiedPipeBufferSize);
        // Each call gets its own single-thread executor, which uses the daemonizing factory.
        ExecutorService executor = Executors.newSingleThreadExecutor(asyncThreadFactory);
        // The HSM hosts are read on the calling thread and applied inside the worker before any
        // crypto runs, so the worker uses the same hosts.
        final String[] hosts = PrimusConfiguration.getHsmHost();
        // The worker drives this object's engine. The PrimusIes must not be used for anything else
        // until the returned stream has been fully consumed.
        Future<Void> future = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TransportConfiguration.setHost(hosts);
                if (encrypt){
                    encryptStream(source, pipeOut);
                }else {
                    decryptStream(source, pipeOut);
                }
                return null;
            }
        });
        // Shutdown still lets the submitted task run, and the worker thread ends once the task
        // finishes.
        executor.shutdown();
        // The task's Future is attached to the returned pipe, which ties the worker's outcome to
        // the stream the caller reads.
        pipeIn.addFuture(future);
        return pipeIn;
    }

    /**
     * Gets the public key.
     *
     * @return the public key
     */
    public PublicKey getPublicKey() { return ecies.getPublicKey(); }

    /**
     * Gets the public key generated or received on the sender's side.
     *
     * @return the public key generated or received on the sender's side
     */
    public PublicKey getPublicSenderKey() {
        return ecies.getEphPublicKey();
    }

    /**
     * Select a new elliptic curve.
     *
     * @param name the name of an elliptic curve
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    public void setCurve(String name)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

        ecies.setCurve(name);
    }

    /**
     * Select a new elliptic curve.
     *
     * @param curve an elliptic curve
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    public void setCurve(ECGenParameterSpec curve)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        ecies.setCurve(curve);
    }

    /**
     * Select a new elliptic curve.
     *
     * @param name an elliptic curve
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    public void setCurve(AlgorithmParameterSpec name)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        ecies.setCurve(name);

    }

    /**
     * Change the MAC algorithm.
     *
     * @param a the MAC algorithm name
     * @throws NoSuchAlgorithmException
     */
    public void setMacMode(String a) throws NoSuchAlgorithmException {
        ecies.setMacMode(a);
    }

    /**
     * Keep IES key derivation, private and symmetric keys on the HSM.
     *
     * @param v whether to keep IES on the HSM
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     */
    public void setCryptoOnHsm(boolean v)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // All three settings follow the same flag, so the derivation order and the key locations
        // are switched together.
        ecies.setKdfInternalOrder(v ? "CZi" : "zCi");

        ecies.setHsmBasedPrivateKeys(v);
        ecies.setHsmBasedSymmetricKeys(v);
    }

    /**
     * Provide the secret generated by the IES process.
     *
     * @return the secret generated by IES processing
     */
    public byte[] getSecret() { return ecies.getSecret(); }

    /**
     * Obtain IES generated encryption/decryption key.
     *
     * @return the {@link #getCipherKeyMaterial encryption/decryption key},
     *         possibly existing on the HSM
     */
    public Key getCipherKey() { return ecies.getCipherKey(); }

    /**
     * Obtain IES generated encryption/decryption key bytes.
     *
     * @return the encryption/decryption key bytes (possibly {@code null} for HSM-hidden keys)
     */
    public byte[] getCipherKeyMaterial() { return ecies.getCipherKeyMaterial(); }

    /**
     * Obtain IES generated MAC key.
     *
     * @return the {@link #getMacKeyMaterial MAC key}, possibly existing on the HSM
     */
    public Key getMacKey() { return ecies.getMacKey(); }

    /**
     * Obtain IES generated MAC key bytes.
     *
     * @return the MAC key bytes (possibly {@code null} for hidden keys)
     */
    public byte[] getMacKeyMaterial() { return ecies.getMacKeyMaterial(); }

    public static void encryptFor(PublicKey pub, String srcName, String dstName)
            throws IOException {

        // A null mode means defaultMode, so no PEM side file is written.
        encryptFor((Mode) null, pub, srcName, dstName);
    }

    public static void encryptFor(Mode mode, PublicKey pub, String srcName, String dstName)
            throws IOException {

        PrimusIes ies
                = new PrimusIes(mode);

        try {
            // Taking the curve from an EC recipient key makes the engine's curve match that key.
            // Non-EC keys keep the engine's current curve.
            if(pub instanceof ECPublicKey)
                ies.setCurve(((ECPublicKey)pub).getParams());
            ies.initKey(pub);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException
                | NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        ies.encryptFile(srcName, dstName);

        // Only SPLIT writes the sender's public key, to dstName plus ".pem", after the data file
        // is complete.
        if(mode == Mode.SPLIT) {
            FileContents.putContents(pemFile(dstName), Pem.encode(
                    new PublicKey[]{ies.getPublicSenderKey()}
            ));
        }
    }

    public static void decryptFrom(KeyPair pair, String srcName, final String dstName)
            throws IOException {

        RuntimeException re = null;
        // XML is tried first, then DER, and SPLIT is never tried. Only header exceptions move on
        // to the next mode; any other failure propagates at once.
        for(Mode m : new Mode[]{Mode.XML,Mode.DER}){
            try {
                decryptFrom(m, pair,srcName,dstName);
                // A failed attempt may already have deleted the target file. The next attempt
                // writes it again.
                return;
            } catch (ECiesHeaderException e) {
                if(re == null){
                    re = e;
                }else {
                    AddSuppressed.addSuppressed(re, e);
                }
            }
        }
        // The loop always runs two attempts, so reaching this line means re holds the first
        // failure, with the second one suppressed.
        assert re != null;
        throw re;
    }

    public static void decryptFrom(Mode mode, KeyPair pair, String srcName, String dstName)
            throws IOException {

        PrimusIes ies
                = new PrimusIes(mode);

        // The sender key is the first key in srcName plus ".pem", the file that encryptFor writes
        // in SPLIT mode.
        if(mode == Mode.SPLIT) {
            try {
                PublicKey pub = PrimusPrimitives.toPublicKey(
                        Pem.decodeRaw(FileContents.getContentsAsString(pemFile(srcName)))[0]
                );
                ies.initKeys(pair.getPrivate(),pub);
            } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            // Non-split modes take the KeyPair path, which needs an ECiesEnc engine.
            ies.initKeys(pair);
        }
        ies.decryptFile(srcName, dstName);
    }

    /**
     * For example, "data.enc" becomes "data.enc.pem".
     */
    private static String pemFile(String s) {
        return s+".pem";
    }
}
