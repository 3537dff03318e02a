package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.spec.DHX942ParameterSpec;

import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public final class DSAParametersHelper {
	/**
	 * Extracts DSA parameters ({@link DSAParameterSpec}) from a {@link Payload}.
	 *
	 * @param payload containing parameters
	 * @return parameters
	 */
	public static DSAParameterSpec fetchDSAParams(final Payload payload) {
		// Parts that are absent stay null and go into the spec as null.
		BigInteger p = null, q = null, g = null;

		assert payload != null;

		// Only the first part of each kind counts; later duplicates and other part types are
		// ignored.
		for (final PayloadPart pp : payload.getParts()) {
			assert pp != null;
			final int type = pp.getType();
			final byte[] data = pp.getData();
			if (type == PayloadTypes.PRIME_BYTES) {
				if (p == null) {
					p = BigIntegerEncoding.bigIntegerFromBytes(data);
				}
				assert p != null;
			} else if (type == PayloadTypes.SUB_PRIME_BYTES) {
				if (q == null) {
					q = BigIntegerEncoding.bigIntegerFromBytes(data);
				}
				assert q != null;
			} else if (type == PayloadTypes.BASE_BYTES) {
				if (g == null) {
					g = BigIntegerEncoding.bigIntegerFromBytes(data);
				}
				assert g != null;
			}
		}

		return new DSAParameterSpec(p, q, g);
	}

	/**
	 * Extracts Diffie-Hellman parameters ({@link DHParameterSpec}) from a {@link Payload}.
	 *
	 * @param payload containing parameters
	 * @return parameters
	 */
	public static DHParameterSpec fetchDHParams(final Payload payload) {
		final DSAParameterSpec dsaParameterSpec = fetchDSAParams(payload);
		assert dsaParameterSpec != null;
		// Any subprime in the payload is dropped here; the X9.42 variant below keeps it.
		return new DHParameterSpec(dsaParameterSpec.getP(), dsaParameterSpec.getG());
	}

	/**
	 * Extracts X9.42 Diffie-Hellman parameters ({@link DHX942ParameterSpec}) from a {@link Payload}.
	 *
	 * @param payload containing parameters
	 * @return parameters
	 */
	public static DHX942ParameterSpec fetchDHX942Params(final Payload payload) {
		final DSAParameterSpec dsaParameterSpec = fetchDSAParams(payload);
		assert dsaParameterSpec != null;
		return new DHX942ParameterSpec(dsaParameterSpec.getP(), dsaParameterSpec.getQ(), dsaParameterSpec.getG());
	}

}
