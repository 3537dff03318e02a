package com.solrefen.primus.jce.broker;

/**
 * An object that can be shut down for good.
 */
public interface Disposable {

    /**
     * Releases the resources of this object; it must not be used afterwards.
     */
    void dispose();

    boolean isDisposed();

}
