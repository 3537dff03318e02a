/*
 * Part of the HSM stand-in: a plain test double for the Primus HSM, not the real device.
 */
package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.auth.Dh;
import com.solrefen.primus.jce.auth.DhMaterial;
import com.solrefen.primus.jce.auth.EcDhMaterial;
import com.solrefen.primus.jce.auth.KDF;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.rand.LocalSecureRandom;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.RequestHeader;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.KeyAttributes;
import com.solrefen.primus.jce.spi2.UserFlags;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One client connection: framing, HELLO, CHAP login, line encryption, session and device-info
 * commands. Key-store commands go to {@link KeyStoreCommands}. Requests are answered in order.
 */
final class Session {

    private static final int MAX_DATA = 16 * 1024 * 1024;

    private static final byte[] MAGIC_LOGIN_REQUEST = magic(SeriesSpecific.getSharedMagicLoginRequest());
    private static final byte[] MAGIC_LOGIN_CHALLENGE = magic(SeriesSpecific.getSharedMagicLoginChallenge());
    private static final byte[] MAGIC_AUTHENTICATION = magic(SeriesSpecific.getSharedMagicAuthentication());
    private static final byte[] MAGIC_SESSION_KEY = magic(SeriesSpecific.getSharedMagicSessionKey());

    // The login command ids follow the series, as in ChapLogin.
    private static final int CMD_LOGIN_REQUEST = loginCommand(0, JceCommands.LOGIN_REQUEST);
    private static final int CMD_LOGIN_CHALLENGE = loginCommand(1, JceCommands.LOGIN_CHALLENGE);
    private static final int CMD_LOGIN_RESPONSE = loginCommand(2, JceCommands.LOGIN_RESPONSE);
    private static final int CMD_START_ENCRYPTION = loginCommand(3, JceCommands.START_ENCRYPTION);
    private static final boolean USE_EC_DH = Boolean.TRUE.equals(SeriesSpecific.useEcDh());

    // Client-side login switches that change the key derivation; an in-process stand-in sees the
    // same system properties as the client and follows them.
    private static final String digestOverride = PrimusJceConfiguration.getStringProperty("ChapLogin.digestAdditionalMaterialOverride", null);
    private static final boolean digestInKdfMode = PrimusJceConfiguration.getBooleanProperty("ChapLogin.digestAdditionalMaterialInKdfModeToo", false);
    private static final boolean asciiizeKdfLabel = PrimusJceConfiguration.getBooleanProperty("ChapLogin.asciiizeKdfLabel", false);
    private static final boolean xorKdf = PrimusJceConfiguration.getBooleanProperty("ChapLogin.xorKdf", false);
    private static final boolean halfKdfSalts = PrimusJceConfiguration.getBooleanProperty("ChapLogin.halfKdfSalts", xorKdf);
    private static final boolean ivOrderReversed = PrimusJceConfiguration.getBooleanProperty("ChapLogin.ivOrderReversed", true);

    /** Reported user flags: IMPORT and EXPORT; never EXTERNAL_STORAGE. */
    private static final int USER_FLAGS = UserFlags.IMPORT | UserFlags.EXPORT;

    private static final SecureRandom random = new SecureRandom();

    private final HsmStandIn server;
    private final Socket socket;
    private final InputStream raw;
    private final OutputStream out;
    private final KeyStoreCommands keyCommands;
    /** Command groups asked in turn; each answers null for a command that isn't its own. */
    private final List<Commands> commands = new ArrayList<>();

    private InputStream in;
    private LineCrypto crypto;
    private int helloVersion = SerializationBase.PROTOCOL_VERSION;

    // login state
    private String loginUser;
    private byte[] secret;
    private byte[] signMagic;
    private byte[] clientLoginSalt;
    private byte[] serverLoginSalt;
    private byte[] sessionKey;
    private byte[] ivServerToClient;
    private byte[] ivClientToServer;
    private String user; // set once logged in

    Session(HsmStandIn server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.raw = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.in = raw;
        this.keyCommands = new KeyStoreCommands(server.keys);
        commands.add(keyCommands);
        commands.add(new WrapCommands(server.keys));
        commands.add(new CkdCommands(server.keys));
        commands.add(new CryptoCommands(server.keys));
        commands.add(new ToolCommands(server, () -> user));
        commands.add(new KeyMgmtCommands(server.keys, () -> user));
        commands.add(new PqcCommands(server.keys));
        commands.add(new BlsCommands(server.keys));
        commands.add(new IssCommands(server.keys));
        commands.add(new KeyEntryCommands(server.keys));
        commands.add(new KeyGenCommands(server.keys));
        commands.add(new KeyImportCommands(server.keys));
        commands.add(new FipsCommands());
        commands.add(new AttestCommands(server.keys, server.attest));
        commands.add(new DeriveCommands(server.keys));
        commands.add(new QuorumCommands(server.keys));
        commands.add(new KeyExportCommands(server.keys));
    }

    void run() throws IOException {
        while (true) {
            Request req = readRequest();
            if (req == null) {
                return;
            }
            int cmd = req.getCommandId();
            server.log("<- " + JceCommands.getName(cmd) + " tid " + req.getHsmTransactionId());
            Response resp;
            try {
                resp = handle(req);
            } catch (RuntimeException e) {
                server.log("error in " + JceCommands.getName(cmd) + ": " + e);
                resp = new Response(req, KeyStoreCommands.GENERAL_ERROR);
            }
            if (resp != null) {
                server.attest.served(user, cmd, resp.getStatus()); // the crypto log / syslog
            }
            if (resp == null) { // HELLO with a foreign magic
                return;
            }
            server.log("-> " + JceCommands.getName(cmd) + " status " + Integer.toHexString(resp.getStatus()));
            write(resp);
            if (cmd == CMD_START_ENCRYPTION && resp.getStatus() == StatusIds.OK) {
                crypto = new LineCrypto(sessionKey, ivServerToClient, ivClientToServer);
                in = crypto.open(raw);
            } else if (cmd == JceCommands.GOODBYE) {
                return;
            }
        }
    }

    private Request readRequest() throws IOException {
        byte[] head = new byte[RequestHeader.SIZE];
        if (!HsmStandIn.readFully(in, head, true)) {
            return null;
        }
        RequestHeader h = RequestHeader.deserializeFrom(ByteBuffer.wrap(head));
        int n = h.getDataLength();
        if (n < 0 || n > MAX_DATA) {
            throw new IOException("bad request data length " + n);
        }
        byte[] all = Arrays.copyOf(head, head.length + n);
        byte[] data = new byte[n];
        HsmStandIn.readFully(in, data, false);
        System.arraycopy(data, 0, all, head.length, n);
        return Request.deserializeFrom(ByteBuffer.wrap(all));
    }

    private void write(Response resp) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(resp.size());
        resp.serialize(bb);
        byte[] bytes = bb.array();
        out.write(crypto == null ? bytes : crypto.seal(bytes));
        out.flush();
    }

    private Response handle(Request req) {
        int cmd = req.getCommandId();
        Payload p = req.getPayload();
        if (cmd == JceCommands.HELLO) {
            return hello(req);
        } else if (cmd == CMD_LOGIN_REQUEST || cmd == CMD_LOGIN_CHALLENGE) {
            return challenge(req, cmd == CMD_LOGIN_CHALLENGE);
        } else if (cmd == CMD_LOGIN_RESPONSE) {
            return response(req);
        } else if (cmd == CMD_START_ENCRYPTION) {
            return new Response(req, (user != null && crypto == null) ? StatusIds.OK : StatusIds.ENCRYPTION_NOT_SETUP);
        } else if (cmd == JceCommands.PING || cmd == JceCommands.GOODBYE) {
            return new Response(req, StatusIds.OK);
        } else if (cmd == JceCommands.STATUS) {
            Payload r = new Payload();
            r.add(new PayloadPart(PayloadTypes.DEVICENAME_BYTES, StringEncoding.encode(server.deviceName)));
            r.add(new PayloadPart(PayloadTypes.DEVICE_VERSION, StringEncoding.encode(server.deviceVersion)));
            return new Response(withGeneration(req), StatusIds.OK, r);
        } else if (cmd == JceCommands.GET_DEVICE_INFO_EXTENDED) {
            Payload r = new Payload();
            r.add(new PayloadPart(PayloadTypes.DEVICENAME_BYTES, StringEncoding.encode(server.deviceName)));
            r.add(new PayloadPart(PayloadTypes.DEVICE_VERSION, StringEncoding.encode(server.deviceVersion)));
            // The serial number is a fixed string in this stub, the same for every connection and
            // every user, whereas a real device reports its own serial number.
            r.add(new PayloadPart(PayloadTypes.SERIAL_NUMBER, StringEncoding.encode("SI-000001")));
            return new Response(req, StatusIds.OK, r);
        } else if (cmd == JceCommands.LIST_IMPLEMENTED_FUNCTIONS) {
            Payload r = new Payload();
            r.add(new PayloadPart(PayloadTypes.INT32, keyCommands.highestCommand()));
            r.add(new PayloadPart(PayloadTypes.INT32, JceCommands.GET_DEVICE_INFO_EXTENDED));
            return new Response(req, StatusIds.OK, r);
        }
        if (user == null) {
            return new Response(req, StatusIds.USER_NOT_LOGGED_IN);
        }
        if (cmd == JceCommands.GET_USER_INFO) {
            Payload r = new Payload();
            r.add(new PayloadPart(PayloadTypes.USER_ID, StringEncoding.encode(user)));
            if (isUuid(user)) {
                r.add(new PayloadPart(PayloadTypes.USER_SERIAL, StringEncoding.encode(user)));
            }
            r.add(new PayloadPart(PayloadTypes.USER_FLAGS, USER_FLAGS));
            return new Response(withGeneration(req), StatusIds.OK, r);
        } else if (cmd == JceCommands.TEST_PERFORMANCE_1 || cmd == JceCommands.TEST_PERFORMANCE_2) {
            return new Response(req, StatusIds.OK);
        } else if (cmd == JceCommands.GET_USER_COUNTER_SERIAL) {
            byte[] id = StringEncoding.encode("CTR-" + user);
            return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.COUNTER_ID, id)));
        } else if (cmd == JceCommands.GET_USER_COUNTER_VALUE || cmd == JceCommands.INCREMENT_USER_COUNTER) {
            long v = cmd == JceCommands.GET_USER_COUNTER_VALUE
                    ? server.counters.getOrDefault(user, 0L)
                    : server.counters.merge(user, 1L, Long::sum);
            byte[] le = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
            return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.COUNTER2, le)));
        }
        PayloadPart access = p.find(PayloadTypes.KEY_ACCESS_FLAG);
        if (access != null && access.getInt() != -1 && (access.getInt() & KeyAttributes.ACCESS_EXTERNAL_OBJECT) != 0
                && (USER_FLAGS & UserFlags.EXTERNAL_STORAGE) == 0
                && cmd != JceCommands.GET_KEY_FLAG && cmd != JceCommands.SET_KEY_FLAG) {
            return new Response(req, StatusIds.FUNCTION_DISABLED); // an external object without the licence: nothing stored
        }
        for (Commands group : commands) {
            Response r = group.handle(req, p);
            if (r != null) {
                return r;
            }
        }
        return new Response(req, StatusIds.UNKNOWN_COMMAND);
    }

    private RequestHeader withGeneration(Request req) {
        return new RequestHeader(req.getProtocolVersion(), req.getHsmTransactionId(), req.getCommandId(),
                server.keys.generation(), req.getNetworkTransactionNumber(), 0);
    }

    private Response hello(Request req) {
        byte[] magic = req.getPayload().findData(PayloadTypes.MAGIC);
        if (magic == null || !Arrays.equals(magic, SeriesSpecific.getHelloMagic())) {
            server.log("HELLO with a foreign magic; closing");
            return null;
        }
        // Echo the version word: its feature bits become the connection's protocol flags, and
        // bit 0 picks the KDF and the DH group of the login.
        helloVersion = req.getProtocolVersion();
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.MAGIC, magic)));
    }

    /** LOGIN_REQUEST (setup password) or LOGIN_CHALLENGE (user secret): answer the server salt. */
    private Response challenge(Request req, boolean userSecretLogin) {
        Payload p = req.getPayload();
        byte[] name = p.findData(PayloadTypes.LABEL_UTF8STRING);
        byte[] salt = p.findData(PayloadTypes.RANDOM_DATA);
        if (name == null || salt == null || salt.length < 16) {
            return new Response(req, StatusIds.MISSING_PARAMETER);
        }
        user = null;
        crypto = null;
        loginUser = StringEncoding.decode(name);
        secret = secretFor(server.users.get(loginUser), userSecretLogin);
        signMagic = userSecretLogin ? MAGIC_LOGIN_CHALLENGE : MAGIC_LOGIN_REQUEST;
        clientLoginSalt = salt;
        serverLoginSalt = ChapLogin.generateLocalSalt();
        // An unknown user gets a salt too and fails at LOGIN_RESPONSE, like a wrong password.
        return new Response(req, StatusIds.OK, new Payload(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, serverLoginSalt)));
    }

    /** The shared secret S, or null if the user is unknown or cannot log in this way. */
    static byte[] secretFor(String password, boolean userSecretLogin) {
        if (password == null) {
            return null;
        }
        byte[] hex = decodeUserSecret(password);
        if (hex != null) {
            return userSecretLogin ? hex : null;
        }
        return ChapLogin.passwordHash(password);
    }

    private static byte[] decodeUserSecret(String password) {
        if (password.length() != 64) {
            return null;
        }
        try {
            return HexBytesEncoding.decodeCompact(password);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** LOGIN_RESPONSE: check the client's signature, then sign, salt and do the DH half. */
    private Response response(Request req) {
        Payload p = req.getPayload();
        byte[] clientSignature = p.findData(PayloadTypes.LOGINDATA_BYTES);
        byte[][] salts = p.findxData(PayloadTypes.RANDOM_DATA);
        byte[] clientMaterial = p.findData(PayloadTypes.PUBLIC_DATA);
        byte[] s = secret;
        secret = null;
        if (serverLoginSalt == null || clientSignature == null || salts == null || salts.length < 2 || clientMaterial == null) {
            return new Response(req, StatusIds.LOGIN_FAILED);
        }
        byte[] expected = s == null ? null : ChapLogin.sign(s, signMagic, serverLoginSalt, clientLoginSalt);
        serverLoginSalt = null;
        if (expected == null || !MessageDigest.isEqual(expected, clientSignature)) {
            server.log("login failed for " + loginUser);
            return new Response(req, StatusIds.LOGIN_FAILED);
        }
        byte[] clientAuthSalt = salts[0];
        byte[] clientKeySalt = salts[1];
        byte[] serverAuthSalt = ChapLogin.generateLocalSalt();
        byte[] serverKeySalt = ChapLogin.generateLocalSalt();
        byte[] serverSignature = ChapLogin.sign(s, MAGIC_AUTHENTICATION, serverAuthSalt, clientAuthSalt);

        boolean fipsKdf = USE_EC_DH || (helloVersion & 1) != 0; // bit 0: SP800_108_CTR_KDF
        byte[] serverMaterial;
        byte[] z;
        if (USE_EC_DH) {
            EcDhMaterial m = new EcDhMaterial("secp384r1");
            serverMaterial = m.getMaterial();
            z = m.getSecret(clientMaterial);
        } else {
            DhMaterial m = new DhMaterial(fipsKdf ? Dh.DH_RFC_5114_2048_256_parameters : Dh.DH_RFC_5114_2048_224_parameters);
            serverMaterial = m.getMaterial();
            z = m.getSecret(clientMaterial);
        }
        boolean digest = fipsKdf ? digestInKdfMode
                : digestOverride != null ? Boolean.parseBoolean(digestOverride) : SeriesSpecific.getDoHashDhMaterial();
        if (digest) {
            z = ChapLogin.passwordHash(z);
        }
        byte[] prekey = ChapLogin.sign(s, MAGIC_SESSION_KEY, serverKeySalt, clientKeySalt);
        if (fipsKdf) {
            byte[] shared = asciiizeKdfLabel ? StringEncoding.encodeChars(HexBytesEncoding.encodeCompactChars(s)) : s;
            byte[] ss = halfKdfSalts ? Arrays.copyOf(serverKeySalt, serverKeySalt.length / 2) : serverKeySalt;
            byte[] cs = halfKdfSalts ? Arrays.copyOf(clientKeySalt, clientKeySalt.length / 2) : clientKeySalt;
            byte[] k = KDF.SP800_108_CTR_KDF(z, Concat.cat(shared, new byte[1], MAGIC_SESSION_KEY, ss, cs), 32);
            sessionKey = xorKdf ? LocalSecureRandom.xor(k, prekey) : k;
        } else {
            sessionKey = Arrays.copyOf(LocalSecureRandom.xor(prekey, z), prekey.length);
        }
        byte[] iv1 = new byte[12];
        byte[] iv2 = new byte[12];
        random.nextBytes(iv1);
        random.nextBytes(iv2);
        // The client writes with its "down" IV: the second one sent when ivOrderReversed (default).
        ivServerToClient = ivOrderReversed ? iv1 : iv2;
        ivClientToServer = ivOrderReversed ? iv2 : iv1;

        user = loginUser;
        server.log("login ok for " + user);
        Payload r = new Payload();
        r.add(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, serverSignature));
        r.add(new PayloadPart(PayloadTypes.RANDOM_DATA, serverAuthSalt));
        r.add(new PayloadPart(PayloadTypes.RANDOM_DATA, serverKeySalt));
        r.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv1));
        r.add(new PayloadPart(PayloadTypes.IV_DATA_BYTES, iv2));
        r.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, serverMaterial));
        return new Response(req, StatusIds.OK, r);
    }

    private static boolean isUuid(String s) {
        try {
            UUID.fromString(s);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] magic(String hex) {
        return HexBytesEncoding.decodeCompact(hex);
    }

    private static int loginCommand(int i, int dflt) {
        int[] custom = SeriesSpecific.getCustomLoginCommands();
        return custom != null && custom.length > i ? custom[i] : dflt;
    }
}
