/*
 * Wraps one shared SecureRandom for byte filling, unbiased bounded integers, doubles, extra
 * seeding and trimming arrays to a bit length. When the RCAAPT property is true, each filled array
 * also goes through the repetition-count and adaptive-proportion health tests, whose failures are
 * counted there but never alter the returned bytes.
 */
package com.solrefen.primus.jce.rand;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;

public class LocalSecureRandom {

    private static final boolean RCAAPT = PrimusJceConfiguration.getBooleanProperty("RCAAPT", false);

    private static final SecureRandom random = new SecureRandom();
    private static final int minimalRandomStateToKeep = 32;

    public static byte[] randomBytes(byte[] b) {
        if (null != b) {
            random.nextBytes(b);

            if (RCAAPT) RepetitionCountAndAdaptiveProportionTests.trng_noise_i(b);
        }
        return b;
    }

    public static byte[] randomBytes(int s) {
		return randomBytes(new byte[s]);
	}

    public static int nextInt(int range) {
        if (range <= 0) {
            throw new IllegalArgumentException("non-positive range");
        }
        // Rejection sampling: only values below a multiple of range are accepted to avoid modulo bias
        int lowerBoundary = Integer.MAX_VALUE / range * range;
        int result;
        // Four big-endian bytes form a signed int, and negatives or values at or above the
        // boundary are drawn again; for range 10 the boundary is 2147483640, so 0 to 2147483639
        // are kept.
        do {
            result = ByteBuffer.wrap(randomBytes(4)).order(ByteOrder.BIG_ENDIAN).getInt();
        } while (result < 0 || result >= lowerBoundary);
        result %= range;
        return result;
    }

    public static double nextDouble(double range) {
        if (range <= 0) {
            throw new IllegalArgumentException("non-positive range");
        }
        return random.nextDouble() * range;
    }

    public static void seedSome(byte[] b) {
        if (null != b && b.length > 0) {
            // The caller's bytes are XORed into at least 32 fresh random bytes, so even a short
            // input yields a 32-byte seed.
            random.setSeed(xor(b, randomBytes(Math.max(b.length, minimalRandomStateToKeep))));
        }
	}

    public static byte[] xor(byte[] a, byte[] b) {
        // Null counts as empty, and the shorter input is padded with zero bytes.
        int l1 = null == a? 0 : a.length;
        int l2 = null == b? 0 : b.length;
        int l3 = Math.max(l1, l2);
        final byte[] c = new byte[l3];
        for (int i=0; i < l3; i++) {
            byte b1 = i >= l1? 0 : a[i];
            byte b2 = i >= l2? 0 : b[i];
            c[i] = (byte)(b1 ^ b2);
        }
        return c;
    }

    public static void clearExcessBits(byte[] entropy, final int minEntropyBits) {
        if (null == entropy || 0 == entropy.length) return;
        if (minEntropyBits <= 0) {
            Arrays.fill(entropy, (byte)0);
            return;
        }

        int l = null == entropy? 0 : entropy.length;
        assert l >= 0;

        int requiredRandomBytes = (minEntropyBits + 8 - 1) / 8;
        assert requiredRandomBytes >= 0;
        for (int i = l - 1; i >= requiredRandomBytes; i--) {
            entropy[i] = 0;
        }

        // For 12 bits, s is 4 and bits 7 to 4 of entropy[1] are cleared; a multiple of 8 keeps the
        // whole last byte.
        int rq = requiredRandomBytes - 1;
        int s = minEntropyBits % 8;
        if (s == 0) s = 8;
        assert s > 0;
        for (int j = 7; j >= s; j--) {
            assert rq >= 0;
            entropy[rq] = (byte) (entropy[rq] & (~(1 << j)));
        }
    }

}
