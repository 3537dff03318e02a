/*
 * Adds a GET_DEVICE_INFO_EXTENDED query to StatusFetch, reusing the parent's checked fetch path,
 * authentication pre-check and decoding helpers. Each part of the answer becomes one entry mapping
 * its type name to a string. Two per-instance switches, read at construction, can drop VERSION_ID
 * parts and empty parts.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.transport.Transport;

import java.util.LinkedHashMap;

/**
 * Same as {@link StatusFetch}, extended by data from {@link JceCommands#GET_DEVICE_INFO_EXTENDED}.
 */
public class StatusFetch2 extends StatusFetch {

    /**
     * When false, empty parts are kept and shown as "-" instead of being skipped.
     */
    private final boolean suppressEmptyData = PrimusJceConfiguration.getBooleanProperty("StatusFetch.suppressEmptyData", true);

    /**
     * When true, VERSION_ID parts are left out of the extended info map.
     */
    private final boolean suppressInfoVersionData = PrimusJceConfiguration.getBooleanProperty("StatusFetch.suppressInfoVersionData", true);

    private Response fetch3(boolean check) {
        return fetch(JceCommands.GET_DEVICE_INFO_EXTENDED, check);
    }

    /**
     * Uses the parent's no-argument constructor, which takes the shared transport.
     */
    public StatusFetch2() {
    }

    public StatusFetch2(Transport transport) {
        super(transport);
    }

    public StatusFetch2(RequestBroker broker) {
        super(broker);
    }

    private Response fetch3() {
        return fetch3(true);
    }

    public LinkedHashMap<String, String> fetchExtendedDeviceInfo() {
        optionallyPreCheckAuthentication();

        Response r = fetch3();

        LinkedHashMap<String, String> m = new LinkedHashMap<>();

        Payload p = r.getPayload();
        for (PayloadPart pp : p.getParts()) {
            String s;

            byte[] data = pp.getData();
            int type = pp.getType();

            if (suppressInfoVersionData) {
                if (type == PayloadTypes.VERSION_ID) {
                    continue;
                }
            }

            // Empty data is handled before integerHeuristic, whose power-of-two length test would
            // reject length 0 anyway and pass it on to text decoding.
            if (data.length == 0) {
                if (suppressEmptyData) {
                    continue;
                }

                s = "-";
            } else if (integerHeuristic(data, type)) {
                s = extractBigIntegerString(data);
            } else {
                s = extractString(data);
            }

            // A repeated type overwrites the earlier value but keeps the earlier position in the
            // map.
            m.put(PayloadTypes.getName(type), s);
        }

        return m;
    }

}
