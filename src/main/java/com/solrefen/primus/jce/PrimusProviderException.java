package com.solrefen.primus.jce;

import java.security.ProviderException;

/**
 * Root of the exceptions of the Primus provider. It is unchecked, so it also passes through the
 * JCE SPI methods and static initializers that declare no exceptions.
 */
public class PrimusProviderException extends ProviderException {
    private static final long serialVersionUID = 2657917178755249249L;

    public PrimusProviderException() {
        super();
    }

    public PrimusProviderException(final String message) {
        super(message);
    }

    public PrimusProviderException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public PrimusProviderException(final Throwable cause) {
        super(cause);
    }
}
