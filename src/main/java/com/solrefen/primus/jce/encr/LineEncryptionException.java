package com.solrefen.primus.jce.encr;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * Line encryption failed or could not be set up as required.
 */
public class LineEncryptionException extends PrimusProviderException {
    /**
     * Kept fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 4419183276102866731L;

    public LineEncryptionException(final String message) {
        super(message);
    }

    public LineEncryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public LineEncryptionException(final Throwable cause) {
        super(cause);
    }
}
