/*
 * Runs byte-wise health tests on random output: a repetition count of identical consecutive bytes,
 * and an adaptive proportion count of how often the first byte of each 512-byte window recurs
 * within it. Each sample at or past a cutoff logs a message and adds one failure, so one long run
 * can add several. The per-call total is returned and added to the shared failureCount.
 */
package com.solrefen.primus.jce.rand;

import com.solrefen.primus.jce.logger.Loggers;

import java.util.concurrent.atomic.AtomicLong;

public class RepetitionCountAndAdaptiveProportionTests {

    // Repetition Count Test cutoff, for a block size of one byte.
    private static final int REPETITION_COUNT_TEST_CUTOFF = 5;

    // Adaptive Proportion Test cutoff, for a block size of one byte.
    private static final int ADAPTIVE_PROPORTION_TEST_CUTOFF = 20;
    // Adaptive Proportion Test window size in samples.
    private static final int ADAPTIVE_PROPORTION_TEST_WINDOW = 512;

    public static final AtomicLong failureCount = new AtomicLong(0L);

    static int trng_noise_i(final byte[] a) {
        int r = 0;

        if (null == a || a.length == 0) return r;

        r = trng_noise_i(a, a.length, null);

        return r;
    }

    static int trng_noise_i(final byte[] a, int len, byte[] b) {
        int r = 0;

        byte rct_A = 0x00;
        int rct_B = 0;

        byte apt_A = 0x00;
        int apt_B = 0x00;
        int apt_W = 0x00;

        for (int i = 0; i < len; i++) {
            byte s = a[i];

            if (s == rct_A) {
                rct_B++;
                // With cutoff 5, a run of five equal bytes fails at the fifth byte and again at
                // each further repeat.
                if (rct_B >= REPETITION_COUNT_TEST_CUTOFF) {
                    Loggers.RND_LOG.log("trng_noise_i() - REPETITION COUNT TEST failed", "(", rct_B, ">= ", REPETITION_COUNT_TEST_CUTOFF, ")");
                    r++;  // Failure
                }
            } else {
                rct_A = s;
                rct_B = 1;
            }

            // A zero window position starts a new window whose first byte becomes the counted
            // value. The position wraps to zero after 512 samples, so counts never span windows.
            if (0 == apt_W) {
                apt_A = s;
                apt_B = 1;
                apt_W = apt_W + 1;
            } else {
                if (s == apt_A) {
                    apt_B++;
                    if (apt_B >= ADAPTIVE_PROPORTION_TEST_CUTOFF) {
                        Loggers.RND_LOG.log("trng_noise_i() - ADAPTIVE PROPORTION TEST failed", "(", apt_B, ">=", ADAPTIVE_PROPORTION_TEST_CUTOFF, ")");
                        r++; // Failure
                    }
                }
                apt_W++;
                if (ADAPTIVE_PROPORTION_TEST_WINDOW == apt_W) {
                    apt_W = 0;
                }
            }
        }
        failureCount.getAndAdd((long)r);
        return r;
    }

}
