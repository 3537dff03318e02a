/*
 * Binds objects to names, with an optional expiry in milliseconds per binding.
 */
package com.solrefen.primus.jce.tcp;

public interface Context {

    Object lookup(String name);
    void rebind(String name, Object object);
    void rebind(String name, Object object, long expirationMillis);
    void unbind(String name);

}
