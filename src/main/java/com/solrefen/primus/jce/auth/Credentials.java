/*
 * Holds a user name plus either a private copy of a password or a callback that supplies one on
 * demand. It may also hold proxy credentials taken from the current proxy configuration at
 * construction. getPassword always hands out a fresh copy the caller may clear. destroy blanks the
 * stored copy and marks the object so later getPassword calls fail. equals compares user names and
 * both sides' passwords, clearing those copies afterwards. The static helpers copy, blank and
 * compare arrays, with diffs counting mismatches over every position.
 */
package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusClearingLoginCallback;
import com.solrefen.primus.jce.PrimusLoginCallback;
import com.solrefen.primus.jce.PrimusLoginCallbackException;
import com.solrefen.primus.jce.PrimusLoginException;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.conf.ProxyConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.Ignorer;

import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * Clonable, destroyable login credentials.
 */
public class Credentials
  implements Cloneable, Destroyable {
  
  /**
   * When true, the password constructor always throws and the protected constructor throws if
   * given a password, so only callback-based credentials can be built.
   */
  private static final boolean requireCallback =
    PrimusJceConfiguration.getBooleanProperty("Credentials.requireCallback", false);
  /**
   * Defaults to true; when false, the public constructors store no proxy credentials.
   */
  private static final boolean fetchProxyCredentials =
    PrimusJceConfiguration.getBooleanProperty("Credentials.fetchProxyCredentials", true);
	  
  private final String user;
  private final char[] password;
  private final PrimusLoginCallback loginCallback;
  private final Object loginCallbackContext;
  private final Credentials proxyCredentials;
  private volatile boolean destroyed = false;
  
  public Credentials(final String user, final char[] password)
  throws PrimusLoginException {
    if(requireCallback) {
      throw new PrimusProviderException("in-memory passwords/secrets disallowed by policy");
    }
    if(user == null) {
      throw new PrimusLoginException("null user");
    }
    if(password == null) {
      throw new PrimusLoginException("null password");
    }
    this.user = user;
    // The caller's array is copied, so clearing it later does not affect this object.
    this.password = Credentials.clone(password);
    this.loginCallback = null;
    this.loginCallbackContext = null;
    this.proxyCredentials = Credentials.fetchProxyCredentials ? ProxyConfiguration.getCurrentProxyCredentials() : null;
  }
  
  public Credentials(final String user, final PrimusLoginCallback loginCallback, final Object loginCallbackContext)
  throws PrimusLoginException {
    if(user == null) {
      throw new PrimusLoginException("null user");
    }
    if(loginCallback == null) {
      throw new PrimusLoginCallbackException("null callback");
    }
    this.user = user;
    this.password = null;
    this.loginCallback = loginCallback;
    this.loginCallbackContext = loginCallbackContext;
    this.proxyCredentials = Credentials.fetchProxyCredentials ? ProxyConfiguration.getCurrentProxyCredentials() : null;
  }
  
  /**
   * Lenient form for subclasses: user, password and callback may each be null, only a given
   * password is checked against the requireCallback policy, and no proxy credentials are captured.
   */
  protected Credentials(final String user, final char[] password, final PrimusLoginCallback loginCallback, final Object loginCallbackContext) {
    if(requireCallback && password != null) {
      throw new PrimusProviderException("in-memory passwords/secrets disallowed by policy");
    }
    this.user = user;
    this.password = Credentials.clone(password);
    this.loginCallback = loginCallback;
    this.loginCallbackContext = loginCallbackContext;
    this.proxyCredentials = null;
  }
  
  /**
   * Copies the password array but shares the callback, its context and the proxy credentials. The
   * destroyed flag carries over, so a copy of destroyed credentials is also destroyed.
   */
  protected Credentials(final Credentials that) {
    assert that != null;
    this.user = that.user;
    this.password = Credentials.clone(that.password);
    this.loginCallback = that.loginCallback;
    this.loginCallbackContext = that.loginCallbackContext;
    this.proxyCredentials = that.proxyCredentials;
    this.destroyed = that.destroyed;
  }
  
  public String getUser() {
    return this.user;
  }
  
  public char[] getPassword()
  throws PrimusLoginException {
    checkDestroyed();
    final char[] p;
    if(this.password != null) {
      p = this.password;
    }
    else if(this.loginCallback != null) {
      try {
        p = this.loginCallback.getPassword(this.user, this.loginCallbackContext);
      }
      catch(final RuntimeException e) {
        throw new PrimusLoginCallbackException(e);
      }
    }
    else {
      p = null;
    }
    // Reached both when the callback returns null and when neither a password nor a callback is
    // set, which only the protected constructor allows.
    if(p == null) {
      throw new PrimusLoginCallbackException("login callback returned null password");
    }
    // The caller always gets a copy. An array from a PrimusClearingLoginCallback is blanked after
    // copying, while the stored password is never blanked here.
    final char[] q = Credentials.clone(p);
    if(p != this.password && this.loginCallback instanceof PrimusClearingLoginCallback) {
      Credentials.clear(p);
    }
    return q;
  }
  
  public Credentials getProxyCredentials() {
    return this.proxyCredentials;
  }
  
  /**
   * Blanks the stored password in place with spaces; callback-based credentials hold none, so
   * nothing changes for them.
   */
  public void clear() {
    Credentials.clear(this.password);
  }
  
  public static char[] clone(final char[] c) {
    return c == null ? c : c.clone();
  }
  
  public static byte[] clone(final byte[] b) {
    return b == null ? b : b.clone();
  }
  
  public static void clear(final char[] c) {
    if(c != null) {
      Arrays.fill(c, ' ');
    }
  }
  
  public static void clear(final byte[] b) {
    if(b != null) {
      Arrays.fill(b, (byte) ' ');
    }
  }
  
  public static void destroy(Destroyable destroyable) {
    Ignorer.destroy(destroyable);
  }
  
  @Override
  public void destroy() {
    clear();
    destroyed = true;
  }
  
  /**
   * Also reports destroyed when the callback is Destroyable and itself destroyed, even if
   * destroy() was never called on this object.
   */
  @Override
  public boolean isDestroyed() {
    if(this.destroyed) {
      return true;
    }
    if(this.loginCallback != null && this.loginCallback instanceof Destroyable) {
      return ((Destroyable) this.loginCallback).isDestroyed();
    }
    return false;
  }
  
  private void checkDestroyed()
  throws PrimusLoginException {
    if(this.isDestroyed()) {
      throw new PrimusLoginException("credentials are destroyed");
    }
  }
  
  /**
   * Shallow Object.clone, so the copy shares the password array. clone2 and the static
   * clone(Credentials) make a separate password copy through the copy constructor.
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch(final CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
  
  public Object clone2() {
    return new Credentials(this);
  }
  
  public static Credentials clone(final Credentials credentials) {
    return credentials == null ? credentials : (Credentials) credentials.clone2();
  }
  
  @Override
  public boolean equals(final Object that) {
    if(that == this) {
      return true;
    }
    if(that == null) {
      return false;
    }
    // Accepts that when its class equals or extends this object's class.
    if(!this.getClass().isAssignableFrom(that.getClass())) {
      return false;
    }
    final Credentials c2 = (Credentials) that;
    if(!Credentials.equals(this.user, c2.user)) {
      return false;
    }
    // Both passwords come from getPassword, so a destroyed side or a failing callback propagates
    // an exception out of equals. The finally blocks blank both copies.
    char[] p = this.getPassword();
    try {
      char[] p2 = c2.getPassword();
      try {
        return Credentials.equals(p, p2);
      }
      finally {
        Credentials.clear(p2);
      }
    }
    finally {
      Credentials.clear(p);
    }
  }
  
  /**
   * Uses only the user, which equal instances must share.
   */
  @Override
  public int hashCode() {
    return this.user == null ? 0 : this.user.hashCode();
  }
  
  /**
   * Arrays and strings are compared through diffs, which scans every position instead of stopping
   * at the first mismatch; other objects fall back to their own equals.
   */
  public static boolean equals(final Object a, final Object b) {
    if(a == b) {
      return true;
    }
    else if(a == null || b == null) {
      return false;
    }
    else if((a instanceof char[]) && (b instanceof char[])) {
      return Credentials.diffs((char[]) a, (char[]) b) == 0;
    }
    else if((a instanceof byte[]) && (b instanceof byte[])) {
      return Credentials.diffs((byte[]) a, (byte[]) b) == 0;
    }
    else if((a instanceof String) && (b instanceof String)) {
      return Credentials.equals(((String) a).toCharArray(), ((String) b).toCharArray());
    }
    else {
      return a.equals(b);
    }
  }
  
  /**
   * Same cases as equals, but using the short-circuiting Arrays.equals and String.equals.
   */
  public static boolean equalsFast(final Object a, final Object b) {
    if(a == b) {
      return true;
    }
    else if(a == null || b == null) {
      return false;
    }
    else if((a instanceof char[]) && (b instanceof char[])) {
      return Arrays.equals((char[]) a, (char[]) b);
    }
    else if((a instanceof byte[]) && (b instanceof byte[])) {
      return Arrays.equals((byte[]) a, (byte[]) b);
    }
    else if((a instanceof String) && (b instanceof String)) {
      return a.equals(b);
    }
    else {
      return a.equals(b);
    }
  }
  
  /**
   * Counts positions, up to the longer length, where the arrays differ or only one has an element;
   * null counts as empty. Example: "abc" against "abd" gives 1, "ab" against "abcd" gives 2, and
   * null against an empty array gives 0.
   */
  public static int diffs(final char[] a, final char[] b) {
    final int alen = a == null ? 0 : a.length;
    final int blen = b == null ? 0 : b.length;
    final int n = Math.max(alen, blen);
    final int m = Math.min(alen, blen);
    int diffs = 0;
    for(int i = 0; i < n; i++) {
      diffs += i < m && a[i] == b[i] ? 0 : 1;
    }
    return diffs;
  }
  
  /**
   * Same count as the char version, e.g. {1,2} against {1,3,4} gives 2.
   */
  public static int diffs(final byte[] a, final byte[] b) {
    final int alen = a == null ? 0 : a.length;
    final int blen = b == null ? 0 : b.length;
    final int n = Math.max(alen, blen);
    final int m = Math.min(alen, blen);
    int diffs = 0;
    for(int i = 0; i < n; i++) {
      diffs += i < m && a[i] == b[i] ? 0 : 1;
    }
    return diffs;
  }
}
