/*
 * Holds the fixed fields of a request header and converts them to and from a ByteBuffer in one of
 * two layouts chosen by the protocol version's major number: major 5 writes nine ints after the
 * version, including status and three reserved zeros, while major 4 writes five and carries no
 * status. serialize, deserializeFrom and dump branch on the same version tests and must keep the
 * same field order. Shorter constructors fill defaults and draw a network transaction number from
 * the shared TransactionNumber.INSTANCE.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.dump.Dump;
import com.solrefen.primus.jce.dump.DumpHelper;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.nio.ByteBuffer;

/**
 * 
 * Represents request header of primus protocol message.
 *  
 */
public class RequestHeader extends Header implements StatusSupplier, Dump {
	
	/**
	 * Every header built through the four-argument constructor or those chaining to it consumes a
	 * value from this counter, PROTOTYPE included at class load.
	 */
	private static final TransactionNumber requestTransactionNumber = TransactionNumber.INSTANCE;
	
	public static final RequestHeader PROTOTYPE = new RequestHeader();

	private final int protocolVersion;
	private final int hsmTransactionId;
	private final int commandId;
	private final int hsmGeneration;
	private final int networkTransactionNumber;
	private final int status;
	private final int dataLength;

	public static final int SIZE = HEADER_SIZE;

	/**
	 * Stores values as given with no validation; every other constructor ends here.
	 */
	public RequestHeader(int protocolVersion, int hsmTransactionId, int commandId, int hsmGeneration, int networkTransactionNumber, int status, int dataLength) {
		this.protocolVersion = protocolVersion;
		this.hsmTransactionId = hsmTransactionId;
		this.commandId = commandId;
		this.hsmGeneration = hsmGeneration;
		this.networkTransactionNumber = networkTransactionNumber;
		this.status = status;
		this.dataLength = dataLength;
	}
	
	public RequestHeader(int protocolVersion, int hsmTransactionId, int commandId, int hsmGeneration, int networkTransactionNumber, int dataLength) {
		// Status defaults to OK when not supplied.
		this(protocolVersion, hsmTransactionId, commandId, hsmGeneration, networkTransactionNumber, com.solrefen.primus.jce.spi0.StatusIds.OK /* status */, dataLength);
	}
	
	public RequestHeader(int hsmTransactionId, int commandId, int hsmGeneration, int dataLength) {
		// Fills in the current PROTOCOL_VERSION and takes the next value of the shared transaction
		// counter.
		this(PROTOCOL_VERSION, hsmTransactionId, commandId, hsmGeneration, requestTransactionNumber.next(), dataLength);
	}

	public RequestHeader(int hsmTransactionId, int commandId, int dataLength) {
		this(hsmTransactionId, commandId, -1, dataLength);
	}

	public RequestHeader(int commandId, int dataLength) {
		this(-1, commandId, dataLength);
	}

	public RequestHeader(int commandId) {
		this(commandId, 0);
	}
	
	public RequestHeader() {
		// Traced through the chain: hsmTransactionId -1, commandId -1, hsmGeneration -1,
		// dataLength 0, status OK.
		this(-1);
	}
	
	protected RequestHeader(RequestHeader header) {
		// Copies through the getters, so a Request passed here contributes its payload size as
		// dataLength.
		this(header.getProtocolVersion(), header.getHsmTransactionId(), header.getCommandId(), header.getHsmGeneration(), header.getNetworkTransactionNumber(), header.getStatus(), header.getDataLength());
	}
	
	@Override
	public int getProtocolVersion() {
		return this.protocolVersion;
	}

	@Override
	public int getHsmTransactionId() {
		return this.hsmTransactionId;
	}

	@Override
	public int getCommandId() {
		return this.commandId;
	}

	@Override
	public int getHsmGeneration() {
		return this.hsmGeneration;
	}

	@Override
	public int getNetworkTransactionNumber() {
		return this.networkTransactionNumber;
	}

	@Override
	public int getStatus() {
		return this.status;
	}

	@Override
	public int getDataLength() {
		return this.dataLength;
	}

	@Override
	public void serialize(java.nio.ByteBuffer buf) {
		setByteOrder(buf);
		
		buf.putInt(getProtocolVersion());
		// Major 5 order: version, dataLength, commandId, hsmTransactionId,
		// networkTransactionNumber, hsmGeneration, status and three reserved ints, ten ints or 40
		// bytes.
		if (isProtocolVersionMajor5(getProtocolVersion())) {
			// Read through the getter, so a Request writes its payload size here.
			buf.putInt(getDataLength()); // 32 bits
			
			buf.putInt(getCommandId()); // 32 bits
			buf.putInt(getHsmTransactionId()); // 32 bits
			buf.putInt(getNetworkTransactionNumber()); // 32 bits
			buf.putInt(getHsmGeneration()); // 32 bits
			buf.putInt(getStatus()); // 32bits
			// Reserved ints are written as zero and skipped on read, so their values never reach a
			// header.
			buf.putInt(0); // reserved, written as 0
			buf.putInt(0); // reserved, written as 0
			buf.putInt(0); // reserved, written as 0
		} else if (isProtocolVersionMajor4(getProtocolVersion())) {
			// Major 4 puts hsmTransactionId first and dataLength last, six ints or 24 bytes in
			// all, and writes no status.
			buf.putInt(getHsmTransactionId());
			buf.putInt(getCommandId());
			buf.putInt(getHsmGeneration());
			buf.putInt(getNetworkTransactionNumber());
			buf.putInt(getDataLength());
		} else {
			// Any other version fails with IllegalStateException, as it does in deserializeFrom
			// and dump.
			throw new IllegalStateException();
		}
	}

	public static RequestHeader deserializeFrom(java.nio.ByteBuffer buf) {
		setByteOrder0(buf);
		
		// The version is read first because it selects which layout follows.
		int protocolVersion = buf.getInt();
		
		final int dataLength;
		final int commandId;
		final int hsmTransactionId;
		final int networkTransactionNumber;
		final int hsmGeneration;
		final int status;
		
		if (isProtocolVersionMajor5(protocolVersion)) {
			dataLength = buf.getInt();
			
			commandId = buf.getInt();
			hsmTransactionId = buf.getInt();
			networkTransactionNumber = buf.getInt();
			hsmGeneration = buf.getInt();
			status = buf.getInt();
			buf.getInt(); // reserved, ignored
			buf.getInt(); // reserved, ignored
			buf.getInt(); // reserved, ignored
		} else if (isProtocolVersionMajor4(protocolVersion)) {
			hsmTransactionId = buf.getInt();
			commandId = buf.getInt();
			hsmGeneration = buf.getInt();
			networkTransactionNumber = buf.getInt();
			dataLength = buf.getInt();
			// Major 4 carries no status, so a header read in that layout reports OK; a non-OK
			// status written in major 4 comes back as OK.
			status = StatusIds.OK;
		} else {
			throw new IllegalStateException();
		}

		// Reading uses the seven-argument constructor, so it consumes no value from the
		// transaction counter.
		RequestHeader header = new RequestHeader(protocolVersion, hsmTransactionId, commandId, hsmGeneration, networkTransactionNumber, status, dataLength);

		return header;
	}
	
	@Override
	public PrimusSerializable deserialize(java.nio.ByteBuffer buf) {
		return deserializeFrom(buf);
	}

	@Override
	public boolean equals(Object that) {
		if (that == this) {
			return true;
		}
		if (that == null) {
			return false;
		}
		if (that.getClass() != this.getClass()) {
			return false;
		}
		return equals(this, (RequestHeader) that);
	}
	
	protected static boolean equals(RequestHeader first, RequestHeader second) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		// Compares through the getters so subclass overrides take part; Request relies on this for
		// its data length.
		return first.getProtocolVersion() == second.getProtocolVersion()
			&& first.getHsmTransactionId() == second.getHsmTransactionId()
			&& first.getCommandId() == second.getCommandId()
			&& first.getHsmGeneration() == second.getHsmGeneration()
			&& first.getNetworkTransactionNumber() == second.getNetworkTransactionNumber()
			&& first.getStatus() == second.getStatus()
			&& first.getDataLength() == second.getDataLength();
	}

	@Override
	public int hashCode() {
		return hashCode(this);
	}
	
	/**
	 * Uses the same seven fields as equals, each step multiplying by 31 before adding the next.
	 */
	protected static int hashCode(RequestHeader header) {
		if (header == null) {
			return 0;
		}
		final int prime = 31;
		int result = 1;
		result *= prime;
		result += header.getProtocolVersion();
		result *= prime;
		result += header.getHsmTransactionId();
		result *= prime;
		result += header.getCommandId();
		result *= prime;
		result += header.getHsmGeneration();
		result *= prime;
		result += header.getNetworkTransactionNumber();
		result *= prime;
		result += header.getStatus();
		result *= prime;
		result += header.getDataLength();
		return result;
	}

	@Override
	public String toString() {
		return "RequestHeader[" +
				"protocolVersion=" + protocolVersionToString(getProtocolVersion()) +
				", hsmTransactionId=" + getHsmTransactionId() +
				", commandId=" + commandHashToString(getCommandId()) +
				", hsmGeneration=" + getHsmGeneration() +
				", networkTransactionNumber=" + getNetworkTransactionNumber() +
				", status=" + StatusIds.getName(getStatus()) + '(' + getStatus() + ')' +
				", dataLength=" + getDataLength() +
				']';
	}

	@Override
	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("<requestheader>").append('\n');
		sb.append("<protocolVersion value=\"").append(protocolVersionToString(getProtocolVersion())).append("\">").append(DumpHelper.dump(marshall(getProtocolVersion()))).append("</protocolVersion>").append('\n');
		// Follows the same branches and field order as serialize, so each element shows its bytes
		// in wire sequence.
		if (isProtocolVersionMajor5(getProtocolVersion())) {
			sb.append("<dataLength value=\"").append(getDataLength()).append("\">").append(DumpHelper.dump(marshall(getDataLength()))).append("</dataLength>").append('\n');
			sb.append("<commandId name=\"").append(commandHashToString(getCommandId())).append("\" value=\"").append(getCommandId()).append("\">").append(DumpHelper.dump(marshall(getCommandId()))).append("</commandId>").append('\n');
			sb.append("<hsmTransactionId value=\"").append(getHsmTransactionId()).append("\">").append(DumpHelper.dump(marshall(getHsmTransactionId()))).append("</hsmTransactionId>").append('\n');
			sb.append("<networkTransactionNumber value=\"").append(getNetworkTransactionNumber()).append("\">").append(DumpHelper.dump(marshall(getNetworkTransactionNumber()))).append("</networkTransactionNumber>").append('\n');
			sb.append("<hsmGeneration value=\"").append(getHsmGeneration()).append("\">").append(DumpHelper.dump(marshall(getHsmGeneration()))).append("</hsmGeneration>").append('\n');
			sb.append("<status name=\"").append(StatusIds.getName(getStatus())).append("\" value=\"").append(getStatus()).append("\">").append(DumpHelper.dump(marshall(getStatus()))).append("</status>").append('\n');
			sb.append("<reserved>").append(DumpHelper.dump(marshall(0))).append("</reserved>").append('\n');
			sb.append("<reserved>").append(DumpHelper.dump(marshall(0))).append("</reserved>").append('\n');
			sb.append("<reserved>").append(DumpHelper.dump(marshall(0))).append("</reserved>").append('\n');
		} else if (isProtocolVersionMajor4(getProtocolVersion())) {
			sb.append("<hsmTransactionId value=\"").append(getHsmTransactionId()).append("\">").append(DumpHelper.dump(marshall(getHsmTransactionId()))).append("</hsmTransactionId>").append('\n');
			sb.append("<commandId name=\"").append(commandHashToString(getCommandId())).append("\" value=\"").append(getCommandId()).append("\">").append(DumpHelper.dump(marshall(getCommandId()))).append("</commandId>").append('\n');
			sb.append("<hsmGeneration value=\"").append(getHsmGeneration()).append("\">").append(DumpHelper.dump(marshall(getHsmGeneration()))).append("</hsmGeneration>").append('\n');
			sb.append("<networkTransactionNumber value=\"").append(getNetworkTransactionNumber()).append("\">").append(DumpHelper.dump(marshall(getNetworkTransactionNumber()))).append("</networkTransactionNumber>").append('\n');
			sb.append("<dataLength value=\"").append(getDataLength()).append("\">").append(DumpHelper.dump(marshall(getDataLength()))).append("</dataLength>").append('\n');
		} else {
			// Unknown versions throw here too, so dump returns no text for such a header.
			throw new IllegalStateException();
		}

		sb.append("</requestheader>").append('\n');

		return sb.toString();
	}

}
