/*
 * Writes a key reference into a request Payload as payload parts. PublicReference wrappers are
 * unwrapped and force the public form, and refreshable references have reference() called first.
 * External references contribute their key blobs; named references contribute a label and, when
 * allowed, a password hash. Behaviour is tuned by configuration flags read once at class load and
 * by the per-thread dontSuppressName override. The external-key label handling reads
 * KEY_ACCESS_FLAG parts already in the payload, so those must be added before serialize runs.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalNamedKeyReference;
import com.solrefen.primus.jce.object.ExternalRenameNamedKeyReference;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PublicReference;
import com.solrefen.primus.jce.object.RefreshableKeyReference;
import com.solrefen.primus.jce.object.UnlabledReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

public class KeyReferenceSerialization {

	/**
	 * All flags are read once when the class loads; later configuration changes do not affect
	 * them.
	 */
	private static final boolean omitLabelOnExternalFlag = PrimusJceConfiguration.getBooleanProperty("KeyReferenceSerialization.omitLabelOnExternalFlag", false);
	private static final boolean emptyLabelOnExternalFlag = PrimusJceConfiguration.getBooleanProperty("KeyReferenceSerialization.emptyLabelOnExternalFlag", false);
	private static final boolean leavePasswordOnExternalFlag = PrimusJceConfiguration.getBooleanProperty("KeyReferenceSerialization.leavePasswordOnExternalFlag", true);
	public static final boolean adjustTokenFlagForExternalFlag = PrimusJceConfiguration.getBooleanProperty("KeyReferenceSerialization.adjustTokenFlagForExternalFlag", true);
	private static final boolean publicSerializedFirst = PrimusJceConfiguration.getBooleanProperty("KeyReferenceSerialization.publicSerializedFirst", true);
	public static final boolean noKeyPasswords = PrimusJceConfiguration.getBooleanProperty("KeyReferenceSerialization.noKeyPasswords", false);

	// when set to true on the current thread, label and password hash of external keys are not suppressed
	public static final com.solrefen.primus.jce.conf.ThreadLocal<Boolean> dontSuppressName = new com.solrefen.primus.jce.conf.ThreadLocal<>();

	public static void serialize(KeyReference keyReference, Payload payload) {
		// A reference wrapped in PublicReference is serialized in its public form.
		serialize(keyReference, payload, keyReference instanceof PublicReference);
	}

	public static void serializePublic(KeyReference keyReference, Payload payload) {
		serialize(keyReference, payload, true);
	}

	public static void serialize(KeyReference keyReference, Payload payload, boolean forPublic) {
		serialize(keyReference, payload, forPublic, false);
	}

	public static void serialize(KeyReference keyReference, Payload payload, boolean forPublic, boolean allBlobs) {
		// forPublic also selects which blob is sent, unless the five-argument form is used.
		serialize(keyReference, payload, forPublic, forPublic, allBlobs);
	}

	public static void serialize(KeyReference keyReference, Payload payload, boolean forPublic, boolean blobsForPublic, boolean allBlobs) {
		// Null reference or payload leaves the payload unchanged.
		if (keyReference == null || payload == null)
			return;

		// Nested wrappers are all stripped. Each one sets forPublic, but blobsForPublic keeps the
		// caller's value, so blob choice is unaffected.
		while (keyReference instanceof PublicReference) {
			keyReference = ((PublicReference) keyReference).keyReference;
			forPublic = true;
		}

		// Called before any data is read from the reference.
		if (keyReference instanceof RefreshableKeyReference)
			((RefreshableKeyReference) keyReference).reference();

		if (keyReference instanceof ExternalKeyReference) {
			final ExternalKeyReference externalKeyReference = (ExternalKeyReference) keyReference;

			if (allBlobs) {
				serializeExternalKeyReferenceAllBlobs(externalKeyReference, payload);
			} else {
				serializeExternalKeyReference(externalKeyReference, payload, blobsForPublic);
			}
			// The label part is written unless omitLabelOnExternalFlag is set, or
			// emptyLabelOnExternalFlag is set while leavePasswordOnExternalFlag is off.
			if (!omitLabelOnExternalFlag && (!emptyLabelOnExternalFlag || leavePasswordOnExternalFlag))
				if (externalKeyReference instanceof ExternalNamedKeyReference)
					serializeNamedReference(new UnlabledReference((NamedReference) keyReference), payload, forPublic);
		} else if (keyReference instanceof NamedReference) {
			serializeNamedReference((NamedReference) keyReference, payload, forPublic);
		} else {
			// Any reference that is neither external nor named is rejected.
			throw new IllegalStateException("unexpected KeyReference type " + keyReference.getClass().getName());
		}
	}

	private static void serializeNamedReference(final NamedReference keyReference, final Payload payload, boolean forPublic) {
		assert keyReference != null;
		assert payload != null;

		boolean externalFlag = false;
		// Every KEY_ACCESS_FLAG part is scanned and the last one decides externalFlag. The scan is
		// skipped when all three flags are off, leaving externalFlag false.
		if (omitLabelOnExternalFlag || emptyLabelOnExternalFlag || adjustTokenFlagForExternalFlag)
			for (final PayloadPart flags : payload.findx(PayloadTypes.KEY_ACCESS_FLAG)) {
				assert flags != null;
				final int ff = flags.getInt();
				externalFlag = (ff & PrimusKeyAttributes.ACCESS_EXTERNAL_OBJECT) != 0;
			}

		// With omitLabelOnExternalFlag, external keys get neither label nor password hash.
		if (externalFlag && omitLabelOnExternalFlag)
			return;

		boolean externalRenameCase = keyReference instanceof ExternalRenameNamedKeyReference;
		byte[]
				label = keyReference.getLabel(),
				passwordHash = keyReference.getPasswordHash();

		// serialize a label with length 0 if not renaming, unless dontSuppressName is set
		final Boolean dsn = dontSuppressName.get();
		final boolean dsnb = dsn != null && dsn;
		// The label is kept for renaming references, and for any key when dontSuppressName is true
		// on this thread.
		if (!dsnb && externalFlag && emptyLabelOnExternalFlag && label != null && !externalRenameCase)
			label = new byte[0];

		// omit the password hash unless configured to leave it
		if (!dsnb && externalFlag && !leavePasswordOnExternalFlag && !externalRenameCase)
			passwordHash = null;

		if (label != null)
			payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, label));
		// Public serialization and noKeyPasswords drop the password hash regardless of the
		// external-key handling above.
		if (!forPublic && !noKeyPasswords && passwordHash != null)
			payload.add(new PayloadPart(PayloadTypes.KEYPASS_BYTES, passwordHash));
	}

	private static void serializeExternalKeyReference(final ExternalKeyReference keyReference, final Payload payload, final boolean forPublic) {
		assert keyReference != null;
		assert payload != null;

		// {private,public} blob
		int index = forPublic ? 1 : 0;
		// Example with publicSerializedFirst true: forPublic false gives index 1 and forPublic
		// true gives 0. With only one blob, index 1 falls back to 0.
		index = publicSerializedFirst ? 1 - index : index;
		index = (keyReference.getNumberOfExternalDatas() == 1 && index == 1) ? 0 : index;
		addData(payload, keyReference.getExternalData(index));
	}

	/**
	 * Sends every blob in stored order.
	 */
	private static void serializeExternalKeyReferenceAllBlobs(final ExternalKeyReference keyReference, final Payload payload) {
		assert keyReference != null;
		assert payload != null;

		// all {private,public} blobs
		for (byte[] data : keyReference.getExternalDatas()) {
			addData(payload, data);
		}
	}

	private static void addData(final Payload payload, byte[] data) {
		// Null blobs are skipped, adding no part.
		if (data != null)
			payload.add(new PayloadPart(PayloadTypes.EXTERNAL_KEY, data));
	}

}
