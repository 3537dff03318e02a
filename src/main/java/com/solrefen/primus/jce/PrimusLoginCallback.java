package com.solrefen.primus.jce;

/**
 * Supplies the password of a user at login time, so that the application need not hand the
 * password to the provider in advance.
 */
public interface PrimusLoginCallback
{
    /**
     * @param user the user to log in
     * @param context the context object that was passed to the login method together with this
     *        callback
     * @return the clear-text password; the provider copies it
     */
    char[] getPassword(String user, Object context);
}
