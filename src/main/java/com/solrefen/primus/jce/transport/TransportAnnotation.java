package com.solrefen.primus.jce.transport;

/**
 * Holds, per thread, the annotation of what is being sent, so that channels below the transport
 * can see it, e.g. to pick a channel.
 */
public class TransportAnnotation {

    private static final ThreadLocal<Object> annotation = new ThreadLocal<Object>();

    private TransportAnnotation() {
    }

    /**
     * @return the annotation set by the current thread, or null if none is set.
     */
    public static Object getTransportAnnotation() {
        return annotation.get();
    }

    public static void setTransportAnnotation(Object object) {
        annotation.set(object);
    }

    public static void resetTransportAnnotation() {
        annotation.remove();
    }
}
