package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.PasswordHash;
import com.solrefen.primus.jce.spi2.KeyNameEncoding;

import java.util.Arrays;

/**
 * Reference to a key by a label.
 */
public abstract class NamedKeyReferenceBase implements NamedKeyReference {
	private static final long serialVersionUID = 8542418764870828402L;
	/**
	 * Both arrays are private and pass through Credentials.clone on the way in and out, so callers
	 * only get what those calls return.
	 */
	private final byte[] label;
	private final byte[] passwordHash;
	private final String labelName;

	/**
	 * Constructor. The label and the password hash are copied.
	 * 
	 * @param name
	 *            the name of the key
	 * @param label
	 *            the label, see {@link NamedKeyReference#getLabel()}
	 * @param passwordHash
	 *            a hash of the password of the key, see
	 *            {@link NamedKeyReference#getPasswordHash()}
	 */
	public NamedKeyReferenceBase(final String name, final byte[] label, final byte[] passwordHash) {
		this.label = Credentials.clone(label);
		this.passwordHash = Credentials.clone(passwordHash);
		this.labelName = name;
	}

	/**
	 * The name is encoded to the label bytes.
	 * 
	 * @param name
	 *            the name of the key
	 * @param passwordHash
	 *            a hash of the password of the key, see
	 *            {@link NamedKeyReference#getPasswordHash()}
	 */
	public NamedKeyReferenceBase(final String name, final byte[] passwordHash) {
		// The label is derived from the name, so name and label here always belong together.
		this(name, encode(name), passwordHash);
	}

	/**
	 * The name is encoded to the label bytes, the password hash is not
	 * defined.
	 * 
	 * @param name
	 *            the name of the key
	 */
	public NamedKeyReferenceBase(final String name) {
		this(name, (byte[]) null);
	}

	/**
	 * The key name is decoded from the label bytes.
	 * 
	 * @param label
	 *            the label, see {@link NamedKeyReference#getLabel()}
	 * @param passwordHash
	 *            a hash of the password of the key, see
	 *            {@link NamedKeyReference#getPasswordHash()}
	 */
	public NamedKeyReferenceBase(final byte[] label, final byte[] passwordHash) {
		// The name is decoded from the caller's array before that array is cloned.
		this(decode(label), label, passwordHash);
	}

	/**
	 * The key name is decoded from the label bytes, the password hash is not
	 * defined.
	 * 
	 * @param label
	 *            the label, see {@link NamedKeyReference#getLabel()}
	 */
	public NamedKeyReferenceBase(final byte[] label) {
		this(label, (byte[]) null);
	}

	public byte[] getLabel() {
		return Credentials.clone(label);
	}

	/**
	 * Returns the name as stored. It is not decoded again from the label, so after the
	 * three-argument constructor the two can disagree.
	 */
	public String getName() {
		return labelName;
	}

	public byte[] getPasswordHash() {
		return Credentials.clone(passwordHash);
	}

	/**
	 * Gets the PrimusEnterprise key label encoding of a key name.
	 * 
	 * @param name
	 *            the name
	 * @return the label
	 */
	public static byte[] encode(final String name) {
		return KeyNameEncoding.encode(name);
	}

	/**
	 * Gets the key name of a PrimusEnterprise key label encoding.
	 * 
	 * @param label
	 *            the label
	 * @return the name
	 */
	public static String decode(final byte[] label) {
		return KeyNameEncoding.decode(label);
	}

	/**
	 * Computes a hash of the specified password, to be used to build a
	 * {@link NamedKeyReferenceBase} instance using the
	 * {@link #NamedKeyReferenceBase(String,byte [])},
	 * {@link #NamedKeyReferenceBase(byte[],byte[])}...
	 * 
	 * @param password
	 *            the password
	 * @return the hash of the secured password
	 */
	public static byte[] hash(final char[] password) {
		// Pass the result to the constructors that take a password hash, not to those taking a
		// plain password.
		return PasswordHash.getPasswordHash(password);
	}

	/**
	 * Only the label bytes decide equality. Two references with the same label but a different
	 * name, password hash or subclass compare equal.
	 */
	@Override
	public boolean equals(final Object that) {
		if (that == this)
			return true;
		if (that == null)
			return false;
		if (!(that instanceof NamedKeyReferenceBase))
			return false;
		final NamedKeyReferenceBase thatNamedKeyReferenceBase = (NamedKeyReferenceBase) that;
		if (!Arrays.equals(thatNamedKeyReferenceBase.label, label))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + NamedKeyReferenceBase.class.hashCode();
		result = prime * result + Arrays.hashCode(label);
		return result;
	}

	@Override
	public String toString() {
		// Prints only the name, so neither the label bytes nor the password hash show up in the
		// text.
		return "key " + getName();
	}
}
