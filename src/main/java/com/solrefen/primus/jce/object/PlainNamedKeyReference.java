package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.auth.PasswordHash;

/**
 * Reference to a key by a label.
 */
public class PlainNamedKeyReference extends NamedKeyReferenceBase {
	/**
	 * Concrete NamedKeyReferenceBase that adds constructors hashing a plain password.
	 */
	private static final long serialVersionUID = 2246075762081943306L;

	public PlainNamedKeyReference(final String name, final byte[] label, final byte[] passwordHash) {
		super(name, label, passwordHash);
	}

	public PlainNamedKeyReference(final String name, final byte[] passwordHash) {
		super(name, passwordHash);
	}

	public PlainNamedKeyReference(final String name) {
		super(name);
	}

	public PlainNamedKeyReference(final byte[] label, final byte[] passwordHash) {
		super(label, passwordHash);
	}

	public PlainNamedKeyReference(final byte[] label) {
		super(label);
	}

	/**
	 * Reference to a key by a name and an unsecured password. The password to
	 * the key is secured locally using a hash.
	 * 
	 * @param label
	 *            the name of the key
	 * @param password
	 *            the unsecured password
	 */
	public PlainNamedKeyReference(final String label, final char[] password) {
		// The password is hashed at once and only the hash goes on. The char array is not kept
		// here and stays the caller's to clear.
		this(label, PasswordHash.getPasswordHash(password));
	}

	/**
	 * Reference to a key by raw label bytes and an unsecured password. The
	 * password to the key is secured locally using a hash, see
	 * {@link NamedKeyReferenceBase#hash(char[])}.
	 * 
	 * @param label
	 *            the label, see {@link NamedKeyReference#getLabel()}
	 * @param password
	 *            the unsecured password
	 */
	public PlainNamedKeyReference(final byte[] label, final char[] password) {
		// As above, but the label bytes are used as given and the name is decoded from them.
		this(label, PasswordHash.getPasswordHash(password));
	}
}
