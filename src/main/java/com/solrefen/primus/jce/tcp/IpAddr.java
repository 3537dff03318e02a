package com.solrefen.primus.jce.tcp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name resolution for connecting to the HSM.
 */
public class IpAddr {

    private IpAddr() {
    }

    /**
     * Resolves a host name or an IPv4/IPv6 literal (also in brackets) to all its addresses, in
     * resolver order. Unlike InetAddress, a null or blank name is an unknown host, not the loopback
     * address.
     */
    public static InetAddress[] getAllByName(String host) throws UnknownHostException {
        final String h = host == null ? "" : host.trim();
        if (h.isEmpty()) {
            throw new UnknownHostException("no host name given");
        }
        return InetAddress.getAllByName(h);
    }
}
