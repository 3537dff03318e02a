package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.monitoring.DaemonizingThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;

/**
 * A chunking engine implementation processing chunks on a fixed pool of worker threads.
 * <p>
 * The input data is chunked sequentially by the calling thread. Then the chunks are processed in parallel by
 * several threads and finally the processed chunks are written sequentially, in input order, by the calling thread.
 * <p>
 * The number of processing threads (concurrency) and the queue factor can not be changed once they have been
 * set up, either explicitly or by first use.
 * <p>
 * If these parameters are not adjusted explicitly by a call to the init method, the concurrency is set up to
 * 1.5 times the number of available processor cores (at least 1) and a queue size factor of 6.
 * <p>
 * As the chunking engine is stateless it may service multiple invocations simultaneously but is not thread safe
 * with respect to parameter change.
 */

public class ChunkingGcmParallel extends ChunkingGcm {
    /**
     * Number of online processor cores of the running virtual machine.
     */
    public final int cores;

    /**
     * Default number of concurrently running processing threads.
     *
     * @see ChunkingGcmParallel#concurrency()
     */
    final public int defaultConcurrency;
    private int concurrency;

    /**
     * Retrieve the number of concurrently running processing threads.
     *
     * @return concurrency
     */
    public int concurrency() {
        init();
        return concurrency;
    }

    /**
     * Default queue factor.
     *
     * @see ChunkingGcmParallel#queueFactor()
     */
    final public int defaultQueueFactor = 6;
    private int queueFactor;

    /**
     * Retrieve the queue factor.
     *
     * @return queue factor
     */
    public int queueFactor() {
        init();
        return queueFactor;
    }

    /**
     * Internal input/output queue size.
     *
     * @return queueFactor*concurrency
     */
    protected int queueSize() {
        // Overflow of queueFactor * concurrency throws ArithmeticException instead of wrapping.
        // With the defaults on 8 cores this is 6 * 12 = 72 slots.
        return Math.multiplyExact(queueFactor(), concurrency());
    }

    protected final static ThreadFactory threadFactory = new DaemonizingThreadFactory(ChunkingGcmParallel.class.getSimpleName() + "-worker");

    /**
     * Provide an ExecutorService to be used by encrypt or decrypt.
     *
     * @return an ExecutorService that must provide at least concurrency() concurrently running threads
     */
    protected ExecutorService workers() {
        // Each call builds a new pool, which the caller shuts down when its operation ends.
        return Executors.newFixedThreadPool(concurrency(), threadFactory);
    }

    private boolean initialized = false;

    @Override
    public synchronized void init() {
        super.init();
        if (initialized)
            return;
        init(defaultConcurrency, defaultQueueFactor);
    }

    /**
     * Setup concurrency and queue size. This method may be invoked only once. If not called defaults are used.
     *
     * @param concurrency The number of concurrent executing processing threads, the default is the number of
     *                    processor cores increased by 50%
     * @param queueFactor queue factor, the default is 6
     */
    public synchronized void init(int concurrency, int queueFactor) {
        // The parameters are fixed after the first call, whether explicit or implicit through
        // concurrency(), queueFactor() or an operation. This check is synchronized.
        if (initialized)
            throw new IllegalStateException("already initialized");
        if (concurrency < 0)
            throw new IllegalArgumentException("negative concurrency");
        if (concurrency == 0)
            throw new IllegalArgumentException("zero concurrency");
        if (queueFactor < 0)
            throw new IllegalArgumentException("negative queue factor");
        if (queueFactor == 0)
            throw new IllegalArgumentException("zero queue factor");
        this.concurrency = concurrency;
        this.queueFactor = queueFactor;
        initialized = true;
    }

    @Override
    protected void encrypt(InputStream input, OutputStream output, int chunkSize, SecretKey key, final byte[] ivBase) throws IOException {
        try {
            encryptX(input, output, chunkSize, key, ivBase);
        } catch (ExecutionException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    protected void encryptX(InputStream input, OutputStream output, int chunkSize, SecretKey key, final byte[] ivBase) throws ExecutionException, InterruptedException, IOException {
        // Both the pool and the slot count are derived from the now fixed parameters.
        init();
        final int queueSize = queueSize();
        ExecutorService workers = workers();
        try {
            encrypt(input, output, chunkSize, queueSize, workers, key, ivBase);
        } finally {
            // shutdownNow interrupts workers still running after an early exit, for example a
            // write failure or an error from another chunk.
            workers.shutdownNow();
        }
    }

    protected void encrypt(InputStream input, OutputStream output, int chunkSize, int queueSize, ExecutorService workers, SecretKey key, final byte[] ivBase) throws ExecutionException, InterruptedException, IOException {
        init();
        assert input != null;
        assert output != null;
        assert chunkSize > 0;
        assert key != null;

        final Future<Object[]>[] futures = (Future<Object[]>[]) (new Future[queueSize]);
        int writeIndex = 0, readIndex = 0;

        byte[][] inputhelper = new byte[queueSize][];
        byte[][] outputhelper = new byte[queueSize][];

        for (int index = 0; index < queueSize; index++) {
            inputhelper[index] = new byte[64 + chunkSize];
            outputhelper[index] = new byte[64 + chunkSize + 64];
        }

        long position = 0;
        while (true) {
            Future<Object[]> head = futures[readIndex];
            // A slot is free only while its future is null. Slots between readIndex and writeIndex
            // are occupied and complete in any order, but results are written strictly from
            // readIndex, so output keeps input order.
            if ((head == null) || (!head.isDone())) {
                Future<Object[]> writeFuture = futures[writeIndex];
                // When every slot is occupied, writeIndex has caught up with readIndex, so this
                // waits on the head itself; the next pass finds it done and writes it.
                if (writeFuture != null) { // queue full -- wait for the current write slice to become available
                    writeFuture.get();
                    continue;
                }

                // Each slot owns one input and one output buffer. They are reused only after the
                // slot's result has been written and its future cleared, so no two live tasks
                // share a buffer.
                final byte[] bytes = inputhelper[writeIndex];
                final byte[] obytes = outputhelper[writeIndex];
                // Data is read at offset 64 and the slot's output buffer holds 64 bytes more than
                // the input one, leaving room on both sides around a chunk of up to chunkSize
                // bytes.
                int count = input.read(bytes, 64, bytes.length - 64);
                // End of stream is mapped to an empty chunk, which is still submitted and
                // encrypted as the terminating chunk.
                if (count < 0)
                    count = 0;
                final int length = count;
                // position is the total plaintext length of all earlier chunks, e.g. 0, 4096, 8192
                // for full 4096-byte chunks.
                final long offset = position;
                // to the queue for parallel processing
                futures[writeIndex] = workers.submit(new Callable<Object[]>() {
                    @Override
                    public Object[] call() throws GeneralSecurityException {
                        return encrypt(bytes, 64, length, offset, key, ivBase, obytes);
                    }
                });

                writeIndex++;
                writeIndex %= futures.length;

                if (count == 0) { // end of input: only reading rest of calculation results from the queue
                    while (true) {
                        Future<Object[]> readFuture = futures[readIndex];
                        if (readFuture == null) {
                            // Slots are always taken and freed in ring order, so once the head
                            // slot is null every other slot must be null too.
                            for (Future<Object[]> item : futures)
                                assert item == null;
                            return;
                        }
                        Object[] result = readFuture.get();
                        // A worker result is {buffer, offset, length}.
                        output.write((byte[]) result[0], (int) result[1], (int) result[2]);
                        futures[readIndex] = null;
                        readIndex++;
                        readIndex %= futures.length;
                    }
                }
                position += count;
            } else { // head is done: write its result
                Object[] result = head.get();
                output.write((byte[]) result[0], (int) result[1], (int) result[2]);
                futures[readIndex] = null;
                readIndex++;
                readIndex %= futures.length;
            }
        }
    }

    @Override
    protected void decrypt(InputStream input, OutputStream output, int chunkSize, SecretKey key) throws GeneralSecurityException, IOException {
        try {
            decryptX(input, output, chunkSize, key);
        } catch (ExecutionException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    protected void decryptX(InputStream input, OutputStream output, int chunkSize, SecretKey key) throws ExecutionException, GeneralSecurityException, InterruptedException, IOException {
        init();
        final int queueSize = queueSize();
        ExecutorService workers = workers();
        try {
            decrypt(input, output, chunkSize, queueSize, workers, key);
        } finally {
            workers.shutdownNow();
        }
    }

    protected void decrypt(InputStream input, OutputStream output, int chunkSize, int queueSize, ExecutorService workers, SecretKey key) throws ExecutionException, GeneralSecurityException, InterruptedException, IOException {
        init();
        assert input != null;
        assert output != null;
        assert chunkSize > 0;
        assert key != null;
        InputStream readAllInput = new ReadAllInputStream(input);

        final Future<Object[]>[] futures = (Future<Object[]>[]) (new Future[queueSize]);
        int writeIndex = 0, readIndex = 0;

        byte[][] inputhelper = new byte[queueSize][];
        byte[][] outputhelper = new byte[queueSize][];

        for (int index = 0; index < queueSize; index++) {
            inputhelper[index] = new byte[64 + chunkSize];
            outputhelper[index] = new byte[64 + chunkSize + 64];
        }

        long position = 0;
        while (true) {
            Future<Object[]> head = futures[readIndex];
            if ((head == null) || (!head.isDone())) {
                Future<Object[]> writeFuture = futures[writeIndex];
                if (writeFuture != null) { // queue full -- wait for the current write slice to become available
                    writeFuture.get();
                    continue;
                }
                // chunk header: 8-byte chunk length, 8-byte inner length (both big-endian) and 16-byte IV
                final byte[] header = new byte[32];
                // A stream ending exactly at a chunk boundary without a zero-length terminating
                // chunk is rejected, so truncation is detected.
                int count = readAllInput.read(header);
                if (count <= 0)
                    throw new BadPaddingException("no terminating chunk");
                if (count != header.length)
                    throw new BadPaddingException("cut chunk header");
                final long inputLength = ByteBuffer.wrap(header, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong();
                final long outputLength = ByteBuffer.wrap(header, 8, 8).order(ByteOrder.BIG_ENDIAN).getLong();
                // Both lengths come from the input and are range-checked before they are cast to
                // int or used to size a read.
                if ((inputLength < 0) || (inputLength > 2L * chunkSize))
                    throw new BadPaddingException("chunk length out of range");
                if ((outputLength < 0) || (outputLength > 2L * inputLength))
                    throw new BadPaddingException("inner chunk length out of range");
                final int inputLengthInt = (int) inputLength;
                final byte[] inputBuffer = inputhelper[writeIndex];
                final byte[] obytes = outputhelper[writeIndex];
                // The input buffer holds 64 + chunkSize bytes, while the range check above allows
                // up to 2 * chunkSize, so larger chunks are rejected here.
                if (inputLengthInt > inputBuffer.length)
                    throw new BadPaddingException("internal buffer too small");
                count = readAllInput.read(inputBuffer, 0, inputLengthInt);
                if (count < inputLengthInt)
                    throw new BadPaddingException("cut chunk");
                final byte[] iv = new byte[16];
                ByteBuffer.wrap(header, 16, 16).get(iv);
                final int length = count;
                final int ilength = (int) outputLength;
                final long offset = position;
                // to the queue for parallel processing
                futures[writeIndex] = workers.submit(new Callable<Object[]>() {
                    @Override
                    public Object[] call() throws GeneralSecurityException {
                        return decrypt(inputBuffer, length, ilength, offset, key, iv, obytes);
                    }
                });

                writeIndex++;
                writeIndex %= futures.length;

                // A zero inner length marks the terminating chunk; count is reused so that
                // position advances by the plaintext length, matching the offsets used during
                // encryption.
                if ((count = (int) outputLength) == 0) { // end of input: only reading rest of calculation results from the queue
                    // Any byte after the terminating chunk makes the whole input invalid.
                    if (readAllInput.read() != -1)
                        throw new BadPaddingException("excess bytes after last chunk");
                    while (true) {
                        Future<Object[]> readFuture = futures[readIndex];
                        if (readFuture == null) {
                            for (Future<Object[]> item : futures)
                                assert item == null;
                            return;
                        }
                        Object[] result = readFuture.get();
                        output.write((byte[]) result[0], (int) result[1], (int) result[2]);
                        futures[readIndex] = null;
                        readIndex++;
                        readIndex %= futures.length;
                    }
                }
                position += count;
            } else { // head is done: write its result
                // A failure inside a worker, including a BadPaddingException, arrives here wrapped
                // in an ExecutionException and leaves decrypt as an IOException.
                Object[] result = head.get();
                output.write((byte[]) result[0], (int) result[1], (int) result[2]);
                futures[readIndex] = null;
                readIndex++;
                readIndex %= futures.length;
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", concurrency " + concurrency + ", queue factor " + queueFactor;
    }

    {
        // This initializer runs after the field initializer of defaultQueueFactor, so the defaults
        // are valid even before init, and toString can show them.
        cores = Runtime.getRuntime().availableProcessors();
        // The default is 1.5 times the core count, rounded down, and at least 1. For example, 3
        // cores give 4 threads and 1 core gives 1 thread.
        defaultConcurrency = Math.max(cores + cores / 2, 1);
        concurrency = defaultConcurrency;
        queueFactor = defaultQueueFactor;
    }
}
