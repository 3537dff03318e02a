/*
 * Provider exception type whose constructors pass a message, a cause, or both unchanged to
 * PrimusProviderException.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * The signature check of the provider's own code failed.
 */
public class CodeSigningCheckFailedException extends PrimusProviderException {
    /**
     * Keep this value fixed: changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 9075389513935193352L;

    public CodeSigningCheckFailedException(final String message) {
        super(message);
    }

    public CodeSigningCheckFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CodeSigningCheckFailedException(final Throwable cause) {
        super(cause);
    }
}
