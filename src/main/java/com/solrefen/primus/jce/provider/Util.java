package com.solrefen.primus.jce.provider;

import java.security.Provider;
import java.security.Security;

public class Util {

	/**
     * To install PRIMUS JCE provider.<br>
     * Just add:
     * <ul>
     * <li>either statement {@code java.security.Security.insertProviderAt(Provider, 1)}, of provider will be with higher priority
     * <li>or statement {@code java.security.Security.addProvider(Provider)}, of provider will be with lower priority
     * </ul>
     * To remove JCE provider:
     * <ul>
     * <li>{@code java.security.Security.removeProvider(provider.getName())}
     * </ul>
     * Also, you can configure this provider to be installed
     * by adding a line into JRE security properties file (java.security):
     * <ul>
     * <li>{@code security.provider.<N>=</file/path/SolrefenPrimusW1C1.jar>:<com.solrefen.primus.jce.provider.PrimusJCEProvider.FQCN>}
     * <li>{@code N} is a number, which means priority (lesser number means higher priority), e.g. 10
     * <li>{@code PrimusJCEProvider.FQCN} is a class name, which is used for loading a class Provider, which is <b>{@code com.solrefen.primus.jce.provider.PrimusJCEProvider}</b>
     * </ul>
     */
    public static void installProvider(Provider provider, boolean pushToFront) {
        if (pushToFront) {
            pushJceProviderToFront(provider);
        } else {
            pushJceProviderToBack(provider);
        }
    }

    /**
     * The priority of the provider will be high and
     * its algorithms will be prioritized on duplicate algorithm names
     * before such algorithms of providers, installed before
     */
    public static void pushJceProviderToFront(Provider provider) {
        // Position 1 is the highest priority. If the provider is already installed, the call
        // returns -1 and leaves its position unchanged.
        Security.insertProviderAt(provider, 1);
    }

    /**
     * The priority of the provider will be lower and
     * its algorithms will be prioritized on duplicate algorithm names
     * after such algorithms of providers, installed before
     */
    public static void pushJceProviderToBack(Provider provider) {
        // Appends after all installed providers. Already installed providers keep their position.
        Security.addProvider(provider);
    }

    /**
     * Simple method, which returns the number of 1-bits in a 64bit long.
     *
     * @param n long
     * @return number of bits 1
     */
    public static int popcount(long n) {
        // Counts the low and high 32-bit halves separately. The unsigned shift keeps the sign bit
        // out of the upper half.
        return popcount((int) n) + popcount((int) (n >>> 32));
    }

    public static int popcount(int n) {
        // Parallel bit count. Adjacent 1-, 2-, 4-, 8- and 16-bit fields are summed in turn, so
        // 0xFF gives 8 and -1 gives 32.
        return apply(0xFFFF,       4, apply(0x00FF00FF, 3, apply(0x0F0F0F0F, 2, apply(0x33333333, 1, apply(0x55555555, 0, n)))));
    }

    /**
     * Adds each pair of neighbouring fields of width 2^r bits. The unsigned shift makes the sign
     * bit count like any other bit.
     */
    private static int apply(int mask, int r, int n) {
        return ((n) & (mask)) + ((n >>> (1 << (r))) & (mask));
    }

    /**
     * Loop reference version. It runs once per bit up to the highest set bit, at most 32 times for
     * negative input.
     */
    public static int popcount2(int n) {
        int c = 0;
        for (; n !=0; n >>>= 1) {
            c += n & 1;
        }
        return c;
    }

}
