/*
 * Runs a challenge-response login against the HSM, either through a Transport's request broker or
 * over an explicit ByteChannel, and then derives a session key and switches the line to
 * encryption. A login either takes a password or takes a 32-byte user secret. A password first
 * goes through console, file, unblinding and proxy transformations. If the result is 64 hex
 * characters it is used as a user secret; otherwise it is hashed into a shared secret.
 * getChallenge exchanges salts. sendResponse signs, checks the server's signature, runs DH or ECDH
 * and derives the key. setupLineEncryption configures the module and uses read and write callbacks
 * to find the START_ENCRYPTION exchange. Progress travels in immutable State snapshots that share
 * their arrays, and finally blocks clear secrets. Behaviour is tuned by configuration properties
 * that are read once when the class loads.
 */
package com.solrefen.primus.jce.auth;

import com.solrefen.primus.jce.PrimusLoginException;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.async.AsyncConfiguration;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.ConfFileLocator;
import com.solrefen.primus.jce.conf.ProxyConfiguration;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.encr.LineEncryptionCallback;
import com.solrefen.primus.jce.encr.LineEncryptionConfigurable;
import com.solrefen.primus.jce.encr.LineEncryptionException;
import com.solrefen.primus.jce.encr.LineEncryptionParameters;
import com.solrefen.primus.jce.file.ConsoleRead;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.provider.Feature;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.series.SeriesSpecific;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.NetClientId;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.tcp.ConnectionStated;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;
import com.solrefen.primus.jce.transport.TransportImpl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.DHParameterSpec;
import javax.security.auth.Destroyable;

public class ChapLogin {
	/**
	 * Counts login attempts; login with a password or user secret records one "chapLogin" event
	 * per call.
	 */
	private static final Statistics stats = Statistics.get(ChapLogin.class);

	/**
	 * Magic byte strings are decoded once at class load. Each is passed to sign for a different
	 * phase, so the request, challenge, authentication and session-key signatures are computed
	 * over different constants.
	 */
	private static final byte[] SHARED_MAGIC_LOGIN_REQUEST = HexBytesEncoding
			.decodeCompact(SeriesSpecific.getSharedMagicLoginRequest());
	private static final byte[] SHARED_MAGIC_LOGIN_CHALLENGE = HexBytesEncoding
			.decodeCompact(SeriesSpecific.getSharedMagicLoginChallenge());
	private static final byte[] SHARED_MAGIC_AUTHENTICATION = HexBytesEncoding
			.decodeCompact(SeriesSpecific.getSharedMagicAuthentication());
	private static final byte[] SHARED_MAGIC_SESSION_KEY = HexBytesEncoding
			.decodeCompact(SeriesSpecific.getSharedMagicSessionKey());

	// encryption
	private static int COMMAND_LOGIN_REQUEST = JceCommands.LOGIN_REQUEST;
	private static int COMMAND_LOGIN_CHALLENGE = JceCommands.LOGIN_CHALLENGE;
	private static int COMMAND_LOGIN_RESPONSE = JceCommands.LOGIN_RESPONSE;
	private static int COMMAND_START_ENCRYPTION = JceCommands.START_ENCRYPTION;
	private static boolean USE_EC_DH = false;

	static {
		// A custom array replaces only as many commands as it has entries, in the order request,
		// challenge, response, start-encryption. For example, a two-element array changes request
		// and challenge but leaves response and start-encryption at their JceCommands defaults.
		final int[] customLoginCommands = SeriesSpecific.getCustomLoginCommands();
		if (customLoginCommands != null) {
			if (customLoginCommands.length >= 1) {
				COMMAND_LOGIN_REQUEST = customLoginCommands[0];
			}
			if (customLoginCommands.length >= 2) {
				COMMAND_LOGIN_CHALLENGE = customLoginCommands[1];
			}
			if (customLoginCommands.length >= 3) {
				COMMAND_LOGIN_RESPONSE = customLoginCommands[2];
			}
			if (customLoginCommands.length >= 4) {
				COMMAND_START_ENCRYPTION = customLoginCommands[3];
			}
		}
		// A null Boolean leaves the default false, which selects classic DH; true switches
		// sendResponse to ECDH and forces the FIPS KDF.
		final Boolean useEcDh =  SeriesSpecific.useEcDh();
		if (useEcDh != null) {
			USE_EC_DH = useEcDh;
		}
	}

	/**
	 * loginDelay spins 100 ms before each challenge and response request. chapGap sleeps 5 seconds
	 * between receiving the challenge and sending the response.
	 */
	private static final boolean delay = PrimusJceConfiguration.getBooleanProperty("loginDelay", false);
	private static final boolean chapGap = PrimusJceConfiguration.getBooleanProperty("chapGap", false);

	/**
	 * When true, every login request goes through the synchronous broker, and after a successful
	 * login the regular broker for the transport is obtained.
	 */
	public static final boolean loginIsSynchronous = PrimusJceConfiguration.getBooleanProperty("ChapLogin.loginIsSynchronous", false);

	/**
	 * Only used in direct mode. It lets getResponseForRequest retry while ignoring responses whose
	 * transaction id is lower than the request's.
	 */
	private static final boolean ignoreStaleResponsesOnLogin = PrimusJceConfiguration
			.getBooleanProperty("ChapLogin.ignoreStaleResponsesOnLogin", true);

	/**
	 * When true, setupLineEncryption installs read and write callbacks to locate the
	 * START_ENCRYPTION request and its response. Both it and the final wait use the grace time
	 * below, in seconds.
	 */
	private static final boolean callbackBasedLineEncryptionStart =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.callbackBasedLineEncryptionStart", true);
	private static final int lineEncryptionStartGracetimeSeconds =
			PrimusJceConfiguration.getIntegerProperty("ChapLogin.lineEncryptionStartGracetimeSeconds", 30);

	/**
	 * With the default false, duplicate or unknown payload parts in HSM responses are silently
	 * skipped, and only the first occurrence of each expected part is used.
	 */
	private static final boolean beHardOnExcessPayloadData =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.beHardOnExcessPayloadData", false);

	/**
	 * Lets login finish without line encryption when no module is found, except on series where
	 * SeriesSpecific.getIsS() is true.
	 */
	private static final boolean allowMissingLineEncryptionModule =
			PrimusJceConfiguration.getBooleanProperty("allowMissingLineEncryptionModule", false);

	/**
	 * Applies only when the server sends two IV parts. The first then becomes the up IV and the
	 * second the down IV.
	 */
	private static final boolean ivOrderReversed =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.ivOrderReversed", true);

	// internal
	public static final boolean COMPASS_HARDENING_PRECONFIGURED = true;

	/**
	 * When set, this string is parsed with Boolean.parseBoolean, so any value other than a
	 * case-insensitive "true" disables hashing of the DH secret in non-KDF mode.
	 */
	private static final String digestAdditionalMaterialOverride =
			PrimusJceConfiguration.getStringProperty("ChapLogin.digestAdditionalMaterialOverride", null);
	private static final boolean digestAdditionalMaterialInKdfModeToo =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.digestAdditionalMaterialInKdfModeToo", false);

	/**
	 * Every salt, local or received, must be at least 16 bytes. Local salts are generated at 32
	 * bytes, which is 256 bits requested from LocalSalt.
	 */
	private static final int minimalSaltLength = 16;
	private static final int localSaltLength = 32;

	private static final boolean fipsKdfFeature = Feature.SP800_108_CTR_KDF.isEnabled();
	/**
	 * This is only the starting value. sendResponse may replace it per login from the negotiated
	 * protocol version, or force it to true for ECDH.
	 */
	private static final boolean fipsKdf =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.fipsKdf", fipsKdfFeature);
	private static final boolean useNegotiatedFipsKdf =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.useNegotiatedFipsKdf", true);
	private static final boolean asciiizeKdfLabel =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.asciiizeKdfLabel", false);
	private static final boolean xorKdf =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.xorKdf", false);
	/**
	 * The default follows xorKdf, so enabling xorKdf also halves the KDF salts unless this
	 * property is set explicitly.
	 */
	private static final boolean halfKdfSalts =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.halfKdfSalts", xorKdf);
	private static final boolean userNameConsideredSensitive =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.userNameConsideredSensitive", false);

	/**
	 * The client id can be sent with the challenge request, after line encryption starts, or both.
	 * It can be replaced by a dummy, or hashed to a short hex form (4 digest bytes by default).
	 */
	private static final boolean initiallySendClientId =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.initiallySendClientId", true);
	private static final boolean laterSendClientId =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.laterSendClientId", false);
	private static final boolean sendDummyClientId =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.sendDummyClientId", false);
	private static final boolean HASHEDCLIENTID_DEFAULT = true;
	private static final boolean sendHashedClientId =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.sendHashedClientId", HASHEDCLIENTID_DEFAULT);
	private static final int HASHED_CLIENT_ID_LENGTH_DEFAULT = 4;
	private static final int hashedClientIdLength =
			PrimusJceConfiguration.getIntegerProperty("ChapLogin.hashedClientIdLength", HASHED_CLIENT_ID_LENGTH_DEFAULT);

	/**
	 * These switches govern optionallyUnblindPassword: generic unblinding, custom key files, the
	 * default key-file lookup, comma-separated lists of key files, and PKCS#11 unblinding.
	 */
	private static final boolean supportPasswordUnblinding =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportPasswordUnblinding", true);
	private static final boolean supportCustomPasswordUnblinding =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportCustomPasswordUnblinding", true);
	private static final boolean haveDefaultBlindingKeyFile =
			PrimusJceConfiguration.getBooleanProperty("haveDefaultCustomBlindingKeyFile", true);
	private static final boolean supportManyBlindingFiles =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportManyBlindingFiles", true);
	private static final boolean supportP11PasswordUnblindingDefault = false;
	/**
	 * Records only whether the property is set at all. When it is set, the 96-character P11
	 * unblinding default follows its value.
	 */
	private static final boolean supportP11PasswordUnblindingIsInitiallyDefined =
			PrimusJceConfiguration.getStringProperty("ChapLogin.supportP11PasswordUnblinding", null) != null;
	private static final boolean supportP11Password96UnblindingDefaultDefault = true;
	private static final boolean supportP11Password96UnblindingDefault;
	static {
		// Static initializers run in textual order, so this block must stay below the fields it
		// reads.
		supportP11Password96UnblindingDefault = supportP11PasswordUnblindingIsInitiallyDefined ?
				supportP11PasswordUnblinding()
			:
				supportP11Password96UnblindingDefaultDefault;
	}
	/**
	 * "file:" and "consoleinput:" prefixes are honoured only when these flags are on. The cooking
	 * flags decide how a password file is reduced to a single line.
	 */
	private static final boolean supportReadPasswordFromFile =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportReadPasswordFromFile", true);
	private static final boolean readRawFileContentsAsPassword =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.readRawFileContentsAsPassword", false);
	private static final boolean handleCommentsInPasswordFile =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.handleCommentsInPasswordFile", false);
	private static final boolean handleQuotesInPasswordFile =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.handleQuotesInPasswordFile", false);
	private static final boolean supportReadPasswordFromConsole =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportReadPasswordFromConsole", true);
	public static final boolean suspendCredentialsOnUserInterfaceDisabled =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.suspendCredentialsOnUserInterfaceDisabled", false);
	public static final String DEFAULT_OPTIONAL_BLINDING_KEY_FILE = "primus.blindingkeyfile";

	/**
	 * Enables splitting "proxy:sub" style user and password pairs into proxy credentials and the
	 * real login credentials.
	 */
	private static final boolean supportCredentialsProxyTransformation =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportCredentialsProxyTransformation", true);
	/**
	 * When true, the static block below compares every pair of the four magic arrays, six
	 * comparisons in all. Any match makes class initialization fail, so no login can run.
	 */
	private static final boolean checkMagicsDiffer =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.checkMagicsDiffer", false);
	/**
	 * When true, a user name that parses as a UUID is also sent as a USER_SERIAL part.
	 */
	private static final boolean supportPartitionUUID =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportPartitionUUID", true);
	/**
	 * When false, received salts are still checked in sendResponse, but only after the server
	 * signature has been verified.
	 */
	private static final boolean checkSaltLengthsEarly =
			PrimusJceConfiguration.getBooleanProperty("ChapLogin.checkSaltLengthsEarly", true);

	static {
		if (checkMagicsDiffer) {
			if (Arrays.equals(SHARED_MAGIC_LOGIN_REQUEST, SHARED_MAGIC_LOGIN_CHALLENGE)) {
				throw new IllegalStateException("SHARED_MAGIC_LOGIN_REQUEST and SHARED_MAGIC_LOGIN_CHALLENGE are the same");
			}
			if (Arrays.equals(SHARED_MAGIC_LOGIN_REQUEST, SHARED_MAGIC_AUTHENTICATION)) {
				throw new IllegalStateException("SHARED_MAGIC_LOGIN_REQUEST and SHARED_MAGIC_AUTHENTICATION are the same");
			}
			if (Arrays.equals(SHARED_MAGIC_LOGIN_REQUEST, SHARED_MAGIC_SESSION_KEY)) {
				throw new IllegalStateException("SHARED_MAGIC_LOGIN_REQUEST and SHARED_MAGIC_SESSION_KEY are the same");
			}
			if (Arrays.equals(SHARED_MAGIC_LOGIN_CHALLENGE, SHARED_MAGIC_AUTHENTICATION)) {
				throw new IllegalStateException("SHARED_MAGIC_LOGIN_CHALLENGE and SHARED_MAGIC_AUTHENTICATION are the same");
			}
			if (Arrays.equals(SHARED_MAGIC_LOGIN_CHALLENGE, SHARED_MAGIC_SESSION_KEY)) {
				throw new IllegalStateException("SHARED_MAGIC_LOGIN_CHALLENGE and SHARED_MAGIC_SESSION_KEY are the same");
			}
			if (Arrays.equals(SHARED_MAGIC_AUTHENTICATION, SHARED_MAGIC_SESSION_KEY)) {
				throw new IllegalStateException("SHARED_MAGIC_AUTHENTICATION and SHARED_MAGIC_SESSION_KEY are the same");
			}
		}
	}

	/**
	 * A TransportImpl with a translated protocol version set takes the legacy series setting;
	 * every other transport takes the current one.
	 */
	private static final boolean seriesDigestAdditionalMaterial(final Transport transport) {
		if (transport instanceof TransportImpl) {
			final TransportImpl tin = (TransportImpl)transport;
			if (tin.translateProtocolVersion.get() != null) {
				return SeriesSpecific.getLegacyDoHashDhMaterial();
			}
		}
		return SeriesSpecific.getDoHashDhMaterial();
	}
	/**
	 * The configured override, when present, takes precedence over the series setting.
	 */
	private static final boolean digestAdditionalMaterial(final Transport transport) {
		if (digestAdditionalMaterialOverride != null) {
			return Boolean.parseBoolean(digestAdditionalMaterialOverride);
		}
		else {
			return seriesDigestAdditionalMaterial(transport);
		}
	}


	/**
	 * This is read on each call rather than cached, so the property can change between unblinding
	 * attempts.
	 */
	private static boolean supportP11PasswordUnblinding() {
		return PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportP11PasswordUnblinding", 
				supportP11PasswordUnblindingDefault);
	}
	private static boolean supportP11Password96Unblinding() {
		return PrimusJceConfiguration.getBooleanProperty("ChapLogin.supportP11Password96Unblinding", 
				supportP11Password96UnblindingDefault);
	}

	/**
	 * Passes a null channel, so requests go through the transport's brokers and the login locks on
	 * the transport object.
	 */
	public static void login(Transport transport, final boolean direct, final Credentials credentials)
	throws PrimusLoginException {
		login((ByteChannel)null, transport, direct, credentials);
	}

	/**
	 * The array returned by getPassword is cleared in the finally block whether login succeeds or
	 * fails. An SpiException with USER_INTERFACE_DISABLED is handed to the handler first and then
	 * rethrown unchanged.
	 */
	private static void login(ByteChannel bc, Transport transport, final boolean direct, final Credentials credentials)
	throws PrimusLoginException {

		if (suspendCredentialsOnUserInterfaceDisabled) {
			UserInterfaceDisabledHandler.check(transport, credentials);
		}

		String user = credentials.getUser();
		char[] password = credentials.getPassword();

		try {
			login(bc, transport, direct, user, password, (byte[])null);
		}
		catch (SpiException e) {
			if (suspendCredentialsOnUserInterfaceDisabled && e.getStatus() == StatusIds.USER_INTERFACE_DISABLED) {
				UserInterfaceDisabledHandler.handle(e, transport, credentials);
			}
			throw e;
		}
		finally {
			Credentials.clear(password);
		}
	}

	/**
	 * Uses an explicit channel and non-direct mode. The direct flag is still forced on later
	 * because bc is non-null.
	 */
	public static void login(ByteChannel bc, Transport transport, final Credentials credentials)
	throws PrimusLoginException {
		login(bc, transport, false, credentials);
	}

	/**
	 * Skips every password transformation and goes straight to the LOGIN_CHALLENGE exchange with
	 * the given 32-byte secret.
	 */
	public static void loginWithUserSecret(Transport transport, final String user, final byte[] userSecret)
	throws PrimusLoginException {
		login((ByteChannel)null, transport, false, user, (char[])null, userSecret);
	}

	/**
	 * Exactly one of password and secret must be non-null. One transaction number is drawn here
	 * and reused for every request of this login. The inputs are cloned so that the finally block
	 * can wipe its own copies without touching the caller's arrays.
	 */
	private static void login(ByteChannel bc, Transport transport, final boolean direct, final String user,
			final char[] password, final byte[] secret)
	throws PrimusLoginException {

		stats.event("chapLogin");

		assert (password == null) || (secret == null);
		assert (password != null) || (secret != null);

		int session = HsmTransactionNumber.INSTANCE.next();

		byte[] secret0 = Credentials.clone(secret);
		char[] password0 = Credentials.clone(password);
		State state = new State(bc, transport, direct, session, user, secret0);

		try {
			// With no channel, concurrent logins on the same transport serialize on it. With an
			// explicit channel a fresh lock is used, so nothing is shared.
			Object sync = ((bc == null) ? transport : new Object());
			synchronized (sync) {
				if (secret0 == null) /* legacy */ {
					state = doChallengeResponsePassword(state, password0);
				}
				else /* usersecret */ {
					state = doChallengeResponseUserSecret(state);
				}
			}
		}
		finally {
			// The final State shares its arrays with all earlier snapshots, so destroying it wipes
			// salts, key and IVs from every one of them.
			state.destroy();
			Credentials.clear(password0);
			Credentials.clear(secret0);
		}

		if (loginIsSynchronous) {
			RequestBroker.getBroker(transport);
		}
	}

	/**
	 * Turns a password into either a user secret or a hashed setup password. The hint arrays
	 * collect diagnostic exceptions that are attached to an SpiException on failure.
	 */
	private static State doChallengeResponsePassword(State state, final char[] password) throws PrimusLoginException {
		assert password != null;

		char[] password0 = Credentials.clone(password);
		char[] password2 = password0;

		byte[] sharedSecret = null;

		try {
			final PrimusProviderException[] hint = new PrimusProviderException[]{null};
			password2 = passwordTransformations(password2, hint, state.user);

			// The user transformation runs first because the password transformation replaces the
			// password with its part after the first colon. That part may no longer contain a
			// colon, which would then leave the user unchanged.
			if (supportCredentialsProxyTransformation) {
				String user = userProxyTransformation(state.user, password2);
				password2 = passwordProxyTransformation(password2, state.user);
				// Reference comparison is intended: userProxyTransformation returns the same
				// String instance when it did not split the name.
				if (user != state.user) {
					state = new State(state, user);
					state.transport.pushProxyCredentials(ProxyConfiguration.getCurrentProxyCredentials());
				}
			}

			IllegalArgumentException[] hint0 = new IllegalArgumentException[]{null};
			// A 64-hex-character result decodes to a 32-byte user secret. Anything else yields
			// null and fills hint0 with a reason why it was treated as a setup password.
			sharedSecret = decodeUserSecret(password2, hint0);

			try {
				state = new State(state, sharedSecret);
				if (sharedSecret == null /* legacy */) {
					state = doChallengeResponseSetupPassword(state, password2);
				}
				else /* usersecret */ {
					state = doChallengeResponseUserSecret(state);
				}
			}
			catch (SpiException e) {
				// An unblinding hint takes precedence. The decoding hint is attached only when the
				// HSM reported LOGIN_FAILED.
				if (hint[0] != null) {
					AddSuppressed.addCausingOrSuppressed(e, hint[0]);
				}
				else if (hint0[0] != null && e.getStatus() == StatusIds.LOGIN_FAILED) {
					AddSuppressed.addCausingOrSuppressed(e, hint0[0]);
				}
				throw e;
			}
		}
		finally {
			Credentials.clear(sharedSecret);
			Credentials.clear(password0);
			Credentials.clear(password2);
		}

		return state;
	}

	/**
	 * Runs the full transformation chain without a hint or user before decoding, so
	 * isUserSecretFormat also recognizes secrets behind "file:" prefixes or blinding.
	 */
	private static byte[] decodeUserSecret(char[] password) {
		password = passwordTransformations(password, null, null);
		return decodeUserSecret(password, null);
	}

	/**
	 * For example, a 64-character string of hex digits returns 32 bytes. Lengths of 63 or 65, or a
	 * null password, return null, possibly with a hint.
	 */
	private static byte[] decodeUserSecret(final char[] password, final IllegalArgumentException[] hintholder) {
		// user secret is a 64-char string in hex
		if (password != null && password.length == 64) {
			try {
				return HexBytesEncoding.decodeCompactChars(password);
			}
			catch (RuntimeException e) {
				return decodeUserSecretExceptionHint(password, hintholder, e);
			}
		}
		if (hintholder != null && hintholder.length > 0) {
			decodeNullPasswordHint(password, hintholder);
		}
		return null;
	}

	/**
	 * Walks the cause chain looking for any exception whose text contains the password. If one is
	 * found, the hint carries neither the message nor the cause, so the secret text is not copied
	 * into it.
	 */
	private static byte[] decodeUserSecretExceptionHint(final char[] password, final IllegalArgumentException[] hintholder, RuntimeException e) {
		if (hintholder != null && hintholder.length > 0) {
			Throwable t;
			for (t = e; t != null; t = t.getCause()) {
				if (Util.contains(String.valueOf(t).toCharArray(), password)) {
					break;
				}
			}
			final String message = "[hint] assumed user secret hex encoding is problematic";
			if (t == null) {
				hintholder[0] = new IllegalArgumentException(message + ": " + e, e);
			}
			else {
				hintholder[0] = new IllegalArgumentException(message);
			}
		}
		return null;
	}

	/**
	 * Sets at most one hint, taking the first rule that matches. For example, 28 characters gives
	 * 29 % 6 = 5, so the length hint is set. With 29 characters, 30 % 6 = 0, so the hint depends
	 * on whether the sixth character is '-'.
	 */
	private static void decodeNullPasswordHint(final char[] password, final IllegalArgumentException[] hintholder) {
		if (password == null) {
			hintholder[0] = new IllegalArgumentException("[hint] assumed setup password is null");
		}
		else if (password.length == 0) {
			hintholder[0] = new IllegalArgumentException("[hint] assumed setup password is empty");
		}
		else if (Arrays.equals(password, new char[]{'n', 'u', 'l', 'l'})) {
			hintholder[0] = new IllegalArgumentException("[hint] assumed setup password is 'null'");
		}
		else if (((password.length + 1) % 6) != 0) {
			hintholder[0] = new IllegalArgumentException("[hint] assumed setup password is not of length 6n-1 (e.g. 29 characters), "
					+ "and not at user secret length 64 characters");
		}
		else if ((password.length <= 5) || (password[5] != '-')) {
			hintholder[0] = new IllegalArgumentException("[hint] assumed setup password does not seem to be grouped by '-'");
		}
	}

	/**
	 * @param password
	 *
	 * Checks if the argument is a user secret (if true, a real user secret,
	 * or a string that looks exactly like a user secret, is provided).
	 */
	public static boolean isUserSecretFormat(final char[] password) {
		// Because decodeUserSecret runs the transformations first, calling this may read files,
		// prompt on the console or unblind.
		return decodeUserSecret(password) != null;
	}

	/**
	 * The setup password is hashed into the shared secret, and the LOGIN_REQUEST command and magic
	 * are used, unlike the user-secret path.
	 */
	private static State doChallengeResponseSetupPassword(State state, final char[] password) {
		final byte[] sharedSecret = passwordHash(password);
		state = new State(state, sharedSecret);
		state = doChallengeResponse(state, COMMAND_LOGIN_REQUEST, SHARED_MAGIC_LOGIN_REQUEST);
		return state;
	}

	/**
	 * All three overloads delegate to PasswordHash; they differ only in the input type.
	 */
	public static byte[] passwordHash(byte[] password) {
		return PasswordHash.getPasswordHash(password);
	}
	public static byte[] passwordHash(final char[] password) {
		return PasswordHash.getPasswordHash(password);
	}
	public static byte[] passwordHash(String password) {
		return PasswordHash.getPasswordHash(password);
	}

	private static State doChallengeResponseUserSecret(State state) {
		return doChallengeResponse(state, COMMAND_LOGIN_CHALLENGE, SHARED_MAGIC_LOGIN_CHALLENGE);
	}

	/**
	 * The challenge is fetched only once per State. Any SpiException raised while fetching it may
	 * close the transport before being rethrown. After the response and key setup, the channel is
	 * advanced through two connection states around the start of line encryption.
	 */
	private static State doChallengeResponse(State state, final int challengeCommand, final byte[] signMagic) {
		try {
			assert state != null;

			if (!state.gotChallenge) {
				try {
					state = getChallenge(state, challengeCommand);
				}
				catch (SpiException e) {
					// These statuses show that the HSM rejected the login command format. They are
					// rethrown with a firmware-compatibility message and the same status.
					int status = e.getStatus();
					if ((status == StatusIds.UNKNOWN_DATATYPE) ||
						(status == StatusIds.EXCESS_FIELDS) ||
						(status == Pkcs11StatusIds.GENERAL_ERROR))
					{
						throw new SpiException("incompatible HSM firmware version ~> use JCE provider version 1.5.3", e, status);
					}
					throw e;
				}
			}
			if (!state.gotChallenge) {
				throw new PrimusProviderException("still got no challenge");
			}
		}
		catch (SpiException e) {
			final int status = e.getStatus();
			// When parallel cluster transports are in use, USER_ALREADY_LOGGED_IN leaves the
			// transport open. Otherwise that status, like LOGIN_PENDING, clears the cookie and
			// closes the transport before rethrowing.
			final Boolean p = SharedTransport.haveParallelClusterTransports.get();
			if ((status == StatusIds.USER_ALREADY_LOGGED_IN) && (p != null && p)) {
				// keep the transport open when parallel cluster transports are in use
			}
			else if ((status == StatusIds.LOGIN_PENDING) || (status == StatusIds.USER_ALREADY_LOGGED_IN)) {
				Transport transport = state.transport;
				if (transport != null) {
					transport.clearCookie();
					transport.close();
				}
			}
			throw e;
		}

		// getChallenge always sets the client salt, so this guards against a State that was marked
		// as challenged without one.
		if (state.clientLoginSalt == null) {
			throw new PrimusProviderException("HSM doesn't support local salt");
		}

		if (chapGap) {
			Sleeper.sleepSeconds(5);
		}

		state = sendResponse(state, signMagic);

		// Uses the explicit channel if there is one, else the transport's channel, else null. Only
		// a ConnectionStated channel is advanced.
		final ByteChannel b =
				(state.bc != null) ?
						state.bc
					:
						(state.transport == null) ?
								null
							:
								state.transport.getByteChannel();

		// The first advance happens after authentication succeeds. The second, below, happens
		// after setupLineEncryption returns.
		if ((b != null) && b instanceof ConnectionStated) {
			((ConnectionStated)b).nextConnectionState();
		}

		setupLineEncryption(state);

		if ((b != null) && b instanceof ConnectionStated) {
			((ConnectionStated)b).nextConnectionState();
		}

		// Sending the client id after encryption is best effort: a RuntimeException is logged as a
		// warning and login still succeeds.
		if (laterSendClientId) {
			final String clientId = NetClientId.getClientId();
			DiagnosticContext.put(NetClientId.class, clientId);
			if (clientId != null) {
				String c = clientId;
				if (sendDummyClientId) {
					c = "unrevealed";
				}
				else if (sendHashedClientId) {
					c = hashedClientId(c, hashedClientIdLength);
				}
				try {
					sendClientId(state, c);
				}
				catch (RuntimeException e) {
					Loggers.WARN_LOG.log(e);
				}
			}
		}

		return state;
	}

	/**
	 * In direct mode with stale-response filtering, the first attempt is a plain request. Each
	 * retry asks the broker to skip responses with lower transaction ids. A ResponseException only
	 * causes another attempt, and the loop ends at the first non-null response.
	 */
	private static Response getResponseForRequest(final Request request, ByteChannel bc, Transport transport, final boolean direct) {
		final RequestBroker broker = getBrokerFor(transport, direct);

		Response r;
		if (direct && ignoreStaleResponsesOnLogin) {
			for (int n = 0;; ++n) {
				try {
					if (bc == null) {
						r = (n == 0) ?
								broker.getResponseForRequest(request)
							:
								broker.getResponseForRequest(request, true /* ignoreResponsesTidLessThanRequestTid */);
					}
					else {
						r = (n == 0) ?
								broker.getResponseForRequest(bc, request)
							:
								broker.getResponseForRequest(bc, request, true /* ignoreResponsesTidLessThanRequestTid */);
					}
					assert r != null;
				}
				catch (ResponseException e) {
					r = null;
				}
				if (r != null) {
					break;
				}
			}
		}
		else {
			if (bc == null) {
				r = broker.getResponseForRequest(request);
			}
			else {
				r = broker.getResponseForRequest(bc, request);
			}
		}

		assert r != null;
		return r;
	}

	/**
	 * Direct mode uses the synchronous broker; otherwise the transport's regular broker is used.
	 */
	private static RequestBroker getBrokerFor(Transport transport, final boolean direct) {
		RequestBroker broker;
		if (direct) {
			broker = RequestBroker.getSyncBroker(transport);
		}
		else {
			broker = RequestBroker.getBroker(transport);
		}
		return broker;
	}

	/**
	 * LocalSalt takes a size in bits, so 8 * 32 = 256 bits yields the 32 bytes the assertions
	 * expect.
	 */
	public static byte[] generateLocalSalt() {
		byte[] localSalt = com.solrefen.primus.jce.rand.LocalSalt.generateSalt(8 * localSaltLength);
		assert localSalt != null;
		assert localSalt.length == localSaltLength;
		return localSalt;
	}

	/**
	 * Sends the user name, a fresh 32-byte client salt and optionally the client id. It requires
	 * exactly one usable LOGINDATA_BYTES part in the reply, which is the server salt. It returns a
	 * State marked as challenged and holding both salts.
	 */
	private static State getChallenge(State state, /*@non_null*/ final int loginCommand) throws PrimusLoginException {

		int session = state.session;

		if (delay) {
			Sleeper.spinMillis(100);
		}

		byte[] clientLoginSalt = generateLocalSalt();
		assert clientLoginSalt != null;

		checkSaltLength(clientLoginSalt, "clientLoginSalt");

		String clientId = NetClientId.getClientId();
		DiagnosticContext.put(NetClientId.class, clientId);

		Payload payload = new Payload();
		String user = state.user;

		boolean doPartitionUUID = false;
		// Only a string that UUID.fromString accepts counts as a partition UUID. Its same UTF-8
		// bytes are then sent as both label and USER_SERIAL.
		if (supportPartitionUUID) {
			try {
				UUID.fromString(user);
				doPartitionUUID = true;
			}
			catch (RuntimeException e) {
				// not a partition UUID
			}
		}

		byte[] user0 = StringEncoding.encode(user);
		payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, user0));
		if (doPartitionUUID) {
			payload.add(new PayloadPart(PayloadTypes.USER_SERIAL, user0));
		}
		payload.add(new PayloadPart(PayloadTypes.RANDOM_DATA, clientLoginSalt));
		// With the defaults, the hashed form is sent, for example "name@" followed by 8 hex
		// characters.
		if ((clientId != null) && initiallySendClientId) {
			String c = clientId;
			if (sendDummyClientId) {
				c = "unrevealed";
			}
			else if (sendHashedClientId) {
				c = hashedClientId(c, hashedClientIdLength);
			}
			Loggers.COMM_LOG.log(Levels.info, "ClientId", c);
			payload.add(new PayloadPart(PayloadTypes.USER_ID, StringEncoding.encode(c)));
		}

		final Request req = new Request(session, loginCommand, payload);

		// The synchronous broker is used if any of these holds: the caller asked for it, an
		// explicit channel is given, or logins are configured as synchronous.
		final boolean direct = (state.direct || state.bc != null || loginIsSynchronous);

		Response r = getResponseForRequest(req, state.bc, state.transport, direct);
		assert r != null;

		// The user name is added to the error annotation unless it is configured as sensitive.
		SpiHelper.checkStatus(r,
				userNameConsideredSensitive ? null : new AnnotationsFormatter("for user", state.user));

		byte[] serverLoginSalt = null;
		byte[] userId = null;

		// Only the first salt and the first user id are kept. Extra or unknown parts throw only
		// when beHardOnExcessPayloadData is set.
		for (final PayloadPart pp : r.getPayload().getParts()) {
			final int type = pp.getType();
			final byte[] data = pp.getData();
			if (type == PayloadTypes.LOGINDATA_BYTES) {
				final byte[] salt = data;
				if (serverLoginSalt == null) {
					serverLoginSalt = salt;
				}
				else if (beHardOnExcessPayloadData) {
					throw new ResponseException("too many salts");
				}
			}
			else if (type == PayloadTypes.USER_ID) {
				final byte[] ui = data;
				if (userId == null) {
					userId = ui;
				}
				else if (beHardOnExcessPayloadData) {
					throw new ResponseException("too many user ids");
				}
			}
			else if (beHardOnExcessPayloadData) {
				throw new ResponseException("ChapLogin: " + JceCommands.getName(loginCommand) +
						": excess payload data: " + pp);
			}
		}

		if (serverLoginSalt == null) {
			throw new ResponseException("server login salt missing");
		}

		if (checkSaltLengthsEarly) {
			checkSaltLength(serverLoginSalt, "serverLoginSalt");
		}

		// The key fields of the new State are null; sendResponse fills them in a later snapshot.
		return new State(state, true, clientLoginSalt, serverLoginSalt);
	}

	/**
	 * Proves knowledge of the shared secret and checks the server's proof. It then combines the
	 * signed prekey with a DH or ECDH secret to produce the session key, and returns a State
	 * carrying the key and IVs. Every intermediate array is wiped in the finally block.
	 */
	private static State sendResponse(State state, final byte[] signMagic) throws PrimusLoginException {

		int session = state.session;

		if (delay) {
			Sleeper.spinMillis(100);
		}

		checkSaltLength(state.serverLoginSalt, "serverLoginSalt");

		assert state.clientLoginSalt != null;
		assert state.clientLoginSalt.length >= 16;

		byte[] clientAuthenticationSalt = null;
		byte[] clientSessionKeySalt = null;
		DhMaterial dhMaterial = null;
		EcDhMaterial ecdhMaterial = null;
		byte[] clientMaterial = null;
		byte[] prekey = null;
		byte[] additionalSharedSecret = null;
		byte[] prekey2 = null;

		try {
			Loggers.ENCR_LOG.log("chap login: client login signature");

			// The client signature covers the phase magic plus both login salts, in the order
			// server salt then client salt.
			byte[] clientSignature = sign(state.sharedSecret, signMagic, state.serverLoginSalt, state.clientLoginSalt);

			assert clientSignature != null;

			clientAuthenticationSalt = generateLocalSalt();
			assert clientAuthenticationSalt != null;

			checkSaltLength(clientAuthenticationSalt, "clientAuthenticationSalt");

			clientSessionKeySalt = generateLocalSalt();
			assert clientSessionKeySalt != null;

			checkSaltLength(clientSessionKeySalt, "clientSessionKeySalt");

			// This local copy shadows the static field, so a negotiated or ECDH override affects
			// only this login.
			boolean fipsKdf = ChapLogin.fipsKdf;
			if (useNegotiatedFipsKdf && !USE_EC_DH && (state.transport instanceof TransportImpl)) {
				TransportImpl t = (TransportImpl)state.transport;
				Integer pv = t.negotiatedProtocolVersion.get();
				if (pv != null) {
					// The negotiated protocol version wins when known. Its SP800-108 feature bit
					// decides the KDF, and a change from the configured value is logged.
					boolean fk = (pv & Feature.SP800_108_CTR_KDF.flag()) != 0;
					if (fk != fipsKdf) {
						Loggers.ENCR_LOG.log("chap login: adjusting fipsKdf", "from", fipsKdf, "to", fk);
					}
					fipsKdf = fk;
				}
			}

			if (USE_EC_DH) {
				final String stdName = "secp384r1";
				ecdhMaterial = new EcDhMaterial(stdName);
				clientMaterial = ecdhMaterial.getMaterial();
				assert clientMaterial != null;
				fipsKdf = true;
			}
			else {
				// The KDF choice also selects the DH group. The 2048/256 parameters are paired
				// with the FIPS KDF and the 2048/224 parameters with the XOR path.
				final DHParameterSpec parameters =
						(fipsKdf) ?
								Dh.DH_RFC_5114_2048_256_parameters
							:
								Dh.DH_RFC_5114_2048_224_parameters;
				dhMaterial = new DhMaterial(parameters);
				clientMaterial = dhMaterial.getMaterial();
				assert clientMaterial != null;
			}

			// Part order matters to the HSM: the signature, the authentication salt, the
			// session-key salt, then the public key material.
			Payload payload = new Payload();
			payload.add(new PayloadPart(PayloadTypes.LOGINDATA_BYTES, clientSignature));
			payload.add(new PayloadPart(PayloadTypes.RANDOM_DATA, clientAuthenticationSalt));
			payload.add(new PayloadPart(PayloadTypes.RANDOM_DATA, clientSessionKeySalt));
			payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, clientMaterial));

			final Request req = new Request(session, COMMAND_LOGIN_RESPONSE, payload);

			final boolean direct = state.direct || state.bc != null || loginIsSynchronous;

			Response r = getResponseForRequest(req, state.bc, state.transport, direct);
			assert r != null;

			SpiHelper.checkStatus(r,
					userNameConsideredSensitive ? null : new AnnotationsFormatter("for user", state.user));

			byte[] serverAuthenticationSignature = null;
			byte[] serverAuthenticationSalt = null;
			byte[] serverSessionKeySalt = null;
			byte[] ivDown = null;
			byte[] ivUp = null;
			byte[] material = null;

			// Repeated RANDOM_DATA parts are assigned by position: the first is the authentication
			// salt and the second the session-key salt. IV parts work the same way, first down and
			// then up.
			for (final PayloadPart part : r.getPayload().getParts()) {
				final int type = part.getType();
				final byte[] data = part.getData();
				if (type == PayloadTypes.LOGINDATA_BYTES) {
					final byte[] signature = data;
					if (serverAuthenticationSignature == null) {
						serverAuthenticationSignature = signature;
					}
					else if (beHardOnExcessPayloadData) {
						throw new PrimusProviderException("too many signatures supplied");
					}
				}
				else if (type == PayloadTypes.RANDOM_DATA) {
					final byte[] salt = data;
					if (serverAuthenticationSalt == null) {
						serverAuthenticationSalt = salt;
					}
					else if (serverSessionKeySalt == null) {
						serverSessionKeySalt = salt;
					}
					else if (beHardOnExcessPayloadData) {
						throw new PrimusProviderException("too many salts supplied");
					}
				}
				else if (type == PayloadTypes.IV_DATA_BYTES) {
					final byte[] iv = data;
					if (ivDown == null) {
						ivDown = iv;
					}
					else if (ivUp == null) {
						ivUp = iv;
					}
					else if (beHardOnExcessPayloadData) {
						throw new PrimusProviderException("too many ivs supplied");
					}
				}
				else if (type == PayloadTypes.PUBLIC_DATA) {
					final byte[] mat = data;
					if (material == null) {
						material = mat;
					}
					else if (beHardOnExcessPayloadData) {
						throw new ResponseException("multiple materials");
					}
				}
				else if (beHardOnExcessPayloadData) {
					throw new ResponseException("ChapLogin: " + JceCommands.getName(COMMAND_LOGIN_RESPONSE) +
							": excess payload data: " + part);
				}
			}

			// A single IV is used for both directions. Two IVs are swapped when ivOrderReversed is
			// set, which is the default.
			if (ivUp == null) {
				ivUp = ivDown;
			}
			else if (ivOrderReversed) {
				byte[] tmp = ivUp;
				ivUp = ivDown;
				ivDown = tmp;
			}

			if ((serverAuthenticationSalt == null) || (serverAuthenticationSignature == null)) {
				throw new PrimusProviderException("server authentication required but none supplied");
			}
			if (serverSessionKeySalt == null) {
				throw new PrimusProviderException("no server session key salt supplied");
			}

			if (checkSaltLengthsEarly) {
				checkSaltLength(serverAuthenticationSalt, "serverAuthenticationSalt");
				checkSaltLength(serverSessionKeySalt, "serverSessionKeySalt");
			}

			Loggers.ENCR_LOG.log("chap login: server authentication signature");

			// The server must sign its own salt and the client's authentication salt with the
			// shared secret under the authentication magic. Credentials.diffs returning nonzero
			// means the signatures differ.
			final byte[] AUTHENTICATION = sign(state.sharedSecret, SHARED_MAGIC_AUTHENTICATION, serverAuthenticationSalt, clientAuthenticationSalt);
			if (Credentials.diffs(serverAuthenticationSignature, AUTHENTICATION) != 0) {
				throw new SignatureCheckFailedException("server authentication failed: wrong signature");
			}

			checkSaltLength(serverSessionKeySalt, "serverSessionKeySalt");

			Loggers.ENCR_LOG.log("chap login: key establishment signature");

			// The prekey binds the session key to the shared secret and to both session-key salts.
			prekey = sign(state.sharedSecret, SHARED_MAGIC_SESSION_KEY, serverSessionKeySalt, clientSessionKeySalt);
			if (prekey == null) {
				throw new LineEncryptionException("line encryption required but no key established");
			}

			if (material == null) {
				throw new PrimusProviderException("HSM didn't provide additional DH material");
			}

			if (dhMaterial != null) {
				additionalSharedSecret = dhMaterial.getSecret(material);
			}
			else if (ecdhMaterial != null) {
				additionalSharedSecret = ecdhMaterial.getSecret(material);
			}

			if (additionalSharedSecret == null) {
				throw new PrimusProviderException("additional DH/ECDH material establishment failed");
			}

			// In KDF mode the DH secret is hashed only if digestAdditionalMaterialInKdfModeToo is
			// set; otherwise the override or series setting decides. The raw secret is wiped after
			// hashing.
			if (fipsKdf ?
					digestAdditionalMaterialInKdfModeToo
				:
					digestAdditionalMaterial(state.transport)) {
				final byte[] secret = additionalSharedSecret;
				additionalSharedSecret = passwordHash(secret);
				Credentials.clear(secret);
			}

			byte[] key;

			// The KDF salt is the shared secret, then one zero byte, then the session-key magic,
			// then the server salt and the client salt. The DH secret is the key input and the
			// output is 32 bytes. With halfKdfSalts, two 32-byte salts contribute 16 bytes each.
			if (fipsKdf) {
				byte[] shared = null;
				byte[] serverSalt = null;
				byte[] clientSalt = null;
				byte[] salt = null;

				try {
					if (asciiizeKdfLabel) {
						// The shared secret enters the salt as its hex text instead of raw bytes,
						// and the temporary char array is wiped afterwards.
						char[] encoded = HexBytesEncoding.encodeCompactChars(state.sharedSecret);
						try {
							shared = StringEncoding.encodeChars(encoded);
						}
						finally {
							Credentials.clear(encoded);
						}
					}
					else {
						shared = Credentials.clone(state.sharedSecret);
					}

					if (halfKdfSalts) {
						serverSalt  = (serverSessionKeySalt == null) ? serverSessionKeySalt : Arrays.copyOf(serverSessionKeySalt, serverSessionKeySalt.length / 2);
						clientSalt = (clientSessionKeySalt == null) ? clientSessionKeySalt : Arrays.copyOf(clientSessionKeySalt, clientSessionKeySalt.length / 2);
					}
					else {
						serverSalt = Credentials.clone(serverSessionKeySalt);
						clientSalt = Credentials.clone(clientSessionKeySalt);
					}

					salt = Concat.cat(shared, new byte[1], SHARED_MAGIC_SESSION_KEY, serverSalt, clientSalt);

					prekey2 = KDF.SP800_108_CTR_KDF(additionalSharedSecret, salt, 32);

					// With xorKdf, the KDF output is XORed with the signed prekey; otherwise the
					// KDF output alone becomes the key.
					if (xorKdf) {
						key = com.solrefen.primus.jce.rand.LocalSecureRandom.xor(prekey2, prekey);
					}
					else {
						key = Credentials.clone(prekey2);
					}
				}
				finally {
					Credentials.clear(shared);
					Credentials.clear(serverSalt);
					Credentials.clear(clientSalt);
					Credentials.clear(salt);
				}
			}
			else {
				// Without the KDF, the key is the prekey XORed with the DH secret, then cut or
				// zero-padded to the prekey's length.
				prekey2 = com.solrefen.primus.jce.rand.LocalSecureRandom.xor(prekey, additionalSharedSecret);
				key = Arrays.copyOf(prekey2, ((prekey == null) ? 32 : prekey.length));
			}

			if (key == null) {
				Loggers.ENCR_LOG.log("chap login: no session key established");
			}

			// The key and IV arrays move into the returned State and are not cleared here. They
			// are wiped when the State is destroyed at the end of login.
			return new State(state, key, ivDown, ivUp);
		}
		finally {
			Credentials.clear(clientAuthenticationSalt);
			Credentials.clear(clientSessionKeySalt);
			Credentials.destroy(ecdhMaterial);
			Credentials.destroy(dhMaterial);
			Credentials.clear(clientMaterial);
			Credentials.clear(prekey);
			Credentials.clear(additionalSharedSecret);
			Credentials.clear(prekey2);
		}
	}

	public static void checkSaltLength(byte[] salt) {
		checkSaltLength(salt, (String)null);
	}
	/**
	 * A null salt counts as length 0, so it always fails. For example, 15 bytes throws and 16
	 * bytes passes.
	 */
	public static void checkSaltLength(byte[] salt, String whatSalt) {
		checkSaltLength((salt == null) ? 0 : salt.length, whatSalt);
	}
	public static void checkSaltLength(final int saltLength) {
		checkSaltLength(saltLength, (String)null);
	}
	public static void checkSaltLength(final int saltLength, final String whatSalt) {
		final String what = (whatSalt == null) ? null : (whatSalt + ":");
		Loggers.SNTY_LOG.log(what, "checking salt length", saltLength, "bytes against minimal", minimalSaltLength, "bytes");
		if (saltLength < minimalSaltLength) {
			throw new PrimusProviderException("not enough salt supplied: " + saltLength + " bytes vs. " + minimalSaltLength + " required");
		}
	}

	public static byte[] sign(final byte[] sharedSecret, final byte[] magic, final byte[] serverSalt, final byte[] clientSalt) {
		return Sign.sign(sharedSecret, magic, serverSalt, clientSalt);
	}

	/**
	 * Only the part after the first '@' is hashed and hex-encoded; the prefix, '@' included, is
	 * kept as text. With length 4, "name@host" becomes "name@" plus 8 hex digits. A negative
	 * length keeps the full digest, and an id without '@' is hashed whole.
	 */
	private static String hashedClientId(final String clientId, final int hashedClientIdLength) {
		if (clientId == null) {
			return clientId;
		}
		final int a = clientId.indexOf('@');
		String p = (a == -1) ? "" : clientId.substring(0, a + 1);
		String s = (a == -1) ? clientId : clientId.substring(a + 1);
		byte[] h = Digest.hash(StringEncoding.encode(s));
		if (hashedClientIdLength >= 0) {
			h = Arrays.copyOf(h, hashedClientIdLength);
		}
		s = HexBytesEncoding.encodeCompact(h);
		return p + s;
	}

	/**
	 * Sends the already chosen id form under command -77 in the login's transaction. A null id
	 * sends an empty payload. Any error status is thrown from checkStatus.
	 */
	private static State sendClientId(State state, String clientId) throws PrimusLoginException {

		int session = state.session;

		Payload payload = new Payload();
		if (clientId != null) {
			payload.add(new PayloadPart(PayloadTypes.USER_ID, StringEncoding.encode(clientId)));
		}

		// command sending the client id
		final Request req = new Request(session, -77, payload);

		final boolean direct = state.direct || state.bc != null || loginIsSynchronous;

		Response r = getResponseForRequest(req, state.bc, state.transport, direct);

		SpiHelper.checkStatus(r,
				userNameConsideredSensitive ? null : new AnnotationsFormatter("for user", state.user));

		return state;
	}

	/**
	 * Immutable snapshot of one login's progress. Each copy constructor shares array references
	 * with its source, so destroying any snapshot wipes the arrays of every snapshot that holds
	 * them.
	 */
	private static class State implements Destroyable {
		/*@Nullable*/ final ByteChannel bc;
		final Transport transport;
		final boolean direct;
		final /*>=0*/ int session;
		final /*@Nullable*/ String user;
		final byte[] sharedSecret;
		final boolean gotChallenge;
		final byte[] clientLoginSalt;
		final byte[] serverLoginSalt;
		final byte[] sessionKey;
		final byte[] sessionIvDown;
		final byte[] sessionIvUp;

		State(/*@Nullable*/ ByteChannel bc, Transport transport, final boolean direct, final int session,
				final String user, final byte[] sharedSecret) {
			this.bc = bc;
			this.transport = transport;
			this.direct = direct;
			this.session = session;
			this.user = user;
			this.sharedSecret = sharedSecret;
			this.gotChallenge = false;
			this.clientLoginSalt = null;
			this.serverLoginSalt = null;
			this.sessionKey = null;
			this.sessionIvDown = null;
			this.sessionIvUp = null;
		}
		/**
		 * Replaces only the shared secret and keeps salts, key and IVs from the source.
		 */
		State(State that, byte[] sharedSecret) {
			this.bc = that.bc;
			this.transport = that.transport;
			this.direct = that.direct;
			this.session = that.session;
			this.user = that.user;
			this.sharedSecret = sharedSecret;
			this.gotChallenge = that.gotChallenge;
			this.clientLoginSalt = that.clientLoginSalt;
			this.serverLoginSalt = that.serverLoginSalt;
			this.sessionKey = that.sessionKey;
			this.sessionIvDown = that.sessionIvDown;
			this.sessionIvUp = that.sessionIvUp;
		}
		/**
		 * Records the challenge results and resets key and IVs to null, so a fresh challenge never
		 * carries an older session key.
		 */
		State(State that, boolean gotChallenge, byte[] clientLoginSalt, byte[] serverLoginSalt) {
			this.bc = that.bc;
			this.transport = that.transport;
			this.direct = that.direct;
			this.session = that.session;
			this.user = that.user;
			this.sharedSecret = that.sharedSecret;
			this.gotChallenge = gotChallenge;
			this.clientLoginSalt = clientLoginSalt;
			this.serverLoginSalt = serverLoginSalt;
			this.sessionKey = null;
			this.sessionIvDown = null;
			this.sessionIvUp = null;
		}
		State(State that, byte[] sessionKey, byte[] sessionIvDown, byte[] sessionIvUp) {
			this.bc = that.bc;
			this.transport = that.transport;
			this.direct = that.direct;
			this.session = that.session;
			this.user = that.user;
			this.sharedSecret = that.sharedSecret;
			this.gotChallenge = that.gotChallenge;
			this.clientLoginSalt = that.clientLoginSalt;
			this.serverLoginSalt = that.serverLoginSalt;
			this.sessionKey = sessionKey;
			this.sessionIvDown = sessionIvDown;
			this.sessionIvUp = sessionIvUp;
		}
		/**
		 * Used after a proxy split to change only the user name sent in the challenge.
		 */
		State(State that, String user) {
			this.bc = that.bc;
			this.transport = that.transport;
			this.direct = that.direct;
			this.session = that.session;
			this.user = user;
			this.sharedSecret = that.sharedSecret;
			this.gotChallenge = that.gotChallenge;
			this.clientLoginSalt = that.clientLoginSalt;
			this.serverLoginSalt = that.serverLoginSalt;
			this.sessionKey = that.sessionKey;
			this.sessionIvDown = that.sessionIvDown;
			this.sessionIvUp = that.sessionIvUp;
		}

		/**
		 * Wipes only the byte arrays; the user name, channel and transport remain referenced.
		 */
		public void destroy() {
			Credentials.clear(sharedSecret);
			Credentials.clear(clientLoginSalt);
			Credentials.clear(serverLoginSalt);
			Credentials.clear(sessionKey);
			Credentials.clear(sessionIvDown);
			Credentials.clear(sessionIvUp);
		}
	}

	/**
	 * Returns a one-element holder of the previous configuration only when it actually shortened
	 * the thread's call timeout; otherwise it returns null. For example, an old value of 10 s with
	 * a request of 5 s sets 5 s, while an old value of 2 s leaves it unchanged and returns null.
	 */
	public static AsyncConfiguration[] setShorterAsyncCallTimeoutNanos(final boolean flag, final long callTimeoutNanos) {
		if (!flag) {
			return null;
		}
		if (callTimeoutNanos <= 0) {
			return null;
		}
		if (!AsyncConfiguration.getPreferThreadLocalConfiguration()) {
			return null;
		}
		final AsyncConfiguration old = AsyncConfiguration.getCurrentAsyncConfiguration();
		final long oct = ((old == null) ? -1 : old.getCallTimeoutNanos());
		if (oct > 0 && oct <= callTimeoutNanos) {
			return null;
		}
		AsyncConfiguration.setCallTimeoutNanos(callTimeoutNanos);
		return new AsyncConfiguration[] {old};
	}
	/**
	 * The null result of setShorterAsyncCallTimeoutNanos makes this a no-op, so callers can always
	 * pass that result back here to restore the configuration.
	 */
	public static void setAsyncConfiguration(/*Nullable*/ final AsyncConfiguration[] configuration) {
		if (configuration != null) {
			AsyncConfiguration.setCurrentAsyncConfiguration(configuration[0]);
		}
	}

	/**
	 * Configures the line-encryption module with the session key and IVs, then sends
	 * START_ENCRYPTION. When callbacks are enabled, it waits until the matching response has been
	 * read before calling start, so encryption begins at that exchange. The callbacks are removed
	 * afterwards in every case.
	 */
	private static void setupLineEncryption(State state) {
		if (state.sessionKey == null) {
			throw new LineEncryptionException("line encryption required but no key specified");
		}

		final LineEncryptionConfigurable lineEncryption =
				(LineEncryptionConfigurable)state.transport.findModule(state.bc, LineEncryptionConfigurable.class);
		if (lineEncryption == null) {
			if (allowMissingLineEncryptionModule && !SeriesSpecific.getIsS()) {
				return;
			}
			if (state.bc == null) {
				throw new LineEncryptionException("line encryption: no channel established");
			}
			else {
			throw new LineEncryptionException("line encryption required but no line encryption module found");
			}
		}

		// The parameters object is destroyed right after configure, even if configure throws.
		final LineEncryptionParameters lineEncryptionParameters =
				new LineEncryptionParameters(state.sessionKey, state.sessionIvDown, state.sessionIvUp);
		try {
			lineEncryption.configure(lineEncryptionParameters);
		}
		finally {
			lineEncryptionParameters.destroy();
		}

		// State shared between this thread and the I/O callbacks. ntid holds the START_ENCRYPTION
		// transaction id seen on write, problem holds the first failure, and done is set once the
		// matching response has been read. Each monitor pairs with its value.
		final AtomicReference<Integer> ntid = new AtomicReference<Integer>(null);
		final Object ntidMonitor = new Object();
		final AtomicReference<LineEncryptionException> problem = new AtomicReference<LineEncryptionException>(null);
		final AtomicBoolean done = new AtomicBoolean(/*initialValue*/false);
		final Object doneMonitor = new Object();

		if (callbackBasedLineEncryptionStart) {
			// The write callback accepts only a complete START_ENCRYPTION request. It publishes
			// the request's transaction id once and wakes any reader waiting for it.
			lineEncryption.setwritecallback(new LineEncryptionCallback(){
				public boolean call(ByteBuffer b) {
					if (done.get()) {
						Loggers.ENCR_LOG.log("command write: line encryption setup already done");
						return false;
					}

					if (problem.get() != null) {
						Loggers.ENCR_LOG.log(Levels.notice, "command write:", problem); // only hint, embedded exception holds detail
						return false;
					}

					final int[] tid = new int[]{-1};

					final boolean ok = getStartEncryptionTidFromRequest(b, tid);
					if (ok || tid[0] != -1) {
						synchronized(ntidMonitor) {
							ntid.compareAndSet(null, tid[0]);
							ntidMonitor.notifyAll();
						}
					}
					return ok;
				}
			});
			// The read callback accepts only a complete response without payload. If the request
			// id is not yet known, it waits up to the grace time. A response with a different id
			// is rejected. Otherwise it marks setup done and wakes the login thread.
			lineEncryption.setreadcallback(new LineEncryptionCallback(){
				public boolean call(ByteBuffer b) {
					if (done.get()) {
						Loggers.ENCR_LOG.log("command read: line encryption setup already done");
						return false;
					}

					if (problem.get() != null) {
						Loggers.ENCR_LOG.log(Levels.notice, "command read:", problem); // only hint, embedded exception holds detail
						return false;
					}

					final int[] tid = new int[]{-1};

					final boolean ok = getTidFromResponse(b, tid);
					if (!ok) {
						return false;
					}

					Integer n;
					synchronized (ntidMonitor) {
						n = ntid.get();

						if (n == null)
						{
							Loggers.ENCR_LOG.log("command read: START_ENCRYPTION not yet sent");

							final long start = System.currentTimeMillis();
							try {
								ntidMonitor.wait(TimeUnit.SECONDS.toMillis(lineEncryptionStartGracetimeSeconds));
							}
							catch (InterruptedException e) {
								problem.compareAndSet(null, new LineEncryptionException(e));
							}
							final long took = System.currentTimeMillis() - start;

							n = ntid.get();
							if (n == null) {
								Loggers.ENCR_LOG.log(Levels.notice,
										"command read: waiting for START_ENCRYPTION timed out [use plan b!]");
							}
							else {
								Loggers.ENCR_LOG.log("command read: wait is over, took", took, "ms");
							}
						}
					}

					// A missing id after the wait is recorded as a timeout problem; later callback
					// calls then return false at once.
					if (n == null)
					{
						problem.compareAndSet(null, new LineEncryptionException("waiting for START_ENCRYPTION timed out"));
					}
					else if (tid[0] != n) {
						Loggers.ENCR_LOG.log("command read: else than START_ENCRYPTION");
						return false;
					}

					Loggers.ENCR_LOG.log("command read: line encryption setup done");
					synchronized(doneMonitor) {
						done.set(true);
						doneMonitor.notifyAll();
					}

					return true;
				}
			});
		}
		try {
			// START_ENCRYPTION carries no payload and reuses the login's transaction number.
			final Request req = new Request(state.session, COMMAND_START_ENCRYPTION);

			final boolean direct = (state.direct || state.bc != null || loginIsSynchronous);

			final Response r = getResponseForRequest(req, state.bc, state.transport, direct);

			SpiHelper.checkStatus(r);

			final Payload p = r.getPayload();
			final PayloadPart pp = ((p == null || p.getNumberOfParts() == 0) ? null : p.getPart(0));

			if (beHardOnExcessPayloadData && pp != null) {
				throw new ResponseException("ChapLogin: " + JceCommands.getName(COMMAND_START_ENCRYPTION) +
						": excess payload data: " + pp);
			}

			// The login thread waits at most the grace time for the read callback, and skips the
			// wait if setup is already done or has failed.
			if (callbackBasedLineEncryptionStart) {
				synchronized (doneMonitor) {
					if (!done.get() && problem.get() == null) {
						try {
							doneMonitor.wait(TimeUnit.SECONDS.toMillis(lineEncryptionStartGracetimeSeconds));
						}
						catch (InterruptedException e) {
							throw new LineEncryptionException(e);
						}
					}
				}
			}

			lineEncryption.start();
		}
		finally {
			lineEncryption.setwritecallback(null);
			lineEncryption.setreadcallback(null);
		}
	}

	/**
	 * Inspects a buffer that has been written up to its limit. duplicate and flip read from 0 to
	 * the current position without moving the caller's buffer. The header is five ints, 20 bytes:
	 * version, size, command, another int and the transaction id.
	 */
	private static boolean getStartEncryptionTidFromRequest(ByteBuffer b, int[] tid) {
		assert b != null;
		assert tid != null;
		assert tid.length != 0;

		if (b.hasRemaining()) {
			Loggers.ENCR_LOG.log(Levels.notice, "command write: partial command");
			return false;
		}

		ByteBuffer p = b.duplicate();
		p.flip();

		final int requiredSize = 20;

		if (p.remaining() < requiredSize) {
			Loggers.ENCR_LOG.log(Levels.notice, "command write: short command");
			return false;
		}

		SerializationBase.setByteOrder0(p);

		final int pvers = p.getInt();
		int cmd;
		final int nid;
		if (SerializationBase.isProtocolVersionMajor5(pvers)) {
			@SuppressWarnings("unused")
			final int size = p.getInt();
			cmd = p.getInt();
			@SuppressWarnings("unused")
			final int pv = p.getInt();
			nid = p.getInt();
		}
		else if (SerializationBase.isProtocolVersionMajor4(pvers)) {
			@SuppressWarnings("unused")
			final int size = p.getInt();
			cmd = p.getInt();
			@SuppressWarnings("unused")
			final int pv = p.getInt();
			nid = p.getInt();
		}
		else {
			throw new IllegalStateException();
		}

		assert p.position() <= requiredSize;

		int START_ENCRYPTION = JceCommands.START_ENCRYPTION;
		assert com.solrefen.primus.jce.provider.Util.popcount(4096) == 1;
		assert com.solrefen.primus.jce.provider.Util.popcount(65536) == 1;
		// Both constants are single bits, as the assertions show. If both codes carry any of these
		// bits, both get all of them. For example, X|4096 and X|65536 both become X|4096|65536 and
		// compare equal.
		final int ALL_JCE_COMMAND_OFFSETS = 4096 | 65536;
		// normalize the command offsets on both sides before comparing
		if ((cmd & ALL_JCE_COMMAND_OFFSETS) != 0 && (START_ENCRYPTION & ALL_JCE_COMMAND_OFFSETS) != 0) {
			cmd |= ALL_JCE_COMMAND_OFFSETS;
			START_ENCRYPTION |= ALL_JCE_COMMAND_OFFSETS;
		}
		if (cmd != START_ENCRYPTION) {
			Loggers.ENCR_LOG.log("command write: else than START_ENCRYPTION");
			return false;
		}

		tid[0] = nid;
		Loggers.ENCR_LOG.log("command write: START_ENCRYPTION");
		return true;
	}

	/**
	 * Needs 24 bytes because the major-4 layout reads six ints: version, size, an ignored int,
	 * transaction id, another int and payload length. Major 5 puts the payload length second. The
	 * id is stored even when a non-empty payload makes the method return false.
	 */
	private static boolean getTidFromResponse(ByteBuffer b, int[] tid) {
		assert b != null;
		assert tid != null;
		assert tid.length != 0;

		if (b.hasRemaining()) {
			Loggers.ENCR_LOG.log(Levels.notice, "command read: partial command");
			return false;
		}

		ByteBuffer p = b.duplicate();
		p.flip();

		final int requiredSize = 24;

		if (p.remaining() < requiredSize) {
			Loggers.ENCR_LOG.log(Levels.notice, "command read: short command");
			return false;
		}

		SerializationBase.setByteOrder0(p);

		final int pvers = p.getInt();
		final int datalength;
		final int nid;
		if (SerializationBase.isProtocolVersionMajor5(pvers)) {
			datalength = p.getInt();
			@SuppressWarnings("unused")
			final int die = p.getInt();
			@SuppressWarnings("unused")
			final int pv = p.getInt();
			nid = p.getInt();
		}
		else if (SerializationBase.isProtocolVersionMajor4(pvers)) {
			@SuppressWarnings("unused")
			final int size = p.getInt();
			@SuppressWarnings("unused")
			final int die = p.getInt();
			nid = p.getInt();
			@SuppressWarnings("unused")
			final int pv = p.getInt();
			datalength = p.getInt();
		}
		else {
			throw new IllegalStateException();
		}

		assert p.position() <= requiredSize;

		tid[0] = nid;

		if (datalength != 0) {
			Loggers.ENCR_LOG.log(Levels.notice, "command read: partial payloaded command");
			return false;
		}

		return true;
	}

	/**
	 * Asks the HSM for the logged-in user's secret under the transport's current credentials,
	 * through the regular broker, and returns it as hex text.
	 */
	public static String getUserSecret(Transport transport)
	throws PrimusLoginException {
		return HexBytesEncoding.encodeCompact(getUserSecretInternal(transport));
	}
	public static char[] getUserSecretChars(Transport transport)
	throws PrimusLoginException {
		return HexBytesEncoding.encodeCompactChars(getUserSecretInternal(transport));
	}
	public static byte[] getUserSecretBytes(Transport transport)
	throws PrimusLoginException {
		return getUserSecretInternal(transport);
	}

	/**
	 * These overloads take explicit credentials and always use the synchronous broker.
	 */
	public static String getUserSecret(Transport transport, final Credentials credentials)
	throws PrimusLoginException {
		return HexBytesEncoding.encodeCompact(getUserSecretInternal(transport, /*direct*/true, credentials));
	}
	public static char[] getUserSecretChars(Transport transport, final Credentials credentials)
	throws PrimusLoginException {
		return HexBytesEncoding.encodeCompactChars(getUserSecretInternal(transport, /*direct*/true, credentials));
	}
	public static byte[] getUserSecretBytes(Transport transport, final Credentials credentials)
	throws PrimusLoginException {
		return getUserSecretInternal(transport, /*direct*/true, credentials);
	}

	private static byte[] getUserSecretInternal(Transport transport)
	throws PrimusLoginException {
		return getUserSecretInternal(transport, /*direct*/false, ChannelAuth.getCredentialsFor(transport));
	}
	/**
	 * If the HSM rejects the user-name field with EXCESS_FIELDS, the request is retried once
	 * without the name. If the retry fails, the first error becomes the thrown exception and the
	 * retry's error is added as suppressed.
	 */
	private static byte[] getUserSecretInternal(Transport transport, final boolean direct,
			final Credentials credentials)
	throws PrimusLoginException {
		String user = (credentials == null) ? null : credentials.getUser();

		if (user == null) {
			throw new PrimusLoginException("not sufficiently logged in");
		}

		try {
			return getUserSecretInternal(transport, direct, user);
		}
		catch (SpiException e) {
			if (e.getStatus() == StatusIds.EXCESS_FIELDS && user != null) {
				PrimusProviderException f = e;
				// retry without sending the user name
				try {
					return getUserSecretInternal(transport, direct, (String)null);
				}
				catch (PrimusProviderException e1) {
					PrimusLoginException g = new PrimusLoginException(f);
					AddSuppressed.addSuppressed(g, e1);
					throw g; // this exception is only created in this error case
				}
			}
			throw new PrimusLoginException(e);
		}
		catch (PrimusProviderException e) {
			throw new PrimusLoginException(e);
		}
	}

	/**
	 * Sends GET_USER_CHALLENGE with an optional user label and returns the first LOGINDATA_BYTES
	 * part. A missing part is reported as no user secret available.
	 */
	private static byte[] getUserSecretInternal(Transport transport, final boolean direct, String user)
	throws PrimusLoginException {
		final int session = HsmTransactionNumber.INSTANCE.next();

		Payload payload = new Payload();
		if (user != null) {
			payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, StringEncoding.encode(user)));
		}

		final Request req = new Request(session, JceCommands.GET_USER_CHALLENGE, payload);

		final RequestBroker broker = getBrokerFor(transport, direct);

		final Response r = broker.getResponseForRequest(req);

		SpiHelper.checkStatus(r,
				(user == null || userNameConsideredSensitive) ? null : new AnnotationsFormatter("for user", user));

		final Payload p = r.getPayload();
		final byte[] u = p.findData(PayloadTypes.LOGINDATA_BYTES);

		if (u == null) {
			throw new PrimusLoginException("no user secret available");
		}

		return u;
	}

	/**
	 * Optionally unblinds a blinded password, trying the configured blinding key files,
	 * the default blinding and the machine material, then optionally the PKCS#11 unblinding.
	 */
	public static char[] optionallyUnblindPassword(char[] password, final PrimusProviderException[] hintholder) {

		// Repeats while the password still looks blinded. Each round tries the configured key
		// files, the default unblinding, machine material, and then the non-salted variants of the
		// same three. Failures gather into first. When every fallback fails, first goes to the
		// hint and the loop stops.
		if (supportPasswordUnblinding) {
			while (PassPhraseBlinding.isBlindedFormat(password)) {
				String[] blindingkeyfiles = null;
				if (supportCustomPasswordUnblinding) {
					String blindingkeyfile = null;
					blindingkeyfile = PrimusJceConfiguration.getStringProperty("blindingKeyFile", blindingkeyfile);
					if (blindingkeyfile == null && haveDefaultBlindingKeyFile) {
						blindingkeyfile = ConfFileLocator.locateConfigurationFile(DEFAULT_OPTIONAL_BLINDING_KEY_FILE);
					}

					if (blindingkeyfile != null) {
						if (supportManyBlindingFiles) {
							// A value such as "a.key,b.key" yields two files; StringTokenizer
							// drops empty tokens between commas.
							final StringTokenizer st = new StringTokenizer(blindingkeyfile, ",");
							blindingkeyfiles = new String[st.countTokens()];
							int i = 0;
							while (st.hasMoreTokens()) {
								blindingkeyfiles[i++] = st.nextToken();
							}
						}
						else {
							blindingkeyfiles = new String[]{blindingkeyfile};
						}
					}
				}
				byte[][] blindingkeymaterials = null;
				if (blindingkeyfiles != null) {
					blindingkeymaterials = new byte[blindingkeyfiles.length][];
					int i = 0;
					for (final String blindingkeyfile : blindingkeyfiles) {
						byte[] blindingkeymaterial = null;
						try {
							blindingkeymaterial = (blindingkeyfile == null) ? null : FileContents.getContents(blindingkeyfile);
						}
						catch (IOException e) {
							// A key file that cannot be read aborts unblinding with an
							// IllegalArgumentException naming the file.
							throw new IllegalArgumentException(blindingkeyfile + ": " + e, e);
						}
						blindingkeymaterials[i++] = blindingkeymaterial;
					}
				}
				PrimusProviderException first = null;
				if (blindingkeymaterials != null) {
					// Each successful unblinding replaces the password, so the next key material
					// is applied to that result.
					for (final byte[] blindingkeymaterial : blindingkeymaterials) {
						try {
							password = PassPhraseBlinding.unblindChars(password, blindingkeymaterial);
						}
						catch (PrimusProviderException e) {
							if (first == null) {
								first = e;
							}
							else {
								AddSuppressed.addSuppressed(first, e);
							}
						}
					}
				}
				try {
					password = PassPhraseBlinding.unblindChars(password);
				}
				catch (PrimusProviderException e) {
					if (first == null) {
						first = e;
					}
					else {
						AddSuppressed.addSuppressed(first, e);
					}
					try {
						password = PassPhraseBlinding.unblindChars(password, MachineMaterial.machinematerial());
					}
					catch (PrimusProviderException e0) {
						AddSuppressed.addSuppressed(first, e0);
						if (blindingkeymaterials != null) {
							for (final byte[] blindingkeymaterial : blindingkeymaterials) {
								try {
									password = PassPhraseBlinding.unblindChars(password, blindingkeymaterial, /*tryNonSalted*/true);
								}
								catch (PrimusProviderException e0a) {
									AddSuppressed.addSuppressed(first, e0a);
								}
							}
						}
						try {
							password = PassPhraseBlinding.unblindChars(password, /*tryNonSalted*/true);
						}
						catch (PrimusProviderException e1) {
							AddSuppressed.addSuppressed(first, e1);
							try {
								password = PassPhraseBlinding.unblindChars(password, MachineMaterial.machinematerial(), /*tryNonSalted*/true);
							}
							catch (PrimusProviderException e2) {
								AddSuppressed.addSuppressed(first, e2);
								if (first != null) {
									if (hintholder != null && hintholder.length > 0) {
										hintholder[0] = first;
									}
									break;
								}
							}
						}
					}
				}
			}
		}

		// P11 unblinding is tried when its property is on. It is also tried when the 96-variant is
		// on and the password is exactly 96 characters.
		boolean doTryP11PasswordUnblinding = false;
		if (supportP11PasswordUnblinding()) {
			doTryP11PasswordUnblinding = true;
		}
		else if (supportP11Password96Unblinding() && password != null && password.length == 96) {
			doTryP11PasswordUnblinding = true;
		}

		if (doTryP11PasswordUnblinding) {
			try {
				password = PassPhraseBlindingP11.unblindChars(password);
			}
			catch (RuntimeException|NoClassDefFoundError|NoSuchMethodError ignored) {
				// probably messed up password
				// or missing feature: unblinding is optional, so we may ignore this
			}
		}

		return password;
	}

	/**
	 * The text after "file:" names the file whose contents replace the password. The loop follows
	 * chains, so a file that holds "file:other" is read in turn. An IOException is wrapped in
	 * PrimusProviderException.
	 */
	private static char[] optionallyReadPasswordFromFile(char[] password) {
		if (supportReadPasswordFromFile) {
			final char[] FILE_PREFIX_CHARS = "file:".toCharArray();

			while (Util.startsWith(password, FILE_PREFIX_CHARS)) {
				assert password != null;
				assert password.length >= FILE_PREFIX_CHARS.length;
				try {
					String file = new String(password, FILE_PREFIX_CHARS.length, password.length - FILE_PREFIX_CHARS.length);
					password = StringEncoding.decodeChars(FileContents.getContents(file));

					if (!readRawFileContentsAsPassword) {
						password = cookedPasswordFileContents(password);
					}
				}
				catch (IOException e) {
					throw new PrimusProviderException(e);
				}
			}
		}
		return password;
	}

	/**
	 * Returns the first non-blank line, splitting on CR or LF. With comment handling, lines
	 * starting with '#' or "//" are skipped. With quote handling, matching outer quotes are
	 * stripped repeatedly. For example, "\n\"abc\"\r\n" becomes abc, and input made only of line
	 * breaks gives an empty array.
	 */
	private static char[] cookedPasswordFileContents(char[] contents) {
		if (contents == null) {
			return contents;
		}
		final int len = contents.length;
		int pos = 0, sublen;
		for (; /* nothing */; /* nothing */) {
			for (/* nothing */; ((pos < len) && ((contents[pos] == '\n') || (contents[pos] == '\r'))); pos++) ;
			if (pos == len) {
				sublen = 0;
				break;
			}
			int end;
			for (end = pos; ((end < len) && (contents[end] != '\n') && (contents[end] != '\r')); end++) ;
			sublen = end - pos;
			if (handleCommentsInPasswordFile) {
				assert sublen > 0;
				if (contents[pos] == '#' || (sublen > 1 && contents[pos] == '/' && contents[pos+1] == '/')) {
					pos = end;
					continue;
				}
			}
			if (handleQuotesInPasswordFile) {
				while (sublen > 1 && contents[pos] == '"' && contents[end-1] == '"') {
					sublen -= 2;
					pos++;
					end--;
				}
			}
			break;
		}
		assert sublen >= 0;
		final char[] contents2 = new char[sublen];
		System.arraycopy(contents, pos, contents2, 0, sublen);
		return contents2;
	}

	/**
	 * Prompts on the console, with the user name if known, and repeats while the entered text
	 * again starts with "consoleinput:".
	 */
	private static char[] optionallyReadPasswordFromConsole(char[] password, final String user) {
		if (supportReadPasswordFromConsole) {
			final char[] CONSOLEINPUT_PREFIX_CHARS = "consoleinput:".toCharArray();

			while (Util.startsWith(password, CONSOLEINPUT_PREFIX_CHARS)) {
				final String prompt =
						(user == null || user.length() == 0) ? "password: " : ("password for user " + user + ": ");
				password = ConsoleRead.read(prompt);
			}
		}
		return password;
	}

	/**
	 * Applies console, file and unblinding steps in rounds until a round leaves the password
	 * unchanged, by reference or by contents. Intermediate arrays that are neither the input nor
	 * the result are wiped. For example, "file:x" holding a blinded text is read and unblinded in
	 * round one, and round two changes nothing.
	 */
	public static char[] passwordTransformations(char[] password, final PrimusProviderException[] hint,
			final String user) {
		char[] password4, password5 = null;

		for (; /* nothing */; /* nothing */) {

			char[] password2 = optionallyReadPasswordFromConsole(password, user);

			char[] password3 = optionallyReadPasswordFromFile(password2);
			if (password2 != password && password3 != password2) {
				Credentials.clear(password2);
			}

			password4 = optionallyUnblindPassword(password3, hint);
			if (password3 != password && password4 != password3) {
				Credentials.clear(password3);
			}

			if (password4 == password || Arrays.equals(password4, password)) {
				break;
			}

			password = password4;
			password5 = password4;
		}

		// password5 is the last round's output that became the next input. It is wiped only when
		// it differs from the returned array.
		if (password5 != password4 && password5 != null) {
			Credentials.clear(password5);
		}

		return password4;
	}

	/**
	 * Applies only when both user and password contain ':'. Given user "p:u" and password "pp:sp",
	 * the proxy password becomes "pp" and "sp" is returned. The input array and the proxy part are
	 * wiped.
	 */
	private static char[] passwordProxyTransformation(char[] password, final String user) {
		// "user:password" where "password" is "proxy:sub-password"
		if (password != null && user != null) {
			final int p = find(password, ':');
			final int u = user.indexOf(':');
			if (p != -1 && u != -1) {
				char[] p1 = Arrays.copyOfRange(password, 0, p);
				char[] p2 = Arrays.copyOfRange(password, p+1, password.length);
				Credentials.clear(password);
				final Credentials pc = ProxyConfiguration.getCurrentProxyCredentials();
				ProxyConfiguration.setCurrentProxyCredentials(new ProxyCredentials(pc == null ? null : pc.getUser(), p1));
				Credentials.clear(p1);
				password = p2;
			}
		}
		return password;
	}

	/**
	 * Given user "p:u" and a password with a colon, the proxy user becomes "p" and "u" is
	 * returned. Any earlier proxy password is kept.
	 */
	private static String userProxyTransformation(final String user, char[] password) {
		// "user:password" where "user" is "proxy:sub-user"
		if (user != null && password != null) {
			final int u = user.indexOf(':');
			final int p = find(password, ':');
			if (u != -1 && p != -1) {
				final String u1 = user.substring(0, u);
				final String u2 = user.substring(u+1);
				final Credentials pc = ProxyConfiguration.getCurrentProxyCredentials();
				ProxyConfiguration.setCurrentProxyCredentials(new ProxyCredentials(u1, pc == null ? null : pc.getPassword()));
				return u2;
			}
		}
		return user;
	}

	/**
	 * A null array is treated as empty and returns -1; otherwise the index of the first match is
	 * returned.
	 */
	private static int find(final char[] s, final char c) {
		for (int i = 0; i < (s == null ? 0 : s.length); i++) {
			if (s[i] == c) {
				return i;
			}
		}
		return -1;
	}
}
