package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup2;

public class EphemeralAgingNamedKeyReference extends EphemeralNamedKeyReference {

	private static final long serialVersionUID = 1933646989509329108L;

	//
	// This extends EphemeralNamedKeyReference with aging information: time of
	//   creation/marking as being referenced
	//

	private final long timemark = Ephemeral.getEphemeralKeyTimeMark(getName());

	// how old is the key ?
	public long age() {
		return System.currentTimeMillis() - timemark;
	}

	// how long is it acceptable to keep a key ?
	public long lifetime() {
		return EphemeralKeyCleanup2.getCleanOutAge();
	}

}
