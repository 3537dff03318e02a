package com.solrefen.primus.jce.logger;

/*
 * For logging/debugging purposes, adding one or more suppressed exceptions
 * and/or causing exceptions is convenient.
 *
 * The point is that it is just debugging information, and if something goes
 * wrong in the debugging code, then it should not throw.
 *
 * In short, this class tries to circumvent NoClassDefFoundError,
 * NoSuchMethodError, IllegalArgumentException, and similar situations
 * when adding suppressed exceptions.
 *
 */
public class AddSuppressed {

    /* Add suppressed exception. */
    public static <T extends Throwable> T addSuppressed(final T to, final Throwable what) {
        // Nulls are ignored. Linkage errors and runtime exceptions from adding are swallowed, so
        // this never throws.
        if (to!=null && what!=null) try {
            AddSuppressedEncapsulator.addSuppressed(to, what);
        } catch (NoClassDefFoundError|NoSuchMethodError|RuntimeException e) {
            // do nothing (!)
        }
        return to;
    }

    /* Add suppressed exceptions. */
    public static <T extends Throwable> T addSuppressed(final T to, final Throwable what, final Throwable whatelse, final Throwable... rest) {
        // Each argument goes through the single-argument form, so nulls among them are skipped.
        addSuppressed(to, what);
        addSuppressed(to, whatelse);
        for (final Throwable r : rest) {
            addSuppressed(to, r);
        }
        return to;
    }

    /**
     * Keeping the call in its own class lets a link failure for Throwable.addSuppressed surface
     * inside the try above, where it is caught.
     */
    private static class AddSuppressedEncapsulator {
        static void addSuppressed(final Throwable to, final Throwable what) {
            to.addSuppressed(what);
        }
    }


    /*
     * Add as causing exception; if the cause cannot be set,
     * the exception is added as suppressed instead.
     */

    /* Add causing exception (if at all). */
    public static <T extends Throwable> T addCausing(final T to, final Throwable what) {
        // initCause throws IllegalStateException when a cause is already set, and
        // IllegalArgumentException when what is to itself.
        if (to!=null && what!=null) to.initCause(what);
        return to;
    }

    public static <T extends Throwable> T addCausingOrSuppressed(final T to, final Throwable what) {
        if (to==null) return to;
        if (what==null) return to;
        try {
            addCausing(to,what);
        } catch (final RuntimeException e) {
            addSuppressed(to,what);
        }
        return to;
    }

    public static <T extends Throwable> T addCausingOrSuppressed(final T to, final Throwable what, final Throwable whatelse, final Throwable... rest) {
        addCausingOrSuppressed(to,what);
        // Passing null as what makes it skipped, so whatelse and rest are added only as
        // suppressed; only the first argument is tried as the cause.
        addSuppressed(to, null, whatelse, rest);
        return to;
    }

}
