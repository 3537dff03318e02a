package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * A response of the HSM could not be read or does not fit the request.
 */
public class ResponseException extends PrimusProviderException {
    private static final long serialVersionUID = -898147138600923369L;

    public ResponseException(final String message) {
        super(message);
    }

    public ResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
