/*
 * Builds filler byte arrays and checks for them. A byte pattern is derived once, at class load,
 * from the configured noiseType. fillNoise repeats that pattern across a buffer, and isAllNoise
 * compares a buffer against it. randomNoise instead returns random bytes of a random length.
 */
package com.solrefen.primus.jce.noise;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.rand.LocalSecureRandom;

import java.util.Arrays;
import java.util.LinkedList;

public class Noise {

    /** Default noise type (0xDEAD) */
    public static final int DEFAULT_NOISE_TYPE = 0x0000DEAD;

    /** Value of the noiseType property or
      * DEFAULT_NOISE_TYPE if not set
      */
    public static final int noiseType =
            PrimusJceConfiguration.getIntegerProperty("noiseType", DEFAULT_NOISE_TYPE);

    /**
     * This must stay below noiseType, because static fields initialize in textual order and this
     * one reads noiseType.
     */
    private static final byte[] byteNoise = byteNoise(noiseType);

    /** Returns <code>fillNoise(new byte[random nextInt(max{sizeRange,1})])</code>
      */
    public static byte[] noise(int sizeRange) {
        // Math.max keeps the bound at least 1, so a zero or negative sizeRange still gives a
        // usable bound.
        return fillNoise(new byte[LocalSecureRandom.nextInt(Math.max(sizeRange, 1))]);
    }

    /** Returns <code>LocalSecureRandom.randomBytes(random nextInt(max{sizeRange,1}))</code>
      */
    public static byte[] randomNoise(int sizeRange) {
        return LocalSecureRandom.randomBytes(LocalSecureRandom.nextInt(Math.max(sizeRange, 1)));
    }

    private static byte[] fillNoise(byte[] buf) {
        if (buf != null && byteNoise.length != 0) {
            for(int i = 0; i < buf.length; ++i) {
                // The pattern repeats cyclically: with pattern {0x01, 0x02}, a 5-byte buffer
                // becomes 01 02 01 02 01.
                buf[i] = byteNoise[i % byteNoise.length];
            }
        }
        return buf;
    }

    public static boolean isAllNoise(byte[] buf) {
        // Null and empty buffers never count as noise.
        return buf != null && buf.length != 0 &&
                Arrays.equals(buf, fillNoise(new byte[buf.length]));
    }

    private static byte[] byteNoise(int noise) {
        LinkedList<Byte> stack = new LinkedList<Byte>();
        while (noise != 0) {
            stack.push((byte) (noise & 0xFF));
            // The unsigned shift ends the loop after at most four bytes, even for negative values.
            noise >>>= 8;
        }
        // A zero value gives a single zero byte, so the pattern is never empty and the modulo in
        // fillNoise never divides by zero.
        byte[] result = new byte[Math.max(1,stack.size())];
        // Popping reverses the push order, so bytes come out most significant first, with leading
        // zero bytes dropped: 0x00010203 gives {0x01, 0x02, 0x03}.
        for(int i = 0; !stack.isEmpty(); ++i) {
            result[i] = stack.pop();
        }
        return result;
    }

}
