package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.rand.LocalSecureRandom;

import javax.security.auth.Destroyable;

/** Adapt the standard callback in arguments for the login method
 * to the use with the {@link PrimusLoginCallback} interface. */
public class PrimusLoginCallbackAdapter implements PrimusLoginCallback, Destroyable
{
    private final String user;
    private final char[] password;
    private final Object context;
    private volatile boolean destroyed = false;
    
    /** set up a callback for a userid and a user password
     * @param user a user id/name
     * @param password clear-text password of an internal user; don't mix with passwords of other functions of this system
     * @param context the very same object must be passed to getPassword()
     */
    public PrimusLoginCallbackAdapter(String user, char[] password, Object context)
    {
        this.user = user;
        // Keeps its own copy, so the caller may clear its array, and destroy clears only this
        // copy.
        this.password = Credentials.clone(password);
        this.context = context;
    }
    /** set up a callback for a userid and a user password
     * @param user a user id/name
     * @param password clear-text password of an internal user; don't mix with passwords of other functions of this system
     */
    public PrimusLoginCallbackAdapter(String user, char[] password)
    {
        // A fresh random context that only getContext exposes, so callers must pass that exact
        // object back.
        this(user,password,generateSecret());
    }

	/**  return a clone of the clear-text password if user and context match. */
    @Override
    public char[] getPassword(String user, Object context)
    {
        if (!Credentials.equals(this.user, user)) { throw new IllegalArgumentException("unsupported user "+user+" for this login callback adapter (for "+this.user+")" ); }
        // Compared by identity, so an equal but different object is rejected.
        if (this.context != context) { throw new SecurityException("contexts/secrets don't match"); }
        if (destroyed) { throw new SecurityException("destroyed"); }
        // A new copy on each call, so the caller can clear it without touching the stored
        // password.
        return Credentials.clone(password);
    }
    
    public Object getContext()
    {
        return context;
    }

    public String getUser()
    {
        return user;
    }
    /** a random, hex encoded secret string of 32 bytes. */
    public static String generateSecret()
    {
        return HexBytesEncoding.encodeCompact(LocalSecureRandom.randomBytes(32));
    }
    
    @Override public void destroy() {
        // The flag is set before the array is cleared, so later getPassword calls fail instead of
        // returning a blanked password.
        destroyed = true;
        Credentials.clear(password);
    }
    @Override public boolean isDestroyed() {
        return destroyed;
    }
}
