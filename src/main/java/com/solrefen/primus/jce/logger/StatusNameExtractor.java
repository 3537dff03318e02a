package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.serialization.PrimusSerializable;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.StatusIds;

/**
 * Extracts the status name.
 *
 */
public class StatusNameExtractor {

    private final PrimusSerializable serializable;

    public StatusNameExtractor(final PrimusSerializable serializable) {
        this.serializable=serializable;
    }

    @Override
    public String toString() {
        // Only a Response carries a status. Anything else, including null, yields "". The lookup
        // runs only when toString is called.
        return (serializable instanceof Response) ? StatusIds.getName(((Response) serializable).getStatus()) : "";
    }

}
