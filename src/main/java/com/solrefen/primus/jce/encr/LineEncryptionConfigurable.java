package com.solrefen.primus.jce.encr;

/**
 * A channel module that can encrypt the line: configured with the session key and IVs, started
 * explicitly or switched per direction by callbacks, and stopped again.
 */
public interface LineEncryptionConfigurable {

    /**
     * Prepares the ciphers; the traffic stays plaintext until start or a callback switches it.
     */
    void configure(LineEncryptionParameters parameters);

    void start();

    void stop();

    /**
     * A null callback removes the current one.
     */
    void setwritecallback(LineEncryptionCallback callback);

    /**
     * A null callback removes the current one.
     */
    void setreadcallback(LineEncryptionCallback callback);

}
