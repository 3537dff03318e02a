/*
 * Ordered connection lifecycle states; next() returns the following declared state and throws
 * IllegalStateException when called on CLOSED.
 */
package com.solrefen.primus.jce.tcp;

public enum ConnectionState {
    VIRGIN, TCPCONNECTED, UNAUTHENTICATED, AUTHENTICATED, CONNECTED, CLOSED;

    public ConnectionState next() {
        try {
            return values()[ordinal() + 1];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalStateException("can't further advance " + getClass().getSimpleName() + ", from " + this);
        }
    }

}
