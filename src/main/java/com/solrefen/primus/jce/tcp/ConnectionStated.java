package com.solrefen.primus.jce.tcp;

/**
 * A channel that knows how far its connection has come, see {@link ConnectionState}.
 */
public interface ConnectionStated {

    /**
     * Advances the connection state by one step; does nothing in the last state.
     */
    void nextConnectionState();

    ConnectionState getConnectionState();

}
