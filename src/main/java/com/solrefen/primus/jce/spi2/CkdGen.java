/*
 * Derives a child key from a base key held by the key store: elliptic-curve (EC), or EdDSA in
 * SLIP-10 or Cardano style. It builds a command payload and sends it through the wrapped key-pair
 * generator. Both public entry points go through deriveEcdKeyPair. That method reads the base
 * key's alias entries to decide whether the key is EKA-derived and whether SLIP-10 applies, then
 * picks the crypto method and key type, and in the public-only case retries once with a private
 * key type. deriveEcdKeyPair3 assembles the payload and picks the command, and it may overwrite
 * keyref[0] and pathh[0], which act as in/out slots for the caller.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.object.Ephemeral;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.NamedKeyReference;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;

import java.security.PublicKey;
import java.util.List;
import java.util.StringTokenizer;

public class CkdGen {

	private static final boolean suppressDerivedEkaEphemeralKeys =
			PrimusJceConfiguration.getBooleanProperty("suppressDerivedEkaEphemeralKeys", true);

	private static final boolean needsImplicitKeynameInPubOnlyCase =
			PrimusJceConfiguration.getBooleanProperty("needsImplicitKeynameInPubOnlyCase", false);

	public static final boolean ekaderivedKeyDoesntSpecifyAttributes =
			PrimusJceConfiguration.getBooleanProperty("ekaderivedKeyDoesntSpecifyAttributes", false);

	private static final boolean noNoPubCheckAtDerivePair =
			PrimusJceConfiguration.getBooleanProperty("noNoPubCheckAtDerivePair", false);

	private static final boolean bug4684legacytrigger =
			PrimusJceConfiguration.getBooleanProperty("bug4684legacytrigger", false);

	/**
	 * Bit masks applied to the base key's access flags before they are sent as the derived key's
	 * flags; both default to 0, which leaves the flags unchanged.
	 */
	private static final int ckdUnsetFlags = PrimusJceConfiguration.getIntegerProperty("ckdUnsetFlags", 0);

	private static final int ckdSetFlags = PrimusJceConfiguration.getIntegerProperty("ckdSetFlags", 0);

	private final PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi;

	public CkdGen(
			final PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
		super();
		assert primusKeyPairGeneratorSpi != null;
		this.primusKeyPairGeneratorSpi = primusKeyPairGeneratorSpi;
	}

	public Response deriveEcKeyPair(final KeyReference[] keyref,
			final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec, final String[] pathh) {
		return deriveEcdKeyPair(false, keyref, ckdGenParameterSpec, pathh);
	}

	public Response deriveEdKeyPair(final KeyReference[] keyref,
			final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec, final String[] pathh) {
		return deriveEcdKeyPair(true, keyref, ckdGenParameterSpec, pathh);
	}

	private Response deriveEcdKeyPair(final boolean ed, final KeyReference[] keyref,
			final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec, final String[] pathh) {
		// getABaseKey must return a KeyObject; any other key fails here with ClassCastException.
		KeyObject baseKey = (KeyObject) ckdGenParameterSpec.getABaseKey();

		String indexString = ckdGenParameterSpec.getIndexString();
		indexString = PrimusSignatureSpi.dropm(indexString);

		String newPath = null;
		try {
			String[] keyderivationpath = new String[1];
			// The array is freshly created, so path is empty and newPath ends up as the dropm
			// result alone, with no leading slash.
			String path = keyderivationpath[0] == null ? "" : keyderivationpath[0];
			newPath = path + (path.length() == 0 ? "" : "/") + indexString;
		} catch (PrimusProviderException | IllegalArgumentException e) {
		}

		List<KeyStoreAliasInfo> aliasInfos =
				new PrimusKeyStoreSpi(this.primusKeyPairGeneratorSpi.broker.getTransport()).getAliasInfos(
						baseKey.getKeyReference());
		// True when any alias entry of the base key is an EKA private key under one of the six CKD
		// algorithm types.
		boolean ekaderived = KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKDEKA,
				KeyTypes.EKA_PRIVATE_KEY) ||
				KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.ECCKD, KeyTypes.EKA_PRIVATE_KEY) ||
				KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANO,
						KeyTypes.EKA_PRIVATE_KEY) ||
				KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDCARDANOEKA,
						KeyTypes.EKA_PRIVATE_KEY) ||
				KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10, KeyTypes.EKA_PRIVATE_KEY) ||
				KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10EKA,
						KeyTypes.EKA_PRIVATE_KEY);

		// SLIP-10 is chosen when an entry has either SLIP-10 algorithm type, as a plain or EKA
		// private key; otherwise an Ed derivation uses the Cardano methods.
		boolean slip =
				KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10, KeyTypes.PRIVATE_KEY) ||
						KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10EKA,
								KeyTypes.EKA_PRIVATE_KEY) ||
						KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10EKA,
								KeyTypes.PRIVATE_KEY) ||
						KeyStoreMetaCache.isKeyEntry(aliasInfos, KeyAlgorithmTypes.EDDSACKDSLIP10,
								KeyTypes.EKA_PRIVATE_KEY);

		boolean pubonly = ckdGenParameterSpec.getExportOnly() || baseKey instanceof PublicKey;

		int meth = ed ? (slip ? HsmMethods2.metEdPrivateCkdSlip10 : HsmMethods2.metEdPrivateCkdCardano) :
				HsmMethods2.metEcPrivateCkd;
		// A public-only derivation switches to the public method variants. It keeps the target's
		// name and label but drops its password hash, and it reports no path back.
		if (pubonly) {
			meth =
					ed ? (slip ? HsmMethods2.metEdPublicCkdSlip10 : HsmMethods2.metEdPublicCkdCardano) :
							HsmMethods2.metEcPublicCkd;
			if (keyref[0] instanceof NamedKeyReference) {
				keyref[0] = new PlainNamedKeyReference(((NamedReference) keyref[0]).getName(),
						((NamedReference) keyref[0]).getLabel(), (byte[]) null);
			}
			newPath = null;
		}

		boolean privonly = false;
		// A base key flagged ACCESS_NO_PUBLIC_KEY may only yield a private key. A flag that cannot
		// be read, or that is skipped for non-EKA keys by configuration, counts as unset.
		if (!pubonly && !noNoPubCheckAtDerivePair) {
			Boolean f;
			try {
				if (PrimusKeyPairGeneratorSpi.noNoPublicKeyFlagForNonEka && !KeyTypes.isEkaKeyType(
						baseKey.getKeyType())) {
					f = null;
				} else {
					f = PrimusKeyAttributes.getKeyAccessFlag(baseKey, PrimusKeyAttributes.ACCESS_NO_PUBLIC_KEY);
				}
			} catch (RuntimeException e) {
				f = null;
			}
			if (f != null && f) {
				privonly = true;
			}
		}

		// keytype is sent on the first attempt. alternativekeytype stays -1 except in the
		// public-only case, where the matching private type is kept for a second attempt.
		int keytype = -1;
		int alternativekeytype = keytype;
		if (ekaderived) {
			keytype = KeyTypes.EKA_PRIVATE_KEY;
			if (pubonly) {
				keytype = KeyTypes.PUBLIC_KEY;
				alternativekeytype = KeyTypes.EKA_PRIVATE_KEY;
			}
		} else {
			keytype = KeyTypes.PRIVATE_KEY;
			if (pubonly) {
				keytype = KeyTypes.PUBLIC_KEY;
				alternativekeytype = KeyTypes.PRIVATE_KEY;
			}
		}

		// On failure, retry once with the alternative key type, if there is one

		PrimusProviderException f = null;
		boolean repeat;
		do {
			repeat = false;
			try {
				return deriveEcdKeyPair2(keyref, ckdGenParameterSpec, pathh, indexString, meth, ekaderived, keytype,
						baseKey, pubonly,
						privonly, newPath);
			} catch (PrimusProviderException e) {
				// The first failure is the one finally thrown, and later failures ride along as
				// suppressed exceptions. Because alternativekeytype is reset to -1, there is at
				// most one retry.
				if (f == null) {
					f = e;
				} else {
					AddSuppressed.addSuppressed(f, e);
				}
				if (alternativekeytype != -1) {
					repeat = true;
					keytype = alternativekeytype;
					alternativekeytype = -1;
				}
			}
		} while (repeat);

		throw f;
	}

	private Response deriveEcdKeyPair2(final KeyReference[] keyref,
			final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec,
			final String[] pathh, String indexString, final int meth, final boolean ekaderived, final int keytype,
			final KeyObject baseKey, final boolean pubonly, final boolean privonly, final String newPath) {

		return deriveEcdKeyPair3(keyref, ckdGenParameterSpec, pathh, indexString, meth, ekaderived, keytype, baseKey,
				pubonly, privonly, newPath, false);
	}

	private Response deriveEcdKeyPair3(final KeyReference[] keyref,
			final PrimusSpecs.CkdGenParameterSpec ckdGenParameterSpec,
			final String[] pathh, String indexString, final int meth, final boolean ekaderived, final int keytype,
			final KeyObject baseKey, boolean pubonly, boolean privonly, final String newPath, boolean noflags) {
		Payload payload = new Payload();
		try {
			// If getRawIndex rejects the spec with IllegalArgumentException, the index is encoded
			// from the textual derivation chain instead.
			payload.add(new PayloadPart(PayloadTypes.KEY_INDEX, ckdGenParameterSpec.getRawIndex()));
		} catch (IllegalArgumentException e) {
			PrimusSignatureSpi.encodeDerivationChain(payload, indexString);
		}
		payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, meth));

		boolean exponly = pubonly && ckdGenParameterSpec.getExportOnly();
		// Precedence is export, then public-only, then private-only, then full pair. Export
		// requests never carry key attributes.
		int cmd =
				exponly ? JceCommands.DERIVE_PUBLIC_KEY_EXPORT : pubonly ? JceCommands.DERIVE_PUBLIC_KEY : privonly ?
						JceCommands.DERIVE_PRIVATE_KEY : JceCommands.DERIVE_KEY_PAIR;
		noflags = noflags || exponly;

		// EKA derivations always name the object type; others do so only when the command is not
		// DERIVE_KEY_PAIR.
		if (ekaderived) {
			payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, keytype));
		} else if (keytype != -1 && cmd != JceCommands.DERIVE_KEY_PAIR) {
			payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, keytype));
		}

		Integer baseFlags = PrimusKeyAttributes.getKeyAccessFlags(baseKey);
		Integer derivedBaseFlags = null;
		if (baseFlags != null) {
			// Example: base 0b1011 with ckdUnsetFlags 0b0010 and ckdSetFlags 0b0100 gives 0b1001
			// after clearing, then 0b1101 after setting.
			int f = baseFlags;
			f &= ~ckdUnsetFlags;
			f |= ckdSetFlags;
			derivedBaseFlags = f;
		}
		if (!(ekaderived && ekaderivedKeyDoesntSpecifyAttributes) && !noflags) {
			KeyAttributes2.addAttributes(payload, keyref[0], (Integer) null, derivedBaseFlags,
					this.primusKeyPairGeneratorSpi.broker.getTransport());
		}

		// The previous value is restored in finally, so it comes back even if serialize throws.
		Boolean o = KeyReferenceSerialization.dontSuppressName.getAndSet(Boolean.TRUE);
		try {
			boolean pubonly2 = pubonly;
			if (bug4684legacytrigger) {
				pubonly2 = false;
			}
			KeyReferenceSerialization.serialize(baseKey.getKeyReference(), payload, pubonly2);
		} finally {
			KeyReferenceSerialization.dontSuppressName.set(o);
		}

		if (exponly) {
			// An exported key is not stored under a name, so the reference keeps only the password
			// hash.
			keyref[0] = new PlainNamedKeyReference((String) null, ((NamedReference) keyref[0]).getPasswordHash());
		}

		String kn = ((NamedReference) keyref[0]).getName();
		byte[] pw = ((NamedReference) keyref[0]).getPasswordHash();

		// An EKA child is named implicitly as baseName/index. The request then carries no password
		// and no name, unless the public-only configuration asks for the implied name.
		if (ekaderived) {
			String baseKeyName = baseKey.getName();
			if (suppressDerivedEkaEphemeralKeys && Ephemeral.isEphemeralKeyLabelWithTimeMark(baseKeyName)) {
				throw new PrimusProviderException("can't derive from eka ephemeral key");
			}

			String derivedindexstring = ckdGenParameterSpec.getIndexString();
			derivedindexstring = PrimusSignatureSpi.dropm(derivedindexstring);
			String impliedkeyname = baseKeyName + "/" + derivedindexstring;

			keyref[0] = new PlainNamedKeyReference(impliedkeyname, ((NamedReference) keyref[0]).getPasswordHash());
			kn = pubonly && needsImplicitKeynameInPubOnlyCase ? impliedkeyname : null;
			pw = null;
		}

		// The caller receives newPath in pathh[0], which is null for public-only derivations.
		if (pathh != null && pathh.length != 0) {
			pathh[0] = newPath;
		}
		String id = null;
		try {
			return this.primusKeyPairGeneratorSpi.generateKeyPairCommon(payload, cmd,
					new PlainNamedKeyReference(kn, pw), id);
		} catch (SpiException e) {
			String msg = String.valueOf(e.getMessage());
			String end = " key null";
			// With no explicit name the message ends in " key null". That text is replaced by the
			// key reference, and everything up to the first "; " is dropped. Example: "E7; create
			// key null" becomes "E7; create <ref>" and then "create <ref>".
			if (msg.endsWith(end) && kn == null && keyref[0] != null) {
				String newmsg = msg.substring(0, msg.length() - end.length()) + " " + keyref[0];
				String split = "; ";
				int p = newmsg.indexOf(split);
				if (p != -1) {
					newmsg = newmsg.substring(p + split.length());
				}
				SpiException f = SpiHelper.createSpiException(e.getStatus(), newmsg);
				Throwable cause = e.getCause();
				if (cause != null) {
					f.initCause(cause);
				}
				throw f;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Turns a path such as "1'/2" into decimal segments joined by "/". A trailing quote marks a
	 * segment as hardened; pairs of quotes cancel, so "5''" is plain 5. Negative ints from
	 * hardened are shown unsigned by adding 2^32, e.g. -2147483647 becomes 2147483649. A
	 * non-numeric segment throws NumberFormatException, and an empty input returns "".
	 */
	static String postprocessderivedindexstringforekaderivedkeyname(String indexString) {
		StringBuilder indexStringOut = new StringBuilder();
		String d = "/";
		String q = "'";
		StringTokenizer t = new StringTokenizer(indexString, "/");
		while (t.hasMoreElements()) {
			if (indexStringOut.length() > 0) {
				indexStringOut.append(d);
			}
			String tt = t.nextToken();
			boolean hard = false;
			while (tt.endsWith(q)) {
				tt = tt.substring(0, tt.length() - q.length());
				hard = !hard;
			}
			int i = Integer.parseInt(tt);
			if (hard) {
				i = PrimusSpecs.CkdGenParameterSpec.hardened(i);
			}
			long l = (long) i;
			if (l < 0L) {
				l += 4294967296L;
			}
			indexStringOut.append(l);
		}
		return indexStringOut.toString();
	}

}
