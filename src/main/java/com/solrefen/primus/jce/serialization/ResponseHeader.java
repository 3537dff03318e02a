/*
 * Immutable holder for the seven fields of a response header: protocol version, command id, HSM
 * transaction id, HSM generation, network transaction number, status and data length. The
 * constructors either take explicit values or copy the identifying fields from a request, filling
 * in defaults of commandId 0, PROTOCOL_VERSION, status OK and length 0. The major byte of the
 * protocol version selects one of two little-endian wire layouts for serialize, deserializeFrom
 * and dump; any other major throws IllegalStateException. Equality, hashing, serialization and
 * dump read the fields through the getters, so a subclass that overrides a getter, as Response
 * does for getDataLength, changes all of them consistently.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.dump.DumpHelper;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.nio.ByteBuffer;

/**
 * <p>
 * The header of a response sent from PrimusHSM to the client.
 * An instance of this class represents an unmodifiable view on the header.
 */
public class ResponseHeader extends Header implements StatusSupplier, Dump {

    public static final ResponseHeader PROTOTYPE = new ResponseHeader();

    private final int protocolVersion;
    private final int commandId;
    private final int hsmTransactionId; // HSM session ID
    private final int hsmGeneration;
    private final int networkTransactionNumber;
    private final int status;
    private final int dataLength;

    public static final int SIZE = HEADER_SIZE;

    /**
     * Stores every value as given, with no range or version checks; an unsupported major only
     * fails later in serialize or dump.
     */
    public ResponseHeader(int protocolVersion, int commandId, int hsmTransactionId, int hsmGeneration, int networkTransactionNumber, int status,
                          int dataLength) {
        super();
        this.protocolVersion = protocolVersion;
        this.commandId = commandId;
        this.hsmTransactionId = hsmTransactionId;
        this.hsmGeneration = hsmGeneration;
        this.networkTransactionNumber = networkTransactionNumber;
        this.status = status;
        this.dataLength = dataLength;
    }

    public ResponseHeader(int protocolVersion, int hsmTransactionId, int hsmGeneration, int networkTransactionNumber, int status, int dataLength) {
        // commandId 0 is also what deserializeFrom produces for the major-4 layout, which carries
        // no command id, so such headers round-trip equal.
        this(protocolVersion, /*commandId*/0, hsmTransactionId, hsmGeneration, networkTransactionNumber, status, dataLength);
    }

    public ResponseHeader(int hsmTransactionId, int hsmGeneration, int networkTransactionNumber, int status, int dataLength) {
        this(PROTOCOL_VERSION, hsmTransactionId, hsmGeneration, networkTransactionNumber, status, dataLength);
    }

    public ResponseHeader(int hsmTransactionId, int hsmGeneration, int networkTransactionNumber, int status) {
        // A header built this way declares no payload bytes.
        this(hsmTransactionId, hsmGeneration, networkTransactionNumber, status, 0);
    }

    public ResponseHeader(int hsmTransactionId, int hsmGeneration, int networkTransactionNumber) {
        // Status OK.
        this(hsmTransactionId, hsmGeneration, networkTransactionNumber, StatusIds.OK);
    }

    /**
     * Used for PROTOTYPE: hsmTransactionId -1, hsmGeneration -1, networkTransactionNumber 0,
     * status OK, length 0.
     */
    public ResponseHeader() {
        // Prototype.
        this(-1, -1, 0);
    }

    public ResponseHeader(ProtocolCommon request, int hsmGeneration, int status, int dataLength) {
        // The protocol version, command id, HSM transaction id and network transaction number are
        // echoed from the request, which is what checkSessionIds in Response compares.
        this(request.getProtocolVersion(), request.getCommandId(), request.getHsmTransactionId(), hsmGeneration, request.getNetworkTransactionNumber(),
                status, dataLength);
    }

    public ResponseHeader(ProtocolCommon request, int status, int dataLength) {
        this(request, request.getHsmGeneration(), status, dataLength);
    }

    /**
     * Copy the protocolVersion, commandId, hsmTransactionId, hsmGeneration and networkTransactionNumber from the given request,
     * set status to the given status and dataLength to 0.
     *
     * @param status the response status.
     */
    public ResponseHeader(ProtocolCommon request, int status) {
        this(request, status, /*dataLength*/0);
    }

    public ResponseHeader(ProtocolCommon request) {
        this(request, StatusIds.OK);
    }

    protected ResponseHeader(ResponseHeader header) {
        // The header is passed twice: as a ProtocolCommon for the identifying fields and as a
        // StatusSupplier for the status, both of which ResponseHeader implements.
        this(header, header);
    }

    private ResponseHeader(ProtocolCommon header, StatusSupplier statusSupplier) {
        // getDataLength is called virtually, so copying a Response stores its payload size rather
        // than its stored header length.
        this(header.getProtocolVersion(), header.getCommandId(), header.getHsmTransactionId(), header.getHsmGeneration(),
                header.getNetworkTransactionNumber(), statusSupplier.getStatus(), header.getDataLength());
    }

    @Override
    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public int getHsmTransactionId() {
        return hsmTransactionId;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    @Override
    public int getHsmGeneration() {
        return hsmGeneration;
    }

    @Override
    public int getNetworkTransactionNumber() {
        return networkTransactionNumber;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getDataLength() {
        return dataLength;
    }


    @Override
    public void serialize(ByteBuffer buf) {
        // Sets the buffer's byte order to little-endian before any putInt; the order stays changed
        // on the caller's buffer afterwards.
        setByteOrder(buf);
        buf.putInt(getProtocolVersion());
        // Major-5 layout, ten ints (40 bytes): version, length, command id, transaction id,
        // transaction number, generation, status, then three zero reserved words.
        if (SerializationBase.isProtocolVersionMajor5(getProtocolVersion())) {
            buf.putInt(getDataLength());
            buf.putInt(getCommandId());
            buf.putInt(getHsmTransactionId());
            buf.putInt(getNetworkTransactionNumber());
            buf.putInt(getHsmGeneration());
            buf.putInt(getStatus());
            buf.putInt(0); // reserved
            buf.putInt(0); // reserved
            buf.putInt(0); // reserved
        } else if (SerializationBase.isProtocolVersionMajor4(getProtocolVersion())) {
            buf.putInt(getHsmTransactionId());
            buf.putInt(getHsmGeneration());
            buf.putInt(getNetworkTransactionNumber());
            buf.putInt(getStatus());
            buf.putInt(getDataLength());
        } else {
            // Any other major byte, e.g. a version of 0x00030000, cannot be encoded.
            throw new IllegalStateException();
        }
    }

    public static ResponseHeader deserializeFrom(ByteBuffer buf) {
        // always expect LE here
        setByteOrder0(buf); // before getInt() below!
        // The version word comes first in both layouts and decides how the remaining ints are
        // read.
        int protocolVersion = buf.getInt();
        int dataLength, commandId, hsmTransactionId, networkTransactionNumber, hsmGeneration, status;
        if (SerializationBase.isProtocolVersionMajor5(protocolVersion)) {
            dataLength = buf.getInt();
            commandId = buf.getInt();
            hsmTransactionId = buf.getInt();
            networkTransactionNumber = buf.getInt();
            hsmGeneration = buf.getInt();
            status = buf.getInt();
            // The reserved words are read and discarded only to advance the position past the
            // 40-byte header.
            buf.getInt(); // reserved
            buf.getInt(); // reserved
            buf.getInt(); // reserved
        } else if (SerializationBase.isProtocolVersionMajor4(protocolVersion)) {
            hsmTransactionId = buf.getInt();
            hsmGeneration = buf.getInt();
            networkTransactionNumber = buf.getInt();
            status = buf.getInt();
            dataLength = buf.getInt();
            commandId = 0;
        } else {
            // Thrown after the first four bytes have already been consumed from the buffer.
            throw new IllegalStateException();
        }
        return new ResponseHeader(protocolVersion, commandId, hsmTransactionId, hsmGeneration, networkTransactionNumber, status,
                dataLength);
    }

    @Override
    public PrimusSerializable deserialize(ByteBuffer buf) {
        return deserializeFrom(buf);
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        } else if (that == null) {
            return false;
        } else if (that.getClass() != getClass()) {
            return false;
        }
        return equals(this, (ResponseHeader) that);
    }

    protected static boolean equals(ResponseHeader first, ResponseHeader second) {
        if (first == second) {
            return true;
        } else if (first == null || second == null) {
            return false;
        }
        // All seven fields must match; reading through getters lets a Response compare its
        // payload-derived length.
        boolean ret = first.getProtocolVersion() == second.getProtocolVersion() && first.getCommandId() == second.getCommandId() &&
                first.getHsmTransactionId() == second.getHsmTransactionId() && first.getHsmGeneration() == second.getHsmGeneration() &&
                first.getNetworkTransactionNumber() == second.getNetworkTransactionNumber() && first.getStatus() == second.getStatus() &&
                first.getDataLength() == second.getDataLength();
        return ret;
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    protected static int hashCode(ResponseHeader header) {
        if (header == null) {
            return 0;
        }
        final int prime = 31;
        int result = 1;
        // Standard 31-based accumulation over the same seven fields that equals compares, so equal
        // headers hash equally.
        result = prime * result + header.getProtocolVersion();
        result = prime * result + header.getCommandId();
        result = prime * result + header.getHsmTransactionId();
        result = prime * result + header.getHsmGeneration();
        result = prime * result + header.getNetworkTransactionNumber();
        result = prime * result + header.getStatus();
        result = prime * result + header.getDataLength();
        return result;
    }

    @Override
    public String toString() {
        // Shows the version in dotted form, the command id through commandHashToString, and the
        // status as name plus number.
        return "ResponseHeader[protocolVersion=" + protocolVersionToString(getProtocolVersion()) + ", commandId=" + commandHashToString(getCommandId()) +
                ", hsmTransactionId=" + getHsmTransactionId() + ", hsmGeneration=" + getHsmGeneration() + ", networkTransactionNumber=" +
                getNetworkTransactionNumber() + ", status=" + StatusIds.getName(getStatus()) + "(" + getStatus() + "), dataLength=" + getDataLength() +
                "]";
    }

    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("<responseheader>").append("\n");
        // One element per field in wire order for the active layout, each with its decoded value
        // and the four little-endian bytes from marshall.
        sb.append("<protocolVersion value=\"").append(protocolVersionToString(getProtocolVersion())).append("\">")
                .append(DumpHelper.dump(marshall(getProtocolVersion()))).append("</protocolVersion>").append("\n");
        if (SerializationBase.isProtocolVersionMajor5(getProtocolVersion())) {
            sb.append("<dataLength value=\"").append(getDataLength()).append("\">").append(DumpHelper.dump(marshall(getDataLength())))
                    .append("</dataLength>").append("\n");
            sb.append("<commandId name=\"").append(commandHashToString(getCommandId())).append("\" value=\"").append(getCommandId()).append("\">")
                    .append(DumpHelper.dump(marshall(getCommandId()))).append("</commandId>").append("\n");
            sb.append("<hsmTransactionId value=\"").append(getHsmTransactionId()).append("\">")
                    .append(DumpHelper.dump(marshall(getHsmTransactionId()))).append("</hsmTransactionId>").append("\n");
            sb.append("<networkTransactionNumber value=\"").append(getNetworkTransactionNumber()).append("\">")
                    .append(DumpHelper.dump(marshall(getNetworkTransactionNumber()))).append("</networkTransactionNumber>").append("\n");
            sb.append("<hsmGeneration value=\"").append(getHsmGeneration()).append("\">").append(DumpHelper.dump(marshall(getHsmGeneration())))
                    .append("</hsmGeneration>").append("\n");
            sb.append("<status name=\"").append(StatusIds.getName(getStatus())).append("\" value=\"").append(getStatus()).append("\">")
                    .append(DumpHelper.dump(marshall(getStatus()))).append("</status>").append("\n");
            // The three reserved words are dumped as zeros, matching what serialize writes.
            sb.append("<reserved>").append(DumpHelper.dump(marshall(0))).append("</reserved>").append("\n");
            sb.append("<reserved>").append(DumpHelper.dump(marshall(0))).append("</reserved>").append("\n");
            sb.append("<reserved>").append(DumpHelper.dump(marshall(0))).append("</reserved>").append("\n");
        } else if (SerializationBase.isProtocolVersionMajor4(getProtocolVersion())) {
            sb.append("<hsmTransactionId value=\"").append(getHsmTransactionId()).append("\">")
                    .append(DumpHelper.dump(marshall(getHsmTransactionId()))).append("</hsmTransactionId>").append("\n");
            sb.append("<hsmGeneration value=\"").append(getHsmGeneration()).append("\">").append(DumpHelper.dump(marshall(getHsmGeneration())))
                    .append("</hsmGeneration>").append("\n");
            sb.append("<networkTransactionNumber value=\"").append(getNetworkTransactionNumber()).append("\">")
                    .append(DumpHelper.dump(marshall(getNetworkTransactionNumber()))).append("</networkTransactionNumber>").append("\n");
            sb.append("<status name=\"").append(StatusIds.getName(getStatus())).append("\" value=\"").append(getStatus()).append("\">")
                    .append(DumpHelper.dump(marshall(getStatus()))).append("</status>").append("\n");
            sb.append("<dataLength value=\"").append(getDataLength()).append("\">").append(DumpHelper.dump(marshall(getDataLength())))
                    .append("</dataLength>").append("\n");
        } else {
            // Same unsupported-major rule as serialize, so a header that dumps can also be
            // serialized.
            throw new IllegalStateException();
        }
        sb.append("</responseheader>").append("\n");
        return sb.toString();
    }

}
