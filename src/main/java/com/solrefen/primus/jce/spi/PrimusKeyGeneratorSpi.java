/*
 * Generates symmetric keys inside the HSM for the JCE KeyGenerator API and returns them as key
 * objects that reference the HSM key. The constructor maps the algorithm name to an HSM command,
 * an optional algorithm type and a default key size. engineGenerateKey sends one generate request
 * per payload layout over the shared broker, stopping at the first layout the HSM accepts. It
 * wraps the resulting reference in the key object class that matches the algorithm. When
 * configured, it also exports a copy of the key and attaches it to the returned object, which then
 * answers Callable.call() with that copy.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.CamelliaSecretKeyObject;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.ExternalNamedKeyReference;
import com.solrefen.primus.jce.object.HMACSecretKeyObject;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.NamedReference;
import com.solrefen.primus.jce.object.PresetNamedKeyReference;
import com.solrefen.primus.jce.object.SecretKeyObject;
import com.solrefen.primus.jce.object.TDEASecretKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.Callable;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Represents the Primus SPI KeyGeneratorSpi implementation of javax.crypto.KeyGeneratorSpi.
 *
 */
public class PrimusKeyGeneratorSpi extends KeyGeneratorSpi {
    /**
     * Class-wide counters: the constructor and engineGenerateKey each record an event, and
     * generation time is tracked as a minimum and a maximum.
     */
    private final static Statistics stats = Statistics.get(PrimusKeyGeneratorSpi.class);


    /**
     * Default key size in bits for every algorithm except TDEA and DDEA; it is sent to the HSM in
     * bytes, so 256 becomes 32.
     */
    public static final int DEFAULTKEYSIZE = 256;
    /**
     * For TDEA and DDEA, these defaults also decide whether a key size field is sent: if the
     * requested size equals the default, the field is left out.
     */
    public static final int DEFAULTKEYSIZE_TDEA = 168;
    public static final int DEFAULTKEYSIZE_DDEA = 112;
    static boolean implementPassword = true;
    /**
     * Read once when the class loads and true by default; it only controls whether the algorithm
     * type field is added for ChaCha20 and Poly1305.
     */
    private static final boolean chachaWithKeyType = PrimusJceConfiguration.getBooleanProperty("chachaWithKeyType",true);
    /**
     * Each instance gets its own broker over the shared transport, and this generator's requests
     * all go through it.
     */
    private final com.solrefen.primus.jce.broker.RequestBroker broker = com.solrefen.primus.jce.broker.RequestBroker.getBroker(com.solrefen.primus.jce.transport.SharedTransport.getSharedTransport());
    /**
     * One transaction number is drawn per instance and reused for every request this generator
     * sends.
     */
    private final int session = com.solrefen.primus.jce.session.HsmTransactionNumber.INSTANCE.next();
    private int keysize = DEFAULTKEYSIZE;
    private final String algorithm;
    /**
     * Used to register cleanup hooks for ephemeral keys, to export key material, and to record
     * external named keys.
     */
    private final PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(broker.getTransport());
    /**
     * Holds the HSM command chosen by the constructor; it stays -1 only when the algorithm name is
     * null.
     */
    private int algoCmd = -1;  // -1: no algorithm known, the AES command is used
    /**
     * Stays -1 unless the name is ChaCha20 or Poly1305; while it is -1, no algorithm type field is
     * sent.
     */
    private int algoType = -1;


    /**
     * The algorithm name is taken from SpiHelper's record of the last KeyGenerator algorithm
     * requested.
     */
    public PrimusKeyGeneratorSpi() {
        this(SpiHelper.getLastAlgorithm("KeyGenerator"));
    }

    /**
     * Names that match none of the listed algorithms, such as HMAC names, fall through to the
     * generic symmetric key command with no type and the 256-bit default. TDEA and DDEA also
     * replace the default key size.
     */
    protected PrimusKeyGeneratorSpi(final String algorithm) {

        stats.event("PrimusKeyGeneratorSpi");
        this.algorithm = algorithm;
        if (algorithm != null) {
            if (Algorithm.isEquivalent(algorithm, "AES")) {
                algoCmd = JceCommands.KEY_GENERATOR_GENERATE_AES_KEY;
            } else if (Algorithm.isEquivalent(algorithm, "Camellia")) {
                algoCmd = JceCommands.KEY_GENERATOR_GENERATE_CAMELLIA_KEY;
            } else if (Algorithm.isEquivalent(algorithm, "TDEA")) {
                algoCmd = JceCommands.CREATE_TDEA_KEY;
                keysize = DEFAULTKEYSIZE_TDEA;
            } else if (Algorithm.isEquivalent(algorithm, "DDEA")) {
                algoCmd = JceCommands.CREATE_DDEA_KEY;
                keysize = DEFAULTKEYSIZE_DDEA;
            } else if (Algorithm.isEquivalent(algorithm, "ChaCha20")) {
                algoCmd = JceCommands.CREATE_SYMMETRIC_KEY;
                algoType = KeyAlgorithmTypes.CHACHA20;
            } else if (Algorithm.isEquivalent(algorithm, "Poly1305")) {
                algoCmd = JceCommands.CREATE_SYMMETRIC_KEY;
                algoType = KeyAlgorithmTypes.POLY1305;
            } else {
                algoCmd = JceCommands.CREATE_SYMMETRIC_KEY;
            }
        }
    }

    /**
     * The random source is ignored because the key material is generated inside the HSM.
     */
    @Override
    protected void engineInit(final SecureRandom random) {
        //nop
    }

    /**
     * Only IvParameterSpec is accepted, and its IV length sets the key size: a 16-byte IV gives 16
     * * 8 = 128 bits. Any other spec, or null, is rejected.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("null parameter spec");
        }
        if (params instanceof javax.crypto.spec.IvParameterSpec) {
            final javax.crypto.spec.IvParameterSpec ivps = (javax.crypto.spec.IvParameterSpec) params;
            final int keysize = ivps.getIV().length * 8;
            engineInit(keysize, random);
        } else {
            throw new InvalidAlgorithmParameterException("unsupported parameter spec: " + params.getClass().getName());
        }
    }

    /**
     * Stores the key size as given, with no range check here. TDEA and DDEA sizes other than their
     * defaults are sent to the HSM, and a hint is attached if the HSM rejects them.
     */
    @Override
    protected void engineInit(final int keysize, final SecureRandom random) {
        this.keysize = keysize;
        engineInit(random);
    }

    /**
     * The attachExported setting is read again on every call, so a configuration change takes
     * effect on the next key without rebuilding the generator.
     */
    @Override
    protected SecretKey engineGenerateKey() {

        stats.event("engineGenerateKey");
        Loggers.API_LOG.log("generateKey");
        final long start = System.currentTimeMillis();
        final boolean attachExported = PrimusJceConfiguration.getBooleanProperty("PrimusKeyGeneratorSpi.attachExported", false);
        final SecretKey k = generateKey(attachExported);
        final long took = System.currentTimeMillis() - start;
        stats.min("generateKeyPair-took-millis-min", took);
        stats.max("generateKeyPair-took-millis-max", took);

        return k;
    }

    private SecretKey generateKey(final boolean doExport) {
        return (doExport ? generateKeyWithExported() : generateKey());
    }

    /**
     * A command of -1 falls back to AES generation. A fresh key reference from the factory
     * describes the key to create. The HSM's reply replaces it, but the initial reference is kept
     * for the external data object step at the end.
     */
    private SecretKey generateKey() {
        final int cmd = (algoCmd == -1) ? JceCommands.KEY_GENERATOR_GENERATE_AES_KEY : algoCmd;

        KeyReference keyref = KeyReferenceFactory.newKeyReference(broker);
        assert (keyref != null);

        final KeyReference initialkeyref = keyref;

        SpiException failure = null;
        // payload layouts to try in turn; the next one is tried if the HSM rejects the fields
        final int[] addAttributesAfterTypeTries = new int[]{
                PayloadTypes.KEYSIZE_INT32,
                PayloadTypes.LABEL_UTF8STRING
        };
        // First layout: key size and type, then attributes, then the serialized key reference.
        // Second layout: key size and type, then label, attributes and optional password hash
        // taken from the reference as a NamedReference. Only an unknown datatype or excess fields
        // status moves on to the next layout.
        for (int i : addAttributesAfterTypeTries) {
            final int addAttributesAfterType = i;
            final Payload payload = new Payload();
            boolean suppressKeysizeParameter = false;
            PrimusProviderException hint = null;
            // For TDEA with the default 168 bits the key size field is omitted. A request for 192
            // bits instead sends 24 bytes and keeps a hint to attach if the HSM refuses.
            if (algoCmd == JceCommands.CREATE_TDEA_KEY) {
                suppressKeysizeParameter = true;
                if (keysize != DEFAULTKEYSIZE_TDEA && keysize > 0) {
                    suppressKeysizeParameter = false;
                    hint = new PrimusProviderException("[hint] TDEA usually dislikes keysizes other than " + DEFAULTKEYSIZE_TDEA + " (" + keysize + " requested)");
                }
            } else if (algoCmd == JceCommands.CREATE_DDEA_KEY) {
                suppressKeysizeParameter = true;
                if (keysize != DEFAULTKEYSIZE_DDEA && keysize > 0) {
                    suppressKeysizeParameter = false;
                    hint = new PrimusProviderException("[hint] DDEA probably dislikes keysizes other than " + DEFAULTKEYSIZE_DDEA + " (" + keysize + " requested)");
                }

            }
            if (!suppressKeysizeParameter) {
                payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keysize / 8));
            }
            if(chachaWithKeyType){
                if(algoType != -1){
                    payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, algoType));
                }
            }
            // The first layout adds attributes here, before the reference is serialized. The label
            // layout adds them after the label instead.
            if (addAttributesAfterType == PayloadTypes.KEYSIZE_INT32) {
                KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());
            }
            if (addAttributesAfterType == PayloadTypes.LABEL_UTF8STRING) {
                payload.add(new PayloadPart(PayloadTypes.LABEL_UTF8STRING, ((NamedReference) keyref).getLabel()));
                KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());
                final byte[] passwordHash = ((NamedReference) keyref).getPasswordHash();
                if (passwordHash != null) {
                    payload.add(new PayloadPart(PayloadTypes.KEYPASS_BYTES, passwordHash));
                }

            } else {
                KeyReferenceSerialization.serialize(keyref, payload);
            }

            // On success the reply is turned into an external key reference that replaces the
            // local one, and the flag that allows persisting is set on it. Clearing failure and
            // breaking out makes this layout final.
            try {
                final Request req = new Request(session, cmd, payload);
                final Response r = broker.getResponseForRequest(req);
                SpiHelper.checkStatus(r, new Object[]{new AnnotationsFormatter("for", keyref)});
                keyref = ExternalKeyReferenceFactory.from(r, keyref);
                ExternalKeyReference.setPersistingIsLicensed(keyref, broker);

                failure = null;
                break; // success, done
            } catch (SpiException e) {
                // The hint is chained as the cause of any SpiException, not only of the status
                // codes that lead to a retry.
                if (hint != null) {
                    e.initCause(hint);  // a non-default keysize was requested for TDEA/DDEA
                }
                final int status = e.getStatus();
                if (status == StatusIds.UNKNOWN_DATATYPE || status == StatusIds.EXCESS_FIELDS) {
                    // Reaching the last layout means there is nothing left to try, so its
                    // rejection is thrown to the caller instead of being kept.
                    if (addAttributesAfterType == addAttributesAfterTypeTries[addAttributesAfterTypeTries.length - 1]) {
                        throw e;
                    } else {
                        failure = e;
                        continue;
                    }
                } else {
                    throw e;
                }
            }

        }
        if (failure != null) { // did not succeed at all
            throw failure;
        }
        // The algorithm name is matched first. If no name matches, the command picks the class, so
        // a generator with no name that used the AES command still gets an AES key object. Every
        // other command gets a generic SecretKeyObject carrying the algorithm name.
        KeyObject key;
        if (Algorithm.isEquivalent(algorithm, "AES")) {
            key = new AESSecretKeyObject(keyref);
        } else if (Algorithm.isEquivalent(algorithm, "Camellia")) {
            key = new CamelliaSecretKeyObject(keyref);
        } else if (Algorithm.isEquivalent(algorithm, "TDEA") || Algorithm.isEquivalent(algorithm, "DDEA")) {
            key = new com.solrefen.primus.jce.object.TDEASecretKeyObject(keyref);
        } else if (Algorithm.startsEquivalent(algorithm, "HMAC")) {
            key = new com.solrefen.primus.jce.object.HMACSecretKeyObject(keyref, algorithm);
        } else if (cmd == JceCommands.KEY_GENERATOR_GENERATE_AES_KEY) {
            key = new AESSecretKeyObject(keyref);
        } else if (cmd == JceCommands.KEY_GENERATOR_GENERATE_CAMELLIA_KEY) {
            key = new com.solrefen.primus.jce.object.CamelliaSecretKeyObject(keyref);
        } else if (cmd == JceCommands.CREATE_TDEA_KEY || cmd == JceCommands.CREATE_DDEA_KEY) {
            key = new com.solrefen.primus.jce.object.TDEASecretKeyObject(keyref);
        } else {
            key = new SecretKeyObject(keyref, algorithm);
        }

        // Ephemeral keys get a cleanup hook registered with the transport configuration and the
        // keystore, so the HSM key can be removed later.
        final boolean ephemeral = (keyref instanceof EphemeralKeyReference);
        if (ephemeral) {
            EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(
                    broker.getTransport().getTransportConfiguration(),
                    key, keystore);
        }

        // This applies only when the test switch is on, the initial reference was a preset named
        // one, and the HSM returned an external named reference. The key is then recorded in the
        // keystore under the preset name and password hash.
        if (PrimusKeyStoreSpi.externalKeysAsDataObjectsTest && keyref instanceof ExternalNamedKeyReference
                && initialkeyref instanceof PresetNamedKeyReference) {
            final PresetNamedKeyReference namedKeyReference = (PresetNamedKeyReference) initialkeyref;
            keystore.setExternalKeyAsDataObject(namedKeyReference.getName(),
                    namedKeyReference.getPasswordHash(),
                    (ExternalNamedKeyReference) keyref);
        }
        return (javax.crypto.SecretKey) key;
    }

    /**
     * Generation runs with extractable forced on and sensitive forced off so the key can then be
     * exported. Both flags are restored in nested finally blocks, in reverse order, even if
     * generation or export throws. The algorithm used to pick a wrapper comes from the generated
     * object, and each cast assumes generateKey chose the matching class.
     */
    private SecretKey generateKeyWithExported() {
        final Boolean extractableFlag = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE);
        PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, Boolean.TRUE);
        try {
            final Boolean sensitiveFlag = PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE);
            PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, Boolean.FALSE);
            try {
                final SecretKey key = generateKey();
                final KeyObject keyObject = ((KeyObject) key);
                final String algorithm = keyObject.getAlgorithm();
                final SecretKey exportedKey = (SecretKey) keystore.exportSymmetricKey(keyObject.getKeyReference(), algorithm);
                if (Algorithm.isEquivalent(algorithm, "AES")) {
                    return new AnnotatedAESSecretKeyObject((AESSecretKeyObject) key, exportedKey);
                } else if (Algorithm.isEquivalent(algorithm, "Camellia")) {
                    return new AnnotatedCamelliaSecretKeyObject((CamelliaSecretKeyObject) key, exportedKey);
                } else if (Algorithm.isEquivalent(algorithm, "TDEA") || Algorithm.isEquivalent(algorithm, "DDEA")) {
                    return new AnnotatedTDEASecretKeyObject((TDEASecretKeyObject) key, exportedKey);
                } else if (Algorithm.startsEquivalent(algorithm, "HMAC")) {
                    return new AnnotatedHMACSecretKeyObject((HMACSecretKeyObject) key, exportedKey);
                } else {
                    return new AnnotatedSecretKeyObject((SecretKeyObject) key, exportedKey);
                }
            } finally {
                PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, sensitiveFlag);
            }
        } finally {
            PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, extractableFlag);
        }
    }

    /**
     * Rebuilt from the base key's reference, and call() returns the exported copy. The same
     * pattern is repeated for Camellia, TDEA, HMAC and the generic key objects below.
     */
    private static class AnnotatedAESSecretKeyObject extends AESSecretKeyObject implements Callable<SecretKey> {
        private final static long serialVersionUID = 4706670785152841300L;
        private final SecretKey annotation;

        public AnnotatedAESSecretKeyObject(final AESSecretKeyObject base, final SecretKey annotation) {
            super(base.getKeyReference());
            this.annotation = annotation;
        }

        @Override
        public SecretKey call() throws Exception {
            return annotation;
        }
    }

    private static class AnnotatedCamelliaSecretKeyObject extends CamelliaSecretKeyObject implements Callable<SecretKey> {
        private final static long serialVersionUID = 5556430610421778430L;
        private final SecretKey annotation;

        public AnnotatedCamelliaSecretKeyObject(final CamelliaSecretKeyObject base, final SecretKey annotation) {
            super(base.getKeyReference());
            this.annotation = annotation;
        }

        @Override
        public SecretKey call() throws Exception {
            return annotation;
        }
    }

    private static class AnnotatedTDEASecretKeyObject extends TDEASecretKeyObject implements Callable<SecretKey> {
        private final static long serialVersionUID = -413082006385414176L;
        private final SecretKey annotation;

        public AnnotatedTDEASecretKeyObject(final TDEASecretKeyObject base, final SecretKey annotation) {
            super(base.getKeyReference());
            this.annotation = annotation;
        }

        @Override
        public SecretKey call() throws Exception {
            return annotation;
        }
    }

    /**
     * The HMAC and generic wrappers also copy the base's algorithm name, because their superclass
     * constructors need it.
     */
    private static class AnnotatedHMACSecretKeyObject extends HMACSecretKeyObject implements Callable<SecretKey> {
        private final static long serialVersionUID = 1302421700736272344L;
        private final SecretKey annotation;

        public AnnotatedHMACSecretKeyObject(final HMACSecretKeyObject base, final SecretKey annotation) {
            super(base.getKeyReference(), base.getAlgorithm());
            this.annotation = annotation;
        }

        @Override
        public SecretKey call() throws Exception {
            return annotation;
        }
    }

    private static class AnnotatedSecretKeyObject extends SecretKeyObject implements Callable<SecretKey> {
        private final static long serialVersionUID = -3053308924612080712L;
        private final SecretKey annotation;

        public AnnotatedSecretKeyObject(final SecretKeyObject base, final SecretKey annotation) {
            super(base.getKeyReference(), base.getAlgorithm());
            this.annotation = annotation;
        }

        @Override
        public SecretKey call() throws Exception {
            return annotation;
        }
    }
}
