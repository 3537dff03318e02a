package com.solrefen.primus.jce.serialization;

import java.nio.ByteBuffer;

/**
 * An object that is written to and read from the wire.
 */
public interface PrimusSerializable {

	/**
	 * @return the number of bytes serialize() writes.
	 */
	int size();

	/**
	 * @return the alignment in bytes of the serialized form.
	 */
	int alignment();

	/**
	 * Writes this object at the position of buf, advancing it by size() bytes.
	 */
	void serialize(ByteBuffer buf);

	/**
	 * Reads an object of this kind from the position of buf. Called on a prototype, it returns a new
	 * instance. A buffer that holds too few bytes raises a BufferUnderflowException.
	 */
	PrimusSerializable deserialize(ByteBuffer buf);

}
