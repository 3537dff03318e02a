package com.solrefen.primus.jce.encr;

/**
 * The line encryption ciphers could not be prepared, or the switch to encryption went wrong.
 */
public class LineEncryptionSetupException extends LineEncryptionException {
    /**
     * Kept fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = -6038722165940415127L;

    public LineEncryptionSetupException(final String message) {
        super(message);
    }

    public LineEncryptionSetupException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
