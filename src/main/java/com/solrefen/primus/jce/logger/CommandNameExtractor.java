/*
 * Defers turning a serializable's command id into a readable name until toString is called, so the
 * work is done only if the text is needed.
 */
package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.serialization.Header;
import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.serialization.Request;

/**
 * Extracts the command name.
 *
 */
public class CommandNameExtractor {

    private final PrimusSerializable serializable;

    public CommandNameExtractor(final PrimusSerializable serializable) {
        this.serializable=serializable;
    }

    @Override
    public String toString() {
        // Anything other than a Request, including null, yields the empty string.
        return (serializable instanceof Request) ? Header.commandHashToStringSimple(((Request) serializable).getCommandId()) : "";
    }

}
