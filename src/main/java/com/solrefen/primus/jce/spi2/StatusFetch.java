/*
 * Queries an HSM through a request broker for device, user and connection status, and turns the
 * response payloads into strings, sets and maps. Most queries go through fetch(int, boolean),
 * which sends a payload-less Request tagged with this instance's transaction number: STATUS
 * answers feed the device and protocol data, and GET_USER_INFO answers feed the user data. Every
 * public fetch method first runs optionallyPreCheckAuthentication, which may throw before anything
 * is sent. Payload bytes become text or, when integerHeuristic judges them numeric, little-endian
 * numbers that are reversed before BigIntegerEncoding decodes them.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.auth.ChannelAuth;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.provider.Feature;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceServices;
import com.solrefen.primus.jce.provider.Util;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.NotAuthorizedException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * StatusFetch extracts some common data from the HSM commands <code>STATUS</code> and friends.
 */
public class StatusFetch {

    /**
     * Read once at class load from PrimusJceServices, and used only as the default for
     * preferTokenInfo.
     */
    private static final boolean preferTokenInfoDefault = PrimusJceServices.enableNewXFeatures();
    /**
     * When true, fetchHsmGeneration asks GET_USER_INFO for the generation before STATUS.
     */
    private static final boolean preferTokenInfo = PrimusJceConfiguration.getBooleanProperty("preferTokenInfo", preferTokenInfoDefault);
    /**
     * When true, a non-OK GET_USER_INFO answer in fetchHsmGeneration falls back to STATUS. When
     * false, that answer's generation is returned whatever its status.
     */
    private static final boolean fallBackFromTokenInfo = PrimusJceConfiguration.getBooleanProperty("fallBackFromTokenInfo", true);
    /**
     * Not static, so it is read again for each instance. With the default true, public fetch
     * methods refuse to run on a transport that is neither authenticated nor holds channel
     * credentials.
     */
    private final boolean preCheckAuthentication = PrimusJceConfiguration.getBooleanProperty("StatusFetch.preCheckAuthentication", true);

    private final RequestBroker broker;
    /**
     * Drawn once per instance and reused for every request it sends, so all of an instance's
     * requests share one transaction number.
     */
    private final int session;

    public StatusFetch() {
        this(SharedTransport.getSharedTransport());
    }

    public StatusFetch(Transport transport) {
        this(RequestBroker.getBroker(transport));
    }

    public StatusFetch(RequestBroker broker) {
        this.session = HsmTransactionNumber.INSTANCE.next();
        this.broker = broker;
    }

    /**
     * Central request path: command how is sent with no payload. Passing check false lets the
     * caller judge a non-OK status itself, as fetchHsmGeneration does. The transaction id
     * assertion only runs with assertions enabled.
     */
    protected Response fetch(int how, boolean check) {
        Request req = new Request(session, how);
        Response r = broker.getResponseForRequest(req);
        assert r.getHsmTransactionId() == session;
        if (check) SpiHelper.checkStatus(r);
        return r;
    }

    /**
     * STATUS query, used for device name, version, generation and protocol flags.
     */
    private Response fetch(boolean check) {
        return fetch(JceCommands.STATUS, check);
    }

    private Response fetch() {
        return fetch(true);
    }

    /**
     * GET_USER_INFO query, used for user name, serial, flags and the full user info map.
     */
    private Response fetch2(boolean check) {
        return fetch(JceCommands.GET_USER_INFO, check);
    }

    private Response fetch2() {
        return fetch2(true);
    }

    /**
     * Get an integer describing the HSM generation.
     *
     * @return HSM generation.
     */
    public int fetchHsmGeneration() {
        optionallyPreCheckAuthentication();

        if (preferTokenInfo) {
            Response r = fetch2(false);
            // With fallback on, only an OK answer is used. Any other status goes on to the checked
            // STATUS query, which then decides success or failure.
            if (!fallBackFromTokenInfo || r.getStatus() == StatusIds.OK) {
                return r.getHsmGeneration();
            }
        }

        return fetch().getHsmGeneration();
    }

    public String fetchDeviceName() {
        optionallyPreCheckAuthentication();

        // Yields null when the payload has no DEVICENAME_BYTES part.
        return extractString(fetch().getPayload(), PayloadTypes.DEVICENAME_BYTES);
    }

    public String fetchVersionInfo() {
        optionallyPreCheckAuthentication();

        return extractString(fetch().getPayload(), PayloadTypes.DEVICE_VERSION);
    }


    public String fetchUserName() {
        optionallyPreCheckAuthentication();

        return extractString(fetch2().getPayload(), PayloadTypes.USER_ID);
    }

    public String fetchUserSerial() {
        optionallyPreCheckAuthentication();

        return extractString(fetch2().getPayload(), PayloadTypes.USER_SERIAL);
    }

    /**
     * Turns the set bits of the user flag number into names, lowest bit first. The loop clears
     * each bit it handles and stops once the number is zero. For example, flags 5 (binary 101)
     * give the name for 1 at i=0, skip i=1, give the name for 4 at i=2, then stop.
     */
    public LinkedHashSet<String> fetchUserFlags() {
        optionallyPreCheckAuthentication();

        // the user flags may span several payload parts; they are joined into one number
        byte[] flagData = Concat.cat(fetch2().getPayload().findxData(PayloadTypes.USER_FLAGS));

        // If no flag data was found, an empty set is returned.
        LinkedHashSet<String> s = new LinkedHashSet<>();
        if (flagData != null) {
            String flagString = extractBigIntegerString(flagData);
            // The decimal string from extractBigIntegerString is parsed back into a number so that
            // individual bits can be tested.
            BigInteger flags = new BigInteger(flagString);

            boolean needBigIntegerFlags = false;
            for (int i = 0; !flags.equals(BigInteger.ZERO); i++) {
                // At i=31 the int shift produces the sign bit and turns negative. From then on,
                // needBigIntegerFlags stays true, so every higher bit is named through a
                // BigInteger instead of the wrapped int.
                int flag = 1 << i;
                if (flag < 0) {
                    // sign bit
                    needBigIntegerFlags = true;
                }

                BigInteger bigFlag = null;

                if (needBigIntegerFlags) {
                    bigFlag = BigInteger.ONE.shiftLeft(i);
                }

                if (flags.testBit(i)) {
                    String name;
                    if (bigFlag == null) {
                        name = UserFlags.getName(flag);
                    } else {
                        name = UserFlags.getName(bigFlag);
                    }

                    // Two bits that map to the same name yield one entry, since the set drops
                    // duplicates.
                    s.add(name);

                    flags = flags.clearBit(i);
                }
            }
        }

        return s;
    }

    /**
     * Decodes every GET_USER_INFO part into a map from type name to string. If a type appears
     * twice, its later value overwrites the earlier one but keeps the earlier position in the map.
     */
    public LinkedHashMap<String, String> fetchUserInfo() {
        optionallyPreCheckAuthentication();

        // maps the payload type name to its value as string

        Response r = fetch2();

        LinkedHashMap<String, String> m = new LinkedHashMap<>();

        boolean userFlagsSeen = false;
        Payload p = r.getPayload();
        for (PayloadPart pp : p.getParts()) {
            String s;

            byte[] data = pp.getData();
            int type = pp.getType();

            if (integerHeuristic(data, type)) {
                // USER_FLAGS is merged from all its parts only when its first part passes
                // integerHeuristic. A first part judged as text is decoded as a string on its own.
                if (type == PayloadTypes.USER_FLAGS) {
                    if (userFlagsSeen) {
                        // all user flag parts were already handled with the first one
                        continue;
                    }

                    userFlagsSeen = true;

                    // use findxData() instead of findData() or find().getData() because maybe
                    // there is more than one part

                    data = Concat.cat(p.findxData(PayloadTypes.USER_FLAGS));
                }

                s = extractBigIntegerString(data);
            } else {
                s = extractString(data);
            }

            m.put(PayloadTypes.getName(type), s);
        }

        return m;
    }

    /**
     * Returns null when the payload is null or has no part of type what.
     */
    protected static String extractString(Payload payload, int what) {
        byte[] data = payload == null ? null : payload.findData(what);
        return extractString(data);
    }

    protected static String extractString(byte[] data) {
        return data == null ? null
                              : StringEncoding.decode(data);
    }

    /**
     * The bytes are reversed before decoding. For example, little-endian 01 02 becomes 02 01 and
     * is decoded as 0x0201 (513); the top byte is below 0x80.
     */
    protected static String extractBigIntegerString(byte[] data) {
        // data is little endian, BigIntegerEncoding.decode expects big endian
        return data == null ? null
                              : String.valueOf(BigIntegerEncoding.decode(reverse(data)));
    }


    /**
     * Decides whether a part is shown as a number or as text. A zero octet alone is enough for a
     * number, but only when the length is a power of two.
     */
    protected static boolean integerHeuristic(byte[] data, int type) {
        if (data == null) return false;

        // only lengths that are a power of two are taken as numbers
        if (Util.popcount(data.length) != 1) return false;

        // a zero octet is taken as a sign of a number rather than text
        for (byte d : data) {
            // For example, four ASCII letters contain no zero octet, so the decision falls through
            // to the type range.
            if (d == 0) return true;
        }

        // otherwise decide by the type range: INT32 up to (excluding) UTF8STRING counts as number
        if (type >= PayloadTypes.INT32) {
            if (type < PayloadTypes.INT64) return true;
            if (type < PayloadTypes.UTF8STRING) return true;
        }

        return false;
    }

    /**
     * Returns a new array in reverse byte order. Null is returned as is, and an empty array gives
     * an empty copy.
     */
    public static byte[] reverse(byte[] data) {
        if (data == null) return data;
        byte[] data2 = new byte[data.length];

        int i = data2.length;
        for (byte d : data) {
            --i;
            data2[i] = d;
        }

        return data2;
    }

    /**
     * throw an exception if preCheckAuthentication is selected by configuration.
     *
     * This implementation just checks whether the transport is authenticated or the channel has credentials
     */
    protected void optionallyPreCheckAuthentication() {
        // The check is skipped when there is no broker or no transport.
        if (preCheckAuthentication) {
            RequestBroker broker = this.broker;
            if (broker != null) {
                Transport transport = broker.getTransport();
                if (transport != null) {
                    // Throws only when both conditions fail: the transport is not authenticated
                    // and it has no channel credentials.
                    if (!transport.isAuthenticated() && !ChannelAuth.hasCredentials(transport)) {
                        throw new NotAuthorizedException(StatusIds.USER_NOT_LOGGED_IN);
                    }
                }
            }
        }
    }

    /**
     * Sends its own LIST_IMPLEMENTED_FUNCTIONS request on this instance's session and joins each
     * part's integer with dots. For example, parts 3, 1, 7 give "3.1.7", and a payload without
     * parts gives "".
     */
    public String fetchImplementedFunctionsInfo() {
        optionallyPreCheckAuthentication();

        Request req = new Request(session, JceCommands.LIST_IMPLEMENTED_FUNCTIONS);
        Response r = broker.getResponseForRequest(req);
        assert r.getHsmTransactionId() == session;
        SpiHelper.checkStatus(r);

        StringBuilder sb = new StringBuilder();

        for (PayloadPart pp : r.getPayload().getParts()) {
            if (sb.length() != 0) sb.append(".");
            sb.append(pp.getInt());
        }

        return sb.toString();
    }

    public LinkedHashSet<String> fetchConnectionFlags() {
        optionallyPreCheckAuthentication();

        Response response = fetch();

        int protocolVersion = response.getProtocolVersion();
        // The feature bits are carried inside the protocol version of the STATUS response.
        int protocolFlags = SerializationBase.protocolVersionFlags(protocolVersion);

        LinkedHashSet<String> features = new LinkedHashSet<>();

        for (Feature feature : Feature.values()) {
            String name = feature.name();

            int flag = feature.flag();
            // Any overlap between the feature's flag and the protocol flags counts as present.
            // Names are added in Feature declaration order.
            boolean present = ((protocolFlags & flag) != 0);

            if (present) {
                features.add(name);
            }
        }

        return features;
    }
}
