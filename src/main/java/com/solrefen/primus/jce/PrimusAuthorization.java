/*
 * Groups authorization tokens and nested authorizations into a tree that can be encoded, flattened
 * into a token list, and destroyed as a whole. add refuses a nested authorization that already
 * contains this one, so the recursive walks in contains, getEncoding, getTokens, destroy and
 * isDestroyed stay finite. Static methods also keep the current authorization: a default one, one
 * per key name, and an AuthorizationCallback. Each of the three is stored either per thread or in
 * a process-wide slot. Every static call reads the mode flag again when it runs, so a value set in
 * one mode is not seen after the flag is switched.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Destroyable;

/**
 * A mechanism authorizing the user of a key.
 *
 * Holds authorization tokens and nested authorizations.
 *
 * It is also possible to supply dynamic credentials by implementing an
 * {@link AuthorizationCallback}.
 *
 */
public class PrimusAuthorization implements Destroyable
{
    private static final boolean haveThreadLocalAuthorizationDefaultDefault = true;

    /**
     * The configuration property ThreadLocalAuthorization picks the starting mode, and per-thread
     * storage is used when the property is not set.
     */
    private static final boolean haveThreadLocalAuthorizationDefault =
        PrimusJceConfiguration.getBooleanProperty(
            "ThreadLocalAuthorization",
            haveThreadLocalAuthorizationDefaultDefault);

    /**
     * Changing this flag does not move any stored value; it only chooses which set of slots later
     * calls use.
     */
    private static final AtomicBoolean haveThreadLocalAuthorization =
        new AtomicBoolean(haveThreadLocalAuthorizationDefault);

    // key names may be case-sensitive

    private static final com.solrefen.primus.jce.conf.ThreadLocal<PrimusAuthorization> threadLocalAuthorization = new com.solrefen.primus.jce.conf.ThreadLocal<PrimusAuthorization>();
    private static final AtomicReference<PrimusAuthorization> globalAuthorization = new AtomicReference<PrimusAuthorization>(null);

    /**
     * Each thread gets its own ConcurrentHashMap the first time it reads this, so per-key entries
     * set on one thread are invisible to others.
     */
    private static final com.solrefen.primus.jce.conf.ThreadLocal<ConcurrentMap<String,PrimusAuthorization>> threadLocalKeyAuthorizations =
        new com.solrefen.primus.jce.conf.ThreadLocal<ConcurrentMap<String,PrimusAuthorization>>()            {
                @Override
                protected ConcurrentMap<String,PrimusAuthorization> initialValue()
                {
                    return new ConcurrentHashMap<String,PrimusAuthorization>();
                }
            };
    /**
     * Keys are compared by exact String equality, so names differing only in case are separate
     * entries.
     */
    private static final ConcurrentMap<String,PrimusAuthorization> globalKeyAuthorizations =
        new ConcurrentHashMap<String,PrimusAuthorization>();

    /**
     * Lets a caller supply credentials on demand for an operation code and its payload; this class
     * only stores and returns the callback and never invokes it.
     */
    public interface AuthorizationCallback
    {
        public PrimusAuthorization get(int operation, byte[] payload);
    }

    private static final com.solrefen.primus.jce.conf.ThreadLocal<AuthorizationCallback> threadLocalAuthorizationCallback = new com.solrefen.primus.jce.conf.ThreadLocal<AuthorizationCallback>();
    private static final AtomicReference<AuthorizationCallback> globalAuthorizationCallback = new AtomicReference<AuthorizationCallback>(null);

    /**
     * Volatile so that a destroy on one thread is seen by isDestroyed on another.
     */
    private volatile boolean destroyed = false;

    /**
     * Both lists may hold null entries; encoding, destruction and the destroyed check skip them.
     */
    private final List<PrimusAuthorization> authorizations = new ArrayList<PrimusAuthorization>();
    private final List<PrimusAuthorizationToken> authorizationTokens = new ArrayList<PrimusAuthorizationToken>();

    public void checkDestroyed() throws PrimusAuthorizationDestroyedException
    {
        if (isDestroyed()) throw new PrimusAuthorizationDestroyedException();
    }

    public static void checkDestroyed(PrimusAuthorization authorization) throws PrimusAuthorizationDestroyedException
    {
        if (authorization != null) authorization.checkDestroyed();
    }

    /**
     * Identity search through the nesting tree; add calls it on the candidate to reject cycles,
     * which would otherwise make every recursive walk loop forever.
     */
    private boolean contains(PrimusAuthorization that)
    {
        if (that == this) return true;
        for (PrimusAuthorization authorization: authorizations)
        {
            if (authorization != null && authorization.contains(that)) return true;
        }
        return false;
    }

    public PrimusAuthorization()
    {
    }

    /**
     * @param authorizations collection of credentials
     */
    public PrimusAuthorization(PrimusAuthorization... authorizations)
    {
        this();
        add(authorizations);
    }

    /**
     * @param authorizationTokens valid authorization tokens
     */
    public PrimusAuthorization(PrimusAuthorizationToken... authorizationTokens)
    {
        this();
        add(authorizationTokens);
    }

    /**
     * Reserved; always throws {@link UnsupportedOperationException}.
     *
     * @param encoding encoding
     * @deprecated reserved
     */
    @Deprecated
    public PrimusAuthorization(byte[] encoding)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Reserved; always throws {@link UnsupportedOperationException}.
     *
     * @param encoding encoding
     * @param format format
     * @deprecated reserved
     */
    @Deprecated
    public PrimusAuthorization(byte[] encoding, String format)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws if this or any argument is destroyed, or if an argument already contains this one.
     * Elements before a failing one stay added. Null elements are appended as they are.
     */
    public void add(PrimusAuthorization... primusAuthorizations)
    {
        checkDestroyed();
        for (PrimusAuthorization authorization: primusAuthorizations)
        {
            checkDestroyed(authorization);
            if (authorization != null && authorization.contains(this))
            {
                throw new PrimusAuthorizationException("can't add me to myself");
            }
            authorizations.add(authorization);
        }
    }

    public void add(PrimusAuthorizationToken... primusAuthorizationTokens)
    {
        checkDestroyed();
        for (PrimusAuthorizationToken primusAuthorizationToken: primusAuthorizationTokens)
        {
            // A null token passes this check and is stored as a null entry.
            PrimusAuthorizationToken.checkDestroyed(primusAuthorizationToken);
            authorizationTokens.add(primusAuthorizationToken);
        }
    }

    public byte[] getEncoding()
    {
        return getEncoding(null);
    }

    /**
     * The format argument is ignored. Own tokens are encoded first in insertion order, then each
     * nested authorization recursively. Example: tokens A and B plus a nested authorization
     * holding C give A, B, C concatenated.
     */
    public byte[] getEncoding(String format)
    {
        byte[] b = new byte[0];
        for (PrimusAuthorizationToken authorizationToken: authorizationTokens)
        {
            if (authorizationToken != null) b = Concat.cat(b, authorizationToken.getEncoding());
        }
        for (PrimusAuthorization authorization: authorizations)
        {
            if (authorization != null) b = Concat.cat(b, authorization.getEncoding());
        }
        return b;
    }

    /**
     * Flattens depth-first in the same order as getEncoding; null own tokens are kept in the
     * result, while null nested authorizations are skipped.
     */
    public PrimusAuthorizationToken[] getTokens()
    {
        final List<PrimusAuthorizationToken> allTokens = new ArrayList<PrimusAuthorizationToken>();
        for (PrimusAuthorizationToken authorizationToken: authorizationTokens)
        {
            allTokens.add(authorizationToken);
        }
        for (PrimusAuthorization authorization: authorizations)
        {
            if (authorization == null) continue;
            for (PrimusAuthorizationToken authorizationToken: authorization.getTokens())
            {
                allTokens.add(authorizationToken);
            }
        }
        final PrimusAuthorizationToken[] tokens = new PrimusAuthorizationToken[allTokens.size()];
        int i = 0;
        for (PrimusAuthorizationToken authorizationToken: allTokens)
        {
            tokens[i++] = authorizationToken;
        }
        return tokens;
    }

    @Override
    public void destroy()
    {
        // Destruction cascades into shared children, so another authorization holding the same
        // token or nested object also reports itself destroyed afterwards.
        destroyed = true;
        for (PrimusAuthorizationToken authorizationToken: authorizationTokens)
        {
            if (authorizationToken != null) authorizationToken.destroy();
        }
        for (PrimusAuthorization authorization: authorizations)
        {
            if (authorization != null) authorization.destroy();
        }
    }

    @Override
    public boolean isDestroyed()
    {
        // Reports destroyed if this object or anything reachable below it was destroyed, even when
        // destroy was never called on this object.
        if (destroyed) return true;
        for (PrimusAuthorizationToken authorizationToken: authorizationTokens)
        {
            if (authorizationToken != null && authorizationToken.isDestroyed()) return true;
        }
        for (PrimusAuthorization authorization: authorizations)
        {
            if (authorization != null && authorization.isDestroyed()) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object that)
    {
        if (that == this) return true;
        if (that == null) return false;
        if (that.getClass() != this.getClass()) return false;
        try
        {
            // Equality is judged on the concatenated encodings, so two trees with different
            // nesting but the same token sequence compare equal.
            return Credentials.equals(getEncoding(), ((PrimusAuthorization)that).getEncoding());
        }
        catch (PrimusAuthorizationDestroyedException e)
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        try
        {
            // Hashing the same encoding that equals compares; a destroyed-exception gives 0.
            return Arrays.hashCode(getEncoding());
        }
        catch (PrimusAuthorizationDestroyedException e)
        {
            return 0;
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    public
    static
    void setUseThreadLocalAuthorization(boolean useThreadLocalAuthorization)
    {
        haveThreadLocalAuthorization.set(useThreadLocalAuthorization);
    }

    public static boolean getUseThreadLocalAuthorization()
    {
        return haveThreadLocalAuthorization.get();
    }

    public
    static
    void setAuthorization(PrimusAuthorization primusAuthorization)
    {
        // The slot is chosen by the flag at the time of this call; a later switch of the flag does
        // not move the stored value.
        if (haveThreadLocalAuthorization.get())
        {
            threadLocalAuthorization.set(primusAuthorization);
        }
        else
        {
            globalAuthorization.set(primusAuthorization);
        }
    }

    public static PrimusAuthorization getAuthorization()
    {
        if (haveThreadLocalAuthorization.get())
        {
            return threadLocalAuthorization.get();
        }
        else
        {
            return globalAuthorization.get();
        }
    }

    public static PrimusAuthorization consumeAuthorization()
    {
        if (haveThreadLocalAuthorization.get())
        {
            // Returns the current value and leaves the slot empty, so a consumed authorization is
            // handed out only once.
            return threadLocalAuthorization.getAndSet(null);
        }
        else
        {
            return globalAuthorization.getAndSet(null);
        }
    }

    public static void unsetAuthorization()
    {
        setAuthorization(null);
    }

    public
    static
    void setAuthorization(Key key, PrimusAuthorization authorization)
    {
        // The primary name is tried first and the eka name only when it is null; a key with
        // neither name is silently ignored.
        String name = KeyObject.getPrimusKeyName(key);
        if (name == null) name = KeyObject.getPrimusEkaKeyName(key);
        if (name != null) setAuthorization(name, authorization);
    }

    public
    static
    void setAuthorization(String key, PrimusAuthorization authorization)
    {
        ConcurrentMap<String, PrimusAuthorization> keyAuthorizations;
        if (haveThreadLocalAuthorization.get())
        {
            keyAuthorizations = threadLocalKeyAuthorizations.get();
        }
        else
        {
            keyAuthorizations = globalKeyAuthorizations;
        }
        assert keyAuthorizations != null;
        // A null authorization removes the entry instead of storing null, which ConcurrentHashMap
        // would reject.
        if (key == null) throw new IllegalArgumentException("null key");
        if (authorization == null)
        {
            keyAuthorizations.remove(key);
        }
        else
        {
            keyAuthorizations.put(key, authorization);
        }
    }

    public
    static
    PrimusAuthorization getAuthorization(Key key)
    {
        String name;
        PrimusAuthorization auth;
        name = KeyObject.getPrimusKeyName(key);
        // Looks up the primary name first and falls back to the eka name only when nothing is
        // stored under the primary name.
        auth = name == null ? null : getAuthorization(name);
        if (auth != null) return auth;
        name = KeyObject.getPrimusEkaKeyName(key);
        auth = name == null ? null : getAuthorization(name);
        if (auth != null) return auth;
        return null;
    }

    public
    static
    PrimusAuthorization getAuthorization(String key)
    {
        ConcurrentMap<String, PrimusAuthorization> keyAuthorizations;
        if (haveThreadLocalAuthorization.get())
        {
            keyAuthorizations = threadLocalKeyAuthorizations.get();
        }
        else
        {
            keyAuthorizations = globalKeyAuthorizations;
        }
        assert keyAuthorizations != null;
        if (key == null) throw new IllegalArgumentException("null key");
        return keyAuthorizations.get(key);
    }

    public
    static
    PrimusAuthorization consumeAuthorization(Key key)
    {
        String name = KeyObject.getPrimusKeyName(key);
        PrimusAuthorization auth = name == null ? null : consumeAuthorization(name);
        String name2 = KeyObject.getPrimusEkaKeyName(key);
        // Both names are removed so neither entry remains; when the two names are equal, only one
        // removal happens. Example: entries under k1 and k2 both present gives k1's value back and
        // drops k2's.
        PrimusAuthorization auth2 = name2 == null ? null : name2.equals(name) ? null : consumeAuthorization(name2);
        if (auth != null) return auth;
        if (auth2 != null) return auth2;
        return null;
    }

    public
    static
    PrimusAuthorization consumeAuthorization(String key)
    {
        ConcurrentMap<String, PrimusAuthorization> keyAuthorizations;
        if (haveThreadLocalAuthorization.get())
        {
            keyAuthorizations = threadLocalKeyAuthorizations.get();
        }
        else
        {
            keyAuthorizations = globalKeyAuthorizations;
        }
        assert keyAuthorizations != null;
        if (key == null) throw new IllegalArgumentException("null key");
        // Returns the removed authorization, or null when nothing was stored under that name.
        return keyAuthorizations.remove(key);
    }

    public static void unsetAuthorization(Key key)
    {
        // Unlike consumeAuthorization(Key), this removes the entry under only one name: the
        // primary name if present, otherwise the eka name.
        setAuthorization(key, null);
    }

    public static void unsetAuthorization(String key)
    {
        setAuthorization(key, null);
    }

    public static void setAuthorizationCallback(AuthorizationCallback authorizationCallback)
    {
        // Uses the same mode flag as the authorization slots, so the callback and the default
        // authorization always share one storage mode.
        if (haveThreadLocalAuthorization.get())
        {
            threadLocalAuthorizationCallback.set(authorizationCallback);
        }
        else
        {
            globalAuthorizationCallback.set(authorizationCallback);
        }
    }

    public static AuthorizationCallback getAuthorizationCallback()
    {
        if (haveThreadLocalAuthorization.get())
        {
            return threadLocalAuthorizationCallback.get();
        }
        else
        {
            return globalAuthorizationCallback.get();
        }
    }

    public static AuthorizationCallback consumeAuthorizationCallback()
    {
        if (haveThreadLocalAuthorization.get())
        {
            // Hands out the callback at most once and clears the slot in the same call.
            return threadLocalAuthorizationCallback.getAndSet(null);
        }
        else
        {
            return globalAuthorizationCallback.getAndSet(null);
        }
    }

    public static void unsetAuthorizationCallback()
    {
        setAuthorizationCallback(null);
    }

}
