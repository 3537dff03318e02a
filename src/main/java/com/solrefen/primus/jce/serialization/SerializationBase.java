/*
 * Shared helpers for the wire format. A protocol version word holds a platform byte in bits 24–31,
 * a major byte in bits 16–23 and flags in the low 16 bits, and version strings, compatibility
 * checks and platform names are derived from it. PROTOCOL_VERSION is computed once at class
 * initialization by OR-ing the series version with feature flags, taken from a series-specific
 * set, else the enabled Feature flags, and overridable by the protocolFeatures property. All data
 * is little-endian and aligned to four bytes. marshall and the unmarshall variants convert between
 * ints and byte arrays, with unmarshall accepting shorter or longer sign-padded input unless
 * strict mode is configured.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.provider.Feature;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.series.SeriesSpecific;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Base class for serialization of data.
 */
public abstract class SerializationBase implements PrimusSerializable {

    /**
     * When true, unmarshall skips the lenient length handling and only accepts exactly four bytes;
     * default false.
     */
    private static final boolean unmarshallIntsOnlyExactly = PrimusJceConfiguration.getBooleanProperty("unmarshallIntsOnlyExactly", false);

    /**
     * Maps a platform byte to a display name for platformName; unmapped values get a generic
     * label.
     */
    private static final Map<Integer, String> knownPlatforms = new HashMap<>();

    static {
        knownPlatforms.put(0, "JCE");
        knownPlatforms.put(1, "PKCS#11");
        knownPlatforms.put(2, "CNG");
        knownPlatforms.put(4, "DeviceMgmt");
        knownPlatforms.put(5, "PartitionMgmt");
    }

    public static final int PROTOCOL_VERSION_4 = 0x00040000;

    public static final int PROTOCOL_VERSION_5 = 0x00050000;

    public static final int PROTOCOL_VERSION;

    private static final Integer ownFeatureSet = SeriesSpecific.ownFeatureSet();
    /**
     * The series-specific feature set wins when present; otherwise the flags of enabled features
     * are used, and the protocolFeatures property can override either.
     */
    private static final int features = ownFeatureSet == null ? Feature.getEnabledFlags() : ownFeatureSet;
    private static final int protocolFeatures = PrimusJceConfiguration.getIntegerProperty("protocolFeatures", features);

    private static final int seriesVersion0 = SeriesSpecific.getSerializationProtocolVersion();
    /**
     * Feature bits are OR-ed into the version word; protocolVersionFlags later reads them back
     * from the low 16 bits.
     */
    private static final int seriesVersion = seriesVersion0 | protocolFeatures;

    static {
        // Static initializers run in textual order, so seriesVersion is already computed here;
        // moving this block above those fields would assign 0.
        PROTOCOL_VERSION = seriesVersion;
    }

    public static final int ALIGNMENT = 4; // always 4

    @Override
    public int alignment() {
        return ALIGNMENT;
    }

    // byte order of all serialized data
    public static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    public static void setByteOrder0(ByteBuffer buf) {
        // Mutates the buffer's order, so it must run before any getInt or putInt on that buffer.
        buf.order(byteOrder);
    }

    public void setByteOrder(ByteBuffer buf) {
        setByteOrder0(buf);
    }

    public static int roundUpToAlignment(int n) {
        // Adds ALIGNMENT-1 then drops the remainder, e.g. 5 gives 8 and 8 stays 8.
        n += ALIGNMENT - 1;
        n -= n % ALIGNMENT;
        return n;
    }

    public static int padding(int n) {
        // Bytes needed to reach the next multiple of four, e.g. padding(5) is 3 and padding(8) is
        // 0.
        return roundUpToAlignment(n) - n;
    }

    public static String protocolVersionToString(int protocolVersion) {
        // dotted format, one number per byte, e.g. 1.4.3.0
        return "" + ((protocolVersion >> 24) & 0xff) + "." + ((protocolVersion >> 16) & 0xff) + "." + ((protocolVersion >> 8) & 0xff) + "." +
                ((protocolVersion >> 0) & 0xff);
    }

    public static int protocolVersionPlatform(int protocolVersion) {
        return (protocolVersion >> 24) & 0xff;
    }

    public static int protocolVersionMajor(int protocolVersion) {
        return (protocolVersion >> 16) & 0xff;
    }

    public static boolean isProtocolVersionMajor4(int protocolVersion) {
        return protocolVersionMajor(protocolVersion) == 4;
    }

    public static boolean isProtocolVersionMajor5(int protocolVersion) {
        return protocolVersionMajor(protocolVersion) == 5;
    }

    public static boolean isCompatibleVersion(int protocolVersionA, int protocolVersionB) {
        // Ignores the low 16 flag bits, so peers with different feature flags still count as
        // compatible.
        return protocolVersionPlatform(protocolVersionA) == protocolVersionPlatform(protocolVersionB) &&
                protocolVersionMajor(protocolVersionA) == protocolVersionMajor(protocolVersionB);
    }

    public static boolean isCompatibleVersion(int protocolVersion) {
        return isCompatibleVersion(protocolVersion, SerializationBase.PROTOCOL_VERSION);
    }

    public static int protocolVersionFlags(int protocolVersion) {
        return protocolVersion & 0xffff;
    }

    private static final int intByteSize = 4; // 32 bits integers

    public static byte[] marshall(int i) {
        // ByteBuffer.allocate is array-backed, so array() returns exactly the four written bytes,
        // e.g. marshall(1) is 01 00 00 00.
        ByteBuffer buf = ByteBuffer.allocate(intByteSize);
        setByteOrder0(buf); // before putInt() below!
        buf.putInt(i);
        assert !buf.hasRemaining();
        return buf.array();
    }

    public static int unmarshall(byte[] manyBits) {
        return unmarshall(manyBits, 0, manyBits == null ? 0 : manyBits.length);
    }

    /**
     * Lenient mode widens or narrows input to four bytes before decoding: length 0 (including null
     * data) gives 0, shorter input is sign-extended, and longer input must carry only sign padding
     * beyond byte 3. In strict mode every length but four is rejected by unmarshallExactly.
     */
    public static int unmarshall(byte[] manyBits, int offset, int length) {
        if (!unmarshallIntsOnlyExactly) {
            if (length != intByteSize) {
            /*
                - length == 0 => 0
                - length < 4 => sign extended
                - length > 4 => the high order bytes must all equal the sign
             */
                if (length < 0) {
                    throw new IllegalArgumentException("length negative");
                } else if (length == 0) {
                    manyBits = new byte[intByteSize];
                    offset = 0;
                    length = intByteSize;
                } else {
                    if (manyBits == null) {
                        throw new IllegalArgumentException("data null");
                    }
                    if (length < intByteSize) {
                        // Copies just the requested slice, then pads it with zero bytes to four,
                        // e.g. {0x7f} becomes 7f 00 00 00, which is 127.
                        manyBits = Arrays.copyOf(Arrays.copyOfRange(manyBits, offset, offset + length), intByteSize);
                        offset = 0;
                        // In little-endian order the last supplied byte is the most significant,
                        // so its top bit is the sign, e.g. {0xff} fills to ff ff ff ff, which is
                        // -1.
                        final byte sign = (manyBits[length - 1] & 0x80) == 0 ? (byte) 0 : (byte) 0xff;
                        if (sign != 0) {
                            Arrays.fill(manyBits, length, intByteSize, sign);
                        }
                        length = intByteSize;
                    } else {
                        assert length > intByteSize;
                        // The extra bytes must repeat the sign of byte 3, e.g. {1,0,0,0,0,0}
                        // decodes to 1, while {1,0,0,0,1} throws.
                        final byte padding_sign = (manyBits[offset + intByteSize - 1] & 0x80) == 0 ? (byte) 0 : (byte) 0xff;
                        for (int i = intByteSize; i < length; ++i) {
                            if (manyBits[offset + i] != padding_sign) {
                                throw new IllegalArgumentException("data badly padded");
                            }
                        }
                        length = intByteSize;
                    }
                }
            }
        } // else exactly
        return unmarshallExactly(manyBits, offset, length);
    }

    public static int unmarshallExactly(byte[] data) {
        return unmarshallExactly(data, 0, data == null ? 0 : data.length);
    }

    public static int unmarshallExactly(byte[] data, int offset, int length) {
        // Strict check: anything but four bytes is rejected, including null input, which
        // unmarshallExactly(byte[]) passes as length 0.
        if (length != intByteSize) {
            throw new IllegalArgumentException("bad input size " + length + " for " + (intByteSize * 8) + " bit integer");
        }
        ByteBuffer buf = ByteBuffer.wrap(data, offset, length);
        setByteOrder0(buf); // before getInt() below!
        int t = buf.getInt();
        assert !buf.hasRemaining();
        return t;
    }

    public static String platformName(int protocolVersion) {
        //discard version part 2-4.
        if ((byte) protocolVersion != protocolVersion) {
            protocolVersion = SerializationBase.protocolVersionPlatform(protocolVersion);
        }
        String name = knownPlatforms.get(protocolVersion);
        // Unknown platforms are shown by number, e.g. 3 gives "platform#3".
        return name == null ? "platform#" + protocolVersion : name;
    }

}
