package com.solrefen.primus.jce.conf;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * Writing the configuration (e.g. the user secret) back to its file failed.
 */
public class ConfigurationWriteException extends PrimusProviderException {
    private static final long serialVersionUID = 6202587350843539552L;

    public ConfigurationWriteException(final Throwable cause) {
        super(cause);
    }
}
