package com.solrefen.primus.jce.object;

/**
 * Ephemeral key reference with a generated label and password hash.
 */
public class EphemeralNamedKeyReference extends NamedKeyReferenceBase implements EphemeralKeyReference {

	private static final long serialVersionUID = 4800749150827611980L;

	/**
	 * Each instance generates its own new label and password hash.
	 */
	public EphemeralNamedKeyReference() {
		// random ephemeral label with time mark and random password hash
		super(Ephemeral.generateEphemeralKeyLabel(), RandomLabel.generateRandomPasswordHash());
	}

	@Override
	public String toString() {
		return "ephemeral " + super.toString();
	}

}
