package com.solrefen.primus.jce.session;

/**
 * Marks code that relies on deprecated mechanisms (finalizers, static initialization side
 * effects).
 */
public class Deprecater {

    /**
     * Does nothing. Being deprecated itself, each call shows up in the compiler's deprecation
     * output and so flags the calling spot.
     */
    @Deprecated
    public static void deprecatednoop() {
    }

    private Deprecater() {
    }
}
