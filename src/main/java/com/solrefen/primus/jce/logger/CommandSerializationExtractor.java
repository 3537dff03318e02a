package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.serialization.PrimusSerializable;

/**
 * Extracts the contents of what is sent or received.
 *
 */
public class CommandSerializationExtractor {

    private final PrimusSerializable serializable;

    public CommandSerializationExtractor(final PrimusSerializable serializable) {
        this.serializable=serializable;
    }

    @Override
    public String toString() {
        // A Dump renders its full contents; anything else its own text, and null yields "". The
        // rendering runs only when toString is called.
        if (serializable == null)
            return "";
        return (serializable instanceof Dump) ? ((Dump) serializable).dump() : serializable.toString();
    }

}
