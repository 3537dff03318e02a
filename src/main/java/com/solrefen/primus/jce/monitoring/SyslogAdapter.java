package com.solrefen.primus.jce.monitoring;

import com.solrefen.primus.jce.logger.Levels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStream that sends every line written to it as one syslog datagram (UDP,
 * "&lt;PRI&gt;line", facility user). The severity is taken from the first priority tag of the
 * line, such as "[notice]"; a line without one is sent as info.
 * <p>
 * The socket is opened, and the host resolved, when the first line is sent.
 */
public class SyslogAdapter extends OutputStream {

    private static final int DEFAULT_PORT = 514;
    private static final String DEFAULT_HOST = "localhost";

    private static final int FACILITY_USER = 1;
    private static final int SEVERITY_INFO = 6;

    /**
     * In priority order: the index is the syslog severity, 0 (emerg) to 7 (debug).
     */
    private static final String[] priorityNames = {
            Levels.emerg, Levels.alert, Levels.crit, Levels.error,
            Levels.warn, Levels.notice, Levels.info, Levels.debug,
    };

    private final String host;
    private final int port;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private DatagramSocket socket = null;
    private InetAddress address = null;

    /**
     * A null host means localhost and a negative port the syslog port 514.
     */
    public static OutputStream getSyslogAdapter(String host, int port) {
        return new SyslogAdapter(host, port);
    }

    private SyslogAdapter(String host, int port) {
        this.host = host == null ? DEFAULT_HOST : host;
        this.port = port < 0 ? DEFAULT_PORT : port;
    }

    /**
     * Gives the severity of a priority tag, "[emerg]" 0 to "[debug]" 7, the brackets being
     * optional; -1 for null or an unknown name.
     */
    public static int priorityNameOrdinal(String name) {
        if (name == null) {
            return -1;
        }
        final String tag = name.startsWith("[") ? name : "[" + name + "]";
        for (int i = 0; i < priorityNames.length; i++) {
            if (priorityNames[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (b == '\n') {
            send();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    /**
     * Sends what is left of an unfinished line, then closes the socket.
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            send();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private void send() throws IOException {
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty()) {
            return;
        }
        final byte[] b = ("<" + (FACILITY_USER * 8 + severityOf(text)) + ">" + text).getBytes(StandardCharsets.UTF_8);
        if (socket == null) {
            address = InetAddress.getByName(host);
            socket = new DatagramSocket();
        }
        socket.send(new DatagramPacket(b, b.length, address, port));
    }

    private static int severityOf(String text) {
        int from = 0;
        int open;
        while ((open = text.indexOf('[', from)) != -1) {
            final int close = text.indexOf(']', open);
            if (close == -1) {
                break;
            }
            final int p = priorityNameOrdinal(text.substring(open, close + 1));
            if (p >= 0) {
                return p;
            }
            from = open + 1;
        }
        return SEVERITY_INFO;
    }
}
