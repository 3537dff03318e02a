/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.util.function.Supplier;

/**
 * Commands the tool2 programs need: GET_USER_CHALLENGE answers the logged-in user's secret in
 * LOGINDATA_BYTES (the setup password's hash, or the 64-hex user secret itself).
 */
final class ToolCommands implements Commands {

    private final HsmStandIn server;
    private final Supplier<String> loggedInUser;

    ToolCommands(HsmStandIn server, Supplier<String> loggedInUser) {
        this.server = server;
        this.loggedInUser = loggedInUser;
    }

    @Override
    public Response handle(Request req, Payload p) {
        if (req.getCommandId() != JceCommands.GET_USER_CHALLENGE) {
            return null;
        }
        String user = loggedInUser.get();
        byte[] name = p == null ? null : p.findData(PayloadTypes.LABEL_UTF8STRING);
        if (name != null && !StringEncoding.decode(name).equals(user)) {
            return new Response(req, StatusIds.USER_NOT_LOGGED_IN); // only one's own secret
        }
        byte[] secret = Session.secretFor(server.users.get(user), true);
        if (secret == null) {
            return new Response(req, StatusIds.USER_NOT_LOGGED_IN);
        }
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, secret)));
    }
}
