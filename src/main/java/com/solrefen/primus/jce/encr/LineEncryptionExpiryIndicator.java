package com.solrefen.primus.jce.encr;

/**
 * Tells a line encryption channel that the line is about to expire and should be renegotiated.
 */
public interface LineEncryptionExpiryIndicator {

    boolean isAboutToExpire();

    /**
     * Like isAboutToExpire, but clears the notification, so each one is seen once only.
     */
    boolean consumeExpiryNotification();

}
