/*
 * Opens a TCP connection to a remote address through a proxy and returns it as a SocketChannel.
 * socksConnect fills in default proxy settings and reads the configuration properties. It then
 * takes one of three paths: java.net.Proxy with a configured proxy type, java.net.Proxy with
 * SOCKS, or this class's own SOCKS code, which connects to the proxy and writes and reads the
 * SOCKS 4 or 5 handshake bytes itself. The SOCKS 5 path negotiates either no authentication,
 * username/password, or a CHAP method run by ProxyChap, and then sends the CONNECT request. The
 * handshake bytes in this class pass through sendAll and receiveAll, which loop until a buffer is
 * fully written or filled.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.auth.SignatureCheckFailedException;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.Ignorer;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

public class ProxySupport {

    /**
     * SOCKS version used by socksConnectByPrimusCode when neither socksVersion nor
     * TcpChannel.socksVersion is set.
     */
    private static final int DEFAULT_SOCKS_VERSION = 5;

    /**
     * Proxy port used when socksConnect receives -1.
     */
    private static final int DEFAULT_SOCKS_TCP_PORT = 1080;

    /**
     * Proxy host used when socksConnect receives a null or empty host.
     */
    private static final String DEFAULT_SOCKS_HOST = "localhost";

    /**
     * Method code that runSocks5HeaderChap offers as the only SOCKS 5 authentication method; the
     * proxy must echo it back or the handshake fails.
     */
    public static final int PRIMUS_PROXY_CHAP_SOCKS_AUTH_METHOD = 23;

    /**
     * Public string constants; the static initializer asserts that the client and server values
     * differ.
     */
    public static final String PRIMUS_PROXY_CHAP_CLIENT_MAGIC = "com.solrefen.primus.jce.tcp.ProxySupport.ClientMagic";

    public static final String PRIMUS_PROXY_CHAP_SERVER_MAGIC = "com.solrefen.primus.jce.tcp.ProxySupport.ServerMagic";

    public static final String PRIMUS_PROXY_CHAP_DIGEST_MAGIC = "com.solrefen.primus.jce.tcp.ProxySupport.DigestMagic";

    /**
     * Deprecated aliases that hold the same values as the PRIMUS_PROXY_ constants above.
     */
    @Deprecated
    public static final int CHAP_SOCKS_AUTH_METHOD = PRIMUS_PROXY_CHAP_SOCKS_AUTH_METHOD;

    @Deprecated
    public static final String CHAP_SOCKS_CLIENT_MAGIC = PRIMUS_PROXY_CHAP_CLIENT_MAGIC;

    @Deprecated
    public static final String CHAP_SOCKS_SERVER_MAGIC = PRIMUS_PROXY_CHAP_SERVER_MAGIC;

    /**
     * Set once in the static initializer and defaults to true when
     * TcpChannel.lookAtSystemProxySettingsToo is unset; when true, getStringProperty also passes
     * the JVM system property of the same name.
     */
    private static final boolean lookAtSystemProxySettingsToo;

    static {
        // Checked only when assertions are enabled; it compares the deprecated aliases, which hold
        // the same strings as the PRIMUS_PROXY_ constants.
        assert !CHAP_SOCKS_SERVER_MAGIC.equals(CHAP_SOCKS_CLIENT_MAGIC);

        lookAtSystemProxySettingsToo =
                PrimusJceConfiguration.getBooleanProperty("TcpChannel.lookAtSystemProxySettingsToo", true);
    }

    /**
     * @return null if no connection was established (as none is needed), or
     * the channel newly connected via the socks proxy
     */
    @Deprecated
    public static SocketChannel socksConnect(
            String socksProxyHost,
            int socksProxyPort,
            String host,
            InetAddress address, int port)
            throws IOException {
        // Delegates with a null user, so the SOCKS user can come only from the socksProxyUser
        // property; with neither set, an empty user name is sent.
        return socksConnect(socksProxyHost, socksProxyPort, host, address, port, null);
    }

    /**
     * @return null if no connection was established (as none is needed), or
     * the channel newly connected via the socks proxy
     */
    public static SocketChannel socksConnect(
            String socksProxyHost,
            int socksProxyPort,
            String host,
            InetAddress address, int port, String user) throws IOException {

        // -1 means no port was given; for example, (null, -1) becomes localhost:1080.
        if (socksProxyPort == -1)
            socksProxyPort = DEFAULT_SOCKS_TCP_PORT;

        if (socksProxyHost == null || socksProxyHost.length() == 0)
            socksProxyHost = DEFAULT_SOCKS_HOST;

        String socksProxyHostAndPort = socksProxyHost + ":" + socksProxyPort;

        // When the proxy is itself the target, with the same host string and port, no hop is
        // needed: null is returned and the caller must make the connection itself.
        if (Equality.equals(socksProxyHost, host) && socksProxyPort == port) {

            Loggers.COMM_LOG.log(socksProxyHostAndPort, "is already the socks connection");

            return null;
        }

        // These credentials come only from configuration, not from the user argument; they are
        // passed to the java.net paths, while the own SOCKS code reads them again itself.
        String socksProxyUser = getStringProperty("socksProxyUser");
        String socksProxyPassword = getStringProperty("socksProxyPassword");

        // A set socksProxyType wins over useJavaNetProxy, which wins over the own SOCKS code; the
        // value must name a Proxy.Type constant such as HTTP or SOCKS.
        String proxyType = getStringProperty("socksProxyType");
        // useJavaNetProxy is consulted first, then TcpChannel.useJavaNetProxy, then the default
        // false.
        boolean useJavaNetProxy =
                getBooleanProperty("useJavaNetProxy", "TcpChannel.useJavaNetProxy", false);

        Loggers.COMM_LOG.log(Levels.info, proxyType == null ? "socks" : "proxy",
                "connect to", socksProxyHostAndPort,
                proxyType == null ? null : "type", proxyType,
                useJavaNetProxy ? "useJavaNetProxy" : null);

        if (proxyType != null) {
            return connectByJavaNetProxyCode(
                    proxyType, socksProxyHost, socksProxyPort,
                    socksProxyUser, socksProxyPassword,
                    address, port);
        }

        if (useJavaNetProxy) {
            return socksConnectByJavaNetProxyCode(
                    socksProxyHost, socksProxyPort,
                    socksProxyUser, socksProxyPassword,
                    address, port);
        }

        // Only this path uses the user argument, and only when socksProxyUser is unset.
        return socksConnectByPrimusCode(socksProxyHost, socksProxyPort, host, address, port, user);
    }

    /**
     * @return the channel connected via the socks proxy
     */
    static SocketChannel socksConnectByPrimusCode(
            String socksProxyHost,
            int socksProxyPort,
            String host,
            InetAddress address, int port,
            String user) throws IOException {

        // socksVersion overrides TcpChannel.socksVersion, which overrides 5; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException before any connection is made.
        int socksVersion = getIntegerProperty("socksVersion", "TcpChannel.socksVersion", DEFAULT_SOCKS_VERSION);
        SocketChannel channel = TcpChannel.connect0(socksProxyHost, socksProxyPort);
        // toclose tracks ownership: it stays set while the handshake can fail, so the finally
        // closes the half-set-up channel, and it is cleared on success so the caller receives the
        // channel open.
        Closeable toclose = channel;
        try {
            runSocksHeader(channel, socksVersion, address, port, user);
            toclose = null; // no close of channel on success
        } finally {
            Ignorer.close(toclose);
        }

        return channel;
    }

    /**
     * Runs the SOCKS header on the channel connected to the proxy, so that
     * the channel afterwards talks to the remote server.
     *
     * @param version 4 or 5
     * @param address address of remote server to be connected after SOCKS
     * header.
     * @param port port of remote server to be connected after SOCKS header.
     */
    static void runSocksHeader(
            SocketChannel channel,
            int version,
            InetAddress address, int port,
            String user) throws IOException {

        // Any version other than 4 or 5 fails after the proxy connection already exists; the
        // caller's finally then closes it.
        if (version == 4)
            runSocks4Header(channel, address, port, user);
        else if (version == 5) {
            // CHAP replaces the normal negotiation entirely; when it is on, nothing falls back to
            // user/password or to no authentication.
            boolean useChap = getBooleanProperty("socksProxyUseChap", false);
            if (useChap)
                runSocks5HeaderChap(channel, address, port, user);
            else
                runSocks5Header(channel, address, port, user);
        } else
            throw new IllegalArgumentException("unsupported socks version " + version);
    }

    static void runSocks4Header(
            SocketChannel channel, InetAddress address, int port, String user) throws IOException {

        // getAddress gives the raw bytes in network order: 4 for IPv4 and 16 for IPv6.
        byte[] addressBytes = address.getAddress();

        String socksProxyUser = getStringProperty("socksProxyUser");

        // A configured socksProxyUser overrides the user argument.
        String userName = socksProxyUser == null ? user : socksProxyUser;
        if (addressBytes.length != 4) {
            throw new IllegalArgumentException(
                    "socks4: only IPv4 addresses supported, not "
                    + address.getClass().getName() +
                    " (size " + addressBytes.length + ")"
            );
        }

        // The request is the version, the command, the port's high and low byte, the four address
        // bytes, then the user name ended by a zero byte; for port 8080 (0x1F90) the port bytes
        // are 0x1F and 0x90.
        sendAll(channel,
                Concat.cat(
                        new byte[]{
                   /*    0    0x04 (socks version 4) */ 4,
                    /* */  /* 0x01 CONNECT */ 1,
                    /* */  (byte) ((port >> 8) & 0xff), (byte) ((port >> 0) & 0xff), // 2 bytes, port
                    /* */  addressBytes[0], addressBytes[1], addressBytes[2], addressBytes[3] // 4 bytes, IP address
                        },
                        toTerminatedBytes(userName) // user name
                ));

        // The reply is exactly 8 bytes; reading all of them leaves the channel positioned so that
        // the next byte read comes from the remote server.
        receiveAll(channel, new byte[8]);

        // ignored at present:
        // VN, CD, DSTPORT, DSTIP
    }

    static void runSocks5Header(
            SocketChannel channel, InetAddress address, int port, String user)
            throws IOException {

        String socksProxyUser = getStringProperty("socksProxyUser");
        String socksProxyPassword = getStringProperty("socksProxyPassword");

        // A null password is sent as an empty field, because encode turns null into the empty
        // string.
        String userName = socksProxyUser == null ? user : socksProxyUser;
        String password = socksProxyPassword;

        final byte[] authmode;
        // If several of these flags are set, the first in this order wins; each branch builds the
        // greeting as version 5, a method count, then the offered methods in order of preference.
        boolean socksProxyAuthenticationOnly = getBooleanProperty("socksProxyAuthenticationOnly", false);
        boolean socksProxyNoAuthenticationOnly = getBooleanProperty("socksProxyNoAuthenticationOnly", false);
        boolean socksProxyPreferNoAuthentication = getBooleanProperty("socksProxyPreferNoAuthentication", false);
        if (socksProxyAuthenticationOnly) {
            authmode = new byte[]{ /* version */ 5, /* 1 method */ 1, /* user/password */ 2 };
        } else if (socksProxyNoAuthenticationOnly) {
            authmode = new byte[]{ /* version */ 5, /* 1 method */ 1, /* no auth */ 0 };
        } else if (socksProxyPreferNoAuthentication) {
            // Preferring no authentication sends {5, 2, 0, 2}; the default {5, 2, 2, 0} puts
            // user/password first.
            authmode = new byte[]{ /* version */ 5, /* 2 methods */ 2, /* no auth */ 0, /* user/password */ 2 };
        } else {
            authmode = new byte[]{ /* version */ 5, /* 2 methods */ 2, /* user/password */ 2, /* no auth */ 0 };
        }

        sendAll(channel, authmode);

        byte[] buffer;
        // The proxy answers with its version and the single method it chose from those offered.
        receiveAll(channel, buffer = new byte[2]);

        byte version = buffer[0];
        byte authmethod = buffer[1];

        if (version != 5) {
            throw new IllegalArgumentException(
                    "socks5 setup problem: bad version number returned, " + version);
        }

        // Only no authentication (0) and user/password (2) are handled; any other choice ends the
        // handshake with IllegalArgumentException.
        if (authmethod != 2 && authmethod != 0) {
            throw new IllegalArgumentException(
                    "socks5 setup problem: authentication "
                    + "method not supported by peer, not 2 nor 0 but " + authmethod);
        }

        // The exclusive flags also reject the method the greeting did not offer, since the general
        // check above accepts either one.
        if (socksProxyAuthenticationOnly) {
            if (authmethod != 0x02) {
                throw new IllegalArgumentException("socks5 setup problem: authentication method: "
                        + "wanted 2, got " + authmethod);
            }
        } else if (socksProxyNoAuthenticationOnly) {
            if (authmethod != 0x00) {
                throw new IllegalArgumentException("socks5 setup problem: authentication method: "
                        + "wanted 0, got " + authmethod);
            }
        }

        if (authmethod == 2) {
            // The subnegotiation is version byte 1, then the user name and the password, each as a
            // length byte followed by up to 255 encoded bytes; a longer value throws
            // IllegalArgumentException before anything is sent.
            sendAll(channel,
                    Concat.cat(
                            new byte[]{
                        /* 0x01 user authentication */ 1
                            },
                            // Username/Password Authentication message
                            toPrefixedBytes(userName),
                            toPrefixedBytes(password)
                    ));

            receiveAll(channel, buffer = new byte[2]); // authentication reply

            version = buffer[0];
            byte authError = buffer[1];

            // This reply carries its own version 1, not 5, and a status of 0 means accepted.
            if (version != 1) {
                throw new IllegalArgumentException(
                        "socks5 authentication problem: bad version returned, " + version);
            }

            if (authError != 0) {
                throw new IllegalArgumentException(
                        "socks5 authentication failed, " + authError);
            }

        }
        // No authentication, user/password and CHAP all end with the same CONNECT request.
        runSocks5HeaderRest(channel, address, port);
    }

    static void runSocks5HeaderRest(
            SocketChannel channel, InetAddress address, int port)
            throws IOException {
        byte[] buffer;

        // The remote server is always addressed by IP, since no domain-name address type is ever
        // sent.
        byte[] addressBytes = address.getAddress();

        if (addressBytes == null) {
            throw new IllegalArgumentException(
                    "socks5: no IP address");
        }

        // Address type 1 marks a 4-byte IPv4 address and type 4 a 16-byte IPv6 address, in both
        // the request and the reply.
        final byte ipversion;
        if (addressBytes.length == 4) {
            ipversion = 1;
        } else if (addressBytes.length == 16) {
            ipversion = 4;
        } else {
            throw new IllegalArgumentException(
                    "socks5: unsupported IP address size " + addressBytes.length
                    + " (" + address.getClass().getName() + ")");
        }

        // CONNECT
        sendAll(channel,
                Concat.cat(
                        new byte[]{
                            /* 0 0x05 5 */ 5, /* 1 0x01 CONNECT */ 1,
                            /* 2 0x00 */ 0, /* 3 address type */ ipversion
                        },
                        addressBytes, // IP address
                        new byte[]{(byte) ((port >> 8) & 0xff), (byte) ((port >> 0) & 0xff)}) // 2 bytes, port
        );

        // reply
        receiveAll(channel, buffer = new byte[2]);

        // Only the version and the reply code are read first, so a failure is reported before the
        // rest of the reply is parsed.
        byte version = buffer[0];
        byte error = buffer[1];

        if (version != 5) {
            throw new IllegalArgumentException(
                    "socks5 connect-through problem: bad version returned, " + version);
        }
        // Reply codes 4 and 5 become the java.net exception types for an unreachable host and a
        // refused connection, with the original message kept as the cause; other codes throw
        // IllegalArgumentException.
        if (error != 0) {
            IllegalArgumentException exc = new IllegalArgumentException(
                    "socks5 connect-through failed with " + error);

            // host unreachable => throw NoRouteToHostException
            if (error == 4) {
                throw (NoRouteToHostException) new NoRouteToHostException().initCause(exc);
            }
            // connection refused => throw ConnectException
            if (error == 5) {
                throw (ConnectException) new ConnectException().initCause(exc);
            }
            // unmapped error
            throw exc;
        }

        // The next two bytes are a reserved byte and the bound address type; only the type is
        // used, to size the rest of the reply.
        receiveAll(channel, buffer = new byte[2]); // remote server id

        byte addressType = buffer[1];

        final int alength;
        if (addressType == 1) {
            alength = 4;
        } else if (addressType == 4) {
            alength = 16;
        } else {
            throw new IllegalArgumentException(
                    "socks5: unsupported remote IP address type " + addressType
            );
        }

        // Skips the bound address and port, 6 bytes for IPv4 and 18 for IPv6; after this the
        // channel carries the remote server's stream.
        receiveAll(channel, new byte[alength + 2]);
    }

    /*
     * SOCKS5 header using the primus chap authentication method.
     */
    static void runSocks5HeaderChap(
            SocketChannel channel, InetAddress address, int port, String user)
            throws IOException {
        // start auth

        String socksProxyUser = getStringProperty("socksProxyUser");
        String socksProxyPassword = getStringProperty("socksProxyPassword");

        // As with user/password, socksProxyUser overrides the user argument, and the password
        // comes only from socksProxyPassword.
        String userName = socksProxyUser == null ? user : socksProxyUser;
        String password = socksProxyPassword;

        // Offers the CHAP method alone, so the proxy cannot pick a different one.
        sendAll(channel, new byte[]{ /* version */ 5, /* 1 method */ 1, PRIMUS_PROXY_CHAP_SOCKS_AUTH_METHOD });

        byte[] buffer;
        receiveAll(channel, buffer = new byte[2]);
        byte version = buffer[0];
        byte authmethod = buffer[1];

        if (version != 5) {
            throw new IllegalArgumentException(
                    "socks5 setup problem: bad version number returned, " + version);
        }

        // Compares a signed byte with an int, which matches because the method code is below 128.
        if (authmethod != PRIMUS_PROXY_CHAP_SOCKS_AUTH_METHOD) {
            throw new IllegalArgumentException(
                    "socks5 setup problem: primus chap authentication "
                    + "method not supported by peer, " + authmethod);
        }

        // A local signature mismatch is held instead of thrown, so the proxy's 2-byte result is
        // still read and a rejection by the proxy is reported first.
        SignatureCheckFailedException signatureCheckException = null;
        // The three exchanges run in this order; destroy runs in the finally on every path,
        // including other IOExceptions, which propagate without the reply being read.
        ProxyChap chap = new ProxyChap(userName);
        try {
            chap.exchangeSalts(channel);
            chap.sendUser(channel);
            chap.exchangeAndCheckSignatures(channel, password);
        } catch (SignatureCheckFailedException scfe) {
            signatureCheckException = scfe;
        } finally {
            chap.destroy();
        }

        receiveAll(channel, buffer = new byte[2]); // authentication reply

        version = buffer[0];
        byte authError = buffer[1];

        // This reply carries version 5, unlike the version 1 reply to user/password
        // authentication.
        if (version != 5) {
            throw new IllegalArgumentException(
                    "socks5 primus chap authentication problem: bad version returned, " + version);
        }

        if (authError != 0) {
            throw new IllegalArgumentException(
                    "socks5 primus chap authentication failed, " + authError);
        }

        // Reached only when the proxy accepted; the local check still fails the handshake, with
        // the original exception kept as the cause.
        if (signatureCheckException != null) {
            throw new IllegalArgumentException(
                    "socks5 primus chap authentication failed: " + signatureCheckException, signatureCheckException);
        }

        runSocks5HeaderRest(channel, address, port);
    }

    /**
     * Forwards unchanged to the nested helper, as does connectByJavaNetProxyCode below.
     */
    static SocketChannel socksConnectByJavaNetProxyCode(
            String socksProxyHost,
            int socksProxyPort,
            String socksProxyUser,
            String socksProxyPassword,
            InetAddress address, int port)
            throws IOException {
        return JavaNetProxySupport.socksConnectByJavaNetProxyCode(
                socksProxyHost, socksProxyPort, socksProxyUser, socksProxyPassword,
                address, port);
    }

    static SocketChannel connectByJavaNetProxyCode(
            String proxyType,
            String proxyHost,
            int proxyPort,
            String proxyUser,
            String proxyPassword,
            InetAddress address, int port)
            throws IOException {
        return JavaNetProxySupport.connectByJavaNetProxyCode(
                proxyType, proxyHost, proxyPort, proxyUser, proxyPassword,
                address, port);
    }

    /**
     * Connects through a java.net.Socket built with a Proxy instead of the own SOCKS code; the
     * result is the socket's channel if it has one, otherwise an adapter around the socket.
     */
    private static class JavaNetProxySupport {

        static SocketChannel socksConnectByJavaNetProxyCode(
                String socksProxyHost,
                int socksProxyPort,
                String socksProxyUser,
                String socksProxyPassword,
                InetAddress address, int port)
                throws IOException {
            // Fixes the proxy type to SOCKS and otherwise shares the connect code below.
            return connectByJavaNetProxyCode(
                    Proxy.Type.SOCKS, socksProxyHost, socksProxyPort, socksProxyUser, socksProxyPassword,
                    address, port);
        }

        static SocketChannel connectByJavaNetProxyCode(
                String proxyType,
                String proxyHost,
                int proxyPort,
                String proxyUser,
                String proxyPassword,
                InetAddress address, int port)
                throws IOException {
            // valueOf needs an exact constant name: HTTP works, while http throws
            // IllegalArgumentException.
            return connectByJavaNetProxyCode(
                    Proxy.Type.valueOf(proxyType),
                    proxyHost,
                    proxyPort,
                    proxyUser, proxyPassword,
                    address, port);
        }

        static SocketChannel connectByJavaNetProxyCode(
                Proxy.Type proxyType,
                String proxyHost,
                int proxyPort,
                String proxyUser,
                String proxyPassword,
                InetAddress address, int port)
                throws IOException {

            // Building the InetSocketAddress from a host name tries to resolve that name at this
            // point.
            InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
            Proxy proxy = new Proxy(proxyType, proxyAddress);
            Socket socket = new Socket(proxy);

            InetSocketAddress hostAddress = new InetSocketAddress(address, port);
            // useJavaNetProxyAuthenticator overrides TcpChannel.useJavaNetProxyAuthenticator, and
            // the default is true.
            boolean useJavaNetProxyAuthenticator = getBooleanProperty("useJavaNetProxyAuthenticator",
                    "TcpChannel.useJavaNetProxyAuthenticator", true);


            // The credentials sit in AtomicReferences so that the anonymous authenticator can read
            // them and the finally can clear them after the connect.
            final AtomicReference<String> proxyUserRef = new AtomicReference<>(proxyUser);
            final AtomicReference<String> proxyPasswordRef = new AtomicReference<>(proxyPassword);

            // only set if is not null
            boolean setJavaNetProxyAuthenticator = useJavaNetProxyAuthenticator
                    && (proxyUserRef.get() != null || proxyPasswordRef.get() != null);

            // With neither a user nor a password, no authenticator is installed and a fresh object
            // serves as the lock.
            final Authenticator proxyAuthenticator;
            final Object sync;
            if (setJavaNetProxyAuthenticator) {
                proxyAuthenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        String user = proxyUserRef.get();
                        String password = proxyPasswordRef.get();
                        // A null password becomes an empty char array; a null user is passed on as
                        // it is.
                        char[] passwordChars = password == null ? new char[0] : password.toCharArray();
                        return new PasswordAuthentication(
                                user, passwordChars);
                    }
                };
                sync = proxyAuthenticator;
            } else {
                proxyAuthenticator = null;
                sync = new Object();
            }

            synchronized (sync) {
                if (proxyAuthenticator != null) {
                    // setDefault replaces the JVM-wide authenticator, so while connect runs, any
                    // other proxy or HTTP authentication in the process is answered with these
                    // credentials.
                    Authenticator.setDefault(proxyAuthenticator);
                }
                try {
                    socket.connect(hostAddress);
                } finally {
                    // After connect, whether it succeeded or threw, the references are cleared and
                    // the JVM-wide default is set to null.
                    if (proxyAuthenticator != null) {
                        proxyUserRef.set(null);
                        proxyPasswordRef.set(null);
                        Authenticator.setDefault(null);
                    }
                }
            }

            // A Socket made by its constructor has no channel, so getChannel returns null and the
            // socket is wrapped in SocketChannelAdapter to give callers a SocketChannel.
            SocketChannel oldChannel = socket.getChannel();
            if (oldChannel == null) {
                return new SocketChannelAdapter(socket);
            }

            return oldChannel;
        }

    }

    /**
     * Writes one length byte and then the bytes; receiveFromPrefixedBytes reads this format back.
     */
    static void sendAsPrefixedBytes(WritableByteChannel channel, byte[] bytes)
            throws IOException {
        sendAll(channel, toPrefixedBytes(bytes));
    }

    static byte[] receiveFromPrefixedBytes(ReadableByteChannel channel) throws IOException {
        byte[] lengthHolder = new byte[1];
        receiveAll(channel, lengthHolder);

        // Masks the signed byte to 0..255; for example, a length byte of 0xC8 reads as -56 and
        // becomes 200.
        int length = lengthHolder[0] & 0xff;

        byte[] bytes = new byte[length];

        // A zero length gives an empty array and reads nothing, because receiveAll returns at once
        // on an empty buffer.
        receiveAll(channel, bytes);

        return bytes;
    }

    static void sendAll(WritableByteChannel channel, byte[] bytes) throws IOException {
        sendAll(channel, ByteBuffer.wrap(bytes));
    }

    static void receiveAll(ReadableByteChannel channel, byte[] bytes) throws IOException {
        receiveAll(channel, ByteBuffer.wrap(bytes));
    }

    /**
     * Loops because one channel write may take only part of the buffer, and returns once nothing
     * remains.
     */
    static void sendAll(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            checkEOF(channel.write(buffer));
        }
    }

    /**
     * Blocks until the buffer is full, so the array sizes passed in fix exactly how much of the
     * stream each handshake step consumes.
     */
    static void receiveAll(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            checkEOF(channel.read(buffer));
        }
    }

    /**
     * A count of 0 or -1 is treated as end of stream, which stops the loops above from repeating
     * forever on a channel that makes no progress.
     */
    private static void checkEOF(int n) throws IOException {
        if (n <= 0) {
            throw new EOFException("EOF");
        }
    }

    /**
     * Encodes null as empty, so a null user yields only the single zero byte.
     */
    public static byte[] toTerminatedBytes(String s) {
        return Concat.cat(encode(s), new byte[]{ /* trailing 0, used as "end marker" */0});
    }

    public static byte[] toPrefixedBytes(String s) {
        return toPrefixedBytes(encode(s));
    }

    public static byte[] toPrefixedBytes(byte[] bytes) {
        // Any set bit above the low 8 means the length does not fit in one byte: 255 passes, 256
        // throws.
        if ((bytes.length & ~0xff) != 0) {
            throw new IllegalArgumentException(
                    "string too long for encoding: " + bytes.length
            );
        }
        // A 3-byte input gives {3, b0, b1, b2}.
        return Concat.cat(
                new byte[]{(byte) bytes.length} /* size */,
                bytes);
    }

    static byte[] encode(String s) {
        // null is encoded as the empty string, so null and "" produce the same bytes; decode
        // likewise treats null as an empty array.
        return StringEncoding.encode(s == null ? "" : s);
    }

    static String decode(byte[] bytes) {
        return StringEncoding.decode(bytes == null ? new byte[0] : bytes);
    }

    /**
     * Returns null only when both socksProxyHost and socksProxyPort are unset; otherwise it
     * returns a two-element array in which either entry may be null, with the port left as an
     * unparsed string.
     */
    public static String[] getSocksProxyConfiguration() {
        String socksProxyHost = getStringProperty("socksProxyHost");
        String socksProxyPort = getStringProperty("socksProxyPort");
        if (socksProxyHost == null && socksProxyPort == null) {
            return null;
        }
        return new String[]{ socksProxyHost, socksProxyPort };
    }

    static String getStringProperty(String property) {
        // The system property of the same name is passed as the second argument only when
        // lookAtSystemProxySettingsToo is true; otherwise null is passed.
        return PrimusJceConfiguration.getStringProperty(
                property,
                lookAtSystemProxySettingsToo ? System.getProperty(property) : null);
    }

    private static boolean getBooleanProperty(String property, boolean defaultValue) {
        String s = getStringProperty(property);

        // Boolean.parseBoolean treats anything other than true, in any case, as false, so a
        // misspelled value turns a default of true into false.
        return s == null ? defaultValue : Boolean.parseBoolean(s);
    }

    private static int getIntegerProperty(String property, int defaultValue) {
        String s = getStringProperty(property);

        // An unparsable value throws NumberFormatException instead of falling back to the default.
        return s == null ? defaultValue : Integer.parseInt(s);
    }

    private static boolean getBooleanProperty(
            String property, String alternativeProperty, boolean defaultValue) {
        // Evaluates the alternative first and uses it as the default for the primary: the primary
        // if set, else the alternative if set, else defaultValue; for example,
        // useJavaNetProxy=false with TcpChannel.useJavaNetProxy=true yields false.
        return getBooleanProperty(
                property,
                getBooleanProperty(alternativeProperty, defaultValue));
    }

    private static int getIntegerProperty(
            String property, String alternativeProperty, int defaultValue) {
        // Same precedence for integers; because both properties are always parsed, a bad value in
        // either one throws even when the other is set.
        return getIntegerProperty(
                property,
                getIntegerProperty(alternativeProperty, defaultValue));
    }

}
