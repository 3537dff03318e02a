package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;

/** A group of HSM commands of the stand-in. */
interface Commands {
    /** The response, or null if the command is not one of this group's. */
    Response handle(Request req, Payload p);
}
