/*
 * Holds one transport target (host, optional port, optional user) and keeps the active one in two
 * slots: a JVM-wide AtomicReference and a per-thread ThreadLocal, chosen at read time by
 * preferThreadLocalConfig. The setters turn strings or arrays into a single, cluster (',' lists)
 * or priority cluster (';' lists) configuration. They record whether a legacy or an extended entry
 * was used, then publish the result to both slots, log changes, update the diagnostic context and
 * register the configuration for ephemeral key cleanup. When a lookup finds nothing, setup falls
 * back to the "credentials.*" properties, possibly imported from a credentials file. That setup
 * can also log in and append the user secret to that file. Equality and hashing go by value unless
 * transportConfigIdentity switches them to identity.
 */
package com.solrefen.primus.jce.conf;

import com.solrefen.primus.jce.PrimusBlinding;
import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusLoginException;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.auth.ChapLogin;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.monitoring.PrintStreamFactory;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration3;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup2;
import com.solrefen.primus.jce.tcp.TcpChannel;
import com.solrefen.primus.jce.transport.TransportUnconfiguredException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Host, port and user are final; only the attachment is assigned after construction, by the
 * private two-argument setCurrentTransportConfiguration.
 */
public class TransportConfiguration {

	
	/**
	 * Last fallback of getExtendedConfigurationDefault, used when neither a recorded usage pattern
	 * nor the caller scan decides.
	 */
	private static final boolean multiUser = SeriesSpecific.getMultiUser();
	/**
	 * Usage pattern last seen at the configuration API entries: true for extended configuration
	 * (with user part), false for legacy configuration, null if none seen yet.
	 */
	private static final AtomicReference<Boolean> extendedConfigurationUsagePattern = new AtomicReference<>(null); 
	/**
	 * When true, a usage pattern recorded by the setters takes precedence over caller heuristics
	 * and series.
	 */
	private static final boolean useExtendedConfigurationUsagePattern = PrimusJceConfiguration.getBooleanProperty("useExtendedConfigurationUsagePattern", 
			true);
	/**
	 * When true, getExtendedConfigurationDefault scans the current call stack for known caller
	 * packages.
	 */
	private static final boolean useExtendedConfigurationCallerHeuristics = PrimusJceConfiguration.getBooleanProperty("useExtendedConfigurationCallerHeuristics",
			true);

	/**
	 * Gate for setup by properties; when false, getCurrentTransportConfigurationUnchecked returns
	 * only what the slots hold, possibly null.
	 */
	private static final boolean configByProperty = PrimusJceConfiguration.getBooleanProperty("configByProperty", true);
	/**
	 * When true, setup by properties sets the "MultiLogins" property to true before publishing the
	 * configuration.
	 */
	private static final boolean goForMultiLogins = PrimusJceConfiguration.getBooleanProperty("goForMultiLogins", true);
	private static final boolean configByPropertySetsJvmWideConfigurationModeDefault = true;
	/**
	 * When true, setup by properties switches the HSM configuration to JVM-wide use before
	 * publishing.
	 */
	private static final boolean configByPropertySetsJvmWideConfigurationMode = PrimusJceConfiguration.getBooleanProperty(
			"configByPropertySetsJvmWideConfigurationMode", configByPropertySetsJvmWideConfigurationModeDefault);
	/**
	 * Decides whether a failure during setup by properties is thrown as PrimusLoginException or
	 * only logged as a notice.
	 */
	private static final boolean handUpConfigByPropertyLoginProblems = PrimusJceConfiguration.getBooleanProperty("handUpConfigByPropertyLoginProblems", true);
	/**
	 * Allows looking for the default credentials file when no "credentials.file" property is set.
	 */
	private static final boolean haveDefaultCredentialsConfig = PrimusJceConfiguration.getBooleanProperty("haveDefaultCredentialsConfig", true);
	/**
	 * Master switch for writeUserSecret; when false, nothing is appended to any configuration
	 * file.
	 */
	private static final boolean writeUserSecret = PrimusJceConfiguration.getBooleanProperty("writeUserSecret", false);
	/**
	 * When true, the user secret is blinded before being written, falling back to plain text if
	 * blinding fails.
	 */
	private static final boolean writeBlindedUserSecret = PrimusJceConfiguration.getBooleanProperty("writeBlindedUserSecret", true);
	/**
	 * When false, failures while writing the user secret surface as ConfigurationWriteException.
	 */
	private static final boolean suppressUserSecretWriteExceptions = PrimusJceConfiguration.getBooleanProperty("suppressUserSecretWriteExceptions", false);
	

	// Credentials properties
	
	public static final String HOST_CONFIGURATION_PROPERTY = "credentials.host";
	/**
	 * Property names read by setup by properties; writeUserSecret passes the password name through
	 * fullName to get the key as stored in a file.
	 */
	public static final String PORT_CONFIGURATION_PROPERTY = "credentials.port";
	public static final String USER_CONFIGURATION_PROPERTY = "credentials.user";
	public static final String PASSWORD_CONFIGURATION_PROPERTY = "credentials.password";
	/**
	 * Read only when "credentials.password" is absent.
	 */
	@Deprecated
	public static final String LOADPASSWORD_CONFIGURATION_PROPERTY = "credentials.loadpassword";
	/**
	 * Consulted only when no host property is set; the named file is imported and setup retried
	 * once.
	 */
	public static final String FILE_CONFIGURATION_PROPERTY = "credentials.file";
	/**
	 * Name handed to ConfFileLocator when no file property is set and haveDefaultCredentialsConfig
	 * is true.
	 */
	public static final String DEFAULT_OPTIONAL_CONFIGURATION_FILE = "primus.credentials";
	
	
	/**
	 * This one is gonna change the meaning of transport configurations to reference identity.
	 */
	protected static final boolean transportConfigIdentity = PrimusJceConfiguration.getBooleanProperty("transportConfigIdentity", false);
	
	
	// Setup state
	
	static volatile boolean fallBackFromThreadLocalToGlobal = false;
	/**
	 * Shared by all threads and replaced on every publish, whatever the current mode.
	 */
	private static final AtomicReference<TransportConfiguration> lastGlobal = new AtomicReference<TransportConfiguration>();
	/**
	 * Per-thread slot, also replaced on every publish; in thread-local mode other threads do not
	 * see it.
	 */
	private static final ThreadLocal<TransportConfiguration> lastOfThread = new ThreadLocal<TransportConfiguration>();

	private static final boolean preferThreadLocalConfigDefaultDefaultDefault = true;
	private static final boolean xConfigBehaviorForSDefault = true;
	/**
	 * Mode default used on the S series, read once from the property of that name.
	 */
	private static final boolean xConfigBehaviorForS = PrimusJceConfiguration.getBooleanProperty("xConfigBehaviorForS", xConfigBehaviorForSDefault);
	
	/**
	 * Series dependent default for choosing thread-local or global configuration mode.
	 */
	public static boolean preferThreadLocalConfigDefaultDefault() { 
		// Example: on the S series with no property set this returns xConfigBehaviorForS, true by
		// default; any other series gets true.
		return SeriesSpecific.getIsS() ? xConfigBehaviorForS : preferThreadLocalConfigDefaultDefaultDefault;
	}
	
	/**
	 * Static initializers run in textual order, so this call must come after xConfigBehaviorForS,
	 * which it reads.
	 */
	private static final boolean preferThreadLocalConfigDefaultDefault = preferThreadLocalConfigDefaultDefault();
	
	/**
	 * chose either global or thread-local configuration mode
	 */
	private static final boolean preferThreadLocalConfigDefault = PrimusJceConfiguration3.getBooleanProperty("preferThreadLocalConfigDefault", 
			preferThreadLocalConfigDefaultDefault);
	
	/**
	 * thread-local or global configuration
	 */
	static final AtomicBoolean preferThreadLocalConfig = new AtomicBoolean(preferThreadLocalConfigDefault);
	
	/**
	 * Switches the configuration mode between thread-local and global.
	 */
	public static void setPreferThreadLocalConfiguration(boolean preferThreadLocalConfiguration) {
		// getAndSet gives the previous value atomically, so a log line is written only when the
		// mode actually flips.
		boolean old = preferThreadLocalConfig.getAndSet(preferThreadLocalConfiguration);
		if (preferThreadLocalConfiguration != old)
			Loggers.CNFG_LOG.log("setPreferThreadLocalConfiguration", String.valueOf(old), "~>",
					String.valueOf(preferThreadLocalConfiguration));
	}
	
	/**
	 * Returns whether configuration mode is thread-local or global.
	 */
	public static boolean getPreferThreadLocalConfiguration() {
		return preferThreadLocalConfig.get();
	}
	
	/**
	 * Optional source for passwords if configured by properties.
	 */
	public static final AtomicReference<char[]> optionalPassword = new AtomicReference<>(null);
	
	/**
	 * Stream the configuration is being read from, used to locate the file to write the user secret to.
	 */
	public static final ThreadLocal<InputStream> activeConfigurationStream = new ThreadLocal<InputStream>();

	/**
	 * In order for configuration mode to work globally-and-stable, the JVM needs to 
	 * reference immutable configuration entities.
	 */
	
	private final String host;
	/**
	 * May be null; getPort reports that as -1.
	 */
	private final Integer port; 
	/**
	 * Null means no user part, which changes toString, hashCode and equality.
	 */
	private final String user;
	/**
	 * Arguments this configuration was set up with, if any.
	 */
	private String[] attachment = null;
	/**
	 * Drops the user part if it is decided by series and extended configuration is off.
	 */
	public TransportConfiguration(
			String host, Integer port,
			String user, boolean userPartBySeries) {
		// Example: userPartBySeries true and extendedConfiguration resolving to false drop the
		// user, giving the "host:port" form.
		this(host, port, userPartBySeries && !getExtendedConfiguration() ? null : user) ;
	}
	public TransportConfiguration(String host, Integer port, String user) {
		this.host = host;this.port = port;this.user = user;
	}
	public TransportConfiguration(String host, Integer port) {
		this(host, port, null);
	}
	public String getHost() { 
		return host;
	}
	public int getPort() {
		// Because this never yields null, a port copied from the active configuration by
		// legacyConfigurationOf or configurationOf becomes -1 rather than null.
		return port == null ? -1 : port.intValue();
	}
	public String getUser() {
		return user;
	}
	public String[] getAttachment() {
		// The field is read once into a local, and a clone is returned so callers cannot alter the
		// stored arguments.
		String[] a = attachment;
		return a == null ? a : a.clone();
	}
	/**
	 * Whether configurations keep their user part; property "extendedConfiguration" overrides the default.
	 */
	private static boolean getExtendedConfiguration() {
		// Evaluated on every call, so the default, including its stack walk, is recomputed each
		// time a user part is decided by series.
		return PrimusJceConfiguration.getBooleanProperty("extendedConfiguration", getExtendedConfigurationDefault());
	}
	/**
	 * Decides by the observed usage pattern, then by the calling classes' packages, else by multi-user series.
	 */
	private static boolean getExtendedConfigurationDefault() {
		// A pattern recorded by a setter wins, so after a legacy setHostLegacy call the user part
		// is dropped until the pattern changes or is reset.
		if (useExtendedConfigurationUsagePattern) {
			Boolean p = extendedConfigurationUsagePattern.get();
			if (p != null)
				return p;
		}
		if (useExtendedConfigurationCallerHeuristics) {
			// Any RuntimeException from the stack walk is swallowed, falling through to multiUser.
			try {
				StackTraceElement[] st = new Throwable().getStackTrace();
				for (StackTraceElement sl : st) {
					String c = sl.getClassName();
					if (c != null) {
						// Example: class "a.b.c.D" becomes "b.c.D" after the first dot, then is
						// cut before its third dot to "b.c"; names with fewer than four segments
						// are skipped.
						int d = c.indexOf('.');
						if (d != -1) {
							c = c.substring(d+1);
							d = c.indexOf('.');
							if (d != -1) {
								d = c.indexOf('.', d+1);
								if (d != -1) {
									// second and third package name segment of the caller
									c = c.substring(0, d);
									// The first case only leaves the switch, so scanning continues
									// with the next frame; a match on the second case decides for
									// legacy configuration.
									switch (c.hashCode()) {
									case -512334778: 
										break;
									case 138622383 : 
										return false;
									}
								}
							}
						}
					}
				}
			} catch (RuntimeException e) {}
		}
		// Reached when the heuristics are off or no frame matched.
		return multiUser;
	}
	/**
	 * Records whether the API entry used is a legacy (false) or extended (true) one.
	 */
	private static void setExtendedConfigurationUsagePattern(boolean value) {
		// The first recording is silent; a warning is logged only when an earlier recorded value
		// is replaced by the opposite one.
		Boolean newOne = Boolean.valueOf(value), oldOne = extendedConfigurationUsagePattern.getAndSet(newOne);
		if (oldOne != null && oldOne.booleanValue() != value)
			Loggers.WARN_LOG.log(Levels.notice, "switching extended configuration usage pattern from", oldOne, "to", newOne);
	}
	/**
	 * Forgets the observed usage pattern.
	 */
	public static void resetExtendedConfigurationUsagePattern() {
		// After this, the default is again decided by caller heuristics and series until a setter
		// records a new pattern.
		extendedConfigurationUsagePattern.set(null);
	}

	/**
	 * Returns the active configuration, throwing if none is set.
	 */
	public static TransportConfiguration getCurrentTransportConfiguration() {
		TransportConfiguration c = getCurrentTransportConfigurationUnchecked();
		// Null here means neither the slots nor setup by properties gave a configuration.
		if (c == null)
			throw new TransportUnconfiguredException("transport configuration not yet set");
		return c;
	}
	/**
	 * Returns the active configuration, trying setup by properties if none is set; may return null.
	 */
	public static TransportConfiguration getCurrentTransportConfigurationUnchecked() {
		// Setup by properties is tried only when the slots are empty, so an explicitly set
		// configuration is never overridden by properties.
		TransportConfiguration i = getCurrentTransportConfigurationInner();
		if (i != null)
			return i;
		transportConfigurationSetupByProperty();
		// Looked up again because setup by properties publishes through setHost, which fills both
		// slots for the current thread.
		return getCurrentTransportConfigurationInner();
	}

	/**
	 * Returns the active config.
	 */
	public static TransportConfiguration getCurrentTransportConfigurationInner() {
		// In thread-local mode a configuration set on another thread is seen only if
		// fallBackFromThreadLocalToGlobal is set.
		if (preferThreadLocalConfig.get()) {
			TransportConfiguration l = lastOfThread.get();
			if (l != null)
				return l;
		
			if (fallBackFromThreadLocalToGlobal) 
				return lastGlobal.get();
			
			return null;
		}
		// Global mode ignores the thread-local slot even though every publish writes it.
		return lastGlobal.get();
	}
	/**
	 * Sets up configuration and login from the "credentials.*" properties.
	 */
	private static void transportConfigurationSetupByProperty() {
		// Starts with file retry enabled and no file name yet, so writeUserSecret may locate the
		// file through activeConfigurationStream.
		transportConfigurationSetupByProperty(true, null);
	}
	/**
	 * Sets up configuration and login from the "credentials.*" properties. Without a host property and
	 * with "retryWithFile", imports the credentials file and tries once more.
	 */
	private static void transportConfigurationSetupByProperty(boolean retryWithFile, String activeConfigurationFile) {
		if (configByProperty)
			try {
				// All three are read through PrimusJceConfiguration3; port and user may stay null.
				String host = getStringProperty(HOST_CONFIGURATION_PROPERTY, null),
						port = getStringProperty(PORT_CONFIGURATION_PROPERTY, null),
						user = 	getStringProperty(USER_CONFIGURATION_PROPERTY, null);
				// The host property alone decides between setup from the current properties and
				// the file retry.
				if (host != null) {
					if (goForMultiLogins)
						setStringProperty("MultiLogins", String.valueOf(true));
					if (configByPropertySetsJvmWideConfigurationMode)
						PrimusConfiguration.setUseGlobalHsmConfiguration();
					// The configuration is published even when no login follows, for example
					// without a user or password.
					setHost(host, port, user);
					// credentials.password wins over the deprecated loadpassword;
					// optionalPassword, checked next, wins over both.
					String propertypassword = getStringProperty(PASSWORD_CONFIGURATION_PROPERTY, null), 
							loadpassword = getStringProperty(LOADPASSWORD_CONFIGURATION_PROPERTY, null),
							password = propertypassword == null ? loadpassword : propertypassword;
					char[] loadpassword2 = optionalPassword.get();
					// Login happens only with a user and at least one password source.
					if (user != null && (password != null || loadpassword2 != null)) {
						// The optionalPassword array is cloned so that clearing password2 below
						// leaves the stored array alone.
						char[] password2 = loadpassword2 == null ? password.toCharArray() : loadpassword2.clone();
						char[] password3 = null;
						try {
							// optionallyUnblindPassword may hand back password2 itself, which is
							// why both arrays are cleared in the finally block.
							password3 = optionallyUnblindPassword(password2);
							PrimusLogin.login(user, password3);
							// trigger config-file writing:
							writeUserSecret(activeConfigurationFile, password3);
						} finally {
							Credentials.clear(password3);
							Credentials.clear(password2);
						}
					}
				} else if (retryWithFile) {
					// The file retry runs only on the first call; the recursive call passes
					// retryWithFile false, so at most one file is read.
					String file = getStringProperty(FILE_CONFIGURATION_PROPERTY, null);
					if (file == null && haveDefaultCredentialsConfig) 
						file = ConfFileLocator.locateConfigurationFile(DEFAULT_OPTIONAL_CONFIGURATION_FILE);
					if (file != null) {
						// Properties from the file are imported globally before the retry, so the
						// retry sees its credentials.* entries.
						readPropsFromFile(file);
						// Passes the file name on so writeUserSecret can check and append to that
						// same file.
						transportConfigurationSetupByProperty(false, file);
					}
				}
			} catch (IOException | RuntimeException e) {
				// Covers file reading failures and runtime failures of publishing or login alike.
				String msg = "login by properties failed: " + e;
				if (handUpConfigByPropertyLoginProblems) {
					throw new PrimusLoginException(msg, e);
				}
				Loggers.WARN_LOG.log(Levels.notice, msg);
			}
	}
	private static char[] optionallyUnblindPassword(char[] password) {
		try {
			// On PrimusProviderException the given array is returned unchanged, so the caller may
			// get back the very array it passed.
			return ChapLogin.optionallyUnblindPassword(password, (PrimusProviderException[]) null);
		} catch (PrimusProviderException e) {
			// keep the password as given
			return password;
		}
	}
	/**
	 * Imports properties from a file name.
	 */
	public static void readPropsFromFile(String fileName) throws IOException {
		// try-with-resources closes the stream even when the import fails.
		try (InputStream is = FileStreams.inputStream(fileName);) {
			readPropsFromStream(is);
		}
	}
	public static void readPropsFromStream(InputStream stream) throws IOException {
		PrimusJceConfiguration.importPropertiesFromStream(stream);
	}
	private static String getStringProperty(String prop, String dflt) {
		return PrimusJceConfiguration3.getStringProperty(prop, dflt);
	}
	private static void setStringProperty(String prop, String val) {
		PrimusJceConfiguration3.setStringProperty(prop, val);
	}
	/**
	 * Appends the user secret to the active configuration file, if that file holds the password
	 * just used for login.
	 */
	private static void writeUserSecret(String activeConfigurationFile, char[] currentPassword) {
		if (!writeUserSecret) 
			return;
		// A password already in user-secret format is not written again.
		if (ChapLogin.isUserSecretFormat(currentPassword)) {
			return;
		}
		try {
			// without a file name, take the path of the stream being read
			if (activeConfigurationFile == null) { 
				// Only a FileInputStream registered for the current thread gives a path; other
				// stream types leave the file unknown and nothing is written.
				InputStream i = activeConfigurationStream.get();
				if (i != null) {
					if (i instanceof FileInputStream) {
				    	// Reflective access failures land in the catch below as
				    	// NoSuchFieldException, IllegalAccessException or RuntimeException.
				    	Field p = FileInputStream.class.getDeclaredField("path");
				    	p.setAccessible(true);
				    	activeConfigurationFile = (String) p.get(i);
				    }
				}
			}
			if (activeConfigurationFile == null)
				return;
			// only write if the file's password is the one just used
			try (InputStream is = FileStreams.inputStream(activeConfigurationFile)) {
				// A separate Properties instance keeps this check from changing the global
				// properties.
				Properties properties = new Properties();
				PrimusJceConfiguration.importPropertiesFromStream(is, properties);
				String name = PrimusJceConfiguration.fullName(PASSWORD_CONFIGURATION_PROPERTY), 
						passwordFromConfiguration = properties.getProperty(name);
				if (passwordFromConfiguration == null)
					return;
				// Unblinding the file's value lets a blinded and a plain password compare as
				// equal.
				char[] passwordFromConfiguration2 = optionallyUnblindPassword(passwordFromConfiguration.toCharArray());
				// Compares contents, so the secret is appended only if the file holds exactly the
				// password used for login.
				if (!Arrays.equals(passwordFromConfiguration2, currentPassword))
					return;
			}
			// conditionally blind the user secret and append it to the file
			try (FileOutputStream f = FileStreams.appendingOutputStream(activeConfigurationFile);) {
				PrintStream s = PrintStreamFactory.printStreamFor(f);
				{
					char[] us = PrimusLogin.getUserSecretChars();
					try {
						if (writeBlindedUserSecret) {
							try {
								// If blinding fails, us still holds the plain secret, which is
								// then written as is.
								us = PrimusBlinding.blindChars(us);
							} catch (PrimusProviderException e) {
								// write unblinded
							}
						}
						// Writes one line of the form "<full password key>=<secret>".
						s.println(PrimusJceConfiguration.fullName(PASSWORD_CONFIGURATION_PROPERTY) + "=" + new String(us));
						s.flush();
					} finally {
						Credentials.clear(us);
					}
				}
				f.flush();
			}
		} catch (NoSuchFieldException | IllegalAccessException | IOException | RuntimeException e) {
			// When suppression is on, any failure just stops writing; the login itself has already
			// succeeded.
			if (suppressUserSecretWriteExceptions)
				return;
			throw new ConfigurationWriteException(e);
		}
	}
	/**
	 * Sets the active configuration, both thread-local and global.
	 */
	public static TransportConfiguration setCurrentTransportConfiguration(TransportConfiguration newTransportConfiguration) {
		setCurrentTransportConfigurationAndGetOld(newTransportConfiguration);
		// Returns the argument, not the previous configuration.
		return newTransportConfiguration;
	}
	/**
	 * Sets the active configuration, both thread-local and global, returning the old one
	 * of the current configuration mode.
	 */
	public static TransportConfiguration setCurrentTransportConfigurationAndGetOld(TransportConfiguration newTransportConfiguration) {
		// Both slots are replaced in every mode; only the returned old value and the log line
		// depend on the mode.
		TransportConfiguration oldGlobal = lastGlobal.getAndSet(newTransportConfiguration), 
				oldOfThread = lastOfThread.get(), old;
		lastOfThread.set(newTransportConfiguration);
		if (preferThreadLocalConfig.get()) {
			old = oldOfThread;
			// The static null-aware equals is used, so a repeated unset (null to null) or an equal
			// configuration is not logged.
			if (!equals(newTransportConfiguration, oldOfThread))
				Loggers.CNFG_LOG.log("setCurrentTransportConfiguration", "[threadlocal]", oldOfThread, "~>",
							newTransportConfiguration);
		} else {
			old = oldGlobal;
			if (!equals(newTransportConfiguration, oldGlobal))
				Loggers.CNFG_LOG.log("setCurrentTransportConfiguration", "[global]", oldGlobal, "~>",
						newTransportConfiguration);
		}
		// Also reached with null through unsetHost.
		DiagnosticContext.put(newTransportConfiguration);
		EphemeralKeyCleanup2.registerForCleanup(newTransportConfiguration);
		return old;
	}
	/**
	 * Sets the active configuration and stores a copy of the attachment on it.
	 */
	private static TransportConfiguration setCurrentTransportConfiguration(
			TransportConfiguration newTransportConfiguration,String[] attachment) {
		TransportConfiguration tc = setCurrentTransportConfiguration(newTransportConfiguration);
		// tc is null only for null input; cloning keeps later changes to the caller's array out of
		// the stored attachment.
		if (tc != null && attachment != null)
			tc.attachment = attachment.clone();
		return tc;
	}
	public static TransportConfiguration setHostAndPort(String newHost, String newPort) {
		return setHostLegacy(newHost, newPort);
	}
	/**
	 * This is for style "existing code calling <code>setHostAndPort</code>".
	 * If either host or port is a list, a cluster configuration is set.
	 */
	public static TransportConfiguration setHostLegacy(String newHost, String newPort) {
		Loggers.CNFG_LOG.log("setHostLegacy", newHost, newPort);
		// The raw arguments are kept, with no user in the legacy form.
		String[] attachment = {newHost, newPort, null};
		// Only ',' is checked here. Example: ("h1,h2", "2300") takes the cluster path, while ("h",
		// "2300") takes the legacy path.
		if (!isList(newHost) && !isList(newPort)) {
			setExtendedConfigurationUsagePattern(false);
			return setCurrentTransportConfiguration(
					legacyConfigurationOf(newHost, Integer.valueOf(resolvePort(newPort))),
					attachment);
		} else {
			setExtendedConfigurationUsagePattern(true);
			return setCurrentTransportConfiguration(
					clusterConfigurationOf(arrayOf(newHost), resolvePorts(arrayOf(newPort)), (String[]) null),
				attachment);
		}
	}
	public static TransportConfiguration setHostAndPortAndUser(String newHost, String newPort, String newUser) {
		return setHost(newHost, newPort, newUser);
	}
	public static TransportConfiguration setHost(String host, String port, String user) {
		Loggers.CNFG_LOG.log("setHost", host, port, user);
		String[] attachment = {host, port, user};
		// Every call through this entry records the extended pattern, even for a single host
		// without a user.
		setExtendedConfigurationUsagePattern(true);
		return setCurrentTransportConfiguration(
				dispatchConfigurationOf(host, port, user),
					attachment);
	}
	/**
	 * Sets the configuration from host, port and optional user arguments, as from a command line.
	 */
	public static TransportConfiguration setHost(String[] arg) {
		// Two arguments take the legacy entry, three the extended one; any other count is
		// rejected.
		if (arg == null)
			throw new IllegalArgumentException("no arguments");
		if (arg.length == 3) {
			return setHost(arg[0], arg[1], arg[2]);
		} else if (arg.length == 2) {
			return setHostAndPort(arg[0], arg[1]);
		} else throw new IllegalArgumentException("unsupported number of arguments: " + arg.length);
	}
	/**
	 * Builds a single, cluster (',' lists) or priority cluster (';' lists) configuration.
	 */
	public static TransportConfiguration dispatchConfigurationOf(String host, String port, String user) {
		return dispatchConfigurationOf(host, port, user, false);
	}
	/**
	 * Builds a single, cluster (',' lists) or priority cluster (';' lists) configuration.
	 */
	public static TransportConfiguration dispatchConfigurationOf(
			String host, String port, String user, boolean userPartBySeries) {
		// ';' is checked first, so "a,b;c" is a priority list of the clusters "a,b" and "c"; a
		// plain "a" yields a single configuration.
		return !isPrioList(host) && !isPrioList(port) && !isPrioList(user) ?
				!isList(host) && !isList(port) && !isList(user) ?
					configurationOf(host, resolvePort(port), user, userPartBySeries) :
						clusterConfigurationOf(arrayOf(host), resolvePorts(arrayOf(port)), arrayOf(user), userPartBySeries) : 
							prioClusterConfigurationOf(prioArrayOf(host), prioArrayOf(port), prioArrayOf(user), userPartBySeries);
	}
	/**
	 * Resolves a port, -1 for null.
	 */
	private static int resolvePort(String port) {
		// Null maps to -1; any other text goes to TcpChannel.resolveTcpPort.
		return port == null ? -1 : TcpChannel.resolveTcpPort(port);
	}
	/**
	 * Resolves each of the given ports by <code>resolvePort</code>; null for null input.
	 */
	private static int[] resolvePorts(String[] ports) {
		// Keeps null as null so clusterConfigurationOf can tell "no ports" from an empty list.
		int[] pp = ports == null ? null : new int[ports.length];
		for (int i = 0; i < (ports == null ? 0 : ports.length); i++) 
			pp[i] = resolvePort(ports[i]);
		return pp;
	}
	
	public static TransportConfiguration setHostAndPort(String newHost, Integer newPort) {
		// A null Integer still picks this overload when passed as an Integer variable.
		return setHostLegacy(newHost, newPort);
	}

	/**
	 * This is for style "existing code calling <code>setHostAndPort</code>"
	 */
	public static TransportConfiguration setHostLegacy(String newHost, Integer newPort) {
		Loggers.CNFG_LOG.log("setHostLegacy", newHost, newPort);
		// String.valueOf on a null Integer gives the text "null" in the attachment.
		String[] attachment = {newHost, String.valueOf(newPort), null};
		setExtendedConfigurationUsagePattern(false);
		return setCurrentTransportConfiguration(
				legacyConfigurationOf(newHost, newPort),
					attachment);
	}
	/**
	 * Takes a missing host or port from the active configuration.
	 */
	private static TransportConfiguration legacyConfigurationOf(String newHost, Integer newPort) {
		TransportConfiguration c = null;
		// The active configuration is looked up only when something is missing; if none is active,
		// the missing parts stay null.
		if (newHost == null || newPort == null) 
			c = getCurrentTransportConfigurationInner();
		if (newHost == null && c != null)
			newHost = c.getHost();
		if (newPort == null && c != null)
			newPort = c.getPort();
		return new TransportConfiguration(newHost, newPort);
	}
	public static TransportConfiguration setHostAndPortAndUser(String newHost, Integer newPort, String newUser) {
		Loggers.CNFG_LOG.log("setHostAndPortAndUser", newHost, newPort, newUser);
		String[] attachment = {newHost, String.valueOf(newPort), newUser};
		setExtendedConfigurationUsagePattern(true);
		return setCurrentTransportConfiguration(
				configurationOf(newHost, newPort, newUser),
				attachment);
	}
	private static TransportConfiguration configurationOf(String newHost, Integer newPort, String newUser) {
		return configurationOf(newHost, newPort, newUser, false);
	}
	/**
	 * Takes a missing host, port or user from the active configuration.
	 */
	private static TransportConfiguration configurationOf(String newHost, Integer newPort, String newUser, boolean userPartBySeries) {
		TransportConfiguration c = null; 
		// Same filling as legacyConfigurationOf but including the user; the constructor may still
		// drop the user when userPartBySeries applies.
		if (newHost == null || newPort == null || newUser == null) 
			c = getCurrentTransportConfigurationInner();
		if (newHost == null && c != null)
			newHost = c.getHost();
		if (newPort == null && c != null)
			newPort = c.getPort();
		if (newUser == null && c != null)
			newUser = c.getUser();
		return new TransportConfiguration(newHost, newPort, newUser, userPartBySeries);
	}
	public static TransportConfiguration setHostAndPortAndUserLists(String[] hosts, int[] ports, String[] users) {
		Loggers.CNFG_LOG.log("setHostAndPortAndUserLists", hosts, ports, users);
		// Lists are joined with ',' so the attachment matches the string form setHost would
		// accept.
		String[] attachment = {sl(hosts),sl(ports),sl(users)};
		setExtendedConfigurationUsagePattern(true);
		// The cast holds because clusterConfigurationOf returns a ClusterConfiguration and
		// setCurrentTransportConfiguration returns its argument.
		return (ClusterConfiguration) 
			setCurrentTransportConfiguration(clusterConfigurationOf(hosts, ports, users), attachment);
	}
	private static String sl(String[] in) {
		if (in == null) return null;
		StringBuilder sb = new StringBuilder();
		for (String x : in) {
			// The separator depends on the builder being non-empty, so an empty first element adds
			// no comma: {"", "b"} gives "b".
			if (sb.length() > 0)
				sb.append(",");
			sb.append(x);
		}
		return sb.toString();
	}
	private static String sl(int[] in) {
		if (in == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int x : in) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(x);
		}
		return sb.toString();
	}

	
	private static ClusterConfiguration clusterConfigurationOf(String[] hosts, int[] ports, String[] users) {
		return clusterConfigurationOf(hosts, ports, users, false); 
	}
	/**
	 * Arrays shorter than the longest one are padded with their first element. Hosts may carry
	 * a weight as "host(weight)"; without ports, 2300 is used.
	 */
	private static ClusterConfiguration clusterConfigurationOf(
			String[] hosts, int[] ports, String[] users, boolean userPartBySeries) {
		// Example: hosts {"a","b","c"}, ports {2300}, no users gives n = 3, and each member gets
		// port 2300 and a null user.
		int hostslength = hosts == null ? 0 : hosts.length,
				portslength = ports == null ? 0 : ports.length,
						userslength = users == null ? 0 : users.length;
		// Throws TransportUnconfiguredException for null or empty hosts, for instance when a list
		// holds only delimiters.
		if (hostslength == 0)
			throw new TransportUnconfiguredException("no hosts specified");
		if (portslength == 0) {
			// A missing port list falls back to the single port 2300.
			ports = new int[] {2300}; portslength = ports.length;
		}
		// The longest list sets the member count; shorter lists repeat their first element, as the
		// indexing below shows.
		int n = Math.max(Math.max(hostslength, portslength), userslength);
		assert n > 0;
		TransportConfiguration tcs[] = new TransportConfiguration[n];
		
		double[] weights = new double[n];
		int nweights = 0;
		for (int i = 0; i < n; i++) {
			String host = hosts[i < hostslength ? i : 0],
					user = userslength == 0 ? null : users[i < userslength ? i : 0];
			int port = ports[i < portslength ? i : 0];
			// Unweighted members get weight 1 or 0 depending on
			// ClusterConfiguration.noWeightIsOne.
			weights[i] = ClusterConfiguration.noWeightIsOne ? 1 : 0;
			// Example: "a(2.5)" gives host "a" and weight 2.5; "a)" throws for the unbalanced
			// bracket; "a(x)" throws for the bad number.
			if(host != null && host.endsWith(")")) {
				int p = host.lastIndexOf("(");
				if (p == -1)
					throw new TransportUnconfiguredException("unbalanced ')': " + host);
				String weight = host.substring(p + 1, host.length() - 1);
				host = host.substring(0, p);
				try {
					weights[i] = Double.parseDouble(weight);
					nweights++;
				} catch (NumberFormatException e) {
					throw new TransportUnconfiguredException("bad weight specification: " + e, e);
				}
			}
			tcs[i] = new TransportConfiguration(host, Integer.valueOf(port), user, userPartBySeries);
		}
		// When no member carries a weight, the weights array is dropped and the unweighted
		// constructor is used.
		if (nweights == 0)
			return new ClusterConfiguration(tcs);
		return new ClusterConfiguration(tcs, weights);
	}
	private static PrioClusterConfiguration prioClusterConfigurationOf(
			String[] hosts, String[] ports, String[] users, boolean userPartBySeries) {
		int hostslength = hosts == null ? 0 : hosts.length,
				portslength = ports == null ? 0 : ports.length,
						userslength = users == null ? 0 : users.length;
		if (hostslength == 0)
			throw new TransportUnconfiguredException("no hosts specified");
		// Ports are still text here; each priority entry is split on ',' and resolved separately.
		int n = Math.max(Math.max(hostslength, portslength), userslength);
		assert n > 0;
		ClusterConfiguration ccs[] = new ClusterConfiguration[n];
		for (int i = 0; i < n; i++) {
			String host = hosts[i < hostslength ? i : 0],
					port = portslength == 0 ? null : ports[i < portslength ? i : 0],
					user = userslength == 0 ? null : users[i < userslength ? i : 0];
			// Example: host "a,b;c" with port "2300" gives two levels, cluster {a, b} and cluster
			// {c}, each with port 2300.
			TransportConfiguration tc = clusterConfigurationOf(arrayOf(host), resolvePorts(arrayOf(port)), arrayOf(user), userPartBySeries);
			ccs[i] = (ClusterConfiguration) tc;
		}
		return new PrioClusterConfiguration(ccs);
	}


	public static void unsetHost() {
		Loggers.CNFG_LOG.log("unsetHost");
		// Publishes null to both slots, so later lookups fall back to setup by properties.
		setCurrentTransportConfiguration(null);
	}

	@Override
	public boolean equals(Object that) {
		// In identity mode two configurations are equal only if they are the same object, matching
		// the identity hash below.
		if (transportConfigIdentity)
			return that == this;
		if (that == this)
			return true;
		if (that == null)
			return false;
		// Exact class match, so a cluster configuration never equals a plain one with the same
		// fields.
		if (that.getClass() != getClass())
			return false;
		TransportConfiguration t = (TransportConfiguration) that;
		if (equals(t.port, port) && 
				equals(t.host, host) &&
				equals(t.user, user))
			return true;
		return false;
	}
	@Override
	public int hashCode() {
		if (transportConfigIdentity)
			return System.identityHashCode(this);
		Integer i;
		// The hash is computed lazily and stored by compareAndSet; racing threads may both compute
		// it, but since fields are final they get the same value.
		while ((i = hashCodeReference.get()) == null) 
			hashCodeReference.compareAndSet(null, hashCode0());
		return i.intValue();
	}
	private final AtomicReference<Integer> hashCodeReference = new AtomicReference<Integer>(null);
	protected int hashCode0() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(host);
		result = prime * result + hashCode(port);
		// A null user adds nothing, unlike a null host or port, which each add a zero term.
		if (user != null)
			result = prime * result + hashCode(user);
		return result;
	}

	@Override
	public String toString() {
		String s;
		// Cached the same way as the hash code, relying on the final fields.
		while ((s = toStringReference.get()) == null) 
			toStringReference.compareAndSet(null, toString0());
		return s;
	}
	private final AtomicReference<String> toStringReference = new AtomicReference<String>(null);
	/**
	 * String form "host:port" or "host:port:user", cached by <code>toString</code>.
	 */
	protected String toString0() {
		// Example: host "h", port 2300, no user gives "h:2300"; a null port prints as "h:null".
		return user == null ? (host + ":" + port) : (host + ":" + port + ":" + user);
	}

	/**
	 * Returns whether it's to consider the 2 given objects really the same. Uses == and .equals.
	 */
	private static boolean equals(Object a, Object b) {
		// Two nulls count as equal; one null never equals a non-null value.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return a.equals(b);
	}
	/**
	 * Hash code for a potentially null object.
	 */
	private static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}
	/**
	 * Parses "host:port" or "host:port:user".
	 * @throws IllegalArgumentException if input no good
	 */
	public static TransportConfiguration parse(String s) {
		if (s == null)
			throw new IllegalArgumentException("null input");
		if (s.length() == 0)
			throw new IllegalArgumentException("empty input");
		// Cluster lists are rejected; parse builds only single configurations.
		if (s.indexOf(',') != -1)
			throw new IllegalArgumentException("can't parse cluster config here");
		// Example: "h:2300:u" gives host "h", port "2300", user "u"; further colons stay in the
		// host, so "a:b:1:u" gives host "a:b".
		int delim0 = s.lastIndexOf(':'),
		delim1 = delim0 == -1 ? -1 : s.lastIndexOf(':', delim0 -1);
		if (delim0 == -1)
			throw new IllegalArgumentException("don't want to parse host-only");
		String host, port, user = null;
		if (delim1 == -1) {
			host = s.substring(0, delim0);
			port = s.substring(delim0 + 1);
			user = null;
		} else {
			host = s.substring(0, delim1);
			port = s.substring(delim1 + 1, delim0);
			user = s.substring(delim0 + 1);
		}
		try {
			// Failures to resolve the port text as a number are reported as
			// IllegalArgumentException.
			return new TransportConfiguration(host, Integer.valueOf(TcpChannel.resolveTcpPort(port)), user);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("port-part: " + e, e);
		}
	}
	private static boolean isList(String list) {
		return isList(list, ",");
	}
	private static boolean isPrioList(String list) {
		return isList(list, ";");
	}
	/**
	 * Returns whether the given value contains the delimiter.
	 */
	private static boolean isList(String list, String delimiter) {
		// Null text or a null delimiter means not a list.
		return list != null && delimiter != null && list.contains(delimiter);
	}
	private static String[] arrayOf(String list) {
		return arrayOf(list, ",");
	}
	private static String[] prioArrayOf(String list) {
		return arrayOf(list, ";");
	}
	private static String[] arrayOf(String list, String delimiter) {
		if (list == null)
			return null;
		// Text without the delimiter becomes a one-element array, untrimmed.
		if (delimiter == null || !list.contains(delimiter))
			return new String[] {list};
		// StringTokenizer skips empty tokens, so "a,,b" gives {"a","b"} and "," alone gives an
		// empty array, which clusterConfigurationOf then rejects.
		StringTokenizer st = new StringTokenizer(list, delimiter);
		String[] array = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); ++i)
			array[i] = st.nextToken();
		return array;
	}
}
