/*
 * HSM stand-in: a small TCP server that stands in for the Primus HSM in tests and demos. It is a
 * plain test double for a device nobody here has, not the real thing: keys live in memory, the
 * JDK does the crypto, and it speaks only the part of the wire protocol the provider's core paths
 * need (see README.md, "HSM stand-in").
 */
package com.solrefen.primus.stubs.hsm;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on 127.0.0.1, one thread per connection.
 *
 * <pre>
 * java -cp target/classes:target/test-classes:&lt;bcprov jar&gt; com.solrefen.primus.stubs.hsm.HsmStandIn \
 *      --port 2300 --user alice:some-password [--user bob:&lt;64 hex&gt;] [--users users.properties] [--verbose]
 * </pre>
 *
 * A users file holds {@code user.NAME=PASSWORD} lines, and optionally {@code port=N} and
 * {@code deviceName=...}. A password of exactly 64 hex characters is a user secret; any other is a
 * setup password, whose user secret is its password hash.
 */
public final class HsmStandIn implements Closeable {

    final Map<String, String> users;
    final String deviceName;
    final String deviceVersion = "stand-in 1.0";
    final boolean verbose;
    final KeyStoreModel keys = new KeyStoreModel();
    final AttestCommands.State attest = new AttestCommands.State(); // attestation CA, crypto log, syslog
    final Map<String, Long> counters = new ConcurrentHashMap<>();

    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connections = new AtomicInteger();
    private volatile boolean closed;

    private HsmStandIn(int port, Map<String, String> users, String deviceName, boolean verbose) throws IOException {
        this.users = new LinkedHashMap<>(users);
        this.deviceName = deviceName == null ? "HSM stand-in" : deviceName;
        this.verbose = verbose;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "hsm-stand-in-accept-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port) with users name to password. */
    public static HsmStandIn start(int port, Map<String, String> users) throws IOException {
        return new HsmStandIn(port, users, null, false);
    }

    /** Starts a stand-in configured by properties: user.NAME=PASSWORD, deviceName, verbose. */
    public static HsmStandIn start(int port, Properties p) throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("user.")) {
                users.put(k.substring(5), p.getProperty(k));
            }
        }
        return new HsmStandIn(port, users, p.getProperty("deviceName"), Boolean.parseBoolean(p.getProperty("verbose")));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = serverSocket.accept();
                s.setTcpNoDelay(true);
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "hsm-stand-in-conn-" + connections.incrementAndGet());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try {
            new Session(this, s).run();
        } catch (EOFException | SocketException e) {
            // peer went away
        } catch (Exception e) {
            log("connection ended: " + e);
        } finally {
            sockets.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    void log(String msg) {
        if (verbose) {
            System.err.println("[hsm-stand-in] " + msg);
        }
    }

    /** Fills b; returns false on a clean end of stream before the first byte if allowEof. */
    static boolean readFully(InputStream in, byte[] b, boolean allowEof) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                if (off == 0 && allowEof) {
                    return false;
                }
                throw new EOFException();
            }
            off += n;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        int port = 2300;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--verbose")) {
                p.setProperty("verbose", "true");
            } else if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value after " + a);
            } else if (a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--user")) {
                String v = args[++i];
                int c = v.indexOf(':');
                if (c <= 0) {
                    throw new IllegalArgumentException("--user takes name:password");
                }
                p.setProperty("user." + v.substring(0, c), v.substring(c + 1));
            } else if (a.equals("--users")) {
                try (InputStream in = new FileInputStream(args[++i])) {
                    Properties f = new Properties();
                    f.load(in);
                    if (f.getProperty("port") != null) {
                        port = Integer.parseInt(f.getProperty("port").trim());
                    }
                    f.remove("port");
                    p.putAll(f);
                }
            } else if (a.equals("--device-name")) {
                p.setProperty("deviceName", args[++i]);
            } else {
                throw new IllegalArgumentException("unknown argument " + a
                        + "; use --port N --user name:password --users file --device-name X --verbose");
            }
        }
        HsmStandIn server = start(port, p);
        System.out.println("HSM stand-in listening on 127.0.0.1:" + server.getPort() + " with users " + server.users.keySet());
        Thread.currentThread().join();
    }
}
