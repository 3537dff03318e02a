/*
 * Builds a fixed identifier for this JVM of the form PrimusJce@version@runtime name@IP
 * addresses@MACs, where any part that throws a RuntimeException becomes the text "null". The value
 * is stored once in fixClientId when the class loads, and createFixClientId can also be called
 * directly for a fresh copy.
 */
package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.monitoring.UnixTools;

import java.lang.management.ManagementFactory;

@SuppressWarnings("Javadoc")
class FixClientId {

    static final String CLIENT_ID_PLATFORM_PREFIX = "PrimusJce";

    /**
     * Computed during class initialization; it is null only if createFixClientId returns null.
     */
    static final String fixClientId = createFixClientId();

    /**
     * A component is "null" if it could not be determined.
     */
    static String createFixClientId() {
        final String providerVersionPart, processNodePart, networkPart;
        try {
            providerVersionPart = createFixClientId_ProviderVersionPart();

            processNodePart = createFixClientId_ProcessNodePart();

            networkPart = createFixClientId_NetworkPart();
        } catch (final RuntimeException e) {
            return null;
        }

        return providerVersionPart + "@" + processNodePart + "@" + networkPart;
    }

    private static String createFixClientId_ProviderVersionPart() {
        try {
            return CLIENT_ID_PLATFORM_PREFIX + "@" + PrimusProvider.getProviderVersionNumber();
        } catch (final RuntimeException e) {
            return null;
        }
    }


    private static String createFixClientId_ProcessNodePart() {
        try {
            // The runtime MXBean name depends on the JVM; NetClientId reads it as pid@host.
            return ManagementFactory.getRuntimeMXBean().getName();
        } catch (final RuntimeException e) {
            // XXX -- not MBean-server or what else to provide JMX-based server client-id part
            return null;
        }
    }

    private static String createFixClientId_NetworkPart() {
        try {
            // IP addresses and MACs are joined by '@', so this part alone adds two '@'-separated
            // fields to the identifier.
            return UnixTools.getIpAddresses() + "@" + UnixTools.getMacs();
        } catch (final RuntimeException e) {
            return null;
        }
    }
}
