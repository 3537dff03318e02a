package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.KeyAttributes2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/**
 * Helper class for
 * <ul><li>Handling of post quantum crypto specific parameters and specs
 * <li>Generation of post quantum keypairs.
 * </ul>
 * for Dilithium, SPHINCS+, Kyber, LMS and XMSS.
 */

public class PKPGSD {

    /**
     * Whether to encode public keys in SubjectPublicKeyInfo with a bit string
     * of an octet string or not.
     */
    private static final boolean pqcPublicKeyEncodingBitstringOfOctetDefault =
            false
            ;

    /**
     * The property is read from the configuration on every call rather than cached, and it falls
     * back to false when unset.
     */
    public static final boolean	pqcPublicKeyEncodingBitstringOfOctet() {
        return PrimusJceConfiguration.getBooleanProperty("pqcPublicKeyEncodingBitstringOfOctet", pqcPublicKeyEncodingBitstringOfOctetDefault);
    }


    /**
     * Modes go to the broker as enum ordinals, so each default depends on the declaration order of
     * its mode enum. Reordering or inserting constants before the default changes the number sent.
     */
    public static final int DEFAULT_DILITHIUM_MODE = DilithiumMode.dilithiumMode4x4r3.ordinal();
    public static final int DEFAULT_SPHINCSPLUS_MODE = SphincsPlusMode.sphincsPlusMode128ShakeFastr3.ordinal();
    public static final int DEFAULT_KYBER_MODE = KyberMode.KyberMode512r3.ordinal();
    public static final int DEFAULT_LMS_MODE = LmsMode.lms32Sha256.ordinal();
    public static final int DEFAULT_XMSS_MODE = XmssMode.Xmss10Sha256.ordinal();

    /**
     * The ML-DSA default is also taken from DilithiumMode. It is selected by passing -3 to dilmod.
     */
    public static final int DEFAULT_MLDSA_MODE = DilithiumMode.dilithiumMode44.ordinal();
    /**
     * SLH-DSA shares the SPHINCS+ default, so sphmod gives the same result for -3 as for any other
     * negative value.
     */
    public static final int DEFAULT_SLHDSA_MODE = DEFAULT_SPHINCSPLUS_MODE;


    /**
     * Create a new dilithium key pair.
     *
     * @param params parameters for the key generation algorithm
     * @param cmd    the command to send to the broker; must be CREATE_DILITHIUM_KEY_PAIR; for asserts
     * @param initialKeyReference the wanted key reference to use, may be null to use the default key reference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for session
     * @return a new key pair
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPairDilithium(AlgorithmParameterSpec params, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) throws InvalidAlgorithmParameterException {
        // A null spec fails the instanceof test and throws here. This differs from the LMS and
        // XMSS paths, where null means defaults.
        if (!(params instanceof DilithiumModeParameterSpec)) {
            throw new InvalidAlgorithmParameterException("need a " + DilithiumModeParameterSpec.class.getName() + " instead of " + (params == null ? "null" : params.getClass().getName()));
        }
        DilithiumModeParameterSpec tmp = (DilithiumModeParameterSpec) params;
        // The spec value is passed through raw. A negative mode is turned into a default by dilmod
        // when the payload is built.
        return generateKeyPairDilithium(tmp.dilmod, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);
    }


    /**
     * Create a new dilithium key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param dilmod   Dilithium mode
     * @param cmd      the command to send to the broker; must be CREATE_DILITHIUM_KEY_PAIR
     * @param initialKeyReference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for internals
     * @return a new dilithium key pair
     */
    public static KeyPair generateKeyPairDilithium(int dilmod, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        // The asserts only run with assertions enabled. Without them, a wrong cmd is sent to the
        // broker unchanged.
        assert cmd == JceCommands.CREATE_DILITHIUM_KEY_PAIR;
        assert primusKeyPairGeneratorSpi != null;
        KeyReference keyReference = initialKeyReference;

        Payload payload = new Payload();

        // The normalized mode is the first part of the payload. The key attributes follow it.
        payload.add(new PayloadPart(PayloadTypes.PQC_MODE, dilmod(dilmod)));

        // Add key attributes
        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Send it
        Response r = primusKeyPairGeneratorSpi.generateKeyPairCommon(payload, cmd, keyReference, /*license*/null);

        // The reference is replaced by one built from the response. The export request and both
        // key objects below must use this one, not initialKeyReference, which may be null.
        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        // This is applied to the new reference before it is exported and shared by both key
        // objects.
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        // A one-element array serves as an out parameter for the OID. It stays null when the
        // response carries no OID.
        byte[][] oidHolder = {null};
        byte[] keyData = getDilPublicKeyMaterial(keyReference, oidHolder, broker, primusKeyPairGeneratorSpi);

        DilithiumPublicKeyObject publicKeyObject;
        if (keyData == null) { // that should never happen...
            publicKeyObject = new DilithiumPublicKeyObject(keyReference);
        } else if (oidHolder[0] == null) {
            publicKeyObject = new DilithiumPublicKeyObject(keyReference, keyData);
        } else {
            publicKeyObject = new DilithiumPublicKeyObject(keyReference, keyData);
            // setOid is called only when the broker returned an OID.
            publicKeyObject.setOid(oidHolder[0]);
        }
        // The public and private objects share the same key reference, and the public one is
        // linked to the private one before the pair is returned.
        DilithiumPrivateKeyObject privateKeyObject = new DilithiumPrivateKeyObject(keyReference);
        publicKeyObject.setLinked(privateKeyObject);
        return new KeyPair(publicKeyObject, privateKeyObject);

    }

    // -3 selects the ML-DSA default, any other negative value the Dilithium default
    public static int dilmod(int dilmod) {
        // For example, dilmod(-3) gives DEFAULT_MLDSA_MODE, dilmod(-1) gives
        // DEFAULT_DILITHIUM_MODE, and dilmod(2) gives 2. Non-negative values are not range checked
        // here.
        return (dilmod == -3) ? DEFAULT_MLDSA_MODE : (dilmod < 0) ? DEFAULT_DILITHIUM_MODE : dilmod;
    }


    /**
     * Helper method to fetch public key material from the broker for a given SPI's session
     * and the wanted key, partitionName and library.
     *
     * @param keyReference key reference with partition name and library name
     * @param oidHolder to hold the OID
     * @param broker to be asked
     * @param primusKeyPairGeneratorSpi for session
     * @return byte array with the public key material
     */
    private static byte[] getDilPublicKeyMaterial(KeyReference keyReference, byte[][] oidHolder, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        // The session of the generating SPI is reused, so the export goes to the same session that
        // created the key.
        final int session = primusKeyPairGeneratorSpi.session;

        // Assemble payload from the key reference
        Payload payload = new Payload();
        // Only the public, identifying part of the reference goes into the export request.
        KeyReferenceSerialization.serializePublic(keyReference, payload);

        // Send Request
        Request req = new Request(session, JceCommands.EXPORT_DILITHIUM_PUBLIC_KEY, payload);
        // The status is checked before the payload is read, so a failed export is reported through
        // the status check rather than as missing key data.
        Response r = broker.getResponseForRequest(req);

        // Check status
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));

        // Get public key bytes, return it
        return extractDilPublicKeyMaterial(r.getPayload(), oidHolder);
    }

    /**
     * Helper method to get the public key bytes out of a response.
     *
     * @param payload the payload from a response
     * @return the public key bytes
     */
    private static byte[] extractDilPublicKeyMaterial(Payload payload, byte[][] oidHolder) {
        // A missing KEYDATA_BYTES part throws ResponseException, so this method never returns
        // null.
        byte[] keydata = payload.findData(PayloadTypes.KEYDATA_BYTES);
        if (keydata == null) {
            throw new ResponseException("public keydata data missing");
        }
        byte[] oid = payload.findData(PayloadTypes.PQC_OID);
        // The OID part is optional. It is stored only if present and if the holder has a slot; a
        // null or empty holder is tolerated.
        if (oid != null && oidHolder != null && oidHolder.length != 0) {
            oidHolder[0] = oid;
        }
        return keydata;
    }


    // The SPHINCS+ variant

    /**
     * Create a new sphincsPlus key pair.
     *
     * @param params parameters for the key generation algorithm
     * @param cmd    the command to send to the broker; must be CREATE_SPHINCS_PLUS_KEY_PAIR; for asserts
     * @param initialKeyReference the wanted key reference to use, may be null to use the default key reference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for session
     * @return a new key pair
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPairSphincsPlus(AlgorithmParameterSpec params, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) throws InvalidAlgorithmParameterException {
        if (!(params instanceof SphincsPlusModeParameterSpec)) {
            throw new InvalidAlgorithmParameterException("need a " + SphincsPlusModeParameterSpec.class.getName() + " instead of " + (params == null ? "null" : params.getClass().getName()));
        }
        SphincsPlusModeParameterSpec tmp = (SphincsPlusModeParameterSpec) params;
        return generateKeyPairSphincsPlus(tmp.sphmod, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);
    }

    /**
     * Create a new sphincsPlus key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param sphmod   SphincsPlus mode
     * @param cmd      the command to send to the broker; must be CREATE_SPHINCS_PLUS_KEY_PAIR
     * @param initialKeyReference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for internals
     * @return a new sphincsPlus key pair
     */
    public static KeyPair generateKeyPairSphincsPlus(int sphmod, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        assert cmd == JceCommands.CREATE_SPHINCS_PLUS_KEY_PAIR;
        assert primusKeyPairGeneratorSpi != null;
        // From here on, the flow matches the Dilithium variant: send the mode and attributes,
        // rebuild the reference from the response, export the public key, then link the public key
        // to the private key.
        KeyReference keyReference = initialKeyReference;

        Payload payload = new Payload();

        payload.add(new PayloadPart(PayloadTypes.PQC_MODE, sphmod(sphmod)));

        // Add key attributes
        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Send it
        Response r = primusKeyPairGeneratorSpi.generateKeyPairCommon(payload, cmd, keyReference, /*license*/null);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        byte[][] oidHolder = {null};
        byte[] keyData = getSphPublicKeyMaterial(keyReference, oidHolder, broker, primusKeyPairGeneratorSpi);

        SphincsPlusPublicKeyObject publicKeyObject;
        if (keyData == null) { // that should never happen...
            publicKeyObject = new SphincsPlusPublicKeyObject(keyReference);
        } else if (oidHolder[0] == null) {
            publicKeyObject = new SphincsPlusPublicKeyObject(keyReference, keyData);
        } else {
            publicKeyObject = new SphincsPlusPublicKeyObject(keyReference, keyData);
            publicKeyObject.setOid(oidHolder[0]);
        }
        SphincsPlusPrivateKeyObject privateKeyObject = new SphincsPlusPrivateKeyObject(keyReference);
        publicKeyObject.setLinked(privateKeyObject);
        return new KeyPair(publicKeyObject, privateKeyObject);

    }


    // -3 selects the SLH-DSA default, any other negative value the SPHINCS+ default
    public static int sphmod(int sphmod) {
       // sphmod(-3) and sphmod(-1) currently return the same value. The -3 branch only makes a
       // difference if the two default constants stop being equal.
       return (sphmod == -3) ? DEFAULT_SLHDSA_MODE : (sphmod < 0) ? DEFAULT_SPHINCSPLUS_MODE : sphmod;
    }





    /**
     * Helper method to fetch public key material from the broker for a given SPI's session
     * and the wanted key, partitionName and library.
     *
     * @param keyReference key reference with partition name and library name
     * @param oidHolder to hold the OID
     * @param broker to be asked
     * @param primusKeyPairGeneratorSpi for session
     * @return byte array with the public key material
     */
    private static byte[] getSphPublicKeyMaterial(KeyReference keyReference, byte[][] oidHolder, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        final int session = primusKeyPairGeneratorSpi.session;

        // Assemble payload from the key reference
        Payload payload = new Payload();
        KeyReferenceSerialization.serializePublic(keyReference, payload);

        // Send Request
        Request req = new Request(session, JceCommands.EXPORT_SPHINCS_PLUS_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        // Check status
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));

        // Get public key bytes, return it
        return extractSphPublicKeyMaterial(r.getPayload(), oidHolder);
    }

    /**
     * Helper method to get the public key bytes out of a response.
     *
     * @param payload the payload from a response
     * @return the public key bytes
     */
    private static byte[] extractSphPublicKeyMaterial(Payload payload, byte[][] oidHolder) {
        // A missing KEYDATA_BYTES part throws ResponseException, so this method never returns
        // null.
        byte[] keydata = payload.findData(PayloadTypes.KEYDATA_BYTES);
        if (keydata == null) {
            throw new ResponseException("public keydata data missing");
        }
        byte[] oid = payload.findData(PayloadTypes.PQC_OID);
        if (oid != null && oidHolder != null && oidHolder.length != 0) {
            oidHolder[0] = oid;
        }
        return keydata;
    }


    // The Kyber variant

    /**
     * Create a new kyber key pair.
     *
     * @param params parameters for the key generation algorithm
     * @param cmd    the command to send to the broker; must be CREATE_KYBER_KEY_PAIR; for asserts
     * @param initialKeyReference the wanted key reference to use, may be null to use the default key reference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for session
     * @return a new key pair
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPairKyber(AlgorithmParameterSpec params, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KyberModeParameterSpec)) {
            throw new InvalidAlgorithmParameterException("need a " + KyberModeParameterSpec.class.getName() + " instead of " + (params == null ? "null" : params.getClass().getName()));
        }
        KyberModeParameterSpec tmp = (KyberModeParameterSpec) params;
        return generateKeyPairKyber(tmp.kybmod, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);
    }

    /**
     * Create a new kyber key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param kybmod   Kyber mode
     * @param cmd      the command to send to the broker; must be CREATE_KYBER_KEY_PAIR
     * @param initialKeyReference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for internals
     * @return a new kyber key pair
     */
    public static KeyPair generateKeyPairKyber(int kybmod, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        assert cmd == JceCommands.CREATE_KYBER_KEY_PAIR;
        assert primusKeyPairGeneratorSpi != null;
        // From here on, the flow matches the Dilithium variant, with Kyber commands and key
        // objects.
        KeyReference keyReference = initialKeyReference;

        Payload payload = new Payload();

        payload.add(new PayloadPart(PayloadTypes.PQC_MODE, kybmod(kybmod)));

        // Add key attributes
        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Send it
        Response r = primusKeyPairGeneratorSpi.generateKeyPairCommon(payload, cmd, keyReference, /*license*/null);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        byte[][] oidHolder = {null};
        byte[] keyData = getKybPublicKeyMaterial(keyReference, oidHolder, broker, primusKeyPairGeneratorSpi);

        KyberPublicKeyObject publicKeyObject;
        if (keyData == null) { // that should never happen...
            publicKeyObject = new KyberPublicKeyObject(keyReference);
        } else if (oidHolder[0] == null) {
            publicKeyObject = new KyberPublicKeyObject(keyReference, keyData);
        } else {
            publicKeyObject = new KyberPublicKeyObject(keyReference, keyData);
            publicKeyObject.setOid(oidHolder[0]);
        }
        KyberPrivateKeyObject privateKeyObject = new KyberPrivateKeyObject(keyReference);
        publicKeyObject.setLinked(privateKeyObject);
        return new KeyPair(publicKeyObject, privateKeyObject);

    }


    public static int kybmod(int kybmod) {
        // Kyber has no -3 special case: every negative value selects DEFAULT_KYBER_MODE.
        return  (kybmod < 0) ? DEFAULT_KYBER_MODE : kybmod;
    }

    /**
     * Helper method to fetch public key material from the broker for a given SPI's session
     * and the wanted key, partitionName and library.
     *
     * @param keyReference key reference with partition name and library name
     * @param oidHolder to hold the OID
     * @param broker to be asked
     * @param primusKeyPairGeneratorSpi for session
     * @return byte array with the public key material
     */
    private static byte[] getKybPublicKeyMaterial(KeyReference keyReference, byte[][] oidHolder, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        final int session = primusKeyPairGeneratorSpi.session;

        // Assemble payload from the key reference
        Payload payload = new Payload();
        KeyReferenceSerialization.serializePublic(keyReference, payload);

        // Send Request
        Request req = new Request(session, JceCommands.EXPORT_KYBER_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        // Check status
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));

        // Get public key bytes, return it
        return extractKybPublicKeyMaterial(r.getPayload(), oidHolder);
    }

    /**
     * Helper method to get the public key bytes out of a response.
     *
     * @param payload the payload from a response
     * @return the public key bytes
     */
    private static byte[] extractKybPublicKeyMaterial(Payload payload, byte[][] oidHolder) {
        // A missing KEYDATA_BYTES part throws ResponseException, so this method never returns
        // null.
        byte[] keydata = payload.findData(PayloadTypes.KEYDATA_BYTES);
        if (keydata == null) {
            throw new ResponseException("public keydata data missing");
        }
        byte[] oid = payload.findData(PayloadTypes.PQC_OID);
        if (oid != null && oidHolder != null && oidHolder.length != 0) {
            oidHolder[0] = oid;
        }
        return keydata;
    }

    /**
     * This returns true for exactly the six spec types below and false for null or anything else.
     * The empty branches all fall through to the final return true.
     */
    public static boolean handlesParameterSpec(AlgorithmParameterSpec params) {
        if (params == null) {
            return false;
        } else if (params instanceof DilithiumModeParameterSpec) {

        } else if (params instanceof SphincsPlusModeParameterSpec) {

        } else if (params instanceof KyberModeParameterSpec) {

        } else if (params instanceof LmsModeParameterSpec) {

        } else if (params instanceof LmsCoefficientsParameterSpec) {

        } else if (params instanceof XmssModeParameterSpec) {

        } else {
            return false;
        }
        return true;
    }


    // The Lms variant

    /**
     * Create a new lms key pair.
     *
     * @param params1 one parameters for the key generation algorithm, either an LmsModeParameterSpec or an LmsCoefficientsParameterSpec
     * @param cmd    the command to send to the broker; must be CREATE_LMS_KEY_PAIR; for asserts
     * @param initialKeyReference the wanted key reference to use, may be null to use the default key reference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for session
     * @return a new key pair
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPairLms(AlgorithmParameterSpec params1, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) throws InvalidAlgorithmParameterException {
        // Only one spec is given, so whichever of mode or coefficients it does not set keeps its
        // default.
        AlgorithmParameterSpec params2 = null;
        return generateKeyPairLms(params1, params2, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);
    }

    /**
     * Create a new lms key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param params1 one parameter for the key generation algorithm, either an LmsModeParameterSpec or an LmsCoefficientsParameterSpec
     * @param params2 another parameter for the key generation algorithm, either an LmsModeParameterSpec or an LmsCoefficientsParameterSpec
     * @param cmd    the command to send to the broker; must be CREATE_LMS_KEY_PAIR; for asserts
     * @param initialKeyReference the wanted key reference to use, may be null to use the default key reference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for session
     * @return a new key pair
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPairLms(AlgorithmParameterSpec params1, AlgorithmParameterSpec params2, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) throws InvalidAlgorithmParameterException {
        // Two specs of the same class are rejected because the second would silently override the
        // first. For example, two LmsModeParameterSpec instances fail here, while one mode spec
        // plus one coefficients spec is accepted.
        if (params1 != null && params2 != null && params1.getClass() == params2.getClass()) {
                throw new InvalidAlgorithmParameterException("both ParameterSpecs of the same");
        }
        int lmsmod = DEFAULT_LMS_MODE;
        // The default is one group with tree height 5 and Winternitz coefficient 1. It is used
        // when no LmsCoefficientsParameterSpec is given.
        int[][] coeffs = {{5, 1}};
        if (params1 != null) {
            if (params1 instanceof LmsModeParameterSpec) {
                LmsModeParameterSpec tmp = (LmsModeParameterSpec) params1;
                lmsmod = tmp.lmsmod;
            } else if (params1 instanceof LmsCoefficientsParameterSpec) {
                LmsCoefficientsParameterSpec tmp = (LmsCoefficientsParameterSpec) params1;
                coeffs = tmp.getCoefficients();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported ParameterSpec " + params1.getClass().getName());
            }
        }
        // params2 is applied after params1. Since specs of the same class were rejected above,
        // each setting comes from at most one of them.
        if (params2 != null) {
            if (params2 instanceof LmsModeParameterSpec) {
                LmsModeParameterSpec tmp = (LmsModeParameterSpec) params2;
                lmsmod = tmp.lmsmod;
            } else if (params2 instanceof LmsCoefficientsParameterSpec) {
                LmsCoefficientsParameterSpec tmp = (LmsCoefficientsParameterSpec) params2;
                coeffs = tmp.getCoefficients();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported ParameterSpec " + params2.getClass().getName());
            }
        }
        // lmsmod is not normalized here. A negative mode from the spec becomes DEFAULT_LMS_MODE
        // only inside lmsmod().
        return generateKeyPairLms(lmsmod, coeffs, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);

    }

    /**
     * Create a new lms key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param lmsmod   Lms mode
     * @param cmd      the command to send to the broker; must be CREATE_LMS_KEY_PAIR
     * @param initialKeyReference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for internals
     * @return a new lms key pair
     */
    public static KeyPair generateKeyPairLms(int lmsmod, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        // These are the same default coefficients as in the spec-based overload, so both paths
        // request the same tree shape when none is given.
        int[][] coeffs = {{5, 1}};
        return generateKeyPairLms(lmsmod, coeffs, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);
    }

    /**
     * Create a new lms key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param lmsmod   Lms mode
     * @param coeffs group of integer coefficients
     * @param cmd      the command to send to the broker; must be CREATE_LMS_KEY_PAIR
     * @param initialKeyReference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for internals
     * @return a new lms key pair
     */
    public static KeyPair generateKeyPairLms(int lmsmod, int[][] coeffs, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        assert cmd == JceCommands.CREATE_LMS_KEY_PAIR;
        assert primusKeyPairGeneratorSpi != null;
        // From here on, the flow matches the other variants except for the coefficient parts added
        // after the mode.
        KeyReference keyReference = initialKeyReference;

        Payload payload = new Payload();

        // The mode part is added ahead of the coefficient parts. Validation failures below still
        // happen before generateKeyPairCommon, so nothing reaches the broker.
        payload.add(new PayloadPart(PayloadTypes.PQC_MODE, lmsmod(lmsmod)));


        // A null coefficient array throws IllegalArgumentException, not
        // InvalidAlgorithmParameterException, so callers of the spec-based overloads see a
        // different exception type for this case.
        if (coeffs == null) {
            throw new IllegalArgumentException("no coefficients");
        }
        // The coefficients go out as a count followed by one TREE_HEIGHT and one WINTERNITZ_COEFF
        // part per group, in array order. For example, {{5,1},{10,2}} becomes GROUP_COUNT 2, then
        // 5, 1, 10, 2. An empty array sends GROUP_COUNT 0 and no pairs.
        payload.add(new PayloadPart(PayloadTypes.GROUP_COUNT, coeffs.length));
        for (int[] c : coeffs) {
            // Every group must hold exactly two ints. The values themselves are not range checked
            // here, and a bad group throws before any request is sent.
            if (c == null || c.length != 2) {
                throw new IllegalArgumentException("bad coefficients " + Arrays.deepToString(coeffs));
            }
            payload.add(new PayloadPart(PayloadTypes.TREE_HEIGHT, c[0]));
            payload.add(new PayloadPart(PayloadTypes.WINTERNITZ_COEFF, c[1]));
        }

        // Add key attributes
        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Send it
        Response r = primusKeyPairGeneratorSpi.generateKeyPairCommon(payload, cmd, keyReference, /*license*/null);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        byte[][] oidHolder = {null};
        byte[] keyData = getLmsPublicKeyMaterial(keyReference, oidHolder, broker, primusKeyPairGeneratorSpi);

        LmsPublicKeyObject publicKeyObject;
        if (keyData == null) { // that should never happen...
            publicKeyObject = new LmsPublicKeyObject(keyReference);
        } else if (oidHolder[0] == null) {
            publicKeyObject = new LmsPublicKeyObject(keyReference, keyData);
        } else {
            publicKeyObject = new LmsPublicKeyObject(keyReference, keyData);
            publicKeyObject.setOid(oidHolder[0]);
        }
        LmsPrivateKeyObject privateKeyObject = new LmsPrivateKeyObject(keyReference);
        publicKeyObject.setLinked(privateKeyObject);
        return new KeyPair(publicKeyObject, privateKeyObject);

    }

    public static int lmsmod(int lmsmod) {
        // Any negative value selects DEFAULT_LMS_MODE, and non-negative values pass through
        // unchecked.
        return  (lmsmod < 0) ? DEFAULT_LMS_MODE : lmsmod;
    }


    /**
     * Helper method to fetch public key material from the broker for a given SPI's session
     * and the wanted key, partitionName and library.
     *
     * @param keyReference key reference with partition name and library name
     * @param oidHolder to hold the OID
     * @param broker to be asked
     * @param primusKeyPairGeneratorSpi for session
     * @return byte array with the public key material
     */
    private static byte[] getLmsPublicKeyMaterial(KeyReference keyReference, byte[][] oidHolder, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        final int session = primusKeyPairGeneratorSpi.session;

        // Assemble payload from the key reference
        Payload payload = new Payload();
        KeyReferenceSerialization.serializePublic(keyReference, payload);

        // Send Request
        Request req = new Request(session, JceCommands.EXPORT_LMS_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        // Check status
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));

        // Get public key bytes, return it
        return extractLmsPublicKeyMaterial(r.getPayload(), oidHolder);
    }

    /**
     * Helper method to get the public key bytes out of a response.
     *
     * @param payload the payload from a response
     * @return the public key bytes
     */
    private static byte[] extractLmsPublicKeyMaterial(Payload payload, byte[][] oidHolder) {
        // A missing KEYDATA_BYTES part throws ResponseException, so this method never returns
        // null.
        byte[] keydata = payload.findData(PayloadTypes.KEYDATA_BYTES);
        if (keydata == null) {
            throw new ResponseException("public keydata data missing");
        }
        byte[] oid = payload.findData(PayloadTypes.PQC_OID);
        if (oid != null && oidHolder != null && oidHolder.length != 0) {
            oidHolder[0] = oid;
        }
        return keydata;
    }





    // The Xmss variant

    /**
     * Create a new Xmss key pair.
     *
     * @param params1 one parameter for the key generation algorithm, XmssModeParameterSpec
     * @param cmd    the command to send to the broker; must be CREATE_XMSS_KEY_PAIR; for asserts
     * @param initialKeyReference the wanted key reference to use, may be null to use the default key reference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for session
     * @return a new key pair
     * @throws InvalidAlgorithmParameterException
     */
    public static KeyPair generateKeyPairXmss(AlgorithmParameterSpec params1, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) throws InvalidAlgorithmParameterException {
        // A null spec selects the default XMSS mode. Only XmssModeParameterSpec is accepted; any
        // other spec type throws.
        int xmssmod = DEFAULT_XMSS_MODE;
        if (params1 != null) {
            if (params1 instanceof XmssModeParameterSpec) {
                XmssModeParameterSpec tmp = (XmssModeParameterSpec) params1;
                xmssmod = tmp.xmssmod;
            } else {
                throw new InvalidAlgorithmParameterException("unsupported ParameterSpec " + params1.getClass().getName());
            }
        }
        // A negative mode from the spec becomes DEFAULT_XMSS_MODE inside xmssmod when the payload
        // is built.
        return generateKeyPairXmss(xmssmod, cmd, initialKeyReference, broker, primusKeyPairGeneratorSpi);

    }


    /**
     * Create a new Xmss key pair. This is what KeyPairGenerator.genKeyPair does.
     *
     * @param xmssmod   XMSS mode
     * @param cmd      the command to send to the broker; must be CREATE_XMSS_KEY_PAIR
     * @param initialKeyReference
     * @param broker to obtain the response from
     * @param primusKeyPairGeneratorSpi for internals
     * @return a new Xmss key pair
     */
    public static KeyPair generateKeyPairXmss(int xmssmod, int cmd, KeyReference initialKeyReference, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        assert cmd == JceCommands.CREATE_XMSS_KEY_PAIR;
        assert primusKeyPairGeneratorSpi != null;
        // From here on, the flow matches the Dilithium variant, with XMSS commands and key
        // objects.
        KeyReference keyReference = initialKeyReference;

        Payload payload = new Payload();

        payload.add(new PayloadPart(PayloadTypes.PQC_MODE, xmssmod(xmssmod)));

        // Add key attributes
        KeyAttributes2.addAttributes(payload, keyReference, broker.getTransport());

        // Send it
        Response r = primusKeyPairGeneratorSpi.generateKeyPairCommon(payload, cmd, keyReference, /*license*/null);

        keyReference = ExternalKeyReferenceFactory.from(r, keyReference);
        ExternalKeyReference.setPersistingIsLicensed(keyReference, broker);

        byte[][] oidHolder = {null};
        byte[] keyData = getXmssPublicKeyMaterial(keyReference, oidHolder, broker, primusKeyPairGeneratorSpi);

        XmssPublicKeyObject publicKeyObject;
        if (keyData == null) { // that should never happen...
            publicKeyObject = new XmssPublicKeyObject(keyReference);
        } else if (oidHolder[0] == null) {
            publicKeyObject = new XmssPublicKeyObject(keyReference, keyData);
        } else {
            publicKeyObject = new XmssPublicKeyObject(keyReference, keyData);
            publicKeyObject.setOid(oidHolder[0]);
        }
        XmssPrivateKeyObject privateKeyObject = new XmssPrivateKeyObject(keyReference);
        publicKeyObject.setLinked(privateKeyObject);
        return new KeyPair(publicKeyObject, privateKeyObject);

    }

    public static int xmssmod(int xmssmod) {
        // Any negative value selects DEFAULT_XMSS_MODE, and non-negative values pass through
        // unchecked.
        return  (xmssmod < 0) ? DEFAULT_XMSS_MODE : xmssmod;
    }


    /**
     * Helper method to fetch public key material from the broker for a given SPI's session
     * and the wanted key, partitionName and library.
     *
     * @param keyReference key reference with partition name and library name
     * @param oidHolder to hold the OID
     * @param broker to be asked
     * @param primusKeyPairGeneratorSpi for session
     * @return byte array with the public key material
     */
    private static byte[] getXmssPublicKeyMaterial(KeyReference keyReference, byte[][] oidHolder, RequestBroker broker, PrimusKeyPairGeneratorSpi primusKeyPairGeneratorSpi) {
        final int session = primusKeyPairGeneratorSpi.session;

        // Assemble payload from the key reference
        Payload payload = new Payload();
        KeyReferenceSerialization.serializePublic(keyReference, payload);

        // Send Request
        Request req = new Request(session, JceCommands.EXPORT_XMSS_PUBLIC_KEY, payload);
        Response r = broker.getResponseForRequest(req);

        // Check status
        SpiHelper.checkStatus(r, new AnnotationsFormatter("for", keyReference));

        // Get public key bytes, return it
        return extractXmssPublicKeyMaterial(r.getPayload(), oidHolder);
    }

    /**
     * Helper method to get the public key bytes out of a response.
     *
     * @param payload the payload from a response
     * @return the public key bytes
     */
    private static byte[] extractXmssPublicKeyMaterial(Payload payload, byte[][] oidHolder) {
        // A missing KEYDATA_BYTES part throws ResponseException, so this method never returns
        // null.
        byte[] keydata = payload.findData(PayloadTypes.KEYDATA_BYTES);
        if (keydata == null) {
            throw new ResponseException("public keydata data missing");
        }
        byte[] oid = payload.findData(PayloadTypes.PQC_OID);
        if (oid != null && oidHolder != null && oidHolder.length != 0) {
            oidHolder[0] = oid;
        }
        return keydata;
    }


}
