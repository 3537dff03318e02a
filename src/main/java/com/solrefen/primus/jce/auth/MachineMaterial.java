package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.monitoring.UnixTools;

/**
 * Blinding key material specific to this machine.
 * <p>
 * It is the UTF-8 encoding of the machine id (/etc/machine-id, or the Windows machine GUID), or
 * of the local node name where no machine id is found. Passwords blinded with it unblind only on
 * the same machine, and only while that value stays the same.
 */
public class MachineMaterial {

	private MachineMaterial() {
	}

	/**
	 * Throws PrimusProviderException when neither source gives a value.
	 */
	public static byte[] machinematerial() {
		String material = UnixTools.getMachineId();
		if (material == null || material.trim().isEmpty()) {
			material = UnixTools.getLocalNodeName();
		}
		if (material == null || material.trim().isEmpty()) {
			throw new PrimusProviderException("no machine specific material found");
		}
		return StringEncoding.encode(material.trim());
	}
}
