package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * The enumeration of the keystore entries was given up because its session was closed on purpose.
 */
public class KeyStoreEnummerationAbortedException extends PrimusProviderException {
    private static final long serialVersionUID = -376917664934822942L;

    public KeyStoreEnummerationAbortedException() {
        super();
    }
}
