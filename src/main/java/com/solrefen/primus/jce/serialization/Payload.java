/*
 * Holds an ordered list of typed PayloadParts and keeps their total byte size in step as parts are
 * added. It writes the parts back to back into a ByteBuffer and reads parts until the buffer is
 * exhausted. Lookups by type return either the first match or all matches in order. Equality and
 * hash code depend only on the parts list.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.dump.Dump;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;

public class Payload implements PrimusSerializable, Dump {
	private final LinkedList<PayloadPart> parts = new LinkedList<>();
	/**
	 * Running total updated only in add, so it reflects each part's size at the moment it was
	 * added.
	 */
	private int size = 0;

	public Payload() {
	}

	public Payload(final PayloadPart part) {
		this();
		add(part);
	}

	public Payload(final Payload that) {
		this();
		// Copying from null yields an empty payload.
		if (that != null)
			for (PayloadPart p : that.getParts())
				add(p);
	}

	public void add(final PayloadPart part) {
		parts.add(part);
		size += part.size();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int alignment() {
		// Parts are expected to be multiples of 4 bytes, as the assertion in serialize checks.
		return 4;
	}

	public PayloadPart getPart(final int n) {
		return parts.get(n);
	}

	public int getNumberOfParts() {
		return parts.size();
	}

	public Iterable<PayloadPart> getParts() {
		// Read-only view that still reflects parts added later.
		return Collections.unmodifiableList(parts);
	}

	@Override
	public void serialize(ByteBuffer buf) {
		for (final PayloadPart part : parts) {
			assert (part.size() % 4) == 0;
			part.serialize(buf);
		}
	}

	public static Payload deserializeFrom(final ByteBuffer buf) {
		final Payload payload = new Payload();
		// Consumes the whole remaining buffer. A truncated part raises BufferUnderflowException
		// whose cause is a ResponseException listing the parts read so far.
		while (buf.hasRemaining()) {
			final PayloadPart pp;
			try {
				pp = PayloadPart.deserializeFrom(buf);
			} catch (BufferUnderflowException e) {
				throw (BufferUnderflowException) new BufferUnderflowException().initCause(new ResponseException("for Payload (so far) " + payload + ": " + PayloadPart.getMessageContainingThrowableFromChain(e), e));
			}
			payload.add(pp);
		}
		return payload;
	}

	@Override
	public PrimusSerializable deserialize(final ByteBuffer buf) {
		return deserializeFrom(buf);
	}

	public PayloadPart find(final int type) {
		for (final PayloadPart part : parts)
			if (part.getType() == type)
				return part;
		// Null means no part of that type.
		return null;
	}

	public byte[] findData(final int type) {
		final PayloadPart part = find(type);
		return part == null ? null : part.getData();
	}

	public PayloadPart[] findx(final int type) {
		// Two passes size the array exactly; no match gives an empty array, not null.
		int n = 0;
		for (final PayloadPart part : parts)
			if (part.getType() == type)
				n++;
		final PayloadPart[] pp = new PayloadPart[n];
		int i = 0;
		for (final PayloadPart part : parts)
			if (part.getType() == type)
				pp[i++] = part;
		return pp;
	}

	public byte[][] findxData(final int type) {
		final PayloadPart[] pp = findx(type);
		assert pp != null;
		final byte[][] datas = new byte[pp.length][];
		int i = 0;
		for (final PayloadPart p : pp)
			datas[i++] = p.getData();
		return datas;
	}

	@Override
	public boolean equals(Object that) {
		if (that == this)
			return true;
		if (that == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a plain Payload.
		if (that.getClass() != getClass())
			return false;
		return parts.equals(((Payload) that).parts);
	}

	@Override
	public int hashCode() {
		return parts.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		int i = 0;
		for (final PayloadPart part : parts) {
			if (i++ > 0)
				sb.append(", ");
			sb.append(part);
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public String dump() {
		// An empty payload dumps as a single self-closing tag.
		if (getNumberOfParts() == 0)
			return "<payload/>" + "\n";

		final StringBuilder sb = new StringBuilder();
		sb.append("<payload>").append("\n");
		for (final PayloadPart part : parts)
			sb.append(part.dump());
		sb.append("</payload>").append("\n");
		return sb.toString();
	}
}
