package com.solrefen.primus.jce;

import com.solrefen.primus.jce.async.AsyncConfiguration;
import com.solrefen.primus.jce.auth.ChannelAuth;
import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.LazyCredentials;
import com.solrefen.primus.jce.broker.AsyncBrokerException;
import com.solrefen.primus.jce.broker.AsyncTimeoutException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.handshake.Goodbye;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.monitoring.DaemonizingThreadFactory;
import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.session.SessionHooks;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.stats.StatisticsPrinter;
import com.solrefen.primus.jce.tcp.TcpChannel;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportException;

import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manage login and logout to HSM.
 * <p>
 * Besides the counted logins and logouts, there are temporary logins and lazy logins:
 * <ul>
 * <li>{@code getUserSecret}
 * <li>{@code verifyConnection}
 * <li>{@code lazylogin} and {@code lazylogout}
 * </ul>
 *
 */
public class PrimusLogin {
    /**
     * Per-configuration login bookkeeping. count holds established logins (plus in-flight
     * attempts, see internalLogin). Times use 0 as "never" and the "2" variants also record nested
     * logins and logouts.
     */
    private static class LoginCount {
        /// How many logins attempts or operations are pending/active?
        public final AtomicLong pending = new AtomicLong(0);
        /// How many logins are active?
        public final AtomicLong count = new AtomicLong(0);
        /// Who is logged in?
        public volatile String lastUser = null;
        /// When did real login happen?
        public volatile long loginTime = never();
        /// When did real logout happen?
        public volatile long logoutTime = never();
        /// When did login happen (including nested)?
        public volatile long loginTime2 = never();
        /// When did logout happen?
        public volatile long logoutTime2 = never();

        public static long now() {
            return System.currentTimeMillis();
        }

        public static long never() {
            return 0L;
        }

        /**
         * Zero counts and unset times print as "-". E.g. pending 0, count 1, logged in 3500 ms
         * ago, never logged out gives "[- 1 3500 - 3500 -]".
         */
        public String toString() {
            long now = now();
            return "["
                    + valueOrDash(pending.get())
                    + " " + valueOrDash(count.get())
                    + " " + elapsedSince(loginTime,now)
                    + " " + elapsedSince(logoutTime,now)
                    + " " + elapsedSince(loginTime2,now)
                    + " " + elapsedSince(logoutTime2,now)
                    + "]"
            ;
        }

        public static String toStringWhats() {
            return "[pending-logins login-count real-login-ms-ago real-logout-ms-ago login-ms-ago logout-ms-ago]";
        }

        private static String elapsedSince(long then, long now) {
            // Any time at or below the never() value of 0 counts as unset.
            return (then <= never()) ? "-" : String.valueOf(now - then);
        }

        private static String valueOrDash(long value) {
            return value <= 0L ? "-" : String.valueOf(value);
        }
    }

    /**
     * Callback run on a freshly logged-in transient transport, before that transport is closed.
     */
    interface TransientTransportLoginExecutable {
        public Object execute(TransportConfiguration transportConfiguration, Transport transport, Credentials credentials);
    }

    /**
     * Derived defaults: logoutSync follows loginSync, and pingOnMultiLogin and
     * reloginChecksOnNewChannel default to the opposite of allowMultiLogins.
     */
    private static final boolean
            haveThreadLocalLogins = PrimusJceConfiguration.getBooleanProperty("ThreadLocalLogins", false),
            multiLoginsDefault = SeriesSpecific.getMultiLogins(),
            allowMultiLogins = PrimusJceConfiguration.getBooleanProperty("MultiLogins", multiLoginsDefault),
            loginSync = PrimusJceConfiguration.getBooleanProperty("loginSync", true),
            logoutSync = PrimusJceConfiguration.getBooleanProperty("logoutSync", loginSync),
            ignoreAlreadyLoggedIn = PrimusJceConfiguration.getBooleanProperty("ignoreAlreadyLoggedIn", false),
            neverLogOut = PrimusJceConfiguration.getBooleanProperty("neverLogOut", false),
            checkAlreadyLoggedInFirst = PrimusJceConfiguration.getBooleanProperty("checkAlreadyLoggedInFirst", false),
            pingOnMultiLogin = PrimusJceConfiguration.getBooleanProperty("pingOnMultiLogin", !allowMultiLogins),
            translateToAsyncTimeoutExceptionOnMultiLoginPing = PrimusJceConfiguration.getBooleanProperty("translateToAsyncTimeoutExceptionOnMultiLoginPing", true),
            reloginChecksOnNewChannel = PrimusJceConfiguration.getBooleanProperty("reloginChecksOnNewChannel", !allowMultiLogins),
            reloginUpdatesCredentials = PrimusJceConfiguration.getBooleanProperty("reloginUpdatesCredentials", true);
    private static final int
            logoutCloseReaderGracetimeMillisDefault = 0;
    private static final long
            pingOnMultiLoginGraceSeconds = PrimusJceConfiguration.getIntegerProperty("pingOnMultiLoginGraceSeconds", 10);

    private static final boolean haveLogoutTimeout() {
        return PrimusJceConfiguration.getBooleanProperty("haveLogoutTimeout", true);
    }

    private static final long logoutTimeoutGraceSeconds() {
        return PrimusJceConfiguration.getIntegerProperty("logoutTimeoutGraceSeconds", 10);
    }

    private static final long logoutCloseReaderGracetimeMillis() {
        return PrimusJceConfiguration.getIntegerProperty("logoutCloseReaderGracetimeMillis", logoutCloseReaderGracetimeMillisDefault);
    }

    private static final boolean hideLogoutExceptions = PrimusJceConfiguration.getBooleanProperty("hideLogoutExceptions", false);

    private static final ConcurrentMap<TransportConfiguration, LoginCount> globalLogins
            = new ConcurrentHashMap<TransportConfiguration, LoginCount>();

    private static final Statistics stats = Statistics.get(PrimusLogin.class);

    private static final ThreadLocal<ConcurrentMap<TransportConfiguration, LoginCount>> threadLocalLogins
            = new ThreadLocal<ConcurrentMap<TransportConfiguration, LoginCount>>() {
                @Override
                protected ConcurrentMap<TransportConfiguration, LoginCount> initialValue() {
                    return new ConcurrentHashMap<TransportConfiguration, LoginCount>();
                }
            };

    private static final boolean useTransientTransportExecutor = PrimusJceConfiguration.getBooleanProperty("useTransientTransportExecutor", true);
    private static final ThreadFactory transientTransportExecutorThreadFactory = new DaemonizingThreadFactory("transient transport executor");

    private static final ExecutorService transientTransportExecutor
            = useTransientTransportExecutor ? Executors.newSingleThreadExecutor(transientTransportExecutorThreadFactory) : null;
    private static final int transientTransportExecutorTimeoutSeconds = PrimusJceConfiguration.getIntegerProperty("transientTransportExecutorTimeoutSeconds", 120);

    /**
     * Returns the single LoginCount for this configuration, creating it on first use. putIfAbsent
     * lets racing threads agree on one instance, and nothing in this class removes entries. With
     * ThreadLocalLogins, each thread has its own map, so a login made in one thread is not counted
     * in another.
     */
    private static LoginCount getLoginCountData(TransportConfiguration transportConfiguration) {
        ConcurrentMap<TransportConfiguration, LoginCount> logins
                = haveThreadLocalLogins ? threadLocalLogins.get() : globalLogins;
        LoginCount loginCount;
        while ( (loginCount = logins.get(transportConfiguration)) == null ) {
            logins.putIfAbsent(transportConfiguration, new LoginCount());
        }
        return loginCount;
    }

    /**
     * Log into HSM.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login
     * @param user - the user to login
     * @param password - the password to use for login
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedInException}
     *
     */
    @Deprecated
    public static void login(String hsmHost, int hsmPort, String user, String password)
            throws PrimusLoginException , PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        // The char copy is cleared even if login throws; the String itself cannot be cleared.
        char[] passwordChars = password == null ? null : password.toCharArray();
        try {
            login(hsmHost, hsmPort, user, passwordChars);
        }
        finally {
            Credentials.clear(passwordChars);
        }
    }


    /**
     * Log into HSM.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login
     * @param user - the user to login
     * @param password - the password to use for login
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedInException}
     *
     */
    public static void login(String hsmHost, String hsmPort, String user, char[] password)
            throws PrimusLoginException , PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        login( TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort),
                    user, true), user, password);
    }
    public static void login(String hsmHost, int hsmPort, String user, char[] password)
            throws PrimusLoginException , PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        login(hsmHost, String.valueOf(hsmPort), user, password);
    }

    /**
     * Log into HSM.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login
     * @param user - the user to login
     * @param loginCallback - used for calculating login response
     * @param loginCallbackContext - used by the callback for calculating the response
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedInException}
     *
     */
    public static void login(String hsmHost, String hsmPort, String user, PrimusLoginCallback loginCallback, Object loginCallbackContext)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        login(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort),
                user, true), user, loginCallback, loginCallbackContext);
    }
    public static void login(String hsmHost, int hsmPort, String user, PrimusLoginCallback loginCallback, Object loginCallbackContext)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        login(hsmHost, String.valueOf(hsmPort), user, loginCallback, loginCallbackContext);
    }

    /**
     * Log into the current HSM.
     *
     * @param user - the user to login
     * @param password - the password to use for login
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedInException}
     *
     */
    @Deprecated
    public static void login(String user, String password)
            throws PrimusLoginException, PrimusAlreadyLoggedInException
    {
        char[] passwordChars = password == null ? null : password.toCharArray();
        try {
            login(user, passwordChars);
        }
        finally {
            Credentials.clear(passwordChars);
        }
    }
    /**
     * Log into the current HSM.
     *
     * @param user - the user to login
     * @param password - the password to use for login
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedInException}
     *
     */
    public static void login(String user, char[] password)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        login(getCurrentTransportConfiguration(), user, password);
    }

    /**
     * Log into the current HSM.
     *
     * @param user - the user to login
     * @param loginCallback - used for calculating login response
     * @param loginCallbackContext - used by the callback for calculating the response
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedInException}
     *
     */
    public static void login(String user, PrimusLoginCallback loginCallback, Object loginCallbackContext)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        login(getCurrentTransportConfiguration(), user, loginCallback, loginCallbackContext);
    }

    private static TransportConfiguration getCurrentTransportConfiguration() throws PrimusLoginException {
        try {
            return TransportConfiguration.getCurrentTransportConfiguration();
        }
        catch (TransportException e) {
            throw new PrimusLoginException(e);
        }
    }

    private static void login(TransportConfiguration transportConfiguration, String user, char[] password)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        // These credentials are destroyed after the login attempt; the callback variant below does
        // not destroy its credentials.
        Credentials credentials = new Credentials(user, password);
        try {
            internalLogin(transportConfiguration, credentials);
        }
        finally {
            credentials.destroy();
        }
    }

    private static void login(TransportConfiguration transportConfiguration,
            String user, PrimusLoginCallback loginCallback, Object loginCallbackContext)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        internalLogin(transportConfiguration, new Credentials(user, loginCallback, loginCallbackContext));
    }

    private static void internalLogin(TransportConfiguration transportConfiguration, Credentials credentials)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        stats.event("login");
        Loggers.API_LOG.log("login");

        LoginCount loginCount = getLoginCountData(transportConfiguration);
        assert loginCount != null;

        String loginstate;
        // With the sync property off, a fresh private Object is locked, which gives no mutual
        // exclusion between callers.
        Object sync = loginSync ? loginCount : new Object();
        synchronized (sync) {
            internalLogin(loginCount, transportConfiguration, credentials);
            loginstate = loginCount.toString();
        }
        String loginstatewhats = LoginCount.toStringWhats();
        Loggers.API_LOG.log("login refcounts/times:", loginstate, loginstatewhats);
    }

    private static void internalLogin(LoginCount loginCount, TransportConfiguration transportConfiguration, Credentials credentials)
            throws PrimusLoginException, PrimusAlreadyLoggedInException, PrimusLoginPendingException
    {
        assert loginCount != null;
        assert credentials != null;

        // Both counters go up before any check and come down again in the finally block. Only the
        // success path adds a second increment to count (below), so a successful login leaves
        // count one higher, a failed or rejected one leaves it unchanged, and pending always ends
        // where it started. While an attempt runs, count is raised temporarily, so a nonzero old
        // count alone does not prove an established login.
        long
            oldPendingCount = loginCount.pending.getAndIncrement(),
            oldLoginCount = loginCount.count.getAndIncrement();
        try {
            if ( oldLoginCount != 0L ) {
                // A raised count together with a raised pending counter means another attempt is
                // still in flight rather than finished. With loginSync on, attempts on the same
                // LoginCount are serialized, so this is reached mainly when loginSync is off.
                if (oldPendingCount != 0L) {
                    throw new PrimusLoginPendingException("login pending to " + transportConfiguration);
                }
                // Returning here skips the success path, so count is not raised. Nested logins
                // made this way need no matching logout, and loginTime2 is not updated.
                if (ignoreAlreadyLoggedIn) {
                    return;
                }

                String lastUser = loginCount.lastUser;

                // Checks for an existing login run in this order: different user, then credential
                // verification, then the multi-login rule. A wrong password or wrong user is
                // therefore reported as PrimusLoginException rather than
                // PrimusAlreadyLoggedInException, unless checkAlreadyLoggedInFirst short-circuits
                // before any verification.
                if (!allowMultiLogins && checkAlreadyLoggedInFirst) {
                    throw new PrimusAlreadyLoggedInException("already logged in into HSM " + transportConfiguration + ", as user " + lastUser);
                }

                if ( ! credentials.getUser().equals(lastUser) ) {
                    throw new PrimusLoginException("already logged in into HSM " + transportConfiguration + " as different user " + lastUser);
                }

                // Re-verification either performs a full login on a separate transient transport,
                // or compares against the stored credentials and pings the shared transport. With
                // the default property values, the transient-transport check is used when
                // multi-logins are off.
                if (reloginChecksOnNewChannel) {
                    try {
                        transientTransportLogin(transportConfiguration, credentials, true, null);
                    } catch (PrimusLoginException e) {
                        // transientTransportLogin declares no checked exceptions, so
                        // PrimusLoginException is unchecked here. A transport failure anywhere in
                        // its cause chain is reported as a timeout instead of a login failure.
                        if (translateToAsyncTimeoutExceptionOnMultiLoginPing && containsTransportException(e)) {
                            throw new AsyncTimeoutException(e);
                        }
                        throw e;
                    }
                }
                else {
                    if ( ! ChannelAuth.checkCredentials(transportConfiguration, credentials) ) {
                        throw new PrimusLoginException("wrong password for reloggin to " + transportConfiguration);
                    }

                    if (pingOnMultiLogin) {
                        try {
                            RequestBroker.getBroker(SharedTransport.getSharedTransport(transportConfiguration))
                                    .ping(TimeUnit.SECONDS.toNanos(pingOnMultiLoginGraceSeconds));
                        } catch (AsyncBrokerException e) {
                            if (translateToAsyncTimeoutExceptionOnMultiLoginPing) {
                                throw new AsyncTimeoutException(e);
                            }
                            throw e;
                        }
                    }
                }

                // Reached only after the same user's credentials were verified. Without
                // multi-logins, a correct second login is still refused.
                if (!allowMultiLogins) {
                    throw new PrimusAlreadyLoggedInException("already logged in into HSM " + transportConfiguration);
                }
            }

            // Only the first login (count 0 to 1) talks to the HSM; nested logins only update
            // times and the count.
            if (oldLoginCount == 0L) {
                internalLogin((Transport) null, transportConfiguration, credentials);
            }

            long now = LoginCount.now();
            if (oldLoginCount == 0L) {
                loginCount.lastUser = credentials.getUser();
                loginCount.loginTime = now;
            }
            loginCount.loginTime2 = now;
            loginCount.count.getAndIncrement();
            // Credentials are stored only after the real login succeeded, so a failed first login
            // leaves nothing in ChannelAuth.
            if (oldLoginCount == 0L) {
                ChannelAuth.put(transportConfiguration, credentials);
            }
            stats.event("login-successful");
        }
        finally {
            // Undoes the two increments made at entry; see above.
            loginCount.count.decrementAndGet();
            loginCount.pending.decrementAndGet();
        }
    }

    /**
     * Walks the whole cause chain, not just the direct cause.
     */
    private static boolean containsTransportException(Throwable e) {
        while (e != null) {
            if (e instanceof TransportException) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    private static void internalLogin(Transport transport, TransportConfiguration transportConfiguration,
            Credentials credentials) throws PrimusLoginException
    {
        try {
            final boolean direct;
            // A null transport means the shared transport for this configuration (direct=false); a
            // supplied transport is used directly (direct=true).
            if (transport == null) {
                transport = SharedTransport.getSharedTransport(transportConfiguration);
                direct = false;
            }
            else {
                direct = true;
            }
            // Proxy credentials are pushed before the CHAP login so the connection can use them.
            if (transport != null && credentials != null) {
                transport.pushProxyCredentials(credentials.getProxyCredentials());
            }
            // Null credentials are logged with the user "null" rather than failing here.
            String user = String.valueOf(credentials == null ? null : credentials.getUser());
            Loggers.COMM_LOG.log(Levels.info, "login", "as", user, "to", transport);
            ChapLogin.login(transport, direct, credentials);

            Loggers.COMM_LOG.log("login OK", "as", user, "to", transport);

            DiagnosticContext.put(credentials == null ? null : credentials.getClass(),  user);
        }
        catch (PrimusLoginException e) {
            String msg = "login failed into HSM " + transportConfiguration + ": " + e;
            Loggers.COMM_LOG.log(Levels.notice, "login: PrimusLoginException", msg);
            throw new PrimusLoginException(msg, e);
        }
        catch (SpiException e) {
            String msg = "login failed into HSM " + transportConfiguration + ": " + e;
            Loggers.COMM_LOG.log(Levels.notice, "login: SpiException", msg);
            throw new PrimusLoginException(msg, e);
        }
        catch (TransportException e) {
            String msg = "login failed into HSM " + transportConfiguration + ": connectivity problem: " + e;
            Loggers.COMM_LOG.log(Levels.notice, "login: TransportException", msg);
            throw new PrimusLoginException(msg, e);
        }
        catch (AsyncBrokerException e) {
            String msg = "login failed into HSM " + transportConfiguration + ": connectivity problem: " + e;
            Loggers.COMM_LOG.log(Levels.notice, "login: AsyncBrokerException", msg);
            throw new PrimusLoginException(msg, e);
        }
        catch (RuntimeException e) {
            String msg = "login failed into HSM " + transportConfiguration + ": " + e;
            Loggers.COMM_LOG.log(Levels.notice, "login: Exception", msg);
            throw new PrimusLoginException(msg, e);
        }
    }

    /**
     * Runs the transient login on the single daemon executor thread when it is enabled, so such
     * logins are serialized and bounded by transientTransportExecutorTimeoutSeconds (default 120).
     * On timeout the task is cancelled with interruption. An executor failure is rethrown as-is if
     * it is a PrimusProviderException, otherwise wrapped.
     */
    static Object transientTransportLogin(final TransportConfiguration transportConfiguration, final Credentials credentials, final boolean keepCredentials,
            final TransientTransportLoginExecutable executable)
    {
        if (transientTransportExecutor == null) {
            return internalTransientTransportLogin(transportConfiguration, credentials, keepCredentials, executable);
        }
        Future<Object> future = transientTransportExecutor.submit(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return internalTransientTransportLogin(transportConfiguration, credentials, keepCredentials, executable);
            }
        });

        try {
            return future.get(transientTransportExecutorTimeoutSeconds, TimeUnit.SECONDS);
        }
        catch (TimeoutException e) {
            future.cancel(true);
            throw new PrimusTimeoutException("transient login timed out");
        }
        catch (InterruptedException e) {
            throw new PrimusProviderException(e);
        }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof PrimusProviderException) {
                throw (PrimusProviderException) cause;
            }
            else {
                throw new PrimusProviderException(e);
            }
        }
    }

    /**
     * Logs in on a transport from Transport.getTransport rather than the shared transport, runs
     * the optional executable on it, and always closes it. Re-authentication is suppressed and the
     * socket timeout is set to the async call timeout (-1 without an async configuration) for the
     * duration; both previous values are restored in the finally block.
     */
    static Object internalTransientTransportLogin(TransportConfiguration transportConfiguration, Credentials credentials, boolean keepCredentials,
            TransientTransportLoginExecutable executable)
    {
        Transport transport = Transport.getTransport(transportConfiguration);
        final Boolean oldDontReauthenticate = ChannelAuth.dontReauthenticate(true);
        AsyncConfiguration asyncConfiguration = AsyncConfiguration.getCurrentAsyncConfiguration();
        final long callTimeoutNanos = asyncConfiguration == null ? -1L : asyncConfiguration.getCallTimeoutNanos();
        final Long oldSocketTimeoutNanos = TcpChannel.socketTimeoutNanos(callTimeoutNanos);
        try {
            internalLogin(transport, transportConfiguration, credentials);
            Object ret = null;
            if (executable != null) {
                ret = executable.execute(transportConfiguration, transport, credentials);
            }
            // Only callers passing keepCredentials (the relogin check does, the user-secret
            // lookups do not) replace the stored credentials with the ones just verified.
            if (keepCredentials && reloginUpdatesCredentials) {
                ChannelAuth.put(transportConfiguration, credentials);
            }
            return ret;
        }
        finally {
            TcpChannel.socketTimeoutNanos(oldSocketTimeoutNanos);
            ChannelAuth.dontReauthenticate(oldDontReauthenticate);
            assert transport != null;
            transport.close();
        }
    }

    /**
     * Log out from HSM.
     * For more information about nested logins, see
     * {@code logout()}.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login
     * @param hsmUser - the user to login
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedOutException}
     *
     */
    public static void logout(String hsmHost, String hsmPort, String hsmUser)
            throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        logout(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser, true));
    }
    public static void logout(String hsmHost, int hsmPort)
            throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        logout(hsmHost, String.valueOf(hsmPort), null);
    }
    public static void logout(String hsmHost, int hsmPort, String hsmUser)
            throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        logout(hsmHost, String.valueOf(hsmPort), hsmUser);
    }

    /**
     * Log out from the current HSM.
     * <p>
     * If multiple logins are allowed, logins are counted, and only the
     * {@code logout()} that brings the count back to zero
     * will actually do a real log out in the communication.
     *
     * @throws {@code PrimusLoginException}
     * @throws {@code PrimusAlreadyLoggedOutException}
     */
    public static void logout()
            throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        logout(getCurrentTransportConfiguration());
    }

    /**
     * With hideLogoutExceptions set, unchecked exceptions from logout are swallowed.
     */
    private static void logout(TransportConfiguration transportConfiguration)
        throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        try {
            internalLogout(transportConfiguration);
        }
        catch (RuntimeException e) {
            if (!hideLogoutExceptions) {
                throw e;
            }
        }
    }

    private static void internalLogout(TransportConfiguration transportConfiguration)
            throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        stats.event("logout");
        Loggers.API_LOG.log("logout");

        // Returns before touching the counts, so logouts are no-ops and counted logins are never
        // decremented.
        if (neverLogOut) {
            return;
        }

        LoginCount loginCount = getLoginCountData(transportConfiguration);
        assert loginCount != null;

        String loginstate;

        // Same scheme as login; logoutSync defaults to the loginSync value.
        Object sync = logoutSync ? loginCount : new Object();
        synchronized (sync) {
            internalLogout(loginCount, transportConfiguration);
            loginstate = loginCount.toString();
        }
        String loginstatewhats = LoginCount.toStringWhats();

        Loggers.API_LOG.log("login refcounts/times:", loginstate, loginstatewhats);
    }

    private static void internalLogout(LoginCount loginCount,
            TransportConfiguration transportConfiguration)
            throws PrimusLoginException, PrimusAlreadyLoggedOutException
    {
        assert loginCount != null;

        {
            final PrimusAlreadyLoggedOutException alreadyLoggedOut;

            // The count is changed before any communication with the HSM. If goodbye or close
            // fails below, this state is still logged out.
            final long newLoginCount;
            // Without multi-logins, any count collapses to zero, so a single logout ends the
            // session however many logins preceded it.
            if (!allowMultiLogins) {
                newLoginCount = 0L;
                long oldLoginCount = loginCount.count.getAndSet(newLoginCount);
                if (oldLoginCount == 0L) {
                    // The suffix distinguishes "was logged in and already logged out" from "never
                    // logged in" for this configuration.
                    alreadyLoggedOut = new PrimusAlreadyLoggedOutException("not logged in into HSM " + transportConfiguration
                                + (loginCount.logoutTime == LoginCount.never() ? "" : " (logged out)"));
                }
                else {
                    alreadyLoggedOut = null;
                }
            }
            else {
                newLoginCount = loginCount.count.decrementAndGet();
                // Going below zero means there was no login. The decrement is undone so the count
                // never stays negative.
                if (newLoginCount < 0L) {
                    loginCount.count.getAndIncrement();
                    alreadyLoggedOut = new PrimusAlreadyLoggedOutException("not logged in into HSM " + transportConfiguration
                            + (loginCount.logoutTime == LoginCount.never() ? "" : " (logged out)"));
                }
                else {
                    alreadyLoggedOut = null;
                }
            }
            // Even when not logged in, any stored credentials for this HSM (for example from
            // lazylogin) are dropped before throwing.
            if (alreadyLoggedOut != null) {
                ChannelAuth.remove(transportConfiguration);
                throw alreadyLoggedOut;
            }
            stats.event("logout-successful");
            long now = LoginCount.now();
            loginCount.logoutTime2 = now;
            // A nested logout only records logoutTime2. The HSM session stays open until the count
            // reaches zero.
            if (newLoginCount > 0L) {
                return;
            }
            loginCount.logoutTime = now;

            assert loginCount.loginTime > LoginCount.never();
            // Session length of the real login, e.g. loginTime 1000 and logoutTime 4500 give 3500
            // ms in "login-times-millis".
            long loginMillis = loginCount.logoutTime - loginCount.loginTime;
            assert loginMillis >= 0L;

            stats.event("login-cycles");
            stats.count("login-times-millis", loginMillis);
        }

        // Logout calls use a shorter async timeout (default grace 10 s, read on each logout); the
        // previous configuration is restored in the finally block.
        AsyncConfiguration[] oldAsyncConfiguration = ChapLogin.setShorterAsyncCallTimeoutNanos(
                haveLogoutTimeout(), TimeUnit.SECONDS.toNanos(logoutTimeoutGraceSeconds()));
        try {
            Transport transport = SharedTransport.getSharedTransport(transportConfiguration);
            Loggers.COMM_LOG.log("logout: runSessionHooks", transport);
            // Session hooks run before the credentials are removed, so they still find them
            // stored.
            runSessionHooks(transportConfiguration);
            ChannelAuth.remove(transportConfiguration);
            // The goodbye is sent through the sync or async broker, matching
            // ChapLogin.loginIsSynchronous. Transport, broker and timeout failures are only
            // logged, so the transport is still closed.
            if (!ChannelAuth.suppressGoodbye) {
                try {
                    Loggers.COMM_LOG.log("logout: send goodbye", transport);
                    (ChapLogin.loginIsSynchronous
                            ? RequestBroker.getSyncBroker(transport)
                            : RequestBroker.getBroker(transport)
                    ).getResponseForRequest(new Goodbye().getRequest());
                }
                catch (TransportException|AsyncBrokerException|AsyncTimeoutException e) {
                    Loggers.COMM_LOG.log("logout: goodbye exception:", e);
                }
            }
            Loggers.COMM_LOG.log("logout: close", transport);
            transport.close();

            // Defaults to 0, so no sleep unless the property is set. Like the logout timeout
            // settings, it is read on every logout rather than once at class load.
            long ms = logoutCloseReaderGracetimeMillis();
            if (ms > 0L) {
                Sleeper.sleepMillis(ms);
            }
        }
        finally {
            ChapLogin.setAsyncConfiguration(oldAsyncConfiguration);
        }

        printStatistics();
    }

    private static void runSessionHooks(TransportConfiguration transportConfiguration) {
        // Runs hooks one at a time until runOneHook reports none remaining. A
        // PrimusCommunicationException abandons the rest of the hooks. Any other RuntimeException
        // is logged and hook processing resumes.
        restart_hooks: while (true) {
            try {
                while (true) {
                    int remaining = SessionHooks.INSTANCE.runOneHook(transportConfiguration);
                    if (remaining <= 0) {
                        return;
                    }
                }
            }
            catch (PrimusCommunicationException e) {
                Loggers.WARN_LOG.log(Levels.notice, "logout session hooks: PrimusCommunicationException:", e);
                return;
            }
            catch (RuntimeException e) {
                Loggers.WARN_LOG.log(Levels.notice, "logout session hooks exception:", e);
                continue restart_hooks;
            }
        }
    }

    /**
     * Locking System.out keeps the header and the statistics together when other threads also lock
     * it.
     */
    private static void printStatistics() {
        if (PrimusJceConfiguration.getBooleanProperty("printStats", false)) {
            PrintStream ps = System.out;
            synchronized (ps) {
                ps.print("statistics: ");
                StatisticsPrinter.print(ps);
            }
        }
    }

    /**
     * Return the user secret, using the shared transport
     * of the current HSM.
     *
     * @return the user secret
     * @throws {@code PrimusLoginException}
     *
     */
    @Deprecated
    public static String getUserSecret()
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("getUserSecret");
        Transport transport = SharedTransport.getSharedTransport(getCurrentTransportConfiguration());
        return ChapLogin.getUserSecret(transport);
    }
    /**
     * Return the user secret, using the shared transport
     * of the current HSM.
     *
     * @return the user secret
     * @throws {@code PrimusLoginException}
     *
     */
    public static char[] getUserSecretChars()
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("getUserSecretChars");
        Transport transport = SharedTransport.getSharedTransport(getCurrentTransportConfiguration());
        return ChapLogin.getUserSecretChars(transport);
    }
    /**
     * Return the user secret, using the shared transport
     * of the current HSM.
     *
     * @return the user secret
     * @throws {@code PrimusLoginException}
     *
     */
    @Deprecated
    public static byte[] getUserSecretBytes()
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("getUserSecretBytes");
        Transport transport = SharedTransport.getSharedTransport(getCurrentTransportConfiguration());
        return ChapLogin.getUserSecretBytes(transport);
    }

    /**
     * Return the user secret (temporarily log into
     * the given host:port with the given user and password).
     *
     * @param hsmHost - the HSM to login
     * @param hsmPort - the port to login
     * @param user - the user to login
     * @param password - the password to use for login
     * @return the user secret
     * @throws {@code PrimusLoginException}
     *
     */
    @Deprecated
    public static String getUserSecret(String hsmHost, int hsmPort, String user, char[] password)
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("getUserSecret");

        Credentials credentials = new Credentials(user, password);
        try {
            return (String) transientTransportLogin(
                    TransportConfiguration.dispatchConfigurationOf(hsmHost, String.valueOf(hsmPort), user, true),
                    credentials, false,
                    new TransientTransportLoginExecutable() {
                        @Override public Object execute(TransportConfiguration transportConfiguration, Transport transport,
                                Credentials credentials)
                        {
                            return ChapLogin.getUserSecret(transport, credentials);
                        }
                    });
        }
        finally {
            credentials.destroy();
        }
    }
    public static char[] getUserSecretChars(String hsmHost, int hsmPort, String user, char[] password)
            throws PrimusLoginException
    {
        return getUserSecretChars(hsmHost, String.valueOf(hsmPort), user, password);
    }
    public static char[] getUserSecretChars(String hsmHost, String hsmPort, String user, char[] password)
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("getUserSecretChars");

        Credentials credentials = new Credentials(user, password);
        try {
            return (char[]) transientTransportLogin(
                    TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user, true),
                    credentials, false,
                    new TransientTransportLoginExecutable() {
                        @Override public Object execute(TransportConfiguration transportConfiguration, Transport transport,
                                Credentials credentials)
                        {
                            return ChapLogin.getUserSecretChars(transport, credentials);
                        }
                    });
        }
        finally {
            credentials.destroy();
        }
    }
    /**
     * Return the user secret (temporarily log into
     * the given host:port with the given user and password).
     *
     * @param hsmHost - the HSM to login
     * @param hsmPort - the port to login
     * @param user - the user to login
     * @param password - the password to use for login
     * @return the user secret
     * @throws {@code PrimusLoginException}
     *
     */
    @Deprecated
    public static byte[] getUserSecretBytes(String hsmHost, int hsmPort, String user, char[] password)
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("getUserSecretBytes");

        Credentials credentials = new Credentials(user, password);
        try {
            return (byte[]) transientTransportLogin(
                    TransportConfiguration.dispatchConfigurationOf(hsmHost, String.valueOf(hsmPort), user, true),
                    credentials, false,
                    new TransientTransportLoginExecutable() {
                        @Override public Object execute(TransportConfiguration transportConfiguration, Transport transport,
                                Credentials credentials)
                        {
                            return ChapLogin.getUserSecretBytes(transport, credentials);
                        }
                    });
        }
        finally {
            credentials.destroy();
        }
    }

    /**
     * Verify the connection to the given HSM for the given user.
     *
     * @param hsmHost the HSM to test
     * @param hsmPort the port
     * @param user the user
     * @param password the user's password
     * @return the device info of the HSM
     * @throws PrimusLoginException
     */
    public static PrimusDeviceInfo verifyConnection(String hsmHost, int hsmPort, String user, char[] password)
            throws PrimusLoginException
    {
        return verifyConnection(hsmHost, String.valueOf(hsmPort), user, password);
    }
    /**
     * Verify the connection to the given HSM for the given user.
     *
     * @param hsmHost the HSM to test
     * @param hsmPort the port
     * @param user the user
     * @param password the user's password
     * @return the device info of the HSM
     * @throws PrimusLoginException
     */
    public static PrimusDeviceInfo verifyConnection(String hsmHost, String hsmPort, String user, char[] password)
            throws PrimusLoginException
    {
        Loggers.API_LOG.log("verifyConnection");
        try {
            return PrimusDevice.getDeviceInfo(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user, password);
        }
        catch (PrimusLoginException e) {
            if (e.getCause() instanceof PrimusCommunicationException) {
                throw new PrimusCommunicationException(e);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Tell whether there is a login into the given HSM.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @return true if logged in
     *
     */
    public static boolean isLoggedIn(String hsmHost, int hsmPort) {
        return isLoggedIn(hsmHost, String.valueOf(hsmPort));
    }
    /**
     * Tell whether there is a login into the given HSM.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @return true if logged in
     *
     */
    public static boolean isLoggedIn(String hsmHost, String hsmPort) {
        return isLoggedIn(TransportConfiguration.dispatchConfigurationOf(hsmHost,
                PrimusConfiguration.completeDefaultPorts(hsmPort), null));
    }

    /**
     * Tell whether the given user is logged in into the given HSM.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @param hsmUser - the user to check login for
     * @return true if logged in
     *
     */
    public static boolean isLoggedIn(String hsmHost, int hsmPort, String hsmUser) {
        return isLoggedIn(hsmHost, String.valueOf(hsmPort), hsmUser);
    }
    /**
     * Tell whether the given user is logged in into the given HSM.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @param hsmUser - the user to check login for
     * @return true if logged in
     *
     */
    public static boolean isLoggedIn(String hsmHost, String hsmPort, String hsmUser) {
        return isLoggedIn(
                TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser, true));
    }

    /**
     * Tell whether the user is logged in into the current HSM.
     *
     * @return true if logged in, false also if no HSM is currently configured
     *
     */
    public static boolean isLoggedIn() {
        TransportConfiguration transportConfiguration = TransportConfiguration.getCurrentTransportConfigurationUnchecked();
        if (transportConfiguration == null) {
            return false;
        }
        return isLoggedIn(transportConfiguration);
    }

    /**
     * Based on stored ChannelAuth credentials, not on the login count. A credential lazylogin
     * reports true, and the count-only lazylogin reports false.
     */
    private static boolean isLoggedIn(TransportConfiguration transportConfiguration) {
        return ChannelAuth.getCredentialsFor(SharedTransport.getSharedTransport(transportConfiguration)) != null;
    }

    /**
     * Get the connection state for the given HSM.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @return the connection state for the given host&amp;port
     *
     */
    public static String getConnectionState(String hsmHost, int hsmPort) {
        return getConnectionState(hsmHost, String.valueOf(hsmPort));
    }
    /**
     * Get the connection state for the given HSM.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @return the connection state for the given host&amp;port
     *
     */
    public static String getConnectionState(String hsmHost, String hsmPort) {
        return getConnectionState(TransportConfiguration.dispatchConfigurationOf(hsmHost,
                PrimusConfiguration.completeDefaultPorts(hsmPort), null));
    }

    /**
     * Get the connection state for the given HSM and user.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @param hsmUser - the user to check
     * @return the connection state of the given host&amp;port for this user
     *
     */
    public static String getConnectionState(String hsmHost, int hsmPort, String hsmUser) {
        return getConnectionState(hsmHost, String.valueOf(hsmPort), hsmUser);
    }
    /**
     * Get the connection state for the given HSM and user.
     *
     * @param hsmHost - the HSM to check
     * @param hsmPort - the port to check
     * @param hsmUser - the user to check
     * @return the connection state of the given host&amp;port for this user
     *
     */
    public static String getConnectionState(String hsmHost, String hsmPort, String hsmUser) {
        return getConnectionState(TransportConfiguration.dispatchConfigurationOf(hsmHost,
                PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser, true));
    }

    /**
     * Get the connection state for the current HSM.
     *
     * @return connection state, or {@code "UNCONFIGURED"}, if no host is currently configured
     *
     */
    public static String getConnectionState() {
        TransportConfiguration transportConfiguration = TransportConfiguration.getCurrentTransportConfigurationUnchecked();
        if (transportConfiguration == null) {
            // Without a current configuration, a fixed marker is returned instead of querying a
            // transport.
            return "UNCONFIGURED";
        }
        return getConnectionState(transportConfiguration);
    }

    private static String getConnectionState(TransportConfiguration transportConfiguration) {
        return SharedTransport.getSharedTransport(transportConfiguration).getConnectionState();
    }

    /// #region Lazy logins

    /**
     * Perform a lazy login.
     * <p>
     * The login is not performed now; only the credentials are stored for the
     * given HSM, to be used when a login is needed.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param user - the user to login
     * @param password - the password to use for login
     *
     */
    public static void lazylogin(String hsmHost, int hsmPort, String user, char[] password) {
        lazylogin(hsmHost, String.valueOf(hsmPort), user, password);
    }

    /**
     * Perform a lazy login.
     * <p>
     * The login is not performed now; only the credentials are stored for the
     * given HSM, to be used when a login is needed.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param user - the user to login
     * @param password - the password to use for login
     *
     */
    public static void lazylogin(String hsmHost, String hsmPort, String user, char[] password) {
        lazylogin(TransportConfiguration.dispatchConfigurationOf(hsmHost,
                PrimusConfiguration.completeDefaultPorts(hsmPort), user),
                user, password);
    }

    private static void lazylogin(TransportConfiguration transportConfiguration, String user, char[] password) {
        LazyCredentials credentials = new LazyCredentials(user, password);
        try {
            lazyinternalLogin(transportConfiguration, credentials);
        }
        finally {
            credentials.destroy();
        }
    }

    /**
     * Mark the given user as logged in into the given HSM, without
     * performing a login and without storing credentials.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param user - the user to login
     *
     */
    @Deprecated
    public static void lazylogin(String hsmHost, int hsmPort, String user) {
        lazylogin(hsmHost, String.valueOf(hsmPort), user);
    }

    /**
     * Mark the given user as logged in into the given HSM, without
     * performing a login and without storing credentials.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param user - the user to login
     *
     */
    @Deprecated
    public static void lazylogin(String hsmHost, String hsmPort, String user) {
        // Only marks the count as 1 if nothing is recorded yet; no credentials are stored and
        // nothing is sent. A later login for this configuration takes the already-logged-in path
        // with this user.
        LoginCount loginCount = getLoginCountData(
                TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user) );
        Object sync = loginSync ? loginCount : new Object();
        synchronized (sync) {
            if (loginCount.count.compareAndSet(0L, 1L)) {
                loginCount.lastUser = user;
                loginCount.loginTime = LoginCount.now();
            }
        }
    }

    /**
     * Perform a lazy login.
     * <p>
     * The login is not performed now; only the credentials are stored for the
     * given HSM, to be used when a login is needed.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param user - the user to login
     * @param loginCallback - used for calculating login response
     * @param loginCallbackContext - used by the callback for calculating the response
     *
     */
    public static void lazylogin(String hsmHost, int hsmPort, String user, PrimusLoginCallback loginCallback, Object loginCallbackContext) {
        lazylogin(hsmHost, String.valueOf(hsmPort), user, loginCallback, loginCallbackContext);
    }

    /**
     * Perform a lazy login.
     * <p>
     * The login is not performed now; only the credentials are stored for the
     * given HSM, to be used when a login is needed.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param user - the user to login
     * @param loginCallback - used for calculating login response
     * @param loginCallbackContext - used by the callback for calculating the response
     *
     */
    public static void lazylogin(String hsmHost, String hsmPort, String user, PrimusLoginCallback loginCallback, Object loginCallbackContext) {
        lazylogin(TransportConfiguration.dispatchConfigurationOf(hsmHost,
                PrimusConfiguration.completeDefaultPorts(hsmPort), user),
                user, loginCallback, loginCallbackContext);
    }

    private static void lazylogin(TransportConfiguration transportConfiguration,
            String user, PrimusLoginCallback loginCallback, Object loginCallbackContext) {
        lazyinternalLogin(transportConfiguration, new LazyCredentials(user, loginCallback, loginCallbackContext));
    }

    /**
     * Stores credentials only; the login count and times are not changed.
     */
    private static void lazyinternalLogin(TransportConfiguration transportConfiguration, LazyCredentials credentials) {
        stats.event("lazylogin");

        ChannelAuth.put(transportConfiguration, credentials);
    }

    /**
     * Lazy log out from HSM.
     * <p>
     * This just removes the stored credentials for the given HSM,
     * but does not perform any communication with the HSM.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param hsmUser - the user to login
     *
     */
    public static void lazylogout(String hsmHost, int hsmPort, String hsmUser) {
        lazylogout(hsmHost, String.valueOf(hsmPort), hsmUser);
    }

    /**
     * Lazy log out from HSM.
     * <p>
     * This just removes the stored credentials for the given HSM,
     * but does not perform any communication with the HSM.
     *
     * @param hsmHost - the HSM to login to
     * @param hsmPort - the port to login to
     * @param hsmUser - the user to login
     *
     */
    public static void lazylogout(String hsmHost, String hsmPort, String hsmUser) {
        lazylogout(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser) );
    }

    private static void lazylogout(TransportConfiguration transportConfiguration) {
        lazyinternalLogout(transportConfiguration);
    }

    /**
     * Removes stored credentials only; the login count is left as it is, so a counted logout is
     * still needed after a counted login.
     */
    private static void lazyinternalLogout(TransportConfiguration transportConfiguration)
    {
        stats.event("lazylogout");

        ChannelAuth.remove(transportConfiguration);
    }

    /// #endregion
}
