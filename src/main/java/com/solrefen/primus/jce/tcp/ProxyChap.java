/*
 * Runs one side of a challenge-handshake login over byte channels, keyed by a proxy password. Each
 * side generates its own salt when constructed, the salts are swapped, and each side then sends a
 * signature. ChapLogin.sign computes it from the password hash, a role-specific magic hash and
 * both salts. The order of calls is construction, exchangeSalts, then exchangeAndCheckSignatures.
 * The salts, signatures and user are shared object state, and destroy wipes the byte arrays.
 */
package com.solrefen.primus.jce.tcp;

import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.SignatureCheckFailedException;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.security.auth.Destroyable;

/**
 * This class represents a CHAP authentication purely on the proxy side using
 * the proxy password.
 */
public class ProxyChap implements Destroyable {

    /** Role of this endpoint (client or server). */
    private final boolean server;
    /** Identity string (user name). */
    private String user = null;
    /** Unique client salt (almost-nonce). */
    private byte[] clientSalt = null;
    /** Unique server salt (almost-nonce). */
    private byte[] serverSalt = null;
    /** Client message signature. */
    private byte[] clientSignature = null;
    /** Server message signature. */
    private byte[] serverSignature = null;

    /**
     * Constructor
     * @param server true iff this end-point is the CHAP server
     */
    ProxyChap(boolean server, String user) {
        // Each endpoint creates only its own salt here. The peer's salt comes later, from
        // receiveSalt or a setter.
        this.server = server;
        this.user = user;
        init();
    }

    /**
     * Start the client side of a CHAP login
     * @param user user identity
     */
    public ProxyChap(String user) {
        this(false, user);
    }

    /**
     * Start the server side of a CHAP login
     */
    public ProxyChap() {
        this(true,null);
    }

    @Override
    public void destroy() {
        // Byte arrays are zeroed before the references are dropped, so the secret bytes do not
        // linger in memory.
        Credentials.clear(clientSalt);
        Credentials.clear(serverSalt);
        Credentials.clear(clientSignature);
        Credentials.clear(serverSignature);
        clientSalt = null;
        serverSalt = null;
        user = null;
        clientSignature = null;
        serverSignature = null;
    }

    public void init() {
        if (server) {
            // The field is cleared first, so if salt generation throws, no earlier salt remains in
            // use.
            serverSalt = null;
            serverSalt = ChapLogin.generateLocalSalt();
            checkSaltLength(serverSalt, "proxy serverSalt");
        } else {
            clientSalt = null;
            clientSalt = ChapLogin.generateLocalSalt();
            checkSaltLength(clientSalt, "proxy clientSalt");
        }
    }

    public static void checkSaltLength(byte[] salt) {
        ChapLogin.checkSaltLength(salt);
    }

    public static void checkSaltLength(byte[] salt, String whatSalt) {
        ChapLogin.checkSaltLength(salt, whatSalt);
    }

    /**
     * The copy is length-prefixed so the peer can read exactly one salt. It is zeroed in finally,
     * even when sending fails.
     */
    public void sendSalt(WritableByteChannel channel) throws IOException {
        byte[] b;
        if (server) {
            checkSaltLength(serverSalt, "proxy serverSalt");
            b = ProxySupport.toPrefixedBytes(serverSalt);
        } else {
            checkSaltLength(clientSalt, "proxy clientSalt");
            b = ProxySupport.toPrefixedBytes(clientSalt);
        }
        try {
            ProxySupport.sendAll(channel, b);
        } finally {
            Credentials.clear(b);
        }
    }

    public void receiveSalt(ReadableByteChannel channel) throws IOException {
        if (server) {
            // Nulling first means a failed or short read leaves no stale peer salt. The length is
            // checked only after receipt, so a bad salt raises an error rather than being used
            // silently.
            clientSalt = null;
            clientSalt = ProxySupport.receiveFromPrefixedBytes(channel);
            checkSaltLength(clientSalt,  "proxy clientSalt");
        } else {
            serverSalt = null;
            serverSalt = ProxySupport.receiveFromPrefixedBytes(channel);
            checkSaltLength(serverSalt,  "proxy serverSalt");
        }
    }

    /**
     * Only the client names the user; the server learns it through receiveUser.
     */
    public void sendUser(WritableByteChannel channel) throws IOException {
        if (server) {
            throw new IllegalStateException("server not expected to send user");
        }
        ProxySupport.sendAll(channel, ProxySupport.toPrefixedBytes(user));
    }

    public void receiveUser(ReadableByteChannel channel) throws IOException {
        if (server) {
            user = null;
            user = ProxySupport.decode(ProxySupport.receiveFromPrefixedBytes(channel));
        } else {
            throw new IllegalStateException("client not expected to receive user");
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String u) {
        user = u;
    }

    public byte[] getServerSalt() {
        checkSaltLength(serverSalt,  "proxy serverSalt");
        // Returns a copy, so callers cannot alter the stored salt. A null salt is passed to the
        // length check, not cloned.
        return safeclone(serverSalt);
    }

    public byte[] getClientSalt() {
        checkSaltLength(clientSalt,  "proxy clientSalt");
        return safeclone(clientSalt);
    }

    public void setServerSalt(byte[] salt) {
        // The caller's array is copied before checking, so later changes to it cannot affect the
        // stored salt.
        serverSalt = safeclone(salt);
        checkSaltLength(serverSalt,  "proxy serverSalt");
    }

    public void setClientSalt(byte[] salt) {
        clientSalt = safeclone(salt);
        checkSaltLength(clientSalt,  "proxy clientSalt");
    }

    /**
     * Each role signs with its own magic string, server or client. Both roles pass the salts in
     * the same server-then-client order, so the peer can recompute the exact value.
     */
    public void makeSignature(String password) {
        if (server) {
            serverSignature = null;
            checkSaltLength(serverSalt,  "proxy serverSalt");
            checkSaltLength(clientSalt,  "proxy clientSalt");
            serverSignature
                = ChapLogin.sign(ChapLogin.passwordHash(password),
                                 ChapLogin.passwordHash("com.solrefen.primus.jce.tcp.ProxySupport.ServerMagic"),
                                 serverSalt, clientSalt);
        }
        else {
            clientSignature = null;
            checkSaltLength(serverSalt,  "proxy serverSalt");
            checkSaltLength(clientSalt,  "proxy clientSalt");
            clientSignature
                = ChapLogin.sign(ChapLogin.passwordHash(password),
                                 ChapLogin.passwordHash("com.solrefen.primus.jce.tcp.ProxySupport.ClientMagic"),
                                 serverSalt, clientSalt);
        }
    }

    public void sendSignature(WritableByteChannel channel, String password)
    throws IOException {
        makeSignature(password);
        byte[] b;
        if (server) {
            b =  ProxySupport.toPrefixedBytes(serverSignature);
        } else {
            b = ProxySupport.toPrefixedBytes(clientSignature);
        }
        try {
            ProxySupport.sendAll(channel, b);
        }
        finally {
            Credentials.clear(b);
        }
    }

    public void receiveSignature(ReadableByteChannel channel) throws IOException {
        if (server) {
            clientSignature = null;
            clientSignature = ProxySupport.receiveFromPrefixedBytes(channel);
        } else {
            serverSignature = null;
            serverSignature = ProxySupport.receiveFromPrefixedBytes(channel);
        }
    }

    public byte[] getServerSignature() {
        return safeclone(serverSignature);
    }

    public byte[] getClientSignature() {
        return safeclone(clientSignature);
    }

    public void setServerSignature(byte[] signature) {
        serverSignature = safeclone(signature);
    }

    public void setClientSignature(byte[] signature) {
        clientSignature = safeclone(signature);
    }

    /**
     * Recomputes the signature the peer should have sent, using the peer's magic string. Any
     * non-zero result from Credentials.diffs counts as a mismatch and throws. The recomputed value
     * is zeroed in finally, whether or not the check passes.
     */
    public void checkSignature(String password) {
        byte[] s = null;
        try {
            if (server) {
                checkSaltLength(serverSalt,  "proxy serverSalt");
                checkSaltLength(clientSalt,  "proxy clientSalt");
                s = ChapLogin.sign(ChapLogin.passwordHash(password),
                                   ChapLogin.passwordHash("com.solrefen.primus.jce.tcp.ProxySupport.ClientMagic"),
                                   serverSalt, clientSalt);

                if (Credentials.diffs(clientSignature, s) != 0)
                    throw new SignatureCheckFailedException
                        ("Primus CHAP authentication failed: bad client signature");
            } else {
                checkSaltLength(serverSalt,  "proxy serverSalt");
                checkSaltLength(clientSalt,  "proxy clientSalt");
                s  = ChapLogin.sign(ChapLogin.passwordHash(password),
                                    ChapLogin.passwordHash("com.solrefen.primus.jce.tcp.ProxySupport.ServerMagic"),
                                    serverSalt, clientSalt);

                if (Credentials.diffs(serverSignature, s) != 0)
                    throw new SignatureCheckFailedException
                        ("Primus CHAP authentication failed: bad server signature");
            }
        }
        finally {
            Credentials.clear(s);
        }
    }

    /**
     * Both roles send before receiving.
     */
    public void exchangeSalts(ByteChannel channel) throws IOException {
        sendSalt(channel);
        receiveSalt(channel);
    }

    public void exchangeAndCheckSignatures(ByteChannel channel, String password)
    throws IOException {
        // The server verifies the client before sending its own signature, so a client with the
        // wrong password never gets a server signature. The client sends first and checks the
        // reply last.
        if (server) {
            receiveSignature(channel);
            checkSignature(password);
            sendSignature(channel, password);
        } else {
            sendSignature(channel, password);
            receiveSignature(channel);
            checkSignature(password);
        }
    }

    /**
     * Null passes through unchanged, so the getters and setters accept an unset value.
     */
    static byte[] safeclone(byte[] b) {
        return b == null ? b : b.clone();
    }

}
