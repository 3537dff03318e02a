package com.solrefen.primus.jce.object;

/**
 * Shared reference for unnamed session objects, without label bytes or
 * password hash.
 */
public class UnnamedKeyReference extends NamedKeyReferenceBase {
	private static final long serialVersionUID = 4912566556651724060L;
	/**
	 * One instance shared by all callers. Because equals compares labels only, it equals any
	 * reference with the same label.
	 */
	private static final UnnamedKeyReference INSTANCE = new UnnamedKeyReference();

	private UnnamedKeyReference() {
		// The label is encoded from this fixed name, and no password hash is supplied.
		super("unnamed session object", (byte[]) null);
	}

	/**
	 * Gets the shared instance for an unnamed object.
	 * 
	 * @return the reference
	 */
	public static UnnamedKeyReference from() {
		return INSTANCE;
	}
}
