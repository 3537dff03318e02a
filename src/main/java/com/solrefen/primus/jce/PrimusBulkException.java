/*
 * Exception for bulk key generation; each constructor hands its message and cause unchanged to
 * PrimusProviderException.
 */
package com.solrefen.primus.jce;

/**
 * Primus Bulk Exception.
 */
public class PrimusBulkException extends PrimusProviderException {
    private static final long serialVersionUID = -2176121388752107332L;

    public PrimusBulkException() {
        super();
    }

    public PrimusBulkException(final String message) {
        super(message);
    }

    public PrimusBulkException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Bulk generation uses this form, with the first failure as cause and each later failure added
     * as suppressed.
     */
    public PrimusBulkException(final Throwable cause) {
        super(cause);
    }
}
