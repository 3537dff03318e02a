/*
 * Opens TCP connections to a named host and port: it resolves the name, tries the addresses in an
 * order set by the IPv4/IPv6 require and prefer properties, optionally goes through a SOCKS proxy,
 * and then wraps the socket in the communication stack. Each direct connect attempt is registered
 * in a shared map, so killConnecting, called from another thread, can close pending attempts by
 * target or by age. A shared kill counter tells connect0 whether a failure came from such a kill.
 * A single scheduled thread can close attempts that outlast a grace time. Non-numeric port names
 * are resolved through a services file, which is read once and cached.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Log;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.monitoring.DaemonizingThreadFactory;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.ClientId;
import com.solrefen.primus.jce.session.Ignorer;
import com.solrefen.primus.jce.transport.Transport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TcpChannel {

    /**
     * These flags are read once at class load. requireIPv4 is checked before requireIPv6, and
     * preferIPv4 before preferIPv6, so if both flags of a pair are set only the IPv4 one takes
     * effect.
     */
    private static final boolean preferIPv4 = PrimusJceConfiguration.getBooleanProperty("TcpChannel.preferIPv4", false);
    private static final boolean preferIPv6 = PrimusJceConfiguration.getBooleanProperty("TcpChannel.preferIPv6", false);
    private static final boolean requireIPv4 = PrimusJceConfiguration.getBooleanProperty("TcpChannel.requireIPv4", false);
    private static final boolean requireIPv6 = PrimusJceConfiguration.getBooleanProperty("TcpChannel.requireIPv6", false);
    private static final boolean allowSocketTimeout = PrimusJceConfiguration.getBooleanProperty("TcpChannel.allowSocketTimeout", true);
    private static final boolean haveProxySupport = PrimusJceConfiguration.getBooleanProperty("TcpChannel.haveProxySupport", true);
    private static final boolean tryServices = PrimusJceConfiguration.getBooleanProperty("TcpChannel.tryServices", true);
    private static final String servicesFile = PrimusJceConfiguration.getStringProperty("TcpChannel.servicesFile", null);
    private static final boolean throwOnBadServicesEntries = PrimusJceConfiguration.getBooleanProperty("TcpChannel.throwOnBadServicesEntries", false);
    private static final boolean throwOnDuplicateServicesEntries = PrimusJceConfiguration.getBooleanProperty("TcpChannel.throwOnDuplicateServicesEntries", false);
    /**
     * Both values are in milliseconds and act only when above zero. The delay waits before each
     * direct connect, and the grace time arms a timer that closes a connect still pending when it
     * expires.
     */
    private static final int connectDelayMilliSeconds = PrimusJceConfiguration.getIntegerProperty("TcpChannel.connectDelayMilliSeconds", 0);
    private static final int connectGraceTimeMilliSeconds = PrimusJceConfiguration.getIntegerProperty("TcpChannel.connectGraceTimeMilliSeconds", 0);

    private static final ThreadFactory threadFactory = new DaemonizingThreadFactory("tcp-connect-interruptor");
    /**
     * One thread runs every task passed to schedule, so a slow task delays the grace-time closes
     * queued behind it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);

    public static ScheduledFuture<?> schedule(Runnable command, long delayMillis) {
        return scheduler.schedule(command, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Entry for one in-flight direct connect: the channel to close, the target it was for, and the
     * start time used by age-based kills.
     */
    private static class ConnectingMapEntry {
        final Channel channel;
        final String host;
        final int port;
        final long when = System.currentTimeMillis();

        public ConnectingMapEntry(Channel channel, String host, int port) {
            this.channel = channel;
            this.host = host;
            this.port = port;
        }

        long age() {
            return System.currentTimeMillis() - when;
        }
    }

    /**
     * counter supplies unique keys for connecting. killCount is bumped by every killConnecting
     * call, so a connect started earlier can tell that a kill happened while it ran.
     */
    private static final AtomicLong counter = new AtomicLong(0);
    private static final ConcurrentMap<Long, ConnectingMapEntry> connecting = new ConcurrentHashMap<Long, ConnectingMapEntry>();
    private static final AtomicLong killCount = new AtomicLong(0);

    private static final ThreadLocal<Long> socketTimeoutNanosSetting = new ThreadLocal<Long>();

    /**
     * Sets the socket timeout for channels this thread opens later and returns the previous value
     * so the caller can restore it; null means new channels get no timeout set.
     */
    public static Long socketTimeoutNanos(Long socketTimeoutNanos) {
        Long old = socketTimeoutNanosSetting.get();
        socketTimeoutNanosSetting.set(socketTimeoutNanos);
        return old;
    }

    public static ByteChannel connect(String host, int port) throws IOException {
        return connect(host, port, null);
    }

    public static ByteChannel connect(String host, int port, Transport transport) throws IOException {
        return connect(host, port, null, transport);
    }

    /**
     * toclose stays set until the stack is built, so if recording the local address or building
     * the stack throws, the finally closes the socket. A local address that is not an
     * InetSocketAddress is recorded by its string form.
     */
    public static ByteChannel connect(String host, int port, String user, Transport transport) throws IOException {
        SocketChannel c = connect0(host, port, user);
        Closeable toclose = c;
        try {
            Object addr = c.getLocalAddress();
            if (addr instanceof InetSocketAddress) {
                addr = ((InetSocketAddress) addr).getAddress().getHostAddress();
            }
            ClientId.setlocalAddress(String.valueOf(addr));
            ByteChannel bc = CommunicationStackBuilder.buildCommunicationStack(c, transport);
            toclose = null;
            return bc;
        } finally {
            Ignorer.close(toclose);
        }
    }

    public static SocketChannel connect0(String host, int port) throws IOException {
        return connect0(host, port, null, null);
    }

    public static SocketChannel connect0(String host, int port, String user) throws IOException {
        return connect0(host, port, user, null);
    }

    public static SocketChannel connect0(String host, int port, Log log) throws IOException {
        return connect0(host, port, null, log);
    }

    /**
     * With a require flag set, only addresses of that family are tried, and the call ends after
     * that pass. It throws the first failure, or UnknownHostException if no address matched.
     * Otherwise a prefer flag tries that family first, and then every address is tried in
     * resolution order.
     */
    public static SocketChannel connect0(String host, int port, String user, Log log) throws IOException {

        if (log == null) {
            log = Loggers.COMM_LOG;
        }

        // Snapshot of the kill counter: after any later killConnecting call, for any target, the
        // next failed attempt rethrows instead of moving on to the next address.
        long initialKillCount = killCount.get();

        // The finally logs even when resolveHost throws, because addrs is still null then; that
        // UnknownHostException then propagates.
        InetAddress[] addrs = null;
        try {
            addrs = resolveHost(host);
        } finally {
            if (addrs == null) {
                log.log(host, "doesn't resolve to anything");
            }
        }
        // An empty address array also ends here.
        if (addrs == null || addrs.length == 0) {
            throw new UnknownHostException("no IP address available for " + host);
        }

        // Holds the first connect failure, filled by the seven-argument connect0 so later steps
        // can rethrow it.
        IOException[] f = { null };
        SocketChannel sc = null;

        for (InetAddress addr : addrs) {
            log.log(host, "resolves to", addr instanceof Inet4Address ? "ipv4" : null, addr instanceof Inet6Address ? "ipv6" : null, addr);
        }
        // This pass runs only with a require flag; otherwise continue skips every address.
        // Example: for addresses [IPv6, IPv4] with requireIPv4, only the IPv4 one is tried.
        for (InetAddress addr : addrs) {
            if (requireIPv4) {
                if (addr instanceof Inet4Address) {
                    sc = connect0(host, addr, port, user, initialKillCount, f, log);
                }
            } else if (requireIPv6) {
                if (addr instanceof Inet6Address) {
                    sc = connect0(host, addr, port, user, initialKillCount, f, log);
                }
            } else {
                continue;
            }
            if (sc != null) return sc;
        }

        if (f[0] != null)
            throw f[0];
        if (requireIPv4)
            throw new UnknownHostException("no IPv4 address available for " + host);
        if (requireIPv6)
            throw new UnknownHostException("no IPv6 address available for " + host);

        // With a prefer flag, the preferred family is tried first. Its failures don't stop the
        // final pass, which tries every address again, including those already tried here.
        for (InetAddress addr : addrs) {
            if (preferIPv4) {
                if (addr instanceof Inet4Address) {
                    sc = connect0(host, addr, port, user, initialKillCount, f, log);
                }
            } else if (preferIPv6) {
                if (addr instanceof Inet6Address) {
                    sc = connect0(host, addr, port, user, initialKillCount, f, log);
                }
            } else {
                continue;
            }
            if (sc != null) return sc;
        }

        for (InetAddress addr : addrs) {
            sc = connect0(host, addr, port, user, initialKillCount, f, log);
            if (sc != null) return sc;
        }

        if (f[0] != null)
            throw f[0];
        throw new IOException("all connect attempts returned null; giving up");
    }

    /**
     * Runs one attempt and turns an IOException into null, so the caller moves to the next
     * address. The exception is stored in f only if f is still empty. When killCount no longer
     * matches the snapshot, the exception is rethrown instead.
     */
    private static SocketChannel connect0(String host, InetAddress address, int port, String user, long expectedKillCount, IOException[] f, Log log) throws IOException {
        assert log != null;
        try {
            return connect0(host, address, port, user, log);
        } catch (IOException e) {
            if (killCount.get() != expectedKillCount) // killed? => not from this attempt
                throw e;
            if (f != null && f[0] == null)
                f[0] = e;
            return null;
        }
    }

    /**
     * Connects to one address, through SOCKS if a proxy is configured, otherwise directly with the
     * optional delay and grace timer, and returns the connected channel.
     */
    private static SocketChannel connect0(String host, InetAddress address, int port, String user, Log log) throws IOException {
        assert log != null;
        String[] socksProxyConfiguration = getSocksProxyConfiguration();
        // If socksConnect returns null, the code falls through to a direct connect. A proxy
        // failure is rethrown with the proxy type ("socks" by default) and the proxy host:port in
        // its message. A null proxy port becomes -1, and a non-numeric one goes through
        // resolveTcpPort, which can throw NumberFormatException.
        if (socksProxyConfiguration != null) {
            String socksProxyHost = socksProxyConfiguration[0];
            String socksProxyPortString = socksProxyConfiguration[1];
            String socksProxy = socksProxyHost + ":" + socksProxyPortString;
            log.log("using socks proxy at", socksProxy);
            int socksProxyPort = socksProxyConfiguration[1] == null ? -1 : resolveTcpPort(socksProxyConfiguration[1]);
            try {
                SocketChannel sc = ProxySupport.socksConnect(socksProxyHost, socksProxyPort, host, address, port, user);
                if (sc != null) return sc;
            } catch (IOException e) {
                String proxyType = ProxySupport.getStringProperty("socksProxyType");
                if (proxyType == null) {
                    proxyType = "socks";
                }
                throw new IOException(proxyType + " connect to " + socksProxy + " failed: " + e, e);
            }
        }
        SocketChannel channel = socketChannel();
        assert channel != null;
        // The entry is registered before connecting so killConnecting can close the channel while
        // connect blocks; the finally always removes it.
        Long i = counter.getAndIncrement();
        connecting.put(i, new ConnectingMapEntry(channel, host, port));
        Closeable toclose = null;
        try {
            InetSocketAddress a = new InetSocketAddress(address, port);
            log.log(Levels.info, "connecting to", a);
            {
                // Spins without sleeping until the delay ends or another thread closes the
                // channel, for example through killConnecting.
                int d = connectDelayMilliSeconds;
                if (d > 0) {
                    log.log(Levels.info, "connecting with delay:", d, "milliseconds");
                    long end = System.currentTimeMillis() + d; // ignore overflow
                    while (System.currentTimeMillis() < end) {
                        if (!channel.isOpen()) {
                            log.log(Levels.info, "connecting with delay:", "channel is closed");
                            break;
                        }
                    }
                    log.log(Levels.info, "connecting with delay:", "delay done", channel.isOpen() ? null: "; channel is closed");
                }
            }
            {
                int g = connectGraceTimeMilliSeconds;
                // The holder is cleared as soon as connect returns, so a timer firing later finds
                // null and leaves the connected channel open; the timer itself is not cancelled.
                Closeable[] toCloseHolder = { channel };
                if (g > 0) {
                    Log capturedLog = log;
                    assert capturedLog != null;
                    InetAddress capturedAddress = address;
                    // closes the channel if the connect is still pending when the grace time expires
                    schedule(new Runnable() {
                        public void run() {
                            Closeable tocl = toCloseHolder[0];
                            if (tocl != null) {
                                capturedLog.log(Levels.info, "killing connect attempt to", tocl , capturedAddress);
                                Ignorer.close(tocl);
                            }
                        }
                    }, g);
                }
                channel.connect(a);
                // toclose covers the step between connect and return: if DiagnosticContext.put
                // throws, the finally closes the connected channel.
                toclose = channel;
                toCloseHolder[0] = null;
            }
            DiagnosticContext.put(a);
            {
                SocketChannel t = channel;
                toclose = null;
                return t;
            }
        } finally {
            connecting.remove(i);
            Ignorer.close(toclose);
        }
    }

    private static String[] getSocksProxyConfiguration() {
        if (haveProxySupport)
            return ProxySupport.getSocksProxyConfiguration();
        else
            return null;
    }

    public static int killConnecting(String host, int port) {
        return killConnecting(host, port, -1);
    }

    public static int killConnecting(long connectTimeoutMillis) {
        return killConnecting(null, -1, connectTimeoutMillis);
    }

    /**
     * Bumps killCount first, then closes matching pending channels and returns how many it closed.
     * With a null host and a non-negative timeout, it closes entries at least that old; for
     * example, timeout 5000 closes an attempt started 6000 ms ago. Otherwise it closes entries
     * whose host equals host (null-safe) and whose port matches.
     */
    private static int killConnecting(String host, int port, long connectTimeoutMillis) {
        killCount.incrementAndGet();
        int killed = 0;
        for (ConnectingMapEntry n : connecting.values()) {
            boolean kill;
            if (host == null && connectTimeoutMillis >= 0) {
                kill = n.age() >= connectTimeoutMillis;
            } else {
                assert n != null;
                kill = equals(n.host, host) && n.port == port;
            }
            if (kill) {
                ++killed;
                Ignorer.close(n.channel);
            }
        }
        return killed;
    }

    /**
     * Applies this thread's timeout setting, clamped to between 0 and one day and converted to
     * milliseconds; for example, 2500000000 ns becomes 2500. A negative setting becomes 0, which
     * Socket treats as no timeout. If setting the timeout fails, this is logged and the channel is
     * still returned.
     */
    private static SocketChannel socketChannel() throws IOException {
        SocketChannel sc = SocketChannel.open();
        if (allowSocketTimeout) {
            Long st = socketTimeoutNanosSetting.get();
            if (st != null) {
                long maxTimeout = TimeUnit.DAYS.toNanos(1);
                assert TimeUnit.NANOSECONDS.toMillis(maxTimeout) < Integer.MAX_VALUE;
                long stn = Math.min(Math.max(st, 0), maxTimeout);
                try {
                    sc.socket().setSoTimeout((int) TimeUnit.NANOSECONDS.toMillis(stn));
                } catch (RuntimeException e) {
                    Loggers.WARN_LOG.log("network socket timeout set attempt:", e);
                }
            }
        }
        return sc;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean equals(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return a.equals(b);
    }

    public static InetAddress[] resolveHost(String host) throws UnknownHostException {
        return IpAddr.getAllByName(host);
    }

    /**
     * Numeric strings are parsed directly, so "8080" gives 8080. Otherwise, when tryServices is
     * on, the name is looked up in the services map. If that lookup fails, its exception is
     * attached as suppressed to the original NumberFormatException, which is what gets thrown.
     */
    public static int resolveTcpPort(String port) {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            if (tryServices) {
                try {
                    return resolveTcpPortByServices(port);
                } catch (IOException | RuntimeException f) {
                    AddSuppressed.addSuppressed(e, f);
                }
            }
            throw e;
        }
    }

    /**
     * Throws IllegalArgumentException for a null or unknown name, and IOException when the
     * services file could not be read.
     */
    public static int resolveTcpPortByServices(String port) throws IOException {
        if (port == null)
            throw new IllegalArgumentException("null port");
        Integer i = getServices().get(port);
        if (i == null)
            throw new IllegalArgumentException(port + " service not found");
        return (int) i;
    }

    /**
     * Lazy one-time load state, guarded by the lock of getServices.
     */
    private static boolean servicesToRead = true;
    private static Map<String, Integer> services = null;
    private static IOException servicesReadException = null;

    /**
     * The file is read at most once per class load, and a read IOException is cached and rethrown
     * on every call. If reading fails with a runtime exception, that exception escapes once,
     * services stays null, and later calls throw "no services available".
     */
    private static synchronized Map<String, Integer> getServices() throws IOException {
        if (servicesToRead) {
            servicesToRead = false;
            try {
                services = readServicesFile();
            } catch (IOException e) {
                servicesReadException = e;
            }
        }
        IOException e = servicesReadException;
        if (e != null)
            throw e;
        if (services == null)
            throw new IOException("no services available");
        return services;
    }

    /**
     * Parses lines of the form name, port/protocol, then aliases; for example, "http 80/tcp www #
     * web" maps both http and www to 80. Blank lines and lines whose first token starts with '#'
     * are skipped. Malformed lines are skipped unless throwOnBadServicesEntries is set. The
     * default path is /etc/services.
     */
    private static Map<String, Integer> readServicesFile() throws IOException {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
        String sf = servicesFile == null ? "/etc/services" : servicesFile;
        try (BufferedReader r = FileStreams.bufferedReader(sf)) {
            for (;;) {
                String l = r.readLine();
                if (l == null) break;
                StringTokenizer t = new StringTokenizer(l, " \t");
                if (!t.hasMoreTokens()) continue;
                String cannonical_name = t.nextToken();
                if (cannonical_name.startsWith("#")) continue;
                if (!t.hasMoreTokens()) {
                    if (throwOnBadServicesEntries)
                        throw new IOException("bad line in services file (no port number): " + l);
                    continue;
                }
                String port_number_tcp_or_udp = t.nextToken();
                int p = port_number_tcp_or_udp.indexOf("/");
                if (p == -1) {
                    if (throwOnBadServicesEntries)
                        throw new IOException("bad line in services file (bad port number specification): " + l);
                    continue;
                }
                // Entries for other protocols, such as udp, are skipped silently even when
                // throwOnBadServicesEntries is set.
                if (!port_number_tcp_or_udp.substring(p + 1).equals("tcp"))
                    continue;
                Integer port;
                try {
                    port = Integer.valueOf(port_number_tcp_or_udp.substring(0, p));
                } catch (NumberFormatException e) {
                    if (throwOnBadServicesEntries)
                        throw new IOException("bad line in services file (bad port number specification): " + l + ": " + e, e);
                    continue;
                }
                // The first entry for a name wins. A later duplicate name skips its whole line,
                // aliases included, unless throwOnDuplicateServicesEntries is set.
                if (map.containsKey(cannonical_name)) {
                    if (throwOnDuplicateServicesEntries)
                        throw new IOException("duplicate service entry in services file, at: " + l);
                    continue;
                }
                map.put(cannonical_name, port);
                // Tokens after the port are aliases until one starts with '#'. An alias that is
                // already present keeps its earlier port.
                while (t.hasMoreTokens()) {
                    String alias = t.nextToken();
                    if (alias.startsWith("#"))
                        break;
                    if (map.containsKey(alias)) {
                        if (throwOnDuplicateServicesEntries)
                            throw new IOException("duplicate service alias in services file, at: " + l);
                    } else {
                        map.put(alias, port);
                    }
                }
            }
            return map;
        }
    }
}
