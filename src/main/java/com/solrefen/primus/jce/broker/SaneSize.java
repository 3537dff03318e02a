/*
 * Measures each outgoing request and uses the size in two ways. serviceSimple can reject a request
 * larger than the transport's sane chunk size, if "SaneSize.check" is on, and stores the size in a
 * per-thread slot. serviceSync takes and clears that slot after the downstream call. If an
 * AsyncBrokerException escaped and the stored size exceeds the transport's maximum sane in-data
 * size, it adds a size hint to the exception. The transport comes from the last layer of the stack
 * via TransportFinder.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.Transport;

import java.util.concurrent.atomic.AtomicReference;

class SaneSize extends BrokerStack {

    /**
     * Off by default, so oversized requests are sent and only explained afterwards by the hint.
     */
    private final boolean check = PrimusJceConfiguration.getBooleanProperty("SaneSize.check", false);

    private final boolean hint = PrimusJceConfiguration.getBooleanProperty("SaneSize.hint", true);

    private final boolean wrap = PrimusJceConfiguration.getBooleanProperty("SaneSize.wrap", false);

    SaneSize(BrokerStack next) { super(next); }

    @Override
    public Request serviceSimple(Request request) {
        if (request != null) {
            final int i = request.size();
            // Two stages: the constant small limit is checked first, and the transport lookup runs
            // only for requests above it.
            if (check) {
                final int smallSaneChunkSize = SpiHelper.SMALL_SANE_CHUNK_SIZE;
                Loggers.SNTY_LOG.log("sane-size module: pre-checking request size", i, "against small sane chunk size", smallSaneChunkSize);
                // checking small-sane-chunk-size must be much faster than normal-sane-chunk-size because no getTransport or getChunkSize must be called
                if (i > smallSaneChunkSize) {
                    // might still be sane
                    final int saneChunkSize = SpiHelper.SANE_CHUNK_SIZE(findTransport());
                    Loggers.SNTY_LOG.log("sane-size module: checking request size", i, "against this transport's sane chunk size", saneChunkSize);
                    if (i > saneChunkSize)
                        throw new PrimusProviderException("too much payload data (" + i + " bytes exceeds " + saneChunkSize + " bytes)");
                }
            }
            // Stored even when check is off, so the hint in serviceSync can use it.
            size.get().set(i);
        }
        return request;
    }

    @Override
    public Response serviceSync(Request request) {
        Integer j = null;
        try {
            try {
                return super.serviceSync(request);
            }
            finally {
                // Runs whether the call returned or threw, so a size from this request never
                // carries over to the next request on the thread.
                j = size.get().getAndSet(null);
            }
        }
        catch (AsyncBrokerException e) {
            // Only AsyncBrokerException gets the hint; any other exception passes through
            // untouched.
            if (hint && j != null) {
                final int i = j;
                final int maxSaneInDataSize = SpiHelper.MAX_SANE_IN_DATA_SIZE(findTransport());
                if (i > maxSaneInDataSize) {
                    final String m = "too much payload data (" + i + " bytes exceeds " + maxSaneInDataSize + " bytes)";
                    // With wrap, a new exception carrying the original as cause and in its message
                    // is thrown in its place; otherwise the original is thrown with the hint
                    // attached.
                    if (wrap)
                        e = new AsyncBrokerException(m + ": " + e, e);
                    else
                        AddSuppressed.addCausingOrSuppressed(e, new PrimusProviderException("hint: maybe " + m));
                }
            }
            throw e;
        }
    }

    /**
     * One holder per thread; null means no size was recorded by serviceSimple on this thread.
     */
    private final ThreadLocal<AtomicReference<Integer>> size = new ThreadLocal<AtomicReference<Integer>>() {
        @Override
        protected AtomicReference<Integer> initialValue() { return new AtomicReference<>(null); }
    };

    private Transport findTransport() { return TransportFinder.findTransport(this); }

}
