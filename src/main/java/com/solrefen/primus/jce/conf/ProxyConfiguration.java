/*
 * Keeps the most recently set proxy credentials both process-wide and per thread; each set writes
 * both slots, and reads choose between them by TransportConfiguration's thread-local preference.
 */
package com.solrefen.primus.jce.conf;

import com.solrefen.primus.jce.auth.Credentials;

import java.util.concurrent.atomic.AtomicReference;

public class ProxyConfiguration {

    private static final AtomicReference<Credentials> lastGlobalProxyCredentials = new AtomicReference<>();
    private static final ThreadLocal<Credentials> lastOfThreadProxyCredentials = new ThreadLocal<>();

    public static void setCurrentProxyCredentials(final Credentials proxyCredentials) {
        lastGlobalProxyCredentials.getAndSet(proxyCredentials);
        lastOfThreadProxyCredentials.set(proxyCredentials);
    }

    public static void unsetCurrentProxyCredentials() {
        setCurrentProxyCredentials((Credentials) null);
    }

    /**
     * With the thread-local preference on, this thread's credentials win; if none are set here,
     * the global value is returned only when fallBackFromThreadLocalToGlobal is true, otherwise
     * null.
     */
    public static Credentials getCurrentProxyCredentials() {
        if (TransportConfiguration.preferThreadLocalConfig.get()) {
            final Credentials threadCredentials = lastOfThreadProxyCredentials.get();
            if (threadCredentials != null) {
                return threadCredentials;
            }
            if (TransportConfiguration.fallBackFromThreadLocalToGlobal) {
                return lastGlobalProxyCredentials.get();
            }
            return null;
        }
        return lastGlobalProxyCredentials.get();
    }

}
