package com.solrefen.primus.jce.conf;

/**
 * A java.lang.ThreadLocal that can swap its value in one call.
 */
public class ThreadLocal<T> extends java.lang.ThreadLocal<T> {

    public ThreadLocal() {
        super();
    }

    /**
     * Sets the current thread's value and returns the one it replaces. A subclass with an
     * initialValue gives that value back when the slot was still unset.
     */
    public T getAndSet(final T value) {
        final T old = get();
        set(value);
        return old;
    }
}
