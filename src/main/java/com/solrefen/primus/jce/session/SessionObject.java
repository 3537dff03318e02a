package com.solrefen.primus.jce.session;

/**
 * An HSM session id (the hsmTransactionId of the requests of one SPI instance or operation). Each
 * instance is a distinct object, so it can also serve as a lock for its session.
 */
public class SessionObject {

    private final int session;

    public SessionObject(final int session) {
        this.session = session;
    }

    public int intValue() {
        return session;
    }
}
