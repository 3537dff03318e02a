/*
 * Reports an OID that no lookup matched. The message shows it in compact hex, and the stored bytes
 * are copied in and out, with null staying null.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;

public class UnknownOidException extends PrimusProviderException {
	private static final long serialVersionUID = 4429853097802348267L;
	private final byte[] oid;

	public UnknownOidException(byte[] oid) {
		super("unknown OID: " + (oid==null ? "null" : HexBytesEncoding.encodeCompact(oid)));
		this.oid = (oid == null) ? null : oid.clone();
	}

	public byte[] getOid() { return (oid == null) ? null : oid.clone(); }
}
