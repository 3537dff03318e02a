package com.solrefen.primus.jce;

import java.security.Key;

/**
 Base for all Primus-related keys.

 */
public interface PrimusKey extends PrimusObject, Key {

    /**
     * Virtual key name.
     *
     * @return the name of the key
     */
    @Override
    String getName();

    /**
     * See {@link #isEphemeral}.
     *
     * @return {@code true}, iff the key is ephemeral on the HSM side
     * @deprecated call {@link #isEphemeral} instead
     */
    @Deprecated
    boolean getEphemeral();

    /**
     * @return {@code true}, iff the key is ephemeral on the HSM side
     */
    @Override
    boolean isEphemeral();

    /**
     * These are redeclared from a supertype with unchanged signatures, so every Primus key also
     * answers them.
     */
    @Override
    boolean isExternal();

    @Override
    String getUuid();

    @Override
    String getEkaName();

}
