package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.serialization.ProtocolCommon;
import com.solrefen.primus.jce.serialization.SerializationBase;

/**
 * Extracts the protocol version, in dotted format.
 *
 */
public class ProtocolVersionExtractor {

    private final ProtocolCommon header;

    public ProtocolVersionExtractor(final ProtocolCommon header) {
        this.header=header;
    }

    @Override
    public String toString() {
        // For example, 0x00050000 yields "0.5.0.0". A null header yields "". The formatting runs
        // only when toString is called.
        return (header == null) ? "" : SerializationBase.protocolVersionToString(header.getProtocolVersion());
    }

}
