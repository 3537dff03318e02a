/*
 * Sends performance test commands to the HSM through a RequestBroker in one of two modes,
 * optionally carrying a zero-filled data part of a fixed size. The constructors validate the mode
 * and size once. Each fetch call then builds a request and throws on a non-success status. A
 * single transaction number is taken when the object is created and is reused by every fetch call.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

public class PerformanceProbe {
    private static final int DEFAULT_MODE = 1;

    private final int mode, payload;
    private final RequestBroker broker;
    private final int session = HsmTransactionNumber.INSTANCE.next();

    public PerformanceProbe() {
        this(DEFAULT_MODE);
    }

    public PerformanceProbe( int mode ) {
        this(mode, 0);
    }

    public PerformanceProbe( int mode, int payload ) {
        this(SharedTransport.getSharedTransport(), mode, payload);
    }

    public PerformanceProbe( Transport transport ) {
        this(transport, DEFAULT_MODE);
    }

    public PerformanceProbe( Transport transport, int mode ) {
        this(transport, mode, 0);
    }

    public PerformanceProbe( Transport transport, int mode, int payload ) {
        broker = RequestBroker.getBroker(transport);
        // Called only for its check: mode values other than 1 and 2 raise IllegalArgumentException
        // before any field is set.
        jceCommandFor(mode); // throws IAE for bad mode
        if ( payload < 0 ) {
            throw new IllegalArgumentException("negative payload size");
        }
        this.mode = mode;
        this.payload = payload;
    }

    public void fetch() {
        final Request req;
        // A size of 0 sends no payload; otherwise a RANDOM_DATA part of that many zero bytes is
        // sent, for example 16 bytes for a payload of 16.
        if ( payload == 0 ) {
            req = new Request( session, jceCommandFor(mode) );
        } else {
            final Payload p = new Payload(new PayloadPart( PayloadTypes.RANDOM_DATA, new byte[payload]));
            req = new Request( session, jceCommandFor(mode), p );
        }
        Response r = broker.getResponseForRequest(req);
        assert r.getHsmTransactionId() == session;
        SpiHelper.checkStatus(r);
    }

    private static int jceCommandFor(int mode) {
        if (mode == 1) {
            return JceCommands.TEST_PERFORMANCE_1;
        }
        if (mode == 2) {
            return JceCommands.TEST_PERFORMANCE_2;
        }
        throw new IllegalArgumentException("illegal performance probe mode " + mode);
    }
}
