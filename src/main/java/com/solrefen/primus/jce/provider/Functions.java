/*
 * Answers whether the peer implements a numbered command, using the shared transport by default.
 * The answer comes from a dotted info string fetched through StatusFetch. Its first field is the
 * highest key-command number and its second field the highest login-command number. A peer without
 * LIST_FUNCTIONS is judged by a fixed table instead. Such a peer is detected either from
 * protocolFlags in the transport's Context or from an UNKNOWN_COMMAND reply.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.StatusFetch;
import com.solrefen.primus.jce.tcp.Context;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

public class Functions {

    public static String fetchImplementedFunctionsInfo() {
        return fetchImplementedFunctionsInfo(SharedTransport.getSharedTransport());
    }

    public static String fetchImplementedFunctionsInfo(Transport transport) {
        return new StatusFetch(transport).fetchImplementedFunctionsInfo();
    }

    public static boolean isImplemented(int function) {
        return isImplemented(function, SharedTransport.getSharedTransport());
    }

    public static boolean isImplemented(int function, Transport transport) {
        // This shortcut skips the info request to an older peer. It applies only when the setting
        // is on, the transport has a Context module, and that Context holds an Integer under
        // "protocolFlags".
        if (fetchImplementedFunctionsInfoConsultsProtocolFlags) {
            if (transport != null) {
                Context context = (Context)transport.findModule(Context.class);
                if (context != null) {
                    Object protocolFlags = context.lookup("protocolFlags");
                    if (protocolFlags != null && protocolFlags instanceof Integer) {
                        int pfi = (Integer)protocolFlags;
                        if ((pfi & Feature.LIST_FUNCTIONS.flag()) == 0) {
                            // old PrimusServer
                            return isImplementedBeforeListImplementedFunctions(function);
                        }
                    }
                }
            }
        }
        try {
            // A new StatusFetch is built on every call.
            String implementedFunctionsInfo = fetchImplementedFunctionsInfo(transport);
            // Commands numbered below LOGIN_REQUEST are compared with the first field, all others
            // with the second. A key command numbered 35 against info "40.70" gives 35 <= 40, so
            // it counts as implemented.
            if (function < JceCommands.LOGIN_REQUEST) {
                // keys functions
                return function <= fetch(implementedFunctionsInfo, 0);
            } else {
                // login functions
                return function <= fetch(implementedFunctionsInfo, 1);
            }
        } catch (SpiException e) {
            // Any other status is rethrown, and parse errors from fetch propagate as
            // IllegalArgumentException. Only UNKNOWN_COMMAND marks a peer without the listing
            // command.
            if (e.getStatus() != StatusIds.UNKNOWN_COMMAND) {
                throw e;
            } else {
                // old PrimusServer
                return isImplementedBeforeListImplementedFunctions(function);
            }
        }
    }
    
    /**
     * Fallback table: key commands up to EKA_UNWRAP and login commands below
     * LIST_IMPLEMENTED_FUNCTIONS are treated as present.
     */
    private static boolean isImplementedBeforeListImplementedFunctions(int function) {
        if (function < JceCommands.LOGIN_REQUEST) {
            // support until EKA_UNWRAP
            return function <= JceCommands.EKA_UNWRAP;
        } else {
            // login functions before LIST_IMPLEMENTED_FUNCTIONS
            return function < JceCommands.LIST_IMPLEMENTED_FUNCTIONS;
        }
    }

    /**
     * Returns the i-th dot-separated field as an int. fetch("40.70.3", 1) drops "40." to get
     * "70.3", cuts at the next dot and parses 70. A missing, empty or non-numeric field throws;
     * NumberFormatException is itself an IllegalArgumentException.
     */
    private static int fetch(String s, int i) {
        if (i < 0) {
            throw new IllegalArgumentException("bad index");
        }
        if (s == null) {
            throw new IllegalArgumentException("no input");
        }
        for (; i > 0; i--) {
            int p = s.indexOf('.');
            if (p == -1) {
                throw new IllegalArgumentException("not enough input");
            }
            s = s.substring(p + 1);
        }
        int q = s.indexOf('.');
        if (q != -1) {
            s = s.substring(0, q);
        }
        if (s.length() == 0) {
            throw new IllegalArgumentException("empty input part");
        }
        return Integer.parseInt(s);
    }

    /**
     * Read once when the class loads, so later changes to the property have no effect.
     */
    private static final boolean fetchImplementedFunctionsInfoConsultsProtocolFlags = 
            PrimusJceConfiguration.getBooleanProperty("fetchImplementedFunctionsInfoConsultsProtocolFlags", true);
}
