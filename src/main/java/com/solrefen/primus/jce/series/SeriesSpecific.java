/*
 * Picks one platform implementation of Specific when the class is initialized and forwards static
 * queries to it. The implementation class is found by appending a platform suffix to this class's
 * name and instantiating it reflectively. A configured platform is tried first; otherwise each
 * entry of platformsToTry is tried in order until one loads. Failures are logged, chained as
 * suppressed exceptions, and thrown as PrimusProviderException, so class initialization itself
 * fails. Optional features are answered only when the chosen instance also implements
 * SpecificWithCustomLogin or SpecificWithLegacy. The overloads that take another platform build a
 * fresh instance on each call.
 */
package com.solrefen.primus.jce.series;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.logger.HexFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.session.Deprecater;

import java.lang.reflect.InvocationTargetException;

public class SeriesSpecific  {
	static {
		// Static initializers run in textual order, so this runs before specific is created.
		Deprecater.deprecatednoop();
	}


	/**
	 * Chooses Class.newInstance over getDeclaredConstructor().newInstance() in createSpecific; it
	 * is off by default.
	 */
	private static final boolean useOldClazzNewInstance = PrimusJceConfiguration.getBooleanProperty("useOldClazzNewInstance", false)
			;

	/**
	 * While true (the default), any configured magics property makes "I" the default platform.
	 */
	private static final boolean considerLoadableMagicsInvolved = PrimusJceConfiguration.getBooleanProperty("considerLoadableMagicsInvolved", true)
			;

	/**
	 * Fallback suffixes, tried in this order; the first that loads wins.
	 */
	private static final String[] platformsToTry = {
			"X"
			, "E"
			, "S"
			, "PreX"
			, "V"
	};

	/**
	 * Computed once. If createSpecific throws, the class cannot be initialized and none of the
	 * getters is usable.
	 */
	private final static Specific specific = createSpecific();
	private static Specific createSpecific() {
		final boolean loadableMagicsInvolved = considerLoadableMagicsInvolved && (
				PrimusJceConfiguration.getStringProperty("SHARED_MAGICS_FILE", null) != null
				|| PrimusJceConfiguration.getStringProperty("MAGICS_FILE", null) != null
				|| PrimusJceConfiguration.getStringProperty("BLINDED_MAGICS_FILE", null) != null

				|| PrimusJceConfiguration.getStringProperty("SHARED_MAGICS", null) != null
				|| PrimusJceConfiguration.getStringProperty("SHARED_MAGIC_AUTHENTICATION", null) != null
				);
		if (loadableMagicsInvolved) {
			Loggers.MAGICS_LOG.log("loadableMagicsInvolved");
		}

		// default
		final String optionalConfiguredPlatform = PrimusJceConfiguration.getStringProperty("configuredPlatform", loadableMagicsInvolved ? "I" : null);
		// An explicit configuredPlatform wins. Otherwise the default is "I" when magics are
		// involved, and null otherwise. For example, with MAGICS_FILE set and no
		// configuredPlatform, the suffix "I" is tried.
		if (optionalConfiguredPlatform != null) {

			Loggers.MAGICS_LOG.log("configuredPlatform", String.valueOf(optionalConfiguredPlatform));
		}

		// True by default, so a failing configured platform throws at once instead of falling back
		// to platformsToTry.
		final boolean suppressDefaultPlatforms = PrimusJceConfiguration.getBooleanProperty("suppressDefaultPlatforms", true);

		Exception e = null;
		if (optionalConfiguredPlatform != null) {
			try {
				return createSpecific(optionalConfiguredPlatform);
			} catch (final InstantiationException
					| IllegalAccessException
					| ClassNotFoundException
					| InvocationTargetException
					| NoSuchMethodException
					| RuntimeException ex) {
				Loggers.MAGICS_LOG.log(ex);
				if (suppressDefaultPlatforms) {
					throw new PrimusProviderException(ex);
				}
				// Keeps the configured platform's failure as the primary exception, so fallback
				// failures attach to it as suppressed.
				e = ex;
			}
		}

		try {
			return createSpecificFromPlatformsToTry();
		} catch (final RuntimeException ex) {
			if (e == null) {
				e = ex;
			} else {
				AddSuppressed.addSuppressed(e, ex);
			}
		}

		// Reached only when the fallback also failed.
		throw new PrimusProviderException(e);
	}

	/**
	 * Returns the first suffix that instantiates. Every failure is collected onto the first
	 * exception, which is thrown only when all suffixes fail.
	 */
	static Specific createSpecificFromPlatformsToTry() {
		Exception e = null;
		for (final String platform : platformsToTry) {
			try {
				Loggers.MAGICS_LOG.log("try platform", String.valueOf(platform));
				return createSpecific(platform);
			} catch (final InstantiationException
					| IllegalAccessException
					| ClassNotFoundException
					| InvocationTargetException
					| NoSuchMethodException
					| RuntimeException ex) {
				Loggers.MAGICS_LOG.log(ex);

				if (e == null) {
					e = ex;
				} else {
					AddSuppressed.addSuppressed(e, ex);
				}
				continue;
			}
		}

		throw new PrimusProviderException(e);
	}

	/**
	 * getDeclaredConstructor().newInstance() wraps constructor exceptions in
	 * InvocationTargetException, while Class.newInstance does not. The cast throws
	 * ClassCastException if the loaded class is not a Specific.
	 */
	static Specific createSpecific(final String platform) throws InstantiationException, IllegalAccessException, ClassNotFoundException, ClassCastException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// The suffix is appended to this class's name, e.g. "X" gives
		// com.solrefen.primus.jce.series.SeriesSpecificX.
		final String className = SeriesSpecific.class.getCanonicalName() + platform;
		if (useOldClazzNewInstance) {
			return (Specific)Class.forName(className).newInstance();
		}
		
		return (Specific)Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Wraps checked reflective exceptions in IllegalArgumentException for the otherPlatform
	 * overloads; runtime exceptions pass through unchanged.
	 */
	static Specific createSpecific_(final String platform) {
		try {
			return createSpecific(platform);
		} catch (final ClassNotFoundException
				| IllegalAccessException
				| InstantiationException
				| InvocationTargetException
				| NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean getIsX() {
		return specific.getIsX();
	}

	public static boolean getIsS() {
		return specific.getIsS();
	}

	public static byte[] getHelloMagic() {
		// Each magic getter logs the value through MAGICS_LOG before returning it.
		final byte[] magic = specific.getHelloMagic();
		Loggers.MAGICS_LOG.log("getHelloMagic:", new HexFormatter(magic, 4));
		return magic;
	}

	public static String getSharedMagicLoginRequest() {
		final String magic = specific.getSharedMagicLoginRequest();
		Loggers.MAGICS_LOG.log("getSharedMagicLoginRequest:", new HexFormatter(magic, 4));
		return magic;
	}

	public static String getSharedMagicLoginChallenge() {
		final String magic = specific.getSharedMagicLoginChallenge();
		Loggers.MAGICS_LOG.log("getSharedMagicLoginChallenge:", new HexFormatter(magic, 4));
		return magic;
	}

	public static String getSharedMagicAuthentication() {
		final String magic = specific.getSharedMagicAuthentication();
		Loggers.MAGICS_LOG.log("getSharedMagicAuthentication:", new HexFormatter(magic, 4));
		return magic;
	}

	public static String getSharedMagicSessionKey() {
		final String magic = specific.getSharedMagicSessionKey();
		Loggers.MAGICS_LOG.log("getSharedMagicSessionKey:", new HexFormatter(magic, 4));
		return magic;
	}

	/**
	 * Returns null when the chosen implementation lacks custom-login support, so callers must
	 * handle null.
	 */
	public static int[] getCustomLoginCommands() {
		if (specific instanceof SpecificWithCustomLogin) {
			return ((SpecificWithCustomLogin)specific).getCustomLoginCommands();
		}
		return null;
	}

	public static Boolean useEcDh() {
		if (specific instanceof SpecificWithCustomLogin) {
			return ((SpecificWithCustomLogin)specific).useEcDh();
		}
		return null;
	}

	public static Integer ownFeatureSet() {
		if (specific instanceof SpecificWithCustomLogin) {
			return ((SpecificWithCustomLogin)specific).ownFeatureSet();
		}
		return null;
	}

	public static String[] getPassPhraseBlindingRsaKeyPairParameters() {
		return specific.getPassPhraseBlindingRsaKeyPairParameters();
	}

	public static int getSerializationProtocolVersion() {
		return specific.getSerializationProtocolVersion();
	}

	public static int getLegacySerializationProtocolVersion() {
		if (specific instanceof SpecificWithLegacy) {
			return ((SpecificWithLegacy)specific).getLegacySerializationProtocolVersion();
		}
		// -1 signals that no legacy version exists.
		return -1;
	}

	public static boolean getDoHashDhMaterial() {
		return specific.getDoHashDhMaterial();
	}

	public static boolean getLegacyDoHashDhMaterial() {
		if (specific instanceof SpecificWithLegacy) {
			return ((SpecificWithLegacy)specific).getLegacyDoHashDhMaterial();
		}
		// explicitly same as new
		return getDoHashDhMaterial();
	}

	public static boolean getMultiUser() {
		return specific.getMultiUser();
	}

	public static boolean getMultiLogins() {
		return specific.getMultiLogins();
	}

	public static boolean getDoClientIdBasedConfiguration() {
		return specific.getDoClientIdBasedConfiguration();
	}

	public static String getProviderNameSuffix() {
		return specific.getProviderNameSuffix();
	}

	/**
	 * Instantiates otherPlatform on each call without caching; an unloadable suffix throws
	 * IllegalArgumentException.
	 */
	public static String getSharedMagicLoginRequest(final String otherPlatform) {
		return createSpecific_(otherPlatform).getSharedMagicLoginRequest();
	}

	public static String getSharedMagicLoginChallenge(final String otherPlatform) {
		return createSpecific_(otherPlatform).getSharedMagicLoginChallenge();
	}

	public static String getSharedMagicAuthentication(final String otherPlatform) {
		return createSpecific_(otherPlatform).getSharedMagicAuthentication();
	}

	public static String getSharedMagicSessionKey(final String otherPlatform) {
		return createSpecific_(otherPlatform).getSharedMagicSessionKey();
	}
}
