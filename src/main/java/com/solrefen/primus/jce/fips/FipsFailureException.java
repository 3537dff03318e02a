/*
 * Defines the FIPS failure exception, a PrimusProviderException built from either a message or a
 * wrapped cause.
 */
package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * A FIPS self test or consistency check failed.
 */
public class FipsFailureException extends PrimusProviderException {
    /**
     * Kept fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 4123732321224495519L;

    public FipsFailureException(final String message) {
        super(message);
    }

    public FipsFailureException(final Throwable cause) {
        super(cause);
    }
}
