/*
 * Supplies SecureRandom bytes and seeds by sending requests to the HSM through a shared request
 * broker, tagging each request with a session number taken once per instance at construction.
 * Seeding sends one SEED_RANDOM request, while engineNextBytes and engineGenerateSeed both go
 * through nextBytes, which splits the output into chunks of at most 20000 bytes, each fetched by
 * one GENERATE_RANDOM request in nextBytes0. A seeding failure is stored in badStateException and,
 * when exceptions are postponed, thrown later by the next non-empty generation call instead of by
 * engineSetSeed. The engine methods record call events, byte counts and min/max timing statistics.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.SecureRandomSpi;

/**
 * Implements {@link java.security.SecureRandomSpi} by requests to Primus HSM.
 *
 */
public class PrimusSecureRandomSpi extends SecureRandomSpi {

    private static final Statistics stats = Statistics.get(PrimusSecureRandomSpi.class);

    private final transient RequestBroker broker;
    /**
     * Session number sent with every request this instance makes, fixed at construction.
     */
    private final int session;

    /**
     * Read once at construction; when true, engineSetSeed keeps a failure instead of throwing it.
     */
    private final boolean shouldPostponeExceptions;
    /**
     * Failure of the most recent seeding attempt, or null; it is cleared at the start of each
     * engineSetSeed call and rethrown by nextBytes while set.
     */
    private PrimusProviderException badStateException;

    /**
     * Delegates with a null algorithm, which the other constructor ignores.
     */
    public PrimusSecureRandomSpi() {
        this((String) null);
    }

    /**
     * Construct SPI.
     *
     * @param algorithm ignored
     */
    protected PrimusSecureRandomSpi(final String algorithm) {
        super();
        this.broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
        this.session = HsmTransactionNumber.INSTANCE.next();
        this.badStateException = null;
        this.shouldPostponeExceptions = SpiHelper.shouldPostponeExceptions();
        PrimusSecureRandomSpi.stats.event("PrimusSecureRandomSpi");
    }

    @Override
    protected void engineSetSeed(final byte[] seed) {
        PrimusSecureRandomSpi.stats.event("engineSetSeed");
        PrimusSecureRandomSpi.stats.count("engineSetSeedBytes", seed == null ? 0 : seed.length);
        Loggers.API_LOG.log("setSeed");
        final long start = System.currentTimeMillis();
        // Clearing first means any later engineSetSeed call lifts a failure stored by an earlier
        // one, even a call with an empty seed.
        this.badStateException = null;
        try {
            // A null or empty seed sends nothing to the HSM and counts as success.
            if (seed != null && seed.length > 0) {
                this.setSeed(seed);
            }
            // Timing is recorded only when seeding succeeds; a failure jumps straight to the
            // catch.
            final long took = System.currentTimeMillis() - start;
            PrimusSecureRandomSpi.stats.min("engineSetSeed-took-millis-min", took);
            PrimusSecureRandomSpi.stats.max("engineSetSeed-took-millis-max", took);
        } catch (final PrimusProviderException e) {
            this.badStateException = e;
            // When postponing, the failure is swallowed here and surfaces on the next non-empty
            // nextBytes or generateSeed call.
            if (!this.shouldPostponeExceptions) {
                throw e;
            }
        }
    }

    private void setSeed(final byte[] seed) {
        assert seed != null;
        final Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.RANDOM_SEED, seed));
        final Request req = new Request(this.session, JceCommands.SEED_RANDOM, payload);
        final Response response = this.broker.getResponseForRequest(req);
        // The reply carries no data needed here, so only its status is checked.
        SpiHelper.checkStatus(response);
    }

    @Override
    protected void engineNextBytes(final byte[] bytes) {
        PrimusSecureRandomSpi.stats.event("engineNextBytes");
        PrimusSecureRandomSpi.stats.count("engineNextBytesBytes", bytes == null ? 0 : bytes.length);
        Loggers.API_LOG.log("nextBytes");
        final long start = System.currentTimeMillis();
        // Null or empty output needs no request and also skips the stored-failure check in
        // nextBytes.
        if (bytes != null && bytes.length > 0) {
            this.nextBytes(bytes);
        }
        final long took = System.currentTimeMillis() - start;
        PrimusSecureRandomSpi.stats.min("engineNextBytes-took-millis-min", took);
        PrimusSecureRandomSpi.stats.max("engineNextBytes-took-millis-max", took);
    }

    // one copy from random to thischunk, and one from there to bytes
    private static final int chunk = 20000;

    /**
     * Example: 45000 bytes are filled by three requests of 20000, 20000 and 5000 bytes, copied
     * into bytes at offsets 0, 20000 and 40000. If a chunk request fails, the earlier chunks are
     * already written and the later ones are left untouched.
     */
    private void nextBytes(final byte[] bytes) {
        assert bytes != null;
        // A stored seeding failure blocks all non-empty generation until the next engineSetSeed
        // call clears it.
        if (this.badStateException != null) {
            throw this.badStateException;
        }
        // receive in chunks but no streaming
        for (int offset = 0; offset < bytes.length; ) {
            final int rest = bytes.length - offset;
            assert rest > 0;
            final int thischunk = Math.min(rest, PrimusSecureRandomSpi.chunk);
            final byte[] thischunkcontents = new byte[thischunk];
            this.nextBytes0(thischunkcontents);
            System.arraycopy(thischunkcontents, 0, bytes, offset, thischunk);
            offset += thischunk;
        }
    }

    /**
     * Asks the HSM for exactly bytes.length random bytes and fills the whole array; a reply
     * without RANDOM_DATA, or one shorter than requested, is rejected, and any surplus beyond
     * bytes.length is dropped.
     */
    private void nextBytes0(final byte bytes[]) {
        assert bytes != null;
        final Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.RANDOM_SIZE, bytes.length));
        final Request req = new Request(this.session, JceCommands.GENERATE_RANDOM, payload);
        final Response response = this.broker.getResponseForRequest(req);
        SpiHelper.checkStatus(response);
        final byte[] data = response.getPayload().findData(PayloadTypes.RANDOM_DATA);
        if (data == null) {
            throw new ResponseException("expected data not found");
        }
        if (bytes.length > data.length) {
            throw new ResponseException("not enough data returned");
        }
        System.arraycopy(data, 0, bytes, 0, Math.min(bytes.length, data.length));
    }

    @Override
    protected byte[] engineGenerateSeed(final int numBytes) {
        // Validation runs before any statistics are recorded, so rejected calls leave no trace in
        // them.
        if (numBytes < 0) {
            throw new IllegalArgumentException("negative number of random bytes requested: " + numBytes);
        }
        final int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
        // The transport-dependent limit is consulted only for requests above the small fixed size;
        // a request at or below SMALL_SANE_CHUNK_SIZE is never checked against the transport.
        if (numBytes > smallSaneChunkSize) {
            final int saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(this.broker.getTransport());
            if (numBytes > saneChunkSize) {
                throw new IllegalArgumentException("insane number of random bytes requested: " + numBytes + " instead of " + saneChunkSize);
            }
        }
        PrimusSecureRandomSpi.stats.event("engineGenerateSeed");
        PrimusSecureRandomSpi.stats.count("engineGenerateSeedBytes", numBytes);
        Loggers.API_LOG.log("generateSeed");
        final long start = System.currentTimeMillis();
        final byte[] buf = new byte[numBytes];
        // Zero bytes returns an empty array without a request; otherwise the bytes come from the
        // same chunked path as engineNextBytes, including its stored-failure check.
        if (numBytes > 0) {
            this.nextBytes(buf);
        }
        final long took = System.currentTimeMillis() - start;
        PrimusSecureRandomSpi.stats.min("engineGenerateSeed-took-millis-min", took);
        PrimusSecureRandomSpi.stats.max("engineGenerateSeed-took-millis-max", took);
        return buf;
    }

}
