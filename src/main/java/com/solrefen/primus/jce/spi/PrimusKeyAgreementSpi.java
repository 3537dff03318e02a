/*
 * Performs Diffie-Hellman style key agreement for DH, EC and X25519 keys whose private half is
 * held on an HSM, reached through a request broker over a shared transport. init picks one of
 * three private-key slots and clears the other two, so at most one kind is active. engineDoPhase
 * takes the peer public key, decoding an X.509 encoding as DH and then as EC if needed. An
 * intermediate phase sends a DERIVE_KEY_UPDATE request and returns its result as a public key; the
 * last phase only stores the peer key, and the shared value is then fetched eagerly or on the
 * first generateSecret call. generateSecret either returns raw bytes, truncates them into a local
 * SecretKeySpec, or asks the HSM to derive a key object with DERIVE_KEY; each path then clears the
 * phase state so another doPhase can follow.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.naming.Oid;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.CamelliaSecretKeyObject;
import com.solrefen.primus.jce.object.Curve25519PrivateKeyObject;
import com.solrefen.primus.jce.object.DHPrivateKeyObject;
import com.solrefen.primus.jce.object.ECPrivateKeyObject;
import com.solrefen.primus.jce.object.EdPrivateKeyObject;
import com.solrefen.primus.jce.object.EdPublicKeyObject;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.HMACSecretKeyObject;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.SecretKeyObject;
import com.solrefen.primus.jce.object.TDEASecretKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.spec.Curve25519PublicKeyImpl;
import com.solrefen.primus.jce.spec.DHX942ParameterSpec;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.DhAlgorithms;
import com.solrefen.primus.jce.spi2.ECHelper;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PrimusKeyAgreementSpi extends KeyAgreementSpi {

    /**
     * Shared by every instance of this class; records event counts and the minimum and maximum
     * durations of doPhase and generateSecret.
     */
    private static final Statistics stats=Statistics.get(PrimusKeyAgreementSpi.class);
    /**
     * Per-thread override read in engineDoPhase and engineGenerateSecret(String); a null value
     * means the dhCreateHsmBasedSecretKeys setting applies, and a value set on a thread stays in
     * force there until it is changed.
     */
    public static final ThreadLocal<Boolean> createHsmBasedSecretKeys=new ThreadLocal<Boolean>(); // if set, overrides the dhCreateHsmBasedSecretKeys configuration
    /**
     * When false, and no HSM-based key is wanted, the last phase computes the shared value right
     * away instead of waiting for getSecret.
     */
    private final boolean lateMixin = PrimusJceConfiguration.getBooleanProperty("lateMixin", true); // think "lazy key generation"
    private final boolean dhCreateHsmBasedSecretKeys = PrimusJceConfiguration.getBooleanProperty("dhCreateHsmBasedSecretKeys", false); // should secret keys be created on the HSM
    /**
     * Consulted only by keySizeSpec for algorithm names it does not recognise: true uses every
     * material bit, false falls back to the AES size ladder.
     */
    private final boolean defaultUnknownAlgorithmKeySizeIsAllMaterialBits=PrimusJceConfiguration.getBooleanProperty("defaultUnknownAlgorithmKeySizeIsAllMaterialBits", false);
    /**
     * When true, a "TlsPremasterSecret" request receives all material bits instead of the default
     * AES-sized key.
     */
    private final boolean handleTlsPremasterSecret=PrimusJceConfiguration.getBooleanProperty("handleTlsPremasterSecret", true);
    private final boolean materialSizeRoundUp=PrimusJceConfiguration.getBooleanProperty("materialSizeRoundUp", true);
    /**
     * When true, init runs KeyObject.checkPrimusKey on the private key before dispatching on its
     * type.
     */
    private final boolean checkKeyUponInit=PrimusJceConfiguration.getBooleanProperty("checkKeyUponInit", true);

    /**
     * Every request of this instance goes through this broker, and the keystore below is built on
     * the same transport, so derived keys and their cleanup use one connection.
     */
    private final RequestBroker broker= RequestBroker.getBroker(SharedTransport.getSharedTransport());

    /**
     * Session id placed in every request; it is volatile and is replaced on init when
     * SpiHelper.doNewSessionOnInit is set.
     */
    private volatile int session= SpiHelper.newsessionObject().intValue();
    private void donewsession() { session = SpiHelper.newsessionObject().intValue(); }

    /**
     * Converts a bit count to the byte count sent as KEYSIZE_INT32 and used to cut local secrets,
     * e.g. 129 bits gives 17 bytes with rounding up and 16 without; a negative count always maps
     * to -1.
     */
    private int materialBitsToBytes(int bits) { return materialSizeRoundUp ? (bits < 0 ? -1 : (bits + 7) / 8) : (bits < 0 ? -1 : bits / 8); }


    /**
     * keystore to register ephemeral keys with for cleanup
     */
    private final PrimusKeyStoreSpi keystore = new PrimusKeyStoreSpi(broker.getTransport());


    /**
     * After any init exactly one of key, eckey and curve25519key is non-null; the last*PublicKey
     * fields hold the peer key of the final phase, and secret, ecsecret and curve25519secret cache
     * the value computed from it.
     */
    private DHPrivateKeyObject key=null;
    private DHPublicKey lastPublicKey=null;
    private DHPublicKey secret=null;
    /**
     * Parameters given to init for a DH key; checked against every peer key in doPhase and merged
     * by getParams in mixin and leftPad.
     */
    private DHParameterSpec params=null;
    private ECPrivateKeyObject eckey=null;
    private ECPublicKey lastecPublicKey=null;
    private ECPublicKey ecsecret=null;
    private ECParameterSpec ecparams=null;
    /**
     * Only set for EC keys; mixinHsm reads its mode, IV and bit count, while mixinec refuses to
     * run when it is non-null.
     */
    private PrimusSpecs.EcDhParameterSpec ecdhparams = null;
    private Curve25519PrivateKeyObject curve25519key=null;
    private PrimusSpecs.Curve25519PublicKey lastcurve25519PublicKey=null;
    private PrimusSpecs.Curve25519PublicKey curve25519secret=null;


    /**
     * Both constructors only record a statistics event; all set-up happens in the field
     * initialisers and in init.
     */
    public PrimusKeyAgreementSpi() { this((String) null); }
    protected PrimusKeyAgreementSpi(String algorithm) { // TODO: use algorithm
        stats.event("PrimusKeyAgreementSpi");
    }

    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        stats.event("keyagreement-init");
        init(key, null);
    }

    /**
     * Dispatches on the private key class; Ed keys are tested before the Curve25519 and EC
     * branches so they are refused outright, and any other class ends in InvalidKeyException.
     */
    private void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {

        if (key == null)
            throw new InvalidKeyException("key is null");

        if (checkKeyUponInit)
            KeyObject.checkPrimusKey(key);
        if (key instanceof DHPrivateKeyObject) {

            // A null parameter spec is accepted and means the key's own parameters are used.
            if (params != null && !(params instanceof DHParameterSpec))
                throw new InvalidKeyException("parameters are not a DHParameterSpec, but of type " + params.getClass().getName());

            initdh((DHPrivateKeyObject) key, (DHParameterSpec) params);
        } else if (key instanceof EdPrivateKeyObject) {
            throw new InvalidKeyException("Ed key is unsupported in key agreements; use curve25519 instead");
        } else if (key instanceof Curve25519PrivateKeyObject) {
            // NB: we silently ignore params for X25519
            initCurve25519((Curve25519PrivateKeyObject) key);
        } else if (key instanceof ECPrivateKeyObject) {

            // An EC key accepts no parameters, a plain ECParameterSpec to be checked against the
            // key, or an EcDhParameterSpec that selects the HSM derivation mode; both fields stay
            // null when nothing is given.
            if (params == null) {
                initec((ECPrivateKeyObject) key, (ECParameterSpec) null, (PrimusSpecs.EcDhParameterSpec) null);
            } else if (params instanceof ECParameterSpec) {
                initec((ECPrivateKeyObject) key, (ECParameterSpec) params, (PrimusSpecs.EcDhParameterSpec) null);
            } else if (params instanceof PrimusSpecs.EcDhParameterSpec) {
                initec((ECPrivateKeyObject) key, (ECParameterSpec) null, (PrimusSpecs.EcDhParameterSpec) params);
            } else
                throw new InvalidKeyException("parameters are not a ECParameterSpec, nor a PrimusSpecs.EcDhParameterSpec, but of type " + params.getClass().getName());

        } else
            throw new InvalidKeyException("key is of unsupported type " + key.getClass().getName());

        // Runs only after a successful init, so a failed init keeps the previous session.
        if (SpiHelper.doNewSessionOnInit)
            donewsession();
    }

    @SuppressWarnings("ThrowableResultIgnored")
    private void initdh(DHPrivateKeyObject dkey, DHParameterSpec dparams) throws InvalidKeyException {
        assert(dkey!=null);
        // checkParams compares p, g and q only where both sides supply a value, so a null spec or
        // a missing field never causes a mismatch.
        checkParams(dparams, dkey.getParams());
        key=dkey;
        eckey=null;
        lastecPublicKey=null;
        curve25519key=null;
        lastcurve25519PublicKey=null;
        lastPublicKey=null;
        secret=null;
        // Clearing the EC and Curve25519 slots here makes later doPhase calls with those key types
        // fail with "not initialized".
        params=dparams;
    }

    @SuppressWarnings("ThrowableResultIgnored")
    private void initec(ECPrivateKeyObject ekey, ECParameterSpec eparams, PrimusSpecs.EcDhParameterSpec dparams) throws InvalidKeyException {
        assert(ekey!=null);
        // The ECParameterSpec, if given, must equal the private key's curve; an EcDhParameterSpec
        // is not checked here.
        checkParams(eparams, ekey.getParams());
        eckey=ekey;
        key=null;
        lastPublicKey=null;
        curve25519key=null;
        lastcurve25519PublicKey=null;
        lastecPublicKey=null;
        ecsecret=null;
        ecparams=eparams;
        ecdhparams=dparams;
    }

    /**
     * No parameter check is done for X25519, and any parameters passed to init never reach this
     * method.
     */
    private void initCurve25519(Curve25519PrivateKeyObject ckey) {
        assert(ckey!=null);
        // NB: we ignore any parameters
        curve25519key=ckey;
        key=null;
        lastPublicKey=null;
        eckey=null;
        lastecPublicKey=null;
        lastcurve25519PublicKey=null;
        curve25519secret=null;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        stats.event("keyagreement-init-params");
        init(key, params);
    }

    @Override @SuppressWarnings("NullableProblems")
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        stats.event("keyagreement-doPhase");
        Loggers.API_LOG.log("doPhase");

        long start = System.currentTimeMillis();

        // Both guards run before the argument is examined, so calling doPhase with no init, or
        // twice as the last phase, fails even for a bad key.
        if (this.key==null && eckey==null && curve25519key==null)
            throw new IllegalStateException("key agreement not initialized");

        // The last-phase peer key stays set until a generateSecret call clears it, which is what
        // permits a new round.
        if (lastPublicKey!=null || lastecPublicKey!=null || lastcurve25519PublicKey!=null)
            throw new IllegalStateException("last phase already done");


        DHPublicKey dhKey=null;
        ECPublicKey ecKey=null;
        PrimusSpecs.Curve25519PublicKey curve25519Key=null;


        if (key==null)
            throw new InvalidKeyException("key is null");

        // Native DH, EC and Curve25519 public key objects are used directly; anything else must
        // offer an X.509 encoding.
        if (key instanceof DHPublicKey)
            dhKey=(DHPublicKey) key;

        else if (key instanceof ECPublicKey)
            ecKey=(ECPublicKey) key;

        else if (key instanceof PrimusSpecs.Curve25519PublicKey)
            curve25519Key = (PrimusSpecs.Curve25519PublicKey) key;

        else if (Algorithm.isEquivalent(key.getFormat(), "X.509")) {

            PublicKey k=null;

            byte[] encoded=key.getEncoded();

            if (encoded==null) // probably can't happen, but checking doesn't hurt
                throw new InvalidKeyException("encoding of unsupported key type "+key.getClass().getName()+" is null");

            try {
                // The DH factory is tried first and the EC factory second; if both reject the
                // encoding, the exception from the DH attempt is the one wrapped.
                k= SunObjects.getKeyFactoryInstanceHard("DH").generatePublic(new X509EncodedKeySpec(encoded));
            } catch (InvalidKeySpecException e) {
                try {
                    k= SunObjects.getKeyFactoryInstanceHard("EC").generatePublic(new X509EncodedKeySpec(encoded));
                } catch (InvalidKeySpecException f) {
                    throw new InvalidKeyException(e);
                }
            }

            if (k instanceof DHPublicKey)
                dhKey=(DHPublicKey) k;

            else if (k instanceof ECPublicKey)
                ecKey=(ECPublicKey) k;

            else
                throw new InvalidKeyException("key is of unsupported type " + key.getClass().getName()+"; and X.509 decoding did not generate a supported type, but "+(k==null ? "null" : ("type "+k.getClass().getName())));

        } else
            throw new InvalidKeyException("key is of unsupported type " + key.getClass().getName()+"; and encoding format is not X.509, but "+key.getFormat()); // don't handle 'PKCS#8' since it's private key encoding



        PublicKey k;
        // Resolved per call so a thread-local override set between doPhase and generateSecret is
        // honoured by each separately.
        final Boolean createHsmBased=createHsmBasedSecretKeys.get();
        final boolean dhCreateHsmBasedSecretKeys=createHsmBased==null ? this.dhCreateHsmBasedSecretKeys : createHsmBased;

        if (dhKey!=null) {

            // TODO: check dhKey is valid: but how?
            if (this.key==null)
                throw new InvalidKeyException("key agreement not initialized with a DH private key");
            // The peer parameters are compared with both the init parameters and the private key's
            // own, so a mismatch against either throws before any HSM request.
            checkParams(params, dhKey.getParams());
            checkParams(this.key.getParams(), dhKey.getParams());

            if (lastPhase) {

                stats.event("keyagreement-doPhase-last");

                lastPublicKey=dhKey;
                secret=null; // TODO: do eager?
                // In the HSM-based case the raw peer key is sent later with DERIVE_KEY, so no
                // local shared value is computed here.
                if (!lateMixin && !dhCreateHsmBasedSecretKeys)
                    secret=mixin(lastPublicKey);
                // The last phase returns null; only intermediate phases return a key.
                k=null;

            } else {

                stats.event("keyagreement-doPhase-multi");
                // An intermediate phase returns the HSM's update result as a DH public key that
                // can be handed to the next party of a multi-party exchange.
                k=mixin(dhKey);
            }

        } else if (ecKey!=null) {

            // Checked before the private-key test because an EdPublicKeyObject is also an
            // ECPublicKey.
            if (ecKey instanceof EdPublicKeyObject)
                throw new InvalidKeyException("Ed key is unsupported");

            // same as the DH case above

            if (eckey==null)
                throw new InvalidKeyException("key agreement not initialized with an EC private key");
            // Same double check as for DH: init parameters and private key curve must both agree
            // with the peer curve when present.
            checkParams(ecparams, ecKey.getParams());
            checkParams(eckey.getParams(), ecKey.getParams());

            if (lastPhase) {

                stats.event("keyagreement-doPhase-last");

                lastecPublicKey=ecKey;
                ecsecret=null; // TODO: do eager?
                if (!lateMixin && !dhCreateHsmBasedSecretKeys)
                    ecsecret=mixinec(lastecPublicKey);
                k=null;

            } else {

                stats.event("keyagreement-doPhase-multi");
                k=mixinec(ecKey);
            }

        } else if (curve25519Key!=null) {

            // Unlike DH and EC, Curve25519 peer keys have no parameter check.
            if (curve25519key==null)
                throw new InvalidKeyException("key agreement not initialized with a Curve25519 private key");
            if (lastPhase) {
                stats.event("keyagreement-doPhase-last");

                lastcurve25519PublicKey=curve25519Key;
                curve25519secret=null; // TODO: do eager?
                if (!lateMixin && !dhCreateHsmBasedSecretKeys)
                    curve25519secret=mixincurve25519(lastcurve25519PublicKey);
                k=null;
            } else {
                stats.event("keyagreement-doPhase-multi");
                k=mixincurve25519(curve25519Key);
            }

        } else
            throw new IllegalStateException("unexpected");

        // Timing covers the whole call including any HSM round trip made by mixin.
        long took=System.currentTimeMillis()-start;
        stats.min("keyagreement-doPhase-took-millis-min", took);
        stats.max("keyagreement-doPhase-took-millis-max", took);
        return k;
    }

    @Override
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        stats.event("keyagreement-generateSecret");
        Loggers.API_LOG.log("generateSecret");

        long start = System.currentTimeMillis();

        // getSecret throws IllegalStateException if no last phase was done, before any state is
        // cleared.
        byte[] s=getSecret();
        assert(s!=null);

        // Clearing the peer keys and cached values ends the round; the private key and parameters
        // stay, so the same instance can run another doPhase.
        secret=null;
        ecsecret=null;
        curve25519secret=null;
        lastPublicKey=null;
        lastecPublicKey=null;
        lastcurve25519PublicKey=null;

        long took=System.currentTimeMillis()-start;
        stats.min("generateSecret-took-millis-min", took);
        stats.max("generateSecret-took-millis-max", took);


        return s;
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {

        stats.event("keyagreement-generateSecret-into-buffer");
        Loggers.API_LOG.log("generateSecret");

        long start = System.currentTimeMillis();

        byte[] s=getSecret();
        assert(s!=null);
        int length;

        length=s.length;

        // A null buffer counts as length zero; e.g. a 32-byte secret with a 40-byte buffer at
        // offset 10 leaves 30 bytes and throws ShortBufferException, and because the state is not
        // yet cleared the caller can retry with a larger buffer.
        if (length>(sharedSecret==null ? 0 : sharedSecret.length)-offset)
            throw new ShortBufferException();

        System.arraycopy(s, 0, sharedSecret, offset, length);

        secret=null;
        ecsecret=null;
        curve25519secret=null;
        lastPublicKey=null;
        lastecPublicKey=null;
        lastcurve25519PublicKey=null;

        long took=System.currentTimeMillis()-start;
        stats.min("generateSecret-took-millis-min", took);
        stats.max("generateSecret-took-millis-max", took);


        return length;
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {

        stats.event("keyagreement-generateSecret-key");
        Loggers.API_LOG.log("generateSecret");

        long start = System.currentTimeMillis();

        // Only null is refused; any other name goes to keySizeSpec and to the key classes without
        // validation.
        if (algorithm==null)
            throw new NoSuchAlgorithmException("null");
        // don't check algorithm for validity

        SecretKey k;


        final Boolean createHsmBased=createHsmBasedSecretKeys.get();
        final boolean dhCreateHsmBasedSecretKeys=createHsmBased==null ? this.dhCreateHsmBasedSecretKeys : createHsmBased;

        // The HSM path never computes the shared value locally; the local path computes it through
        // getSecret and returns plain bytes in a SecretKeySpec.
        if (dhCreateHsmBasedSecretKeys) {
            k=generateHsmSecretKey(algorithm);
        } else {
            k=generateLocalSecretKey(algorithm);
        }

        long took=System.currentTimeMillis()-start;
        stats.min("generateSecret-took-millis-min", took);
        stats.max("generateSecret-took-millis-max", took);

        return k;
    }

    private SecretKey generateHsmSecretKey(String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {

        // If no copyable flag has been chosen, the derived key is made copyable for this call and
        // the flag is put back to its unset state in finally, even when derivation throws.
        final Boolean oldCopyFlag = KeyAttributes2.getAccessFlag(PrimusKeyAttributes.ACCESS_COPYABLE);

        boolean restoreOldCopyFlag = false;
        if (oldCopyFlag == null) {
            KeyAttributes2.setAccessFlag(PrimusKeyAttributes.ACCESS_COPYABLE, Boolean.TRUE);
            restoreOldCopyFlag = true;
        }

        try {
            return generateHsmSecretKey2(algorithm);
        } finally {
            if (restoreOldCopyFlag) {
                KeyAttributes2.setAccessFlag(PrimusKeyAttributes.ACCESS_COPYABLE, oldCopyFlag);
            }
        }
    }

    private SecretKey generateHsmSecretKey2(String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {

        // Same phase check as getSecret, repeated because this path does not call getSecret.
        if (lastPublicKey==null && lastecPublicKey==null && lastcurve25519PublicKey==null)
            throw new IllegalStateException("wrong phase: last phase not yet done");


        PublicKey pu;
        KeyObject privkey;
        int materialSize;

        if (lastPublicKey!=null) {
            pu = lastPublicKey;
            privkey = key;
            DHParameterSpec params=getParams(lastPublicKey.getParams(), this.params, key.getParams());
            // Material size comes from the merged parameters, e.g. a 2048-bit p gives 2048 bits;
            // the fallback constant is used when no parameters are known.
            materialSize = params != null ? params.getP().bitLength() : 1073741823;
        } else if (lastecPublicKey!=null) {
            pu = lastecPublicKey;
            privkey = eckey;
            ECParameterSpec params=getParams(lastecPublicKey.getParams(), this.ecparams, eckey.getParams());
            if (params==null) {
                materialSize = 1073741823;
            } else {
                // see also engineGenerateSecret()
                materialSize = DSAHelper.padToFromParameters(params, false, true) * 8;
            }
        } else if (lastcurve25519PublicKey!=null) {
            pu = lastcurve25519PublicKey;
            privkey = curve25519key;
            // X25519 raw key size is always 32 bytes / 256 bits, see also engineGenerateSecret()
            materialSize = 256;
        } else
            throw new IllegalStateException("unexpected");

        // round up to whole bytes
        while (materialSize%8!=0)
            materialSize++;

        // A suffix such as "_128" overrides the algorithm default; keySizeSpec throws if the
        // suffix asks for more than the material holds.
        int keySize=keySizeSpec(algorithm, materialSize);

        if (materialSize<keySize)
            throw new PrimusProviderException("short of material (" + materialSize + " bits) for key (" + keySize + " bits)");

        assert(keySize<=materialSize);

        // Strips the size suffix and resolves an OID string if one was given, e.g. "AES_128"
        // becomes "AES".
        String rawAlgorithm = Oid.fromOidOrInput(algorithmWithoutKeySizeSuffix(algorithm));
        KeyReference keyref = privkey.getKeyReference();

        // The private key's reference goes with the request so the HSM combines its own private
        // key with the peer value.
        SecretKey key= mixinHsm(pu, keySize, rawAlgorithm, keyref);

        // TODO: is this really the pattern we want?
        secret=null;
        ecsecret=null;
        curve25519secret=null;
        lastPublicKey=null;
        lastecPublicKey=null;
        lastcurve25519PublicKey=null;

        return key;
    }

    private SecretKey mixinHsm(PublicKey key, int keySize, String algorithm, KeyReference keyReference) throws InvalidKeyException, NoSuchAlgorithmException {

        assert(key!=null);
        assert(algorithm!=null);

        // -1 means the name is unknown to KeyAlgorithmTypes; an upper-cased name is tried once
        // before giving up, and -1 leaves the type out of the request.
        int algo= KeyAlgorithmTypes.getConstant(algorithm);
        if (algo==-1)
            algo= KeyAlgorithmTypes.getConstant(algorithm.toUpperCase(Locale.US));


        // Fresh reference for the key to be derived; it is serialised after the private key's
        // reference and replaced by the one built from the response.
        KeyReference keyref= KeyReferenceFactory.newKeyReference(broker);

        byte[] y;
        byte[] sharedData=null;
        int dhalg;

        if (key instanceof DHPublicKey) {
            DHPublicKey dhkey=(DHPublicKey) key;
            // DH sends the peer's Y; only X9.42 parameters set an explicit method, other DH keys
            // send none and leave the choice to the HSM.
            y=BigIntegerEncoding.encode(dhkey.getY());
            boolean isDHX942=dhkey.getParams() instanceof DHX942ParameterSpec;
            if (isDHX942) {
                dhalg = DhAlgorithms.DL_DH_X942_NONE;
            } else
                dhalg=-1; // TODO: get from keyref to be compatible with JSS?
        } else if (key instanceof ECPublicKey) {
            // EC sends the DER form of the peer point; without ECDH parameters plain EC DH is
            // requested.
            y=DSAHelper.derifyECPoint(((ECPublicKey) key).getW(), new Key[]{key});

            PrimusSpecs.EcDhParameterSpec ep=ecdhparams;
            if (ep==null) {
                dhalg = DhAlgorithms.EC_DH1_NONE;
            } else {
                final String mode=ep.getMode();
                dhalg=DhAlgorithms.getConstant(mode);
                if (dhalg==-1)
                    throw new IllegalArgumentException("unknown ECDH parameters mode "+mode);
                // The IV is sent as EC shared data, and a bit count in the parameters replaces the
                // key size computed from the algorithm name.
                sharedData=ep.getIv();
                Integer desiredBits=ep.getBits();
                if (desiredBits!=null)
                    keySize=desiredBits;
            }
        } else if (key instanceof PrimusSpecs.Curve25519PublicKey) {
            // X25519 sends the raw public bytes and uses the same plain EC DH method.
            y=((PrimusSpecs.Curve25519PublicKey) key).getRaw();
            dhalg = DhAlgorithms.EC_DH1_NONE;
        } else
            throw new IllegalStateException("unexpected");


        Response r;
        int status;

        // retry with a fallback object algorithm type, then without one, if the HSM rejects it
        for (;;) {

            Payload payload = new Payload();
            // Sent in bytes, e.g. a 256-bit key gives 32.
            payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, materialBitsToBytes(keySize)));

            if (algo != -1)
                payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, algo));
            if (dhalg != -1)
                payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, dhalg));

            // Key attributes such as the copyable flag set by generateHsmSecretKey are attached to
            // the new reference here.
            KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());

            payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, y));
            if (sharedData!=null)
                payload.add(new PayloadPart(PayloadTypes.EC_SHARED_DATA, sharedData));

            // The order matters to the request: the private key reference first, then the
            // reference for the derived key.
            KeyReferenceSerialization.serialize(keyReference, payload);
            KeyReferenceSerialization.serialize(keyref, payload);

            Request req = new Request(session, JceCommands.DERIVE_KEY, payload);
            r = broker.getResponseForRequest(req);
            assert (r!=null);

            status = r.getStatus();

            // Only these two statuses cause a retry; success or any other error leaves the loop at
            // once.
            if (status != Pkcs11StatusIds.ATTRIBUTE_VALUE_INVALID && status != StatusIds.UNKNOWN_DATATYPE)
                break;

            if (algo == -1) {
                algo = 30;
                continue;
            }
            if (algo == 30)
                break;
            algo = -1;
        }

        // Status of the last attempt is handed to SpiHelper.checkStatus, so a key type rejected on
        // every attempt ends here.
        SpiHelper.checkStatus(status);

        // The reference returned to the caller is the one built from the HSM response.
        keyref= ExternalKeyReferenceFactory.from(r, keyref);

        ExternalKeyReference.setPersistingIsLicensed(keyref, broker);

        assert(algorithm!=null);

        final SecretKey skey;
        // The wrapper class follows the stripped algorithm name; HMAC names match by prefix and
        // keep the full name, and any other name becomes a generic SecretKeyObject.
        if (Algorithm.isEquivalent(algorithm,"AES"))
            skey=new AESSecretKeyObject(keyref);
        else if (Algorithm.isEquivalent(algorithm,"Camellia"))
            skey=new CamelliaSecretKeyObject(keyref);
        else if (Algorithm.isEquivalent(algorithm,"TDEA"))
            skey= new TDEASecretKeyObject(keyref);
        else if (Algorithm.startsEquivalent(algorithm, "HMAC"))
            skey=new HMACSecretKeyObject(keyref, algorithm);
        else
            skey=new SecretKeyObject(keyref, algorithm);

        KeyObject ko=(KeyObject) skey;

        assert(keyref!=null);
        // Ephemeral derived keys get a cleanup hook through the keystore so their HSM object is
        // removed with the Java object.
        boolean ephemeral = keyref instanceof EphemeralKeyReference;

        if (ephemeral && keystore!=null)
            EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(broker.getTransport().getTransportConfiguration(), ko, keystore);

        return skey;
    }

    private SecretKey generateLocalSecretKey(String algorithm) throws IllegalStateException {

        byte[] s=getSecret();
        assert(s!=null);

        // Material is the length of the computed secret, e.g. 32 bytes gives 256 bits.
        int materialSize=s.length*8;
        int keySize=keySizeSpec(algorithm, materialSize);

        if (materialSize<keySize)
            throw new PrimusProviderException("short of material (" + materialSize + " bits) for key (" + keySize + " bits)");
        assert(keySize<=materialSize);

        String rawAlgorithm = Oid.fromOidOrInput(algorithmWithoutKeySizeSuffix(algorithm));

        // TODO: is this really the pattern we want?
        secret=null;
        ecsecret=null;
        curve25519secret=null;
        lastPublicKey=null;
        lastecPublicKey=null;
        lastcurve25519PublicKey=null;
        // REVISIT: do not transfer more than required?
        return new SecretKeySpec(Arrays.copyOf(s, materialBitsToBytes(keySize)), rawAlgorithm);
    }

    /**
     * Sizes the DH shared value to the byte length of p from the merged parameters: with a
     * 2048-bit p, a 255-byte encoding gets one leading zero and a longer one is cut to its first
     * 256 bytes.
     */
    private byte[] leftPad(byte[] s) {

        DHParameterSpec params;

        try {
            params = getParams(this.params, key == null ? null : key.getParams(), lastPublicKey == null ? null : lastPublicKey.getParams());
        } catch (InvalidKeyException e) {
            // Conflicting parameters are not reported here; the value is returned unchanged
            // instead.
            params = null;
        }

        int dhKeySize=params == null ? -1 : (params.getP().bitLength() + 7) / 8;

        if (dhKeySize==-1)
            return s;

        if (dhKeySize==s.length) {
            return s;
        } else if (dhKeySize<s.length) {
            return Arrays.copyOf(s, dhKeySize);
        } else if (dhKeySize>s.length) {
            return Concat.cat(new byte[dhKeySize - s.length], s);
        } else
            return s;
    }

    /**
     * A numeric suffix wins over the name: "AES_128" with 256 bits of material gives 128,
     * "AES_512" with 256 bits throws. Without a suffix, AES and Camellia use the AES ladder, TDEA
     * the DES-key ladder, RC4 all bits and Blowfish at most 448.
     */
    private int keySizeSpec(String algorithm, int materialSize) {

        final int keySizeFromSuffix=keySizeSuffix(algorithm);

        if (keySizeFromSuffix>=0) {

            if (keySizeFromSuffix<=materialSize)
                return keySizeFromSuffix;
            else
                throw new IllegalStateException("not enough key material for " + algorithm + " (only " + materialSize + " bits available)");

        } else if (algorithm==null)
            return materialSize;
        else if (Algorithm.isEquivalent(algorithm, "AES"))
            return aesKeySize(materialSize);
        else if (Algorithm.isEquivalent(algorithm, "Camellia"))
            return aesKeySize(materialSize);
        else if (Algorithm.isEquivalent(algorithm, "TDEA"))
            return tdeaKeySize(materialSize);
        else if (Algorithm.isEquivalent(algorithm, "RC4"))
            return materialSize;
        else if (Algorithm.isEquivalent(algorithm, "Blowfish"))
            return Math.min(materialSize,448);
        else if (handleTlsPremasterSecret && Algorithm.isEquivalent(algorithm, "TlsPremasterSecret"))
            return materialSize; // TODO: set first two bytes as in RFC 5246 7.4.7.1
        else if (defaultUnknownAlgorithmKeySizeIsAllMaterialBits) {

            // Only reached when the name matches none of the branches above.
            return materialSize;

        } else {

            // TODO: add methods to KeyAgreement to describe this default in detail

            // assume we're going to get AES
            // REVISIT: assert no non-AES, but not sure how that would work

            return aesKeySize(materialSize);
        }
    }

    /**
     * Picks the largest standard AES size the material allows, e.g. 200 bits gives 192; below 128
     * the material size itself is returned, e.g. 100.
     */
    private static int aesKeySize(int materialSize) {
        if (materialSize>=256)
            return 256;
        else if (materialSize>=192)
            return 192;
        else if (materialSize>=128)
            return 128;
        else
            return materialSize;
    }

    /**
     * Picks three or two 56-bit keys, e.g. 200 bits gives 168 and 130 bits gives 112; below 112
     * the material size is returned.
     */
    private static int tdeaKeySize(int materialSize) {
        if (materialSize>=3*7*8) // three 56-bit DES keys
            return 3*7*8;
        if (materialSize>=2*7*8) // two 56-bit DES keys
            return 2*7*8;
        else
            return materialSize;
    }

    /**
     * Parses the text after the last underscore, e.g. "HmacSHA256_384" gives 384; a non-numeric
     * tail such as "AES_x" or a name without underscore gives -1.
     */
    private static int keySizeSuffix(String algorithm) {

        if (algorithm!=null) {

            int i = algorithm.lastIndexOf("_");

            if (i>=0) {
                try {

                    return Integer.parseInt(algorithm.substring(i+1));

                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * Cuts at the last underscore whether or not the tail is numeric, e.g. "AES_128" gives "AES"
     * and "TLS_KEY" gives "TLS"; null stays null.
     */
    private static String algorithmWithoutKeySizeSuffix(String algorithm) {

        final int i=algorithm==null ? -1 : algorithm.lastIndexOf("_");

        return i<0 ? algorithm : algorithm.substring(0,i);
    }

    @SuppressWarnings({"CatchMayIgnoreException", "ConstantConditions"})
    private byte[] getSecret() throws IllegalStateException {

        if (lastPublicKey==null && lastecPublicKey==null && lastcurve25519PublicKey==null)
            throw new IllegalStateException("wrong phase: last phase not yet done");

        // Computes the shared value on first use and caches it; InvalidKeyException is wrapped
        // because generateSecret may only throw IllegalStateException here.
        if (lastPublicKey!=null) {

            if (secret==null) {
                try {
                    secret=mixin(lastPublicKey);
                } catch (InvalidKeyException e) {
                    throw new IllegalStateException(e);
                }
            }

        } else if (lastecPublicKey!=null) {

            if (ecsecret==null) {
                try {
                    ecsecret=mixinec(lastecPublicKey);
                } catch (InvalidKeyException e) {
                    throw new IllegalStateException(e);
                }
            }

        } else if (lastcurve25519PublicKey!=null) {

            if (curve25519secret==null) {
                try {
                    curve25519secret=mixincurve25519(lastcurve25519PublicKey);
                } catch (InvalidKeyException e) {
                    throw new IllegalStateException(e);
                }
            }

        }

        assert(secret!=null || ecsecret!=null || curve25519secret!=null);

        // The cached value of the active kind decides the output encoding; only one kind is
        // selected because getSecret picked by the non-null peer key.
        if (secret!=null) {
            BigInteger y=secret.getY();
            assert(y!=null);
            // DH output is the encoded integer padded or cut to the byte length of p by leftPad.
            return leftPad(BigIntegerEncoding.encode(y));
        } else if (ecsecret!=null) {
            // For EC, len bytes after the DER tag, length field and point format byte are taken,
            // which is the leading coordinate where mixinec placed the shared value.
            final int len=DSAHelper.padToFromParameters(ecsecret.getParams(), false, true);
            final byte[] w=DSAHelper.derifyECPoint(ecsecret.getW(), new Key[]{ecsecret});
            int o=1+DERHelper.lengthDecoding(w, 1, null)+1; // skip the DER tag, length and point format byte
            byte[] v=Arrays.copyOfRange(w, o, o+len);
            return v;
        } else if (curve25519secret!=null) {
            // REVISIT: add flag: kdfOnClient
            // assume kdf is "none"
            return curve25519secret.getRaw();
        } else
            throw new IllegalStateException("unexpected");

    }

    /**
     * Sends the peer Y with this private key's reference as a DERIVE_KEY_UPDATE and rebuilds the
     * returned value as a DH public key with p and g from the merged parameters; used both for
     * intermediate phases and for the final shared value.
     */
    private DHPublicKey mixin(DHPublicKey key) throws InvalidKeyException {

        assert(key!=null);

        KeyReference keyReference = this.key.getKeyReference();

        Payload payload = new Payload();

        boolean isDHX942=key.getParams() instanceof DHX942ParameterSpec;
        // X9.42 parameters request the matching method; other DH keys send no method part.
        if (isDHX942)
            payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, DhAlgorithms.DL_DH_X942_NONE));

        payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, BigIntegerEncoding.encode(key.getY())));

        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, JceCommands.DERIVE_KEY_UPDATE, payload);
        Response r = broker.getResponseForRequest(req);
        assert(r!=null);

        SpiHelper.checkStatus(r);

        byte[] ppd=r.getPayload().findData(PayloadTypes.PUBLIC_DATA);

        if (ppd==null)
            throw new ResponseException("expected data not found");

        BigInteger y=BigIntegerEncoding.decode(ppd);
        assert(y!=null);

        // Checked after the request because the parameter merge below needs the private key's
        // parameters.
        if (this.key==null)
            throw new IllegalStateException("key agreement was not sufficiently initialized");

        // Merges init, private key and peer parameters, throwing on any disagreement.
        DHParameterSpec params=getParams(this.params, this.key.getParams(), key.getParams());
        assert(params!=null);

        BigInteger p=params.getP();
        assert(p!=null);
        BigInteger g=params.getG();
        assert(g!=null);

        try {
            return (DHPublicKey) SunObjects.getKeyFactoryInstanceHard("DH").generatePublic(new DHPublicKeySpec(y, p, g));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }

    }

    /**
     * Returns the first non-null spec after checking every later one against it, e.g. (null, A, B)
     * checks A against B and returns A; all null gives null.
     */
    private static DHParameterSpec getParams(DHParameterSpec... params) throws InvalidKeyException {
        DHParameterSpec r=null;
        for (DHParameterSpec p: params) {
            checkParams(r, p);
            r=r==null ? p : r;
        }
        return r;
    }

    /**
     * Fields missing on either side are skipped, and q is compared only when both specs are X9.42.
     */
    private static void checkParams(DHParameterSpec params1, DHParameterSpec params2) throws InvalidKeyException {
        BigInteger p1 = params1 == null ? null : params1.getP();
        BigInteger p2 = params2 == null ? null : params2.getP();
        if (p1 != null && p2 != null && !p1.equals(p2))
            throw new InvalidKeyException("key parameters don't match: p: " + p1 + " vs. " + p2);

        BigInteger g1 = params1 == null ? null : params1.getG();
        BigInteger g2 = params2 == null ? null : params2.getG();
        if (g1 != null && g2 != null && !g1.equals(g2))
            throw new InvalidKeyException("key parameters don't match: g: " + g1 + " vs. " + g2);

        BigInteger q1 = params1 instanceof DHX942ParameterSpec ? ((DHX942ParameterSpec) params1).getQ() : null;
        BigInteger q2 = params2 instanceof DHX942ParameterSpec ? ((DHX942ParameterSpec) params2).getQ() : null;
        if (q1 != null && q2 != null && !q1.equals(q2))
            throw new InvalidKeyException("key parameters don't match: q: " + q1 + " vs. " + q2);
    }


    /**
     * Sends the DER form of the peer point as a DERIVE_KEY_UPDATE and stores the returned integer
     * as the x coordinate of an EC public key on the merged curve, so getSecret can read it back
     * from the encoded point.
     */
    private ECPublicKey mixinec(ECPublicKey key) throws InvalidKeyException {

        assert(key!=null);

        KeyReference keyReference = eckey.getKeyReference();

        final ECPoint w = key.getW(); // TODO: DSAHelper.publicKeyBytes

        if (w==null)
            throw new InvalidKeyException("public EC key doesn't have a point");

        final byte[] publicData=DSAHelper.derifyECPoint(w, new Key[]{key});

        // EcDhParameterSpec modes exist only on the HSM-based path; here plain EC DH is always
        // requested.
        if (ecdhparams!=null)
            throw new IllegalArgumentException("ECDH parameters not supported with direct ECDH export");

        Payload payload = new Payload();

        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, DhAlgorithms.EC_DH1_NONE));


        payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, publicData));

        // check ecparams here? unclear

        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, JceCommands.DERIVE_KEY_UPDATE, payload);
        Response r = broker.getResponseForRequest(req);

        assert(r!=null);

        SpiHelper.checkStatus(r);

        byte[] ppd=r.getPayload().findData(PayloadTypes.PUBLIC_DATA);

        if (ppd==null)
            throw new ResponseException("expected data not found");

        assert(ppd!=null);

        // The response is one integer, not a full point.
        BigInteger w2= BigIntegerEncoding.decode(ppd);

        // Merges the init curve, the private key curve and the peer curve, throwing if any two
        // disagree.
        ECParameterSpec params=getParams(this.ecparams, this.eckey.getParams(), key.getParams());
        assert(params!=null);

        // compare ECHelper.sunfyECPublicKey()
        try {
            // only the x coordinate carries the shared secret
            final ECPoint p=new ECPoint(w2, BigInteger.ZERO);

            final ECPublicKeySpec ks=new ECPublicKeySpec(p, params);

            final KeyFactory kf=SunObjects.getKeyFactoryInstanceHard("EC");
            final ECPublicKey epk = (ECPublicKey) kf.generatePublic(ks);

            return epk;
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Same merge rule as the DH variant: the first non-null curve is returned after every later
     * one has been compared to it.
     */
    private static ECParameterSpec getParams(ECParameterSpec... params) throws InvalidKeyException {
        ECParameterSpec r=null;
        for (ECParameterSpec p: params) {
            checkParams(r, p);
            r=r==null ? p : r;
        }
        return r;
    }

    /**
     * Equality is decided by ECHelper.equals, and a null on either side passes.
     */
    private static void checkParams(ECParameterSpec params1, ECParameterSpec params2) throws InvalidKeyException {
        if (params1!=null && params2!=null && !ECHelper.equals(params1, params2))
            throw new InvalidKeyException("key parameters don't match");
    }

    /**
     * Sends the peer's raw bytes with this private key's reference as a DERIVE_KEY_UPDATE and
     * wraps the returned bytes as a Curve25519 public key; no parameters are checked or merged.
     */
    private PrimusSpecs.Curve25519PublicKey mixincurve25519(PrimusSpecs.Curve25519PublicKey key) throws InvalidKeyException {

        assert(key!=null);

        KeyReference keyReference = curve25519key.getKeyReference();

        final byte[] w = key.getRaw();
        if (w==null)
            throw new InvalidKeyException("public Curve25519 key doesn't have data");

        final byte[] publicData=w;

        Payload payload = new Payload();

        payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, DhAlgorithms.EC_DH1_NONE));

        payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA, publicData));

        KeyReferenceSerialization.serialize(keyReference, payload);

        Request req = new Request(session, JceCommands.DERIVE_KEY_UPDATE, payload);
        Response r = broker.getResponseForRequest(req);

        assert(r!=null);

        SpiHelper.checkStatus(r);

        final byte[] ppd=r.getPayload().findData(PayloadTypes.PUBLIC_DATA);

        if (ppd==null)
            throw new ResponseException("expected data not found");

        assert(ppd!=null);

        return new Curve25519PublicKeyImpl(ppd);
    }
}
